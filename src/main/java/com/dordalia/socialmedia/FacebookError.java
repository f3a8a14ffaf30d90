/*
 * Unchecked exception carrying a Facebook error message, so checkError and its callers can throw
 * it without declaring it.
 */
package com.dordalia.socialmedia;

/**
 * An error reply of Facebook: a refused sign-in or a failed Graph request.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
