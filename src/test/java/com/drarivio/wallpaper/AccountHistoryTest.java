/*
 * Robolectric tests for the account history screen against the stub server. One checks that rows
 * load over https, appear in order under day headers, and that the repay button opens
 * RepayActivity. The other checks the offline error text, and that tapping it retries once a
 * network is back.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.wallpaper.account.AccountHistoryActivity;
import com.drarivio.wallpaper.activities.RepayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AccountHistoryTest extends AppTestCase {

	@Test
	public void showsHistoryUnderDayHeadersAndOpensRepay() throws Exception {
		// Port 80 is closed, so the list fills only if the history is fetched over https.
		httpsOnly();
		storeUser(1, "Jan Kowalski");
		AccountHistoryActivity activity = Robolectric.setupActivity(AccountHistoryActivity.class);
		ViewGroup list = ((StickyListHeadersListView) activity.findViewById(R.id.listview)).getWrappedList();
		// The request runs in the background, so the test polls until four child views exist.
		waitFor(() -> list.getChildCount() == 4);
		assertEquals("Kampania: Lato z sokiem|12.00|2024-05-02|Ankieta: Zakupy|2.50|"
				+ "Kampania: Kawa na start|6.00|2024-05-01|Polecenie aplikacji|4.00|", texts(list));
		activity.findViewById(R.id.repay).performClick();
		assertEquals(RepayActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void retriesWithoutNetwork() {
		storeUser(1, "Jan Kowalski");
		ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// The shadow's null network makes the app see no connection.
		shadowOf(manager).setActiveNetworkInfo(null);
		AccountHistoryActivity activity = Robolectric.setupActivity(AccountHistoryActivity.class);
		TextView empty = (TextView) activity.findViewById(R.id.empty_text);
		assertEquals("Błąd połączenia z internetem", empty.getText().toString());
		shadowOf(manager).setActiveNetworkInfo(network);
		empty.performClick();
		waitFor(() -> empty.getVisibility() == View.GONE);
		assertEquals(4, ((StickyListHeadersListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
	}

	/**
	 * Joins the text of every TextView found depth first, each followed by '|'; views that are
	 * neither TextView nor ViewGroup add nothing.
	 */
	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return s.toString();
	}
}
