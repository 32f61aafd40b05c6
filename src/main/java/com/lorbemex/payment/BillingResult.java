/*
 * Callback contract for the outcome of a payment: a transaction id on success, or an error code
 * with its text.
 */
package com.lorbemex.payment;

/** What BillingPage reports to the caller that registers it with BillingPage.RegisterBilling. */
public interface BillingResult {
	void NotifyTXID(String txid);
	void onError(int code, String description);
}
