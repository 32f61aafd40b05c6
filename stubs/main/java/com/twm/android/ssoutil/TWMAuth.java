// Stand-in for Taiwan Mobile's SSO library (a sign-in service): the members BillingPage calls.
package com.twm.android.ssoutil;

public class TWMAuth {
	public void NotifyOrientationChanged() {
	}
}
