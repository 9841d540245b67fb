/*
 * Tests HomeActivity's feed of campaigns, messages and polls, served in pages by the test server
 * under a header row. It covers paging on scroll, refresh, the empty and offline states,
 * swipe-to-remove and the one-time operator report. startHome, list and text are shared with other
 * tests. Network state is switched through the ConnectivityManager shadow, and server state is
 * changed directly between steps.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.wallpaper.account.UserData;
import com.drarivio.wallpaper.database.DatabaseHelper;
import com.drarivio.wallpaper.home.HomeActivity;
import com.drarivio.wallpaper.home.model.HomeItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class HomeFeedTest extends AppTestCase {

	/** HomeActivity as LoginActivity starts it. */
	private static HomeActivity launch() {
		// Builds the USER extra as login would: user 1 with balance "24.5", which the header must
		// show as "24,50".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
				.putExtra("USER", new UserData(1, "Jan Kowalski", "24.5", "/gfx/avatars/1.jpg"));
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	/** HomeActivity with its first page loaded. */
	static HomeActivity startHome() {
		HomeActivity activity = launch();
		// More than one row is required because the header alone already counts as one.
		waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing()
				&& list(activity).getCount() > 1);
		return activity;
	}

	static ListView list(HomeActivity activity) {
		return (ListView) activity.findViewById(R.id.home_list);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String row(ListView list, int position, int id) {
		// Adds one to skip the header at adapter position 0, so position 0 means the first feed
		// item.
		return text(list.getAdapter().getView(position + 1, null, list).findViewById(id));
	}

	private NetworkInfo network;

	private void setNetwork(boolean up) {
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Remembers the first real network so that switching back on restores the same
		// NetworkInfo; null as the active network means offline.
		network = network == null ? manager.getActiveNetworkInfo() : network;
		shadowOf(manager).setActiveNetworkInfo(up ? network : null);
	}

	private void refresh(HomeActivity activity) {
		// Calls onRefresh directly, then waits for the swipe indicator to stop instead of for a
		// fixed time.
		activity.onRefresh();
		waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
	}

	@Test
	public void showsFeedPagesWithHeaderAndWarning() {
		HomeActivity activity = startHome();
		ListView list = list(activity);
		assertEquals("Tapeta na żywo", text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title)));
		waitFor(() -> text(activity.findViewById(R.id.main_balance_tv)).equals("24,50") && text(activity.findViewById(R.id.prepaid_balance_tv)).equals("0,00"));
		// Header plus four items of the first page.
		assertEquals(5, list.getCount());
		assertEquals("12:00-18:00", row(list, 0, R.id.campaign_block));
		assertEquals("Rowerem do pracy", row(list, 0, R.id.campaign_name));
		assertEquals("Nowe nagrody", row(list, 1, R.id.message_description));
		assertEquals("Ankieta obowiązkowa", row(list, 2, R.id.poll_type));
		assertEquals("2,5 PLN", row(list, 2, R.id.poll_price));
		assertEquals("2024-05-01", row(list, 3, R.id.date));

		View progress = activity.findViewById(R.id.progress_bar);
		// First visible 1 plus 4 visible reaches the total of 5, which must trigger the next page
		// and show the loader at once.
		activity.onScroll(list, 1, 4, 5);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The second page adds three rows, giving 8, and the loader hides again.
		waitFor(() -> list.getCount() == 8 && progress.getVisibility() == View.GONE);
		assertEquals("Ankieta nieobowiązkowa", row(list, 4, R.id.poll_type));
		// Reaching the end again (4 + 4 = 8) must leave the loader hidden.
		activity.onScroll(list, 4, 4, 8);
		assertEquals(View.GONE, progress.getVisibility());

		synchronized (server.state()) {
			// Adds an entry of the same "user:block"-style form that swipe removal writes. After
			// refresh the feed is back to five rows, with the mandatory poll in row 1.
			server.state().getAsJsonArray("Users").get(0).getAsJsonObject().getAsJsonArray("Removed").add("2:1");
		}
		activity.onRefresh();
		waitFor(() -> list.getCount() == 5);
		assertEquals("Ankieta obowiązkowa", row(list, 1, R.id.poll_type));
	}

	@Test
	public void showsEmptyText() {
		synchronized (server.state()) {
			// An empty Feed array must produce the "no items" text rather than an empty list.
			server.state().add("Feed", new JsonArray());
		}
		HomeActivity activity = launch();
		waitFor(() -> text(activity.findViewById(R.id.empty_text)).equals("Brak elementów"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text).getVisibility());
	}

	@Test
	public void showsNoNetworkAndRetries() {
		setNetwork(false);
		HomeActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Brak połączenia z internetem", shadowOf(dialog).getTitle().toString());
		assertEquals("Błąd połączenia z internetem", text(activity.findViewById(R.id.empty_text)));

		setNetwork(true);
		// The dialog's positive button retries loading; the network is restored just before it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView list = list(activity);
		waitFor(() -> list.getCount() == 5);
		assertEquals(View.GONE, activity.findViewById(R.id.empty_text).getVisibility());

		setNetwork(false);
		// Refreshing offline must keep the five loaded rows and not show the empty text.
		refresh(activity);
		assertEquals(5, list.getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.empty_text).getVisibility());
	}

	private JsonObject user() {
		return state().getAsJsonArray("Users").get(0).getAsJsonObject();
	}

	private List<Integer> blocks() {
		try {
			// releaseHelper in finally balances OrmLite's helper reference count even when the
			// query throws.
			return OpenHelperManager.getHelper(context(), DatabaseHelper.class).getAllCampaignsBlockId();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Test
	public void removesSwipedItems() {
		HomeActivity activity = startHome();
		ListView list = list(activity);
		waitFor(() -> blocks().size() == 4);
		// Adapter position 1 is the first item after the header, while onDismiss takes positions
		// without the header, hence 0.
		long block = ((HomeItem) list.getAdapter().getItem(1)).getId();
		activity.onDismiss(list, new int[]{0});
		waitFor(() -> !blocks().contains((int) block));
		assertEquals(3, blocks().size());
		// The server records the removal as "1:" followed by the block id.
		assertEquals("[\"1:" + block + "\"]", user().get("Removed").toString());
		SharedPreferences preferences = context().getSharedPreferences("FLAYERSPREFERENCES", 0);
		// Removing the last-update day makes synchronizeWallpapers run again, and the test waits
		// until it writes the day back. drainTasks lets any follow-up work finish before
		// confirming the removed block was not restored.
		preferences.edit().remove("FLAYERSPREFERENCES_LAST_UPDATE_DAY").commit();
		WallpaperSynchronizator.synchronizeWallpapers(context(), 1, 40, 60);
		waitFor(() -> preferences.contains("FLAYERSPREFERENCES_LAST_UPDATE_DAY"));
		drainTasks();
		assertEquals(3, blocks().size());
		assertFalse(blocks().contains((int) block));

		// Item 1 is now the mandatory poll, which must be refused with a toast and left in the
		// list.
		activity.onDismiss(list, new int[]{1});
		assertEquals("Nie można usunąć ankiety obowiązkowej", ShadowToast.getTextOfLatestToast());
		assertEquals(4, list.getCount());

		setNetwork(false);
		// Offline removal is refused before contacting the server, so the row stays and Removed
		// still has one entry.
		activity.onDismiss(list, new int[]{0});
		assertEquals("Brak połączenia z Internetem", ShadowToast.getTextOfLatestToast());
		assertEquals("Ankieta obowiązkowa", row(list, 0, R.id.poll_type));
		assertEquals(1, user().getAsJsonArray("Removed").size());
	}

	@Test
	public void reportsOperatorOnce() {
		// Sets the operator code the app reads from the telephony service; it must reach the
		// server once and set the flag in preferences.
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26001");
		HomeActivity activity = startHome();
		SharedPreferences preferences = context().getSharedPreferences("FLAYERSPREFERENCES", 0);
		waitFor(() -> preferences.getBoolean("FLAYERSPREFERENCES_TELEPHONY_OPERATOR", false));
		assertEquals("26001", user().getAsJsonObject("Operator").get("operator").getAsString());

		synchronized (server.state()) {
			// The server's copy is deleted, and a second report is requested with the flag already
			// set. No Operator must reappear, which shows the flag stops a resend.
			server.state().getAsJsonArray("Users").get(0).getAsJsonObject().remove("Operator");
		}
		activity.updateTelephonyOperator(preferences);
		refresh(activity);
		assertFalse(user().has("Operator"));
	}
}
