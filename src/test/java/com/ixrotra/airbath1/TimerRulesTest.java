/*
 * Checks the lengths and phase order of the Air Bath, Cold and Hot and Jump Rope timers. Each test
 * seeds every program's last completed number, builds MainActivity, presses Start on a page and
 * moves Robolectric's main-looper clock to exact offsets. The field now holds how far the clock
 * has run since the last click, so at can advance by differences; click resets it, and every later
 * at must name an equal or later time. Page fragments are found by the view pager's switcher tags,
 * and statistics dialogs by their fragment tags.
 */
package com.ixrotra.airbath1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the timers run by, read off their pages while Robolectric's clock moves. */
@RunWith(RobolectricTestRunner.class)
public class TimerRulesTest {
	private MainActivity main;
	private long now; // ms since the last Start

	@Before
	public void setUp() {
		// Every media player reports 600 s of length and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowChoreographer.setFrameDelay(Duration.ZERO); // drawing a frame would move the clock 15 ms
	}

	/** MainActivity after the given programs were last completed (_ab, _ch, _jr), all pages made. */
	private void open(int airBath, int coldAndHot, int jumpRope) {
		// Each page shows the program one above its stored value; for example 2 stored for _ab
		// gives program 3.
		TestSupport.prefs().edit().putInt("lastCompletedProgram_ab", airBath).putInt("lastCompletedProgram_ch", coldAndHot)
				.putInt("lastCompletedProgram_jr", jumpRope).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Selecting the middle page has the pager create both of its neighbours, so all three page
		// fragments exist.
		main.mViewPager.setCurrentItem(1);
	}

	private void click(int page, int id) {
		// android:switcher:<pager id>:<position> is the tag FragmentPagerAdapter gives its pages.
		main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_1 + ":" + page)
				.getView().findViewById(id).performClick();
		// Every click, Start or not, sets the time origin back to zero.
		now = 0;
	}

	private String text(int page, int id) {
		return ((TextView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_1 + ":" + page)
				.getView().findViewById(id)).getText().toString();
	}

	/** Runs the clock on to the given time after Start. */
	private void at(long millis) {
		// Idles only the gap since the previous at; for example at(5000) then at(7000) moves the
		// clock 2 s, and the timer ticks posted in that gap run in order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis - now));
		now = millis;
	}

	/** The program a statistics dialog has picked when it opens; the dialog is then cancelled. */
	private String offered(int page, int button, String tag, int spinner) {
		click(page, button);
		// at(0) moves no time but runs the posted show of the dialog fragment, which has to happen
		// before its tag can be found.
		at(0);
		Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		String picked = ((Spinner) dialog.findViewById(spinner)).getSelectedItem().toString();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling after the cancel closes the dialog before the next offered call.
		at(0);
		return picked;
	}

	private static String mmss(long seconds) {
		// 90 gives "01:30"; minutes are not wrapped into hours.
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	@Test
	public void airBathProgramsHaveTheirTotalsAndSets() {
		// Each total is the sum of that program's first sets from the laps list below; for example
		// program 1 is 20+60+30+60+40+60+50+60+60+90+70+90 = 690 s = 11:30, and program 7 repeats
		// program 6.
		String[] totals = {"11:30", "14:20", "17:20", "21:00", "24:50", "28:50", "28:50"};
		int[] sets = {12, 14, 16, 18, 20, 22, 22};
		for (int program = 1; program <= 7; program++) {
			// Storing program-1 makes the page show program; before Start, the remaining time
			// equals the total.
			open(program - 1, 0, 0);
			assertEquals(String.valueOf(program), text(0, R.id.bSelect));
			assertEquals(totals[program - 1], text(0, R.id.tvprogramTotalTime));
			assertEquals(totals[program - 1], text(0, R.id.tvToTimeRemaining));
			assertEquals(String.valueOf(sets[program - 1]), text(0, R.id.tvTotalNumofSets));
		}
	}

	@Test
	public void statisticsDialogsOfferTheNextProgramUpToTheLastOfTheirList() {
		// The offers are one above each stored last program: 3, 2 and 3.
		open(2, 1, 2);
		assertEquals("3", offered(0, R.id.bSelect, "AirBath", R.id.cnhspinner_airbath));
		assertEquals("2", offered(1, R.id.bchSelector, "ColdnHot", R.id.cnhspinner));
		assertEquals("3", offered(2, R.id.bjrSelector, "JP", R.id.cnhspinner_jr));
		// Far past the end of the lists the offer stops at 7 for Air Bath and 3 for Cold and Hot,
		// while Jump Rope, stored at 15, still offers 15.
		open(9, 5, 15);
		assertEquals("7", offered(0, R.id.bSelect, "AirBath", R.id.cnhspinner_airbath));
		assertEquals("3", offered(1, R.id.bchSelector, "ColdnHot", R.id.cnhspinner));
		assertEquals("15", offered(2, R.id.bjrSelector, "JP", R.id.cnhspinner_jr));
	}

	@Test
	public void airBathDialogAtAThirtyDayMarkOffersTheLastProgramAndCountsTheSetOnce() {
		// Thirty days already performed, with a last program past the end of the list.
		TestSupport.prefs().edit().putInt("totalPerformedNumberofDays_ab", 30).commit();
		open(9, 0, 0);
		assertEquals("7", offered(0, R.id.bSelect, "AirBath", R.id.cnhspinner_airbath));
		// Opening the dialog a second time offers the same program and leaves daysCompleted_ab at
		// 1, so the set is counted only once.
		assertEquals("7", offered(0, R.id.bSelect, "AirBath", R.id.cnhspinner_airbath));
		assertEquals(1, TestSupport.prefs().getInt("daysCompleted_ab", 0));
	}

	@Test
	public void airBathLapsAlternateOpenAndClosedWithTheirLengths() {
		// Lap lengths in seconds for program 7; odd laps are open and even laps closed.
		int[] laps = {20, 60, 30, 60, 40, 60, 50, 60, 60, 90, 70, 90, 80, 90, 90, 90, 100, 120, 110, 120, 120, 120};
		open(6, 0, 0); // program 7, all 22 laps
		click(0, R.id.bStart);
		long start = 0;
		for (int lap = 1; lap <= laps.length; lap++) {
			// One second into each lap, where the remaining lap time shows one less than the lap's
			// length.
			at((start + 1) * 1000);
			assertEquals(String.valueOf(lap), text(0, R.id.tvCurrentSession));
			assertEquals(main.getString(lap % 2 == 1 ? R.string.open : R.string.closed), text(0, R.id.tvOorC));
			assertEquals(mmss(laps[lap - 1]), text(0, R.id.tvSessionTotalTime));
			assertEquals(mmss(laps[lap - 1] - 1), text(0, R.id.tvRmTimeSession));
			// start accumulates the lap lengths, so after all 22 it is 1730 s, which is 28:50.
			start += laps[lap - 1];
		}
		assertEquals(1730, start);
		// 100 ms past the end, the page shows today_over.
		at(1730_100);
		assertEquals(main.getString(R.string.today_over), text(0, R.id.tvOorC));
	}

	@Test
	public void coldAndHotRunsTwiceTheLapsPlusOneMinutePhasesColdAndWarm() {
		// n laps give 2n+1 one-minute phases, for example 3 laps run 7 minutes; even phases are
		// cold and odd phases warm.
		for (int laps = 1; laps <= 3; laps++) {
			open(0, laps - 1, 0);
			click(1, R.id.bchStart);
			for (int phase = 0; phase < 2 * laps + 1; phase++) {
				// Each phase is checked at 1 s and at 59.9 s into it, so a phase neither starts
				// late nor ends early.
				at(phase * 60_000 + 1_000);
				assertEquals(main.getString(phase % 2 == 0 ? R.string.cold : R.string.warm), text(1, R.id.tvcoldOrHot));
				at(phase * 60_000 + 59_900);
				assertEquals(main.getString(phase % 2 == 0 ? R.string.cold : R.string.warm), text(1, R.id.tvcoldOrHot));
			}
			at((2 * laps + 1) * 60_000 + 100);
			assertEquals(main.getString(R.string.today_over), text(1, R.id.tvcoldOrHot));
			click(1, R.id.bchStop);
		}
	}

	@Test
	public void jumpRopeSetsJumpThreeMinutesAndRestOneExceptAfterTheLast() {
		// Each set jumps 180 s and then rests 60 s, except the last: 3 sets come to 3*180 + 2*60 =
		// 660 s.
		open(0, 0, 2); // 3 sets: 11 minutes
		click(2, R.id.bjrStart);
		for (long second = 0; second < 660; second++) {
			// Half a second into each second, second % 240 < 180 means jump; for example 200 s is
			// rest and 500 s, 20 s into the third set, is jump, and that set runs to 660 s with no
			// rest after it.
			at(second * 1000 + 500);
			assertEquals("at " + second + " s", main.getString(second % 240 < 180 ? R.string.jump : R.string.rest),
					text(2, R.id.tvjumpOrRest));
		}
		at(660_100);
		assertEquals(main.getString(R.string.today_over), text(2, R.id.tvjumpOrRest));
	}

	@Test
	public void remainingTimeAtAWholeMinuteShowsThatMinute() {
		open(0, 2, 1); // Air Bath 690 s, Cold and Hot 3 laps (420 s), Jump Rope 2 sets (420 s)
		click(0, R.id.bStart);
		// At 90 s, 690 - 90 = 600 s are left, shown as 10:00; 100 ms later 599.9 s still shows
		// 10:00, so a part second counts as a whole one.
		at(90_000);
		assertEquals("10:00", text(0, R.id.tvToTimeRemaining));
		at(90_100);
		assertEquals("10:00", text(0, R.id.tvToTimeRemaining));
		click(0, R.id.bStop);

		// The click resets the origin, so each timer is measured from its own Start; Cold and Hot
		// at 180 s has 420 - 180 = 240 s = 04:00 left.
		click(1, R.id.bchStart);
		at(180_000);
		assertEquals("04:00", text(1, R.id.tvcoldOrHotToTimeRemaining));
		at(180_100);
		assertEquals("04:00", text(1, R.id.tvcoldOrHotToTimeRemaining));
		click(1, R.id.bchStop);

		click(2, R.id.bjrStart);
		// Jump Rope at 60 s has 420 - 60 = 360 s = 06:00 left.
		at(60_000);
		assertEquals("06:00", text(2, R.id.tvjumpropeToTimeRemaining));
		at(60_100);
		assertEquals("06:00", text(2, R.id.tvjumpropeToTimeRemaining));
	}
}
