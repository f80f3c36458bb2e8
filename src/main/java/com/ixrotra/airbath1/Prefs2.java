package com.ixrotra.airbath1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Settings dialog showing the user name, the sound and keep-signed-in checkboxes and the user
 * picture. The checkbox states and a newly picked picture are stored only when OK is pressed.
 */
public class Prefs2 extends DialogFragment {

    public interface StatsNoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog,int currentProgram,String tag);
        public void onDialogNegativeClick(DialogFragment dialog);

    }

    // Use this instance of the interface to deliver action events
    StatsNoticeDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the StatsNoticeDialogListener
    @Override
    public void onAttach(Activity activity){
            // The host activity must implement StatsNoticeDialogListener, or attaching fails with
            // a ClassCastException naming the activity.
            super.onAttach(activity);
            // Verify that the host activity implements the callback interface
            try {
                // Instantiate the StatsNoticeDialogListener so we can send events to the host
                mListener = (StatsNoticeDialogListener) activity;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity.toString()
                        + " must implement StatsNoticeDialogListener");
            }
        }

    static Prefs2 newInstance() {
        return new Prefs2();
    }
	Handler handler;
	ProgressDialog progress;
	UserSettings userSettings;
	ImageView userImage;
	boolean image_changed;
	Bitmap bitmap;
	Button selectImage;
	Button deleteImage;
	static final int IMAGE_PICKER_SELECT = 88;
	ProgressBar imageChangePb;
	SharedPreferences getPrefs;
	TextView userName;
	String picturePath;
	int imgHeight;
	int imgWidth;
	 @Override
	     public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        LayoutInflater inflater = getActivity().getLayoutInflater(); 
	 
	        View layout =inflater.inflate(R.layout.prefs_1, null);
	        handler= new Handler();
			progress = new ProgressDialog(getActivity());
			progress.setIndeterminate(false);
			progress.setCancelable(true);

			// this is to get the shared prefs related to the user settings
			image_changed = false;
			// The string "NULL" is the fallback and the "nothing stored" marker for the name, the
			// password and image_path throughout this class.
			getPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity()		.getApplicationContext());
			userSettings = new UserSettings(getActivity(),	getPrefs.getString("prefUserName", "NULL"), getPrefs.getString(	"LoginUserPassword", "NULL"));
			userSettings.Init_Prefs_for_Settings();
			
			 // The target picture size is 384 x 288 pixels. A landscape file swaps these before
			 // decoding.
			 imgHeight = 3*128;
		     imgWidth = 3*96;
			final CheckedTextView keepSignedIn = (CheckedTextView) layout.findViewById(R.id.ctvKeepLoggedIn1);
			final CheckedTextView keepMusicOn = (CheckedTextView) layout.findViewById(R.id.ctvMusicOn1);
			Button wipeUser = (Button) layout.findViewById(R.id.btnWipeUser);
			userImage = (ImageView) layout.findViewById(R.id.img_user);
			userName=(TextView)layout.findViewById(R.id.tvUserId);
			selectImage=(Button) layout.findViewById(R.id.bSelectImage);
			deleteImage= (Button)layout.findViewById(R.id.user_img_delete);
			userName.setText(getPrefs.getString("prefUserName", "NULL"));
			
			imageChangePb = (ProgressBar) layout.findViewById(R.id.img_change_pb);
			imageChangePb.setVisibility(ProgressBar.INVISIBLE);
			// this is to set the checbox and image view from shared prefs
			keepMusicOn.setChecked(getPrefs.getBoolean("soundCheckBox", false));
			keepSignedIn.setChecked(getPrefs.getBoolean("keepSignedIn", false));
			// The picture comes from one of three places. If default_image is true, the bundled
			// drawable is used. Otherwise a stored path other than "NULL" is decoded from file.
			// With neither, the picture is fetched from the server URL.
			if (getPrefs.getBoolean("default_image", true)) {
				userImage.setImageResource(R.drawable.user_default_image);

			} else if (!getPrefs.getString("image_path", "NULL").equals("NULL")) {
				File userPic= new File (getPrefs.getString("image_path", "NULL"));
				try {

					 // Get the dimensions of the bitmap
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					// This first pass reads only the bounds and allocates no pixels, so outWidth
					// and outHeight can choose the sample size.
					bmOptions.inJustDecodeBounds = true;
	
			           BitmapFactory.decodeFile(getPrefs.getString("image_path", "NULL"), bmOptions);
			           int photoW = bmOptions.outWidth;
			           int photoH = bmOptions.outHeight;

			        // Determine how much to scale down the image
			           if (photoW > photoH) {
			           	int temp=imgHeight;
			           	imgHeight=imgWidth;
			           	imgWidth=temp;
			           	Matrix matrix = new Matrix();
			           	userImage.setScaleType(ImageView.ScaleType.MATRIX);   //required
			           	matrix.postRotate(90, imgWidth/2, imgHeight/2);
			          userImage.setImageMatrix(matrix);
			          }

			           
			           // For example, a 3000 x 4000 file against 288 x 384 gives min(10, 10) = 10.
			           // The decoder rounds inSampleSize down to a power of two, so it uses 8. A
			           // file smaller than the target gives 0, which the decoder treats as 1.
			           int scaleFactor = Math.min(photoW/imgWidth, photoH/imgHeight);


			        // Decode the image file into a Bitmap sized to fill the view
			           bmOptions.inJustDecodeBounds = false;
			           bmOptions.inSampleSize = scaleFactor;
			           bmOptions.inPurgeable = true;
			       
					bitmap = BitmapFactory.decodeFile(getPrefs.getString("image_path", "NULL"), bmOptions);

		
					// The output is imgHeight wide and imgWidth tall, which is 384 x 288 for a
					// portrait file.
					userImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, imgHeight, imgWidth, true));

				} catch (Exception e) {
					Toast.makeText(getActivity(), getResources().getString(R.string.img_not_found), Toast.LENGTH_SHORT).show();

				}

			} else {
				getImageFromURL();
			}
			
			// Deleting sets the path to "NULL" and the default flag on userSettings at once, not
			// on OK. The identity matrix clears any rotation left from a landscape picture. The
			// default drawable is then shown at half size, 192 x 144.
			deleteImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					imageChangePb.setVisibility(ProgressBar.VISIBLE);
					picturePath = "NULL";
					image_changed = false;
					userSettings.setUserImagePath(picturePath);
					userSettings.setDefaultImage(true);
					Matrix matrix = new Matrix();
		           	userImage.setScaleType(ImageView.ScaleType.MATRIX);   //required
		           	userImage.setImageMatrix(matrix);
		           	Bitmap  bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.user_default_image);
					userImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, imgHeight/2, imgWidth/2, true));

				    imageChangePb.setVisibility(ProgressBar.INVISIBLE);

					bitmap.recycle();

				}

			});
			
			// This is started from the fragment, so the result comes back to this fragment's
			// onActivityResult.
			selectImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				    // Show only images, no videos or anything else
				    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				    startActivityForResult(i, IMAGE_PICKER_SELECT);
				}
				
			});
			// CheckedTextView does not toggle itself on click, so the state is flipped by hand. It
			// is saved only on OK.
			keepMusicOn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (keepMusicOn.isChecked()) {
						keepMusicOn.setChecked(false);
					} else {
						keepMusicOn.setChecked(true);
					}
				}
			});

			keepSignedIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (keepSignedIn.isChecked()) {
						keepSignedIn.setChecked(false);
					} else {
						keepSignedIn.setChecked(true);
					}
				}
			});

			// Wiping is confirmed in its own dialog, tagged "Wipe".
			wipeUser.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DialogFragment newFragment = WipeUserSettingsDialog.newInstance();
					   newFragment.show(getFragmentManager(), "Wipe");
				}
			});

	        // Inflate and set the layout for the dialog
	        // Pass null as the parent view because its going in the dialog layout
	        builder.setView(layout);
	        builder.setMessage(getResources().getString(R.string.settings_phrase))
	        
	               .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
	                   // The checkbox states are always stored. The path is set before
	                   // postUserImage, and only when a picture was picked in this dialog; the
	                   // upload clears the default flag once it succeeds. A single commit at the
	                   // end writes everything.
	                   public void onClick(DialogInterface dialog, int id) {
	                	   userSettings.setKeepSignedIn(keepSignedIn.isChecked());
	                	   userSettings.setSoundCheckBox(keepMusicOn.isChecked());
	                	   if (image_changed){
	                		   userSettings.setUserImagePath(picturePath);
	                		   userSettings.postUserImage();
	                	   }
	                	   userSettings.sharedPrefEditorCommit();
	                   }
	               })
	               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                   // Cancel drops the checkbox changes, but a delete-image already applied to
	                   // userSettings stays.
	                   public void onClick(DialogInterface dialog, int id) {
	                      
	                   }
	               });      
	       
	        // Create the AlertDialog object and return it
	        return builder.create();
	    }
	 
	/**
	 * Here we get the image from the gallery to change it. Requests the uri and decode it to bitmap and than display the image.
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A picked file's path is kept in picturePath for the upload on OK.
		if (requestCode == IMAGE_PICKER_SELECT && resultCode == Activity.RESULT_OK) {
			Bitmap pickedBitmap = getBitmapFromCameraData(data, getActivity());
			userImage.setImageBitmap(pickedBitmap);
			image_changed=true; // the picture is uploaded to the server only when the settings are confirmed
			imageChangePb.setVisibility(ProgressBar.INVISIBLE);	
		}
		else if (requestCode == IMAGE_PICKER_SELECT && resultCode == Activity.RESULT_CANCELED) {

			// When the picker is cancelled, the picture is reloaded from the server URL.
			getImageFromURL();		
		}
	}

	/**
	 * We enter here in case we want to load the image from the url. Creates a new thread to do so
	 */
	private void getImageFromURL() {
		// The download runs on a plain thread. The view is updated through handler, which was
		// created on the main thread in onCreateDialog. If the download fails, the bitmap field
		// keeps its earlier value, so that value is shown again if it is not null.
		progress = ProgressDialog.show(getActivity(), "", "Loading...", true);
		imageChangePb.setVisibility(ProgressBar.VISIBLE);	
		new Thread() {
			@Override
			// We create the thread to load the image
			public void run() {
				// A toast can only be shown on the UI thread, so it is posted through handler.
				Runnable notFound = new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), getResources().getString(R.string.img_not_found), Toast.LENGTH_SHORT).show();
					}
				};
				try {
					URL url = new URL(userSettings.getUserImageBlobUrl());
					InputStream is = url.openConnection().getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (MalformedURLException e) { // catches errors
					handler.post(notFound);
				} catch (IOException e) {
					e.printStackTrace();
					handler.post(notFound);
				}
				// We have to do a Runnable after the download image process.
				// This is to remove the "Please wait." dialog.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// decodeStream yields null when the data cannot be decoded.
						if (bitmap != null) {
							userImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, imgHeight, imgWidth, true));
						}
						progress.dismiss();
						imageChangePb.setVisibility(ProgressBar.INVISIBLE);	
					}
				});
			}
		}.start();
	}

	/**
	 * This returns a bitmap of the image picked from the gallery
	 */

	private Bitmap getBitmapFromCameraData(Intent data, Context context) {

		// The gallery URI is resolved to a file path through the MediaStore DATA column. That path
		// becomes picturePath.
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		picturePath = cursor.getString(columnIndex); //here we save the picked image path
		cursor.close();
		return setFullImageFromFilePath(picturePath);
	}

	/**
	 * This is to resize the bitmap after we choose from the gallery. The bitmap will fit to our imageview and than display to
	 * screen
	 * 
	 * @param imagePath
	 * @return bitmap
	 */
	private Bitmap setFullImageFromFilePath(String imagePath) {
		// Get the dimensions of the View
	       int targetW = userImage.getWidth();
	   int targetH = userImage.getHeight();

	    // Get the dimensions of the bitmap
	       BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	       bmOptions.inJustDecodeBounds = true;

	           BitmapFactory.decodeFile(imagePath, bmOptions);
	           int photoW = bmOptions.outWidth;
	           int photoH = bmOptions.outHeight;

	        // Determine how much to scale down the image
	           if (photoW > photoH) {
		           	int temp=targetH;
		           	targetH=targetW;
		           	targetW=temp;
		           	Matrix matrix = new Matrix();
		           	userImage.setScaleType(ImageView.ScaleType.MATRIX);   //required
		           	matrix.postRotate(90, targetW/2, targetH/2);
		          userImage.setImageMatrix(matrix);
		          }
	           int scaleFactor = Math.min(photoW/targetW, photoH/targetH);


	        // Decode the image file into a Bitmap sized to fill the view
	           bmOptions.inJustDecodeBounds = false;
	           bmOptions.inSampleSize = scaleFactor;
	           bmOptions.inPurgeable = true;
	       
				bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);

			return Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
	}
	
	/**
	 * The recycle will dump the garbage and free memory
	 */
	private void recycleBitmap(){
		
		// Clearing the field makes a second call do nothing.
		if (bitmap!=null){
		bitmap.recycle();
		bitmap = null;}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		recycleBitmap();
		System.gc();
	}
	

}
