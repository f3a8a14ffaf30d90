/*
 * Runs Facebook's implicit OAuth sign-in in a WebView dialog and keeps the resulting token and
 * expiry in memory for Graph calls. authorize must run first on an instance: it reads the Graph
 * base address that request later uses, and its redirect handler fills the token that both request
 * and postMessageOnWall send. Nothing here persists the session; it lives only in these fields,
 * and callers restore it through the setters before relying on isSessionValid.
 */
package com.dordalia.socialmedia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordalia.R;
import com.dordalia.utils.HttpImp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Facebook client: the OAuth sign-in dialog, the session and Graph requests. The dialog
 * and Graph addresses are the settings facebook_dialog_url and facebook_graph_url.
 */
public class Facebook {

	/**
	 * Sent as redirect_uri in authorize and matched as a prefix in shouldOverrideUrlLoading, so
	 * both uses must stay the same value.
	 */
	public static final String REDIRECT_URI = "fbconnect://success";

	private String appId;
	/**
	 * Null until a sign-in completes or setAccessToken is called, and set back to null by logout.
	 */
	private String accessToken;
	private long accessExpires;
	/**
	 * Read from resources only in authorize, so request depends on an earlier authorize call on
	 * the same instance.
	 */
	private String graphUrl;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/** Milliseconds since the epoch, 0 for a session that does not expire. */
	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long accessExpires) {
		this.accessExpires = accessExpires;
	}

	public boolean isSessionValid() {
		// A token with no expiry stays valid indefinitely; otherwise the clock must be strictly
		// before the expiry, so a token whose expiry equals the current millisecond is already
		// invalid.
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Opens the sign-in dialog. Its WebView is sent to REDIRECT_URI when the sign-in ends; the
	 * values there decide which listener method is called.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		graphUrl = activity.getString(R.string.facebook_graph_url);
		// response_type=token asks for the token itself in the redirect rather than a code to
		// exchange. Permissions are joined with commas before encoding, so
		// {"email","publish_actions"} becomes the single scope value email,publish_actions.
		String url = Uri.parse(activity.getString(R.string.facebook_dialog_url)).buildUpon()
				.appendQueryParameter("client_id", appId)
				.appendQueryParameter("scope", TextUtils.join(",", permissions))
				.appendQueryParameter("redirect_uri", REDIRECT_URI)
				.appendQueryParameter("response_type", "token").build().toString();
		final Dialog dialog = new Dialog(activity);
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every page of the sign-in flow itself;
				// only the final redirect is taken over.
				if (!url.startsWith(REDIRECT_URI)) {
					return false;
				}
				// dismiss, unlike cancel, does not fire the OnCancelListener, so a finished
				// sign-in never also reports onCancel.
				dialog.dismiss();
				// The values come in the fragment, or in the query when an error is sent.
				Uri uri = Uri.parse(url.replace('#', '?'));
				// Turning '#' into '?' lets getQueryParameter read fragment values:
				// REDIRECT_URI#access_token=abc&expires_in=3600 becomes
				// REDIRECT_URI?access_token=abc&expires_in=3600.
				String error = uri.getQueryParameter("error");
				// An error value ends the flow before anything is stored, so a refused sign-in
				// leaves any earlier token and expiry untouched.
				if (error != null) {
					listener.onFacebookError(new FacebookError(error));
					return true;
				}
				Bundle values = new Bundle();
				// Every parameter is copied as a string, so onComplete also receives values beyond
				// the token and expiry; a repeated name keeps its first value.
				for (String name : uri.getQueryParameterNames()) {
					values.putString(name, uri.getQueryParameter(name));
				}
				// A redirect without access_token stores null, which makes isSessionValid false.
				setAccessToken(values.getString("access_token"));
				// expires_in counts seconds from now, and a missing value defaults to "0", which
				// is stored as no expiry. For example, 3600 gives the current time plus 3,600,000
				// ms. A non-numeric value throws NumberFormatException out of this callback.
				String expiresIn = values.getString("expires_in", "0");
				setAccessExpires("0".equals(expiresIn) ? 0 : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
				listener.onComplete(values);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A load failure at any point of the flow closes the dialog and ends it through
				// onError, so onComplete is not called afterwards.
				dialog.dismiss();
				listener.onError(new DialogError(description));
			}
		});
		// Fires only when the user backs out of the dialog; the redirect and error paths use
		// dismiss, so they never reach it.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				listener.onCancel();
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		webView.loadUrl(url);
	}

	public void logout(Context context) {
		// Clears only the in-memory session; any copy the caller saved elsewhere stays as it was.
		accessToken = null;
		accessExpires = 0;
	}

	/** GETs the Graph path with the session's token and gives the reply's body. */
	public String request(String graphPath) throws IOException {
		// graphPath is joined to graphUrl with no separator, the same way postMessageOnWall joins
		// "me/feed", and the token is appended as an encoded query parameter.
		HttpURLConnection connection = (HttpURLConnection) new URL(Uri.parse(graphUrl + graphPath).buildUpon()
				.appendQueryParameter("access_token", accessToken).build().toString()).openConnection();
		try {
			// readReply returns the error body for 4xx and 5xx statuses instead of throwing, so
			// callers run checkError on the result, as AsyncFacebookRunner does.
			return HttpImp.readReply(connection);
		} finally {
			connection.disconnect();
		}
	}

	/** Posts the message to the signed-in user's wall. */
	public void postMessageOnWall(String message, Context context) throws IOException {
		ArrayList<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
		values.add(new BasicNameValuePair("message", message));
		values.add(new BasicNameValuePair("access_token", accessToken));
		// Reads the Graph base from resources itself, so it does not depend on graphUrl; the HTTP
		// status is ignored, and failure surfaces only as a FacebookError from checkError.
		checkError(new HttpImp().getResponseFromHttpPost(values, context.getString(R.string.facebook_graph_url) + "me/feed"));
	}

	/** Throws the error that a Graph reply carries: {"error": {"message": ...}}. */
	static void checkError(String response) {
		try {
			// optJSONObject gives null when "error" is absent or not an object, so a success reply
			// such as {"id":"1"} passes. A body that is not a JSON object, including an empty one
			// or an array, throws JSONException and is reported as unreadable with the body
			// appended.
			JSONObject error = new JSONObject(response).optJSONObject("error");
			if (error != null) {
				// FacebookError is unchecked and is not a JSONException, so it passes through the
				// catch below unchanged.
				throw new FacebookError(error.optString("message"));
			}
		} catch (JSONException e) {
			throw new FacebookError("Unreadable reply: " + response);
		}
	}
}
