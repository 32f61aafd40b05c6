/*
 * Sets an active Facebook session if none exists, flags a launch from an app request, then builds
 * the FaceBookHelper on this activity.
 */
package com.lorbemex.duckputone;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.Session;

public class TSone_SNS extends Activity {
	/** 1 when the game was opened from a Facebook app request; FaceBookHelper.login consumes it. */
	public int app_request_type = 0;
	protected FaceBookHelper mFaceBookHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(this));
		}
		Uri data = getIntent().getData();
		// A launch URI carrying request_ids, as in ?request_ids=555, gives 1; a missing URI or a
		// missing parameter gives 0.
		app_request_type = (data != null && data.getQueryParameter("request_ids") != null) ? 1 : 0;
		mFaceBookHelper = new FaceBookHelper(this);
	}
}
