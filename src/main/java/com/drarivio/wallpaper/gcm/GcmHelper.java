/*
 * Gets a GCM registration id, caches it in shared preferences together with the app's version
 * code, and reports it to a web endpoint along with the stored user id. registerGcm first reads
 * the cache, and an empty result means there is no cached id or that it belongs to another app
 * version. In that case registration, storage and the server report run in order on a background
 * thread, and the method returns false at once. The gcmRegistrationId field carries the id between
 * these steps. registerGCMonServer clears the stored id when no user exists or the server rejects
 * it, so the next registerGcm call registers again.
 */
package com.drarivio.wallpaper.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.ServerConnector;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class GcmHelper {

	private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	Context context;

	/**
	 * Created lazily on the first background registration and then reused by later calls on the
	 * same helper.
	 */
	protected GoogleCloudMessaging gcm;
	private String gcmRegistrationId;

	public GcmHelper(Context context) {
		this.context = context;
	}

	public boolean registerGcm() {

		// Loads the cached id into the field. The field is also what storeRegistrationId and the
		// server URL read later.
		setGcmRegistrationId(getRegistrationId());
		if (TextUtils.isEmpty(getGcmRegistrationId())) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (gcm == null)
							gcm = GoogleCloudMessaging
									.getInstance(context.getApplicationContext());
						// register makes a blocking network call, which is why it runs in
						// doInBackground. On IOException the id is neither stored nor reported.
						setGcmRegistrationId(gcm.register(PROJECT_NUMBER));
						storeRegistrationId(context, getGcmRegistrationId());
						registerGCMonServer();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void msg) {
				}
			}.execute(null, null, null);
			// false only means that registration has started; the result is not reported back to
			// the caller.
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Saves the id together with the current version code, so getRegistrationId can reject it
	 * after an app update.
	 */
	private static void storeRegistrationId(Context context, String regId) {
		final int appVersion = getAppVersion(context);
		SharedPreferences prefs = context.getSharedPreferences(
				Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		prefs.edit()
				.putString(Constants.PREFERENCES_REGISTRATION_ID, regId)
				.commit();
		prefs.edit().putInt(Constants.PREFERENCES_APP_VERSION, appVersion)
				.commit();
	}

	/**
	 * Looks up this app's own package entry and wraps the checked NameNotFoundException as an
	 * unchecked exception.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An id saved under version code 7 reads as "" once the app is at 8. With no version saved,
	 * the default of -1 also never matches, which forces a fresh registration.
	 */
	private String getRegistrationId() {
		SharedPreferences prefs = context.getSharedPreferences(
				Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(
				Constants.PREFERENCES_REGISTRATION_ID, "");
		int registeredVersion = prefs.getInt(
				Constants.PREFERENCES_APP_VERSION, -1);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			registrationId = "";
		}
		return registrationId;
	}

	public String getGcmRegistrationId() {
		return gcmRegistrationId;
	}

	public void setGcmRegistrationId(String gcmRegistrationId) {
		this.gcmRegistrationId = gcmRegistrationId;
	}

	public void registerGCMonServer() {
		SharedPreferences sp = context.getSharedPreferences(
				Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// -1 means no user has been saved; zero and negative ids are also treated as no user.
		int userId = sp.getInt(Constants.PREFERENCES_USERID, -1);
		if (userId > 0) {
			ServerConnector connector = new ServerConnector(context);
			try {
				// Sends the user id and push id as the UserId and Push_ID query parameters of a
				// GET URL.
				URL serverUrl = new URL(
						"https://wallpaper-api.example/ws/Pushregister.ashx"
								+ "?"
								+ "UserId"
								+ "=" + userId
								+ "&"
								+ "Push_ID"
								+ "=" + getGcmRegistrationId());
				String regResponse = connector.getJSON(serverUrl);
				// Any non-empty answer other than "OK" forces a new registration
				if (!(TextUtils.isEmpty(regResponse)
						|| "OK".equals(regResponse.trim()))) {
					sp.edit()
							.putString(
									Constants.PREFERENCES_REGISTRATION_ID, "")
							.commit();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} else {
			// With no user, the id is cleared, even one just stored, so registration repeats on a
			// later call.
			sp.edit()
					.putString(
							Constants.PREFERENCES_REGISTRATION_ID,
							"")
					.commit();
		}
	}
}
