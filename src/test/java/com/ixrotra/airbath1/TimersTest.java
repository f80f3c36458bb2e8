/*
 * Exercises the three timer pages of MainActivity and their statistics dialogs through
 * Robolectric. Tests seed statistics in the default preferences, build the activity, press page
 * buttons found by their pager tag and let the main looper's clock run with idle. Programs run to
 * the end are checked through the statistics keys each page writes, which carry the suffix _ab,
 * _ch or _jr. The later tests drive the ActivityController through pause, stop, restart and
 * destroy to check that the wake locks, the signal player and the running timers follow the
 * activity's life.
 */
package com.ixrotra.airbath1;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three timers on MainActivity's pages, and their statistics dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
	private SharedPreferences prefs;
	private MainActivity main;

	@Before
	public void setUp() {
		// Every media player reports 600 s of length and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowChoreographer.setFrameDelay(Duration.ZERO); // drawing a frame would move the clock 15 ms
		prefs = TestSupport.prefs();
	}

	private void open(int page) {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.mViewPager.setCurrentItem(page);
	}

	private Fragment page(int page) {
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_1 + ":" + page);
	}

	private View view(int page, int id) {
		return page(page).getView().findViewById(id);
	}

	private void click(int page, int id) {
		view(page, id).performClick();
	}

	private String text(int page, int id) {
		return ((TextView) view(page, id)).getText().toString();
	}

	/**
	 * Advances the clock by millis from wherever it stands, with no origin kept between calls.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private DialogFragment dialog(String tag) {
		// idle(0) first lets the pending show of the dialog fragment commit, so the tag lookup
		// finds it.
		idle(0);
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String shown(DialogFragment dialog, int id) {
		return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
	}

	/** Picks the spinner entry at position and presses OK. */
	private static void pick(DialogFragment dialog, int spinner, int position) {
		((Spinner) dialog.getDialog().findViewById(spinner)).setSelection(position);
		// Idling between the selection and OK lets the spinner deliver its selection before the
		// button is pressed.
		idle(0);
		((AlertDialog) dialog.getDialog()).getButton(BUTTON_POSITIVE).performClick();
		idle(0);
	}

	private void assertStatistics(String suffix, int programs, int program, int days) {
		assertEquals(programs, prefs.getInt("numberOfCompletedPrograms" + suffix, 0));
		assertEquals(program, prefs.getInt("lastCompletedProgram" + suffix, 0));
		// The expected date is today in yyyyMMdd, the same form stored() writes.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs.getString("lastCompletedDate" + suffix, null));
		assertEquals(days, prefs.getInt("totalPerformedNumberofDays" + suffix, 0));
	}

	/** Statistics as stored after some earlier days. */
	private void stored(String suffix, int lastProgram) {
		// Five programs over four days, with a past date in yyyyMMdd; after one full run the
		// counts should become 6 and 5.
		prefs.edit().putInt("lastCompletedProgram" + suffix, lastProgram).putString("lastCompletedDate" + suffix, "20240305")
				.putInt("numberOfCompletedPrograms" + suffix, 5).putInt("totalPerformedNumberofDays" + suffix, 4).commit();
	}

	@Test
	public void airBathStartStopAndReset() {
		open(0);
		click(0, R.id.bStart);
		idle(5000);
		// Air Bath program 1 is 690 s, so 5 s in, 685 s = 11:25 are left.
		assertEquals("11:25", text(0, R.id.tvToTimeRemaining));
		assertEquals("00:05", text(0, R.id.tvToTimeElapsed));
		click(0, R.id.bStop);
		// While stopped, 10 more seconds change nothing.
		idle(10000);
		assertEquals("11:25", text(0, R.id.tvToTimeRemaining));
		assertEquals("00:05", text(0, R.id.tvToTimeElapsed));
		// Reset zeroes the elapsed time, and the next Start runs from the full 11:30, so 2 s later
		// 11:28 are left.
		click(0, R.id.bReset);
		assertEquals("00:00", text(0, R.id.tvToTimeElapsed));
		click(0, R.id.bStart);
		idle(2000);
		assertEquals("11:28", text(0, R.id.tvToTimeRemaining));
	}

	@Test
	public void coldAndHotStartStopAndReset() {
		open(1);
		// With no stored program, Cold and Hot is one lap of 180 s.
		click(1, R.id.bchStart);
		idle(5000);
		assertEquals("02:55", text(1, R.id.tvcoldOrHotToTimeRemaining));
		click(1, R.id.bchStop);
		idle(10000);
		assertEquals("02:55", text(1, R.id.tvcoldOrHotToTimeRemaining));
		// Reset brings the remaining time back to 03:00.
		click(1, R.id.bchReset);
		assertEquals("03:00", text(1, R.id.tvcoldOrHotToTimeRemaining));
		click(1, R.id.bchStart);
		idle(2000);
		assertEquals("02:58", text(1, R.id.tvcoldOrHotToTimeRemaining));
	}

	@Test
	public void jumpRopeStartStopAndReset() {
		open(2);
		// One Jump Rope set is 180 s of jumping.
		click(2, R.id.bjrStart);
		idle(5000);
		assertEquals("02:55", text(2, R.id.tvjumpropeToTimeRemaining));
		click(2, R.id.bjrStop);
		idle(10000);
		assertEquals("02:55", text(2, R.id.tvjumpropeToTimeRemaining));
		// Reset shows the ready text.
		click(2, R.id.bjrReset);
		assertEquals(main.getString(R.string.ready), text(2, R.id.tvjumpOrRest));
		click(2, R.id.bjrStart);
		idle(2000);
		assertEquals("02:58", text(2, R.id.tvjumpropeToTimeRemaining));
	}

	/**
	 * Runs a page's whole program (1 after last completed 0) from stored figures: today_over shows and the statistics
	 * count a program and today; a second run the same day counts another program but no day.
	 */
	private void runProgramTwice(int page, String suffix, int start, int stop, int reset, int state, long millis) {
		// Last completed 0 means program 1: 690 s of Air Bath, one 180 s lap or one 180 s set;
		// millis is that length plus 1 s.
		stored(suffix, 0);
		open(page);
		click(page, start);
		idle(millis);
		assertEquals(main.getString(R.string.today_over), text(page, state));
		// 6 programs, last program 1 and 5 days: one program and one new day on top of the stored
		// 5 and 4.
		assertStatistics(suffix, 6, 1, 5);
		// Stop and then Reset before the next Start, so the second run goes from the beginning.
		click(page, stop);
		click(page, reset);
		click(page, start);
		idle(millis);
		// On the same day the programs rise to 7 while the days stay at 5.
		assertStatistics(suffix, 7, 1, 5);
	}

	@Test
	public void airBathProgramRunWritesStatisticsAndCountsTheDayOnce() {
		runProgramTwice(0, "_ab", R.id.bStart, R.id.bStop, R.id.bReset, R.id.tvOorC, 691_000);
		// Program 1 ends on its 12th set.
		assertEquals("12", text(0, R.id.tvCurrentSession));
	}

	@Test
	public void coldAndHotProgramRunWritesStatisticsAndCountsTheDayOnce() {
		runProgramTwice(1, "_ch", R.id.bchStart, R.id.bchStop, R.id.bchReset, R.id.tvcoldOrHot, 181_000);
	}

	@Test
	public void jumpRopeProgramRunWritesStatisticsAndCountsTheDayOnce() {
		runProgramTwice(2, "_jr", R.id.bjrStart, R.id.bjrStop, R.id.bjrReset, R.id.tvjumpOrRest, 181_000);
	}

	@Test
	public void airBathStatisticsDialogShowsFiguresAndSetsThePickedProgram() {
		stored("_ab", 2);
		open(0);
		// Last completed 2 shows program 3, at 17:20.
		assertEquals("17:20", text(0, R.id.tvprogramTotalTime));
		click(0, R.id.bSelect);
		DialogFragment stats = dialog("AirBath");
		assertEquals("2", shown(stats, R.id.lastcompletedprogram));
		// The stored yyyyMMdd date is shown as day.month.year.
		assertEquals("03.05.2024", shown(stats, R.id.tvlastperformeddate));
		assertEquals("5", shown(stats, R.id.tvnumberOfCompletedPrograms));
		assertEquals("4", shown(stats, R.id.tvTotalNumbofDaysCompleted));
		// Position 4 is program 5, so both the total and the remaining time become 24:50.
		pick(stats, R.id.cnhspinner_airbath, 4);
		assertEquals("5", text(0, R.id.bSelect));
		assertEquals("24:50", text(0, R.id.tvprogramTotalTime));
		assertEquals("24:50", text(0, R.id.tvToTimeRemaining));
	}

	@Test
	public void coldAndHotStatisticsDialogShowsFiguresAndSetsThePickedLaps() {
		stored("_ch", 1);
		open(1);
		// 1 stored gives 2 laps: 5 phases, 05:00.
		assertEquals("05:00", text(1, R.id.tvcoldOrHotToTimeRemaining));
		click(1, R.id.bchSelector);
		DialogFragment stats = dialog("ColdnHot");
		assertEquals("1", shown(stats, R.id.lastcompletedprogram_ch));
		assertEquals("03.05.2024", shown(stats, R.id.tvlastperformeddate_ch));
		assertEquals("5", shown(stats, R.id.tvnumberOfCompletedPrograms_ch));
		assertEquals("4", shown(stats, R.id.tvTotalNumbofDaysCompleted_ch));
		// Position 2 is 3 laps: 7 phases, 07:00.
		pick(stats, R.id.cnhspinner, 2);
		assertEquals("3", text(1, R.id.bchSelector));
		assertEquals("07:00", text(1, R.id.tvcoldOrHotToTimeRemaining));
		prefs.edit().putString("lastCompletedDate_ch", "Not yet performed").commit(); // the sign-in's "no date" marker
		// Reset reopens the dialog as a new fragment, which shows the no-date marker as zeros.
		click(1, R.id.bchReset);
		DialogFragment again = dialog("ColdnHot");
		assertNotSame(stats, again);
		assertTrue(again.getDialog().isShowing());
		assertEquals("00.00.00", shown(again, R.id.tvlastperformeddate_ch));
	}

	@Test
	public void jumpRopeStatisticsDialogShowsFiguresAndSetsThePickedSets() {
		stored("_jr", 2);
		open(2);
		// 2 stored gives 3 sets, 11:00.
		assertEquals("11:00", text(2, R.id.tvjumpropeToTimeRemaining));
		click(2, R.id.bjrSelector);
		DialogFragment stats = dialog("JP");
		assertEquals("2", shown(stats, R.id.lastcompletedprogram_jr));
		assertEquals("03.05.2024", shown(stats, R.id.tvlastperformeddate_jr));
		assertEquals("5", shown(stats, R.id.tvnumberOfCompletedPrograms_jr));
		assertEquals("4", shown(stats, R.id.tvTotalNumbofDaysCompleted_jr));
		// Position 4 is 5 sets: 5*180 + 4*60 = 1140 s = 19:00.
		pick(stats, R.id.cnhspinner_jr, 4);
		assertEquals("5", text(2, R.id.bjrSelector));
		assertEquals("19:00", text(2, R.id.tvjumpropeToTimeRemaining));
		// Reset here too opens a new dialog fragment that is showing.
		click(2, R.id.bjrReset);
		DialogFragment again = dialog("JP");
		assertNotSame(stats, again);
		assertTrue(again.getDialog().isShowing());
	}

	/** The wake locks the three pages took when they last started. */
	private PowerManager.WakeLock[] wakeLocks() {
		// The locks are fields on the page fragments; the casts take pages 0, 1 and 2 as Air Bath,
		// Cold and Hot and Jump Rope.
		return new PowerManager.WakeLock[] {((FragmentAirBath) page(0)).mWakeLock, ((FragmentColdnHot) page(1)).mWakeLock,
				((FragmentJumpRope) page(2)).mWakeLock};
	}

	private static void assertHeld(boolean held, PowerManager.WakeLock[] locks) {
		for (PowerManager.WakeLock lock : locks)
			assertEquals(held, lock.isHeld());
	}

	@Test
	public void pagesKeepTheScreenOnOnlyWhileShownAndEndTheirTimersWhenClosed() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		main.mViewPager.setCurrentItem(1); // all three pages made
		PowerManager.WakeLock[] locks = wakeLocks();
		// The locks are held while the activity is resumed and released by pause and stop.
		assertHeld(true, locks);
		controller.pause().stop();
		assertHeld(false, locks);
		controller.restart().resume();
		// Fetched again after the restart, since the pages take their locks when they start.
		locks = wakeLocks();
		assertHeld(true, locks);
		click(0, R.id.bStart);
		click(1, R.id.bchStart);
		click(2, R.id.bjrStart);
		idle(5000);
		// The signal player and the remaining-time views are captured before destroy so they can
		// be checked after it.
		MediaPlayer signal = ((FragmentColdnHot) page(1)).mSignal;
		TextView[] remaining = {(TextView) view(0, R.id.tvToTimeRemaining), (TextView) view(1, R.id.tvcoldOrHotToTimeRemaining),
				(TextView) view(2, R.id.tvjumpropeToTimeRemaining)};
		controller.pause().stop().destroy();
		assertHeld(false, locks);
		// Destroy releases the Cold and Hot signal player, leaving it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(signal).getState());
		idle(200_000); // past each timer's bell 10 s before its lap ends
		// The remaining times stay at the 5 s mark (690-5 s and 180-5 s), so no timer ran on after
		// destroy.
		assertEquals("11:25", remaining[0].getText().toString());
		assertEquals("02:55", remaining[1].getText().toString());
		assertEquals("02:55", remaining[2].getText().toString());
	}

	@Test
	public void returningToTheScreenKeepsTheRunningSetAndCountsAFinishedProgramOnce() {
		stored("_ch", 0); // 1 lap: 180 s
		stored("_jr", 1); // 2 sets: 420 s
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		main.mViewPager.setCurrentItem(1); // all three pages made
		click(1, R.id.bchStart);
		click(2, R.id.bjrStart);
		idle(300_000); // Cold and Hot is over; Jump Rope jumps its second set
		// A full leave and return while both timers are running.
		controller.pause().stop().restart().resume();
		idle(10_000);
		click(1, R.id.bchStop);
		// The finished Cold and Hot page, once stopped, shows Reset, and its statistics count one
		// program and one day despite the return.
		assertEquals(View.VISIBLE, view(1, R.id.bchReset).getVisibility());
		assertStatistics("_ch", 6, 1, 5);
		// A max of 180 is a jump phase: at 310 s Jump Rope is in its second set, which jumps from
		// 240 s to 420 s.
		assertEquals(180, ((ProgressBar) view(2, R.id.pb_jumprope)).getMax());
		idle(120_000); // Jump Rope is over
		controller.pause().stop().restart().resume();
		idle(1000);
		// After a second return, Jump Rope's finished run is counted once: 6 programs, last
		// program 2, 5 days.
		assertStatistics("_jr", 6, 2, 5);
	}
}
