// Stand-in for the game's native engine (not rebuilt): a Robolectric shadow of the natives that
// FaceBookHelper calls. It prints each call as one line and keeps them, in order, for the tests.
package com.lorbemex.duckputone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FaceBookHelper.class)
public class EngineShadow {
	public static final List<String> calls = new ArrayList<String>();

	/**
	 * Each native call is only printed and recorded; no engine receives it, so nothing the engine
	 * would do next happens.
	 */
	private static void call(String line) {
		System.out.println("engine: " + line);
		calls.add(line);
	}

	@Implementation
	protected static void nativeIslogin(int aIslogin) {
		call("nativeIslogin " + aIslogin);
	}

	@Implementation
	protected static void setUserInfo(String[] aUserInfo, int aState) {
		call("setUserInfo " + Arrays.toString(aUserInfo) + " " + aState);
	}

	@Implementation
	protected static void doCallback(int aState) {
		call("doCallback " + aState);
	}

	@Implementation
	protected static void setFriendsListBegin() {
		call("setFriendsListBegin");
	}

	@Implementation
	protected static void setFriendsList(String[][] aFriendsInfo, int aState) {
		call("setFriendsList " + Arrays.deepToString(aFriendsInfo) + " " + aState);
	}
}
