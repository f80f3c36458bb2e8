/*
 * Exercises MainActivity's own screen under Robolectric: the tab bar and pager kept in step, the
 * pager lock while a timer runs, the menu's about, guestbook and settings entries, the settings
 * dialog, and the two-press back exit. setUp gives every media source a duration before the
 * activity is created. The helpers reach pager pages by the tags FragmentPagerAdapter gives them.
 * They also advance the main looper's clock so that posted and timed work runs.
 */
package com.ixrotra.airbath1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import backend.Backend;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.ixrotra.airbath1.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MainActivity main;
	private ActionBar bar;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Robolectric's media player fails on sources it has no media info for, so every source
		// gets the same duration before the activity starts.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		bar = main.getSupportActionBar();
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
	}

	private static void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs everything due by then. With
		// 0 it runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void click(int page, int id) {
		// FragmentPagerAdapter tags each page fragment with the pager's id and the page's
		// position, which is how this finds the page's view.
		main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_1 + ":" + page)
				.getView().findViewById(id).performClick();
	}

	private void select(int itemId) {
		// Uses the options menu Robolectric kept from onCreateOptionsMenu, so the item passed in
		// is the real inflated one.
		Menu menu = shadowOf(main).getOptionsMenu();
		main.onOptionsItemSelected(menu.findItem(itemId));
		idle(0);
	}

	private Fragment openGuestbook() throws InterruptedException {
		Backend.start();
		// Saves one message, so the guestbook's first load has a row and ends normally.
		TestSupport.post("http://board.example/messagesave_android.jsp", "userId", "bob", "content", "hello");
		select(R.id.guestbook);
		Fragment guestbook = main.getSupportFragmentManager().findFragmentByTag("GuestBook");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // its first page has loaded
		return guestbook;
	}

	private AlertDialog openSettings() {
		select(R.id.preferences);
		return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Prefs")).getDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(0);
	}

	private static Bitmap shown(AlertDialog settings) {
		return ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.img_user)).getDrawable()).getBitmap();
	}

	private String redPicture() throws IOException {
		File file = new File(main.getCacheDir(), "red.png");
		Bitmap red = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	@Test
	public void swipeAndTabSelectChangePageAndTab() {
		// Setting the pager's page selects the matching tab, and selecting a tab moves the pager;
		// both directions are checked.
		main.mViewPager.setCurrentItem(2);
		assertEquals(2, bar.getSelectedNavigationIndex());
		bar.selectTab(bar.getTabAt(1));
		assertEquals(1, main.mViewPager.getCurrentItem());
		assertEquals(1, bar.getSelectedNavigationIndex());
	}

	@Test
	public void runningTimerHoldsThePageUntilStopped() {
		bar.selectTab(bar.getTabAt(1));
		// Starting the timer on page 1 locks the pager. After that, neither choosing tab 2 nor
		// setCurrentItem(0) leaves page 1, and the selected tab stays 1.
		click(1, R.id.bchStart);
		bar.selectTab(bar.getTabAt(2));
		assertEquals(1, main.mViewPager.getCurrentItem());
		assertEquals(1, bar.getSelectedNavigationIndex());
		main.mViewPager.setCurrentItem(0);
		assertEquals(1, main.mViewPager.getCurrentItem());
		assertEquals(1, bar.getSelectedNavigationIndex());
		// Stopping the timer releases the lock, after which setCurrentItem moves the pager and the
		// tab again.
		click(1, R.id.bchStop);
		main.mViewPager.setCurrentItem(0);
		assertEquals(0, main.mViewPager.getCurrentItem());
		assertEquals(0, bar.getSelectedNavigationIndex());
	}

	@Test
	public void menuItemsOpenAboutGuestbookAndSettings() throws InterruptedException {
		select(R.id.aboutUs);
		Intent about = shadowOf(main).getNextStartedActivity();
		// The about item starts an implicit intent, and its action resolves to AboutUs through the
		// manifest.
		assertEquals("com.ixrotra.airbath1.ABOUT", about.getAction());
		assertEquals(AboutUs.class.getName(), main.getPackageManager().resolveActivity(about, 0).activityInfo.name);

		Fragment guestbook = openGuestbook();
		assertTrue(guestbook instanceof FragmentGuestbook);
		assertEquals(R.id.container, guestbook.getId());

		assertTrue(openSettings().isShowing());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("Prefs") instanceof Prefs2);
	}

	@Test
	public void aboutLogoSendsBrowsableViewIntent() {
		AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
		// The logo sends a VIEW intent marked browsable with an http address, so a browser can
		// take it.
		about.findViewById(R.id.img_jin_jin_logo).performClick();
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("http", browser.getData().getScheme());
	}

	@Test
	public void settingsChecksAreStoredOnOkOnly() {
		// Both flags start false. Toggling the two check views and pressing Cancel must store
		// nothing, while the same toggles followed by OK must store true.
		prefs.edit().putBoolean("keepSignedIn", false).putBoolean("soundCheckBox", false).commit();
		AlertDialog settings = openSettings();
		settings.findViewById(R.id.ctvKeepLoggedIn1).performClick();
		settings.findViewById(R.id.ctvMusicOn1).performClick();
		press(settings, BUTTON_NEGATIVE);
		// The default passed is the opposite of the expected value, so a missing key would fail
		// the check.
		assertFalse(prefs.getBoolean("keepSignedIn", true));
		assertFalse(prefs.getBoolean("soundCheckBox", true));

		settings = openSettings();
		settings.findViewById(R.id.ctvKeepLoggedIn1).performClick();
		settings.findViewById(R.id.ctvMusicOn1).performClick();
		press(settings, BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("keepSignedIn", false));
		assertTrue(prefs.getBoolean("soundCheckBox", false));
	}

	@Test
	public void deletePictureShowsTheDefaultAndStoresItOnOk() throws IOException {
		// Stores a 30 by 40 red PNG with default_image false, so the dialog opens showing the red
		// picture.
		prefs.edit().putBoolean("default_image", false).putString("image_path", redPicture()).commit();
		AlertDialog settings = openSettings();
		assertEquals(Color.RED, shown(settings).getPixel(10, 10));
		settings.findViewById(R.id.user_img_delete).performClick();
		// Delete swaps in the default picture at once, before OK. OK then stores default_image as
		// true and image_path as the literal string NULL.
		assertNotEquals(Color.RED, shown(settings).getPixel(10, 10));
		press(settings, BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("default_image", false));
		assertEquals("NULL", prefs.getString("image_path", null));
	}

	@Test
	public void backPopsTheGuestbook() throws InterruptedException {
		openGuestbook();
		main.onBackPressed();
		idle(0);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("GuestBook"));
		// Back with the guestbook on top only pops that fragment; the activity keeps running.
		assertFalse(main.isFinishing());
	}

	@Test
	public void backFinishesOnlyOnASecondPressWithinTwoSeconds() {
		idle(5000); // Robolectric's clock starts near 0 ms; a device's is never within 2 s of it
		// The first press only toasts the back_button hint.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(main.getString(R.string.back_button), ShadowToast.getTextOfLatestToast());
		// Two seconds have passed since the first press, which has expired. This press counts as a
		// new first press: a second toast and no finish.
		idle(2100);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		// This press comes 1900 ms after the last one, inside the 2 s window, so it finishes the
		// activity.
		idle(1900);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
