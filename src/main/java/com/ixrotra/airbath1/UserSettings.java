/*
 * Holds one user's login flags, profile-image references and three groups of progress counters
 * (the _ab, _ch and _jr fields), keeps them in the default SharedPreferences and syncs them with a
 * settings server. Callers load the fields from preferences with Init_Prefs_for_Settings, change
 * them through setters, and start a network call with postUserSettings, postUserImage or
 * wipe_user_settings_from_server. Each call runs a new SettingsAsyncTask. Its background step
 * picks its work by comparing the URL it was given, reads or writes this object's fields directly,
 * and hands the same URL back to onResultsSucceeded on the main thread. That callback then decides
 * whether to write every field to preferences.
 */
package com.ixrotra.airbath1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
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
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSettings implements ResultsListener{

	private static final String GET_USER_SETTINGS_URL  ="https://settings-server.example/settingsget_android.jsp";
	private static final String CREATE_USER_URL  =  "https://settings-server.example/createaccount_android.jsp";
	private static final String POST_USER_SETTINGS_URL  ="https://settings-server.example/settingssave_android.jsp";
	private static final String WIPE_USER_FROM_SERVER_URL  =  "https://settings-server.example/wipe_user_from_database_android.jsp";
	/**
	 * Timeout in milliseconds (30 * 1000 = 30000) applied to the connect, socket-read and
	 * connection-manager waits of every request the task makes.
	 */
	public static final int  HTTP_TIMEOUT = 30 * 1000; //30 seconds
	private static final String POST_IMAGE_URL = "http://settings-server.example/getimgurl";


	private static int LOGIN_SUCCESS=1;
	private static int CREATE_USER_SUCCESS=2;
	private static int RESET_SETTINGS_SUCCESS =3;
	private static int CREATE_USER_FAILURE=4;

	/**
	 * Set only by postData from the server's reply to a settings post or wipe. It keeps its last
	 * value across calls, so a reply that is neither code leaves the previous outcome in place.
	 * onResultsSucceeded reads it to decide whether to commit.
	 */
	private boolean settingsPosted = false;
	boolean doneGettingSettings = false;
	boolean LoginCorrect =  true;

	//User setting parms
	String prefUserName,LoginUserPassword;
	boolean keepSignedIn,soundCheckBox,dayListOption;
	String userImage_path,user_image_blob_key,user_image_blob_url;
	boolean default_image;
	int daysCompleted_ab;
	int lastCompletedProgram_ab;
	String lastCompletedDate_ab;
	int numberOfCompletedPrograms_ab;
	int totalPerformedNumberofDays_ab;

	int daysCompleted_ch;
	int lastCompletedProgram_ch;
	String lastCompletedDate_ch;
	int numberOfCompletedPrograms_ch;
	int totalPerformedNumberofDays_ch;

	int daysCompleted_jr;
	int lastCompletedProgram_jr;
	String lastCompletedDate_jr;
	int numberOfCompletedPrograms_jr;
	int totalPerformedNumberofDays_jr;

	Context context;

	/**
	 * Default preferences for the given context. sharedPrefEditorCommit writes every key that
	 * Init_Prefs_for_Settings reads, plus the username and password keys, which are written but
	 * never read back in this class.
	 */
	SharedPreferences getPrefs;

	/**
	 * Fills every field with in-memory defaults and stores the credentials it is given. Nothing is
	 * read from or written to preferences here. Note that the date defaults differ from the "NULL"
	 * dates used by the set_default_ methods.
	 */
	public UserSettings(Context context, String uName, String pass){

		//default settings

		prefUserName = uName;
		LoginUserPassword = pass;
		keepSignedIn = true;
		soundCheckBox = true;
		dayListOption = false;
		userImage_path ="NULL";
		user_image_blob_key="NULL";
		user_image_blob_url="NULL";
		default_image = true;
		daysCompleted_ab = 0;
		lastCompletedProgram_ab = 0;
		lastCompletedDate_ab = "No last completed date";
		numberOfCompletedPrograms_ab = 0;
		totalPerformedNumberofDays_ab = 0;
		daysCompleted_ch = 0;
		lastCompletedProgram_ch = 0;
		lastCompletedDate_ch = "No last completed date";
		numberOfCompletedPrograms_ch = 0;
		totalPerformedNumberofDays_ch = 0;
		daysCompleted_jr = 0;
		lastCompletedProgram_jr = 0;
		lastCompletedDate_jr = "No last completed date";
		numberOfCompletedPrograms_jr = 0;
		totalPerformedNumberofDays_jr = 0;

		this.context = context;

		getPrefs = PreferenceManager.getDefaultSharedPreferences(context); 

		// Replaces the StrictMode policy of the thread running the constructor with one that
		// permits everything, so disk and network access on that thread are neither reported nor
		// blocked.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

	}


	/**
	 * Overwrites the fields with stored values, using fallbacks for missing keys. On a fresh
	 * install keepSignedIn and soundCheckBox come back false, even though the constructor set them
	 * true; default_image falls back to true. prefUserName and LoginUserPassword are not reloaded,
	 * so they keep whatever the constructor received.
	 */
	public void Init_Prefs_for_Settings()
	{

		LoginCorrect = getPrefs.getBoolean("LoginCorrect", false);
		keepSignedIn = getPrefs.getBoolean("keepSignedIn", false);
		soundCheckBox = getPrefs.getBoolean("soundCheckBox", false);
		userImage_path = getPrefs.getString("image_path", "NULL");
		dayListOption = getPrefs.getBoolean("dayListOption", false);
		user_image_blob_key=getPrefs.getString("user_image_blob_key", "NULL");
		user_image_blob_url=getPrefs.getString("user_image_blob_url", "NULL");
		default_image=getPrefs.getBoolean("default_image", true);


		daysCompleted_ab = getPrefs.getInt("daysCompleted_ab", 0);
		lastCompletedProgram_ab = getPrefs.getInt("lastCompletedProgram_ab", 0);
		lastCompletedDate_ab = getPrefs.getString("lastCompletedDate_ab", "No last completed date");
		numberOfCompletedPrograms_ab = getPrefs.getInt("numberOfCompletedPrograms_ab", 0);
		totalPerformedNumberofDays_ab = getPrefs.getInt("totalPerformedNumberofDays_ab", 0);

		daysCompleted_ch = getPrefs.getInt("daysCompleted_ch", 0);
		lastCompletedProgram_ch = getPrefs.getInt("lastCompletedProgram_ch", 0);
		lastCompletedDate_ch = getPrefs.getString("lastCompletedDate_ch", "No last completed date");
		numberOfCompletedPrograms_ch = getPrefs.getInt("numberOfCompletedPrograms_ch", 0);
		totalPerformedNumberofDays_ch = getPrefs.getInt("totalPerformedNumberofDays_ch", 0);

		daysCompleted_jr = getPrefs.getInt("daysCompleted_jr", 0);
		lastCompletedProgram_jr = getPrefs.getInt("lastCompletedProgram_jr", 0);
		lastCompletedDate_jr = getPrefs.getString("lastCompletedDate_jr", "No last completed date");
		numberOfCompletedPrograms_jr = getPrefs.getInt("numberOfCompletedPrograms_jr", 0);
		totalPerformedNumberofDays_jr = getPrefs.getInt("totalPerformedNumberofDays_jr", 0);

	}


	//shared preferences update function - updates all variables of settings
	public void sharedPrefEditorCommit()
	{
		// Puts every field into one editor so that all values land in a single commit. commit
		// writes synchronously on the calling thread, which is the main thread when this is
		// reached through onResultsSucceeded.
		SharedPreferences.Editor editor = getPrefs.edit();
		editor.putString("prefUserName", prefUserName);
		editor.putString("LoginUserPassword", LoginUserPassword);

		editor.putString("image_path", userImage_path);
		editor.putString("user_image_blob_key", user_image_blob_key);
		editor.putString("user_image_blob_url", user_image_blob_url);
		editor.putBoolean("default_image", default_image);

		editor.putBoolean("LoginCorrect", LoginCorrect);
		editor.putBoolean("keepSignedIn", keepSignedIn);
		editor.putBoolean("soundCheckBox", soundCheckBox);
		editor.putBoolean("dayListOption", dayListOption);

		editor.putInt("daysCompleted_ab", daysCompleted_ab);
		editor.putInt("lastCompletedProgram_ab", lastCompletedProgram_ab);
		editor.putString("lastCompletedDate_ab", lastCompletedDate_ab);
		editor.putInt("numberOfCompletedPrograms_ab", numberOfCompletedPrograms_ab);
		editor.putInt("totalPerformedNumberofDays_ab", totalPerformedNumberofDays_ab);

		editor.putInt("daysCompleted_jr", daysCompleted_jr);
		editor.putInt("lastCompletedProgram_jr", lastCompletedProgram_jr);
		editor.putString("lastCompletedDate_jr", lastCompletedDate_jr);
		editor.putInt("numberOfCompletedPrograms_jr", numberOfCompletedPrograms_jr);
		editor.putInt("totalPerformedNumberofDays_jr", totalPerformedNumberofDays_jr);

		editor.putInt("daysCompleted_ch", daysCompleted_ch);
		editor.putInt("lastCompletedProgram_ch", lastCompletedProgram_ch);
		editor.putString("lastCompletedDate_ch", lastCompletedDate_ch);
		editor.putInt("numberOfCompletedPrograms_ch", numberOfCompletedPrograms_ch);
		editor.putInt("totalPerformedNumberofDays_ch", totalPerformedNumberofDays_ch);

		editor.commit();

	}

	//async callback
	@Override
	public void onResultsSucceeded(String result) {

		// && binds tighter than ||, so preferences are written when the settings post finished
		// with settingsPosted true, or whenever the image task finished. Because the task always
		// returns the URL it was given, the image case commits whether or not the upload
		// succeeded. A wipe never commits here.
		if((result.equals(POST_USER_SETTINGS_URL))&&(settingsPosted)||(result.equals(POST_IMAGE_URL)))
		{
			sharedPrefEditorCommit();
		}
	}

	/**
	 * The task only ever delivers a String, so nothing calls this overload from this class.
	 */
	@Override
	public void onResultsSucceeded(Boolean result) {

	}

	// ******** Post image to server and keep its blob key and serving url
	public void postUserImage ()
	{
		// A fresh task is built each time because an AsyncTask instance can be executed only once.
		// The listener must be set before execute, because onPostExecute calls it without a null
		// check.
		SettingsAsyncTask postSettings =new SettingsAsyncTask();
		postSettings.setOnResultsListener(this);

		postSettings.execute(POST_IMAGE_URL);
	}
	// ******** Post user settings to server
	public void postUserSettings ()
	{
		SettingsAsyncTask postSettings =new SettingsAsyncTask();
		postSettings.setOnResultsListener(this);

		postSettings.execute(POST_USER_SETTINGS_URL);
	}


	public void wipe_user_settings_from_server ()
	{
		SettingsAsyncTask postSettings =new SettingsAsyncTask();
		postSettings.setOnResultsListener(this);

		// Uses the same post path as a settings save, but getInputStreamFromUrl_Post adds only the
		// credential fields for this URL. The reply code still updates settingsPosted.
		postSettings.execute(WIPE_USER_FROM_SERVER_URL);
	}

	/**
	 * Appends the credentials as an encoded query string and skips null values. For example, "x"
	 * with user "a b" and password "p" becomes "x?userId=a+b&password=p". When both are null, the
	 * URL just gains a trailing "?".
	 */
	protected String addUsernameAndPasswordToURL(String url) {
		if (!url.endsWith("?"))
			url += "?";

		List<NameValuePair> params = new LinkedList<NameValuePair>();


		if (prefUserName != null) {
			params.add(new BasicNameValuePair("userId", prefUserName));
		}
		if (LoginUserPassword != null) {
			params.add(new BasicNameValuePair("password", LoginUserPassword));
		}
		String paramString = URLEncodedUtils.format(params, "utf-8");
		url += paramString;
		return url;
	}

	/**
	 * Resets the login, checkbox and image fields in memory only; the values persist once
	 * sharedPrefEditorCommit runs. The progress counters and dayListOption are left untouched.
	 */
	public void set_default_Basic()
	{
		LoginCorrect = false;
		prefUserName = "NULL";
		LoginUserPassword = "NULL";
		//remember me checkbox default
		keepSignedIn = true;
		soundCheckBox = true;
		// set default image 
		userImage_path = "NULL";//wipes image path
		default_image =  true; //default image
		user_image_blob_key="NULL";//wipes blob key
		user_image_blob_url="NULL";//wipes blob url

	}

	/**
	 * Besides the _ab counters, this also resets dayListOption. The date becomes "NULL", which is
	 * the value parseJsonFromServer later turns into "Not yet performed".
	 */
	public void set_default_Settings_Airbath()
	{
		daysCompleted_ab = 0;
		lastCompletedProgram_ab = 0;
		lastCompletedDate_ab = "NULL";
		numberOfCompletedPrograms_ab = 0;
		totalPerformedNumberofDays_ab = 0;


		dayListOption = false;

	}

	public void set_default_Settings_ColdnHot()
	{
		daysCompleted_ch = 0;
		lastCompletedProgram_ch = 0;
		lastCompletedDate_ch = "NULL";
		numberOfCompletedPrograms_ch = 0;
		totalPerformedNumberofDays_ch = 0;

	}

	public void set_default_Settings_Jumprope()
	{
		daysCompleted_jr = 0;
		lastCompletedProgram_jr = 0;
		lastCompletedDate_jr = "NULL";
		numberOfCompletedPrograms_jr = 0;
		totalPerformedNumberofDays_jr = 0;
	}


	public boolean isDoneGettingSettings() {
		return doneGettingSettings;
	}

	public boolean isLoginCorrect() {
		return LoginCorrect;
	}

	public void setLoginCorrect(boolean loginCorrect) {
		LoginCorrect = loginCorrect;
	}


	//image settings
	public void setDefaultImage(boolean defaultImage) {
		default_image = defaultImage;
	}
	public void setUserImageBlobKey(String blobkey) {
		user_image_blob_key = blobkey;
	}
	public void setUserImageBlobUrl(String blobUrl) {
		user_image_blob_url = blobUrl;
	}
	public String getUserImageBlobUrl() {
		return user_image_blob_url;
	}
	public String getUserImageBlobKey() {
		return user_image_blob_key;
	}

	public String getPrefUserName() {
		return prefUserName;
	}

	public void setPrefUserName(String prefUserName) {
		this.prefUserName = prefUserName;
	}

	public String getLoginUserPassword() {
		return LoginUserPassword;
	}

	public String getUserImagePath() {
		return userImage_path;
	}
	public void setUserImagePath(String userImagePath) {
		userImage_path = userImagePath;
	}

	public void setLoginUserPassword(String loginUserPassword) {
		LoginUserPassword = loginUserPassword;
	}

	public boolean isKeepSignedIn() {
		return keepSignedIn;
	}

	public void setKeepSignedIn(boolean keepSignedIn) {

		this.keepSignedIn = keepSignedIn;
	}

	public boolean isSoundCheckBox() {
		return soundCheckBox;
	}

	/**
	 * Unlike the other setters, this one writes its value to preferences straight away, so it
	 * survives even if sharedPrefEditorCommit is never called.
	 */
	public void setSoundCheckBox(boolean soundCheckBox) {
		this.soundCheckBox = soundCheckBox;
		SharedPreferences.Editor editor = getPrefs.edit();
		editor.putBoolean("soundCheckBox", soundCheckBox);
		editor.commit();
	}

	public boolean isDayListOption() {
		return dayListOption;
	}

	public void setDayListOption(boolean dayListOption) {
		this.dayListOption = dayListOption;
	}

	public int getDaysCompleted_ab() {
		return daysCompleted_ab;
	}

	public void setDaysCompleted_ab(int daysCompleted_ab) {
		this.daysCompleted_ab = daysCompleted_ab;
	}

	public int getLastCompletedProgram_ab() {
		return lastCompletedProgram_ab;
	}

	public void setLastCompletedProgram_ab(int lastCompletedProgram_ab) {
		this.lastCompletedProgram_ab = lastCompletedProgram_ab;
	}

	public String getLastCompletedDate_ab() {
		return lastCompletedDate_ab;
	}

	public void setLastCompletedDate_ab(String lastCompletedDate_ab) {
		this.lastCompletedDate_ab = lastCompletedDate_ab;
	}

	public int getNumberOfCompletedPrograms_ab() {
		return numberOfCompletedPrograms_ab;
	}

	public void setNumberOfCompletedPrograms_ab(int numberOfCompletedPrograms_ab) {
		this.numberOfCompletedPrograms_ab = numberOfCompletedPrograms_ab;
	}

	public int getTotalPerformedNumberofDays_ab() {
		return totalPerformedNumberofDays_ab;
	}

	public void setTotalPerformedNumberofDays_ab(int totalPerformedNumberofDays_ab) {
		this.totalPerformedNumberofDays_ab = totalPerformedNumberofDays_ab;
	}

	public int getDaysCompleted_ch() {
		return daysCompleted_ch;
	}

	public void setDaysCompleted_ch(int daysCompleted_ch) {
		this.daysCompleted_ch = daysCompleted_ch;
	}

	public int getLastCompletedProgram_ch() {
		return lastCompletedProgram_ch;
	}

	public void setLastCompletedProgram_ch(int lastCompletedProgram_ch) {
		this.lastCompletedProgram_ch = lastCompletedProgram_ch;
	}

	public String getLastCompletedDate_ch() {
		return lastCompletedDate_ch;
	}

	public void setLastCompletedDate_ch(String lastCompletedDate_ch) {
		this.lastCompletedDate_ch = lastCompletedDate_ch;
	}

	public int getNumberOfCompletedPrograms_ch() {
		return numberOfCompletedPrograms_ch;
	}

	public void setNumberOfCompletedPrograms_ch(int numberOfCompletedPrograms_ch) {
		this.numberOfCompletedPrograms_ch = numberOfCompletedPrograms_ch;
	}

	public int getTotalPerformedNumberofDays_ch() {
		return totalPerformedNumberofDays_ch;
	}

	public void setTotalPerformedNumberofDays_ch(int totalPerformedNumberofDays_ch) {
		this.totalPerformedNumberofDays_ch = totalPerformedNumberofDays_ch;
	}

	public int getDaysCompleted_jr() {
		return daysCompleted_jr;
	}

	public void setDaysCompleted_jr(int daysCompleted_jr) {
		this.daysCompleted_jr = daysCompleted_jr;
	}

	public int getLastCompletedProgram_jr() {
		return lastCompletedProgram_jr;
	}

	public void setLastCompletedProgram_jr(int lastCompletedProgram_jr) {
		this.lastCompletedProgram_jr = lastCompletedProgram_jr;
	}

	public String getLastCompletedDate_jr() {
		return lastCompletedDate_jr;
	}

	public void setLastCompletedDate_jr(String lastCompletedDate_jr) {
		this.lastCompletedDate_jr = lastCompletedDate_jr;
	}

	public int getNumberOfCompletedPrograms_jr() {
		return numberOfCompletedPrograms_jr;
	}

	public void setNumberOfCompletedPrograms_jr(int numberOfCompletedPrograms_jr) {
		this.numberOfCompletedPrograms_jr = numberOfCompletedPrograms_jr;
	}

	public int getTotalPerformedNumberofDays_jr() {
		return totalPerformedNumberofDays_jr;
	}

	public void setTotalPerformedNumberofDays_jr(int totalPerformedNumberofDays_jr) {
		this.totalPerformedNumberofDays_jr = totalPerformedNumberofDays_jr;
	}



	/*inner Class AsyncTask*/	
	private class SettingsAsyncTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Receives the URL string when the task finishes; setOnResultsListener must be called
		 * before execute.
		 */
		ResultsListener listener;

		public void setOnResultsListener(ResultsListener l){
			listener = l;
		}

		@Override
		protected void onPreExecute() {
			Log.d("SettingsAsyncTask","Hello from onPreExecute");
		}
		/**
		 * Runs on a background thread, where postData does all the network work and field updates.
		 * The URL itself is returned instead of a status, so the listener can only tell which
		 * request ended, not whether it succeeded.
		 */
		@Override
		protected String doInBackground(String... params) {
			Log.d("SettingsAsyncTask","I'm here in doInBackground!");
			postData(params[0]);
			return params[0];

		}        

		protected void onProgressUpdate(Integer... progress) {   
		}
		/**
		 * Runs on the main thread after doInBackground and passes that URL to the listener.
		 */
		@Override
		protected void onPostExecute(String result_from_doInBackGround) 
		{
			Log.d("SettingsAsyncTask","I'm here in onPostExecute !");
			Log.d("SettingsAsyncTask","onPostExecute");
			listener.onResultsSucceeded(result_from_doInBackGround);
		}

		/**
		 * Sends a form POST that always carries the fixed messageboardName field plus userId and
		 * password. The settings fields are added only for the settings-save URL. It returns the
		 * response body stream, which the caller must read and close, or null if the request
		 * threw.
		 */
		public InputStream getInputStreamFromUrl_Post(String url) {
			InputStream content = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams params = httpclient.getParams();
				HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
				HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
				ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);

				HttpPost httpPost = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("messageboardName", "Air Bath"));

				nameValuePairs.add(new BasicNameValuePair("userId", prefUserName));// username
				nameValuePairs.add(new BasicNameValuePair("password", LoginUserPassword)); //password

					// Only a settings save sends the full field set; any other URL posts just the
					// three fields above.
					if (url.equals(POST_USER_SETTINGS_URL) )

					{
					
					// Each boolean is sent as the literal text "true" or "false", the same form
					// parseJsonFromServer expects when reading settings back.
					if (keepSignedIn)
					{
						nameValuePairs.add(new BasicNameValuePair("keepSignedIn", "true"));

					}
					else
					{
						nameValuePairs.add(new BasicNameValuePair("keepSignedIn", "false"));

					}
					if (soundCheckBox)
					{
						nameValuePairs.add(new BasicNameValuePair("soundCheckBox", "true"));

					}
					else
					{
						nameValuePairs.add(new BasicNameValuePair("soundCheckBox", "false"));

					} 
					
					if (dayListOption)
					{
						nameValuePairs.add(new BasicNameValuePair("dayListOption", "true"));

					}
					else
					{
						nameValuePairs.add(new BasicNameValuePair("dayListOption", "false"));

					} 

					if (!default_image)
					{
						nameValuePairs.add(new BasicNameValuePair("default_image", "false"));
					}
					else
					{
						nameValuePairs.add(new BasicNameValuePair("default_image", "true"));
					}

					// The blob key and URL are sent exactly as held, including the "NULL"
					// placeholder when no image was uploaded.
					nameValuePairs.add(new BasicNameValuePair("blobKey", user_image_blob_key));
					nameValuePairs.add(new BasicNameValuePair("servingUrl", user_image_blob_url));

					//total days completed in airbath
					nameValuePairs.add(new BasicNameValuePair("daysCompleted_ab", String.valueOf(daysCompleted_ab)));
					//last completed major program in airbath
					nameValuePairs.add(new BasicNameValuePair("lastCompletedProgram_ab", String.valueOf(lastCompletedProgram_ab)));
					//last completed date string in airbath
					nameValuePairs.add(new BasicNameValuePair("lastCompletedDate_ab", lastCompletedDate_ab));
					//number of major programs completed in airbath
					nameValuePairs.add(new BasicNameValuePair("numberOfCompletedPrograms_ab", String.valueOf(numberOfCompletedPrograms_ab)));
					//total number of days performed in airbath
					nameValuePairs.add(new BasicNameValuePair("totalPerformedNumberofDays_ab", String.valueOf(totalPerformedNumberofDays_ab)));


					//total days completed in coldnhot
					nameValuePairs.add(new BasicNameValuePair("daysCompleted_ch", String.valueOf(daysCompleted_ch)));
					//last completed major program in coldnhot
					nameValuePairs.add(new BasicNameValuePair("lastCompletedProgram_ch", String.valueOf(lastCompletedProgram_ch)));
					//last compelted date string in coldnhot
					nameValuePairs.add(new BasicNameValuePair("lastCompletedDate_ch", lastCompletedDate_ch ));
					//number of major programs completed in coldnhot
					nameValuePairs.add(new BasicNameValuePair("numberOfCompletedPrograms_ch", String.valueOf(numberOfCompletedPrograms_ch)));
					//total number of days performed in coldnhot
					nameValuePairs.add(new BasicNameValuePair("totalPerformedNumberofDays_ch", String.valueOf(totalPerformedNumberofDays_ch)));


					//total days completed in jumprope
					nameValuePairs.add(new BasicNameValuePair("daysCompleted_jr", String.valueOf(daysCompleted_jr)));
					//last completed major program in jumprope
					nameValuePairs.add(new BasicNameValuePair("lastCompletedProgram_jr", String.valueOf(lastCompletedProgram_jr)));
					//last completed date string in jumprope
					nameValuePairs.add(new BasicNameValuePair("lastCompletedDate_jr", lastCompletedDate_jr));
					//number of major programs completed in jumprope
					nameValuePairs.add(new BasicNameValuePair("numberOfCompletedPrograms_jr", String.valueOf(numberOfCompletedPrograms_jr)));
					//total number of days performed in jumprope
					nameValuePairs.add(new BasicNameValuePair("totalPerformedNumberofDays_jr", String.valueOf(totalPerformedNumberofDays_jr)));


				}

				// Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8. A null
				// value, such as a null prefUserName, is sent as an empty value by the library's
				// formatter.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response = httpclient.execute(httpPost);

				content = response.getEntity().getContent();
			}
			catch (ClientProtocolException e) {
			}
			catch (IOException e) {
			}
			// This is null when either catch ran; postData relies on that to skip reading.
			return content;

		}    

		/**
		 * Uploads the file at userImage_path in two steps on one client. A GET first fetches an
		 * upload URL, then a multipart POST sends the file. The JSON reply supplies the new
		 * blobKey and servingUrl. It returns true only if every step, including the JSON parse,
		 * completed; any exception makes it return false.
		 */
		private boolean UploadImageToBlobstore()
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams params = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
			ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);

			String blob_url="";

			try {

				//first HttpGet
				HttpGet httpGet = new HttpGet(POST_IMAGE_URL);
				// The body of this GET is treated as the full upload URL for the next request.
				HttpResponse httpResponse_get = httpClient.execute(httpGet);
				HttpEntity httpEntity_get = httpResponse_get.getEntity();
				InputStream is_get = httpEntity_get.getContent(); 

				int ch_get=0;		

				// Each byte is cast straight to a char, so the URL is assumed to be single-byte
				// text. Nothing is trimmed, so a trailing newline would become part of the URL.
				while((ch_get = is_get.read()) != -1){
					blob_url+=(char)ch_get;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			//then httpPost
			HttpPost httppost = new HttpPost(blob_url);
			try {
				FileBody fileBody = new FileBody(new File(getUserImagePath()));

				MultipartEntity reqEntity = new MultipartEntity();
				// The file travels in a multipart part named "file".
				reqEntity.addPart("file", fileBody);

				httppost.setEntity(reqEntity);

				HttpResponse httpResponse_post = httpClient.execute(httppost);
				HttpEntity httpEntity_post = httpResponse_post.getEntity();
				// Read data entity as InputStream is
				InputStream is_post = httpEntity_post.getContent(); 
				int ch_post=0;		
				String result="";


				while((ch_post = is_post.read()) != -1){
					result+=(char)ch_post;
				}

				try {
					JSONObject jObj = new JSONObject(result);
					// The key is assigned before servingUrl is read. If the reply has blobKey but
					// no servingUrl, the key is already replaced when the JSONException returns
					// false.
					user_image_blob_key = jObj.getString("blobKey");
					user_image_blob_url = jObj.getString("servingUrl");
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}


			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}


			return true;

		}

		/**
		 * Sends a GET with the credentials in the query string and returns the body as one string.
		 * A non-200 status or an exception yields an empty string, which the caller's JSON parse
		 * then rejects.
		 */
		protected String getJSONFromUrl(String url) {

			StringBuilder jsonResult = new StringBuilder();

			// HTTP
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams params = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
			ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);

			HttpGet httpget = new HttpGet(addUsernameAndPasswordToURL(url));

			try {
				HttpResponse response = httpclient.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if(statusCode == HttpStatus.SC_OK){
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();

					BufferedReader reader = new BufferedReader(new InputStreamReader(content, Charset.forName("UTF-8")));

					String line;
					// readLine drops the line breaks, so a multi-line reply is joined into one
					// line, which does not affect JSON parsing.
					while((line = reader.readLine()) != null) {
						jsonResult.append(line);
					}
				} else{
					Log.e("Error....", "Failed to download file");
				}

			}

			catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			return jsonResult.toString();
		}


		/**
		 * Picks the work by exact string comparison with the URL constants; any other URL does
		 * nothing. All results are written into the outer object's fields rather than returned.
		 */
		protected void postData(String url) {

			// A failed fetch gives an empty string, so new JSONObject throws, the catch logs it,
			// and every field keeps its previous value.
			if (url.equals(GET_USER_SETTINGS_URL)) {
				try {

					String needToParse = getJSONFromUrl(url);
					Log.d("needToParse", needToParse);
					JSONObject jObj = new JSONObject(needToParse);
					parseJsonFromServer(jObj);


				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if (url.equals(POST_USER_SETTINGS_URL )||(url.equals(WIPE_USER_FROM_SERVER_URL)))
			{
				BufferedReader rd = null;
				try {
					InputStream postContent = getInputStreamFromUrl_Post(url);
					// no response stream when the request failed
					if (postContent == null) {
						return;
					}
					rd = new BufferedReader(new InputStreamReader(postContent));

					StringBuffer sb = new StringBuffer("");
					String line = "";
					String NL = System.getProperty("line.separator");
					while ((line = rd.readLine()) != null) {
						// Lines consisting of a single space are dropped; the remaining lines are
						// concatenated without separators.
						if(!(line.equals(NL)) && !(line.equals(" ")))
							sb.append(line);
					}
					rd.close();
					// All spaces are removed before comparing, so a body such as " 401 " followed
					// by a newline reduces to "401".
					String serverMsg = sb.toString().replaceAll(" ", "");

					// "401" marks the post as accepted and "501" as rejected. Any other reply,
					// including an empty body, leaves settingsPosted unchanged.
					if (serverMsg.equals("401"))
					{
						settingsPosted = true;
					}
					else if (serverMsg.equals("501"))
					{
						settingsPosted = false;
					}


				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					try{
						if(rd != null) rd.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}

			}
			else if(url.equals(POST_IMAGE_URL))
			{
				// On success the blob fields were already set inside UploadImageToBlobstore.
				// Clearing default_image marks that the uploaded image is now in use. On failure
				// the flag is left as it was.
				boolean bSuccess = UploadImageToBlobstore();
				if (bSuccess)
				{
					default_image = false;
				}
			}



		}

		/**
		 * Copies every setting from the server's JSON into the fields in a fixed order. A boolean
		 * becomes true only when its text is exactly "true"; any other text gives false.
		 */
		protected void parseJsonFromServer(JSONObject jsonObject)
		{

			//******* parse fields from JSONObject **********
			try {

				if(jsonObject.getString("LoginCorrect").equals("true")) 
				{
					LoginCorrect =  true;
				}
				else{
					LoginCorrect =  false;
				}

				if(jsonObject.getString("keepSignedIn").equals("true")) 
				{
					Log.e("UserSettings back from server: keep signed in", "true");

					Log.d("UserSettings back from server: keep signed in", "true");

					keepSignedIn = true;


				}
				else{
					Log.e("UserSettings back from server: keep signed in", "false");

					Log.d("UserSettings back from server: keep signed in", "false");

					keepSignedIn = false;


				}

				if(jsonObject.getString("soundCheckBox").equals("true")) {
					soundCheckBox = true;
				}
				else{
					soundCheckBox = false;
				}

				if(jsonObject.getString("dayListOption").equals("true")) {
					dayListOption = true;
				}
				else{
					dayListOption = false;
				}


				if(jsonObject.getString("default_image").equals("true")) {
					default_image = true;
				}
				else{
					default_image = false;
				}


				user_image_blob_key = jsonObject.getString("blobKey");
				user_image_blob_url = jsonObject.getString("servingUrl");

				// Counters come as strings and go through Integer.parseInt, so a missing key or
				// non-numeric text throws here.
				daysCompleted_ab  =Integer.parseInt(jsonObject.getString("daysCompleted_ab"));
				lastCompletedProgram_ab = Integer.parseInt(jsonObject.getString("lastCompletedProgram_ab"));
				lastCompletedDate_ab = jsonObject.getString("lastCompletedDate_ab");

				// The server's "NULL" date is shown as "Not yet performed"; the same mapping is
				// repeated for _ch and _jr.
				if (lastCompletedDate_ab.equals("NULL"))
				{
					lastCompletedDate_ab = "Not yet performed";
				}
				numberOfCompletedPrograms_ab  =Integer.parseInt(jsonObject.getString("numberOfCompletedPrograms_ab"));
				totalPerformedNumberofDays_ab = Integer.parseInt(jsonObject.getString("totalPerformedNumberofDays_ab"));



				daysCompleted_ch  =Integer.parseInt(jsonObject.getString("daysCompleted_ch"));
				lastCompletedProgram_ch = Integer.parseInt(jsonObject.getString("lastCompletedProgram_ch"));
				lastCompletedDate_ch = jsonObject.getString("lastCompletedDate_ch");
				if (lastCompletedDate_ch.equals("NULL"))
				{
					lastCompletedDate_ch = "Not yet performed";
				}

				numberOfCompletedPrograms_ch  =Integer.parseInt(jsonObject.getString("numberOfCompletedPrograms_ch"));
				totalPerformedNumberofDays_ch = Integer.parseInt(jsonObject.getString("totalPerformedNumberofDays_ch"));



				daysCompleted_jr  =Integer.parseInt(jsonObject.getString("daysCompleted_jr"));
				lastCompletedProgram_jr = Integer.parseInt(jsonObject.getString("lastCompletedProgram_jr"));
				lastCompletedDate_jr = jsonObject.getString("lastCompletedDate_jr");

				if (lastCompletedDate_jr.equals("NULL"))
				{
					lastCompletedDate_jr = "Not yet performed";
				}
				numberOfCompletedPrograms_jr  =Integer.parseInt(jsonObject.getString("numberOfCompletedPrograms_jr"));

				totalPerformedNumberofDays_jr = Integer.parseInt(jsonObject.getString("totalPerformedNumberofDays_jr"));






			} catch (Exception e) {
				// One catch covers the whole method, so a failure partway leaves a mix of values.
				// For example, a non-numeric daysCompleted_ch keeps the new flags, blob fields and
				// _ab values but the old _ch and _jr values.
				e.printStackTrace();
			}
		}
	}
	/*end AsyncTask*/

}
