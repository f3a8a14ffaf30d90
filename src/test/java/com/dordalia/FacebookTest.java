/*
 * Exercises the Facebook sign-in and wall-posting flows end to end. LoginPage's Facebook button
 * opens the sign-in dialog, playBrowser completes it against the local server, and the tests then
 * check stored preferences, the next started activity and the server's records. Further cases
 * cover a stored session, a refused sign-in and having no connectivity.
 */
package com.dordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.dordalia.socialmedia.Facebook;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Facebook login and sharing on the Facebook wall, against the stand-in. */
public class FacebookTest extends AppTest {

	private void clickFacebookLogin() {
		// setup drives the activity to the resumed state, so its views exist before the click.
		Robolectric.buildActivity(LoginPage.class).setup().get().findViewById(R.id.fb_login).performClick();
	}

	@Test
	public void facebookLoginRegistersTheAccountAndOpensMenuPage() throws Exception {
		clickFacebookLogin();
		playBrowser();
		// The profile arrives after background work, so the test waits for the stored email before
		// asserting.
		await(() -> prefs().contains("email"));
		assertEquals(EMAIL, prefs().getString("email", null));
		assertEquals("Ada", prefs().getString("first_name", null));
		assertEquals(MenuPage.class.getName(), nextStarted().getComponent().getClassName());
		// Trying to register the same email again afterwards shows that the sign-in also
		// registered the account on the server.
		assertTrue(registrationOf(EMAIL).contains("Email already Exists"));
	}

	@Test
	public void aValidStoredSessionOpensMenuPageAtOnceAnExpiredOneSignsIn() {
		// An expiry 60,000 ms ahead passes Facebook.isSessionValid's strict comparison, so the
		// stored session should be used as is.
		prefs().edit().putString("access_token", "token")
				.putLong("access_expires", System.currentTimeMillis() + 60000).commit();
		clickFacebookLogin();
		// No dialog and an immediate MenuPage start show that a valid session skips sign-in.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(MenuPage.class.getName(), nextStarted().getComponent().getClassName());

		// An expiry 1 ms in the past fails isSessionValid, so the dialog must appear and nothing
		// may start.
		prefs().edit().putLong("access_expires", System.currentTimeMillis() - 1).commit();
		clickFacebookLogin();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertNull(nextStarted());
	}

	@Test
	public void aRefusedSignInIsToldAndStoresNoSession() {
		clickFacebookLogin();
		WebView webView = webView(ShadowDialog.getLatestDialog());
		// Feeds the client a redirect with error=access_denied directly, which takes
		// Facebook.authorize's error branch before any token is stored.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Facebook.REDIRECT_URI + "?error=access_denied");
		// The exact toast text is what the login screen shows for onFacebookError.
		assertEquals("Some facebookerror occured!", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("access_token"));
	}

	@Test
	public void facebookLoginOfflineShowsNoInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes isConnectingToInternet false, so the click must show a toast and
		// open no dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		clickFacebookLogin();
		assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void shareOnFacebookPostsTheMessageOnTheWall() throws Exception {
		MenuPage menuPage = Robolectric.buildActivity(MenuPage.class).setup().get();
		// Item 0 of the share choices is the Facebook post; it needs a sign-in first, hence
		// playBrowser.
		shadowOf((Activity) menuPage).clickMenuItem(R.id.shareImageView);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		playBrowser();
		await(() -> app.getString(R.string.successfully_post).equals(ShadowToast.getTextOfLatestToast()));
		// Reads back the server's copy of the feed, proving the POST reached it with the message
		// the page shares.
		JSONObject wall = new JSONObject(http("GET", "/facebook/graph/me/feed", null));
		assertEquals(menuPage.shareMessage, wall.getJSONArray("data").getJSONObject(0).getString("message"));
	}
}
