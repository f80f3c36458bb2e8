/*
 * Supplies the three exercise pages to the main pager: position 0 is air bath, 1 cold and hot, and
 * 2 jump rope, matching the tab order and the page tags MainActivity looks up.
 */
package com.ixrotra.airbath1;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {
	final int PAGE_COUNT = 3;
	
	public MainFragmentPagerAdapter(FragmentManager fm){
		super(fm);
	}
	@Override
	public Fragment getItem(int position) {
		// A position outside 0 to 2 returns null; getCount keeps the pager inside that range.
		Fragment fragment = null;
		switch (position){
			case 0:
				fragment = new FragmentAirBath();
				break;
			case 1:
				fragment = new FragmentColdnHot();
				break;
			case 2:
				fragment = new FragmentJumpRope();
				break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

}
