/*
 * Holds a response code and a message that appends the code and its text, which getResponseDesc
 * picks from one of two tables.
 */
package com.lorbemex.util;

/** The outcome of an in-app billing call: a billing response code, or one of IabHelper's own (-1000 and below). */
public class IabResult {
	/**
	 * Indexed directly by service codes 0 to 8.
	 */
	private static final String[] BILLING_TEXTS = { "OK", "User Canceled", "Unknown", "Billing Unavailable",
			"Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned" };
	/**
	 * Indexed by -1000 minus the code, so -1005 gives index 5, "User cancelled".
	 */
	private static final String[] HELPER_TEXTS = { "OK", "Remote exception during initialization",
			"Bad response received", "Purchase signature verification failed", "Send intent failed",
			"User cancelled", "Unknown purchase response" };

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// Example: (-1005, "User canceled.") gives "User canceled. (response: -1005:User
		// cancelled)".
		mMessage = message + " (response: " + response + ":" + getResponseDesc(response) + ")";
	}

	private static String getResponseDesc(int code) {
		if (code >= 0 && code < BILLING_TEXTS.length)
			return BILLING_TEXTS[code];
		// Covers -1000 down to -1006; any code outside both ranges reads "Unknown".
		if (code <= -1000 && code > -1000 - HELPER_TEXTS.length)
			return HELPER_TEXTS[-1000 - code];
		return "Unknown";
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	/**
	 * Only code 0 counts as success.
	 */
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
