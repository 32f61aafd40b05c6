// The start: stands in for the Android device and the game's native engine (not rebuilt). It launches
// TSone_SNS under Robolectric, with Google Play's billing stand-in on the device and the billing server
// stand-in running, then plays the user's command file: each line is the engine's call into
// FaceBookHelper, or the payment library's caller, its checkout page or its user. It prints each line
// and what came back. Run: mvn -q test -Dtest=Device -Dscript=FILE (see README).
package com.lorbemex.duckputone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.vending.billing.PlayStore;
import com.lorbemex.payment.BillingPage;
import com.lorbemex.payment.BillingResult;
import com.lorbemex.payment.UpdateAPP;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.BillingServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Device {
	static final String USAGE = "usage: mvn -q test -Dtest=Device -Dscript=FILE [-Dfacebook.account=FILE]"
			+ " [-Dbilling.data=FILE] [-Dlaunch=URI]\ncommands: login 0|1, islogin, logout, myinfo, friends,"
			+ " share NAME URL, invite ID MESSAGE, pay ACCOUNT APPID AMOUNT, page finish, page checkout ITEM,"
			+ " txid TXID, update APPID VERSION, ok, cancel, install PACKAGE";

	public final List<String> printed = new ArrayList<String>();
	public final PlayStore store = new PlayStore();
	private TSone_SNS game;
	public ActivityController<BillingPage> page;
	private final Application app = RuntimeEnvironment.getApplication();
	private Dialog lastDialog;
	private String lastUrl;
	private int toasts;

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script");
		if (script == null) {
			System.out.println(USAGE);
			return;
		}
		String data = System.getProperty("billing.data");
		BillingServer server = new BillingServer(data == null ? null : new File(data)).start();
		try {
			start(System.getProperty("launch"));
			for (String line : Files.readAllLines(Paths.get(script))) {
				if (line.trim().length() > 0 && !line.startsWith("#"))
					play(line.trim());
			}
		} finally {
			server.stop();
		}
	}

	/** Launches the game, as the device does, with the launching Intent's data Uri when given. */
	public void start(String launchUri) {
		com.facebook.Session.setActiveSession(null);
		FaceBookHelper.mHandler = null;
		EngineShadow.calls.clear();
		BillingPage.RegisterBilling(null);
		store.install();
		Intent launch = new Intent(Intent.ACTION_MAIN);
		if (launchUri != null)
			launch.setData(Uri.parse(launchUri));
		game = Robolectric.buildActivity(TSone_SNS.class, launch).setup().get();
	}

	public void play(String line) {
		print("> " + line);
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		try {
			command(line);
		} catch (RuntimeException e) {
			print("error: " + e);
		}
		settle(before);
		report();
		// No purchase screen shows: PlayStore answers the started intent at once, cancelled unless
		// the test called buyOnScreen, and only for the open checkout page.
		ShadowActivity.IntentForResult screen = page == null ? null : shadowOf(page.get()).getNextStartedActivityForResult();
		if (screen != null && PlayStore.PURCHASE_SCREEN.equals(screen.intent.getAction())) {
			Intent bought = store.answer(screen.intent);
			print("play: purchase screen " + (bought == null ? "cancelled" : "bought"));
			shadowOf(page.get()).receiveResult(screen.intent, bought == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, bought);
			settle(before);
			report();
		}
	}

	private void command(String line) {
		String[] w = line.split("\\s+");
		String rest = w.length > 2 ? line.substring(line.indexOf(w[2], w[0].length() + w[1].length())) : "";
		switch (w[0] + (w.length > 1 && w[0].equals("page") ? " " + w[1] : "")) {
		case "login": FaceBookHelper.handlerSendMsg(FaceBookHelper.FACEBOOK_HELPER_LOGIN, Integer.parseInt(w[1])); break;
		case "islogin": FaceBookHelper.handlerSendMsg(FaceBookHelper.FACEBOOK_HELPER_ISLOGIN); break;
		case "logout": FaceBookHelper.handlerSendMsg(FaceBookHelper.FACEBOOK_HELPER_LOGOUT); break;
		case "myinfo": FaceBookHelper.handlerSendMsg(FaceBookHelper.FACEBOOK_HELPER_REQMYINFO); break;
		case "friends": FaceBookHelper.handlerSendMsg(FaceBookHelper.FACEBOOK_HELPER_FRIENDINFO); break;
		case "share": FaceBookHelper.handlerSendMsg(FaceBookHelper.FACEBOOK_HELPER_SHAREIMAGE,
				line.substring(w[0].length(), line.lastIndexOf(' ')).trim(), w[w.length - 1]); break;
		case "invite": FaceBookHelper.handlerSendMsg(FaceBookHelper.FACEBOOK_HELPER_INVITE, w[1], rest); break;
		case "pay": pay(w[1], w[2], Integer.parseInt(w[3])); break;
		case "page finish": checkoutPage().Notifyfinish(); break;
		case "page checkout": checkoutPage().googleCheckOut("{\"item\": \"" + rest + "\"}"); break;
		case "txid": print("txid: " + BillingPage.getTXIDStatus(w[1])); break;
		case "update": update(w[1], Integer.parseInt(w[2])); break;
		case "ok": click(DialogInterface.BUTTON_POSITIVE); break;
		case "cancel": click(DialogInterface.BUTTON_NEGATIVE); break;
		case "install": install(w[1]); break;
		default: print(USAGE);
		}
	}

	private void pay(String account, String appId, int amount) {
		BillingPage.RegisterBilling(new BillingResult() {
			public void NotifyTXID(String txid) {
				print("caller: NotifyTXID " + txid);
			}

			public void onError(int code, String description) {
				print("caller: onError " + code + " " + description);
			}
		});
		Intent intent = new Intent(game, BillingPage.class).putExtra(BillingPage.ACCOUNT, account)
				.putExtra(BillingPage.APPID, appId).putExtra(BillingPage.AMOUNT, amount);
		page = Robolectric.buildActivity(BillingPage.class, intent).setup();
	}

	/** The game checks for a newer version off the UI thread, as UpdateAPP's runOnUiThread calls expect. */
	private void update(String appId, int version) {
		new Thread(() -> print("update: " + new UpdateAPP().doCheckVersion(game, appId, version))).start();
	}

	/** The checkout page's side of the JavaScript bridge. */
	private BillingPage.toJSObject checkoutPage() {
		return (BillingPage.toJSObject) shadowOf(webView()).getJavascriptInterface("Notifyfinish");
	}

	private WebView webView() {
		ViewGroup content = page.get().findViewById(android.R.id.content);
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private void click(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing())
			((AlertDialog) dialog).getButton(which).performClick();
		else
			print("no dialog is shown");
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Only a package record is added, so the package manager reports the package as installed,
		// but no APK or code exists, unlike a real install.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Runs the main looper until the threads that the command started are done or idle and no task is left (10 s at most). */
	private static void settle(Set<Thread> before) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			// Under Robolectric the main looper runs posted tasks only when idled, unlike a
			// device's, so callbacks that the stubs and background threads post run only here.
			looper.idle();
			boolean busy = !looper.isIdle();
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= !before.contains(t) && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED);
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Prints what the user sees now: a new dialog, a new toast, started activities, the checkout page. */
	private void report() {
		String url = page == null ? null : shadowOf(webView()).getLastLoadedUrl();
		if (url != null && !url.equals(lastUrl)) {
			lastUrl = url;
			print("page: loaded " + url + " cookie " + CookieManager.getInstance().getCookie(url));
			// Robolectric's WebView loads nothing and never calls onPageFinished itself, so the
			// finish is reported by hand once for each new URL, as a device would after the page
			// loaded.
			shadowOf(webView()).getWebViewClient().onPageFinished(webView(), url);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != lastDialog && dialog instanceof AlertDialog && dialog.isShowing()) {
			ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
			print("dialog: " + shown.getTitle() + " | " + shown.getMessage());
			lastDialog = dialog;
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			print("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;)
			print("started: " + started.getAction() + " type " + started.getType() + " data " + started.getData());
		if (page != null && page.get().isFinishing()) {
			print("page: finished");
			page.pause().stop().destroy();
			page = null;
		}
	}

	private void print(String line) {
		System.out.println(line);
		printed.add(line);
	}
}
