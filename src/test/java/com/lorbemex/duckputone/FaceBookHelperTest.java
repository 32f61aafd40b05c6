/*
 * Drives the game through Device and checks, in order, the engine calls that EngineShadow records
 * for each Facebook command. Before each test the account JSON is written to a temporary file and
 * the facebook.account system property points at it; the property is cleared afterwards so no test
 * sees another's setting. expect compares and then clears the recorded calls, so each expect
 * covers only the calls made since the previous one.
 */
package com.lorbemex.duckputone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The engine's Facebook jobs, through TSone_SNS and FaceBookHelper as the start joins them. */
@RunWith(RobolectricTestRunner.class)
public class FaceBookHelperTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Device device = new Device();

	@Before
	public void signInAnn() throws Exception {
		File account = folder.newFile("me.json");
		Files.write(account.toPath(), ("{\"id\": \"1001\", \"name\": \"Ann\", \"gender\": \"female\", \"friends\":"
				+ " [{\"id\": \"1002\", \"name\": \"Bob\"}, {\"id\": \"1003\", \"name\": \"Cho\"}]}").getBytes("UTF-8"));
		// A system property is global to the JVM, which is why forgetAccount has to clear it after
		// every test.
		System.setProperty("facebook.account", account.getPath());
	}

	@After
	public void forgetAccount() {
		System.clearProperty("facebook.account");
	}

	private void expect(String... calls) {
		assertEquals(Arrays.asList(calls), EngineShadow.calls);
		EngineShadow.calls.clear();
	}

	@Test
	public void loginGivesTheUserAndIsloginFollowsIt() {
		device.start(null);
		device.play("islogin");
		// Before any login the session reports 0.
		expect("nativeIslogin 0");
		device.play("login 1");
		device.play("islogin");
		// After login the user info comes with state 1 and islogin follows with 1; a login
		// argument of 0 gives the same report.
		expect("setUserInfo [1001, Ann, female] 1", "nativeIslogin 1");
		device.play("login 0");
		expect("setUserInfo [1001, Ann, female] 1");
	}

	@Test
	public void openedFromAnAppRequestReportsStateTwoOnce() {
		// Started from a URI with request_ids, the first login must report state 2 and the second
		// falls back to 1.
		device.start("https://apps.facebook.com/duckputone/?request_ids=555");
		device.play("login 1");
		device.play("login 1");
		expect("setUserInfo [1001, Ann, female] 2", "setUserInfo [1001, Ann, female] 1");
	}

	@Test
	public void loginWithNoAccountReportsStateZero() {
		// Without the property, login reports an empty user with state 0 and myinfo answers 0.
		System.clearProperty("facebook.account");
		device.start(null);
		device.play("login 1");
		device.play("myinfo");
		expect("setUserInfo [null] 0", "doCallback 0");
	}

	@Test
	public void logoutClosesTheSession() {
		device.start(null);
		device.play("login 1");
		device.play("myinfo");
		device.play("logout");
		device.play("islogin");
		device.play("myinfo");
		// After logout, islogin gives 0 and myinfo answers 0.
		expect("setUserInfo [1001, Ann, female] 1", "doCallback 1", "nativeIslogin 0", "doCallback 0");
	}

	@Test
	public void friendsArePushedOneByOne() {
		device.start(null);
		device.play("friends");
		// Even without a login the friends list is opened and then closed with callback 0.
		expect("setFriendsListBegin", "doCallback 0");
		device.play("login 1");
		device.play("friends");
		// Each friend is a separate setFriendsList call, in the order of the account file.
		expect("setUserInfo [1001, Ann, female] 1", "setFriendsListBegin", "setFriendsList [[1002, Bob]] 1",
				"setFriendsList [[1003, Cho]] 1", "doCallback 1");
	}

	@Test
	public void shareAndInviteGoThroughTheDialog() {
		// System.out is swapped to capture the dialog parameters printed for feed and apprequests,
		// and restored in finally so a failing play cannot leave it redirected.
		PrintStream console = System.out;
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		device.start(null);
		device.play("share Duck score http://img.example/score.png");
		device.play("invite 1002 come and play");
		// Before login, share and invite each answer 0.
		expect("doCallback 0", "doCallback 0");
		device.play("login 1");
		System.setOut(new PrintStream(received, true));
		try {
			device.play("share Duck score http://img.example/score.png");
			device.play("invite 1002 come and play");
		} finally {
			System.setOut(console);
		}
		assertTrue(received.toString().contains("facebook: feed Bundle[{picture=http://img.example/score.png, name=Duck score"));
		assertTrue(received.toString().contains("facebook: apprequests Bundle[{suggestions=1002, message=come and play}]"));
		expect("setUserInfo [1001, Ann, female] 1", "doCallback 1", "doCallback 1");
	}
}
