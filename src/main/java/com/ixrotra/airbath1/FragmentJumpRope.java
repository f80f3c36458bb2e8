package com.ixrotra.airbath1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Timer for a jump-rope program of total_laps sets. Each set is 3 minutes of jumping and then 1
 * minute of rest, except that the last set has no rest. Odd laps are jump phases and even laps are
 * rest phases.
 */
public class FragmentJumpRope extends Fragment implements View.OnClickListener {
	private long startTime;
	private long elapsedTime;
	private long elapsedSecsUntilPreviouslap = 0;
	private long mins, secs, hrs;
	private long leftSecs;
	private final int REFRESH_RATE = 100;
	private int lap = 1;
	private int previousLap = 0;
	String TIME_DEFAULT = "00:00";
	MediaPlayer mOpen = null;
	MediaPlayer mClose = null;
	MediaPlayer mDone = null;
	MediaPlayer mSignal = null;
	Button start;
	Button selector;
	Button stop;
	Button reset;
	TextView jumpOrRest;
	TextView totalTimeRem;
	ProgressBar pb_jumprope;
	ProgressBar pb_jr_total;
	ImageView img_jump_rest;
	private boolean stopped = true;
	private boolean done_Played = false;
	int total_laps;
	int daysCompleted;
	String minutes, seconds, remainingMinutes, leftSeconds;
	int thisSet;
	private boolean notBumped; // this is used to make sure that it only goes
								// once to rest state so that rest counter
								// doesnot increment beyond end signal
	private boolean startPressed = false;
	SharedPreferences getPrefs;

	BroadcastReceiver mReceiver;
	protected PowerManager.WakeLock mWakeLock;
	private Handler mHandler = new Handler();

	JumpropeSwipeListener jumpropeSwipeListener;

	private String prefUserName;
	private boolean keepSignedIn;
	private String LoginUserPassword;
	private boolean LoginCorrect;
	int lastCompletedProgram;
	private String lastCompletedDate;
	int numberOfCompletedPrograms;
	int totalPerformedNumberofDays;

	/**
	 * Callbacks to the host activity when the timer is started or stopped.
	 * */
	public interface JumpropeSwipeListener {
		public void onDialogPositiveClick(String tag);

		public void onDialogNegativeClick();
	}

	public FragmentJumpRope() {
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {

		getPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		getAllPreferences();
		// The next program is one set more than the last completed one. With no saved value this
		// is 1 set.
		setTotalLaps(lastCompletedProgram + 1);
		return inflator.inflate(R.layout.jumprope, null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			jumpropeSwipeListener = (JumpropeSwipeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement JumpropeSwipeListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		AdView mAdView = (AdView) getView().findViewById(R.id.adView3);
		AdRequest adrequest = new AdRequest.Builder().build();
		mAdView.loadAd(adrequest);

		// wake lock
		PowerManager pm = (PowerManager) getActivity().getSystemService(
				Context.POWER_SERVICE);
		// Keeps the screen on, dimmed, while the timer is shown; released in onStop.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"My Tag");
		mWakeLock.acquire();

		initializeVars();
	}

	// Sreen on/off code
	@Override
	public void onResume() {

		if (!ScreenReceiver.wasScreenOn) {
			// this is when onResume() is called due to a screen state change
			stop.setVisibility(stopped ? View.INVISIBLE : View.VISIBLE);
		} else {
			// this is when onResume() is called when the screen state has not
			// changed
			stop.setVisibility(stopped ? View.INVISIBLE : View.VISIBLE);
		}

		super.onResume();
	}

	@Override
	public void onStop() {
		mWakeLock.release();
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void showDialog() {
		FragmentManager fm = getFragmentManager();
		StatFragment_JumpRope jumpRopeStatsFrag = new StatFragment_JumpRope();
		jumpRopeStatsFrag.show(fm, "JP");
	}

	public void setTotalLaps(int laps) {
		this.total_laps = laps;
	}

	public void setTotalTimeTextBox() {
		// This is the same total in whole minutes, padded to two digits. 2 sets shows "07:00" and
		// 3 sets shows "11:00".
		if ((3 * total_laps + (1 * (total_laps - 1))) > 9) {
			totalTimeRem.setText((3 * total_laps + (1 * (total_laps - 1)))
					+ ":" + "00");
		} else {
			totalTimeRem.setText("0"
					+ (3 * total_laps + (1 * (total_laps - 1))) + ":" + "00");
		}

		selector.setText(String.valueOf(total_laps));
		pb_jr_total.setProgress(0);
		pb_jr_total.setMax(this.getTotalTimeinSecs());
	}

	private void initializeVars() {
		// get preferences from the local storage, unless a session still ticks on the ones it read
		if (stopped)
			getAllPreferences();

		start = (Button) getView().findViewById(R.id.bjrStart);
		stop = (Button) getView().findViewById(R.id.bjrStop);
		reset = (Button) getView().findViewById(R.id.bjrReset);
		selector = (Button) this.getView().findViewById(R.id.bjrSelector);
		selector.setText(String.valueOf(lastCompletedProgram));

		jumpOrRest = (TextView) getView().findViewById(R.id.tvjumpOrRest);
		totalTimeRem = (TextView) getView().findViewById(
				R.id.tvjumpropeToTimeRemaining);
		img_jump_rest = (ImageView) getView().findViewById(R.id.img_jump_rest);
		img_jump_rest.setImageResource(R.drawable.resting);

		pb_jumprope = (ProgressBar) getView().findViewById(R.id.pb_jumprope);
		pb_jr_total = (ProgressBar) getView().findViewById(
				R.id.pb_jumprope_total);

		// setting default text states; a session that still ticks keeps its set and lap counters
		if (stopped) {
			elapsedTime = 0L;
			thisSet = 1;
			notBumped = true;
			startPressed = false;
		}
		jumpOrRest.setText(R.string.ready);
		totalTimeRem.setText(TIME_DEFAULT);

		start.setOnClickListener(this);
		stop.setOnClickListener(this);
		reset.setOnClickListener(this);
		selector.setOnClickListener(this);

		stop.setVisibility(View.INVISIBLE);
		reset.setVisibility(View.INVISIBLE);

		minutes = "00";
		seconds = "00";
		remainingMinutes = "00";
		leftSeconds = "00";

		if (lastCompletedProgram == 0) {
			lastCompletedProgram++;
		}
		pb_jumprope.setProgress(0);
		pb_jumprope.setMax((int) this.getLapDurationSecs(lap));

		pb_jr_total.setProgress(0);
		pb_jr_total.setMax(this.getTotalTimeinSecs());

		setTotalTimeTextBox();
	}

	private void resetVarstoBeginning() {
		getAllPreferences();

		totalTimeRem.setVisibility(View.VISIBLE);
		totalTimeRem.setText(TIME_DEFAULT);
		img_jump_rest.setImageResource(R.drawable.resting);

		elapsedTime = 0L;
		elapsedSecsUntilPreviouslap = 0;
		done_Played = false;
		lap = 1;
		previousLap = 0;
		thisSet = 1;
		notBumped = true;
		startPressed = false;
		stop.setVisibility(View.INVISIBLE);
		reset.setVisibility(View.INVISIBLE);

		minutes = "00";
		seconds = "00";
		remainingMinutes = "00";
		leftSeconds = "00";

		jumpOrRest.setTextSize(60);
		jumpOrRest.setText(R.string.ready);

		setTotalLaps(total_laps);

		pb_jumprope.setProgress(0);
		pb_jumprope.setMax((int) this.getLapDurationSecs(lap));
		pb_jr_total.setProgress(0);
		pb_jr_total.setMax(this.getTotalTimeinSecs());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bjrStart:
			setUpMusic();

			stop.setVisibility(View.VISIBLE);

			start.setVisibility(View.INVISIBLE);

			startPressed = true;

			if (stopped) {
				// Resumes after a stop by shifting the start back by the time already elapsed.
				startTime = System.currentTimeMillis() - elapsedTime;
			} else {
				startTime = System.currentTimeMillis();
			}
			stopped = false;
			mHandler.postDelayed(startTimer, 0);

			jumpropeSwipeListener.onDialogPositiveClick("JP");
			break;
		case R.id.bjrStop:
			stop.setVisibility(View.INVISIBLE);
			if (startPressed == true) {
				reset.setVisibility(View.VISIBLE);
			}

			// This must run before stopped is set to true, because destroy releases the players
			// only while stopped is still false.
			destroy();

			stopped = true;
			displayTime();
			// Stops the self-rescheduling tick so the elapsed time freezes at the stop point.
			mHandler.removeCallbacks(startTimer);

			jumpropeSwipeListener.onDialogNegativeClick();
			break;
		case R.id.bjrReset:
			stop.setVisibility(View.INVISIBLE);
			reset.setVisibility(View.INVISIBLE);
			start.setVisibility(View.VISIBLE);
			resetVarstoBeginning();
			setTotalLaps(total_laps);
			// falls through to open the selector dialog
		case R.id.bjrSelector:
			showDialog();
			break;
		default:
			break;
		}
	}

	private Runnable startTimer = new Runnable() {
		public void run() {
			elapsedTime = System.currentTimeMillis() - startTime;

			updateTimer(elapsedTime);

			// Reschedules itself every 100 ms until Stop or onDestroy removes it.
			mHandler.postDelayed(this, REFRESH_RATE);
		}
	};

	private void setUpMusic() {
		// New players are created on every Start because Stop releases them and sets them to null.
		mOpen = MediaPlayer.create(getActivity(), R.raw.desk_bell_times_2);
		mClose = MediaPlayer.create(getActivity(), R.raw.desk_bell_times_2);
		mDone = MediaPlayer.create(getActivity(),
				R.raw.bell_japanese_temple_times_2);
		mSignal = MediaPlayer.create(getActivity(), R.raw.bell_times_3);
		mOpen.setLooping(false);
		mClose.setLooping(false);
		mDone.setLooping(false);
		mSignal.setLooping(false);

		mOpen.setVolume(100, 100);
		mClose.setVolume(100, 100);
		mDone.setVolume(100, 100);
		mSignal.setVolume(100, 100);
	}

	private void destroy() {
		// Players exist only after Start, so this skips release when not running. That covers
		// onDestroy before any Start, while the players are still null.
		if (stopped == false) {
			if (mOpen.isLooping()) {
				mOpen.pause();
			}
			if (mClose.isLooping()) {
				mClose.pause();
			}
			mOpen.release();
			mClose.release();
			mDone.release();
			mSignal.release();
			mOpen = null;
			mClose = null;
			mDone = null;
			mSignal = null;
		}
		stopped = true;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(startTimer);
		destroy();
		super.onDestroy();
	}

	/*
	 * Use this fucntion to populate the pb_jumprope bar and calculate the lap
	 * time adn handle the music and switching between jump and rest modes
	 */
	private void timeHandler() {

		// A tick at exactly the end starts no rest after the last set.
		if (elapsedTime / 1000 < getTotalTimeinSecs()) {
			// Set k covers seconds (k-1)*240 up to k*240. Its first 180 seconds are jumping and
			// the remaining 60 are rest.
			long totalElaspedSecs = elapsedTime / 1000; // gives how many secs
														// have passed since
														// beginnin

			// first lap of each set break into jump/rest cycles
			if (totalElaspedSecs >= ((thisSet - 1) * 240)
					&& (totalElaspedSecs < ((thisSet - 1) * 240) + 180)) {
				musicHandler(true); // handle the music for jumping mode

				if (totalElaspedSecs % 2 == 0) {
					img_jump_rest.setImageResource(R.drawable.jumping);
				} else {
					img_jump_rest.setImageResource(R.drawable.jumping2);
				}

				// if it is 4 min lap and 2 min and 50 sec play signal music
				if ((totalElaspedSecs) == ((thisSet - 1) * 240) + 170) {
					// Warning bell 10 seconds before the jump phase ends.
					mSignal.start();
				}

			} else if (totalElaspedSecs >= ((thisSet - 1) * 240) + 180
					&& totalElaspedSecs < (thisSet * 240)) {

				// lap is bumped only on the first rest tick. musicHandler then clears notBumped,
				// so the rest ticks that follow do not add more laps.
				if (notBumped)
					lap++;

				musicHandler(false);

				// if it is 4 min lap and 3 min 50 sec play signal music
				if ((totalElaspedSecs) == ((thisSet * 240) - 10)) {
					// Warning bell 10 seconds before the rest phase ends.
					mSignal.start();
				}
			} else {
				// Elapsed time has passed the end of this set, so move to the next set's jump lap.
				// Setting notBumped again lets its rest phase bump once.
				thisSet++;
				lap++;
				notBumped = true;
			}

		}

	}

	private int getTotalTimeinSecs() {

		// Total length in seconds. For example, with 2 sets this is 3*2*60 + 1*60 = 420, which is
		// 7 minutes.
		return (3 * total_laps * 60) + ((total_laps - 1) * 60);

	}

	private void musicHandler(boolean jumpmode) {

		if (stopped == false) {
			if (jumpmode == false) { // It is now resting mode. Else jumping
										// mode

				jumpOrRest.setTextColor(Color.YELLOW);
				jumpOrRest.setText(R.string.rest);
				img_jump_rest.setImageResource(R.drawable.resting);

				if (lap > previousLap) { // This handles the group play when
											// there is lag or jumps in timing.

					if (mOpen.isPlaying()) {
						// Stop and rewind the jump bell so it does not overlap the rest bell.
						mOpen.pause();
						mOpen.seekTo(0);
					}

					mClose.start();
					// Recording the lap here makes the bell and the progress reset happen once per
					// lap, even though this runs on every 100 ms tick.
					previousLap = lap;
					notBumped = false;

					pb_jumprope.setProgress(0);
					pb_jumprope.setMax((int) getLapDurationSecs(lap));
				}
			} else { // It is now jumping mode
				jumpOrRest.setTextColor(Color.BLUE);
				jumpOrRest.setText(R.string.jump);
				img_jump_rest.setImageResource(R.drawable.jumping);

				if (lap > previousLap) {

					if (mClose.isPlaying()) {
						mClose.pause();
						mClose.seekTo(0);
					}

					mOpen.start();
					previousLap = lap;
					pb_jumprope.setProgress(0);
					pb_jumprope.setMax((int) getLapDurationSecs(lap));
				}

			}// end inner if
		}// end outer if

	}// end musicHandler

	/**
	 * Odd laps last 180 seconds (jump) and even laps last 60 seconds (rest).
	 */
	private long getLapDurationSecs(int lap) {
		long sec;
		// the odd laps are jumping and even rest
		switch (lap % 2) {
		case 0:
			sec = 1 * 60;
			break;
		case 1:
			sec = 3 * 60;
			break;
		default:
			sec = lap % 2;
		}

		return sec;
	}

	private void updateTimer(float time) {

		// at this point make the bar progress one step
		if ((time / 1000) <= this.getTotalTimeinSecs()) {
			// This is zeroed on every tick because the loop below sums again from lap 1. For
			// example, at lap 3 and 250 s it sums 180+60 = 240, so the lap bar shows 10.
			elapsedSecsUntilPreviouslap = 0;
			secs = (long) (time / 1000);
			mins = (long) ((time / 1000) / 60);
			hrs = (long) (((time / 1000) / 60) / 60);
			timeHandler();

			for (int t = 1; t < lap; t++) {
				if (lap == 1) {
					elapsedSecsUntilPreviouslap = 0;
				} else {
					elapsedSecsUntilPreviouslap += getLapDurationSecs(t);
				}
			}

			pb_jumprope.setProgress((int) (secs - elapsedSecsUntilPreviouslap));
			pb_jr_total.setProgress((int) (elapsedTime / 1000));

			startPressed = true;

			secs = secs % 60;

			// Zero-pads to two digits, so 5 becomes "05" and 0 becomes "00".
			seconds = String.valueOf(secs);

			if (secs == 0) {
				seconds = "00";
			}
			if (secs < 10 && secs > 0) {
				seconds = "0" + seconds;
			}

			// time/1000 keeps its fraction, so this truncates one minute low on a whole-minute
			// boundary. For example, 420 total and 60.3 s gives 5.995, which truncates to 5.
			// Because leftSecs is then 0, it becomes 6 and the display reads "06:00". At 60.0 s
			// nothing is truncated, so there is no bump.
			int rMins = (int) ((this.getTotalTimeinSecs() - (time / 1000)) / 60);
			// The total is a multiple of 60, so this is the number of seconds left in the current
			// minute. At 61 s with 420 total it is 59.
			leftSecs = (this.getTotalTimeinSecs() - secs) % 60;
			if (leftSecs == 0 && time % 1000 != 0)
				rMins++;

			leftSeconds = String.valueOf(leftSecs);

			if (leftSecs == 0) {
				leftSeconds = "00";
			}
			if (leftSecs < 10 && leftSecs > 0) {
				leftSeconds = "0" + leftSeconds;
			}
			mins = mins % 60;

			minutes = String.valueOf(mins);

			if (mins == 0) {
				minutes = "00";
			}
			if (mins < 10 && mins > 0) {
				minutes = "0" + minutes;
			}

			remainingMinutes = String.valueOf(rMins);

			if (rMins == 0) {
				remainingMinutes = "00";
			}
			if (rMins < 10 && rMins > 0) {
				remainingMinutes = "0" + remainingMinutes;
			}

			// show the remaining time
			displayTime();

		} else if (!stopped) {
			// play ending music
			if (done_Played == false) {
				// The tick keeps firing after the end, so done_Played limits the finish bell to a
				// single play.
				mDone.start();
			}

			done_Played = true;

			jumpOrRest.setGravity(Gravity.CENTER);
			jumpOrRest.setTextSize(20);
			jumpOrRest.setText(R.string.today_over);

			remainingMinutes = "00";
			leftSeconds = "00";
			totalTimeRem.setText(TIME_DEFAULT);

			// store data to shared prefs
			SharedPreferences.Editor editor = getPrefs.edit();

			// This block runs on every tick after the end. The counter fields are not reloaded in
			// between, so each repeat writes the same values rather than counting up.
			editor.putInt("numberOfCompletedPrograms_jr", numberOfCompletedPrograms + 1);

			editor.putInt("lastCompletedProgram_jr", total_laps);

			// if the day is new then increment the total number of days spent
			// doing program
			if (!lastCompletedDate.equals(this.getDateString())) {
				// yyyyMMdd, so only the first completion on a calendar day adds to the day count.
				// The stored default "NULL" never matches a date, so the first completion ever is
				// counted.
				editor.putString("lastCompletedDate_jr", this.getDateString());
				editor.putInt("totalPerformedNumberofDays_jr", totalPerformedNumberofDays + 1);
			}

			editor.commit();
			// end shared prefs block

			new Handler().postDelayed(new Runnable() {
				public void run() {

				}
			}, 7000L); // 1000L = 1 second, 3000L = 3 seconds

		}

	}

	private String getDateString() {
		SimpleDateFormat sfd = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		return sfd.format(date);
	}

	private void displayTime() {
		totalTimeRem.setText(remainingMinutes + ":" + leftSeconds);

	}

	/**
	 * call the preference manager and get all the relevant preferneces from the
	 * internal storage
	 */
	public void getAllPreferences() {
		getPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());

		prefUserName = getPrefs.getString("prefUserName", "NULL");
		LoginUserPassword = getPrefs.getString("LoginUserPassword", "NULL");
		keepSignedIn = getPrefs.getBoolean("keepSignedIn", true);
		LoginCorrect = getPrefs.getBoolean("LoginCorrect", false);
		lastCompletedProgram = getPrefs.getInt("lastCompletedProgram_jr", 0);
		lastCompletedDate = getPrefs.getString("lastCompletedDate_jr", "NULL");
		numberOfCompletedPrograms = getPrefs.getInt(
				"numberOfCompletedPrograms_jr", 0);
		totalPerformedNumberofDays = getPrefs.getInt(
				"totalPerformedNumberofDays_jr", 0);

	}

}// End class
