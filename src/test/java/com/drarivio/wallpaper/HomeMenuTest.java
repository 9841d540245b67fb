/*
 * Opens HomeActivity's menu, a DialogFragment tagged "dialog" that is reopened for each check. It
 * verifies that the menu shows the user's name and that every row starts its screen. Settings is
 * started for a result with HomeActivity.REQUEST_SETTINGS, and the other rows with plain starts.
 */
package com.drarivio.wallpaper;

import static com.drarivio.wallpaper.HomeFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.drarivio.wallpaper.activities.ContactActivity;
import com.drarivio.wallpaper.activities.RulesActivity;
import com.drarivio.wallpaper.activities.SettingsActivity;
import com.drarivio.wallpaper.activities.ShareActivity;
import com.drarivio.wallpaper.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class HomeMenuTest extends AppTestCase {

	/**
	 * Waits until the fragment is found and resumed, since its dialog only exists after that; the
	 * array slot lets the lambda hand the fragment out.
	 */
	private static Dialog open(HomeActivity activity) {
		activity.findViewById(R.id.open_home_menu).performClick();
		Fragment[] menu = new Fragment[1];
		waitFor(() -> (menu[0] = activity.getSupportFragmentManager().findFragmentByTag("dialog")) != null
				&& menu[0].isResumed());
		return ((DialogFragment) menu[0]).getDialog();
	}

	@Test
	public void opensMenuLinks() {
		HomeActivity activity = HomeFeedTest.startHome();
		assertEquals("Jan Kowalski", text(open(activity).findViewById(R.id.username)));
		open(activity).findViewById(R.id.settings).performClick();
		// Settings is started for a result, so it is read from the for-result queue with its
		// request code rather than through nextStarted.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(HomeActivity.REQUEST_SETTINGS, settings.requestCode);
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());

		// Parallel arrays: clicking rows[i] must start screens[i].
		int[] rows = {R.id.rules, R.id.share, R.id.contact};
		Class<?>[] screens = {RulesActivity.class, ShareActivity.class, ContactActivity.class};
		for (int i = 0; i < rows.length; i++) {
			open(activity).findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(activity).getComponent().getClassName());
		}
	}
}
