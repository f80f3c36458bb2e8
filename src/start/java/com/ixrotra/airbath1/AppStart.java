/*
 * Runs the app's launcher activity without a device. main runs the nested Launch test through
 * JUnit. That test starts the backend and gives Robolectric's media player the same duration for
 * every source. It then resolves the launcher activity from the package manager and takes it
 * through create, start and resume. Finally it prints the visible text of the first screen and any
 * activity that screen started at once. main prints each failure's trace and exits with 0 on
 * success and 1 otherwise.
 */
package com.ixrotra.airbath1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: brings up the backend stand-ins, runs the launcher activity that the manifest names
 * under Robolectric, its host here, and prints what its first screen shows.
 */
public class AppStart {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			Backend.start();
			// The host's part of playing res/raw: Robolectric knows no media until told.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
			Context context = RuntimeEnvironment.getApplication();
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// Class.forName plus asSubclass lets whatever activity the manifest marks as launcher
			// run here. A class that is not an Activity throws ClassCastException.
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			System.out.println("Started " + activity.getClass().getSimpleName());
			print(activity.getWindow().getDecorView(), "  ");
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				System.out.println("It opened " + next.getComponent().getShortClassName());
			}
		}

		private static void print(View view, String indent) {
			// An invisible or gone view is skipped together with its whole subtree.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				// Text wins over the hint, and a hint is printed in parentheses. A view with
				// neither prints nothing, but its children are still visited.
				String shown = text.getText().length() > 0 ? text.getText().toString()
						: text.getHint() != null ? "(" + text.getHint() + ")" : "";
				if (!shown.isEmpty()) {
					System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
				}
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					print(group.getChildAt(i), indent);
				}
			}
		}
	}
}
