/*
 * Shows a paged guestbook: an input box with refresh and send buttons sits above a list of
 * messages fetched as JSON from a server, and the author of a message can delete it after
 * confirming. Every network action (loading a page, posting, deleting) runs through the inner
 * MessageSyncTask. Its first parameter picks the operation and its second is an offset or key. Its
 * background step parses the reply into the shared ms_from_server array and fetches user pictures,
 * and its final step rebuilds the whole view through showListWithMessages. The fields
 * messages_off_set, preLast, end_of_messages and ms_from_server hold the paging state: reaching
 * the end of the list bumps the offset and appends a page, while send, refresh and a successful
 * delete reset everything to the first page. onStart must run first, because it reads preferences
 * and creates the widgets that the task and click handlers use.
 */
package com.ixrotra.airbath1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.PlusClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three roles: click listener for the refresh and send buttons, the ResultsListener that
 * every finished MessageSyncTask reports to, and the listener for delete confirmations coming from
 * MessageArrayAdapter.
 */
public class FragmentGuestbook extends Fragment implements View.OnClickListener,
		ResultsListener, MessageArrayAdapter.DeleteNoticeDialogListener {

	/**
	 * postData compares the task's first parameter with these three constants using equals, so
	 * they also serve as the operation selector; any other string makes the task do nothing.
	 */
	private static final String POST_MESSAGE_URL = "http://board.example/messagesave_android.jsp";
	private static final String DELETE_MESSAGE_URL = "http://board.example/messagedelete_android.jsp";
	private static final String GET_MESSAGE_URL = "http://board.example/getmessage_android.jsp";

	/**
	 * Assigned in onStart and read throughout, including from the background thread while posting.
	 */
	SharedPreferences getPrefs;

	private String prefUserName;
	private String LoginUserPassword, user_image_blobKey, user_image_blobUrl;
	private boolean keepSignedIn, LoginCorrect, default_image;
	private boolean soundCheckBox, dayListOption;
	private boolean signedIn;
	/**
	 * Thirty seconds in milliseconds, used for the connect timeout, the socket read timeout and
	 * the wait for a pooled connection.
	 */
	public  static final int HTTP_TIMEOUT = 30 * 1000;
	private static final int RESULT_SETTINGS = 5;
	String currentUserId;
	/**
	 * Page size: a loaded count that is not a multiple of it means the last page was partial, and
	 * it also scales the scroll position after a rebuild.
	 */
	public static final int NUM_MESSAGES_DISLAYED = 20;
	int daysCompleted;

	ListView lvItems;
	/**
	 * The messages currently shown, in server order; null means nothing is loaded yet. A parse
	 * appends to it, so every first-page reload sets it to null beforehand to replace the list
	 * rather than extend it.
	 */
	Message[] ms_from_server;
	List<Message> messages_from_server;

	private static final int REQUEST_CODE_SIGN_IN = 1;
	private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
	private static final int DIALOG_GET_GOOGLE_PLAY_SERVICES = 1;
	private ConnectionResult mConnectionResult;
	private PlusClient mPlusClient;
	private TextView mSignInStatus;

	PopupWindow popupWindow_Messages_To_Delete;
	private Button bSubmitMessage, bRefresh;
	private EditText message_content;
	private ProgressBar pb_message;
	ProgressDialog progress;
	/**
	 * Container that onDraw fills with the input area and showListWithMessages empties and refills
	 * on every rebuild.
	 */
	LinearLayout message_list;
	
	LinearLayout.LayoutParams layoutParams_listview;

	private Handler handler = new Handler();
	
	/**
	 * Index of the page requested from the server; 0 is the newest page.
	 */
	int messages_off_set;
	
	private SwipeRefreshLayout swipeRefreshLayout;
	
	/**
	 * The lastItem value for which the next page was last requested; onScroll fires repeatedly,
	 * and this stops the same end position from starting a second load.
	 */
	int preLast;
	
	/**
	 * Set on the background thread after a successful post and read by showListWithMessages to
	 * clear the input box once.
	 */
	boolean messagePosted = false;
	boolean isRefreshing;
	/**
	 * Once true, scrolling to the end requests no further pages until a reset sets it back to
	 * false.
	 */
	boolean end_of_messages;
	 
	private MessageSyncTask loadTask;
	

	@Override
	public void onDialogPositiveClick(MessageArrayAdapter dialog, String tag) {
		deleteEntry(tag);
	}

	@Override
	public void onDialogNegativeClick(MessageArrayAdapter dialog) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Paging state is reset every time the view is created, so a recreated fragment starts
		// again from the first page.
		messages_off_set = 0;
		preLast = 0;
		isRefreshing = false;
		end_of_messages = false;
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.guestbook, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// getView is only available once onCreateView has returned, which is why the widgets are
		// looked up here and not earlier.
		message_list = (LinearLayout) getView().findViewById(R.id.linearlayout_messages);
		
		pb_message = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
		pb_message.setIndeterminate(true);
		pb_message.setBackgroundResource(R.drawable.progress_horizontal_airbathtab);
		pb_message.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams p_pb_message = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pb_message.setLayoutParams(p_pb_message);

		// Uses the application context so the preferences do not hold on to the activity.
		getPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		getAllPreferences();

		// Allow network on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Defaults to the empty string; long-click deletion compares message user ids against this
		// value.
		currentUserId = getPrefs.getString("prefUserName", "");

		// onDraw must run before the first task starts, because onPreExecute and onProgressUpdate
		// use the pb_message it creates.
		onDraw();
		
		getFirst20Messages();

	}
	
	/**
	 * Requests the page at the current messages_off_set, which is 0 right after onCreateView.
	 */
	private void getFirst20Messages() {
		loadTask = new MessageSyncTask();
		loadTask.setOnResultsListener(FragmentGuestbook.this); 
		loadTask.execute(new String[] { GET_MESSAGE_URL, Integer.toString(messages_off_set)});
	}

	/**
	 * Copies the stored values into fields; a missing string becomes the text "NULL" rather than
	 * null.
	 */
	public void getAllPreferences() {
		prefUserName = getPrefs.getString("prefUserName", "NULL");
		LoginUserPassword = getPrefs.getString("LoginUserPassword", "NULL");
		keepSignedIn = getPrefs.getBoolean("keepSignedIn", true);
		LoginCorrect = getPrefs.getBoolean("LoginCorrect", false);
		user_image_blobKey = getPrefs.getString("user_image_blob_key", "NULL");
		user_image_blobUrl = getPrefs.getString("user_image_blob_url", "NULL");
		default_image = getPrefs.getBoolean("default_image", true);
		soundCheckBox = getPrefs.getBoolean("soundCheckBox",true);
		daysCompleted = getPrefs.getInt("daysCompleted", 0);

	}
	
	/**
	 * Builds the input area and appends it to message_list. showListWithMessages calls it again
	 * after every removeAllViews, so each call creates fresh widgets and overwrites the fields
	 * that point to the old ones.
	 */
	protected void onDraw() {

		Display display = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// All sizes are fractions of the screen width: at 1080 pixels the refresh button is 180 by
		// 180, the send button 154 wide, and the spacers a, d, c and b are 40, 180, 180 and 216
		// wide.
		int screenwidth = size.x;

		message_content = new EditText(getActivity());
		message_content.setGravity(Gravity.TOP);
		message_content.setHeight(100);
		// The hint is the stored user name, or "anonymous", followed by a string resource.
		message_content.setHint(getPrefs.getString("prefUserName", "anonymous")
				+ getResources().getString(R.string.share_experience));

		pb_message = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
		pb_message.setIndeterminate(false);
		pb_message.setBackgroundResource(R.drawable.progress_horizontal_airbathtab);
		pb_message.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams p_pb_message = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pb_message.setLayoutParams(p_pb_message);

		bRefresh = new Button(getActivity());
		// onClick tells the two buttons apart by these ids, so they must differ from each other.
		bRefresh.setId(742);

		bRefresh.setBackgroundResource(R.drawable.button_selector_refresh);
		bRefresh.setMinimumHeight(0);
		bRefresh.setMinimumWidth(0);
		bRefresh.setWidth(screenwidth / 6);
		bRefresh.setHeight(screenwidth / 6);

		bRefresh.setOnClickListener(this);
		// Align the refresh button to the left
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.LEFT;
		bRefresh.setLayoutParams(param);

		bSubmitMessage = new Button(getActivity());
		bSubmitMessage.setId(654);

		bSubmitMessage.setBackgroundResource(R.drawable.ic_action_send2);
		bSubmitMessage.setMinimumWidth(0);
		bSubmitMessage.setWidth(screenwidth / 7);
		bSubmitMessage.setOnClickListener(this);
		// Center the submit button
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		bSubmitMessage.setLayoutParams(params);

		LinearLayout placeHolder = new LinearLayout(getActivity());
		placeHolder.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		placeHolder.setLayoutParams(params3);

		// Invisible spacer buttons between refresh and submit
		Button a = new Button(getActivity());
		Button b = new Button(getActivity());
		Button c = new Button(getActivity());
		Button d = new Button(getActivity());

		b.setVisibility(View.INVISIBLE);
		b.setMinimumWidth(0);
		b.setWidth(screenwidth / 5);
		
		a.setVisibility(View.INVISIBLE);
		a.setMinimumWidth(0);
		a.setWidth(screenwidth / 27);
		
		c.setVisibility(View.INVISIBLE);
		c.setMinimumWidth(0);
		c.setWidth(screenwidth / 6);
		
		d.setVisibility(View.INVISIBLE);
		d.setMinimumWidth(0);
		d.setWidth(screenwidth / 6);

		// Order from left to right: spacer a, refresh, spacers d, c and b, then send; INVISIBLE
		// spacers still take up their width.
		placeHolder.addView(a);
		placeHolder.addView(bRefresh);
		placeHolder.addView(d);
		placeHolder.addView(c);
		placeHolder.addView(b);
		placeHolder.addView(bSubmitMessage);
		
		// The progress bar, text box and button row come first; showListWithMessages adds the list
		// after them, so it sits below.
		message_list.addView(pb_message);
		message_list.addView(message_content);
		message_list.addView(placeHolder);

	}

	@Override
	public void onResultsSucceeded(String result) {

	}

	@Override
	public void onResultsSucceeded(Boolean result) {

	}

	/**
	 * Runs one network operation chosen by params[0], with params[1] as the page offset string or
	 * the message key, and returns params[0]. Fields of the fragment are read and written from
	 * doInBackground, so its state is shared with the UI thread.
	 */
	private class MessageSyncTask extends AsyncTask<String, Integer, String> {
		/**
		 * Must be set before execute, since onPostExecute calls it without a null check.
		 */
		ResultsListener listener;
		boolean isCanceled;
		
		public void setOnResultsListener(ResultsListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			
			// The dialog is cancelable with the back key, but onPostExecute dismisses it in every
			// case.
			progress = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading), true);
			progress.setIndeterminate(false);
			progress.setCancelable(true);
			pb_message.setMax(100);
			// Called on the UI thread here, it sets the horizontal bar back to zero before parsing
			// reports 0 to 70.
			publishProgress(0);
			isCanceled = false;
			isRefreshing = true;
			Log.d("MessageSyncTask", "Hello from onPreExecute");
		}

		@Override
		protected String doInBackground(String... params) {
			Log.d("MessageSyncTask", "I'm here in doInBackground!");
			// Fills or replaces ms_from_server according to the URL; see postData.
			postData(params[0], params[1]);
			// The users' own pictures are fetched here, off the UI thread
			for (int i = 0; ms_from_server != null && i < ms_from_server.length; i++) {
				// Only messages with a user picture that has no bitmap yet are fetched; appended
				// pages keep the bitmaps already decoded for the earlier Message objects.
				if (ms_from_server[i].getMessage_Default_Image() == false && ms_from_server[i].getBitmap() == null) {
					try (InputStream in = new URL(ms_from_server[i].getMessage_User_Blob_Url()).openConnection().getInputStream()) {
						Bitmap bmIcon = BitmapFactory.decodeStream(in);
						// A stream that cannot be decoded yields null and makes createScaledBitmap
						// throw; the catch leaves the bitmap null, so showListWithMessages puts in
						// the default picture.
						ms_from_server[i].setBitmap(Bitmap.createScaledBitmap(bmIcon,50,50,true));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(String result_from_doInBackGround) {
			Log.d("MessageSyncTask", "I'm here in onPostExecute !");
			Log.d("MessageSyncTask", "onPostExecute");
			// The guestbook may have been closed while it loaded: then there is no list to show
			if (isAdded())
				showListWithMessages();
			// Called even when the fragment is no longer added, and before the dialog is
			// dismissed.
			listener.onResultsSucceeded(result_from_doInBackGround);
			progress.dismiss(); 
			isRefreshing = false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The parameter named progress hides the ProgressDialog field; the values are
			// percentages against the maximum of 100 set in onPreExecute.
			pb_message.setProgress(progress[0]);
		} 

		@Override
		protected void onCancelled() {
			publishProgress(0);
		} 
		
		
		
		//************************************************************
		//------------ Get - Post package [Start] -------------------
		//************************************************************
		public boolean getInputStreamFromUrl_Post(String urlIwanttoSend,String Key_num) {
			// Sends a form-encoded POST and returns true only on status 200. An empty Key_num
			// posts the text from the input box as a new message; a non-empty one sends it as
			// "key" for deletion.
			HttpParams params = null;
			HttpClient httpclient = new DefaultHttpClient();
			try {
				// Set the timeout in milliseconds until a connection is
				// established.
				HttpConnectionParams.setConnectionTimeout(params = httpclient
						.getParams(), HTTP_TIMEOUT);
				// Set the default socket timeout (SO_TIMEOUT) in milliseconds
				// which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
				// Limits how long the client waits for a free connection from its manager.
				ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
				HttpPost httpPost = new HttpPost(
						urlIwanttoSend);
				// The capacity of 1 is only an initial size; the list grows to the seven fields
				// added below.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				nameValuePairs.add(new BasicNameValuePair("messageboardName",
						"Air Bath"));
				nameValuePairs.add(new BasicNameValuePair("userId",
						getPrefs.getString("prefUserName", "Anonymous")));

				// A key means a delete request, otherwise the message content is posted
				if(!Key_num.equals(""))
					nameValuePairs.add(new BasicNameValuePair("key",Key_num));
				else
					nameValuePairs.add(new BasicNameValuePair("content", message_content.getText().toString()));
				
				// The preference is sent as the text "true" or "false".
				if(getPrefs.getBoolean("default_image", true))
					nameValuePairs.add(new BasicNameValuePair("default_image", "true"));
				else
					nameValuePairs.add(new BasicNameValuePair("default_image", "false"));
				
				nameValuePairs.add(new BasicNameValuePair("servingUrl",	getPrefs.getString("user_image_blob_url","NULL")));
				nameValuePairs.add(new BasicNameValuePair("blobKey", getPrefs.getString("user_image_blob_key", "NULL")));
				nameValuePairs.add(new BasicNameValuePair("encourages","0"));

				// The fields are URL-encoded as UTF-8 in the request body.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));
				HttpResponse response = httpclient.execute(httpPost);

				// Any status other than 200, such as 201 or a redirect, counts as failure.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return true;
				} else {
					return false;
				}

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			} finally {
				// Runs on every path, including after the return statements above, so each call
				// opens a new client and releases it.
				httpclient.getConnectionManager().shutdown();
			}

			// Reached only when a protocol or I/O exception was caught above.
			return false;
		}

		/**
		 * Downloads the body of a GET as one string; the page requested comes from the
		 * messages_off_set field, which add_Message_Offset_ToURL appends to the URL.
		 */
		public String getJSONFromUrl(String urlIwanttoSend,String MessageOffset) {
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
			ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
			HttpGet httpGet = new HttpGet(add_Message_Offset_ToURL(urlIwanttoSend));
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				// A non-200 status leaves the builder empty; postData then fails to build a
				// JSONObject from "" and leaves ms_from_server as it was.
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try (BufferedReader reader = new BufferedReader(
							new InputStreamReader(content, Charset
									.forName("UTF-8")))) {
						String line;
						// readLine drops line breaks, so the lines are joined with no separator,
						// which leaves the JSON valid.
						while ((line = reader.readLine()) != null) {

							builder.append(line);
						}
					}
				} else {
					Log.e("Error....", "Failed to download file");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			// Returns the empty string after any failure.
			return builder.toString();
		}

		/**
		 * Expects an object whose "total_messages" array holds elements with the string fields
		 * content, key, userId, date, blobKey, servingUrl, default_image and encourages. The new
		 * messages are appended to a copy of ms_from_server, which is then replaced by the
		 * combined array.
		 */
		protected void parseJsonFromServer(JSONObject jObj) {

			// Keep the messages already loaded and append the new ones
			if (ms_from_server != null)
				messages_from_server = new ArrayList<Message>(Arrays.asList(ms_from_server));
			else 
				messages_from_server = new ArrayList<Message>();

			try {

				JSONArray tot_msgs = jObj.getJSONArray("total_messages");

				for (int i = 0; i < tot_msgs.length(); i++) {

					JSONObject messageObj = tot_msgs.getJSONObject(i);

					// Reports 0 to 70 percent: with 20 elements, element 10 reports 35 and the
					// last, element 19, reports 66, so 70 itself is never sent.
					publishProgress((i*70)/tot_msgs.length());
					
					// The end marker is a lone element whose content is the text "null" and whose
					// userId is "End of Messages"; it adds nothing, and the toast is posted to the
					// UI thread because this runs in the background.
					if (messageObj.getString("content").equals("null") && messageObj.getString("userId").equals("End of Messages") && (tot_msgs.length() == 1)) {

						end_of_messages = true;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(),"No more messages to be loaded",Toast.LENGTH_SHORT).show();
							}
						});
					} else if (!messageObj.getString("content").equals("null") && (!messageObj.getString("userId").equals("null") || (messages_from_server.size() != 0))) {
						// A real message needs content other than "null" and either a userId other
						// than "null" or something already in the list. Any other element becomes
						// the placeholder entry below: one with "null" content that is not the
						// lone end marker, or one with userId "null" while the list is still
						// empty.
						messages_from_server.add(new Message(
								messageObj.getString("content"), messageObj
									.getString("key"), messageObj
									.getString("userId"), messageObj
									.getString("date"), messageObj
									.getString("blobKey"), messageObj
									.getString("servingUrl"), messageObj
									.getString("default_image"), messageObj
									.getString("encourages")));
					} else {
						// Placeholder entry when the board is empty
						messages_from_server.add(new Message("no messages!!  Be the first one ", // content
										"no key", // key
										"NULL", // userId
										"No date", // date
										"NULL", // bloBkey
										"NULL", // servingUrl 
										"true", // default_image
										"0")); 
					}
				}
				// The ArrayList has been created and populated
				// convert to array
				ms_from_server = messages_from_server.toArray(new Message[messages_from_server.size()]);

			} catch (Exception e) {
				// A missing field or a non-object reply aborts the page before ms_from_server is
				// reassigned, so the list keeps what it had, although messages_from_server holds
				// the partial copy.
				e.printStackTrace();
			}
		}

		/**
		 * Chooses the operation by comparing the URL with the three constants; KEY_NUM is the
		 * offset string for a fetch and the message key for a delete.
		 */
		public void postData(String urlIwanttoSend, String KEY_NUM) {

			if (urlIwanttoSend.equals(GET_MESSAGE_URL)) {
				try {
					String needToParse = getJSONFromUrl(urlIwanttoSend, KEY_NUM);
					Log.d("needToParse",needToParse);
					JSONObject jObj = new JSONObject(needToParse);
					parseJsonFromServer(jObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (urlIwanttoSend.equals(POST_MESSAGE_URL)) {

				// Posting passes the empty key, so getInputStreamFromUrl_Post sends the input box
				// text as content.
				if (!getInputStreamFromUrl_Post(urlIwanttoSend, KEY_NUM)) {

					messagePosted = false;
					Log.d("Posting message", "FAILURE");
					// Toasts need the UI thread, and this code runs in doInBackground.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(),getResources().getString(R.string.server_problem),Toast.LENGTH_SHORT).show();
						}
					});

				} else {

					messagePosted = true;
					// Reload the first page of messages
					String needToParse_after_post = getJSONFromUrl(GET_MESSAGE_URL,"0");
					Log.d("needToParse",needToParse_after_post);
					try {
						JSONObject jObj_after_post = new JSONObject(needToParse_after_post);
						parseJsonFromServer(jObj_after_post);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (urlIwanttoSend.equals(DELETE_MESSAGE_URL)) {

				// A non-empty key makes the request send "key" instead of content.
				if (!getInputStreamFromUrl_Post(urlIwanttoSend, KEY_NUM)) {
					
					Log.d("DELETING message", "FAILURE");
				} else {
					
					// The delete paths do not reset paging before starting the task, so the reset
					// happens here, before the reload, so that the first page replaces the list.
					preLast = 0;
					messages_off_set = 0;
					ms_from_server = null;
					end_of_messages = false;
					
					// Reload the first page of messages
					String needToParse_after_delete = getJSONFromUrl(GET_MESSAGE_URL,"0");
					Log.d("needToParse_delete", needToParse_after_delete);
					try {

						JSONObject jObj_after_post = new JSONObject(needToParse_after_delete);
						parseJsonFromServer(jObj_after_post); 

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Appends "?" and then the board name and the current page. With messages_off_set at 2,
		 * the text appended after "?" is messageboardName=Air+Bath&messages_off_set=2, because the
		 * formatter encodes spaces as "+".
		 */
		protected String add_Message_Offset_ToURL(String url) {
			// If url doesn't end in "?" then add "?" to mark the beginning of the query
			if (!url.endsWith("?"))
				url += "?";

			List<NameValuePair> params = new LinkedList<NameValuePair>();

			params.add(new BasicNameValuePair("messageboardName","Air Bath"));
			params.add(new BasicNameValuePair("messages_off_set", Integer.toString(messages_off_set)));
			
			String paramString = URLEncodedUtils.format(params, "utf-8");

			url += paramString;
			return url;
		}
		
		//************************************************************
		//------------ Get - Post package [End] ---------------------
		//************************************************************

	}

	/**
	 * Starts a delete task for the given key; exceptions raised here are only printed.
	 */
	protected void deleteEntry(String message_tag_key) {

		try {
			MessageSyncTask deleteTask = new MessageSyncTask();
			deleteTask.setOnResultsListener(FragmentGuestbook.this);
			deleteTask.execute(new String[] { DELETE_MESSAGE_URL, message_tag_key});
			popupWindow_Messages_To_Delete.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// ----------------------------------------------------------- //
	// *********************************************************** //
	//                       List implemented                      //
	// *********************************************************** //
	// ----------------------------------------------------------- //
	protected void showListWithMessages() {
		// What is typed in the box stays, unless it has just been posted
		CharSequence typed = messagePosted ? "" : message_content.getText();
		// Cleared at once so that later rebuilds, such as those after paging, keep what the user
		// types.
		messagePosted = false;
		// Removes the old list along with the input area; onDraw then adds the input area again,
		// and the new list is added last.
		message_list.removeAllViews();
		
		onDraw();
		message_content.setText(typed);
		
		try {
			// If ms_from_server is null, the exception is caught below, a toast is shown, and only
			// the input area stays on screen.
			for (int i = 0; i < ms_from_server.length; i++) {
				// A user's own picture was fetched in doInBackground; one that could not be fetched shows the default
				if (ms_from_server[i].getBitmap() == null) {
					// The default picture is decoded again for every message that lacks a bitmap,
					// then scaled to 50 by 50 like the fetched ones.
					Bitmap bmIcon = BitmapFactory.decodeResource(getActivity().getResources(),R.drawable.user_default_image);
					ms_from_server[i].setBitmap(Bitmap.createScaledBitmap(bmIcon,50,50,true));
				}
			}
			MessageArrayAdapter adapter = new MessageArrayAdapter(
					getActivity(), R.layout.row_layout_final, ms_from_server);


			// A new ListView is created on every rebuild, so the scroll position is restored by
			// setSelection further down.
			lvItems = new ListView(getActivity());
			lvItems.setOnScrollListener(new AbsListView.OnScrollListener() {

		        @Override
		        public void onScrollStateChanged(AbsListView view, int scrollState) {
		        }

		        @Override
		        public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
		        {   
		            // Load the next page when the end of the list is reached
		            final int lastItem = firstVisibleItem + visibleItemCount;
		            // The last row is visible when lastItem equals totalItemCount. With 20 rows
		            // and rows 12 to 19 on screen, 12 + 8 = 20, so the next page is requested once
		            // and preLast becomes 20, which stops repeats at that position.
		            if((lastItem == totalItemCount) && (preLast!=lastItem) ) {
		            	Log.d("Last", "Last");
		            	
		            	// An empty list gives lastItem 0, which never starts a load.
		            	if(lastItem != 0)
		            		if(!end_of_messages)
		            			getMessages_with_Offset(lastItem);
		            }
		            
		        }
		    });
			
			lvItems.setAdapter(adapter);
			lvItems.setOnItemClickListener(new OnItemClickListenerListViewItem());
			lvItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(
						AdapterView<?> parent, View view,
						int position, long id) {

					// The adapter's items are Message objects, so the cast holds for rows from
					// this list.
					final Message passedMessage = (Message) parent.getItemAtPosition(position);

					// Only the author may delete a message
					if (passedMessage.getMessage_user_id().equals(currentUserId)) {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setMessage(
								getResources().getString(R.string.sure_want_to_delete) + " "
										+ passedMessage.getMessage_content())
								.setCancelable(false)
								.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														Toast.makeText(
																getActivity().getApplicationContext(),
																getResources().getString(R.string.delete) + "  "
																		+ passedMessage.getMessage_content()
																		+ ", " + getResources().getString(R.string.user_id) + "  "
																		+ passedMessage.getMessage_user_id(),
																Toast.LENGTH_SHORT).show();
														// The key stored in the Message identifies it to the
														// server.
														deleteEntry(passedMessage.getMessage_key());
													}
												})
								.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,int id) {
														dialog.cancel();
													}
												});
						builder.show();
						// Returning true marks the long click as handled once the dialog is shown.
						return true;

					} 
					else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								getResources().getString(R.string.message) + "  "
										+ passedMessage.getMessage_content()
										+ ", " +
										getResources().getString(R.string.user_id) + "  "
										+ passedMessage.getMessage_user_id(),
								Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			});
			// Scrolls to the first row of the newest page: after page 1 loads, messages_off_set is
			// 1 and the list opens at row 20.
			lvItems.setSelection(messages_off_set*NUM_MESSAGES_DISLAYED);
			
			layoutParams_listview = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The list fills the width and is placed at the bottom of the container.
			layoutParams_listview.gravity = Gravity.BOTTOM;
			message_list.addView(lvItems, layoutParams_listview);

		} 
		catch (Exception e1) {
			// Catches any failure while building the list, including a null ms_from_server.
			Toast.makeText(getActivity(),getResources().getString(R.string.msisnull),Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Advances the page index before checking. With 20 or 40 messages loaded, the remainder is 0
	 * and page 1 or 2 is requested; with 45, the remainder is 5, so the end is marked and no
	 * request is made.
	 */
	protected void getMessages_with_Offset(final int lastItem) {
		 
		messages_off_set = messages_off_set + 1;
		
		// A partial page means there are no more messages on the server
		if(ms_from_server.length%NUM_MESSAGES_DISLAYED!=0) {
			end_of_messages = true;
		} else {
			try {

				MessageSyncTask get_next_20_messages = new MessageSyncTask();
				get_next_20_messages.setOnResultsListener(FragmentGuestbook.this);
				get_next_20_messages.execute(new String[] {GET_MESSAGE_URL, Integer.toString(messages_off_set)});
				// Recorded only once a request has been started, so a partial page never updates
				// preLast.
				preLast = lastItem;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

 
	/**
	 * Builds a popup listing only the current user's messages, or a small "nothing to delete"
	 * popup when there are none. The filter reads ms_from_server as it is when this runs; the
	 * fetch task started here replaces it later, asynchronously.
	 */
	public PopupWindow getPopupWindow_Messages_To_Delete() {

		PopupWindow popupWindow = new PopupWindow(getActivity());

		final ListView listView_M_By_User_Id = new ListView(getActivity());

		try {
			MessageSyncTask getTask = new MessageSyncTask();
			getTask.setOnResultsListener(FragmentGuestbook.this);
			getTask.execute(new String[] { GET_MESSAGE_URL, ""});
		} catch (Exception e) {
			e.printStackTrace();
		}

		final List<Message> messages_from_server_list = new ArrayList<Message>();

		for (int i = 0; i < ms_from_server.length; i++) {
			if (ms_from_server[i].getMessage_user_id().equals(currentUserId)) {
				messages_from_server_list.add(ms_from_server[i]);
			}
		}

		// The popup that was created first is used only when the user has at least one message.
		if (messages_from_server_list.size() > 0) {

			Message[] ms_from_server_by_userid = messages_from_server_list
					.toArray(new Message[messages_from_server_list.size()]);

			PopupMessageArrayAdapter adapter_id_sorted = new PopupMessageArrayAdapter(
					getActivity(), R.layout.rowlayout_popup,
					ms_from_server_by_userid);

			listView_M_By_User_Id.setAdapter(adapter_id_sorted);
			listView_M_By_User_Id
					.setOnItemClickListener(new OnItemClickListenerListViewItem());

			listView_M_By_User_Id
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(
								AdapterView<?> parent, final View view,
								int position, long id) {

							// Create the Animation
							Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(),android.R.anim.fade_in);

							// Configure the Animation
							fadeInAnimation.setDuration(10);

							// Set Animation for the View
							view.startAnimation(fadeInAnimation);

							final Message passedMessage = (Message) parent.getItemAtPosition(position);

							// The filter above already kept only the user's messages, so in this
							// list the check normally passes.
							if (passedMessage.getMessage_user_id().equals(currentUserId)) {

								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage( getResources().getString(R.string.sure_want_to_delete) + passedMessage.getMessage_content()).setCancelable(false)
										.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														Toast.makeText(
																getActivity().getApplicationContext(),
																getResources().getString(R.string.delete) 
																		+ passedMessage.getMessage_content()
																		+ ", " + getResources().getString(R.string.user_id) 
																		+ passedMessage.getMessage_user_id(),
																Toast.LENGTH_SHORT).show();
														deleteEntry(passedMessage.getMessage_key());
													}
												})
										.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
													}
												});
								builder.show();
								return true;

							} else {
								Toast.makeText(
										getActivity().getApplicationContext(),
										getResources().getString(R.string.message)
												+ " "
												+ passedMessage.getMessage_content()
												+ ", " 
												+ getResources().getString(R.string.user_id)
												+ " "
												+ passedMessage.getMessage_user_id(),
										Toast.LENGTH_SHORT).show();
								return false;
							}

						}
					});
			popupWindow.setFocusable(true);
			popupWindow.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(819);
			popupWindow.setContentView(listView_M_By_User_Id);
		} else {
			final PopupWindow no_delete_Popup = new PopupWindow(getActivity());

			no_delete_Popup.setFocusable(true);
			no_delete_Popup.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			no_delete_Popup.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

			View popupViw = getActivity().getLayoutInflater().inflate(R.layout.no_message_to_delete, null);
			Button close = (Button) popupViw.findViewById(R.id.btn_no_message_delete);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					no_delete_Popup.dismiss();
				}
			});
			no_delete_Popup.setContentView(popupViw);
			// The inflated popup replaces the first one, which is then discarded.
			popupWindow = no_delete_Popup;
		}

		return popupWindow;
	}


	@Override
	public void onClick(View v) {
		
		// this is for the send button
		if (v.getId() == bSubmitMessage.getId()) {

			// Only an empty box is rejected; a single space is length 1 and is posted.
			if (message_content.getText().toString().length() < 1) {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.please_enter_something),
						Toast.LENGTH_SHORT).show();
			} else {

				pb_message.setVisibility(View.VISIBLE);

				// Paging is reset before the post task starts, so the reload that follows a
				// successful post starts from a null list.
				preLast = 0;
				messages_off_set = 0;
				ms_from_server = null;
				end_of_messages = false;
				
				// Hide Soft Input
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard that was opened for the input box.
				imm.hideSoftInputFromWindow(message_content.getWindowToken(), 0);

				try {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getResources().getString(R.string.submitting),
							Toast.LENGTH_SHORT).show();
					MessageSyncTask postTask = new MessageSyncTask();
					postTask.setOnResultsListener(FragmentGuestbook.this);

					
					// The empty key tells the POST to send the typed content.
					postTask.execute(new String[] { POST_MESSAGE_URL, ""});


				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// this is for the refresh button
		else if (v.getId() == bRefresh.getId()) {

			try {

				pb_message.setVisibility(View.VISIBLE);

				// Same reset as for sending, so the refresh replaces the list with the newest
				// page.
				preLast = 0;
				messages_off_set = 0;
				ms_from_server = null;
				end_of_messages = false;	 				
				
				MessageSyncTask refresh = new MessageSyncTask();
				refresh.setOnResultsListener(FragmentGuestbook.this);
				// The page actually fetched comes from messages_off_set, which was just reset to
				// 0.
				refresh.execute(new String[] {GET_MESSAGE_URL, "0"});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
