/*
 * Runs a timed program of alternating open and closed laps, 12 to 22 laps long, with a bell at
 * each lap change, a warning bell ten seconds before each lap ends and optional looping background
 * tracks. onCreateView reads saved preferences and picks the program after the last completed one,
 * and onStart binds the views, so view code works only from onStart on. Start builds the media
 * players and posts startTimer, which every 100 ms turns wall-clock time into elapsedTime and
 * calls updateTimer. updateTimer calls timeHandler to set the lap, and timeHandler calls
 * musicHandler to switch labels and sounds. Stop and onDestroy remove the timer and release the
 * players through destroy, and passing the program's total time records the completion in
 * SharedPreferences.
 */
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentAirBath extends Fragment implements View.OnClickListener {
	Button start;
	Button stop;
	Button reset;
	Button select;
	BroadcastReceiver mReceiver;
	TextView sessionNum;
	TextView openOrClose;
	TextView sessionRemainingTime;
	TextView totalTimeRem;
	TextView totalElapsedTime;
	TextView totalNumSets;
	TextView totalSessionTime;
	TextView programTotalTime;
	/**
	 * Host activity, cast in onAttach. It gets onDialogPositiveClick with "Airbath" when a run
	 * starts and onDialogNegativeClick on Stop.
	 */
	AirbathSwipeListener airbathSwipeListener;
	
	private String userName;
	private String LoginUserPassword;
	private boolean LoginCorrect;
	private boolean keepSignedIn;

	
	int daysCompleted;
	private String lastCompletedDate;	

	private long lapDurationSecs;
	private long secs;
	private long mins;
	private long hrs;
	private long leftSecs;
	private String hours;
	private String minutes;
	private String seconds;
	private String remainingMinutes;
	private String leftSeconds;
	/**
	 * Milliseconds into the run, not counting stopped time, because Start resumes from it; only
	 * Reset sets it back to 0.
	 */
	private long elapsedTime = 0;
	/**
	 * Seconds at which the current lap began, rebuilt from zero on each tick in updateTimer.
	 */
	private long elapsedSecsUntilPreviouslap = 0;
	private final int REFRESH_RATE = 100;
	String leftMinsinLap = "00";
	String leftSecsinLapString = "00";
	/**
	 * Current lap, counted from 1, which timeHandler sets from elapsed seconds; previousLap is the
	 * last lap whose start musicHandler has announced, so its bell fires once per lap.
	 */
	private int lap = 1;
	private int previousLap = 0;
	/**
	 * Laps in the selected program, set by setMaxLaps and 22 until then; only the even values 12
	 * to 22 have a total in getTotalTimeinSecs, and any other value gives 0.
	 */
	private int maxLap = 22;
	/**
	 * Index of the background track; it starts at 1, the track setUpMusic plays, and changeMusic
	 * steps it up.
	 */
	private int music_num = 1;
	/**
	 * Elapsed minute of the last track change, so one change second spanning several ticks changes
	 * the track only once.
	 */
	private int soundchanged_min = 0;	
	MediaPlayer mOpen, mClose, mPlayer1;
	MediaPlayer mPlayer2, mDone, mSignal;
	private final int duration = 60; // seconds
	private final int sampleRate = 8000;
	private final int numSamples = duration * sampleRate;
	private boolean startPressed;
	private boolean done_Played = false;
	int currentProgram;
	ProgressBar pb_airbath;
	ProgressBar pb_airbath_total, pb_set_total;
	String TIME_DEFAULT = "00:00";
	ImageView img_open_close;
	private BackPressCloseHandler backPressCloseHandler;
	
	SharedPreferences getPrefs;
	private boolean dayListOption;
	private boolean soundOn;
	/**
	 * stopped is true whenever no run is ticking and keeps destroy from releasing players twice;
	 * resetted makes Start begin from zero instead of resuming from elapsedTime.
	 */
	private boolean stopped = true, resetted = false;
	int numberOfCompletedPrograms;
	int lastCompletedProgram;
	int totalPerformedNumberofDays;
	
	private StatFragment_AirBath statsFragment;
    protected PowerManager.WakeLock mWakeLock;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Preferences must be read first: the next program is one past the last completed one, so
		// a stored 0 starts program 1 with 12 laps, and anything from 7 up runs program 7.
		getAllPreferences();
		setupVariables(lastCompletedProgram + 1);
		
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.airbath_main1, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The ad and the views are looked up here rather than in onCreateView, because getView()
		// returns the layout only after onCreateView has returned it.
		AdView adView1 = (AdView) getView().findViewById(R.id.adView1);
	    AdRequest adRequest1 = new AdRequest.Builder().build();
	    adView1.loadAd(adRequest1);
	    
	    PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        mWakeLock.acquire();
		
		mIsLargeLayout = getResources().getBoolean(R.bool.large_layout);
		// Runs on every onStart, so coming back to the page resets labels, the Start and Stop
		// buttons and startPressed, while elapsedTime, lap and stopped keep their values; onResume
		// then shows Stop again if a run is still going.
		initializeVars();
	}
	
	boolean mIsLargeLayout;

	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	airbathSwipeListener = (AirbathSwipeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AirbathSwipeListener");
        }
    }
	
	private void initializeVars() {
		start =  (Button) getView().findViewById(R.id.bStart);
		stop = (Button) getView().findViewById(R.id.bStop);
		reset = (Button) getView().findViewById(R.id.bReset);
		select = (Button) getView().findViewById(R.id.bSelect);
		
		sessionNum = (TextView) getView().findViewById(R.id.tvCurrentSession);		
		openOrClose = (TextView) getView().findViewById(R.id.tvOorC);
		sessionRemainingTime = (TextView) getView().findViewById(R.id.tvRmTimeSession);
		totalTimeRem = (TextView) getView().findViewById(R.id.tvToTimeRemaining);
		totalElapsedTime = (TextView) getView().findViewById(R.id.tvToTimeElapsed);
		totalNumSets = (TextView) getView().findViewById(R.id.tvTotalNumofSets);
		totalSessionTime = (TextView) getView().findViewById(R.id.tvSessionTotalTime);
		programTotalTime = (TextView) getView().findViewById(R.id.tvprogramTotalTime);
		pb_set_total = (ProgressBar) getView().findViewById(R.id.pb_airbath_set);
		pb_airbath = (ProgressBar) getView().findViewById(R.id.pb_airbath);
		pb_airbath_total = (ProgressBar) getView().findViewById(R.id.pb_airbath_total);
		img_open_close = (ImageView) getView().findViewById(R.id.img_open_close);
		
		totalNumSets.setText(Integer.toString(maxLap));
		sessionRemainingTime.setText(TIME_DEFAULT);
		totalTimeRem.setText(TIME_DEFAULT);
		totalElapsedTime.setText(TIME_DEFAULT);
		sessionNum.setText("1");
		
		
		start.setOnClickListener(this);
		stop.setOnClickListener(this);
		reset.setOnClickListener(this);
		select.setOnClickListener(this);

		stop.setVisibility(View.INVISIBLE);
		reset.setVisibility(View.INVISIBLE);
		openOrClose.setText(R.string.closed);
		img_open_close.setImageResource(R.drawable.closed1);
		minutes = "00";
		seconds = "00";
		remainingMinutes = "00";
		leftSeconds = "00";
		startPressed = false;
		// displaySetupVariablesResult overwrites this with currentProgram, which differs once the
		// last completed program is 7 or more, since currentProgram is capped at 7.
		select.setText(String.valueOf(lastCompletedProgram+1));
		pb_airbath.setProgress((int) elapsedTime);
		// Lap 1 lasts 20 s, so the lap bar starts with a maximum of 20.
		pb_airbath.setMax((int) getLapDurationSecs(lap));

		pb_airbath_total.setProgress(0);
		pb_airbath_total.setMax(getTotalTimeinSecs());

		pb_set_total.setProgress(0);
		pb_set_total.setMax(maxLap);
		
		displaySetupVariablesResult();
	}

	/**
	 * Shows the program total in mm:ss, for example 1730 s for 22 laps as 28:50, in both the
	 * remaining and the program-total fields, and the selected program on the Select button.
	 */
	public void displaySetupVariablesResult() {
		totalTimeRem.setText(getTotal_time_in_String());
		programTotalTime.setText(getTotal_time_in_String());
		
		select.setText(String.valueOf(currentProgram));

	}
	
	/**
	 * Callbacks the host activity must provide; onAttach throws ClassCastException otherwise.
	 */
	public interface AirbathSwipeListener {
        public void onDialogPositiveClick(String tag);
        public void onDialogNegativeClick();
    }

	/**
	 * Each value is the running sum of getLapDurationSecs over laps 1 to maxLap. For 12 laps:
	 * 20+60+30+60+40+60+50+60+60+90+70+90 = 690. The total bar, the remaining time and the end of
	 * the run all use this total.
	 */
	private int getTotalTimeinSecs() {
		int totalTime = 0;
		switch (maxLap) {
		case 12:
			totalTime = 690;
			break;
		case 14:
			totalTime = 860;
			break;
		case 16:
			totalTime = 1040;
			break;
		case 18:
			totalTime = 1260;
			break;
		case 20:
			totalTime = 1490;
			break;
		case 22:
			totalTime = 1730;
			break;
		}
		return totalTime;
	}

	/**
	 * program from 1 to 6 selects that program's lap count, and 7 or above all run program 7 with 22
	 * laps. Values below 1 match no case in setMaxLaps and leave maxLap unchanged.
	 */
	public void setupVariables(int program) {
		if (program < 7) {
			setMaxLaps(program);
			currentProgram = program;

		} else { // when it's over day 6, go to maxLap
			setMaxLaps(7);
			currentProgram = 7;
		}
	}

	/**
	 * Formats the program total as mm:ss. For 690 s: 690 / 60 = 11 minutes and 690 - 660 = 30
	 * seconds, giving 11:30; 1260 s gives 21:00, with the seconds padded to 00.
	 */
	private String getTotal_time_in_String() {
		StringBuilder total_time_in_string = new StringBuilder();
		int total_time_in_secs = getTotalTimeinSecs();
		int mins_int = total_time_in_secs / 60;
		if (mins_int > 9) {
			total_time_in_string.append(mins_int);
		} else {
			total_time_in_string.append(0);
			total_time_in_string.append(mins_int);

		}
		total_time_in_string.append(":");
		int secs_int = (total_time_in_secs - mins_int * 60) % 60;
		if (secs_int >= 0 && secs_int < 9) {
			total_time_in_string.append('0');							
			total_time_in_string.append(String.valueOf(secs_int));
		} else {
			total_time_in_string.append(String.valueOf(secs_int));				
		}
		return total_time_in_string.toString();
	}

	/**
	 * Same mm:ss formatting for the current lap's duration: 20 s for lap 1 gives 00:20, and 90 s
	 * for lap 10 gives 01:30.
	 */
	private String getTotal_lap_time_in_String() {
		StringBuilder total_time_in_string = new StringBuilder();
		int total_time_in_secs = (int) getLapDurationSecs(lap);
		int mins_int = total_time_in_secs / 60;
		if (mins_int > 9) {
			total_time_in_string.append(mins_int);
		} else {
			total_time_in_string.append(0);
			total_time_in_string.append(mins_int);

		}
		total_time_in_string.append(":");
		int secs_int = (total_time_in_secs - mins_int * 60) % 60;
		if (secs_int >= 0 && secs_int < 9) {
			total_time_in_string.append('0');							
			total_time_in_string.append(String.valueOf(secs_int));
		} else {
			total_time_in_string.append(String.valueOf(secs_int));				
		}
		return total_time_in_string.toString();
	}

	/**
	 * Maps programs 1 to 6 to 12, 14, 16, 18, 20 and 22 laps; 7 also gives 22, and any other value
	 * leaves maxLap as it was.
	 */
	private void setMaxLaps(int dayNumInt) {
		switch (dayNumInt) {
		case 1:
			maxLap = 12;
			break;
		case 2:
			maxLap = 14;
			break;
		case 3:
			maxLap = 16;
			break;
		case 4:
			maxLap = 18;
			break;
		case 5:
			maxLap = 20;
			break;
		case 6:
			maxLap = 22;
			break;
		case 7:
			maxLap = 22;
			break;

		}
	}

	/**
	 * Laps 2, 4, 6, 8 and 9 break out with the 60 s default. Lap 0 returns 0, so updateTimer's sum
	 * from t = 0 adds nothing for it; laps outside 0 to 22 return the lapDurationSecs field.
	 */
	private long getLapDurationSecs(int lapNum) {
		// closed laps not listed below last 60 seconds
		long duration = 60;
		switch (lapNum) {
		case 0:
			duration = 0;
			break;
		case 1:
			duration = 20;
			break;
		case 2:
		case 4:
		case 6:
		case 8:
		case 9:
			break;
		case 3: // 30 seconds
			duration = 30;
			break;
		case 5: // 40 seconds
			duration = 40;
			break;
		case 7: // 50 seconds
			duration = 50;
			break;
		case 10: // 90 seconds
			duration = 90;
			break;
		case 11: // 70 seconds
			duration = 70;
			break;
		case 12: // 90 seconds
			duration = 90;
			break;
		case 13: // 80 seconds
			duration = 80;
			break;
		case 14: // 90 seconds
			duration = 90;
			break;
		case 15: // 90 seconds
			duration = 90;
			break;
		case 16: // 90 seconds
			duration = 90;
			break;

		case 17: // 100 seconds
			duration = 100;
			break;
		case 18: // 120 seconds
			duration = 120;
			break;
		case 19: // 110 seconds
			duration = 110;
			break;
		case 20: // 120 seconds
			duration = 120;
			break;
		case 21: // 120 seconds
			duration = 120;
			break;
		case 22: // 120 seconds
			duration = 120;
			break;
		default:
			duration = lapDurationSecs;
			break;
		}
		return duration;
	}

	/**
	 * Puts the display and timer state back to lap 1 at zero, with previousLap 0 so the lap-1 bell
	 * plays again. It rereads preferences but reapplies currentProgram, not the last completed
	 * program plus one, so Reset repeats the same program even after a completion was saved. The
	 * 00:20 text matches lap 1's duration.
	 */
	private void resetVarstoBeginning() {
		sessionRemainingTime.setText(TIME_DEFAULT);
		totalTimeRem.setText(TIME_DEFAULT);
		totalElapsedTime.setText(TIME_DEFAULT);
		sessionNum.setText("1");
		elapsedTime = 0;
		done_Played = false;
		lap = 1;
		music_num = 1;
		soundchanged_min = 0;
		previousLap = 0;
		getAllPreferences();
		setupVariables(currentProgram);
		pb_airbath.setProgress((int) elapsedTime);
		pb_airbath.setMax((int) getLapDurationSecs(lap));
		pb_airbath_total.setProgress(0);
		pb_airbath_total.setMax(getTotalTimeinSecs());
		startPressed = false;
		totalNumSets.setText(Integer.toString(maxLap));
		totalSessionTime.setText("00:20");
		pb_set_total.setMax(maxLap);
		pb_set_total.setProgress(0);
		openOrClose.setText(R.string.closed);
		img_open_close.setImageResource(R.drawable.closed1);
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bSelect:
			showDialog();
			break;
		case R.id.bStart:
			// New media players are built on every Start and Stop releases them, so each Start and
			// Stop pair owns one set.
			setUpMusic();
			stop.setVisibility(View.VISIBLE);
			start.setVisibility(View.INVISIBLE);
			// Resuming after Stop backdates startTime by elapsedTime so the next tick continues
			// where the run stopped: stopped at 95000 ms and restarted at wall time T, startTime
			// becomes T - 95000. On the first Start elapsedTime is 0, so this branch simply takes
			// the current time. After Reset the run starts from zero.
			if (stopped && !resetted) {
				startTime = System.currentTimeMillis() - elapsedTime;
			} else if (stopped && resetted) {
				startTime = System.currentTimeMillis();
			}
			resetted = false;
			stopped = false;
			startPressed = true;
			// A zero delay runs the first tick as soon as the handler's looper gets to it.
			mHandler.postDelayed(startTimer, 0);
			airbathSwipeListener.onDialogPositiveClick("Airbath");

			break;
		case R.id.bReset:
			stop.setVisibility(View.INVISIBLE);
			reset.setVisibility(View.INVISIBLE);
			start.setVisibility(View.VISIBLE);
			resetVarstoBeginning();
			resetted = true;
			break;
		case R.id.bStop:
			stop.setVisibility(View.INVISIBLE);
			// Reset is offered only once a run has started.
			if (startPressed)
				reset.setVisibility(View.VISIBLE);

			// destroy must run while stopped is still false, because it releases players only for
			// a running timer; it then sets stopped itself.
			destroy();
			stopped = true;
			displayTime();
			mHandler.removeCallbacks(startTimer);
			airbathSwipeListener.onDialogNegativeClick();
			break;
		}
	}
	
	/**
	 * Wall-clock milliseconds at which an unpaused run would have begun; only Start sets it.
	 */
	private long startTime;
	/**
	 * Bound to the looper of the thread that builds the fragment; ticks posted to it run there and
	 * update the views.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * This re-posts itself every REFRESH_RATE (100 ms) until bStop or onDestroy removes it.
	 * elapsedTime is taken from the wall clock, so late ticks do not make the timer drift.
	 */
	private Runnable startTimer = new Runnable() {
		public void run() {

			elapsedTime = System.currentTimeMillis() - startTime;
			updateTimer(elapsedTime);
			mHandler.postDelayed(this, REFRESH_RATE);
		}
	};

	/**
	 * Opens StatFragment_AirBath as a dialog tagged "AirBath" when Select is pressed.
	 */
	public void showDialog() {
		FragmentManager fragmentManager = getFragmentManager();
		new StatFragment_AirBath().show(fragmentManager, "AirBath");

	}

	/**
	 * Releases the current background track, then steps music_num and starts the next track
	 * looped, with a toast naming it. Since music_num starts at 1, the first call plays track 2;
	 * once music_num passes 6 no case matches and mPlayer1 stays null.
	 */
	private void changeMusic() {
		if (mPlayer1 != null) {
			if (mPlayer1.isLooping()) {
				mPlayer1.pause();
			}
			mPlayer1.release();
			mPlayer1 = null;
		}

		music_num++;
		switch (music_num) {
		case 1:
			mPlayer1 = MediaPlayer.create(getActivity(),
					R.raw.liberating_guilt_and_fear_396);
			if (mPlayer1 != null) {
				mPlayer1.setLooping(true);
				mPlayer1.setVolume(0.3f, 0.3f);
				mPlayer1.start();
				Toast.makeText(getActivity(),
						getResources().getString(R.string.hz396),
						Toast.LENGTH_SHORT).show();

			}
			break;
		case 2:
			mPlayer1 = MediaPlayer.create(getActivity(),
					R.raw.undoing_situations_and_facilitating_change_417);
			if (mPlayer1 != null) {
				mPlayer1.setLooping(true);
				mPlayer1.setVolume(100, 100);
				mPlayer1.start();
				Toast.makeText(getActivity(),
						getResources().getString(R.string.hz417),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 3:
			mPlayer1 = MediaPlayer.create(getActivity(),
					R.raw.transformation_and_miracles_528);
			if (mPlayer1 != null) {
				mPlayer1.setLooping(true);
				mPlayer1.setVolume(0.15f, 0.15f);
				mPlayer1.start();
				Toast.makeText(getActivity(),
						getResources().getString(R.string.hz528),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 4:
			mPlayer1 = MediaPlayer.create(getActivity(),
					R.raw.connecting_relationships_639);
			if (mPlayer1 != null) {
				mPlayer1.setLooping(true);
				mPlayer1.setVolume(0.15f, 0.15f);
				mPlayer1.start();
				Toast.makeText(getActivity(),
						getResources().getString(R.string.hz639),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 5:
			mPlayer1 = MediaPlayer.create(getActivity(),
					R.raw.expression_solutions_741);
			if (mPlayer1 != null) {
				mPlayer1.setLooping(true);
				mPlayer1.setVolume(0.15f, 0.15f);
				mPlayer1.start();
				Toast.makeText(getActivity(),
						getResources().getString(R.string.hz741),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 6:
			mPlayer1 = MediaPlayer.create(getActivity(),
					R.raw.returning_to_spiritual_order_852);
			if (mPlayer1 != null) {
				mPlayer1.setLooping(true);
				mPlayer1.setVolume(0.15f, 0.15f);
				mPlayer1.start();
				Toast.makeText(getActivity(),
						getResources().getString(R.string.hz852),
						Toast.LENGTH_SHORT).show();
			}
			break;

		}

	}

	/**
	 * The background track is created only when the sound preference is on. The four bells are
	 * always created, because timeHandler and musicHandler use them without null checks. mOpen and
	 * mClose are separate players of the same sound, so musicHandler can pause and rewind one
	 * while starting the other.
	 */
	private void setUpMusic() {
		if (soundOn == true) {
			mPlayer1 = MediaPlayer.create(getActivity(),
					R.raw.liberating_guilt_and_fear_396);
			if (mPlayer1 != null) {
				mPlayer1.setLooping(true);
				mPlayer1.setVolume(100, 100);
				mPlayer1.start();
				Toast.makeText(getActivity(),
						getResources().getString(R.string.hz396),
						Toast.LENGTH_SHORT).show();

			}
		}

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

	/**
	 * Releases players only while a run is ticking and then marks it stopped, so a second call,
	 * such as onDestroy after Stop, does nothing. The background track is released only when sound
	 * is on, the case in which setUpMusic made it.
	 */
	private void destroy() {
		if (soundOn == true && !stopped) {
			if (mPlayer1 != null) {
				if (mPlayer1.isLooping()) {
					mPlayer1.pause();
				}
				mPlayer1.release();
				mPlayer1 = null;
			}
		}
		if (!stopped) {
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
			mSignal = null;
			mDone = null;
		}

		stopped = true;
	}

	@Override
	public void onDestroy() {
		// The timer is removed before the players are released, so no later tick uses a released
		// player.
		mHandler.removeCallbacks(startTimer);
		destroy();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// When ScreenReceiver.wasScreenOn is false, the set bar is also moved to the current lap.
		// In both branches Stop is shown only while a run is going, undoing the hiding done by
		// initializeVars in onStart.
		if (!ScreenReceiver.wasScreenOn) {
			// THIS IS WHEN ONRESUME() IS CALLED DUE TO A SCREEN STATE CHANGE
			stop.setVisibility(stopped ? View.INVISIBLE : View.VISIBLE);
			pb_set_total.setProgress(lap);
		} else {
			// THIS IS WHEN ONRESUME() IS CALLED WHEN THE SCREEN STATE HAS NOT
			// CHANGED
			stop.setVisibility(stopped ? View.INVISIBLE : View.VISIBLE);
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		// The wake lock taken in onStart keeps the screen on, dimmed, while the page is shown. It is
		// released here only if it is still held; the next onStart takes a new one.
		if (mWakeLock.isHeld()) mWakeLock.release();
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The lap ranges are running totals of getLapDurationSecs (20, 80, 110 ... 1730) and match
	 * getTotalTimeinSecs for each maxLap. Changing a lap duration means changing both. Odd laps
	 * are open and even laps closed. mSignal is started 10 s before each lap ends, on every tick
	 * within that second. Second 0 matches no range, so nothing plays before 1 s. A tick at
	 * exactly the program's end starts no next lap.
	 */
	private void timeHandler() {
		// open and close only name the argument passed to musicHandler.
		boolean open = true;
		boolean close = !open;
		// The program total bounds the search, so a 12-lap program (690 s) never reaches the
		// ranges for lap 13 and up.
		if (elapsedTime / 1000 < getTotalTimeinSecs()) {
			long totalElaspedSecs = elapsedTime / 1000;
			if (totalElaspedSecs > 0 && totalElaspedSecs < 20) {
				lap = 1;
				musicHandler(open); // open
				if (totalElaspedSecs == 10) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 20 && totalElaspedSecs < 80) {
				lap = 2;
				musicHandler(close); // close
				if (totalElaspedSecs == 70) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 80 && totalElaspedSecs < 110) {
				lap = 3;
				musicHandler(open); // open
				if (totalElaspedSecs == 100) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 110 && totalElaspedSecs < 170) {
				lap = 4;
				musicHandler(close); // close
				if (totalElaspedSecs == 160) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 170 && totalElaspedSecs < 210) {
				lap = 5;
				musicHandler(open);// open
				if (totalElaspedSecs == 200) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 210 && totalElaspedSecs < 270) {
				lap = 6;
				musicHandler(close);// close
				if (totalElaspedSecs == 260) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 270 && totalElaspedSecs < 320) {
				lap = 7;
				musicHandler(open); // open
				if (totalElaspedSecs == 310) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 320 && totalElaspedSecs < 380) {
				lap = 8;
				musicHandler(close); // close
				if (totalElaspedSecs == 370) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 380 && totalElaspedSecs < 440) {
				lap = 9;
				musicHandler(open); // open
				if (totalElaspedSecs == 430) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 440 && totalElaspedSecs < 530) {
				lap = 10;
				musicHandler(close); // close
				if (totalElaspedSecs == 520) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 530 && totalElaspedSecs < 600) {
				lap = 11;
				musicHandler(open);// open
				if (totalElaspedSecs == 590) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 600 && totalElaspedSecs < 690) {
				lap = 12;
				musicHandler(close);// close
				if (totalElaspedSecs == 680) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 690 && totalElaspedSecs < 770) {
				lap = 13;
				musicHandler(open); // open
				if (totalElaspedSecs == 760) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 770 && totalElaspedSecs < 860) {
				lap = 14;
				musicHandler(close); // close
				if (totalElaspedSecs == 850) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 860 && totalElaspedSecs < 950) {
				lap = 15;
				musicHandler(open);// open
				if (totalElaspedSecs == 940) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 950 && totalElaspedSecs < 1040) {
				lap = 16;
				musicHandler(close);// close
				if (totalElaspedSecs == 1030) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 1040 && totalElaspedSecs < 1140) {
				lap = 17;
				musicHandler(open); // open
				if (totalElaspedSecs == 1130) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 1140 && totalElaspedSecs < 1260) {
				lap = 18;
				musicHandler(close); // close
				if (totalElaspedSecs == 1250) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 1260 && totalElaspedSecs < 1370) {
				lap = 19;
				musicHandler(open);// open
				if (totalElaspedSecs == 1360) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 1370 && totalElaspedSecs < 1490) {
				lap = 20;
				musicHandler(close);// close
				if (totalElaspedSecs == 1480) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 1490 && totalElaspedSecs < 1610) {
				lap = 21;
				musicHandler(open); // open
				if (totalElaspedSecs == 1600) {
					mSignal.start();
				}
			} else if (totalElaspedSecs >= 1610 && totalElaspedSecs < 1730) {
				lap = 22;
				musicHandler(close); // close
				if (totalElaspedSecs == 1720) {
					mSignal.start();
				}
			}

		}
	}

	/**
	 * Called on every tick with the kind of the current lap. The label and image are set each
	 * time, but the bell, lap bar maximum, set bar and lap-length text change only on the first
	 * tick of a new lap, when lap exceeds previousLap. Nothing happens once stopped, when the
	 * players may already be released.
	 */
	private void musicHandler(boolean open) { // alternate between open and
												// close
		if (!stopped) {
			if (open == false) {
				openOrClose.setTextColor(getResources().getColor(R.color.orange));
				openOrClose.setText(R.string.closed);
				img_open_close.setImageResource(R.drawable.closed1);

				if (lap > previousLap) {
					if (mOpen.isPlaying()) {
						mOpen.pause();
						mOpen.seekTo(0);
					}
					mClose.start();
					previousLap = lap;
					pb_airbath.setMax((int) getLapDurationSecs(lap));
					// Fills the lap bar; updateTimer sets the real progress right after
					// timeHandler returns, in the same tick.
					pb_airbath.setProgress((int) getLapDurationSecs(lap));
					pb_set_total.setProgress(lap);
					totalSessionTime.setText(getTotal_lap_time_in_String());
				}

			} else if (open == true) {
				openOrClose.setTextColor(Color.BLUE);
				openOrClose.setTextSize(15);
				openOrClose.setText(R.string.open);
				img_open_close.setImageResource(R.drawable.open1);
				if (lap > previousLap) {
					if (mClose.isPlaying()) {
						mClose.pause();
						mClose.seekTo(0);

					}
					mOpen.start();

					previousLap = lap;
					pb_airbath.setMax((int) getLapDurationSecs(lap));
					pb_airbath.setProgress((int) getLapDurationSecs(lap));
					pb_set_total.setProgress(lap);
					totalSessionTime.setText(getTotal_lap_time_in_String());
				}

			}

		}

	}

	/**
	 * Gets elapsed milliseconds as a float, so time / 1000 keeps the fraction. Up to the program
	 * total it updates the lap, bars and strings; past the total it ends the run.
	 */
	private void updateTimer(float time) {
		if (time / 1000 <= getTotalTimeinSecs()) {
			elapsedSecsUntilPreviouslap = 0;

			secs = (long) (time / 1000);
			mins = (long) ((time / 1000) / 60);
			hrs = (long) (((time / 1000) / 60) / 60);
			timeHandler();
			// Sums the durations of laps 0 to lap - 1, the second at which the current lap began.
			// At 95 s timeHandler sets lap 3, the sum is 0+20+60 = 80, so 15 s are used and 30 -
			// 15 = 15 are left in the lap.
			for (int t = 0; t < lap; t++) {
				elapsedSecsUntilPreviouslap += getLapDurationSecs(t);
			}
			int leftSecsinLap = (int) (getLapDurationSecs(lap) - (secs - elapsedSecsUntilPreviouslap));
			pb_airbath.setProgress((int) (secs - elapsedSecsUntilPreviouslap));
			pb_airbath_total.setProgress((int) (elapsedTime / 1000));
			pb_set_total.setProgress(lap);
			startPressed = true;
			int rMins = (int) ((getTotalTimeinSecs() - (time / 1000)) / 60);
			int changeMusictime = (int) (elapsedTime / 1000);

			// Changes the track at each sixth of the total: 690 / 6 = 115 gives 115, 230, 345, 460
			// and 575 s. That second spans about ten ticks, so the minute of the change (1 at 115
			// s) is stored and blocks a repeat; mins is still whole minutes here, before the % 60
			// below.
			if ((changeMusictime % (getTotalTimeinSecs() / 6)) == 0
					&& soundOn == true && changeMusictime != 0
					&& mins != soundchanged_min) {
				changeMusic();
				soundchanged_min = (int) mins;
			}
			// From here secs holds only the seconds within the minute.
			secs = secs % 60;
			seconds = String.valueOf(secs);
			if (secs == 0)
				seconds = "00";
			if (secs < 10 && secs > 0)
				seconds = "0" + seconds;
			// remainingSecondsinTotal
			leftSecs = ((getTotalTimeinSecs()) - secs) % 60;
			// With a total of 690 at 95 s, secs is 35 and (690 - 35) % 60 = 55; subtracting only
			// the seconds within the minute gives the same result, since 690 - 95 = 595 is 9:55.
			leftSeconds = String.valueOf(leftSecs);
			// time / 1000 keeps the milliseconds, so rMins truncates one too low when the
			// remaining time is a whole minute. With a total of 690 at 90.3 s, (690 - 90.3) / 60 =
			// 9.99 truncates to 9 while leftSecs is 0, and the bump shows 10:00. On a whole second
			// nothing is truncated, so there is no bump.
			if (leftSecs == 0 && time % 1000 != 0)
				rMins++;
			if (leftSecs == 0)
				leftSeconds = "00";
			if (leftSecs < 10 && leftSecs > 0)
				leftSeconds = "0" + leftSeconds;

			mins = mins % 60;
			minutes = String.valueOf(mins);
			if (mins == 0)
				minutes = "00";
			if (mins < 10 && mins > 0)
				minutes = "0" + minutes;

			// Lap durations go up to 120 s: 120 left shows the minutes as "02", and 60 to 119 as "01".
			if (leftSecsinLap > 119)
				leftMinsinLap = "02";
			else if (leftSecsinLap > 59)
				leftMinsinLap = "01";
			else
				leftMinsinLap = "00";

			leftSecsinLap = leftSecsinLap % 60;
			leftSecsinLapString = String.valueOf(leftSecsinLap);
			if (leftSecsinLap == 0)
				leftSecsinLapString = "00";
			if (leftSecsinLap < 10 && leftSecsinLap > 0)
				leftSecsinLapString = "0" + String.valueOf(leftSecsinLap);
			hours = String.valueOf(hrs);
			if (hrs == 0)
				hours = "00";
			if (hrs < 10 && hrs > 0)
				hours = "0" + hours;
			remainingMinutes = String.valueOf(rMins);
			if (rMins == 0)
				remainingMinutes = "00";
			if (rMins < 10 && rMins > 0)
				remainingMinutes = "0" + remainingMinutes;

			sessionNum.setText(String.valueOf(lap));
			displayTime();

		} else {
			// Past the total the timer keeps ticking until Stop; done_Played makes the done bell
			// and the stopping of the track happen only once.
			if (!stopped) {
				if (!done_Played) {
					mDone.start();
					if (mPlayer1 != null) {
						if (mPlayer1.isPlaying()) {
							mPlayer1.stop();
						}
					}
				}
				done_Played = true;
				sessionNum.setText(String.valueOf(lap));
				openOrClose.setTextSize(10);
				openOrClose.setText(R.string.today_over);
				// Runs on every tick after the end, but the values come from fields read in
				// getAllPreferences that are not updated here, so every write stores the same
				// numbers. The day count grows only if the stored date is not today's; the
				// fallback text "NULL" never equals a yyyyMMdd date, so a first completion counts
				// a day.
				SharedPreferences.Editor editor = getPrefs.edit();
				editor.putInt("numberOfCompletedPrograms_ab", (numberOfCompletedPrograms + 1));
				editor.putInt("lastCompletedProgram_ab", currentProgram);
				if (!lastCompletedDate.equals(getDateString())) {
					editor.putString("lastCompletedDate_ab", getDateString());
					editor.putInt("totalPerformedNumberofDays_ab", totalPerformedNumberofDays + 1);
				}
				editor.commit();
				
				new Handler().postDelayed(new Runnable() {
			                @Override
			                public void run() {
			                }
			            }, 7000);

				
			}
		}

	}

	/**
	 * Pushes the strings last built by updateTimer; Stop calls it to show the time at which the
	 * run stopped.
	 */
	private void displayTime() {
		sessionNum.setText(String.valueOf(lap));
		sessionRemainingTime.setText(leftMinsinLap + ":" + leftSecsinLapString);
		totalTimeRem.setText(remainingMinutes + ":" + leftSeconds);
		totalElapsedTime.setText(minutes + ":" + seconds);
	}
	
	/**
	 * Local date as yyyyMMdd, compared with the stored completion date so that completions on a
	 * date already stored do not add another day.
	 */
	private String getDateString() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	    Date date = new Date();
	    return dateFormat.format(date);
	}
	
	/**
	 * Loads the saved state; onCreateView and Reset call it. lastCompletedProgram decides the next
	 * program, and the counters read here are the base for the +1 writes at the end of a run.
	 */
	public void getAllPreferences() {
		userName = getPrefs.getString("prefUserName", "NULL");
		LoginUserPassword = getPrefs.getString("LoginUserPassword", "NULL");
		keepSignedIn = getPrefs.getBoolean("keepSignedIn", true);
		LoginCorrect = getPrefs.getBoolean("LoginCorrect", false);
		soundOn = getPrefs.getBoolean("soundCheckBox", true);
		dayListOption = getPrefs.getBoolean("dayListOption", false);
		daysCompleted = getPrefs.getInt("daysCompleted_ab", 0);
		lastCompletedProgram = getPrefs.getInt("lastCompletedProgram_ab", 0);
		lastCompletedDate = getPrefs.getString("lastCompletedDate_ab", "NULL");
		numberOfCompletedPrograms = getPrefs.getInt("numberOfCompletedPrograms_ab", 0);
		totalPerformedNumberofDays = getPrefs.getInt("totalPerformedNumberofDays_ab", 0);
	}

}
