/*
 * Runs the payment flow end to end: each test starts a BillingServer on a temporary JSON file of
 * per-app settings, plays pay, page and dialog commands on Device, and reads the lines it printed.
 * The settings give three apps: web with a hack list and disableHack 1, lenient with the same list
 * but no disableHack, and iab with a key. The tests cover web checkout, refused and unanswered
 * orders, order status, Play purchases and the hack-list checks.
 */
package com.lorbemex.payment;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorbemex.duckputone.Device;
import com.lorbemex.util.IabResult;
import com.lorbemex.util.Purchase;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BillingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The payment jobs, from the caller's pay command through BillingPage, the server and Play stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BillingPageTest {
	/**
	 * The general warning dialog line that several failure paths print.
	 */
	static final String WARNING = "dialog: 警告訊息 | 系統(網路)發生問題導致無法正常進行交易,如有任何疑問請洽客服人員-07000000000";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Device device = new Device();
	private BillingServer server;

	@Before
	public void startServer() throws Exception {
		File data = folder.newFile("billing.json");
		Files.write(data.toPath(), ("{\"web\": {\"setting\": {\"hack\": [\"com.cheat.speed\"], \"disableHack\": 1}},"
				+ " \"lenient\": {\"setting\": {\"hack\": [\"com.cheat.speed\"]}},"
				+ " \"iab\": {\"setting\": {\"key\": \"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA\"}}}").getBytes("UTF-8"));
		// start returns the server itself, which is kept for stop and for markPaid.
		server = new BillingServer(data).start();
		device.start(null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private boolean saw(String line) {
		return device.printed.contains(line);
	}

	@Test
	public void webCheckoutLoadsTheOrderPageUntilItFinishes() {
		device.play("pay ann web 100");
		assertTrue(saw("caller: NotifyTXID TX1"));
		// The last printed line must be the page load, carrying the order id TX1 in its path and
		// the session cookie.
		String loaded = device.printed.get(device.printed.size() - 1);
		assertTrue(loaded, loaded.startsWith("page: loaded http://billing.example/pay/TX1 cookie BILLINGSESSION="));
		device.play("page finish");
		assertTrue(saw("page: finished"));
	}

	@Test
	public void refusedOrderGivesItsErrorAndTheWarning() {
		device.play("pay ann web 0");
		// An amount of 0 is expected to be refused with code 2 and the server's text.
		assertTrue(saw("caller: onError 2 amount must be above 0"));
		assertTrue(saw(WARNING));
		device.play("ok");
		assertTrue(saw("page: finished"));
	}

	@Test
	public void noAnswerGivesErrorNinetyNineAndTheNetworkWarning() throws Exception {
		// With the server stopped the request gets no answer, expected as code 99 and a different
		// warning; the server is started again at the end for stopServer.
		server.stop();
		device.play("pay ann web 100");
		assertTrue(saw("caller: onError 99 ConnectTimeoutException : checkoutResult = null"));
		assertTrue(saw("dialog: 警告訊息 | 系統(網路)發生問題導致無法正常進行交易,請稍候再試!"));
		server.start();
	}

	@Test
	public void orderStatusIsReadFromTheServer() {
		device.play("pay ann web 100");
		device.play("txid TX1");
		// Status "0" here, compared with "1" after markPaid in a later test.
		assertTrue(saw("txid: {\"txId\":\"TX1\",\"amount\":\"100\",\"status\":\"0\"}"));
	}

	@Test
	public void cancelledPlayPurchaseClosesThePage() {
		device.play("pay ann iab 30");
		device.play("page checkout gem100");
		// Play's buy screen is started with the PURCHASE action; with no buy set up on the store
		// the screen is cancelled and the page closes.
		assertTrue(saw("started: com.android.vending.billing.PURCHASE type null data null"));
		assertTrue(saw("play: purchase screen cancelled"));
		assertTrue(saw("page: finished"));
	}

	@Test
	public void boughtPurchaseMeetsTheSignatureCheck() {
		device.store.buyOnScreen();
		device.play("pay ann iab 30");
		device.play("page checkout gem100");
		assertTrue(saw("play: purchase screen bought"));
		// The test expects the signature check to refuse the bought purchase: the warning shows
		// and no receipt reaches the server.
		assertTrue(saw(WARNING));
		assertTrue(server.receipts.isEmpty());
	}

	@Test
	public void ownedItemKeepsTheOrderWhichIsRestoredAndConsumedBehindTheCheck() throws Exception {
		// With the item already owned, buying fails, while the order id stays stored under the sku
		// in the page's ORDER preference.
		device.store.own("gem100", "com.lorbemex.duckputone");
		device.play("pay ann iab 30");
		device.play("page checkout gem100");
		assertTrue(saw("dialog: 警告訊息 | 目前無法購買此項商品,如有任何疑問請洽客服人員-07000000000"));
		SharedPreferences orders = device.page.get().getPreferences(Context.MODE_PRIVATE);
		assertEquals("{\"gem100\":\"TX1\"}", orders.getString("ORDER", ""));
		device.play("ok");

		// At the next start the unconsumed purchase of the stored order is restored: its signature is refused.
		device.printed.clear();
		device.play("pay ann iab 30");
		assertTrue(saw(WARNING));
		assertFalse(saw("caller: NotifyTXID TX2"));

		// Behind the signature check: the order is paid, and consuming it ends the stored order.
		server.markPaid("TX1");
		assertEquals("1", BillingPage.getTXIDStatus("TX1").getString("status"));
		// The consume listener is called directly, so the test needs no consume from Play.
		Purchase purchase = new Purchase("{\"productId\":\"gem100\",\"purchaseToken\":\"token-1\"}", "");
		device.page.get().mIAB_ConsumeFinished.onConsumeFinished(purchase, new IabResult(0, "consumed"));
		assertTrue(saw("caller: NotifyTXID TX1"));
		// Consuming removes the sku from ORDER, leaving an empty JSON object.
		assertEquals("{}", orders.getString("ORDER", ""));
	}

	@Test
	public void freedomInstalledSkipsPlayBilling() {
		// With that package installed, the page reports the txid but never opens Play's screen,
		// then shows the warning.
		device.play("install cc.cz.madkite.freedom");
		device.play("pay ann iab 30");
		device.play("page checkout gem100");
		assertTrue(saw("caller: NotifyTXID TX1"));
		assertFalse(saw("play: purchase screen cancelled"));
		assertTrue(saw(WARNING));
	}

	@Test
	public void cheatAppOfTheSettingsRefusesOrFallsBackToTheWeb() {
		device.play("install com.cheat.speed");
		device.play("pay ann web 100");
		// web has disableHack 1, so the listed package blocks the order; lenient lacks it and
		// still gets a txid.
		assertTrue(saw(WARNING));
		assertFalse(saw("caller: NotifyTXID TX1"));
		device.play("ok");
		device.play("pay ann lenient 100");
		assertTrue(saw("caller: NotifyTXID TX1"));
	}
}
