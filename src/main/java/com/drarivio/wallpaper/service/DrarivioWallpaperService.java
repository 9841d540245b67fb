/*
 * Live wallpaper whose engine keeps the current campaign and a locked or unlocked flag, redraws
 * whenever either changes or the surface does, and writes viewing, unlock and tap events to the
 * local database. The campaign is loaded from the database when the engine is created, and again
 * when a DRARIVIO_MESSAGE broadcast asks for it. Screen-off and user-present broadcasts flip the
 * flag, which picks both the image drawn and the landing page opened on a tap.
 */
package com.drarivio.wallpaper.service;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.drarivio.wallpaper.ServerConnector;
import com.drarivio.wallpaper.activities.WebActivity;
import com.drarivio.wallpaper.database.DatabaseHelper;
import com.drarivio.wallpaper.database.WallpaperCampaign;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.Date;

/**
 * The live wallpaper: shows the current campaign's lock image while the screen is locked and its
 * unlock image after the user unlocks, and records display time, unlocks and landing page visits.
 */
public class DrarivioWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new DrarivioEngine();
	}

	class DrarivioEngine extends Engine {

		private WallpaperCampaign campaign;
		/**
		 * Starts true, so the unlock image is drawn until the first screen-off broadcast arrives.
		 */
		private boolean unlocked = true;

		private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					unlocked = false;
				} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
					unlocked = true;
					if (campaign != null) {
						DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
						helper.updateEventUserPresence(campaign.getBlockId());
						OpenHelperManager.releaseHelper();
					}
				}
				draw();
			}
		};

		private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra("START_WALLPAPER_SERVICE", false)) {
					// Reads the database on the thread that runs the receiver, which for this
					// registration is the main thread.
					campaign = new ServerConnector(getApplicationContext()).getCurrentWallpaperCampaign();
					draw();
				}
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			screenFilter.addAction(Intent.ACTION_USER_PRESENT);
			// Registered per engine and unregistered in onDestroy, so each engine instance holds
			// its own pair of receivers.
			registerReceiver(screenReceiver, screenFilter);
			registerReceiver(messageReceiver, new IntentFilter("DRARIVIO_MESSAGE"));
			campaign = new ServerConnector(getApplicationContext()).getCurrentWallpaperCampaign();
		}

		@Override
		public void onDestroy() {
			unregisterReceiver(screenReceiver);
			unregisterReceiver(messageReceiver);
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (campaign != null) {
				DatabaseHelper helper = OpenHelperManager.getHelper(getApplicationContext(), DatabaseHelper.class);
				// Status 0 is recorded when the wallpaper becomes visible and 1 when it is hidden,
				// with the current time in milliseconds.
				helper.updateEventStatus(campaign.getBlockId(), visible ? 0 : 1, new Date().getTime());
				OpenHelperManager.releaseHelper();
			}
			if (visible) {
				draw();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			draw();
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			if (WallpaperManager.COMMAND_TAP.equals(action) && campaign != null) {
				// The flag chooses the landing page: the unlock page after an unlock, the lock
				// page after screen-off.
				String landingPage = unlocked ? campaign.getUnlockLandingPage() : campaign.getLockLandingPage();
				if (!TextUtils.isEmpty(landingPage)) {
					DatabaseHelper helper = OpenHelperManager.getHelper(getApplicationContext(), DatabaseHelper.class);
					helper.updateEventVisitLandingPage(campaign.getBlockId(), unlocked);
					OpenHelperManager.releaseHelper();

					Intent intent = new Intent(getApplicationContext(), WebActivity.class);
					intent.putExtra("LANDING_PAGE", landingPage);
					// Needed because the activity is started from a service context, which has no
					// task of its own.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
			return null;
		}

		private void draw() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = holder.lockCanvas();
			// lockCanvas returns null when the surface is not ready, and then nothing is drawn.
			if (canvas == null) {
				return;
			}
			try {
				// Black shows when there is no campaign, no file, or a bitmap that fails to
				// decode.
				canvas.drawColor(Color.BLACK);
				if (campaign != null) {
					File file = getFileStreamPath(unlocked ? campaign.getUnlockBitmapFile() : campaign.getLockBitmapFile());
					Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
					if (bitmap != null) {
						// A null source rect takes the whole bitmap, stretched to the full canvas
						// without keeping its aspect ratio.
						canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
						bitmap.recycle();
					}
				}
			} finally {
				// In finally, so a locked canvas is posted back even if drawing throws.
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
