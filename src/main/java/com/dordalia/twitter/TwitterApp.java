/*
 * Drives Twitter's three-step OAuth through twitter4j. A background thread fetches a request
 * token, the main thread shows its authorization page in a WebView dialog, the callback's verifier
 * is exchanged for an access token on another thread, and results reach the listener on the main
 * thread. Sign-in starts as soon as the shared instance is created, so the listener must be set
 * right after the first getInstance, before any background step reports. After onComplete,
 * updateStatus posts as the signed-in user through the same client.
 */
package com.dordalia.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The app's glue to twitter4j: OAuth sign-in in a WebView dialog, then status updates. The
 * consumer key and Twitter's addresses come from twitter4j.properties.
 */
public class TwitterApp {

	/**
	 * Sent as the OAuth callback in authorize and matched as a prefix in showDialog, so both uses
	 * stay in step.
	 */
	public static final String CALLBACK_URL = "twitterapp://connect";

	private static TwitterApp instance;

	/**
	 * Builds the Dialog and WebView, so it has to be a context able to show windows, such as an
	 * Activity.
	 */
	private Context context;
	/**
	 * This one twitter4j client carries the OAuth state from the request token through the access
	 * token to updateStatus, so every step must go through it.
	 */
	private Twitter twitter = new TwitterFactory().getInstance();
	/**
	 * Null until the exchange succeeds; it is written on a worker thread and read on the main
	 * thread by getUsername.
	 */
	private AccessToken accessToken;
	private TwDialogListener listener;
	/**
	 * Bound to the main looper, so listener calls and the dialog run on the UI thread whichever
	 * thread finished the network step.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface TwDialogListener {
		void onComplete(String value);

		void onError(String value);
	}

	private TwitterApp(Context context) {
		this.context = context;
	}

	/** The one instance; a new one starts sign-in. */
	public static TwitterApp getInstance(Context context) {
		if (instance == null) {
			instance = new TwitterApp(context);
			// authorize only starts a thread and returns at once; the dialog and any callback
			// arrive later through handler.
			instance.authorize();
		}
		return instance;
	}

	/** Drops the instance, so the next getInstance signs in anew. */
	public static void setIntance() {
		instance = null;
	}

	public void setListener(TwDialogListener listener) {
		this.listener = listener;
	}

	public String getUsername() {
		// Null before sign-in completes; after that it is the screen name returned with the access
		// token.
		return accessToken == null ? null : accessToken.getScreenName();
	}

	public void updateStatus(String status) throws TwitterException {
		// Relies on the access token that getOAuthAccessToken left on the twitter client, so it
		// works only after onComplete.
		twitter.updateStatus(status);
	}

	private void authorize() {
		new Thread() {
			@Override
			public void run() {
				try {
					// A network call, so it runs off the main thread; the callback given here is
					// where the authorization page later redirects.
					final RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Posted to the main thread because the Dialog and WebView must be
							// created there.
							showDialog(requestToken);
						}
					});
				} catch (Exception e) {
					// Any failure, whether network or configuration, reaches the listener as
					// onError with the exception's message.
					onError(e);
				}
			}
		}.start();
	}

	private void showDialog(final RequestToken requestToken) {
		final Dialog dialog = new Dialog(context);
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages of Twitter's flow load normally; only the callback redirect is taken over.
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				dialog.dismiss();
				// Takes oauth_verifier from the callback's query and exchanges it for the access
				// token off the main thread.
				getAccessToken(requestToken, Uri.parse(url).getQueryParameter("oauth_verifier"));
				return true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// Backing out is reported as onError("Cancelled"); there is no separate cancel
				// callback.
				listener.onError("Cancelled");
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		// The request token carries its own authorization address, so no URL is built here.
		webView.loadUrl(requestToken.getAuthorizationURL());
	}

	private void getAccessToken(final RequestToken requestToken, final String verifier) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Assigned before posting, so the posted getUsername reads the new screen
					// name.
					accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(getUsername());
						}
					});
				} catch (Exception e) {
					onError(e);
				}
			}
		}.start();
	}

	private void onError(final Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only the message reaches the listener, and it can be null for exceptions built
				// without one.
				listener.onError(e.getMessage());
			}
		});
	}
}
