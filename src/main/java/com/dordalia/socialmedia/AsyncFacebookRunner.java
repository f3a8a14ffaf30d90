/*
 * Runs a Graph GET through the given Facebook client on a new thread for each call, checks the
 * reply for an error object, and reports the outcome through exactly one listener method.
 */
package com.dordalia.socialmedia;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Runs Graph requests on a background thread; the listener is called on that thread.
 */
public class AsyncFacebookRunner {

	private Facebook facebook;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * The state argument is always null, and every callback runs on the worker thread, so a
	 * listener must post to the UI thread before touching views.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = facebook.request(graphPath);
					// Checked before onComplete, so a reply carrying an error object, or one that
					// is not JSON at all, goes to onFacebookError instead.
					Facebook.checkError(response);
					listener.onComplete(response, null);
				} catch (FacebookError e) {
					listener.onFacebookError(e, null);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}
}
