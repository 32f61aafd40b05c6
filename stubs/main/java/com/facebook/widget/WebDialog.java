// Stand-in for the Facebook SDK 3 (a sign-in service, served by no registry). Shown with an open session,
// it prints the action and its params as what Facebook received and completes with the new post's or
// request's id; with none it completes with an error.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static int lastId = 0;
	private final Session session;
	private final String action;
	private final Bundle params;
	private OnCompleteListener listener;

	private WebDialog(Context context, Session session, String action, Bundle params) {
		super(context);
		this.session = session;
		this.action = action;
		this.params = params;
	}

	@Override
	public void show() {
		// No web page loads: with an open session it prints and completes at once, while the SDK's
		// dialog shows Facebook's page in a WebView and completes when the user finishes.
		super.show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (session != null && session.isOpened()) {
					System.out.println("facebook: " + action + " " + params);
					Bundle values = new Bundle();
					values.putString("feed".equals(action) ? "post_id" : "request", String.valueOf(++lastId));
					listener.onComplete(values, null);
				} else {
					listener.onComplete(null, new FacebookException("session is not open"));
				}
				dismiss();
			}
		});
	}

	public static class Builder {
		private final WebDialog dialog;

		public Builder(Context context, Session session, String action, Bundle params) {
			dialog = new WebDialog(context, session, action, params);
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			dialog.listener = listener;
			return this;
		}

		public WebDialog build() {
			return dialog;
		}
	}
}
