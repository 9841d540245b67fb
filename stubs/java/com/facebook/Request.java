// Stand-in for the Facebook SDK 3 sign-in, which cannot be had here: the "me" request answers
// with the profile the session was opened with (see Session), on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		JSONObject profile = session != null && session.isOpened() ? session.getProfile() : null;
		final GraphUser user = profile != null ? new GraphUser(profile) : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(user, new Response());
				}
			}
		});
	}
}
