package com.ixrotra.airbath1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Dialog that shows Air Bath progress from the default shared preferences, lets the user pick the
 * program to run next, and reports that pick to the host activity on OK.
 */
public class StatFragment_AirBath extends DialogFragment {

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface StatsNoticeDialogListener {
		/**
		 * This interface is nested here, so a host must implement
		 * StatFragment_AirBath.StatsNoticeDialogListener itself, as the same-named interfaces in
		 * the other stat fragments are separate types. Their methods share signatures, so one host
		 * method can serve all of them, and program_type ("AirBath" here) tells the sources apart.
		 */
		public void onDialogPositiveClick(DialogFragment dialog, int selectedProgram, String program_type);
		public void onDialogNegativeClick(DialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	StatsNoticeDialogListener mListener= null;

	// Override the Fragment.onAttach() method to instantiate the StatsNoticeDialogListener
	@Override
	public void onAttach(Activity activity) {
		// A failed cast is rethrown at attach time, so the dialog never opens against a host that
		// could not receive the button clicks.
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

	/**
	 * Holds the selected spinner item's text parsed as an int, not the spinner position. It stays
	 * 0 until the spinner reports a selection.
	 */
	int selectedProgram = 0;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View layout = inflater.inflate(R.layout.dialog_statistics, null);

		// Statistics are read from keys ending in _ab, but the chosen program is written under the
		// unsuffixed "currentProgram" key.
		SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		TextView tvDaysComplete = (TextView)layout.findViewById(R.id.tvDayCompleted30);
		TextView tvDaysComplete2 = (TextView)layout.findViewById(R.id.tv30daysdone);
		TextView tvDaysComplete3 = (TextView)layout.findViewById(R.id.tvDayCompleted30_1);

		LinearLayout comleted_30_days = (LinearLayout)layout.findViewById(R.id.layout30days);

		TextView tvLastCompletedProgram = (TextView)layout.findViewById(R.id.lastcompletedprogram);
		TextView tvLastCompletedDate = (TextView)layout.findViewById(R.id.tvlastperformeddate);
		TextView tvNumberofCompletePrograms = (TextView)layout.findViewById(R.id.tvnumberOfCompletedPrograms);
		TextView tvTotalNumbofDaysCompleted = (TextView)layout.findViewById(R.id.tvTotalNumbofDaysCompleted);
		Spinner total_laps_spinner = (Spinner)layout.findViewById(R.id.cnhspinner_airbath);

		try{
			ArrayAdapter<String> adapter;
			// dayListOption picks which day list backs the spinner. The position restored below
			// indexes into whichever list is chosen.
			if (getPrefs.getBoolean("dayListOption", false)){
				adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.spinner_item,	getResources().getStringArray(R.array.day7only_array ));

			}else{
				adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.spinner_item,	getResources().getStringArray(R.array.day_array ));
			}
			adapter.setDropDownViewResource(R.layout.spinner_tet_layout);
			total_laps_spinner.setAdapter(adapter);
		}catch(Exception e){
			// On failure the exception text is shown, the spinner is left without an adapter, and
			// the rest of the dialog still builds.
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
		}

		// The completed 30-day sets follow from the total days, so opening the dialog again at the
		// same mark stores the same count.
		int count_30_day_sets = getPrefs.getInt("totalPerformedNumberofDays_ab", 0) / 30;
		int lastCompletedProgram = getPrefs.getInt("lastCompletedProgram_ab", 0);
		String lastCompletedDate = getPrefs.getString("lastCompletedDate_ab", "None");

		String numberOfCompletedPrograms = String.valueOf(getPrefs.getInt("numberOfCompletedPrograms_ab", 0));
		String totalPerformedNumberofDays = String.valueOf(getPrefs.getInt("totalPerformedNumberofDays_ab", 0));

		SharedPreferences.Editor editor = getPrefs.edit();
		// Seeds currentProgram with the last completed program. The spinner listener overwrites it
		// whenever a selection is reported.
		editor.putInt("currentProgram", lastCompletedProgram);
		editor.commit();

		// This is true only for a positive multiple of 30, such as 30 or 60 total days. A total of
		// 0 is excluded because 0 % 30 is also 0.
		if (getPrefs.getInt("totalPerformedNumberofDays_ab", 0) % 30==0 && getPrefs.getInt("totalPerformedNumberofDays_ab", 0) != 0 ){

			// The 30-day banner and its three texts show only on a 30-day mark.
			comleted_30_days.setVisibility(View.VISIBLE);

			tvDaysComplete.setVisibility(View.VISIBLE);
			tvDaysComplete2.setVisibility(View.VISIBLE);
			tvDaysComplete3.setVisibility(View.VISIBLE);

			total_laps_spinner.setSelection(Math.min(lastCompletedProgram, 6));
			editor.putInt("daysCompleted_ab", count_30_day_sets);
			editor.commit();

		}else{

			// INVISIBLE hides the banner but keeps its space in the layout.
			comleted_30_days.setVisibility(View.INVISIBLE);

			tvDaysComplete.setVisibility(View.INVISIBLE);
			tvDaysComplete2.setVisibility(View.INVISIBLE);
			tvDaysComplete3.setVisibility(View.INVISIBLE);

			// Positions 0 to 6 are used as they are. A larger stored program, such as 9, falls
			// back to position 6.
			if (lastCompletedProgram < 7){
				total_laps_spinner.setSelection(lastCompletedProgram);
			}else{
				total_laps_spinner.setSelection(6);
			}
		}

		tvLastCompletedProgram.setText(String.valueOf(lastCompletedProgram));


		// A stored date is expected as yyyyMMdd; anything shorter means no date yet
		if (lastCompletedDate.equals("No last completed date") || lastCompletedDate.equals("Not yet performed") || lastCompletedDate.length() < 8){
			// This is shown when no usable date is stored, including the default "None", which is
			// shorter than eight characters.
			tvLastCompletedDate.setText("00.00.00");
		}else{
			String year = lastCompletedDate.substring(0, 4);
			String month = lastCompletedDate.substring(4, 6);
			String day = lastCompletedDate.substring(6, 8);
			// Reorders yyyyMMdd into MM.dd.yyyy by taking characters 4-5, then 6-7, then 0-3.
			tvLastCompletedDate.setText(month + "." + day + "." + year);
		}

		tvNumberofCompletePrograms.setText(numberOfCompletedPrograms);
		tvTotalNumbofDaysCompleted.setText(totalPerformedNumberofDays);

		total_laps_spinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Every entry in both day arrays must be integer text, or parseInt throws
						// here. A Spinner also reports its initial selection once laid out, so
						// this runs without user input too.
						selectedProgram = Integer.parseInt(parent.getItemAtPosition(position).toString());

						SharedPreferences.Editor editor = getPrefs.edit();
						editor.putInt("currentProgram", selectedProgram);
						editor.commit();
					}

					public void onNothingSelected(AdapterView<?> parent) {
						// Do Nothing
					}
				});


		builder.setView(layout);
		builder.setMessage(R.string.dialog_progress)
		.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			// Passes the parsed item value rather than the spinner position, tagged "AirBath".
			public void onClick(DialogInterface dialog, int id) {
				// Send the positive button event back to the host activity
				mListener.onDialogPositiveClick(StatFragment_AirBath.this, selectedProgram, "AirBath");
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send the negative button event back to the host activity
				mListener.onDialogNegativeClick(StatFragment_AirBath.this);
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}	

}
