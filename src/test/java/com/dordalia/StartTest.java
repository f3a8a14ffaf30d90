package com.dordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The start through the manifest's launcher, and leaving. */
public class StartTest extends AppTest {

	private Activity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	@Test
	public void splashOpensLoginPageAfterThreeSecondsWithoutAName() throws Exception {
		Activity splash = launch();
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertNull(nextStarted());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(LoginPage.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashGreetsAStoredNameThenOpensMenuPage() throws Exception {
		prefs().edit().putString("first_name", "Ada").commit();
		Activity splash = launch();
		assertEquals("Hi Ada", ((TextView) splash.findViewById(R.id.firstNameTextView)).getText().toString());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(MenuPage.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void backOnLoginPageEndsTheProcess() {
		Robolectric.buildActivity(LoginPage.class).setup().get().onBackPressed();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
