/*
 * Checks how syncing the wallpaper plan from the test server updates stored campaigns and their
 * image files. One test checks that a stale campaign and its file are dropped, and that every plan
 * entry is stored with both images at the requested screen size. Another removes the current
 * campaign and one other from the plan and leaves one image half-downloaded. It then checks that
 * the current campaign stays, the other is removed and the missing image is fetched again. The
 * last test shifts the default time zone to check which of four daily blocks counts as current.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarivio.wallpaper.database.DatabaseHelper;
import com.drarivio.wallpaper.database.WallpaperCampaign;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class WallpaperSyncTest extends AppTestCase {

	/**
	 * Builds a campaign row with empty image URLs. The file names are u or l followed by the block
	 * id; for example, block id 5 gives l5, which the first test creates before syncing.
	 */
	private static WallpaperCampaign campaign(int blockId, int block, String date) {
		WallpaperCampaign c = new WallpaperCampaign();
		c.setBlockId(blockId);
		c.setBlockNumber(block);
		c.setDate(date);
		c.setUnlockBitmapFile("u" + blockId);
		c.setLockBitmapFile("l" + blockId);
		c.setUnlockBitmapUrl("");
		c.setLockBitmapUrl("");
		return c;
	}

	/**
	 * Returns the stored image path for a kind (unlocked or locked) and a block id; for example,
	 * locked and 7 give drarivio_wallpaper_locked_7.jpg.
	 */
	private File image(String kind, int blockId) {
		return context().getFileStreamPath("drarivio_wallpaper_" + kind + "_" + blockId + ".jpg");
	}

	@Test
	public void storesPlanWithScreenSizeImagesAndDropsStaleCampaign() throws Exception {
		db(h -> {
			// Stores an old-dated campaign with block id 5, and its lock file l5 is created next.
			// After the sync, both must be gone.
			h.insertWallpaperCampaign(campaign(5, 1, "2000-01-01"));
			return null;
		});
		context().openFileOutput("l5", 0).close();
		syncPlan(320, 480);
		List<Integer> ids = db(DatabaseHelper::getAllCampaignsBlockId);
		assertFalse(ids.contains(5));
		assertFalse(context().getFileStreamPath("l5").exists());
		for (JsonElement e : state().getAsJsonArray("Plan")) {
			JsonObject entry = e.getAsJsonObject();
			int id = entry.get("BlockId").getAsInt();
			JsonArray ads = entry.getAsJsonArray("Advertisements");
			WallpaperCampaign stored = db(h -> h.getCampaign(id));
			assertEquals(entry.get("Block").getAsInt(), stored.getBlockNumber());
			assertEquals(ads.get(0).getAsJsonObject().get("LandingPageUrl").getAsString(), stored.getUnlockLandingPage());
			assertEquals(ads.get(1).getAsJsonObject().get("LandingPageUrl").getAsString(), stored.getLockLandingPage());
			for (String kind : new String[] {"unlocked", "locked"}) {
				// Reads the stored JPEG back so its pixel size can be compared with the 320 by 480
				// passed to syncPlan.
				BufferedImage img = ImageIO.read(image(kind, id));
				assertEquals(320, img.getWidth());
				assertEquals(480, img.getHeight());
			}
		}
	}

	/** Downloads the file from a server that breaks off after a few bytes. */
	private void breakOffDownload(String file) throws Exception {
		// Binds a free loopback port with a backlog of one. The server thread answers a single
		// request with a chunked reply that announces a 0x400 (1024-byte) chunk but sends only ten
		// bytes before closing, so the download ends early.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread server = new Thread(() -> {
				try (Socket s = socket.accept()) {
					// Reads the request before replying, so the reply never goes out ahead of it.
					s.getInputStream().read(new byte[4096]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n0123456789".getBytes("US-ASCII"));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			server.start();
			WallpaperSynchronizator.saveJPEG(context(), "http://localhost:" + socket.getLocalPort() + "/x.jpg", file);
			// Waits for the server thread to finish before the listening socket is closed at the
			// end of the try block.
			server.join();
		}
	}

	@Test
	public void keepsCurrentCampaignAndRefetchesMissingImage() throws Exception {
		syncPlan(40, 60);
		int current = new ServerConnector(context()).getCurrentWallpaperCampaign().getBlockId();
		// Picks a different id in the same group of ten. Current 23 gives 23 % 10 % 4 = 3, then 20
		// + 3 + 1 = 24. Current 24 gives 0 + 20 + 1 = 21.
		int other = current % 10 % 4 + current / 10 * 10 + 1;
		synchronized (server.state()) {
			JsonArray plan = server.state().getAsJsonArray("Plan");
			// Walks backwards so that removing index i does not shift entries still to be checked.
			for (int i = plan.size() - 1; i >= 0; i--) {
				int id = plan.get(i).getAsJsonObject().get("BlockId").getAsInt();
				if (id == current || id == other) {
					plan.remove(i);
				}
			}
			// kept is one entry left in the plan. Its locked image stays absent after the
			// broken-off download, so the next sync has to fetch it.
			int kept = plan.get(0).getAsJsonObject().get("BlockId").getAsInt();
			breakOffDownload("drarivio_wallpaper_locked_" + kept + ".jpg");
			assertFalse(image("locked", kept).exists());
		}
		// Two plan entries remain, and the current campaign is kept as well, so the test waits for
		// three stored ids. It then drains queued tasks before checking ids and files.
		WallpaperSynchronizator.synchronizeWallpapers(context(), 1, 40, 60);
		waitFor(() -> db(DatabaseHelper::getAllCampaignsBlockId).size() == 3);
		drainTasks();
		List<Integer> ids = db(DatabaseHelper::getAllCampaignsBlockId);
		assertTrue(ids.contains(current));
		assertFalse(ids.contains(other));
		assertFalse(image("locked", other).exists());
		for (int id : ids) {
			assertTrue(image("locked", id).exists());
		}
	}

	@Test
	public void currentCampaignFollowsSixHourBlocks() {
		TimeZone zone = TimeZone.getDefault();
		try {
			for (int hour : new int[] {0, 5, 6, 11, 12, 17, 18, 23}) {
				long day = 86400000L;
				// Gives the offset in ms that puts now at hour:30 local time. For example, with
				// UTC time of day 10:00 and hour 0, floorMod(1800000 − 36000000, 86400000) =
				// 52200000, which is 14.5 h.
				long offset = Math.floorMod(hour * 3600000L + 1800000L - System.currentTimeMillis(), day);
				// Offsets above half a day are moved down by one day to stay within ±12 h. So
				// 52200000 becomes −34200000 (−9.5 h), which turns 10:00 UTC into 00:30 local
				// time.
				TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "T"));
				assertEquals(hour, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
				// The date is formatted in the shifted zone, so the stored campaigns carry the
				// local date of that zone.
				String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
				db(h -> {
					h.clearDatabase();
					for (int block = 1; block <= 4; block++) {
						h.insertWallpaperCampaign(campaign(block, block, date));
					}
					return null;
				});
				assertEquals(hour / 6 + 1, new ServerConnector(context()).getCurrentWallpaperCampaign().getBlockNumber());
			}
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails,
			// keeping it from leaking into later tests.
			TimeZone.setDefault(zone);
		}
	}
}
