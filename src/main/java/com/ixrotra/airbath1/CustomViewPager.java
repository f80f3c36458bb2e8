/*
 * Wraps ViewPager so that swiping can be switched off. While swipeable is false, both touch hooks
 * return false and the current page stays put. setCurrentItem is not overridden, so code can still
 * change the page.
 */
package com.ixrotra.airbath1;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The main screen's pager. MainActivity locks it while a timer runs: then it ignores swipes.
 */
public class CustomViewPager extends ViewPager {
	private boolean swipeable = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}

	public boolean getSwipeable() {
		return swipeable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The && short-circuits, so a locked pager never passes the event to ViewPager. No drag
		// state ever starts, and the touch falls through to the views below.
		return swipeable && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return swipeable && super.onTouchEvent(event);
	}
}
