// Stand-in for the Facebook SDK 3 (a sign-in service, served by no registry): see Session.
package com.facebook;

public class FacebookException extends RuntimeException {
	/**
	 * Only the message constructor of the SDK class exists here.
	 */
	public FacebookException(String message) {
		super(message);
	}
}
