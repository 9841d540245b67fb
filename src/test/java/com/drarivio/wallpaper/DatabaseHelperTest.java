/*
 * Exercises DatabaseHelper's per-block wallpaper event rows, read and written through the
 * inherited db helper. Status calls carry a status and a time in milliseconds. A change from 0 to
 * 1 adds the elapsed time to the block's period, while repeated statuses add nothing. Unlock and
 * landing-page counters live on the same row. Only rows with status 1 that are not yet
 * synchronized are selected, and ServerConnector.synchronizeEvents sends them and marks them
 * synchronized.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarivio.wallpaper.database.DatabaseHelper;
import com.drarivio.wallpaper.database.WallpaperEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

public class DatabaseHelperTest extends AppTestCase {

	/**
	 * Linear search over all stored events by block id; returns null when no row exists for that
	 * block.
	 */
	private WallpaperEvent event(int block) {
		for (WallpaperEvent e : db(DatabaseHelper::getWallpaperEvents)) {
			if (e.getBlockid() == block) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void sendsFinishedEventsAndMarksThemSynchronized() {
		storeUser(1, "Jan Kowalski");
		db(h -> {
			// Block 7 goes from 0 to 1 and so finishes with a 15000 ms period (25000 - 10000).
			// Block 8 stays at 0 and must not be sent.
			h.updateEventStatus(7, 0, 10000);
			h.updateEventStatus(7, 1, 25000);
			h.updateEventStatus(8, 0, 10000);
			return null;
		});
		new ServerConnector(context()).synchronizeEvents();
		// Sending is asynchronous, so the test waits for the synchronized flag before reading what
		// the server received.
		waitFor(() -> event(7).isSynchronized());
		JsonArray sent = state().getAsJsonArray("Events");
		assertEquals(1, sent.size());
		JsonObject e = sent.get(0).getAsJsonObject();
		assertEquals("1", e.get("userId").getAsString());
		assertEquals("7", e.get("BlockId").getAsString());
		assertEquals("15000", e.get("TimePeriod").getAsString());
		assertFalse(event(8).isSynchronized());
	}

	@Test
	public void statusChangesAddDisplayTimeOnce() {
		db(h -> {
			// Trace for block 7: a first 1 at 5000 adds nothing, and 0 at 10000 starts timing. The
			// second 0 at 12000 keeps the 10000 start. The 1 at 25000 adds 15000, and the repeated
			// 1 at 30000 adds nothing. The 0 at 40000 restarts timing without clearing
			// synchronized.
			h.updateEventStatus(7, 1, 5000);
			h.updateEventStatus(7, 0, 10000);
			h.updateEventStatus(7, 0, 12000);
			h.updateEventStatus(7, 1, 25000);
			h.updateEventStatus(7, 1, 30000);
			h.updateEventSynchronize(7, true);
			h.updateEventStatus(7, 0, 40000);
			return null;
		});
		WallpaperEvent e = event(7);
		assertEquals(0, e.getStatus());
		assertEquals(40000, e.getStatusTime());
		assertEquals(15000, e.getTimePeriod());
		assertTrue(e.isSynchronized());
		db(h -> {
			// The 1 at 43000 adds 3000 (43000 - 40000), giving 18000, and the new time clears the
			// synchronized flag so the block will be sent again.
			h.updateEventStatus(7, 1, 43000);
			return null;
		});
		e = event(7);
		assertEquals(18000, e.getTimePeriod());
		assertFalse(e.isSynchronized());
		// Every update touched block 7, and they all share one row.
		assertEquals(1, db(DatabaseHelper::getWallpaperEvents).size());
	}

	@Test
	public void countsUnlocksAndVisitsAndSelectsOnlyFinishedUnsynchronized() {
		List<WallpaperEvent> unsynchronized = db(h -> {
			// Presence calls count unlocks. A landing-page visit with false counts as locked, and
			// with true as unlocked.
			h.updateEventUserPresence(7);
			h.updateEventUserPresence(7);
			h.updateEventVisitLandingPage(8, false);
			h.updateEventVisitLandingPage(8, true);
			h.updateEventVisitLandingPage(8, true);
			// Block 9 finishes but is marked synchronized, and block 8 never gets a status, so
			// block 7 (status 1, unsynchronized) is the only one selected.
			h.updateEventStatus(9, 0, 1000);
			h.updateEventStatus(9, 1, 2000);
			h.updateEventSynchronize(9, true);
			h.updateEventStatus(7, 1, System.currentTimeMillis());
			return h.getUnsynchronizedEvents();
		});
		assertEquals(2, event(7).getUnlocks());
		assertEquals(2, event(8).getVisitLandingPageUnlocked());
		assertEquals(1, event(8).getVisitLandingPageLocked());
		assertEquals(1, unsynchronized.size());
		assertEquals(7, unsynchronized.get(0).getBlockid());
	}
}
