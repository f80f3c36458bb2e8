/*
 * An empty dialog fragment whose nested listener interface declares no methods.
 */
package com.ixrotra.airbath1;

import android.support.v4.app.DialogFragment;

/**
 * MainActivity implements its listener; nothing shows this dialog or calls into it.
 */
public class VolumeFragment extends DialogFragment {

	public interface StatsNoticeDialogListener {
	}
}
