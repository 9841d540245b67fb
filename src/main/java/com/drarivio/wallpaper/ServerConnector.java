/*
 * Network helper for the app: it checks connectivity, sends GET and form-encoded POST requests
 * that share one response reader, looks up the stored campaign for the current time block and
 * uploads recorded wallpaper events. Both request methods hand back the body as a UTF-8 string or
 * null, so callers test for null rather than catch exceptions. Every database use takes the
 * OrmLite helper from OpenHelperManager and releases it afterwards, keeping acquire and release
 * paired.
 */
package com.drarivio.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.drarivio.wallpaper.database.DatabaseHelper;
import com.drarivio.wallpaper.database.WallpaperCampaign;
import com.drarivio.wallpaper.database.WallpaperEvent;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ServerConnector {

	private Context context;

	public ServerConnector(Context context) {
		this.context = context;
	}

	public boolean haveNetworkConnection() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null check comes
		// first.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * GETs the url and returns the body, or null when the request fails.
	 */
	public String getJSON(URL url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			// A non-200 status also yields null, from read.
			return read(connection);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * POSTs the pairs form-encoded and returns the body, or null when the request fails.
	 */
	public String post(URL url, List<NameValuePair> parameters) {
		try {
			StringBuilder form = new StringBuilder();
			// Builds the body by hand; for example, name "a" with value "b c" and name "d" with a
			// null value give "a=b+c&d=".
			for (NameValuePair pair : parameters) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("POST");
			// Must be set before getOutputStream, which starts the request.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			return read(connection);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String read(HttpURLConnection connection) throws IOException {
		try {
			// Any status other than 200 returns null before the body is read, and the finally
			// block still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			// The bytes are collected first and decoded once, so multi-byte UTF-8 characters split
			// across 4096-byte reads stay intact.
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The stored campaign for today and the current six-hour block: block 1 is 00:00-06:00, block 4
	 * 18:00-00:00.
	 */
	public WallpaperCampaign getCurrentWallpaperCampaign() {
		Calendar now = Calendar.getInstance();
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.getTime());
		// Integer division maps the hour to a block: at 13:45, 13 / 6 = 2, plus 1 gives block 3;
		// at 23:00, 3 + 1 gives block 4.
		int block = now.get(Calendar.HOUR_OF_DAY) / 6 + 1;
		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		WallpaperCampaign campaign = helper.getWallpaperCampaign(date, block);
		// Released only after the query, so the helper stays open while it runs.
		OpenHelperManager.releaseHelper();
		return campaign;
	}

	/**
	 * Sends the unsynchronized events in the background, one request each, and marks those the
	 * server accepted as synchronized.
	 */
	public void synchronizeEvents() {
		// Checked on the calling thread; with no connection no task starts, and events stay
		// unsynchronized until a later call.
		if (!haveNetworkConnection()) {
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SharedPreferences sp = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
				// -1 is sent as the user id when none is stored.
				int userId = sp.getInt(Constants.PREFERENCES_USERID, -1);
				DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
				List<WallpaperEvent> sent = new ArrayList<WallpaperEvent>();
				try {
					URL url = new URL(Constants.SERVER_ADDRESS + "/ws/Events.ashx");
					for (WallpaperEvent event : helper.getUnsynchronizedEvents()) {
						List<NameValuePair> parameters = new ArrayList<NameValuePair>();
						parameters.add(new BasicNameValuePair("userId", "" + userId));
						parameters.add(new BasicNameValuePair("BlockId", "" + event.getBlockid()));
						parameters.add(new BasicNameValuePair("Unlocks", "" + event.getUnlocks()));
						parameters.add(new BasicNameValuePair("TimePeriod", "" + event.getTimePeriod()));
						parameters.add(new BasicNameValuePair("VisitsUnlocked", "" + event.getVisitLandingPageUnlocked()));
						parameters.add(new BasicNameValuePair("VisitsLocked", "" + event.getVisitLandingPageLocked()));
						String response = post(url, parameters);
						// Only a body of exactly OK, ignoring surrounding whitespace, marks an
						// event as sent; null from a failed post or any other text leaves it for
						// the next run.
						if (response != null && "OK".equals(response.trim())) {
							sent.add(event);
						}
					}
					// Reached only when the URL is well formed; the catch below handles a
					// malformed address, which is thrown before any event is sent.
					helper.updateSynchronizedEvents(sent);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					OpenHelperManager.releaseHelper();
				}
				return null;
			}
		}.execute();
	}
}
