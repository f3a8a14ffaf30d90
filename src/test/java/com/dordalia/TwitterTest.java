package com.dordalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing on Twitter, against the stand-in. */
public class TwitterTest extends AppTest {

	private MenuPage menuPage;

	private void shareOnTwitter() {
		shadowOf(menuPage).clickMenuItem(R.id.shareImageView);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
	}

	private void awaitToast(String text) throws Exception {
		await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
		ShadowToast.reset();
	}

	private JSONArray timeline() throws Exception {
		return new JSONArray(http("GET", "/twitter/1.1/statuses/user_timeline.json", null));
	}

	@Test
	public void twitterSignsInOnceThenPostsTheMessage() throws Exception {
		menuPage = Robolectric.buildActivity(MenuPage.class).setup().get();
		shareOnTwitter();
		playBrowser();
		awaitToast(app.getString(R.string.successfully_post));
		assertEquals(menuPage.shareMessage, timeline().getJSONObject(0).getString("text"));

		// Signed in: the second share posts with no dialog to play.
		shareOnTwitter();
		awaitToast(app.getString(R.string.successfully_post));
		assertEquals(2, timeline().length());
	}

	@Test
	public void aRefusedRequestTokenIsToldAndTheNextTapSignsInAnew() throws Exception {
		server.stop();
		server = startServer("ANOTHER_CONSUMER_KEY");
		menuPage = Robolectric.buildActivity(MenuPage.class).setup().get();
		shareOnTwitter();
		awaitToast("Could not authenticate you");

		server.stop();
		server = startServer(TWITTER_KEY);
		shareOnTwitter();
		playBrowser();
		awaitToast(app.getString(R.string.successfully_post));
		assertEquals(1, timeline().length());
	}
}
