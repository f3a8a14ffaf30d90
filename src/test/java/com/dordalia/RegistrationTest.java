/*
 * Covers the Registration form, LoginPage's skip and sign-up buttons, and MenuPage's email check
 * on resume, all against the local server. form fills the fields and picks a country by its index
 * in the country dialog, and submit presses the button. The tests then look at field errors,
 * toasts, stored preferences, the next started activity and what the server says about an email.
 */
package com.dordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Skipping, sign-up, registering and the re-registration on resume. */
public class RegistrationTest extends AppTest {

	private Activity form(String firstName, String lastName, int country, String email) {
		Activity registration = Robolectric.buildActivity(Registration.class).setup().get();
		((EditText) registration.findViewById(R.id.regFirstNameId)).setText(firstName);
		((EditText) registration.findViewById(R.id.regLastNameId)).setText(lastName);
		// A negative country leaves the country unpicked, so a test can reach the country-required
		// check; otherwise the country is chosen by its position in the dialog, not by name.
		if (country >= 0) {
			registration.findViewById(R.id.regSelectCountryId).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(country);
		}
		((EditText) registration.findViewById(R.id.regAddId)).setText(email);
		return registration;
	}

	private void submit(Activity registration) {
		registration.findViewById(R.id.regSubmitButtonId).performClick();
	}

	private CharSequence error(Activity activity, int id) {
		// Field errors are the EditText's setError text, which getError returns; the value is null
		// when the field passed.
		return ((EditText) activity.findViewById(id)).getError();
	}

	@Test
	public void aGoodFormRegistersStoresTheUserAndOpensMenuPage() throws Exception {
		Activity registration = form("Grace", "Hopper", 4, "grace@example.com");
		submit(registration);
		// Registration is a background POST, so the test waits for its success toast.
		await(() -> "Registration Successful".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Grace", prefs().getString("first_name", null));
		assertEquals("grace@example.com", prefs().getString("email", null));
		assertEquals(MenuPage.class.getName(), nextStarted().getComponent().getClassName());
		// After success the form must finish itself, so going back does not return to it.
		assertTrue(registration.isFinishing());
		// A second registration of the same email is refused, proving the first one reached the
		// server.
		assertTrue(registrationOf("grace@example.com").contains("Email already Exists"));
	}

	@Test
	public void fieldsAreCheckedInOrderAndAMistakeSendsNothing() {
		// An empty form must stop at the first check; each fix then reveals the next one, proving
		// the order first name, last name, country, email present, email format.
		Activity registration = form("", "", -1, "");
		submit(registration);
		assertEquals(app.getString(R.string.fname_field_is_required), error(registration, R.id.regFirstNameId));
		((EditText) registration.findViewById(R.id.regFirstNameId)).setText("Grace");
		submit(registration);
		assertEquals(app.getString(R.string.lname_field_is_required), error(registration, R.id.regLastNameId));
		((EditText) registration.findViewById(R.id.regLastNameId)).setText("Hopper");
		submit(registration);
		// Unlike the text fields, a missing country is reported by toast.
		assertEquals(app.getString(R.string.country_field_is_required), ShadowToast.getTextOfLatestToast());
		registration.findViewById(R.id.regSelectCountryId).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		submit(registration);
		assertEquals(app.getString(R.string.email_field_is_required), error(registration, R.id.regAddId));
		((EditText) registration.findViewById(R.id.regAddId)).setText("grace@");
		submit(registration);
		// A value with no domain part fails Singleton.checkEmail's pattern.
		assertEquals(app.getString(R.string.email_address_invalid), error(registration, R.id.regAddId));
		// No progress dialog means no request was started.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNull(nextStarted());
	}

	@Test
	public void offlineShowsNoInternetAndSendsNothing() {
		Activity registration = form("Grace", "Hopper", 0, "grace@example.com");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The form passes validation, so the connectivity check alone stops this submit.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		submit(registration);
		assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void aKnownEmailIsToldStoresNothingAndOpensMenuPage() throws Exception {
		// Registers the email directly on the server, so the form's submission meets an existing
		// account.
		http("POST", "/register", "first_name=Ada&last_name=Lovelace&country=India&email=" + EMAIL);
		submit(form("Ada", "Lovelace", 2, EMAIL));
		await(() -> "Email already Exists".equals(ShadowToast.getTextOfLatestToast()));
		// A refused registration must leave no email in the preferences, yet still continue to
		// MenuPage.
		assertFalse(prefs().contains("email"));
		assertEquals(MenuPage.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void registerLaterOpensMenuPage() {
		form("", "", -1, "").findViewById(R.id.regRegisterLaterButtonId).performClick();
		assertEquals(MenuPage.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void threeSkipsOpenMenuPageTheFourthRegistration() {
		// Skips are counted across clicks on one screen: the first three go to MenuPage, and the
		// fourth goes to Registration with the extra value "1".
		Activity login = Robolectric.buildActivity(LoginPage.class).setup().get();
		for (int skip = 1; skip <= 3; skip++) {
			login.findViewById(R.id.bSkip).performClick();
			assertEquals(MenuPage.class.getName(), nextStarted().getComponent().getClassName());
		}
		login.findViewById(R.id.bSkip).performClick();
		Intent intent = nextStarted();
		assertEquals(Registration.class.getName(), intent.getComponent().getClassName());
		// The skip route passes the extra value "1"; the sign-up route in signUpOpensRegistration
		// passes none.
		assertEquals("1", intent.getStringExtra("value"));
		// Once an email is stored, skipping goes to MenuPage again whatever the count.
		prefs().edit().putString("email", EMAIL).commit();
		login.findViewById(R.id.bSkip).performClick();
		assertEquals(MenuPage.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void signUpOpensRegistration() {
		Robolectric.buildActivity(LoginPage.class).setup().get().findViewById(R.id.signup).performClick();
		Intent intent = nextStarted();
		assertEquals(Registration.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.hasExtra("value"));
	}

	@Test
	public void menuPageKeepsARegisteredEmail() throws Exception {
		http("POST", "/register", "first_name=Ada&last_name=Lovelace&country=India&email=" + EMAIL);
		prefs().edit().putString("email", EMAIL).commit();
		// setup runs onResume, where MenuPage checks the stored email with the server.
		Robolectric.buildActivity(MenuPage.class).setup();
		drainAsyncTasks();
		assertEquals(EMAIL, prefs().getString("email", null));
		// No toast at all: an email the server knows is kept silently.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void menuPageAsksToRegisterWhenTheServerFails() throws Exception {
		// With the server down the check fails, so the page asks the user to register by toast.
		server.stop();
		prefs().edit().putString("email", EMAIL).commit();
		Robolectric.buildActivity(MenuPage.class).setup();
		await(() -> "Please Register!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
