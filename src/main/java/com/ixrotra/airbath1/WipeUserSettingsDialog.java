/*
 * Shows a confirmation dialog with the stored user name, completed-program counts and day totals
 * for three program kinds, and a profile picture. If the user confirms, it asks the server to wipe
 * the user and resets local preferences. The host activity must implement the listener interface,
 * which onAttach checks, and it is told which button was pressed. The picture is either the
 * bundled default, a stored file decoded at reduced size, or a download made on a background
 * thread and handed back to the UI thread through a Handler. The shared bitmap field is recycled
 * when the fragment is destroyed.
 */
package com.ixrotra.airbath1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class WipeUserSettingsDialog extends DialogFragment{
	
	/**
	 * Set in onAttach from the host activity; both button handlers call it, so it must be set
	 * before the dialog is shown.
	 */
	StatsNoticeDialogListener mListener;
	
	/**
	 * Built in onCreateDialog and also read by the download thread to get the image URL.
	 */
	UserSettings userSettings;
	SharedPreferences getPrefs;

	
	//Handle BitMap
	ImageView wu_image;
	ProgressBar pb_wu;
	//BitMap	
	Bitmap bitmap;
	/**
	 * Target size, set to 500 for both in onCreateDialog, so the landscape swap below leaves each
	 * at 500.
	 */
	int imgHeight;
	int imgWidth;
	
	String picturePath;
	/**
	 * Created inside getImageFromURL on the UI thread, so everything posted to it runs on the UI
	 * thread.
	 */
	Handler handler;
	
	/**
	 * A host that does not implement the listener fails here with a message naming the interface,
	 * rather than later on a button press.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (StatsNoticeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement StatsNoticeDialogListener");
		}
	}

	static WipeUserSettingsDialog newInstance() {
		return new WipeUserSettingsDialog();
	}	

	/**
	 * The positive callback takes a program number and a tag; this dialog always passes 0 and
	 * "Wipe_User".
	 */
	public interface StatsNoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog, int currentProgram, String tag);

		public void onDialogNegativeClick(DialogFragment dialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());					
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.settings, null);

		// Permits all operations on the UI thread, so the file decoding below does not trigger
		// StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		.permitAll().build();
		StrictMode.setThreadPolicy(policy);	
		
		
		getPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());		
		// "NULL" is the fallback text when no name or password is stored.
		userSettings = new UserSettings(getActivity(),
				getPrefs.getString("prefUserName", "NULL"),
				getPrefs.getString("LoginUserPassword", "NULL"));
					
		// Runs before any of the getters below read from userSettings.
		userSettings.Init_Prefs_for_Settings();
		
		wu_image = (ImageView) layout.findViewById(R.id.wipeUserImage);
		pb_wu = (ProgressBar)layout.findViewById(R.id.pb_wu);
		
		TextView userName = (TextView) layout.findViewById(R.id.sUserName);
		TextView wu_numberOfCompletedPrograms_ab = (TextView)layout.findViewById(R.id.wu_numberOfCompletedPrograms_ab);
		TextView wu_totalPerformedNumberofDays_ab = (TextView)layout.findViewById(R.id.wu_totalPerformedNumberofDays_ab);
		TextView wu_numberOfCompletedPrograms_ch = (TextView)layout.findViewById(R.id.wu_numberOfCompletedPrograms_ch);
		TextView wu_totalPerformedNumberofDays_ch = (TextView)layout.findViewById(R.id.wu_totalPerformedNumberofDays_ch);
		TextView wu_numberOfCompletedPrograms_jr = (TextView)layout.findViewById(R.id.wu_numberOfCompletedPrograms_jr);
		TextView wu_totalPerformedNumberofDays_jr = (TextView)layout.findViewById(R.id.wu_totalPerformedNumberofDays_jr);

		userName.setText(userSettings.getPrefUserName());		
		wu_numberOfCompletedPrograms_ab.setText(String.valueOf(userSettings.getNumberOfCompletedPrograms_ab()));
		wu_totalPerformedNumberofDays_ab.setText(String.valueOf(userSettings.getTotalPerformedNumberofDays_ab()));
		wu_numberOfCompletedPrograms_ch.setText(String.valueOf(userSettings.getNumberOfCompletedPrograms_ch()));
		wu_totalPerformedNumberofDays_ch.setText(String.valueOf(userSettings.getTotalPerformedNumberofDays_ch()));
		wu_numberOfCompletedPrograms_jr.setText(String.valueOf(userSettings.getNumberOfCompletedPrograms_jr()));
		wu_totalPerformedNumberofDays_jr.setText(String.valueOf(userSettings.getTotalPerformedNumberofDays_jr()));
		
		//Handle image
		imgHeight = 500;
		imgWidth = 500;
		//If a default image has already been selected
		if(getPrefs.getBoolean("default_image", true) == true){		
			wu_image.setImageResource(R.drawable.user_default_image);				
		}
		else{
			pb_wu.setVisibility(ProgressBar.VISIBLE);//turn on process bar					
			// A stored path of "NULL" means there is no local file, so the picture is fetched from
			// the server instead.
			if(!getPrefs.getString("image_path", "NULL").equals("NULL")){
				//Put image in the image View
				try{
					BitmapFactory.Options bmpFactoryoptions = new BitmapFactory.Options();	
					// This first decode reads only the picture's dimensions and allocates no
					// pixels.
					bmpFactoryoptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(getPrefs.getString("image_path", "NULL"), bmpFactoryoptions);
					int photoW = bmpFactoryoptions.outWidth;
					int photoH = bmpFactoryoptions.outHeight;
					// For a landscape picture the target sizes are swapped, and a matrix rotates
					// the view 90 degrees about the centre of the target size.
					if(photoW > photoH){
						//Rotate it
						int tmpHeight = imgHeight;
						imgHeight = imgWidth;
						imgWidth = tmpHeight;			

						Matrix matrix = new Matrix();
						wu_image.setScaleType(ImageView.ScaleType.MATRIX);   //required
						matrix.postRotate(90f, imgWidth/2, imgHeight/2);
						wu_image.setImageMatrix(matrix);

					}			
					//Determine how much to scale down image
					int scaleFactor = Math.min(photoW/imgWidth, photoH/imgHeight);			
					bmpFactoryoptions.inJustDecodeBounds = false;
					bmpFactoryoptions.inSampleSize = scaleFactor;
					bmpFactoryoptions.inPurgeable = true;				
					bitmap = BitmapFactory.decodeFile(getPrefs.getString("image_path", "NULL"), bmpFactoryoptions);
					// createScaledBitmap takes width then height, so imgHeight is used as the
					// width here; with both at 500 the result is 500x500.
					wu_image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, imgHeight,imgWidth,true));
				}
				catch (Exception e) {
					// Any failure during decoding shows a toast, and the progress bar is hidden
					// below either way.
					Toast.makeText(getActivity(), getResources().getString(R.string.img_not_found), Toast.LENGTH_SHORT).show();
				}
				pb_wu.setVisibility(ProgressBar.INVISIBLE);
			}
			else{ 
				//Get image from server
				getImageFromURL();	
			}
		}
		
		builder.setView(layout);
		// Add action buttons				
		builder.setMessage(getResources().getString(R.string.wipe_user_from_server))
		.setPositiveButton(R.string.yes_wipe_me,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// The server wipe runs first, then every local group is reset to defaults before
				// the commit, and the host is told last.
				// The wipe request is built later, in the background, so it gets its own copy of the
				// name and password that set_default_Basic clears below.
				new UserSettings(getActivity(), userSettings.getPrefUserName(), userSettings.getLoginUserPassword()).wipe_user_settings_from_server();
				userSettings.set_default_Basic();
				userSettings.setKeepSignedIn(false);
				userSettings.set_default_Settings_Airbath();
				userSettings.set_default_Settings_ColdnHot();
				userSettings.set_default_Settings_Jumprope();
				
				// The commit comes after all the resets, so they are saved together before the
				// host is notified.
				userSettings.sharedPrefEditorCommit();
				mListener.onDialogPositiveClick(WipeUserSettingsDialog.this, 0, "Wipe_User");									


			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogNegativeClick(WipeUserSettingsDialog.this);
			}
		});

		return builder.create();

	}	

	/**
	 * Called only when no local path is stored; the progress bar stays visible until the posted
	 * Runnable hides it.
	 */
	private void getImageFromURL() {

		pb_wu.setVisibility(ProgressBar.VISIBLE);
		//Posts the result back to the UI thread
		handler = new Handler();
		Thread thread = new Thread() {

			public void run() {
				// A toast can only be shown on the UI thread, so it is posted through handler.
				Runnable notFound = new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), getResources().getString(R.string.img_not_found),Toast.LENGTH_SHORT).show();
					}
				};
				try {

					// A malformed URL or an I/O failure posts the toast, and the final Runnable
					// below still runs and hides the progress bar.
					URL url = new URL(userSettings.getUserImageBlobUrl());
					InputStream is = url.openConnection().getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (MalformedURLException e) {
					handler.post(notFound);

				} catch (IOException e) {
					e.printStackTrace();
					handler.post(notFound);
				}

				handler.post(new Runnable() {
					@Override
					public void run() {

						// The bitmap is null when the download failed or the data could not be
						// decoded; in that case the image view is left unchanged.
						if (bitmap != null) {
							wu_image.setImageBitmap((Bitmap.createScaledBitmap(bitmap,
									imgHeight,imgWidth,true)));
						}
						pb_wu.setVisibility(ProgressBar.INVISIBLE);
					}
				});
			}
		};
		thread.start(); 

	}

	/**
	 * Setting the field to null after recycling makes a second call do nothing.
	 */
	private void recycleBitmap()
	{
		if(bitmap!=null)
		{
			bitmap.recycle();
			bitmap = null;
		}		

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bitmap is recycled when the fragment goes away, and then garbage collection is
		// requested.
		recycleBitmap();		
		System.gc();
	}	
	
	
}
