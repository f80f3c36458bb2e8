/*
 * Signs a user in or creates an account by posting the typed user id and password to a server on a
 * background task, then opens MainActivity on success. onCreate skips the form when stored
 * preferences say to keep the user signed in; otherwise it reveals the form, and each button
 * starts a SignInAsyncTask with the URL for its action. The task posts the form, reads the reply
 * and sets the shared fields correctLogin, createUserSuccess and userSettings. It then passes the
 * same URL back through onResultsSucceeded(String), which uses it to decide which flag to read.
 * Those fields must be set before onPostExecute runs, because the callback reads them directly.
 */
package com.ixrotra.airbath1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends Activity implements View.OnClickListener,ResultsListener {

	private Button bSub;
	private EditText login_email;
	private EditText login_password;
	private String LoginUserPassword;
	/**
	 * Used in milliseconds for the connect timeout, the socket read timeout and the wait for a
	 * pooled connection.
	 */
	public static final int HTTP_TIMEOUT = 30 * 1000; // 30 seconds
	private TextView mSignInStatus;
	private boolean LoginCorrect;
	private ProgressBar pb;
	private boolean signedIn;
	/**
	 * Replaced with a new task on every button press, since an AsyncTask instance can be executed
	 * only once.
	 */
	private SignInAsyncTask loadTask;
	private BackPressCloseHandler backPressCloseHandler;
	/**
	 * Set by the background task from the login reply and read on the UI thread once the task has
	 * finished.
	 */
	private boolean correctLogin;
	private Button bCreate;
	/**
	 * Set only when the server's reply, with spaces removed, is exactly "101" or "201"; any other
	 * reply leaves it as it was.
	 */
	private boolean createUserSuccess;
	private boolean creatUserFailure=false;
	
	int daysCompleted;
	private boolean dayListOption ;
	private String prefUserName;
	private boolean keepSignedIn;
	private boolean soundCheckBox;
	SharedPreferences getPrefs;
	
	InputMethodManager imm; 
	/**
	 * Created by postData only when the reply is parsed as JSON, so it stays null after numeric
	 * replies; committAllPreferences relies on the login succeeding, which requires that JSON
	 * path.
	 */
	UserSettings userSettings;
	private String LOGIN_URL="https://signin.example/login_android.jsp";
	private String CREATE_NEW_USER_URL = "https://signin.example/createaccount_android.jsp";
	private static final String GET_USER_SETTINGS_URL = "https://signin.example/settingsget_android.jsp";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_activity);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		getPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mSignInStatus = (TextView)findViewById(R.id.sign_in_status);
		mSignInStatus.setVisibility(View.INVISIBLE);
		pb=(ProgressBar)findViewById(R.id.progressBar1);
		pb.setVisibility(View.GONE);

		login_email = (EditText)findViewById(R.id.ed_login_email);
		login_password = (EditText)findViewById(R.id.ed_login_password);
		login_password.setVisibility(View.INVISIBLE);
		bSub=(Button)findViewById(R.id.bSubmit);
		bSub.setVisibility(View.INVISIBLE);
		bSub.setOnClickListener(this);
		bCreate=(Button)findViewById(R.id.btnCreateNewUser);
		bCreate.setVisibility(View.INVISIBLE);
		bCreate.setOnClickListener(this);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy);
		// Both a true keepSignedIn flag and a stored user name are needed; "NULL" is the default
		// returned when no name is saved. For example, keepSignedIn true with no saved name still
		// shows the login form.
		if (getPrefs.getBoolean("keepSignedIn", false) && (!getPrefs.getString("prefUserName", "NULL").equals("NULL"))){
			
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.welcome)+" "+getPrefs.getString("prefUserName", "NULL"),
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			finish();
		}
		else{
			// The form views start hidden in onCreate and appear only on this path, so an auto
			// sign-in never shows them.
			showLogin_Parameters();
		}
	}
	@Override
	public void onBackPressed() {
		this.finish();
	}
	/**
	 * Only makes the hidden sign-in views visible; it sets no text and does not reset any state.
	 */
	public void showLogin_Parameters(){
		mSignInStatus.setVisibility(View.VISIBLE);
		login_email.setVisibility(View.VISIBLE);
    	login_password.setVisibility(View.VISIBLE);
		bSub.setVisibility(View.VISIBLE);
		bCreate.setVisibility(View.VISIBLE);
		
	}
	/**
	 * Assumes postData has already created userSettings from a JSON login reply.
	 */
	public void committAllPreferences() {
		userSettings.sharedPrefEditorCommit();
	}


	@Override
	public void onClick(View v) {
		// Both branches check the fields in the same way. The string passed to execute names the
		// request and also comes back to onResultsSucceeded as the tag for which result to handle.
		switch (v.getId()){

		case R.id.bSubmit:
			mSignInStatus.setText("");
			// Any empty field stops the request; only a toast is shown.
			if ((login_email.getText().toString().length() < 1) || (login_password.getText().toString().length()<1)){
				Toast.makeText(this,  getResources().getString(R.string.please_enter_something), Toast.LENGTH_SHORT).show();
			}
			else{
				pb.setVisibility(View.VISIBLE);
				// Hides the other action's button so only one kind of request is started while a
				// task runs.
				bCreate.setVisibility(View.INVISIBLE);
				Toast.makeText(this, getResources().getString(R.string.login_in_progress)+" "+login_email.getText().toString(), Toast.LENGTH_SHORT).show();

				loadTask = new SignInAsyncTask();
				loadTask.setOnResultsListener(this);
				
				imm.hideSoftInputFromWindow(login_password.getWindowToken(), 0);
				try {
					// The settings URL is used as the login request, and its reply carries the
					// user's stored settings.
					loadTask.execute(GET_USER_SETTINGS_URL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.btnCreateNewUser:
			mSignInStatus.setText("");
			if ((login_email.getText().toString().length() < 1) || (login_password.getText().toString().length()<1)){
				Toast.makeText(this,getResources().getString(R.string.newuseridpass), Toast.LENGTH_SHORT).show();
			}
			else{
				pb.setVisibility(View.VISIBLE);
				// The submit button is hidden during account creation and is shown again only if
				// creation fails.
				bSub.setVisibility(View.INVISIBLE);
				Toast.makeText(this, getResources().getString(R.string.creating_in_progress)+"  "+login_email.getText().toString(), Toast.LENGTH_SHORT).show();
				imm.hideSoftInputFromWindow(login_password.getWindowToken(), 0);
				loadTask = new SignInAsyncTask();
				loadTask.setOnResultsListener(this);
				try {
					loadTask.execute(CREATE_NEW_USER_URL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			break;
		default:
			break;
		}
	}
	@Override
	public void onResultsSucceeded(Boolean result) {
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResultsSucceeded(String result) {
		// The string is the URL that doInBackground returned unchanged, so comparing it with the
		// constants picks the branch. A login therefore reaches the first block and an account
		// creation the second.
		if(result.equals(GET_USER_SETTINGS_URL)){
		if (correctLogin ){
			mSignInStatus.setText(getResources().getString(R.string.welcome)+" "+login_email.getText().toString());
			// Saves the settings that parseJsonFromServer loaded before MainActivity is started.
			committAllPreferences();
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			finish();
		}	
		else{
			// On failure the form stays open, and the create button that was hidden at submit time
			// is shown again.
			mSignInStatus.setText(getResources().getString(R.string.sorry_try_again)+" "+login_email.getText().toString());
			pb.setVisibility(View.INVISIBLE);
			bCreate.setVisibility(View.VISIBLE);
			imm.showSoftInput(login_email, InputMethodManager.SHOW_IMPLICIT);
		}
		}
		else if(result.equals(CREATE_NEW_USER_URL)){
			if (createUserSuccess){
				// Marks the new account as signed in, because no separate login request follows
				// account creation.
				correctLogin = true;
				mSignInStatus.setText(getResources().getString(R.string.welcome)+" "+login_email.getText().toString());
				// A new account has no server settings to load, so it starts from UserSettings
				// built from just the name and password.
				setPreferencesToDefault();
				Intent intent = new Intent(this,MainActivity.class);
				startActivity(intent);
				finish();
			}
			else {
				// The progress bar was already hidden by onPostExecute; restoring the submit
				// button lets the user try logging in instead.
				creatUserFailure = true;
				bSub.setVisibility(View.VISIBLE);
				mSignInStatus.setText(getResources().getString(R.string.try_another_username)+":  "+login_email.getText().toString()+" "+getResources().getString(R.string.is_taken));
				imm.showSoftInput(login_email, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}
	/**
	 * Writes the user name and password under the same keys that onCreate and other code read. It
	 * then commits a fresh local UserSettings, which is a separate object from the userSettings
	 * field.
	 */
	private void setPreferencesToDefault() {
		SharedPreferences.Editor editor = getPrefs.edit();
		editor.putString("prefUserName",  login_email.getText().toString());
		editor.putString("LoginUserPassword",  login_password.getText().toString());
		editor.commit();
		UserSettings userSettings=new UserSettings(getApplicationContext(), login_email.getText().toString(), login_password.getText().toString());
		userSettings.sharedPrefEditorCommit();
		
	}
	
	
	// Asynchronous task helper class
	private class SignInAsyncTask extends AsyncTask<String, Integer, String> {

		// member variable to hold calling activity
		ResultsListener listener;

		// Saves off reference to the activity as the listener, used with a callback
		public void setOnResultsListener(ResultsListener listener) {
			this.listener = listener;
		}

		// Initial set up before kicking off an asynchronous task
		@Override
		protected void onPreExecute() {
			Log.d("SignInAsyncTask","Hello from onPreExecute");

		}

		// Perform task in the background
		@Override
		protected String doInBackground(String... params) {
			Log.d("SignInAsyncTask","I'm here in doInBackground!");
			postData(params[0]);
			// Returns the URL rather than the server reply; the reply's effect reaches the UI only
			// through the activity fields set by postData.
			return params[0];
		}  

		// Update display on a UI Thread
		@Override
		protected void onPostExecute(String res_from_doInBackGround) {
			// Runs on the UI thread after doInBackground, so the fields it set are visible to the
			// listener call.
			pb.setVisibility(View.GONE);
			Log.d("Hello","I'm here in onPostExecute !");
			Log.d("onPostExecute", "dsf");
			listener.onResultsSucceeded(res_from_doInBackGround);
		} 

		// Update display on a UI Thread
		@Override
		protected void onProgressUpdate(Integer... values) {
			pb.setProgress(values[0]);

		}


		// returns InputStream Object where the String in url is passed 
		public InputStream getInputStreamFromUrl_Post(String url) {

			// Stays null if building or sending the request throws, and postData checks for that.
			InputStream content = null;
			try {

				HttpClient httpclient = new DefaultHttpClient();  
				// Set the HTTP parameters  
				HttpParams httpParameters = httpclient.getParams();  
				HttpConnectionParams.setConnectionTimeout(httpParameters,  
						HTTP_TIMEOUT);  
				HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT);  
				// Limits how long the client waits to obtain a connection from its connection
				// manager, separate from the two socket timeouts above.
				ConnManagerParams.setTimeout(httpParameters, HTTP_TIMEOUT);  
				HttpPost httppost = new HttpPost(url);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					// The form carries a fixed board name and the current contents of the two text
					// fields, URL-encoded as the POST body.
					nameValuePairs.add(new BasicNameValuePair("messageboardName", "Air Bath"));
					nameValuePairs.add(new BasicNameValuePair("userId", login_email.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("password", login_password.getText().toString()));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);

				HttpEntity entity = response.getEntity();

				// The caller reads this stream and closes it.
				content = entity.getContent();

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} 

			return content;
		}
		/**
		 * Reads the whole reply into one string and sets the result fields from it. If no response
		 * was received, it returns without touching any flag.
		 */
		public void postData(String url) {
			BufferedReader in = null;
			try {
				InputStream content = getInputStreamFromUrl_Post(url);
				// no response stream when the request failed
				if (content == null) {
					return;
				}
				in = new BufferedReader(new InputStreamReader(content));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					// readLine strips line endings, so this mostly drops lines made of a single
					// space; the other lines are joined with nothing between them.
					if (!line.equals(NL) && !line.equals(" ")){
						sb.append(line);    
					}
				}
				in.close();
				// Spaces are removed before each comparison, so a reply of " 101 " split over
				// lines still matches "101". Any reply that matches none of the four codes is
				// treated as a JSON login result.
				if((sb.toString()).replaceAll(" ", "").equals("101")){
					createUserSuccess = true;// created success
				}
				else if((sb.toString()).replaceAll(" ", "").equals("201")){
					createUserSuccess = false;  //user exist
				}
				else if((sb.toString()).replaceAll(" ", "").equals("700")){
					correctLogin = false;
					createUserSuccess = false;

				}
				else if((sb.toString()).replaceAll(" ", "").equals("700{}")){
					correctLogin = false;
					createUserSuccess = false;

				}
				else{
				// Cleared first so that a reply that cannot be parsed, or has no LoginCorrect key,
				// counts as a failed login.
				correctLogin =false;
				userSettings=new UserSettings(getApplicationContext(), login_email.getText().toString(), login_password.getText().toString());
				
					try {
						JSONObject jsonObject = new JSONObject(sb.toString());
						// Only the exact string "true" counts, so "TRUE" or "1" gives false.
						correctLogin = jsonObject.getString("LoginCorrect").equals("true");
						parseJsonFromServer(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		/**
		 * Copies every setting from the JSON reply into userSettings in the order shown. The
		 * boolean keys are true only for the exact string "true".
		 */
		protected void parseJsonFromServer(JSONObject jsonObject) {
			try {

				// A missing key (JSONException) or a non-numeric count (NumberFormatException)
				// reaches the single catch below and stops the copy there, so fields before that
				// point keep their new values and fields after it keep their defaults.
				if (jsonObject.getString("LoginCorrect").equals("true")){
					userSettings.setLoginCorrect(true);	
				} else{	userSettings.setLoginCorrect(false);}
				
				if (jsonObject.getString("keepSignedIn").equals("true")){
					userSettings.setKeepSignedIn(true);	
				} else{	userSettings.setKeepSignedIn(false);}
				
				if (jsonObject.getString("soundCheckBox").equals("true")){
					userSettings.setSoundCheckBox(true);
				} else{	userSettings.setSoundCheckBox(false);}
				
				if (jsonObject.getString("dayListOption").equals("true")){
					userSettings.setDayListOption(true);
				} else{	userSettings.setDayListOption(false);}
				
				if (jsonObject.getString("default_image").equals("true")){
					userSettings.setDefaultImage(true);
				} else{	userSettings.setDefaultImage(false);}
				
				// Copies the image key and serving URL as strings, with no check of their
				// contents.
				userSettings.setUserImageBlobKey(jsonObject.getString("blobKey"));
				userSettings.setUserImageBlobUrl(jsonObject.getString("servingUrl"));
				
				
				// Each numeric setting arrives as a string and is parsed, so a value such as "3"
				// becomes 3, and an empty string throws and ends the copy.
				userSettings.setDaysCompleted_ab(Integer.parseInt(jsonObject.getString("daysCompleted_ab")));
				userSettings.setLastCompletedProgram_ab(Integer.parseInt(jsonObject.getString("lastCompletedProgram_ab")));
				userSettings.setLastCompletedDate_ab(jsonObject.getString("lastCompletedDate_ab"));
					// A stored "NULL" date is replaced with readable text; any other date string
					// is kept as received.
					if(userSettings.getLastCompletedDate_ab().equals("NULL")){
						userSettings.setLastCompletedDate_ab("Not yet performed");
			}
				userSettings.setNumberOfCompletedPrograms_ab( Integer.parseInt(jsonObject.getString("numberOfCompletedPrograms_ab")));
				userSettings.setTotalPerformedNumberofDays_ab(Integer.parseInt(jsonObject.getString("totalPerformedNumberofDays_ab")));
				
				userSettings.setDaysCompleted_ch(Integer.parseInt(jsonObject.getString("daysCompleted_ch")));
				userSettings.setLastCompletedProgram_ch(Integer.parseInt(jsonObject.getString("lastCompletedProgram_ch")));
				userSettings.setLastCompletedDate_ch(jsonObject.getString("lastCompletedDate_ch"));
					if(userSettings.getLastCompletedDate_ch().equals("NULL")){
						userSettings.setLastCompletedDate_ch("Not yet performed");
			}
				userSettings.setNumberOfCompletedPrograms_ch( Integer.parseInt(jsonObject.getString("numberOfCompletedPrograms_ch")));
				userSettings.setTotalPerformedNumberofDays_ch(Integer.parseInt(jsonObject.getString("totalPerformedNumberofDays_ch")));
				
				userSettings.setDaysCompleted_jr(Integer.parseInt(jsonObject.getString("daysCompleted_jr")));
				userSettings.setLastCompletedProgram_jr(Integer.parseInt(jsonObject.getString("lastCompletedProgram_jr")));
				userSettings.setLastCompletedDate_jr(jsonObject.getString("lastCompletedDate_jr"));
					if(userSettings.getLastCompletedDate_jr().equals("NULL")){
						userSettings.setLastCompletedDate_jr("Not yet performed");
			}
				userSettings.setNumberOfCompletedPrograms_jr( Integer.parseInt(jsonObject.getString("numberOfCompletedPrograms_jr")));
				userSettings.setTotalPerformedNumberofDays_jr(Integer.parseInt(jsonObject.getString("totalPerformedNumberofDays_jr")));
				
					
			} catch (Exception e) {
				e.printStackTrace();
			} 

		}
	}

}
