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
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Dialog that shows progress stored under the _ch keys, lets the user pick an entry of laps_array,
 * and reports that pick to the host activity on OK.
 */
public class StatFragment_ColdnHot extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface StatsNoticeDialogListener {
        /**
         * This nested interface is a separate type from the same-named ones in the other stat
         * fragments, so a host must implement this one. Since the signatures match, one host
         * method can serve all of them, and program_type ("CnH" here) tells the sources apart.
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
        View layout = inflater.inflate(R.layout.dialog_stats_cnh, null);

        // Statistics are read from keys ending in _ch, while the chosen program is written to
        // "currentProgram_cnh".
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        TextView tvLastCompletedProgram = (TextView)layout.findViewById(R.id.lastcompletedprogram_ch);
        TextView tvLastCompletedDate = (TextView)layout.findViewById(R.id.tvlastperformeddate_ch);
        TextView tvNumberofCompletePrograms = (TextView)layout.findViewById(R.id.tvnumberOfCompletedPrograms_ch);
        TextView tvTotalNumbofDaysCompleted = (TextView)layout.findViewById(R.id.tvTotalNumbofDaysCompleted_ch);
        Spinner total_laps_spinner = (Spinner)layout.findViewById(R.id.cnhspinner);

        // This adapter is built without a try block, so a failure here propagates out of
        // onCreateDialog.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.laps_array));
        adapter.setDropDownViewResource(R.layout.spinner_tet_layout);
        total_laps_spinner.setAdapter(adapter);

        String numberOfCompletedDays = String.valueOf(getPrefs.getInt("daysCompleted_ch", 0));
        int lastCompletedProgram = getPrefs.getInt("lastCompletedProgram_ch", 0);
        String lastCompletedDate = getPrefs.getString("lastCompletedDate_ch", "None");

        String numberOfCompletedPrograms = String.valueOf(getPrefs.getInt("numberOfCompletedPrograms_ch", 0));
        String totalPerformedNumberofDays = String.valueOf(getPrefs.getInt("totalPerformedNumberofDays_ch", 0));


        SharedPreferences.Editor editor = getPrefs.edit();
        // Seeds currentProgram_cnh with the last completed program. The spinner listener
        // overwrites it whenever a selection is reported.
        editor.putInt("currentProgram_cnh", lastCompletedProgram);
        editor.commit();

        // Positions 0 to 2 are used as they are. A stored program of 3 or more, such as 5, falls
        // back to position 2.
        if(lastCompletedProgram <3) {
            total_laps_spinner.setSelection(lastCompletedProgram);
        }
        else {
            total_laps_spinner.setSelection(2);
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
                        // Every entry in laps_array must be integer text, or parseInt throws here.
                        // A Spinner also reports its initial selection once laid out, so this runs
                        // without user input too.
                        selectedProgram = Integer.parseInt(parent.getItemAtPosition(position).toString());

                        SharedPreferences.Editor editor = getPrefs.edit();
                        editor.putInt("currentProgram_cnh", selectedProgram);
                        editor.commit();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do Nothing
                    }
                });


        builder.setView(layout);
        builder.setMessage(R.string.dialog_progress)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    // Passes the parsed item value rather than the spinner position, tagged "CnH".
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onDialogPositiveClick(StatFragment_ColdnHot.this, selectedProgram, "CnH");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        mListener.onDialogNegativeClick(StatFragment_ColdnHot.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
