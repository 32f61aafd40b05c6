/*
 * Tests the update check: the server JSON lists the game at version 2 with a message and an apk
 * file, and the device asks with its own version. A lower version must show the dialog and, on ok,
 * download the apk and open it with the package-archive type; the same version must give a toast
 * instead.
 */
package com.lorbemex.payment;

import com.lorbemex.duckputone.Device;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BillingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The version check and update, through UpdateAPP and UpdateAPK. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAPPTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Device device = new Device();
	private BillingServer server;

	@Before
	public void startServer() throws Exception {
		File data = folder.newFile("billing.json");
		Files.write(data.toPath(), "{\"game\": {\"version\": 2, \"message\": \"新版本上線\", \"apk\": \"game.apk\"}}".getBytes("UTF-8"));
		// Written in the same folder as billing.json, under the name that the JSON gives.
		Files.write(folder.newFile("game.apk").toPath(), "apk bytes".getBytes("UTF-8"));
		server = new BillingServer(data).start();
		device.start(null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void newerVersionIsDownloadedAndOpened() throws Exception {
		// Version 1 is below the listed 2, so an update is reported.
		device.play("update game 1");
		assertTrue(device.printed.contains("update: true"));
		// The dialog line has the message as its title and an empty text after the bar.
		assertTrue(device.printed.contains("dialog: 新版本上線 | "));
		device.play("ok");
		String started = device.printed.get(device.printed.size() - 1);
		String prefix = "started: android.intent.action.VIEW type application/vnd.android.package-archive data file://";
		assertTrue(started, started.startsWith(prefix));
		assertEquals("apk bytes", new String(Files.readAllBytes(Paths.get(started.substring(prefix.length()))), "UTF-8"));
	}

	@Test
	public void cancelClosesTheDialogWithoutDownload() {
		device.play("update game 1");
		// The first cancel closes the dialog; the second finds none, which the device prints last.
		device.play("cancel");
		device.play("cancel");
		assertEquals("no dialog is shown", device.printed.get(device.printed.size() - 1));
	}

	@Test
	public void latestVersionGivesTheToast() {
		// The same version as listed: no update.
		device.play("update game 2");
		assertTrue(device.printed.contains("update: false"));
		assertTrue(device.printed.contains("toast: 已是最新版本"));
	}
}
