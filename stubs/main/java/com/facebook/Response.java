// Stand-in for the Facebook SDK 3 (a sign-in service, served by no registry): see Session.
package com.facebook;

/** The answer to a Request: its error, or null when it succeeded. */
public class Response {
	/**
	 * Keeps only the error, unlike the SDK's Response.
	 */
	private final FacebookException error;

	Response(FacebookException error) {
		this.error = error;
	}

	public FacebookException getError() {
		return error;
	}
}
