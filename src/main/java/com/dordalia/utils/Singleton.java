/*
 * Gathers stateless UI and platform helpers behind one lazily created instance, so screens call
 * Singleton.getInstance() instead of repeating toast, connectivity, email-format, transition and
 * AsyncTask-launch code. No method keeps state between calls; each depends only on its arguments
 * and the platform.
 */
package com.dordalia.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Patterns;
import android.widget.Toast;

import com.dordalia.R;

/**
 * Helpers shared by all screens: toasts, the connectivity check, the email check, the screen
 * change animation and starting an AsyncTask.
 */
public class Singleton {

	private static Singleton instance;

	private Singleton() {
	}

	/**
	 * synchronized makes concurrent first calls create a single instance.
	 */
	public static synchronized Singleton getInstance() {
		if (instance == null) {
			instance = new Singleton();
		}
		return instance;
	}

	public void showToast(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public void showToastNoInternet(Context context) {
		showToast(context.getString(R.string.no_internet), context);
	}

	/**
	 * Reports true only when an active network exists and is connected; a missing service or no
	 * active network gives false, which sends callers down their no-internet path.
	 */
	public boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean checkEmail(String email) {
		// Uses the platform's email pattern, so a value without a domain, such as "user@", fails;
		// a null email throws from matcher.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public void overridePendingTransition(Activity activity) {
		// Takes effect only when called right after startActivity or finish, applying the fade to
		// that transition.
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * From Honeycomb on, AsyncTasks run one after another unless an executor is given, so the
	 * thread pool is asked for explicitly there.
	 */
	public void sdkCheckAsync(AsyncTask<Void, ?, ?> task) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Tasks started this way bypass AsyncTask.SERIAL_EXECUTOR, so the tests'
			// drainAsyncTasks, which queues behind that executor, does not wait for them.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
}
