// Stand-in for the Facebook SDK 3 (a sign-in service, served by no registry). Logging in signs in the
// account of the JSON file that the system property facebook.account names (the user's input):
// {"id": "...", "name": "...", "gender": "...", "friends": [{"id": "...", "name": "..."}]}.
// With no such file the login fails.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private JSONObject account;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * allowLoginUI is ignored and no login screen shows; the SDK's version returns null when it
	 * cannot open without UI and allowLoginUI is false, while this one always returns a session.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session(activity);
		Exception error = null;
		try {
			String path = System.getProperty("facebook.account");
			if (path == null)
				throw new FacebookException("no Facebook account given (facebook.account)");
			session.account = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			session.state = SessionState.OPENED;
		} catch (Exception e) {
			session.state = SessionState.CLOSED_LOGIN_FAILED;
			error = e instanceof FacebookException ? e : new FacebookException("login failed: " + e);
		}
		setActiveSession(session);
		final Exception exception = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.call(session, session.state, exception);
			}
		});
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		account = null;
	}

	/** The signed-in account, or null when the session is not open. */
	JSONObject account() {
		return isOpened() ? account : null;
	}
}
