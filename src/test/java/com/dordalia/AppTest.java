/*
 * Base class for the Robolectric tests. Before each test it starts a local server on port 8089,
 * seeded with one profile, a screen name and a Twitter consumer key, and clears the static Twitter
 * state so each test signs in afresh; after each test it stops the server. await and
 * drainAsyncTasks step the paused main looper until background work has reported, and playBrowser
 * performs the page loads Robolectric's WebView skips. http and registrationOf read the server's
 * state directly.
 */
package com.dordalia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dordalia.twitter.TwitterApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;

/**
 * What the tests share: the stand-in server of stubs/ on the port that the app's settings name,
 * and the browser's part, which Robolectric's WebView doesn't play.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Must match the port passed to the server in startServer; every test request made by http is
	 * built from it.
	 */
	static final String SERVER = "http://localhost:8089";
	/**
	 * Passed to the server as its Twitter consumer key; the startServer parameter lets a test
	 * start a server with another key.
	 */
	static final String TWITTER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	static final String EMAIL = "ada@example.com";

	/**
	 * A new server is created for each test in startServer.
	 */
	StandInServer server;
	Application app;

	@Before
	public void startServer() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = startServer(TWITTER_KEY);
		// Both are static and survive from one test to the next; a leftover TwitterApp instance
		// would make getInstance skip authorize and show no sign-in dialog.
		MenuPage.mTwitter = null;
		TwitterApp.setIntance();
	}

	@After
	public void stopServer() {
		// Frees port 8089 so the next test's server can bind it.
		server.stop();
	}

	static StandInServer startServer(String twitterConsumerKey) throws IOException {
		Map<String, String> profile = new HashMap<>();
		profile.put("first_name", "Ada");
		profile.put("last_name", "Lovelace");
		profile.put("email", EMAIL);
		profile.put("location", "United Kingdom");
		// Tests compare stored preferences with these values; the Facebook sign-in test, for
		// example, expects first_name and email from this profile.
		return new StandInServer(8089, profile, "ada_engineer", twitterConsumerKey);
	}

	SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the file name must be the one the app writes, or assertions read
		// an empty file.
		return app.getSharedPreferences("Engineer", 0);
	}

	Intent nextStarted() {
		// Removes and returns the oldest started activity not yet read, or null, so each call sees
		// the next start in order.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds: background threads report there. */
	static void await(Callable<Boolean> condition) throws Exception {
		// A 15,000 ms deadline overall; each round sleeps 20 ms for worker threads, then runs what
		// they posted to the main looper.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			// Checked on every round, so a condition still false after the deadline fails the test
			// instead of looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Without this idle, runnables posted by worker threads, such as TwitterApp's handler
			// posts, would never run and the condition could never become true.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the AsyncTasks started with execute() so far, and for their results. */
	static void drainAsyncTasks() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks in submission order, so the latch counts down only after
		// every earlier execute() task has finished its background part.
		AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
		assertTrue(latch.await(15, TimeUnit.SECONDS));
		// Results are posted to the main looper when background work ends, so idling here delivers
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The browser's part in a sign-in dialog: asks the stand-in for the address that the WebView
	 * was given and hands the redirect that comes back to the WebView's client.
	 */
	static void playBrowser() throws Exception {
		// Waits because some sign-in dialogs appear only after a background step, such as
		// TwitterApp's request-token fetch.
		await(() -> ShadowDialog.getLatestDialog() != null && webView(ShadowDialog.getLatestDialog()) != null);
		WebView webView = webView(ShadowDialog.getLatestDialog());
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the final redirect's Location can be handed to the client
		// the way a browser would hand it over.
		connection.setInstanceFollowRedirects(false);
		// Reading the header is what sends the request.
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		// Calling the client directly runs the app's redirect handling, which dismisses the dialog
		// and reports to the listener.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
	}

	static WebView webView(Dialog dialog) {
		ViewGroup content = dialog.findViewById(android.R.id.content);
		// Null until the dialog's content view holds a WebView as its first child, which is how
		// Facebook.authorize and TwitterApp.showDialog build their dialogs.
		return content != null && content.getChildAt(0) instanceof WebView ? (WebView) content.getChildAt(0) : null;
	}

	static String http(String method, String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
		connection.setRequestMethod(method);
		if (form != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getInputStream throws for 4xx and 5xx statuses, so a failing request fails the test.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The stand-in's answer to MenuPage's check of an email. */
	static String registrationOf(String email) throws IOException {
		// Tests check the reply text, for example that an email registered earlier gives a reply
		// containing "Email already Exists".
		return http("POST", "/register", "email=" + email);
	}
}
