// Stand-in for Taiwan Mobile's SSO library (a sign-in service): the members BillingPage calls.
package com.twm.android.ssoutil;

public class LoginData {
	private String retCode;
	private String subscrId;

	public String getRetCode() {
		return retCode;
	}

	public String getSubscrId() {
		return subscrId;
	}
}
