// Stand-in for the Facebook SDK 3 (a sign-in service, served by no registry): see Session.
package com.facebook;

/**
 * Lacks the SDK's OPENING and token-loaded states.
 */
public enum SessionState {
	CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
