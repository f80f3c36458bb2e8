/*
 * Checks the settings the app sends to the server and takes from it. Each test resets the backend,
 * signs a user in and opens MainActivity, then drives either a back press, the Prefs2 dialog's
 * picture choice, or the wipe dialog. Results are read back through the sign-in answer, the
 * uploaded picture's URL and the local preferences. Gallery answers the image picker's content
 * query so the app can resolve a picked URI to a real file; pick registers it and plays the
 * picker's result back into the activity.
 */
package com.ixrotra.airbath1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.ixrotra.airbath1.TestSupport.SIGN_IN;
import static com.ixrotra.airbath1.TestSupport.png;
import static com.ixrotra.airbath1.TestSupport.post;
import static com.ixrotra.airbath1.TestSupport.prefs;
import static com.ixrotra.airbath1.TestSupport.send;
import static com.ixrotra.airbath1.TestSupport.settle;
import static com.ixrotra.airbath1.TestSupport.signedIn;
import static com.ixrotra.airbath1.TestSupport.upload;
import static com.ixrotra.airbath1.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings synced to the server: back press, the picture chosen in Prefs2, wiping the user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {
	private MainActivity main;

	/** The gallery: answers the MediaStore DATA column with the path of the picked picture. */
	public static class Gallery extends ContentProvider {
		/**
		 * pick sets this before each pick. It is static because Robolectric constructs the
		 * provider itself.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			// Always returns one row, whatever the URI or columns asked for, so every query
			// resolves to the current path.
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
	}

	/**
	 * MainActivity, then 3 s of Robolectric's clock: BackPressCloseHandler expects its first press more than 2 s after
	 * time 0, as a device's wall clock always is; this clock starts at 0.1 s.
	 */
	private void openMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** Opens Prefs2 from the menu; its dialog. */
	private AlertDialog openPrefs2() {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		main.getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ((Prefs2) main.getSupportFragmentManager().findFragmentByTag("Prefs")).getDialog();
	}

	private static JSONObject serverSettings(String name, String password) {
		try {
			// Signing in answers with the stored settings as JSON. Any answer that is not JSON
			// becomes an empty object, so optString returns empty strings and a waitFor on it
			// keeps waiting.
			return new JSONObject(post(SIGN_IN, "userId", name, "password", password));
		} catch (Exception notJson) {
			return new JSONObject();
		}
	}

	@Test
	public void backPressPostsTheSettingsToTheServer() throws Exception {
		signedIn("ann", "pw1");
		// These local values differ from the defaults, so finding them on the server proves the
		// back press sent them.
		prefs().edit().putBoolean("soundCheckBox", false).putInt("daysCompleted_ab", 12)
				.putString("lastCompletedDate_jr", "Tue Feb 03 2026").commit();
		openMain();
		// The first back press posts the settings off the UI thread. The test waits until the
		// server holds the day count of 12.
		main.onBackPressed();
		waitFor(() -> serverSettings("ann", "pw1").optString("daysCompleted_ab").equals("12"));
		JSONObject stored = serverSettings("ann", "pw1");
		assertEquals("false", stored.optString("soundCheckBox"));
		assertEquals("Tue Feb 03 2026", stored.optString("lastCompletedDate_jr"));
		assertEquals("true", stored.optString("keepSignedIn"));
		// Once settle returns, the backend's record of passwords seen outside TLS must be empty.
		settle();
		assertEquals("the password goes over TLS only", List.of(), Backend.passwordsInTheClear());
	}

	/** Presses Select; the gallery answers with a new file holding picture, which is returned. */
	private File pick(AlertDialog dialog, byte[] picture) throws Exception {
		// A real temp file, removed when the JVM exits, holds the bytes the app will read from the
		// path Gallery returns.
		File file = File.createTempFile("picked", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), picture);
		Gallery.path = file.getPath();
		// Registers Gallery under MediaStore's authority, so the app's query on the picked URI
		// reaches it.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		dialog.findViewById(R.id.bSelectImage).performClick();
		// Select must start an ACTION_PICK for a result. That intent is answered with RESULT_OK
		// and an image content URI.
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Gallery ignores the URI, so any id resolves to the same file.
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowLooper.idleMainLooper();
		return file;
	}

	@Test
	public void pictureChosenInPrefs2IsUploadedOnOk() throws Exception {
		byte[] picture = png();
		signedIn("ann", "pw1");
		openMain();
		AlertDialog dialog = openPrefs2();

		File file = pick(dialog, picture);
		ImageView shown = dialog.findViewById(R.id.img_user);
		// The dialog shows the picked picture at once, decoded from the file.
		assertEquals(Color.RED, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(5, 5));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// OK uploads the picture in the background. The stored URL changes from the NULL default
		// to an http address, and fetching it must return exactly the picked bytes.
		waitFor(() -> prefs().getString("user_image_blob_url", "NULL").startsWith("http://"));
		assertArrayEquals(picture, send(prefs().getString("user_image_blob_url", null), null, null));
		assertFalse(prefs().getBoolean("default_image", true));
		assertEquals(file.getPath(), prefs().getString("image_path", null));
	}

	@Test
	public void pictureDeletedOrNotUploadedLeavesTheDefaultPicture() throws Exception {
		signedIn("ann", "pw1");
		openMain();
		AlertDialog dialog = openPrefs2();
		pick(dialog, png());
		// Deleting the picture before OK keeps default_image true.
		dialog.findViewById(R.id.user_img_delete).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		settle();
		assertTrue(prefs().getBoolean("default_image", false));

		// the picked file is gone by OK, so its upload fails
		dialog = openPrefs2();
		pick(dialog, png()).delete();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		settle();
		assertTrue(prefs().getBoolean("default_image", false));
	}

	@Test
	public void prefs2ShowsAStoredPictureFromItsServingUrl() throws Exception {
		signedIn("ann", "pw1");
		// Puts a picture on the server with default_image false, so Prefs2 must download it from
		// that URL.
		prefs().edit().putBoolean("default_image", false).putString("user_image_blob_url", upload(png())).commit();
		openMain();
		ImageView image = openPrefs2().findViewById(R.id.img_user);
		// the download is scaled to 384 x 288 when it arrives
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 384);
		// Both sides of the 384 by 288 scaled size are checked.
		assertEquals(288, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void cancellingThePickerWithNoUploadedPictureToastsAndDismissesTheLoading() throws Exception {
		signedIn("ann", "pw1");
		openMain();
		AlertDialog dialog = openPrefs2();
		// The picker is cancelled with no data, and no picture is on the server. Prefs2 must then
		// close its progress dialog, hide the small spinner and toast that the image was not
		// found.
		dialog.findViewById(R.id.bSelectImage).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		Prefs2 prefs2 = (Prefs2) main.getSupportFragmentManager().findFragmentByTag("Prefs");
		waitFor(() -> !prefs2.progress.isShowing());
		assertTrue(ShadowToast.showedToast(main.getString(R.string.img_not_found)));
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.img_change_pb).getVisibility());
	}

	@Test
	public void wipeDialogWithNoUploadedPictureToastsAndEndsTheLoading() throws Exception {
		signedIn("ann", "pw1");
		prefs().edit().putBoolean("default_image", false).commit();
		openMain();
		// The wipe dialog is shown directly. With default_image false but no picture URL stored,
		// its picture load fails, which hides the pb_wu view and toasts the same message.
		WipeUserSettingsDialog.newInstance().show(main.getSupportFragmentManager(), "Wipe");
		main.getSupportFragmentManager().executePendingTransactions();
		View loading = ((WipeUserSettingsDialog) main.getSupportFragmentManager().findFragmentByTag("Wipe")).getDialog().findViewById(R.id.pb_wu);
		waitFor(() -> loading.getVisibility() == View.INVISIBLE);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.img_not_found)));
	}

	@Test
	public void wipeUserRemovesTheAccountOnTheServer() throws Exception {
		signedIn("ann", "pw1");
		prefs().edit().putInt("numberOfCompletedPrograms_ab", 3).commit();
		openMain();
		// The wipe button in Prefs2 opens the wipe dialog, which shows the local count of
		// completed programs, here 3.
		openPrefs2().findViewById(R.id.btnWipeUser).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		AlertDialog wipe = (AlertDialog) ((WipeUserSettingsDialog) main.getSupportFragmentManager().findFragmentByTag("Wipe")).getDialog();
		assertEquals("3", ((TextView) wipe.findViewById(R.id.wu_numberOfCompletedPrograms_ab)).getText().toString());

		wipe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until signing in answers 700 instead of the settings JSON, which confirms the
		// server acted on the wipe.
		waitFor(() -> post(SIGN_IN, "userId", "ann", "password", "pw1").equals("700"));
		settle();
		assertTrue(ShadowToast.showedToast(main.getString(R.string.account_deleted)));
		// Locally, the user name goes back to the literal string NULL and the counter to 0.
		assertEquals("NULL", prefs().getString("prefUserName", null));
		assertEquals(0, prefs().getInt("numberOfCompletedPrograms_ab", -1));
	}
}
