/*
 * Tests push handling. It checks that registration is redone when the stored app version differs
 * and that the new id reaches the server. It checks that poll and message pushes become
 * notifications opening their screens, and that a sync push loads the wallpaper plan at the screen
 * size kept in preferences. Pushes are sent as the RECEIVE broadcast, and the service intent that
 * its receiver starts is then passed directly to GcmIntentService.onHandleIntent.
 */
package com.drarivio.wallpaper.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.drarivio.wallpaper.AppTestCase;
import com.drarivio.wallpaper.database.DatabaseHelper;
import com.drarivio.wallpaper.message.MessageActivity;
import com.drarivio.wallpaper.poll.PollActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

public class GcmTest extends AppTestCase {

	private SharedPreferences prefs() {
		return context().getSharedPreferences("FLAYERSPREFERENCES", 0);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * The title is built from the type, so type 2 gives Tytul 2. The recorded service intent goes
	 * straight to onHandleIntent, so the push is handled before push returns.
	 */
	private void push(String type, String itemId) {
		context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type)
				.putExtra("title", "Tytul " + type).putExtra("description", "Opis").putExtra("itemID", itemId));
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf((Application) context()).getNextStartedService();
		Robolectric.buildIntentService(GcmIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	/**
	 * Type 2 pushes open PollActivity and type 3 pushes open MessageActivity, so the expected
	 * title follows from screen. The content intent must target that screen and carry itemId as
	 * its ID extra.
	 */
	private void assertOpens(int id, Class<?> screen, long itemId) {
		Notification notification = notifications().getNotification(id);
		assertEquals("Tytul " + (screen == PollActivity.class ? 2 : 3), shadowOf(notification).getContentTitle());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(itemId, intent.getLongExtra("ID", 0));
	}

	@Test
	public void registersAgainAfterUpdateAndSendsIdToServer() {
		storeUser(1, "Jan Kowalski");
		// The stored id is old and the stored version is 0. The first registerGcm returns false
		// and registers again. Once the new id and version 1 are stored, the second call returns
		// true.
		prefs().edit().putString("FLAYERSPREFERENCES_GCM_REGID", "old").putInt("FLAYERSPREFERENCES_APP_VER", 0).commit();
		assertFalse(new GcmHelper(context()).registerGcm());
		JsonObject[] user = new JsonObject[1];
		// Polls the first server user until it has PushId. The one-element array lets the lambda
		// pass that user object out.
		waitFor(() -> (user[0] = state().getAsJsonArray("Users").get(0).getAsJsonObject()).has("PushId"));
		String id = prefs().getString("FLAYERSPREFERENCES_GCM_REGID", "");
		assertNotEquals("old", id);
		assertEquals(id, user[0].get("PushId").getAsString());
		assertEquals(1, prefs().getInt("FLAYERSPREFERENCES_APP_VER", -1));
		assertTrue(new GcmHelper(context()).registerGcm());
	}

	@Test
	public void pollAndMessagePushesPostNotificationsOpeningTheirScreens() {
		// With no stored user the push posts nothing, and the wake lock is not left held.
		push("2", "5");
		assertEquals(0, notifications().size());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		storeUser(1, "Jan Kowalski");
		push("2", "5");
		push("3", "7");
		// The unknown type x posts nothing. Five pushes after the user is stored therefore give
		// exactly four notifications.
		push("x", "8");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		push("2", "6");
		push("3", "9");
		assertEquals(4, notifications().size());
		// Poll items 5 and 6 and message items 7 and 9 are each expected on their own
		// notification, opening their screen with that item id.
		assertOpens(2, PollActivity.class, 5);
		assertOpens(3, MessageActivity.class, 7);
		assertOpens(4, PollActivity.class, 6);
		assertOpens(5, MessageActivity.class, 9);
	}

	@Test
	public void syncPushLoadsWallpaperPlanAtStoredScreenSize() throws Exception {
		storeUser(1, "Jan Kowalski");
		// Stores a screen size of 30 by 50. After the type 1 push, the first campaign's locked
		// image must have exactly that size.
		prefs().edit().putInt("FLAYERSPREFERENCES_WIDTH", 30).putInt("FLAYERSPREFERENCES_HEIGHT", 50).commit();
		push("1", "0");
		// Waits until four campaign ids are stored, then drains queued tasks before reading the
		// first campaign's image file.
		waitFor(() -> db(DatabaseHelper::getAllCampaignsBlockId).size() == 4);
		drainTasks();
		int id = db(DatabaseHelper::getAllCampaignsBlockId).get(0);
		BufferedImage image = ImageIO.read(context().getFileStreamPath("drarivio_wallpaper_locked_" + id + ".jpg"));
		assertEquals(30, image.getWidth());
		assertEquals(50, image.getHeight());
	}
}
