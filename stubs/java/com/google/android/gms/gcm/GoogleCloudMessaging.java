// Stand-in for Google Cloud Messaging's client (play-services-gcm), which cannot be had here.
// register gives this install a registration id of its own, made once and kept in the
// stand-in's SharedPreferences file; pushes reach the app as GCM delivers them, as a
// com.google.android.c2dm.intent.RECEIVE broadcast whose extras are the message's data.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_GCM = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCES = "gcm_stand_in";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		Context applicationContext = context.getApplicationContext();
		return new GoogleCloudMessaging(applicationContext != null ? applicationContext : context);
	}

	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			String registrationId = prefs.getString(KEY_REGISTRATION_ID, null);
			if (registrationId == null) {
				registrationId = UUID.randomUUID().toString();
				prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
			}
			return registrationId;
		}
	}

	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String messageType = intent.getStringExtra("message_type");
		return messageType == null ? MESSAGE_TYPE_GCM : messageType;
	}
}
