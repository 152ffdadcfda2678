/*
 * Stand-in for the Facebook Android SDK's FacebookError (outside code): an error that Facebook's
 * sign-in or graph service reports. Unchecked, as its callers catch it around plain JSON code.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
