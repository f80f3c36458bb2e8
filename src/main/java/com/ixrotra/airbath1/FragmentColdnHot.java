/*
 * Runs a cold-and-hot water bath timer: each lap is one cold minute and one warm minute, and a
 * final cold minute ends the session, so a session lasts 2×laps+1 minutes. Start posts the
 * startTimer runnable, which every 100 ms measures elapsed time and passes it to updateTimer.
 * updateTimer calls timeHandler to pick the phase from whole elapsed seconds, and musicHandler
 * rings the phase bell and swaps the label and image on each phase change. Stop removes the
 * runnable and releases the players, Reset rebuilds the initial state, and passing the end rings a
 * final bell and records the completion in shared preferences.
 */
package com.ixrotra.airbath1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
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

public class FragmentColdnHot extends Fragment implements View.OnClickListener {

	private String minutes, seconds, remainingMinutes, leftSeconds;
	private long mins, secs, leftSecs, elapsedTime, startTime;
	/**
	 * Seconds covered by finished phases, rebuilt from lap on every tick so the phase bar counts
	 * seconds into the current minute.
	 */
	private long elapsedSecsUntilPreviouslap = 0;
	/**
	 * Timer period in milliseconds; at 100 ms each whole second is seen by about ten ticks.
	 */
	private final int REFRESH_RATE = 100;
	/**
	 * Laps for this session; total time in seconds is laps*120+60, so 3 laps give 420 s.
	 */
	int total_laps_ch;
	TextView coldOrHot, totalTimeRem;
	Button start, stop, reset, selector;
	/**
	 * Current phase number from 1, set by timeHandler; previousLap holds the last phase whose bell
	 * rang, and lap > previousLap marks a phase change.
	 */
	private int lap = 1;
	private int previousLap = 0;
	ProgressBar pb_cnh, pb_cnh_total;
	ImageView img_cold_hot;
	String TIME_DEFAULT = "00:00";
	boolean startPressed;
	/**
	 * True while no timer runs; it starts true, so the first Start resumes from elapsedTime, which
	 * is 0 after initializeVars.
	 */
	private boolean stopped = true;
	MediaPlayer mOpen, mClose, mSignal, mDone;
	/**
	 * Keeps the end bell to a single play, since the finished branch of updateTimer runs on every
	 * later tick.
	 */
	private boolean done_Played = false;
	boolean mIsLargeLayout;
	/**
	 * Lap count used once the stored last program is 2 or more.
	 */
	final int DEFAULT_NUM_LAPS = 3;
	CnHSwipeListener cnHSwipeListener;

	SharedPreferences getPrefs;

	MediaPlayer mPlayer1, mPlayer2;
	BroadcastReceiver mReceiver;
	protected PowerManager.WakeLock mWakeLock;
	private String prefUserName;
	private String LoginUserPassword;
	private boolean keepSignedIn;
	private boolean dayListOption;
	private boolean soundCheckBox;
	private boolean LoginCorrect;
	private String lastCompletedDate;
	int lastCompletedProgram, numberOfCompletedPrograms, totalPerformedNumberofDays, daysCompleted;
	private String userName;

	/**
	 * The host gets the positive call with tag "CnH" on each Start and the negative call on each
	 * Stop.
	 */
	public interface CnHSwipeListener{
		void onDialogPositiveClick(String tag);
		void onDialogNegativeClick();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		getAllPreferences();
		
		// Picks one lap more than the stored last program, capped at the default: stored 0 gives 1
		// lap, 1 gives 2, and 2 or more gives 3.
		if (lastCompletedProgram <2){
			setTotalLaps(lastCompletedProgram +1);
		}else{
			setTotalLaps(DEFAULT_NUM_LAPS);
		}
		 

		return inflater.inflate(R.layout.coldnhotshower, null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that container activity implement the callback interface
		try {
			// The cast fails at attach time, so a host without the interface never reaches Start
			// or Stop.
			cnHSwipeListener = (CnHSwipeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement CnHSwipeListener");
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// The view exists only after onCreateView returns, so view lookups happen here rather than
		// at creation.
		AdView adView2 =(AdView) getView().findViewById(R.id.adView2);
        AdRequest adRequest2 = new AdRequest.Builder().build();
        adView2.loadAd(adRequest2);
		
		// Keeps the screen from sleeping while timing; released in onStop.
		mWakeLock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
						"My Tag");
		mWakeLock.acquire();

		// Runs on every onStart, so returning to the fragment rebinds the views and resets the
		// displays.
		initializeVars();

	}
	
	
	public void showDialog() {
		// Create an instance of the dialog fragment and show it
		FragmentManager fragmentManager= getFragmentManager();
		StatFragment_ColdnHot statFragment_ColdnHot = new StatFragment_ColdnHot();
		statFragment_ColdnHot.show(fragmentManager,"ColdnHot");
	}

	// method to set total laps
	public void setTotalLaps(int laps) {
		total_laps_ch = laps;
	}

	public void setTotalTimeTextBox() {
		
		// Shows the total as minutes 2*laps+1 with a leading 0 and no seconds, e.g. 3 laps give
		// "07:00".
		totalTimeRem.setText("0"+((total_laps_ch * 2) + 1) + ":" + "00");
		selector.setText(String.valueOf(total_laps_ch));
	}

	private void initializeVars() {
		
		// A session that still ticks, finished or not, keeps its counters, its bell flag and its
		// start, so that its Stop offers Reset.
		if (stopped) {
			getAllPreferences();
			done_Played = false;
			elapsedTime = 0;
			startPressed = false;
		}
		// initialize buttons
		start = (Button) getView().findViewById(R.id.bchStart);
		stop = (Button) getView().findViewById(R.id.bchStop);
		reset = (Button) getView().findViewById(R.id.bchReset);
		selector = (Button) getView().findViewById(R.id.bchSelector);
		// This text is replaced by total_laps_ch when setTotalTimeTextBox runs at the end of this
		// method.
		selector.setText(String.valueOf(lastCompletedProgram));
		coldOrHot = (TextView) getView().findViewById(R.id.tvcoldOrHot);
		totalTimeRem = (TextView) getView().findViewById(R.id.tvcoldOrHotToTimeRemaining);
		img_cold_hot = (ImageView) getView().findViewById(R.id.img_cold_hot);
		img_cold_hot.setImageResource(R.drawable.coldwater);
		
		pb_cnh = (ProgressBar) getView().findViewById(R.id.pb_cnh);
		pb_cnh_total = (ProgressBar) getView().findViewById(R.id.pb_cnh_total);
		totalTimeRem.setText(TIME_DEFAULT);
		// set on click listeners
		start.setOnClickListener(this);
		stop.setOnClickListener(this);
		reset.setOnClickListener(this);
		selector.setOnClickListener(this);

		// set visibilty of buttons
		stop.setVisibility(View.INVISIBLE);
		reset.setVisibility(View.INVISIBLE);

		// set initial time strings
		minutes = "00";
		seconds = "00";
		remainingMinutes = "00";
		leftSeconds = "00";
		
		pb_cnh.setProgress(0);
		// The phase bar spans one 60 s phase, and the total bar spans the whole session in
		// seconds.
		pb_cnh.setMax(60);
		pb_cnh_total.setProgress(0);
		pb_cnh_total.setMax(getTotalTimeinSecs());
		setTotalTimeTextBox();

	}

	private void resetVarstoBeginning()
	{   totalTimeRem.setVisibility(View.VISIBLE);
		coldOrHot.setTextSize(60);
		coldOrHot.setText(R.string.cold);
		elapsedTime = 0;
		done_Played = false;
		lap = 1;
		previousLap = 0;
		startPressed = false;

		minutes = "00";
		seconds = "00";
		remainingMinutes = "00";
		leftSeconds = "00";
		totalTimeRem.setText(TIME_DEFAULT);
		getAllPreferences();
		// Passes the current count back, so Reset keeps the chosen laps; the preference reload
		// refreshes the counters used when a session completes.
		setTotalLaps(total_laps_ch);
		pb_cnh.setProgress(0);
		pb_cnh.setMax(60);
		pb_cnh_total.setProgress(0);
		pb_cnh_total.setMax(getTotalTimeinSecs());
		setTotalTimeTextBox();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bchStart:
			// New players are created on each Start, because Stop releases them.
			setUpMusic();
			stop.setVisibility(View.VISIBLE);
			start.setVisibility(View.INVISIBLE);
			// After a Stop, startTime is moved back by elapsedTime so the clock resumes; e.g.
			// 95000 ms elapsed makes the next tick read about 95 s.
			if (stopped) {
				startTime = System.currentTimeMillis() - elapsedTime;
			} else { 
				startTime = System.currentTimeMillis();
			}
			startPressed = true;
			stopped = false;
			// A delay of 0 runs the first tick on the next loop pass instead of after
			// REFRESH_RATE.
			mHandler.postDelayed(startTimer, 0);
			cnHSwipeListener.onDialogPositiveClick("CnH");
			break;

		case R.id.bchStop:
			stop.setVisibility(View.INVISIBLE);
			// Reset appears only if a session was started; Start stays hidden until Reset shows it
			// again.
			if (startPressed)
				reset.setVisibility(View.VISIBLE);
			// Runs while stopped is still false, because thisDestroy frees the players only in
			// that state.
			thisDestroy();
			stopped = true;
			// Leaves the last computed remaining time on screen.
			displayTime();
			mHandler.removeCallbacks(startTimer);
			cnHSwipeListener.onDialogNegativeClick();
			break;

		case R.id.bchReset:
			 
			stop.setVisibility(View.INVISIBLE);
			start.setVisibility(View.VISIBLE);
			// No break follows, so Reset falls through and also opens the lap selector dialog.
			resetVarstoBeginning();
		case R.id.bchSelector:
			showDialog();
			
			
			break;

		}

	}

	private void setUpMusic() {
		mOpen = MediaPlayer.create(getActivity(), R.raw.desk_bell_times_2);
		mClose = MediaPlayer.create(getActivity(), R.raw.desk_bell_times_2);
		mDone = MediaPlayer.create(getActivity(), R.raw.bell_japanese_temple_times_2);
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

	@Override
	public void onResume() {

		// Both branches do the same thing: Stop is shown only while the timer runs.
		if (!ScreenReceiver.wasScreenOn) {
			// Screen is on but not unlocked
			stop.setVisibility(stopped ? View.INVISIBLE : View.VISIBLE);
		} else {
			// Screen is on and unlocked
			stop.setVisibility(stopped ? View.INVISIBLE : View.VISIBLE);
		} // end !wasScreenOn

		super.onResume();
	}

	@Override
	public void onStop() {
		// Releases the lock acquired in onStart, so each start and stop pair holds exactly one
		// lock.
		mWakeLock.release();
		super.onStop();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	private void thisDestroy() {
		// Players exist only between Start and Stop, so they are released only when a timer was
		// running, and nulling the fields drops the references to freed players.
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
			mDone = null;
			mSignal = null;
		}
		stopped = true;
	}

	@Override
	public void onDestroy() {
		// Removing the runnable first keeps later ticks from touching released players or a
		// destroyed view.
		mHandler.removeCallbacks(startTimer);
		thisDestroy();
		super.onDestroy();
		
	}

	private void timeHandler() {
		boolean open = true;
		boolean close = false;
		// Branches cover elapsed minutes 0 to 6 only, that is, up to 3 laps. Odd phases are cold
		// and even phases warm. A tick at 0 s matches no branch, so the first cold bell waits
		// until 1 s has elapsed. A tick at exactly the end starts no next phase.
		if (elapsedTime / 1000 < getTotalTimeinSecs()) {
			long totalElaspedSecs = (elapsedTime / 1000);

			if ((totalElaspedSecs > 0) && (totalElaspedSecs < 60)) {
				lap = 1;
				musicHandler(open);

				// The == test is on whole seconds, so it holds on every tick within that second,
				// e.g. from 50.0 to 50.9 s in lap 1.
				if (totalElaspedSecs == (60 - 10))
					mSignal.start();
			} else if ((totalElaspedSecs >= 60) && (totalElaspedSecs < 120)) {
				lap = 2;
				musicHandler(close);
				if (totalElaspedSecs == ((60 * 2) - 10))
					mSignal.start();
			} else if ((totalElaspedSecs >= 120) && (totalElaspedSecs < 180)) {
				lap = 3;
				musicHandler(open);
				if (totalElaspedSecs == ((60 * 3) - 10))
					mSignal.start();
			} else if ((totalElaspedSecs >= 180) && (totalElaspedSecs < 240)) {
				lap = 4;
				musicHandler(close);
				if (totalElaspedSecs == ((60 * 4) - 10))
					mSignal.start();
			} else if ((totalElaspedSecs >= 240) && (totalElaspedSecs < 300)) {
				lap = 5;
				musicHandler(open);
				if (totalElaspedSecs == ((60 * 5) - 10))
					mSignal.start();
			} else if ((totalElaspedSecs >= 300) && (totalElaspedSecs < 360)) {
				lap = 6;
				musicHandler(close);
				if (totalElaspedSecs == ((60 * 6) - 10))
					mSignal.start();
			} else if ((totalElaspedSecs >= 360) && (totalElaspedSecs < 420)) {
				lap = 7;
				musicHandler(open);
				if (totalElaspedSecs == ((60 * 7) - 10))
					mSignal.start();
			}
		}
	}

	private int getTotalTimeinSecs() {
		// E.g. 1 lap gives 180 s and 3 laps give 420 s: two minutes per lap plus a final cold
		// minute.
		return (((total_laps_ch * 2) * 60) + 60);
	}

	private void musicHandler(boolean open) {
			// Ticks after Stop change nothing.
			if(!stopped){	
			if (!open) {
			
				coldOrHot.setTextColor(getResources().getColor(R.color.warm));
				coldOrHot.setText(R.string.warm);
				img_cold_hot.setImageResource(R.drawable.warmwater);
				// Label, colour and image are set on every tick, but the bell and the phase-bar
				// restart happen once per phase; previousLap starting at 0 lets lap 1 ring.
				if (lap > previousLap) {
					// Rewinding the other bell lets its next start play from the beginning.
					if (mOpen.isPlaying()) {
						mOpen.pause();
						mOpen.seekTo(0);
					}
					mClose.start();
					previousLap = lap;
					pb_cnh.setProgress(0);
					pb_cnh.setMax(60);

				} 
			} else if (open) {

				coldOrHot.setTextColor(getResources().getColor(R.color.cold));
				coldOrHot.setText(R.string.cold);
				img_cold_hot.setImageResource(R.drawable.coldwater);
				if (lap > previousLap) {
					if (mClose.isPlaying()) {
						mClose.pause();
						mClose.seekTo(0);
					}
					mOpen.start();
					previousLap = lap;
					pb_cnh.setProgress(0);
					pb_cnh.setMax(60);

				} 
			}
			 }
	}

	private void updateTimer(float time) {
		// Uses <=, so the tick at exactly the total still shows 00:00 here; only later ticks reach
		// the finished branch.
		if (((time / 1000) <= getTotalTimeinSecs())) {
			elapsedSecsUntilPreviouslap = 0;
			secs = (long) (time / 1000);
			mins = (long) ((time / 1000) / 60);
			timeHandler();
			// Adds 60 per finished phase, so at 135 s in lap 3 the offset is 120 and the phase bar
			// shows 15.
			for (int t = 0; t < lap - 1; t++) {
				elapsedSecsUntilPreviouslap = elapsedSecsUntilPreviouslap + 60;
			}

			pb_cnh.setProgress((int) (secs - elapsedSecsUntilPreviouslap));
			// Reads the field elapsedTime, which startTimer set to the same value as time.
			pb_cnh_total.setProgress((int) (elapsedTime / 1000));
			startPressed = true;
			// The int cast drops the fraction. At 180.05 s of 420, rMins = 239.95/60 → 3 and
			// leftSecs = 240%60 = 0, so the bump below gives "04:00". At 135.4 s, the display is
			// 04:45. At 180.0 s nothing is truncated, so there is no bump.
			int rMins = (int) (((getTotalTimeinSecs() - (time / 1000))) / 60);
			leftSecs = (getTotalTimeinSecs() - secs) % 60;

			if (leftSecs == 0 && time % 1000 != 0)
				rMins = rMins + 1;
			// Pads to two digits: 5 becomes "05" and 0 becomes "00"; minutes below are padded the
			// same way.
			leftSeconds = String.valueOf(leftSecs);
			if (leftSecs == 0)
				leftSeconds = "00";
			if ((leftSecs < 10) && (leftSecs > 0))
				leftSeconds = "0" + leftSeconds;

			remainingMinutes = String.valueOf(rMins);
			if (rMins == 0)
				remainingMinutes = "00";
			if ((rMins < 10) && (rMins > 0))
				remainingMinutes = "0" + remainingMinutes;

			displayTime();
		} else {
			// This branch repeats on every tick after the end, because the runnable keeps
			// reposting.
			if (!stopped) {
				if (!done_Played)
					mDone.start();
				done_Played = true;

				coldOrHot.setGravity(Gravity.CENTER);
				coldOrHot.setTextSize(20);
				coldOrHot.setText(R.string.today_over);
				remainingMinutes = "00";
				leftSeconds = "00";
				totalTimeRem.setText(TIME_DEFAULT);
				  SharedPreferences.Editor editor =  getPrefs.edit();	  
						// The fields loaded by getAllPreferences are not updated here, so repeated
						// ticks write the same count+1 and day total+1 rather than raising them
						// again.
						editor.putInt("numberOfCompletedPrograms_ch", numberOfCompletedPrograms+1);
					  		
					      
					      editor.putInt("lastCompletedProgram_ch", total_laps_ch);
					      // Counts a new day only when the stored date differs from today; the
					      // default "NULL" never matches a date, so the first completion counts a
					      // day.
					      if (!lastCompletedDate.equals(getDateString())){
					      	editor.putString("lastCompletedDate_ch", getDateString()) ;
					      	editor.putInt("totalPerformedNumberofDays_ch", totalPerformedNumberofDays+1);
					      	
					      }
					      
					      editor.commit();
				
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						
					}}, 7000);
			}
		}

	}

	private String getDateString(){
	    SimpleDateFormat simpDate;

	    // Formats in the default time zone, so the day changes at the device's local midnight.
	    simpDate = new SimpleDateFormat("yyyyMMdd");
	    Date dt = new Date();
	    return(simpDate.format(dt));
		
	}
		
		private void displayTime() {
		totalTimeRem.setText(remainingMinutes + ":" + leftSeconds);
	}

	// startTimer reposts itself every REFRESH_RATE milliseconds
	private Handler mHandler = new Handler();
	private Runnable startTimer = new Runnable() {
		public void run() {
			// Time is measured from startTime rather than counted per tick, so late handler runs
			// do not make the clock drift.
			elapsedTime = System.currentTimeMillis() - startTime;
			updateTimer(elapsedTime);
			// Reposts itself every REFRESH_RATE ms; only removeCallbacks in the Stop case or in
			// onDestroy ends the loop.
			mHandler.postDelayed(this, REFRESH_RATE);
		}
	};

	public void getAllPreferences() {
		     
        // Reloads every stored value, so the counters and the last program reflect an earlier
        // completion.
        getPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

         prefUserName=getPrefs.getString("prefUserName", "NULL");
		 LoginUserPassword=getPrefs.getString("LoginUserPassword", "NULL");
         // keepSignedIn defaults to true here.
         keepSignedIn = getPrefs.getBoolean("keepSignedIn", true);	 
      
         
         LoginCorrect = getPrefs.getBoolean("LoginCorrect", false);
         lastCompletedProgram = getPrefs.getInt("lastCompletedProgram_ch", 0);
         lastCompletedDate = getPrefs.getString("lastCompletedDate_ch", "NULL");
         numberOfCompletedPrograms = getPrefs.getInt("numberOfCompletedPrograms_ch", 0);
        totalPerformedNumberofDays = getPrefs.getInt("totalPerformedNumberofDays_ch", 0);
         
	}
	
 
}
