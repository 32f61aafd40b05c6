/*
 * Exercises IabHelper against PlayStore, which a test installs so that binding the billing service
 * reaches it; without install, setup fails. answers collects every listener result, and settle
 * runs the main looper with short sleeps until something arrives, which is needed because setup,
 * inventory and consume answer asynchronously.
 */
package com.lorbemex.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IabHelper against the Play billing stand-in that the device offers on bind. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
	private final List<Object> answers = new ArrayList<Object>();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private IabHelper setUp() {
		IabHelper helper = new IabHelper(activity);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				answers.add(result);
			}
		});
		settle();
		return helper;
	}

	private void settle() {
		// At most 100 rounds of 20 ms, about two seconds; if nothing came, lastResult then throws
		// on the empty list.
		for (int i = 0; i < 100 && answers.isEmpty(); i++) {
			// Runs the posted tasks, including the Runnables that the worker threads post through
			// mHandler.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private IabResult lastResult() {
		return (IabResult) answers.remove(answers.size() - 1);
	}

	@Test
	public void setupWithoutPlayFails() {
		setUp();
		// No PlayStore is installed, so setup reports code 3.
		assertEquals(3, lastResult().getResponse());
	}

	@Test
	public void inventoryListsTheOwnedItems() {
		PlayStore store = new PlayStore().install();
		store.own("gem100", "com.lorbemex.duckputone");
		IabHelper helper = setUp();
		assertTrue(lastResult().isSuccess());
		final Inventory[] inventory = new Inventory[1];
		helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				inventory[0] = inv;
				answers.add(result);
			}
		});
		settle();
		assertTrue(lastResult().isSuccess());
		// The owned item comes back with its token; an sku that is not owned gives null.
		assertEquals("token-1", inventory[0].getPurchase("gem100").getToken());
		assertNull(inventory[0].getPurchase("gem200"));
	}

	@Test
	public void purchaseFlowAnswersOnlyItsRequest() {
		new PlayStore().install().own("gem100", "com.lorbemex.duckputone");
		IabHelper helper = setUp();
		// Drops the setup result so only purchase answers remain.
		answers.clear();
		IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				answers.add(result);
			}
		};
		helper.launchPurchaseFlow(activity, "gem100", 1000, listener);
		// Buying an owned item is refused with code 7 at getBuyIntent and answered at once, with
		// no screen started.
		assertEquals(7, lastResult().getResponse());
		helper.launchPurchaseFlow(activity, "gem200", 1000, listener);
		// An sku that is not owned opens the buy screen, whose intent carries the sku.
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("gem200", screen.getStringExtra("sku"));
		// A different request code is ignored and leaves no answer.
		assertFalse(helper.handleActivityResult(999, Activity.RESULT_CANCELED, null));
		assertTrue(answers.isEmpty());
		assertTrue(helper.handleActivityResult(1000, Activity.RESULT_CANCELED, null));
		// A null Intent with RESULT_CANCELED maps to -1005.
		assertTrue(lastResult().getMessage().contains("-1005:"));
	}

	@Test
	public void consumeRemovesAnOwnedItemOnly() throws Exception {
		PlayStore store = new PlayStore().install();
		// own returns the purchase JSON, which becomes a Purchase with an empty signature.
		Purchase owned = new Purchase(store.own("gem100", "com.lorbemex.duckputone"), "");
		IabHelper helper = setUp();
		answers.clear();
		IabHelper.OnConsumeFinishedListener listener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				answers.add(result);
			}
		};
		helper.consumeAsync(owned, listener);
		settle();
		assertTrue(lastResult().isSuccess());
		helper.consumeAsync(owned, listener);
		settle();
		// The second consume is refused with 8, as the item is no longer owned.
		assertEquals(8, lastResult().getResponse());
	}
}
