/*
 * Keeps the last screen-on or screen-off broadcast in a static flag, and other actions leave it
 * unchanged. The flag starts true, so a resume before any broadcast counts as screen on.
 */
package com.ixrotra.airbath1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MainActivity for SCREEN_ON and SCREEN_OFF; the timer fragments read wasScreenOn in
 * onResume.
 */
public class ScreenReceiver extends BroadcastReceiver {
	public static boolean wasScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			wasScreenOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			wasScreenOn = true;
		}
	}
}
