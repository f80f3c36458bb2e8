/*
 * Stand-in for Google Play Services' ad banner, which is not served here: a plain empty view that
 * the timer layouts inflate. loadAd does nothing: no ad is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
