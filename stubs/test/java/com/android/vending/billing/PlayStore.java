// Stand-in for Google Play's billing service and its purchase screen (a billing service), offered by the
// Robolectric device on bind. It answers unpaid: nothing is owned and the purchase screen is cancelled.
// Only a test's own call (own, buyOnScreen) makes an item owned or the screen answer a purchase, and
// such a purchase carries no valid signature.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class PlayStore extends IInAppBillingService.Stub {
	public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private boolean buyOnScreen = false;
	private int lastOrder = 0;

	/** Offers this store to every bind of the device, as Google Play would. */
	public PlayStore install() {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
		return this;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only API 3 with type inapp is supported, answering 3 otherwise, while Google Play also
		// supports subscriptions (type subs).
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		// Unlike Google Play, the answer has no INAPP_PURCHASE_ITEM_LIST, ignores the type and
		// continuation token, and each signature is empty rather than signed.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
		ArrayList<String> signatures = new ArrayList<String>();
		for (int i = 0; i < owned.size(); i++)
			signatures.add("");
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (owned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 7);
			return answer;
		}
		// developerPayload is dropped, so purchases here never carry it, unlike Google Play's
		// purchase data.
		Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku).putExtra("packageName", packageName);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
				PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String> item : owned.entrySet()) {
			if (item.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
				owned.remove(item.getKey());
				return 0;
			}
		}
		return 8;
	}

	/** The purchase screen's result data: null when the user cancels, as every run does. */
	public Intent answer(Intent screen) {
		if (!buyOnScreen)
			return null;
		String data = own(screen.getStringExtra("sku"), screen.getStringExtra("packageName"));
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	/** Test only: the user owns sku, unconsumed. */
	public String own(String sku, String packageName) {
		try {
			lastOrder++;
			String data = new JSONObject().put("orderId", "GPA." + lastOrder).put("packageName", packageName)
					.put("productId", sku).put("purchaseState", 0).put("purchaseToken", "token-" + lastOrder).toString();
			owned.put(sku, data);
			return data;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Test only: the purchase screen answers with a purchase instead of being cancelled. */
	public void buyOnScreen() {
		buyOnScreen = true;
	}
}
