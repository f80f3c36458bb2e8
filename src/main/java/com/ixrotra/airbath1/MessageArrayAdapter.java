/*
 * Renders each message of the board as a list row and gives the row its actions. getView fills the
 * row's author, date, content and a 50-pixel thumbnail from the Message array passed to the
 * constructor. Tapping the thumbnail downloads the full picture before showing it in a dialog. The
 * row's owner, decided by comparing its user id with the username saved in preferences, gets a
 * delete button that hands the message key to the hosting context. Everyone else gets a report
 * button that runs SyncTask to mail the post's details while a progress dialog is shown.
 */
package com.ixrotra.airbath1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class MessageArrayAdapter extends ArrayAdapter<Message>{

	private final Context context; 
	/**
	 * The same array handed to the superclass; getView indexes it by row position, so it must stay
	 * in step with what the list displays.
	 */
	private Message[] messages = null;
	private static final String  POST_REPLY_URL 		= "http://messageboard.example/savereply_android.jsp";
	public static final int HTTP_TIMEOUT 				= 30000;
	private static final String GET_ALL_REPLIES_URL 	= "http://messageboard.example/getreplies_android.jsp";
	boolean messagePosted = false;
	private static final String DELETE_REPLY_URL 		= "http://messageboard.example/deletereply_android.jsp";
	ListView replies_list;
	EditText replyEditText;
	Button replySend;
	int preLast;
	public static final int	NUM_MESSAGES_DISLAYED 		= 20;
	int messages_off_set;
	boolean isRefreshing , end_of_replies;
	Button replyRefresh;
	Dialog replies;
	SharedPreferences getPrefs;
	String prefUsername;
	List<Message> replies_from_server;
	Message[] reply_from_server;
	/**
	 * Shared by SyncTask: opened in onPreExecute and dismissed in showMessage, so a second report
	 * started before the first ends replaces the reference.
	 */
	ProgressDialog progress ;
	private SyncTask sendNotification;
	ResultsListener listener;
	Bitmap bmIcon;
	/*
	 * Host that handles the delete confirmation of a message
	 * */
	DeleteNoticeDialogListener mListener;

	int layoutResourceId;    
	/**
	 * The context must implement DeleteNoticeDialogListener, because deleting is left to that
	 * host.
	 */
	public MessageArrayAdapter(Context context, int layoutResourceId,
			Message[] messages) {
		super(context, layoutResourceId, messages);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.messages = messages;

		try {
			// Instantiate the DeleteNoticeDialogListener so we can send events to the host
			mListener = (DeleteNoticeDialogListener) context;
		} catch (ClassCastException e) {
			// The context doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString()
					+ " must implement DeleteNoticeDialogListener");
		}

		// Initialize the getPrefs object
		getPrefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

		// Initialize the prefUserName from the getPrefs object
		prefUsername = getPrefs.getString("prefUserName", "");
		/*STRICT MODE FIX*/
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); StrictMode.setThreadPolicy(policy); 
		/*STRICT MODE FIX*/
	}

	/**
	 * The adapter only asks; the host removes the message by its key and refreshes the list.
	 */
	public interface DeleteNoticeDialogListener {
		// Delete Message functions
		public void onDialogPositiveClick(MessageArrayAdapter adapter, String key);
		public void onDialogNegativeClick(MessageArrayAdapter adapter);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_layout_final, parent, false);

		TextView tvFirstLine = (TextView) rowView.findViewById(R.id.fLine);       
		TextView tvSecondLine = (TextView) rowView.findViewById(R.id.seLine); 
		TextView tvDate = (TextView) rowView.findViewById(R.id.tvDate);   
		// The empty board's placeholder row has no date to cut: it shows its text as it is.
		if (messages[position].getMessage_date().length() < 28) {
			tvDate.setText(messages[position].getMessage_date());
		} else {
		// For a 28-character string laid out like "Tue Mar 05 14:07:33 GMT 2013" the cuts give
		// "2013", "Mar", "05" and "14:07", shown as "Mar.05.2013 14:07".
		String year = messages[position].getMessage_date().substring(24,28);
		String month = messages[position].getMessage_date().substring(4,7);
		String day = messages[position].getMessage_date().substring(8,10);
		String time = messages[position].getMessage_date().substring(11, 16);
		tvDate.setText(month + "." + day + "." + year + " "+ time);
		}

		ImageView imageView = (ImageView) rowView.findViewById(R.id.userImg);    
		// The first line is the user id followed directly by the shared string resource.
		tvFirstLine.setText(messages[position].getMessage_user_id() + getContext().getResources().getString(R.string.shared));
		tvSecondLine.setText(messages[position].getMessage_content());
		tvSecondLine.setSelected(true);
		// Lets long content scroll inside its own row instead of being cut off.
		tvSecondLine.setMovementMethod(new ScrollingMovementMethod());
		// Every message, default-image ones included, must carry a bitmap here, since it is always
		// scaled to 50 by 50 pixels.
		imageView.setImageBitmap(Bitmap.createScaledBitmap(messages[position].getBitmap(), 50, 50, true));
		final Button delete = (Button) rowView.findViewById(R.id.deleteMessage); 
		final Button alert = (Button) rowView.findViewById(R.id.balert); 

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final Dialog d = new Dialog(MessageArrayAdapter.this.getContext());
				// Messages with the default image have no picture to fetch, so tapping their
				// thumbnail does nothing.
				if (!messages[position].getMessage_Default_Image()){
					// No titlebar
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// set content
					d.setContentView(R.layout.fullimage);
					final ImageView img = (ImageView) d.findViewById(R.id.full_image);

					// The picture is fetched off the UI thread; the dialog shows once it is here
					new AsyncTask<String, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(String... url) {
							// The stream is closed whether or not decoding works, and any failure
							// in opening or decoding ends as null.
							try (InputStream in = new URL(url[0]).openConnection().getInputStream()) {
								return BitmapFactory.decodeStream(in);
							} catch (Exception e) {
								e.printStackTrace();
								return null;
							}
						}

						@Override
						protected void onPostExecute(Bitmap bmIcon) {
							// On a failed download the dialog is never shown, only a short notice.
							if (bmIcon == null) {
								Toast.makeText(getContext(), getContext().getResources().getString(R.string.img_not_found), Toast.LENGTH_SHORT).show();
								return;
							}
							img.setImageBitmap(bmIcon);
							d.show();
						}
					}.execute(messages[position].getMessage_User_Blob_Url());

				}
			}
		});



		// Own messages can be deleted, others' messages can be reported
		if (messages[position].getMessage_user_id().equals(prefUsername)){
			// INVISIBLE rather than GONE keeps the hidden button's space, so both kinds of rows
			// keep the same layout.
			alert.setVisibility(View.INVISIBLE);
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Animation fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
					// Configure the animation on the button.
					fadeInAnimation.setDuration(10);
					v.startAnimation(fadeInAnimation);
					// The message is fixed when the button is tapped and used by the dialog's
					// callbacks after it closes.
					final Message passedMessage = messages[position];

					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(getContext().getResources().getString(R.string.sure_want_to_delete)
							+ " " + passedMessage.getMessage_content())
							.setCancelable(false)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Toast.makeText(getContext().getApplicationContext(), 
											getContext().getResources().getString(R.string.delete) 
											+ " " +
											passedMessage.getMessage_content() 
											+ ", "+ getContext().getResources().getString(R.string.user_id) 
											+ " " +
											passedMessage.getMessage_user_id(), 
											Toast.LENGTH_SHORT).show();

									// Only the key and this adapter go to the host; nothing is
									// removed from the array here.
									mListener.onDialogPositiveClick(MessageArrayAdapter.this, passedMessage.getMessage_key());

								}
							})
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									// Send the negative button event back to the host activity
									mListener.onDialogNegativeClick(MessageArrayAdapter.this);
									dialog.dismiss();
								}
							});
					builder.show();
				}
			});

		} else {
			delete.setVisibility(View.INVISIBLE);

			alert.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Animation fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
					// Configure the animation on the button.
					fadeInAnimation.setDuration(10);
					v.startAnimation(fadeInAnimation);
					final Message passedMessage = messages[position];
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

					builder.setMessage(getContext().getResources().getString(R.string.sure_want_to_report)
							+ " " + passedMessage.getMessage_content())
							.setCancelable(false)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// A fresh task for each confirmed report, since one AsyncTask
									// instance can only be executed once.
									sendNotification =  new SyncTask();
									sendNotification.execute(passedMessage);
								}
							})
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					builder.show();
				}
			});
		}

		return rowView;
	}


	private class SyncTask extends AsyncTask<Message, Void, Void>
	{
		/**
		 * Stays false unless sendMail returns without throwing; showMessage uses it to pick the
		 * notice.
		 */
		boolean sent;

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background work starts, so the user sees it for
			// the whole send.
			progress = ProgressDialog.show(getContext(), "", getContext().getResources().getString(R.string.notice_sending), 
					true);
			progress.setIndeterminate(false);
			progress.setCancelable(true);

			Log.d("SyncTask","Hello from onPreExecute");
		}
		@Override
		protected Void doInBackground(Message... params) {
			Log.d("SyncTask","I'm here in doInBackground!");
			try {
				// Report the post by e-mail with its date, content, user and key, through the mail account that the settings name
				GmailSender sender = new GmailSender(System.getProperty("report.mail.user"), System.getProperty("report.mail.password"));
				sender.sendMail("Report Post for Air Bath MessageBoard",
						  "Message date: "+params[0].getMessage_date()
						+" Message content: "+params[0].getMessage_content()
						+" Message user: "+params[0].getMessage_user_id()
						+" Message Key: "+params[0].getMessage_key(),
						"reports@mail.example", 
						"reports@mail.example");
				sent = true;
			} catch (Exception e) {
				// A failed send is only logged; sent remains false and the user is told of a
				// server problem.
				Log.e("SendMail", e.getMessage(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void s) {
			Log.d("SyncTask","I'm here in onPostExecute !");
			Log.d("SyncTask","onPostExecute");
			// Runs on the UI thread, where dismissing the dialog and showing a toast are allowed.
			showMessage();
		}

		private void showMessage() {
			// Dismisses the dialog kept in the shared field, which is the latest report's if
			// several overlap.
			progress.dismiss();
			Toast.makeText(getContext(), 
					getContext().getResources().getString(sent ? R.string.notice_sent : R.string.server_problem), 
					Toast.LENGTH_SHORT).show();
		}


	}//END SyncTask

}
