/*
 * Shared helpers for the Robolectric tests: waiting on the main looper while real background
 * threads work, reading the app's default preferences, and reaching the Backend over HTTP as the
 * app does. post and upload build request bodies and hand them to send, which performs one GET or
 * POST and returns the raw answer. signedIn combines a CREATE post with the preferences that a
 * kept sign-in leaves. The URL constants are the three form endpoints the tests post to.
 */
package com.ixrotra.airbath1;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** What the tests share: the app's AsyncTasks and threads run for real, beside the main looper. */
final class TestSupport {
	static final String SIGN_IN = "https://signin.example/settingsget_android.jsp";
	static final String CREATE = "https://signin.example/createaccount_android.jsp";
	static final String SAVE = "https://settings-server.example/settingssave_android.jsp";

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds, for at most about 20 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 800 rounds of 25 ms come to about 20 s; sleeping lets the app's threads make progress,
		// and idling then runs whatever they posted to the main looper, such as AsyncTask results.
		for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		// Checked once more after the loop, so a condition met in the last round still passes and
		// a timeout fails with this message.
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** Waits until every AsyncTask started so far has run (they share one serial executor). */
	static void settle() throws InterruptedException {
		AtomicBoolean done = new AtomicBoolean();
		// The marker goes onto the same serial executor, so it runs only after every task queued
		// before it; waitFor then polls its flag.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		// A last idle runs the main-thread result that the final task may have posted.
		ShadowLooper.idleMainLooper();
	}

	static SharedPreferences prefs() {
		// The app's default preferences for the Robolectric application, the store the tests seed
		// and the activities' results are read from.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** An account on the server, and the app signed in as it (as after a sign-in with keepSignedIn). */
	static void signedIn(String name, String password) {
		// Needs the backend running, since the CREATE post goes over HTTP before the preferences
		// are committed synchronously.
		post(CREATE, "userId", name, "password", password);
		prefs().edit().putString("prefUserName", name).putString("LoginUserPassword", password)
				.putBoolean("keepSignedIn", true).commit();
	}

	/** A form POST to the backend, as the app sends them; the answer's body. */
	static String post(String url, String... form) {
		// Every body starts with the board-name field and the pairs follow, values URL-encoded but
		// names not; for example ("userId","ann","password","pw1") gives
		// messageboardName=Air+Bath&userId=ann&password=pw1.
		StringBuilder body = new StringBuilder("messageboardName=Air+Bath");
		// form must hold name-value pairs; an odd count makes form[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < form.length; i += 2) {
			body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		return new String(send(url, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
	}

	/** The body of a GET (body null) or POST. */
	static byte[] send(String url, String type, byte[] body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Without a body the connection stays a GET; setDoOutput turns it into a POST.
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			// The whole answer is read into memory; an error status makes getInputStream throw,
			// and that surfaces as UncheckedIOException, so callers need no throws clause.
			return c.getInputStream().readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Uploads a picture as the app does (getimgurl, then a multipart part "file"); its servingUrl. */
	static String upload(byte[] picture) throws Exception {
		// A first GET returns the upload address as its whole body.
		String uploadUrl = new String(send("http://settings-server.example/getimgurl", null, null), StandardCharsets.UTF_8);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A single part named file inside boundary b, with no Content-Type of its own; the closing
		// --b-- ends the body.
		body.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(picture);
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		String answer = new String(send(uploadUrl, "multipart/form-data; boundary=b", body.toByteArray()), StandardCharsets.UTF_8);
		// The upload answer is JSON, and only its servingUrl is taken.
		return new org.json.JSONObject(answer).getString("servingUrl");
	}

	/** A small red PNG, wider than tall. */
	static byte[] png() throws IOException {
		// 40 by 30 pixels, so wider than tall, with every pixel filled red.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics graphics = image.getGraphics();
		graphics.setColor(java.awt.Color.RED);
		graphics.fillRect(0, 0, 40, 30);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
