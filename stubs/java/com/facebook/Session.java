// Stand-in for the Facebook SDK 3 sign-in, which cannot be had here. Opening a session signs in
// the account whose profile the person running the app gives: a small JSON file named by the
// system property facebook.profile (keys id, first_name, last_name, birthday, email, gender,
// location {name}). With no readable profile, opening ends with the session CLOSED.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static volatile Session activeSession;

	private SessionState state = SessionState.CREATED;
	private List<String> permissions = new ArrayList<String>();
	private JSONObject profile;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Signs in the given profile for reading with these permissions and tells the StatusCallback
	 * that the activity's UiLifecycleHelper was given: OPENED, or CLOSED when no profile is given.
	 */
	public void openForRead(Activity activity, List<String> readPermissions) {
		Exception exception = null;
		try {
			profile = readProfile();
			permissions = new ArrayList<String>(readPermissions);
			state = SessionState.OPENED;
		} catch (IOException e) {
			exception = e;
		} catch (JSONException e) {
			exception = e;
		}
		if (exception != null) {
			profile = null;
			permissions = new ArrayList<String>();
			state = SessionState.CLOSED;
		}
		StatusCallback callback = UiLifecycleHelper.callbackOf(activity);
		if (callback != null) {
			callback.call(this, state, exception);
		}
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	public void close() {
		state = SessionState.CLOSED;
	}

	public void closeAndClearTokenInformation() {
		profile = null;
		permissions = new ArrayList<String>();
		close();
	}

	/** The stand-in signs in without another screen, so no activity result is its own. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	JSONObject getProfile() {
		return profile;
	}

	private static JSONObject readProfile() throws IOException, JSONException {
		String path = System.getProperty("facebook.profile");
		if (path == null || path.length() == 0) {
			throw new IOException("No Facebook profile given: run with -Dfacebook.profile=FILE");
		}
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new JSONObject(new String(out.toByteArray(), "UTF-8"));
		} finally {
			in.close();
		}
	}
}
