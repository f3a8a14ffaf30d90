/*
 * Collects a first name, last name, country and email, checks them, and posts them to the
 * registration URL on a background task. onClick sends each tap to one of three paths: Submit
 * checks the connection and then runs attemptToRegister, which starts AsyncRegister once the input
 * is valid; "register later" goes straight to MenuPage; the country row opens a picker that writes
 * the chosen name into regCountry. After an HTTP 200 reply that parses into Messages,
 * AsyncRegister shows the server text and opens MenuPage. When the reply's status is 1, it also
 * stores the email and first name in the "Engineer" preferences, which SplashPage reads.
 */
package com.dordalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordalia.bean.Messages;
import com.dordalia.utils.HttpImp;
import com.dordalia.utils.Singleton;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class Registration extends Activity implements View.OnClickListener{
	private EditText regFirstNameId;
	private EditText regLastNameId;
	private EditText regAddId;
	private TextView regCountry;
	private Button regSubmitButton;
	private Button regRegisterLaterButton;
	private LinearLayout regSelectCountryId;
	int count = 1;
	private Singleton singleton;
	private SharedPreferences mPrefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView adds content;
		// reversing the two throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_registration);
		singleton= Singleton.getInstance();
		singleton.overridePendingTransition(this);
		// This must follow setContentView, because findViewById searches the inflated layout;
		// before that every lookup returns null and the setOnClickListener calls fail.
		findIds();
	}

	@Override
	protected void onResume() {
		super.onResume();
		new BottomBar(Registration.this);
		mPrefs = getSharedPreferences("eng", MODE_PRIVATE);
		mPrefs.contains("counter");
	}
	private void findIds() {

		regFirstNameId = (EditText) findViewById(R.id.regFirstNameId);
		regLastNameId = (EditText) findViewById(R.id.regLastNameId);
		// The country label is looked up by the framework id android.R.id.text1, not by an app id,
		// so the layout must give that id to the TextView that shows the chosen country.
		regCountry = (TextView) findViewById(android.R.id.text1);
		regAddId = (EditText) findViewById(R.id.regAddId);
		regSelectCountryId = (LinearLayout)findViewById(R.id.regSelectCountryId);
		regSubmitButton = (Button) findViewById(R.id.regSubmitButtonId);
		regRegisterLaterButton = (Button) findViewById(R.id.regRegisterLaterButtonId);
		regSubmitButton.setOnClickListener(this);
		regRegisterLaterButton.setOnClickListener(this);
		regSelectCountryId.setOnClickListener(this);

	}

	/**
	 * Fields are checked in a fixed order and checking stops at the first failure, so only one
	 * error shows at a time. For example, an empty first name together with a bad email reports
	 * only the first name.
	 */
	private void attemptToRegister() {
		boolean cancel = false;
		View focusView = null;
		// Reset errors.
		regFirstNameId.setError(null);
		regLastNameId.setError(null);
		regAddId.setError(null);

		String regFirstNameString = regFirstNameId.getText().toString().trim();
		String regLastNameString = regLastNameId.getText().toString().trim();
		String regSelectCountryString = regCountry.getText().toString().trim();
		String regAddString = regAddId.getText().toString().trim();
		if (TextUtils.isEmpty(regFirstNameString)) {
			regFirstNameId.setError(getString(R.string.fname_field_is_required));
			focusView = regFirstNameId;
			cancel = true;
		} else if (TextUtils.isEmpty(regLastNameString)) {
			regLastNameId.setError(getString(R.string.lname_field_is_required));
			focusView = regLastNameId;
			cancel = true;
		} else if (regSelectCountryString.equalsIgnoreCase(getString(R.string.reg_country))) {
			singleton.showToast(getString(R.string.country_field_is_required), Registration.this);
			focusView = regCountry;
			cancel = true;			
		} else if (TextUtils.isEmpty(regAddString)) {
			regAddId.setError(getString(R.string.email_field_is_required));
			focusView = regAddId;
			cancel = true;
		} else if (!singleton.checkEmail(regAddString)) {
			regAddId.setError(getString(R.string.email_address_invalid));
			focusView = regAddId;
			cancel = true;			
		}
		// Every failing branch sets both cancel and focusView, so focusView is non-null here.
		if (cancel) {			
			focusView.requestFocus();
		} else {
			try {
				// The connection is checked again just before the task starts; if it is down, the
				// no-internet toast is shown instead of posting.
				boolean flag = singleton.isConnectingToInternet(Registration.this);
				if (flag) {
					new AsyncRegister(regFirstNameString, regLastNameString, regSelectCountryString, regAddString).execute();
				} else {
					singleton.showToastNoInternet(Registration.this);	
				}			
			} catch (Exception e) {
				e.printStackTrace();
				singleton.showToast(getString(R.string.registration_unsuccessful), Registration.this);
			}
		}
	}

	/**
	 * The form values arrive through the constructor and execute() is called with no arguments, so
	 * doInBackground ignores params. As an inner class, the task reaches the activity's views,
	 * singleton and getString directly.
	 */
	class AsyncRegister extends AsyncTask<String, String, String> {
		private ProgressDialog progressDialog;
		private String regFirstNameString;
		private String regLastNameString;
		private String regSelectCountryString;
		private String regAddString;
		private HttpImp httpImp;
		public AsyncRegister(String regFirstNameString, String regLastNameString, String regSelectCountry, String regAddString) {
			httpImp = new HttpImp();
			this.regFirstNameString= regFirstNameString;
			this.regLastNameString= regLastNameString;
			this.regAddString= regAddString;
			this.regSelectCountryString= regSelectCountry;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(Registration.this, "", getString(R.string.registerin_on_server));
		}

		@Override
		protected String doInBackground(String... params) {
			// If the post throws, an empty string is returned and onPostExecute relies on the
			// status code HttpImp recorded.
			String messageString = "";
			try {
				messageString = httpImp.getResponseFromHttpPost(postParams(regFirstNameString, regLastNameString, regSelectCountryString, regAddString), getString(R.string.register_url));				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return messageString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A reply succeeds only if HttpImp recorded HTTP 200 and the body parses into a
				// non-null Messages; any other outcome, including an exception, shows the same
				// "False From Server!" toast.
				if (httpImp.getStatusCode()== HttpURLConnection.HTTP_OK) {
					Messages messages = httpImp.parseMessageResponse(result);
					if (messages != null) {
						// Any parsed reply clears the form, shows the server message and opens
						// MenuPage, whatever its status; only status 1 also saves the user before
						// this activity finishes.
						clearFields();
						singleton.showToast(messages.getMsg(), Registration.this);
						Intent intent_reg = new Intent(Registration.this,MenuPage.class);
						startActivity(intent_reg);
						if (messages.getStatus() == 1) {
							// commit writes the "Engineer" preferences synchronously. SplashPage
							// later finds first_name there and opens MenuPage instead of
							// LoginPage.
							SharedPreferences preferences = getSharedPreferences("Engineer", MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("email", regAddString);
							editor.putString("first_name", regFirstNameString);
							editor.commit();							
						}
						Registration.this.finish();
					} else {
						singleton.showToast("False From Server!", Registration.this);
					}
				} else {
					singleton.showToast("False From Server!", Registration.this);
				}				
			} catch (Exception e) {
				e.printStackTrace();
				singleton.showToast("False From Server!", Registration.this);
			} finally {
				// The finally block dismisses the progress dialog on every path, including parse
				// failures and exceptions.
				if (progressDialog != null) {
					progressDialog.dismiss();	
				}
			}
		}
		private void clearFields() {
			regFirstNameId.setText("");
			regLastNameId.setText("");
			regAddId.setText("");
			// The country label is cleared to empty text as well, not reset to the reg_country
			// string.
			regCountry.setText("");
		}
		/**
		 * Builds the form body with the keys first_name, last_name, country and email, in that
		 * order.
		 */
		private ArrayList<BasicNameValuePair> postParams(String regFirstNameString, String regLastNameString, String regSelectCountryString, String regAddString) {
			ArrayList<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
			values.add(new BasicNameValuePair("first_name", regFirstNameString));
			values.add(new BasicNameValuePair("last_name", regLastNameString));
			values.add(new BasicNameValuePair("country", regSelectCountryString));
			values.add(new BasicNameValuePair("email", regAddString));
			return values;
		}
	}

	@Override
	public void onClick(View view) {
		// Views are matched by identity against the references stored in findIds.
		if (regSubmitButton == view) {
			boolean flag = singleton.isConnectingToInternet(Registration.this);
			if (flag) {
				attemptToRegister();
			} else {
				singleton.showToastNoInternet(Registration.this);
			}
		} else if (view == regRegisterLaterButton) {
			Intent intent_reg = new Intent(Registration.this,
					MenuPage.class);
			startActivity(intent_reg);
			finish();
		} else if (view == regSelectCountryId) {
			// The tapped index selects the name from the same array shown in the dialog; choosing
			// one only changes the label and starts no request.
			final String[] counrtyList = getResources().getStringArray(R.array.counrtyList);
			AlertDialog.Builder builder = new AlertDialog.Builder(Registration.this);
			builder.setTitle("Select Your Country :");
			builder.setItems(counrtyList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String mCounrtyName = counrtyList[item];
					regCountry.setText(mCounrtyName);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
