/*
 * Holds one guestbook message parsed from string fields, with its poster image state and
 * encouragement count. bumpEncourages raises the count locally, then starts a background task that
 * posts the message key and new count as a form to a server endpoint. The task reports success,
 * meaning an HTTP 200 reply, back to this message through ResultsListener, where it is only
 * logged. The local count keeps its new value either way. The bitmap starts null and changes only
 * through setBitmap.
 */
package com.ixrotra.airbath1;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class Message implements ResultsListener {

    private String message_content;
    private String message_key;
    private String message_user_id;
    private String message_date;
    private String user_image_blobKey;
    private String user_image_blobUrl;
    private boolean default_image;
    private Bitmap bitmap;
    private int encourages;

    private static final String BUMP_ENCOURAGES_URL = "http://messageboard.example/bumpencourages_android.jsp";
    /**
     * Thirty seconds in milliseconds, applied to connecting, to socket reads and to waiting for a
     * pooled connection.
     */
    public static final int HTTP_TIMEOUT = 30 * 1000;

    /**
     * All values arrive as strings. encourages must be a decimal integer, or Integer.parseInt
     * throws NumberFormatException. defaultImage counts as false only when it is exactly "false",
     * so "False" or "no" yields true.
     */
    public Message(String content, String key, String userId, String date, String blobKey, String blobUrl, String defaultImage, String encourages) {
        message_content = content;
        message_key = key;
        message_user_id = userId;
        message_date = date;
        user_image_blobKey = blobKey;
        user_image_blobUrl = blobUrl;
        this.encourages = Integer.parseInt(encourages);

        if (defaultImage.equals("false"))
            default_image = false;
        else
            default_image = true;
        bitmap = null;
    }

    @Override
    public void onResultsSucceeded(String result) {

    }

    @Override
    public void onResultsSucceeded(Boolean result) {
        //check the result to see if it updated.
        if (result)
            Log.d("EncourageSyncTask", "Like updated successfully");
        else
            Log.d("EncourageSyncTask", "Like not updated");
    }

    public void bumpEncourages() {
        // Updates the number of thumbs up on the guestbook;
        // the listener reports whether the update succeeded.
        //update the number of encourages locally.
        encourages++;
        // A fresh task is needed on every call because an AsyncTask instance can execute only
        // once.
        EncourageSyncTask bumpEncs = new EncourageSyncTask();
        // The listener must be set before execute, since onPostExecute calls it without a null
        // check.
        bumpEncs.setOnResultsListener(this);
        // The parameters are positional: index 0 is the URL and index 1 is the count, as
        // doInBackground reads them.
        bumpEncs.execute(new String [] {BUMP_ENCOURAGES_URL,Integer.toString(encourages)});
    }

    public String getEncourages() {
        return String.valueOf(encourages);
    }

    public String getMessage_content() {
        return message_content;
    }

    public void setBitmap(Bitmap bitmap) {

        this.bitmap = bitmap;

    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setMessage_content(String message_content) {
        this.message_content = message_content;
    }

    public String getMessage_User_Blob_Key() {
        return user_image_blobKey;
    }

    public String getMessage_User_Blob_Url() {
        return user_image_blobUrl;
    }

    public boolean getMessage_Default_Image() {
        return default_image;
    }

    public String getMessage_key() {
        return message_key;
    }

    public void setMessage_key(String message_key) {
        this.message_key = message_key;
    }

    public String getMessage_user_id() {
        return message_user_id;
    }

    public void setMessage_user_id(String message_user_id) {
        this.message_user_id = message_user_id;
    }

    public String getMessage_date() {
        return message_date;
    }

    public void setMessage_date(String message_date) {
        this.message_date = message_date;
    }

    /**
     * Runs the POST off the main thread; the outcome passes from postData through messagePosted to
     * onPostExecute.
     */
    private class EncourageSyncTask extends AsyncTask<String, Integer, Boolean > {
        ResultsListener listener;
        boolean messagePosted;

        public void setOnResultsListener(ResultsListener listener){
            this.listener = listener;
        }


        @Override
        protected void onPreExecute(){
            Log.d("EncourageSyncTask", "Hello from onPreExecute");

        }

        @Override
        protected Boolean doInBackground(String... params) {
            Log.d("EncourageSyncTask", "I'm here in doInBackground!");
            postData(params[0], params[1]);
            // postData set messagePosted on this same background thread just before this return.
            return messagePosted;
        }

        @Override
        protected void onPostExecute(Boolean result_from_doInBackGround) {
            Log.d("EncourageSyncTask", "onPostExecute");
            listener.onResultsSucceeded(result_from_doInBackGround);
        }


        /**
         * Builds a new client for each call and returns true only for status 200; any other
         * status, and any protocol or I/O exception, returns false.
         */
        public boolean getInputStreamFromUrl_Post(String url, String Key_num) {

            HttpClient httpclient = new DefaultHttpClient();
            try {


                //Setting timeout
                final HttpParams params = httpclient.getParams();
                HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
                ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);


                HttpPost httpPost = new HttpPost(url);
                //Post your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                // Three form fields are sent UTF-8 encoded: a fixed board name, this message's
                // key, and the count string.
                nameValuePairs.add(new BasicNameValuePair("messageboardName", "Air Bath"));
                nameValuePairs.add(new BasicNameValuePair("message_key", message_key));
                nameValuePairs.add(new BasicNameValuePair("encourages", Key_num));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                //Execute the post
                HttpResponse response = httpclient.execute(httpPost);

                //did it succeed?
                int status = response.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK)
                    return true;
                else
                    return false;


            } catch (ClientProtocolException e) {


            } catch (IOException e) {

            } finally {
                // Runs on every path, including the early returns, so the client's connections are
                // released after each attempt.
                httpclient.getConnectionManager().shutdown();
            }

            return false;

        }

        /**
         * Stores the outcome in messagePosted for doInBackground to return, and logs failures.
         */
        public void postData(String urlIwanttoSend, String KEY_NUM) {
            boolean success = getInputStreamFromUrl_Post(urlIwanttoSend, KEY_NUM);

            if (success)
                messagePosted = true;
            else {
                messagePosted = false;
                Log.d("Posting message", "FAILURE");
            }

        }
    }
}
