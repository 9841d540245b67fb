/*
 * Drives a live wallpaper engine through taps, a start broadcast, visibility changes, and unlock
 * and screen-off broadcasts, then checks the single event row stored for the current block. Each
 * tap is read back as a started WebActivity intent, and its LANDING_PAGE extra shows which
 * advertisement's page was opened.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Looper;
import android.service.wallpaper.WallpaperService.Engine;

import com.drarivio.wallpaper.activities.WebActivity;
import com.drarivio.wallpaper.database.DatabaseHelper;
import com.drarivio.wallpaper.database.WallpaperEvent;
import com.drarivio.wallpaper.service.DrarivioWallpaperService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

public class WallpaperServiceTest extends AppTestCase {

	/**
	 * Sending only queues the broadcast on the main looper; idling the looper runs the receivers
	 * before the test goes on.
	 */
	private void broadcast(Intent intent) {
		context().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null when the tap started no activity. Otherwise the started activity must be
	 * WebActivity, and its landing page is returned.
	 */
	private String tap(Engine engine) {
		engine.onCommand(WallpaperManager.COMMAND_TAP, 0, 0, 0, null, false);
		Intent web = shadowOf((Application) context()).getNextStartedActivity();
		if (web == null) {
			return null;
		}
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		return web.getStringExtra("LANDING_PAGE");
	}

	@Test
	public void recordsDisplayUnlocksAndLandingPageVisits() {
		Engine engine = Robolectric.setupService(DrarivioWallpaperService.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		// Before any plan is synced, a tap opens nothing.
		assertNull(tap(engine));
		syncPlan(40, 60);
		broadcast(new Intent("DRARIVIO_MESSAGE").putExtra("START_WALLPAPER_SERVICE", true));
		engine.onVisibilityChanged(true);
		engine.onVisibilityChanged(false);
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Maps the hour to one of four six-hour blocks. Hours 0–5 give block 1, 6–11 give 2, 12–17
		// give 3 and 18–23 give 4. For example, hour 14 gives 14 / 6 + 1 = 3.
		int block = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 6 + 1;
		JsonObject entry = null;
		for (JsonElement e : state().getAsJsonArray("Plan")) {
			if (e.getAsJsonObject().get("Block").getAsInt() == block) {
				entry = e.getAsJsonObject();
			}
		}
		// The page at index 0 is expected from the tap after the unlock broadcast and the page at
		// index 1 from taps after screen-off. This matches the counts checked below: one unlocked
		// visit and two locked visits.
		String[] pages = new String[2];
		for (int i = 0; i < 2; i++) {
			pages[i] = entry.getAsJsonArray("Advertisements").get(i).getAsJsonObject().get("LandingPageUrl").getAsString();
		}
		assertEquals(pages[0], tap(engine));
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(pages[1], tap(engine));
		assertEquals(pages[1], tap(engine));
		// One event row is expected for the current block's id with status 1 and one unlock. It
		// records the one unlocked tap and the two locked taps, and it is still marked as not
		// synchronized.
		WallpaperEvent event = db(DatabaseHelper::getWallpaperEvents).get(0);
		assertEquals(entry.get("BlockId").getAsInt(), event.getBlockid());
		assertEquals(1, event.getStatus());
		assertEquals(1, event.getUnlocks());
		assertEquals(1, event.getVisitLandingPageUnlocked());
		assertEquals(2, event.getVisitLandingPageLocked());
		assertFalse(event.isSynchronized());
	}
}
