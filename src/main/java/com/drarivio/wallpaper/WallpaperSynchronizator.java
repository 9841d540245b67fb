/*
 * Downloads the user's campaign plan from the server and mirrors it locally. Each planned campaign
 * gets its two wallpaper images saved to app-private files and a WallpaperCampaign row in the
 * database, and stored campaigns that left the plan are deleted together with their files.
 * synchronizeWallpapers fetches the plan on a background task. Back on the main thread it calls
 * addCampaign for new campaigns or ones whose image files are gone, then removeCampaign for stale
 * ones. addCampaign does its downloads through saveJPEG and its insert on another background task,
 * so inserts can finish after synchronizeWallpapers has returned. Each database access takes the
 * OrmLite helper from OpenHelperManager and then releases it.
 */
package com.drarivio.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.drarivio.wallpaper.database.DatabaseHelper;
import com.drarivio.wallpaper.database.WallpaperCampaign;
import com.drarivio.wallpaper.home.model.Campaign;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WallpaperSynchronizator {

	/**
	 * Does nothing without a network connection. Otherwise the fetch and all follow-up work run
	 * asynchronously and the method returns at once. screenWidth and screenHeight only pass
	 * through to addCampaign to size the image requests.
	 */
	public static void synchronizeWallpapers(final Context context, final long userId, final int screenWidth, final int screenHeight) {
		final ServerConnector serverConnector = new ServerConnector(context);
		if (serverConnector.haveNetworkConnection()) {	
			URL url = null;
			try {
				// For userId 42 the request path is "/ws/CampaignsPlan.ashx?UserId=42" on the API
				// host.
				String surl = String.format("%s%s%d", "http://api.wallcast.example",
						"/ws/CampaignsPlan.ashx?UserId=", userId);
				url = new URL(surl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// A malformed URL is only logged; then no sync runs and the last-sync day is not
			// updated.
			if (url != null) {
				AsyncTask<URL, Void, String> refreshWallpapers = new AsyncTask<URL, Void, String>() {
					@Override
					protected String doInBackground(URL... params) {
						return serverConnector.getJSON(params[0]);
					}

					@Override
					protected void onPostExecute(String json) {
						Gson gson = new Gson();
						if (TextUtils.isEmpty(json)) {
							return;
						}
						// The body must be a JSON array of Campaign objects.
						ArrayList<Campaign> campaigns = gson.fromJson(json, new TypeToken<List<Campaign>>(){}.getType());
						if (campaigns != null) {
							DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
							
							// Collects the block id of every campaign in the plan, whether newly
							// added, re-downloaded or already complete. Because of this the
							// removal pass below never deletes a planned campaign, even while its
							// insert is still pending on another task.
							ArrayList<Integer> activeCampaign = new ArrayList<Integer>();
							for (Campaign campaign : campaigns) {
								WallpaperCampaign wallpaperCampaign = helper.getCampaign(campaign.getBlockId());
								if (wallpaperCampaign == null) {
									WallpaperSynchronizator.addCampaign(context, userId, campaign, screenWidth, screenHeight);
								} else {
									File lockFilePath = context.getFileStreamPath(wallpaperCampaign.getLockBitmapFile());
				            		File unlockFilePath = context.getFileStreamPath(wallpaperCampaign.getUnlockBitmapFile());
				            		
				            		// re-download when any of the stored images is missing
				            		if (lockFilePath == null || !lockFilePath.exists() || unlockFilePath == null || !unlockFilePath.exists()) {
				            			WallpaperSynchronizator.addCampaign(context, userId, campaign, screenWidth, screenHeight);
				            		}
								}
								activeCampaign.add(campaign.getBlockId());
							}
							
							// Sees only rows already in the database; campaigns queued by
							// addCampaign may not be there yet, which does no harm because all of
							// them are in activeCampaign.
							ArrayList<Integer> oldCampaigns = helper.getAllCampaignsBlockId();
							OpenHelperManager.releaseHelper();
							
							// Zero is used when there is no current wallpaper campaign, so in that
							// case no stored block is protected unless one has id 0.
							int currentBlockId = 0;
							WallpaperCampaign campaign = serverConnector.getCurrentWallpaperCampaign();
							if (campaign != null) {
								currentBlockId = campaign.getBlockId();
							}
							
							// keep the current wallpaper and every campaign still in the plan
							ArrayList<Integer> removeCampaigns = new ArrayList<Integer>();
							// Example: stored blocks 3, 5 and 7, a plan holding only 5 and current
							// wallpaper 7 give removeCampaigns = [3].
							for (int removeBlock : oldCampaigns) {
								if (currentBlockId != removeBlock) {
									if (!activeCampaign.contains(removeBlock)) {
										removeCampaigns.add(removeBlock);
									}
								}
							}
							
							for (int removeBlock : removeCampaigns) {
								removeCampaign(context, removeBlock);
							}	
						}
						
						// Records the day of the month (1 to 31) whenever a non-empty body
						// arrived, even if it parsed to null.
						SharedPreferences pref = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		        		Calendar calendar = Calendar.getInstance();
						int today = calendar.get(Calendar.DATE);     
						pref.edit().putInt(Constants.PREFERENCES_LAST_SYNC_DAY, today).commit();
					}	
				};
				refreshWallpapers.execute(new URL[]{url});
			} // url if
		} // have network if
	}
				
	/**
	 * Precondition: campaign.getAdvertisements() holds at least two entries, index 0 for the
	 * unlocked-screen image and index 1 for the locked one; with fewer, get(1) throws inside the
	 * background task. The row is inserted even if a download failed, since saveJPEG only logs
	 * errors. The next synchronizeWallpapers then finds the file missing and calls this again.
	 */
	protected static void addCampaign(final Context context, final long userId, final Campaign campaign, final int screenWidth, final int screenHeight) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String imageUnlocked = String.format("%s%s", "http://api.wallcast.example",
						campaign.getAdvertisements().get(0).getGraphic());
				String imageLocked = String.format("%s%s", "http://api.wallcast.example",
						campaign.getAdvertisements().get(1).getGraphic());
				
				// For block id 12 the file is "drarivio_wallpaper_unlocked_12.jpg" in the app's
				// private files directory. So each block has one unlocked file and one locked
				// file, and a repeat download overwrites them.
				String filenameUnlocked = String.format("%s%d%s", "drarivio_wallpaper_unlocked_", campaign.getBlockId(), ".jpg");
				// Asks the server to crop and scale to the screen; for a 1080 by 1920 screen the
				// query is "?w=1080&h=1920&crop=auto&quality=70&format=jpg&scale=both". The URL
				// stored in the row below is the one without this query.
				String suffixUnlocked = "?w=" + screenWidth + "&h=" + screenHeight + "&crop=auto&quality=70&format=jpg&scale=both";
				saveJPEG(context, imageUnlocked + suffixUnlocked, filenameUnlocked);
			
				String filenameLocked = String.format("%s%d%s", "drarivio_wallpaper_locked_", campaign.getBlockId(), ".jpg");
				String suffixLocked = "?w=" + screenWidth + "&h=" + screenHeight + "&crop=auto&quality=70&format=jpg&scale=both";
				saveJPEG(context, imageLocked + suffixLocked, filenameLocked);
				
				WallpaperCampaign wallpaperCampaign = new WallpaperCampaign();
				wallpaperCampaign.setActive(true);
				wallpaperCampaign.setBlockId(campaign.getBlockId());
				wallpaperCampaign.setBlockNumber(campaign.getBlock());
				wallpaperCampaign.setDate(campaign.getDate());
				wallpaperCampaign.setUnlockBitmapFile(filenameUnlocked);
				wallpaperCampaign.setUnlockBitmapUrl(imageUnlocked);
				wallpaperCampaign.setUnlockLandingPage(campaign.getAdvertisements().get(0).getLandingPageUrl());
				wallpaperCampaign.setLockBitmapFile(filenameLocked);
				wallpaperCampaign.setLockBitmapUrl(imageLocked);
				wallpaperCampaign.setLockLandingPage(campaign.getAdvertisements().get(1).getLandingPageUrl());
				
				// The row holds the local file names, the unsized image URLs and both landing
				// pages.
				DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
				helper.insertWallpaperCampaign(wallpaperCampaign);
				OpenHelperManager.releaseHelper();
				
				return null;
			}
		};
		
		task.execute();		
	}
	
	/**
	 * Looks the row up by blockid narrowed to int; an unknown id does nothing. The row is deleted
	 * first, then each image file that exists; a failed delete of either file is not reported.
	 */
	public static void removeCampaign(final Context context, final long blockid) {
		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		WallpaperCampaign campaign = helper.getCampaign((int) blockid);
		if (campaign != null) {
			try {
				helper.getCampaignsDao().delete(campaign);
			} catch (SQLException e) {
				e.printStackTrace();
			}	
			
			OpenHelperManager.releaseHelper();
			
			// The file names come from the row fetched before the delete, so they are still at
			// hand after the row is gone.
			File lockFilePath = context.getFileStreamPath(campaign.getLockBitmapFile());
    		File unlockFilePath = context.getFileStreamPath(campaign.getUnlockBitmapFile());
    		
    		if (lockFilePath != null && lockFilePath.exists()) {
    			lockFilePath.delete();
    		}
    		
    		if (unlockFilePath != null && unlockFilePath.exists()) {
    			unlockFilePath.delete();
    		}
		}
		
	}
	
	 /**
	  * Streams the response of a GET on fileUrl into the app-private file named file, in 1024-byte
	  * chunks, replacing any earlier content. Errors are logged, not thrown, so callers cannot
	  * tell a failed download from a good one. Timeouts are 1.5 seconds to connect and 1 second
	  * for each read.
	  */
	 public static void saveJPEG(Context context, String fileUrl, String file) 
	    {           
	           URL url;
	           InputStream is = null;
	           FileOutputStream fos = null;
	        
	           try 
	           {
	                   url = new URL(fileUrl);
	                   HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	                   connection.setReadTimeout(1000);
	                   connection.setConnectTimeout(1500);
	                   connection.setRequestMethod("GET");
	                   connection.setRequestProperty("Accept-Charset", "UTF-8");
	                   is = connection.getInputStream();
	                   
	                   fos = context.openFileOutput(file, Context.MODE_PRIVATE);
	                   
	                   int buffersize = 1024;
	                   byte[] buffer = new byte[buffersize];
	                   int len = 0;
	                   while((len=is.read(buffer))!=-1){
	                     fos.write(buffer, 0, len);
	                   }
	                   
	           } 
	           catch (MalformedURLException e) 
	           {
	                   e.printStackTrace();
	           } 
	           catch (IOException e) 
	           {
	                   // If the failure came before openFileOutput, fos is still null and any
	                   // earlier copy of the file stays as it was.
	                   e.printStackTrace();
	                   // drop a part-written file, so that the next sync downloads it again
	                   if (fos != null)
	                           context.deleteFile(file);
	           }
	           finally
	           {
	                   // Both streams are closed on every path, and each close has its own try, so
	                   // a failure closing one does not skip the other.
	                   if (fos != null)
	                           try 
	                           {
	                                   fos.close();
	                           } 
	                           catch (IOException e) 
	                           {
	                                   e.printStackTrace();
	                           }
	                   if (is != null)
	                           try 
	                           {
	                                   is.close();
	                           } 
	                           catch (IOException e) 
	                           {
	                                   e.printStackTrace();
	                           }
	           }
	    }
}
