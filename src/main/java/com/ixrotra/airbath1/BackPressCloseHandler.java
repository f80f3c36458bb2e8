/*
 * Implements double-press-to-exit for a host activity: the first back press shows a toast, and a
 * second press within 2 s finishes that activity. Every press first passes the stored user name
 * and password to UserSettings and posts them, and when keep-signed-in is off it also stores
 * signed-out settings.
 */
package com.ixrotra.airbath1;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class BackPressCloseHandler extends Activity { 
    /**
     * Time of the last guide toast; starting at 0 makes the first press always show the guide.
     */
    private long backKeyPressedTime = 0; 
    private Toast toast; 
    SharedPreferences getPrefs;
    private Activity activity; 

    public BackPressCloseHandler(Activity context) { 
    	
    	getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    	this.activity = context; 
    } 

    //  "뒤로" 버튼을 눌렀을 때의 리스너 
    
	@Override public void onBackPressed() { 
		
		

		boolean keepSignedin = getPrefs.getBoolean("keepSignedIn", false);
		 
		UserSettings userSettings = new UserSettings(activity,getPrefs.getString("prefUserName","NULL"),getPrefs.getString("LoginUserPassword","NULL"));
 		userSettings.Init_Prefs_for_Settings();
 		userSettings.postUserSettings();
 		
		
		if(!keepSignedin){
			
	 		UserSettings signedOutSettings = new UserSettings(activity,"NULL","NULL");
	 		signedOutSettings.setKeepSignedIn(false);
	 		signedOutSettings.sharedPrefEditorCommit();
	         
	         
	 	}
		
		// The else branch can only follow a first press, so toast is already set when cancel runs.
		if (System.currentTimeMillis() > 

		backKeyPressedTime + 2000){ 

			backKeyPressedTime = System.currentTimeMillis(); 
			showGuide(); 

		} else if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
			this.activity.finish();
			toast.cancel(); 
		} 
    }

    // 한 번 더 누르면 종료된다는 안내 메시지 
    private void showGuide() { 
	  toast = Toast.makeText(activity, activity.getResources().getString(R.string.back_button), Toast.LENGTH_SHORT); 
	  toast.show(); 
    } 
}
