/*
 * Drives SignInActivity under Robolectric against the Backend class, which each test seeds through
 * TestSupport.post with CREATE and SAVE before typing a name and password and pressing submit or
 * create. The sign-in's network work runs on real background threads, so its outcome is awaited
 * with waitFor, which polls either for the activity to finish or for the status text. The checks
 * then read the default SharedPreferences and the next started activity. Paths decided from empty
 * fields or stored preferences alone are asserted right after the click or the setup, with no
 * waiting.
 */
package com.ixrotra.airbath1;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.ixrotra.airbath1.TestSupport.CREATE;
import static com.ixrotra.airbath1.TestSupport.SAVE;
import static com.ixrotra.airbath1.TestSupport.SIGN_IN;
import static com.ixrotra.airbath1.TestSupport.post;
import static com.ixrotra.airbath1.TestSupport.prefs;
import static com.ixrotra.airbath1.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign in and create account (SignInActivity), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * The activity under test, replaced by open or by a direct build in each test; status and
	 * assertMainOpened read from whichever is current.
	 */
	private SignInActivity activity;

	@Before
	public void setUp() {
		// start is called before reset in every test, and each test then posts whatever accounts
		// it needs itself, so no test depends on another's data.
		Backend.start();
		Backend.reset();
	}

	private void open(String name, String password) {
		// Builds and shows a fresh SignInActivity before typing into its two fields, so the typed
		// values are only read when a test presses a button.
		activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.ed_login_email)).setText(name);
		((EditText) activity.findViewById(R.id.ed_login_password)).setText(password);
	}

	private String status() {
		// The status line is what waitFor polls for the outcome of a failed submit or create.
		return ((TextView) activity.findViewById(R.id.sign_in_status)).getText().toString();
	}

	private void assertMainOpened() throws InterruptedException {
		// Finishing is the success signal the tests poll for; only after it is the started
		// activity read from the shadow and required to be MainActivity.
		waitFor(() -> activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void goodPasswordStoresTheServersSettingsAndOpensMain() throws Exception {
		// Account ann is created and then given saved server settings (sound off, seven days done,
		// a last-completed date), so the sign-in has values to copy into preferences.
		post(CREATE, "userId", "ann", "password", "pw1");
		post(SAVE, "userId", "ann", "password", "pw1", "soundCheckBox", "false", "daysCompleted_ab", "7",
				"lastCompletedDate_ab", "Mon Jan 05 2026");
		open("ann", "pw1");
		activity.findViewById(R.id.bSubmit).performClick();
		assertMainOpened();
		SharedPreferences prefs = prefs();
		// Name and password are kept locally, and each saved server setting arrives under the same
		// key with its value and type intact.
		assertEquals("ann", prefs.getString("prefUserName", null));
		assertEquals("pw1", prefs.getString("LoginUserPassword", null));
		assertFalse(prefs.getBoolean("soundCheckBox", true));
		assertEquals(7, prefs.getInt("daysCompleted_ab", 0));
		assertEquals("Mon Jan 05 2026", prefs.getString("lastCompletedDate_ab", null));
		// the server's "NULL" date is stored as the app's words for it
		assertEquals("Not yet performed", prefs.getString("lastCompletedDate_ch", null));
		assertEquals("the password goes over TLS only", List.of(), Backend.passwordsInTheClear());
	}

	@Test
	public void wrongPasswordShowsSorryTryAgain() throws Exception {
		post(CREATE, "userId", "ann", "password", "pw1");
		open("ann", "wrong");
		activity.findViewById(R.id.bSubmit).performClick();
		// The status is matched by prefix because more text may follow the sorry text; a failed
		// sign-in shows the create button, starts nothing and stores no name.
		waitFor(() -> status().startsWith(activity.getString(R.string.sorry_try_again)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCreateNewUser).getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(prefs().getString("prefUserName", null));
	}

	@Test
	public void emptyFieldShowsPleaseEnterSomething() {
		// Only the password is empty here, and that is enough for the toast; the check happens on
		// the click itself, so no waitFor is needed.
		open("ann", "");
		activity.findViewById(R.id.bSubmit).performClick();
		assertEquals(activity.getString(R.string.please_enter_something), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void newNameCreatesTheAccountWithDefaultsAndOpensMain() throws Exception {
		// No account bea exists, so create is pressed rather than submit.
		open("bea", "pw2");
		activity.findViewById(R.id.btnCreateNewUser).performClick();
		assertMainOpened();
		SharedPreferences prefs = prefs();
		assertEquals("bea", prefs.getString("prefUserName", null));
		assertEquals("pw2", prefs.getString("LoginUserPassword", null));
		// A new account starts kept signed in, with the default image flag and zero days; the -1
		// fallback shows that the zero was really written.
		assertTrue(prefs.getBoolean("keepSignedIn", false));
		assertTrue(prefs.getBoolean("default_image", false));
		assertEquals(0, prefs.getInt("daysCompleted_ab", -1));
		// After this creation the server answers a sign-in for bea with something other than
		// "700", the answer takenNameShowsTryAnotherUsername gets for a password its account was
		// never created with.
		assertNotEquals("700", post(SIGN_IN, "userId", "bea", "password", "pw2"));
		assertEquals("the password goes over TLS only", List.of(), Backend.passwordsInTheClear());
	}

	@Test
	public void takenNameShowsTryAnotherUsername() throws Exception {
		post(CREATE, "userId", "ann", "password", "pw1");
		open("ann", "other");
		activity.findViewById(R.id.btnCreateNewUser).performClick();
		waitFor(() -> status().startsWith(activity.getString(R.string.try_another_username)));
		// The status ends with the taken name followed by the is_taken text, for example "ann "
		// plus is_taken.
		assertTrue(status().endsWith("ann " + activity.getString(R.string.is_taken)));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The second password still gets "700" from the server, so the refused create left ann's
		// account as it was.
		assertEquals("700", post(SIGN_IN, "userId", "ann", "password", "other"));
	}

	@Test
	public void keptSignInGreetsAndOpensMainAtOnce() {
		// Only the stored flag and name are set, with no account posted, so the greeting and the
		// start of MainActivity come from preferences alone, already during setup, with no
		// waitFor.
		prefs().edit().putBoolean("keepSignedIn", true).putString("prefUserName", "ann").commit();
		activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		assertEquals(activity.getString(R.string.welcome) + " ann", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startShowsTheSignInFormUnlessKeptWithAName() {
		// The text "NULL" in prefUserName does not count as a name, even with keepSignedIn set.
		prefs().edit().putBoolean("keepSignedIn", true).putString("prefUserName", "NULL").commit();
		activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bSubmit).getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A real name without keepSignedIn also shows the form; the second build reads the
		// preferences as changed here.
		prefs().edit().putBoolean("keepSignedIn", false).putString("prefUserName", "ann").commit();
		activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bSubmit).getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
