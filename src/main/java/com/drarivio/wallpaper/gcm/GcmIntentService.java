/*
 * IntentService that handles GCM pushes passed on by GcmBroadcastReceiver, on the service's worker
 * thread. It acts only when a positive user id is stored and the intent is a non-empty GCM data
 * message. The integer in the "type" extra selects the action: a wallpaper synchronization using
 * the stored screen size, or a notification that opens the message or poll activity with the
 * pushed item id. Both the normal end and the early return on a bad type complete the wakeful
 * intent, which releases the receiver's wake lock.
 */
package com.drarivio.wallpaper.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.WallpaperSynchronizator;
import com.drarivio.wallpaper.message.MessageActivity;
import com.drarivio.wallpaper.poll.PollActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	
	/**
	 * Codes matched against the parsed "type" extra; any other value is ignored.
	 */
	private static final int TYPE_SYNCHRONIZATION = 1;
	private static final int TYPE_POLL            = 2;
	private static final int TYPE_MESSAGE         = 3;
	
	/**
	 * Reloaded from preferences for every intent, so no value carries over between pushes.
	 */
	private int userId = 0;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		SharedPreferences sp = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		userId = sp.getInt(Constants.PREFERENCES_USERID, -1);

		if (userId > 0) {

			// Skips send-error, deleted and other non-data message types, as well as intents with
			// empty extras.
			if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
				String typeStr = extras.getString("type");
				if(!TextUtils.isEmpty(typeStr)){
					int type = 0;
					
					try{
						// "2" becomes TYPE_POLL. A non-numeric value such as "x" is logged, and
						// the method completes the wakeful intent itself before returning early.
						type = Integer.parseInt(typeStr);
					}
					catch(NumberFormatException ex){
						ex.printStackTrace();
						GcmBroadcastReceiver.completeWakefulIntent(intent);
						return;
					}
					String title = extras.getString("title");
					String description   = extras.getString("description");
					// Missing title or description text is shown as an empty string instead of
					// null.
					if(title == null) title = "";
					if(description == null) description = "";
					
					if(type == TYPE_SYNCHRONIZATION){
						// Falls back to 1080 by 1920 when no screen size has been saved.
						int width = sp.getInt(Constants.PREFERENCES_WIDTH, 1080);
						int height = sp.getInt(Constants.PREFERENCES_HEIGHT, 1920);		
						WallpaperSynchronizator.synchronizeWallpapers(getApplicationContext(), userId, width, height);
					}
					else if (type == TYPE_MESSAGE) {
						Intent msgIntent = new Intent(this, MessageActivity.class);
						
						// A missing or non-numeric itemID makes Long.parseLong throw. The
						// exception is caught, so the activity still opens, just without the "ID"
						// extra.
						String itemId = extras.getString("itemID"); 
						try{
							msgIntent.putExtra("ID", Long.parseLong(itemId));
						}
						catch(NumberFormatException ex){
							ex.printStackTrace();
						}
						msgIntent.putExtra("FROM_NOTIFICATION", true);
						// Messages and polls share one persisted counter. The notification id is
						// the new count plus one: a stored 4 is saved as 5 and the id is 6. So ids
						// start at 2 and each push gets a fresh one, also as its PendingIntent's
						// request code, so that each notification keeps its own extras.
						int lastCount = sp.getInt(Constants.PREFERENCES_LAST_MESSAGES_COUNT, 0);
						sp.edit().putInt(Constants.PREFERENCES_LAST_MESSAGES_COUNT, ++lastCount).commit();
						PendingIntent contentIntent = PendingIntent.getActivity(
								this, lastCount + 1, msgIntent, 0);
						
						sendNotification(title,description, contentIntent, lastCount + 1);
					} 
					else if (type == TYPE_POLL) {
						Intent pollIntent = new Intent(this, PollActivity.class);
						
						String itemId = extras.getString("itemID"); 
						try{
							pollIntent.putExtra("ID", Long.parseLong(itemId));
						}
						catch(NumberFormatException ex){
							ex.printStackTrace();
						}
						pollIntent.putExtra("FROM_NOTIFICATION", true);
						// The same counter as for messages, so polls and messages draw their ids
						// from one sequence and do not overwrite each other's notifications.
						int lastCount = sp.getInt(Constants.PREFERENCES_LAST_MESSAGES_COUNT, 0);
						sp.edit().putInt(Constants.PREFERENCES_LAST_MESSAGES_COUNT, ++lastCount).commit();
						PendingIntent contentIntent = PendingIntent.getActivity(
								this, lastCount + 1, pollIntent, 0);
						
						sendNotification(title,description, contentIntent, lastCount + 1);
					}
				}
			} 
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Posts under notID, so a later call with the same id replaces the shown notification.
	 * Auto-cancel removes it when it is tapped.
	 */
	private void sendNotification(String title, String description, PendingIntent contentIntent, int notID) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.logo_icon_small)
				.setContentTitle(title).setContentText(description)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(notID, mBuilder.build());
	}
}
