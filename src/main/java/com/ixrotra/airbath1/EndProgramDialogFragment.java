package com.ixrotra.airbath1;

import android.support.v4.app.DialogFragment;

/**
 * The type of a MainActivity field; nothing shows this dialog or calls into it.
 */
public class EndProgramDialogFragment extends DialogFragment {
}
