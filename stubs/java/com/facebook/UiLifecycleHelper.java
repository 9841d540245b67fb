// Stand-in for the Facebook SDK 3 sign-in, which cannot be had here: it ties an activity's
// StatusCallback to the sessions that a LoginButton of that activity opens while it is resumed.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;
import java.util.WeakHashMap;

public class UiLifecycleHelper {

	private static final Map<Activity, Session.StatusCallback> resumed = new WeakHashMap<Activity, Session.StatusCallback>();

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	static synchronized Session.StatusCallback callbackOf(Activity activity) {
		return resumed.get(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
	}

	public void onResume() {
		synchronized (UiLifecycleHelper.class) {
			if (callback != null) {
				resumed.put(activity, callback);
			}
		}
	}

	public void onPause() {
		synchronized (UiLifecycleHelper.class) {
			resumed.remove(activity);
		}
	}

	public void onDestroy() {
		onPause();
	}

	/** The session lives for the whole process here, so there is nothing to save. */
	public void onSaveInstanceState(Bundle outState) {
	}
}
