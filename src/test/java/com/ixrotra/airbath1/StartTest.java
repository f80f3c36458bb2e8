/*
 * Checks the app's entry point: the launch intent from the package manager names SignInActivity,
 * which, built from that intent, shows its submit button and name field, while a separately built
 * MainActivity has three action-bar tabs matching three pager pages.
 */
package com.ixrotra.airbath1;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSignInAndMainOpensWithThreeTabs() {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent is resolved from the manifest's launcher entry, so this check fails if
		// another activity takes that role.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(SignInActivity.class.getName(), launcher.getComponent().getClassName());
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, launcher).setup().get();
		assertEquals(View.VISIBLE, signIn.findViewById(R.id.bSubmit).getVisibility());
		assertEquals(View.VISIBLE, signIn.findViewById(R.id.ed_login_email).getVisibility());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(3, main.getSupportActionBar().getTabCount());
		// mViewPager is read directly; the tab count and the page count must both be three.
		assertEquals(3, main.mViewPager.getAdapter().getCount());
	}
}
