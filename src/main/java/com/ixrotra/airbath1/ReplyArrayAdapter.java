/*
 * Turns each reply Message into a list row showing its author, scrolling content, encourage count
 * and avatar. Replies by the logged-in user get a delete button. Its confirmation hands the
 * message key to the host through DeleteNoticeDialogListener. Other users' replies get a report
 * button instead. Its confirmation runs SyncTask, which mails the reply's details in the
 * background between showing and dismissing the shared progress dialog. The hosting context must
 * implement the listener, and the constructor enforces this.
 */
package com.ixrotra.airbath1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ReplyArrayAdapter  extends ArrayAdapter<Message> {
	private final Context context;
	/**
	 * Backing array indexed by getView's position. bumpEncourages mutates these same objects, so a
	 * count survives the row being rebuilt.
	 */
	private Message[] replies=null;
	int layoutResourceId;
	/**
	 * Taken from the context in the constructor. A context without the interface makes
	 * construction fail with ClassCastException.
	 */
	DeleteNoticeDialogListener mListener; 
	/**
	 * Logged-in user name from the default shared preferences, or "" when unset. Each reply's user
	 * id is compared against it to choose between delete and report.
	 */
	String prefUsername;
	Bitmap bmIcon;
	private SyncTask sendNotification;
	/**
	 * Assigned in SyncTask.onPreExecute and dismissed in showMessage, so the two must run in that
	 * order for the same task.
	 */
	ProgressDialog progress;

	/**
	 * The positive callback carries the key of the reply to delete; the negative one only signals
	 * that the user declined.
	 */
	public interface DeleteNoticeDialogListener {
		public void onDialogPositiveClick(ReplyArrayAdapter dialogFragment, String messageKey);
		public void onDialogNegativeClick(ReplyArrayAdapter dialogFragment);

	}
	
	
	 /**
	  * Relaxing the StrictMode policy here affects the thread that constructs the adapter, not
	  * only this class.
	  */
	 public ReplyArrayAdapter(Context context, int layoutResourceId, Message[] replies)  {
		    super(context, layoutResourceId, replies);
		    this.context = context;
		    this.layoutResourceId = layoutResourceId;
		    this.replies = replies;
		    
		    // Verify that the host activity implements the callback interface
	        try {
	            // Instantiate the DeleteNoticeDialogListener so we can send events to the host
	            mListener = (DeleteNoticeDialogListener) context;
	        } catch (ClassCastException e) {
	            // The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(context.toString()
	                    + " must implement DeleteNoticeDialogListener");
	        }
		   prefUsername = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("prefUserName", "");
		// permit network access on the main thread
		    StrictMode.ThreadPolicy policy = new
		    StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
	  }

		  @Override
		 public View getView(final int position, View convertView, ViewGroup parent) {
		    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // A fresh row is inflated on every call and convertView is ignored, so every listener
		    // below is bound to this position anew.
		    final View rowView = inflater.inflate(R.layout.rowlayout_replies, parent, false);
		    TextView tvFirstLine = (TextView) rowView.findViewById(R.id.rfLine);
		    TextView tvSecondLine = (TextView) rowView.findViewById(R.id.rseLine);
		    TextView tvEnc = (TextView) rowView.findViewById(R.id.tvrEncourage);
		    final ImageView userImage=(ImageView) rowView.findViewById(R.id.ruserImg);
		    // The first line is the reply's user id followed directly by the "shared" string
		    // resource.
		    tvFirstLine.setText(replies[position].getMessage_user_id()+getContext().getResources().getString(R.string.shared));
		    tvSecondLine.setText(replies[position].getMessage_content());
		    // Selecting the view and giving it a ScrollingMovementMethod lets long reply content
		    // scroll inside the row.
		    tvSecondLine.setSelected(true);
		    tvSecondLine.setMovementMethod(new ScrollingMovementMethod());
		    tvEnc.setText(replies[position].getEncourages());
		    // The avatar is replaced only for replies that do not use the default image. The
		    // reply's own bitmap is used if loaded, otherwise the bundled default drawable, and
		    // both are scaled to 50x50.
		    if (!replies[position].getMessage_Default_Image()){
		    	if (replies[position].getBitmap()!=null){
		    	userImage.setImageBitmap(Bitmap.createScaledBitmap(replies[position].getBitmap(), 50, 50, true));}
		    	else{
		    		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_default_image);
		    		userImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 50, 50, true));
		    		bitmap.recycle();
		    	}
		    }
		
		    final Button delete =(Button) rowView.findViewById(R.id.deleteReply);
		    final Button alert =(Button) rowView.findViewById(R.id.breplyalert);
		    Button encourage =(Button) rowView.findViewById(R.id.breplyLike);
		    encourage.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		// Increments the count on the shared Message and refreshes only this row's
		    		// counter text.
		    		replies[position].bumpEncourages();
		    		tvEnc.setText(replies[position].getEncourages());
		    	}
		    });
		    
		    // For own replies the report button is hidden and delete is wired; otherwise delete is
		    // hidden and report is wired.
		    if (replies[position].getMessage_user_id().equals(prefUsername)){
		    	alert.setVisibility(View.INVISIBLE);
		    	 delete.setOnClickListener(new Button.OnClickListener()
		    	{
		             public void onClick(View v)
		             {
							Animation fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
							// A 10 ms fade-in gives a brief tap feedback before the confirmation
							// appears.
							fadeInAnimation.setDuration(10);
							v.startAnimation(fadeInAnimation);
		            	 	
		                // show popup /////////////////
		            	 	final Message passedReply=replies[position];
		            	 	 AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		         	        builder.setMessage(getContext().getResources().getString(R.string.sure_want_to_delete)+" "+passedReply.getMessage_content() )
		         	               .setCancelable(false)
		         	               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Toast.makeText(getContext().getApplicationContext(), getContext().getResources().getString(R.string.delete) +" "+ passedReply.getMessage_content() + ", "+getContext().getResources().getString(R.string.user_id)+" " + passedReply.getMessage_user_id(), Toast.LENGTH_SHORT).show();
												// The adapter does not remove anything itself;
												// deletion is left to the host, keyed by the message
												// key.
												mListener.onDialogPositiveClick(ReplyArrayAdapter.this, passedReply.getMessage_key());
											}
		         	               })
		         	               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		         	                   public void onClick(final DialogInterface dialog, final int id) {
 										mListener.onDialogNegativeClick(ReplyArrayAdapter.this);		         	                  
		         	                      dialog.dismiss();
		         	                   }
		         	               });
		         	           AlertDialog alert = builder.create();
		         	            alert.show();
		            	 	}

		                });//end delete 				
		    }//end if user id is correct
		    else{//user did not match so we remove the delete button
			    delete.setVisibility(View.INVISIBLE);
	    	 alert.setOnClickListener(new Button.OnClickListener()
	    	{
		             public void onClick(View v)
		             {
							Animation fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
							fadeInAnimation.setDuration(10);
							v.startAnimation(fadeInAnimation);
		                // show popup /////////////////
		                	final Message passedMessage=replies[position];
		            	 	 AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		         	        builder.setMessage(getContext().getResources().getString(R.string.sure_want_to_report)+" "+passedMessage.getMessage_content() )
		         	               .setCancelable(false)
		         	               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		         	                   public void onClick(final DialogInterface dialog, final int id) {

		 								   			// A new task is created per confirmation because an
		 								   			// AsyncTask instance can be executed only once.
		 								   			sendNotification=new SyncTask();
		 								   			sendNotification.execute(passedMessage);
		         	               }})
		         	               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		         	                   public void onClick(final DialogInterface dialog, final int id) {
		         	                      dialog.dismiss();
		         	                   }
		         	               });
		         	           AlertDialog alert = builder.create();
		         	            alert.show();
		             }

		                });//end alert
				    }//end else

		   return rowView;
		  }

		 
		 /**
		  * Sends a report mail in the background between showing and dismissing a progress dialog,
		  * then toasts whether it was sent.
		  */
		 private class SyncTask extends AsyncTask<Message, Void, Void> {
			  /**
			   * Stays false unless sendMail returns without throwing; showMessage reads it to pick
			   * the toast text.
			   */
			  boolean sent;
			  
		 	  @Override
		 	  protected void onPreExecute() {
		 		 // onPreExecute runs on the UI thread, so the progress dialog can be shown here
		 		 // before the background work starts.
		 		 progress = ProgressDialog.show(getContext(), "",getContext().getResources().getString(R.string.notice_sending), true);
		 		  progress.setIndeterminate(false);
		 		  progress.setCancelable(true);
		 	     Log.d("SyncTask", "Hello from onPreExecute");
		 	  }

		 	  @Override
		 	  protected Void doInBackground(Message... params) {

		 		  Log.d("SyncTask", "I'm here in doInBackground!");
		 		  // Only params[0] is read; any further messages passed to execute are ignored.
		 		  try {
					    // The mail account is the one that the settings name
					    GmailSender sender = new GmailSender(System.getProperty("report.mail.user"), System.getProperty("report.mail.password"));
					    // The mail body concatenates the reported reply's date, content, user id
					    // and key into a single line.
					    sender.sendMail("Report Post for Air Bath MessageBoard",   
					            "Message date: "+params[0].getMessage_date()+
					            " Message content: "+params[0].getMessage_content()+
					            " Message user: "+params[0].getMessage_user_id()+
					            " Message Key: "+params[0].getMessage_key(),   
					            "reports@mailer.example",
					            "reports@mailer.example");
					    sent = true;
					} catch (Exception e) {   
					    // Any failure is logged and swallowed, which leaves sent false so the user
					    // sees the server problem toast.
					    Log.e("SendMail", e.getMessage(), e);   
					}
					return null;
		 	  }
		 	  
		 	  private void showMessage() {
		 		  // Called from onPostExecute, so both the dismiss and the toast happen on the UI
		 		  // thread.
		 		  progress.dismiss();
		    	    		Toast.makeText(getContext(), getContext().getResources().getString(sent ? R.string.notice_sent : R.string.server_problem),Toast.LENGTH_SHORT).show();
			    } 

		 	  @Override
		 	  protected void onPostExecute(Void s) {
		 	    Log.d("SyncTask", "I'm here in onPostExecute !");
		 	    Log.d("SyncTask", "onPostExecute");
		 	    showMessage();
		 	    }
		 	}
		  
		  
	}
