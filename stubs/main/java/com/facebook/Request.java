// Stand-in for the Facebook SDK 3 (a sign-in service, served by no registry): answers the Graph requests
// from the account that the session signed in (see Session).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final GraphUserCallback userCallback;
	private final GraphUserListCallback listCallback;

	private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback listCallback) {
		this.session = session;
		this.userCallback = userCallback;
		this.listCallback = listCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback, null);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, null, callback);
	}

	/**
	 * Nothing goes over the network: the answer comes from the session's account file, posted to
	 * the main looper, while the SDK's version sends a Graph request and returns a
	 * RequestAsyncTask.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JSONObject account = session == null ? null : session.account();
				Response response = new Response(account == null ? new FacebookException("session is not open") : null);
				if (userCallback != null) {
					userCallback.onCompleted(account == null ? null : new GraphUser(account), response);
					return;
				}
				List<GraphUser> friends = null;
				if (account != null) {
					friends = new ArrayList<GraphUser>();
					JSONArray list = account.optJSONArray("friends");
					for (int i = 0; list != null && i < list.length(); i++)
						friends.add(new GraphUser(list.optJSONObject(i)));
				}
				listCallback.onCompleted(friends, response);
			}
		});
	}
}
