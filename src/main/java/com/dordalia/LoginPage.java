/*
 * Entry screen offering three ways into the app: skipping to the menu, opening registration, or
 * signing in through Facebook. Skipping always works once an email is stored in the shared
 * preferences; otherwise a stored counter limits how many times it works. The Facebook route
 * reuses or obtains an access token, fetches the user's profile, then hands name, country and
 * email to an AsyncTask that posts them to the register URL. A recognised server reply stores
 * email and first name, which later lets Skip go straight to the menu.
 */
package com.dordalia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dordalia.bean.Messages;
import com.dordalia.socialmedia.AsyncFacebookRunner;
import com.dordalia.socialmedia.DialogError;
import com.dordalia.socialmedia.Facebook;
import com.dordalia.socialmedia.FacebookError;
import com.dordalia.utils.HttpImp;
import com.dordalia.utils.Singleton;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for all three buttons and dispatches on the view id in onClick.
 */
public class LoginPage extends Activity implements View.OnClickListener {

	private Intent launchIntent;
	private Singleton singleton;
	/**
	 * Holds the session token and expiry shared by the Facebook button, the login dialog callback
	 * and the profile request.
	 */
	private Facebook facebook;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// This file holds email, first_name, counter, access_token and access_expires for this class.
		preferences = getSharedPreferences("Engineer", MODE_PRIVATE);

		setContentView(R.layout.activity_login_page);

		facebook = new Facebook("");

		singleton = Singleton.getInstance();
		singleton.overridePendingTransition(this);

		LinearLayout signUp = (LinearLayout) findViewById(R.id.signup);
		LinearLayout fbSignIn = (LinearLayout) findViewById(R.id.fb_login);
		Button skip = (Button) findViewById(R.id.bSkip);

		signUp.setOnClickListener(this);
		fbSignIn.setOnClickListener(this);
		skip.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		try {

			// Kills the whole process after the normal back handling, so no part of the app stays
			// alive once this screen is left by Back.
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bSkip:
			
			// A non-empty stored email lets the user skip to the menu every time, with no
			// counting.
			String emailId = preferences.getString("email", "");
			if (emailId.length() != 0 ) {
				launchIntent = new Intent(LoginPage.this, MenuPage.class);
				startActivity(launchIntent);
			}else{
				// Unregistered users may skip a limited number of times before registering
				int count=1;
				boolean containsKey=preferences.contains("counter");
				SharedPreferences.Editor editor=preferences.edit();
				
				// The first skip stores 1 and opens the menu. Later skips read the counter: 1
				// becomes 2, then 2 becomes 3, each still opening the menu. Once it reads 3, the
				// fourth skip opens Registration instead, so three skips are allowed.
				if (!containsKey) {
					editor.putInt("counter", count);
					Log.e("contains ","contains 0 " );
					editor.commit();
					launchIntent = new Intent(LoginPage.this, MenuPage.class);
					startActivity(launchIntent);
				}else {
					count=preferences.getInt("counter",0);
					Log.e("count ",""+count);
					if (count < 3) {
						count++;
						editor.putInt("counter", count);
						editor.commit();
						launchIntent = new Intent(LoginPage.this, MenuPage.class);
						startActivity(launchIntent);
					}else{
						Log.e("Registration ","Registration");
						launchIntent = new Intent(LoginPage.this, Registration.class);
						// The "value" extra of "1" reaches Registration only on this forced path,
						// not from the sign-up button.
						launchIntent.putExtra("value", "1");
						startActivity(launchIntent);						
					}
				}
			}
			break;

		case R.id.signup:
			
			launchIntent = new Intent(LoginPage.this, Registration.class);
			startActivity(launchIntent);

			break;

		case R.id.fb_login:

			// Connectivity is checked before the token is touched, so an offline tap only shows a
			// toast.
			if (singleton.isConnectingToInternet(this)) {

				// Restores a saved token and expiry into the Facebook object. A missing token
				// (null) or expiry (0) leaves that field unchanged.
				String access_token = preferences.getString("access_token", null);
				long expires = preferences.getLong("access_expires", 0);

				if (access_token != null) {
					facebook.setAccessToken(access_token);
				}

				if (expires != 0) {
					facebook.setAccessExpires(expires);
				}

				// With a restored session that is still valid, the user goes straight to the menu
				// without fetching the profile or registering again.
				if (!facebook.isSessionValid()) {
					loginToFacebook();

				} else {

					Intent intent = new Intent();
					intent.setClass(LoginPage.this, MenuPage.class);
					startActivity(intent);
				}

			} else {
				singleton.showToast(getString(R.string.no_internet), this);
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Reloads the saved token and expiry, then opens the Facebook authorization dialog with the
	 * listed permissions only if the session is still invalid. The outcome arrives through the
	 * listener below.
	 */
	private void loginToFacebook() {

		String access_token = preferences.getString("access_token", null);
		long expires = preferences.getLong("access_expires", 0);

		if (access_token != null) {
			facebook.setAccessToken(access_token);

		}

		if (expires != 0) {
			facebook.setAccessExpires(expires);

		}

		if (!facebook.isSessionValid()) {
			facebook.authorize(this,
					new String[] { "publish_stream", "email",
							"user_about_me", "user_website", "user_location" },
					new Facebook.DialogListener() {

						@Override
						public void onCancel() {
							// Function to handle cancel event
							singleton.showToast("Dialog Cancelled!",
									LoginPage.this);
						}

						@Override
						public void onComplete(Bundle values) {
							// Function to handle complete event
							// Edit Preferences and update facebook acess_token
							SharedPreferences.Editor editor = preferences
									.edit();
							// Token and expiry are saved before they are checked, so the next
							// Facebook tap can reuse this session.
							editor.putString("access_token",
									facebook.getAccessToken());
							editor.putLong("access_expires",
									facebook.getAccessExpires());
							editor.commit();

							// Only a non-null token leads on to the profile request and the server
							// registration.
							if (facebook.getAccessToken() != null) {
								getProfileInformation();
							} else {
								Toast.makeText(LoginPage.this,
										"Login Failed!", Toast.LENGTH_SHORT)
										.show();
							}
						}

						@Override
						public void onError(DialogError error) {
							// Function to handle error
							singleton.showToast("Some error occured!",
									LoginPage.this);

						}

						@Override
						public void onFacebookError(FacebookError fberror) {
							// Function to handle Facebook errors
							singleton.showToast(
									"Some facebookerror occured!", LoginPage.this);

						}

					});

		}
	}

	/**
	 * Asks Facebook for the current user's profile asynchronously; the listener parses it and
	 * starts registration. The four exception callbacks are empty, so those failures end the flow
	 * with no message.
	 */
	public void getProfileInformation() {
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		mAsyncRunner.request("me", new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state) {

				Log.d("Profile", response);
				try {
					JSONObject profile = new JSONObject(response);
					// first_name, last_name and email must be present. A missing one throws
					// JSONException, which is only logged, and no registration happens. The
					// location name is optional and falls back to an empty country.
					String firstName = profile.getString("first_name");
					String lastName = profile.getString("last_name");
					String email = profile.getString("email");
					String country = "";
					try {
						country = profile.getJSONObject("location").getString(
								"name");
					} catch (Exception e) {

					}

					// Connectivity is checked again right before the server post; when offline,
					// the no-internet toast is shown instead.
					if (singleton.isConnectingToInternet(LoginPage.this)) {
						new AsyncRegister(firstName, lastName, country, email)
								.execute();
					} else {
						singleton.showToastNoInternet(LoginPage.this);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onIOException(IOException e, Object state) {
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
			}
		});
	}

	/**
	 * Posts the Facebook profile fields to the register URL and routes on the reply. Order:
	 * onPreExecute shows a progress dialog, doInBackground does the POST, and onPostExecute parses
	 * the result and dismisses the dialog.
	 */
	class AsyncRegister extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog;
		private HttpImp httpImp = new HttpImp();

		private String regFirstNameString;
		private String regLastNameString;
		private String regSelectCountryString;
		private String regAddString;

		/**
		 * Arguments come in the order first name, last name, country, email; regAddString holds
		 * the email.
		 */
		public AsyncRegister(String regFirstNameString,
				String regLastNameString, String regSelectCountryString,
				String regAddString) {
			this.regFirstNameString = regFirstNameString;
			this.regLastNameString = regLastNameString;
			this.regAddString = regAddString;
			this.regSelectCountryString = regSelectCountryString;

		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// runOnUiThread makes the dialog be created on the UI thread, whichever thread called
			// execute.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = ProgressDialog.show(LoginPage.this,
							getString(R.string.registerin_on_server),
							"Please Wait....!");
				}
			});
		}

		@Override
		protected String doInBackground(String... params) {
			// If the POST throws, the empty string is returned as the result.
			String messageString = "";
			try {
				messageString = httpImp.getResponseFromHttpPost(postParams(
						regFirstNameString, regLastNameString,
						regSelectCountryString, regAddString),
						getString(R.string.register_url));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return messageString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// The status code is read from the same HttpImp instance that made the POST, so it
				// belongs to that request.
				if (httpImp.getStatusCode() == HttpURLConnection.HTTP_OK) {
					Messages messages = httpImp.parseMessageResponse(result);

					if (messages != null) {
						// Any of these three replies stores email and first name, which later lets
						// Skip go to the menu. Any other non-null message still opens the menu and
						// closes this screen, but saves nothing.
						if (messages.getMsg().equalsIgnoreCase(
								"Email already Exists")
								|| messages.getMsg().equalsIgnoreCase(
										"Registration Successful")
								|| messages.getMsg().equalsIgnoreCase(
										"Logged in Successfully")) {
							SharedPreferences.Editor editor = preferences
									.edit();
							editor.putString("email", regAddString);
							Log.e("first_name","first_name "+regFirstNameString);
							editor.putString("first_name", regFirstNameString);
							editor.commit();
						}

						Intent intent_reg = new Intent(LoginPage.this,
								MenuPage.class);
						startActivity(intent_reg);
						finish();
					} else {
						singleton.showToast("False From Server!",
								LoginPage.this);
					}

				} else {
					singleton.showToast("False From Server!",
							LoginPage.this);
				}

			} catch (Exception e) {
				e.printStackTrace();
				singleton.showToast("False From Server!",
						LoginPage.this);
			} finally {
				// Runs on every path, including exceptions. The null check covers the case where
				// the dialog was never created.
				if (progressDialog != null)
					progressDialog.dismiss();
			}

		}

		/**
		 * Builds the form fields in the order first_name, last_name, country, email. The
		 * parameters shadow the fields of the same names.
		 */
		private ArrayList<BasicNameValuePair> postParams(
				String regFirstNameString, String regLastNameString,
				String regSelectCountryString, String regAddString) {
			ArrayList<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();

			BasicNameValuePair firstNameValuePair = new BasicNameValuePair(
					"first_name", regFirstNameString);
			BasicNameValuePair lastNameValuePair = new BasicNameValuePair(
					"last_name", regLastNameString);

			BasicNameValuePair countryValuePair = new BasicNameValuePair(
					"country", regSelectCountryString);

			BasicNameValuePair emailValuePair = new BasicNameValuePair("email",
					regAddString);

			basicNameValuePairs.add(firstNameValuePair);
			basicNameValuePairs.add(lastNameValuePair);
			basicNameValuePairs.add(countryValuePair);
			basicNameValuePairs.add(emailValuePair);
			return basicNameValuePairs;
		}

	}

}
