package com.drarivio.wallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.drarivio.wallpaper.database.DatabaseHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubserver.StubServer;

/**
 * Starts the stub server on ports 80 and 443 for each test (the hosts file in the build points the
 * app's hosts at it) and gives the tests a way to wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(80, 443);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the stub server anew with nothing on port 80, so that only https requests reach it. */
	protected void httpsOnly() throws Exception {
		server.stop();
		server = StubServer.start(0, 443);
	}

	/** Makes the stub server answer the path with this text. */
	protected void answer(String path, String text) {
		synchronized (server.state()) {
			server.state().getAsJsonObject("Pages").addProperty(path, text);
		}
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected JsonObject state() {
		synchronized (server.state()) {
			return server.state().deepCopy();
		}
	}

	protected void storeUser(int id, String name) {
		context().getSharedPreferences("FLAYERSPREFERENCES", 0).edit()
				.putInt("FLAYERSPREFERENCES_USERID", id).putString("FLAYERSPREFERENCES_USERNAME", name).commit();
	}

	/** Runs the main looper, its clock moving on, and waits for background tasks until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected <T> T db(Function<DatabaseHelper, T> query) {
		DatabaseHelper helper = OpenHelperManager.getHelper(context(), DatabaseHelper.class);
		try {
			return query.apply(helper);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** Syncs user 1's wallpaper plan at the given screen size and waits until its four campaigns are stored. */
	protected void syncPlan(int width, int height) {
		WallpaperSynchronizator.synchronizeWallpapers(context(), 1, width, height);
		waitFor(() -> db(DatabaseHelper::getAllCampaignsBlockId).size() == 4);
		drainTasks();
	}

	/** Waits until the AsyncTasks queued so far have run. */
	protected static void drainTasks() {
		FutureTask<Void> last = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		try {
			last.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
