package com.ixrotra.airbath1;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.ixrotra.airbath1.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private SignInActivity activity;

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
		activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
	}

	private void type(String name, String password) {
		((EditText) activity.findViewById(R.id.ed_login_email)).setText(name);
		((EditText) activity.findViewById(R.id.ed_login_password)).setText(password);
	}

	@Test
	public void createThenSignInStoresTheServersSettingsAndOpensMain() throws Exception {
		type("ann", "pw1");
		activity.findViewById(R.id.btnCreateNewUser).performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("ann", prefs.getString("prefUserName", null));
	}

	@Test
	public void wrongPasswordShowsSorry() throws Exception {
		type("nobody", "x");
		activity.findViewById(R.id.bSubmit).performClick();
		TextView status = activity.findViewById(R.id.sign_in_status);
		waitFor(() -> status.getText().toString().startsWith(activity.getString(R.string.sorry_try_again)));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
