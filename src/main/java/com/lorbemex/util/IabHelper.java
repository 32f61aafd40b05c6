/*
 * Wraps the Play in-app billing service for one Context. startSetup must run first: it binds the
 * service and, once connected, checks v3 support and reports through its listener, and every other
 * call then uses the mService it stored. Inventory queries and consumes each run on a new thread
 * and post their result back to the main looper through mHandler. launchPurchaseFlow starts Play's
 * buy screen and keeps the request code and listener that handleActivityResult later matches, and
 * dispose unbinds and drops both the service and that listener.
 */
package com.lorbemex.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/** Google Play in-app billing, API 3: binds the Play billing service and runs its calls for BillingPage. */
public class IabHelper {
	private static final String TAG = "IabHelper";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Codes from 0 up come from the service itself; the IABHELPER_ codes from -1001 down are made
	 * in this class, and IabResult turns both kinds into text.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	/**
	 * Tied to the main looper so that listener calls made from the worker threads run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set on connection and cleared on disconnect or dispose; the calls below use it without a
	 * null check, so they need setup to have connected first.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Together with mPurchaseListener, kept from launchPurchaseFlow until handleActivityResult;
	 * only one pending purchase is tracked, and a new launch overwrites it.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx) {
		mContext = ctx;
	}

	/**
	 * The result arrives later in onServiceConnected, or at once when bindService refuses the
	 * bind.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				if (mService == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
				} else {
					try {
						// Asks whether billing API version 3 with in-app items works for this
						// package; any nonzero answer becomes a failed IabResult, for example 3
						// when billing is unavailable.
						int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Setup successful." : "Error checking for billing v3 support.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// On a failed bind the connection is dropped, so dispose will not try to unbind it, and
		// the listener hears code 3 straight away.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Pages through the owned purchases on a background thread and hands the listener one
	 * Inventory.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					String continueToken = null;
					do {
						// The first call passes a null token; each page may return
						// INAPP_CONTINUATION_TOKEN, and the loop repeats while that token is
						// non-empty, adding every page to the same Inventory.
						Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
						int response = getResponseCodeFromBundle(owned);
						// A non-OK page stops the paging; purchases from earlier pages stay in the
						// inventory the listener receives.
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory (querying owned items).");
							break;
						}
						ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
						for (int i = 0; i < purchaseDataList.size(); i++) {
							// Data and signature lists are paired by index; a later purchase with
							// the same sku replaces the earlier one in Inventory.
							inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
						}
						continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
					} while (continueToken != null && continueToken.length() > 0);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					// A purchase JSON that cannot be parsed ends the query with -1002.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// Copied into a final local so the posted Runnable can read it.
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			// The last argument is an empty developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Log.i(TAG, "Unable to buy item, Error response: " + response);
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored only after a successful buy intent, so a refused request leaves an earlier
			// pending purchase as it was.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The outcome of Play's screen comes back through the activity's onActivityResult,
			// which has to pass it to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Returns false and does nothing for any other request code or when no listener is pending, so
	 * the caller can route that result elsewhere.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		// A missing Intent counts as OK here; with RESULT_CANCELED it then ends as -1005, and with
		// RESULT_OK reading its extras throws and the catch below gives -1002.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(data.getExtras());
		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (Exception e) {
				// Any failure to build the Purchase, unparsable JSON included, becomes -1002.
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			// A non-OK code from the extras is passed on; otherwise -1006, for example an
			// unexpected result code with RESPONSE_CODE 0.
			result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Problem purchasing item.");
		}
		// The listener and request code are not cleared here; they last until the next launch or
		// dispose.
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes by the purchase token on a worker thread and posts the result, with the same
	 * Purchase, to the main looper.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * A null bundle or a missing RESPONSE_CODE counts as OK (0); a value that is present must be a
	 * Number, such as Integer or Long, and is narrowed to int.
	 */
	private static int getResponseCodeFromBundle(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		return ((Number) o).intValue();
	}
}
