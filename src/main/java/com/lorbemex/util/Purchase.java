/*
 * Parses the purchase JSON once in the constructor and keeps the raw text and signature unchanged,
 * so the exact text can later be checked against the signature.
 */
package com.lorbemex.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase as Google Play signed it: its JSON and the signature of that JSON. */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mOrderId;
	private final String mSku;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// Invalid JSON throws JSONException to the caller; a missing field becomes an empty string
		// through optString, so JSON without orderId gives "".
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
