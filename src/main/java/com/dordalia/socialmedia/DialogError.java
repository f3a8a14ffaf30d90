/*
 * Checked exception carrying the WebView's error description when a page of the sign-in flow fails
 * to load; it is handed to the listener rather than thrown.
 */
package com.dordalia.socialmedia;

/**
 * The sign-in dialog's page could not be loaded.
 */
public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
