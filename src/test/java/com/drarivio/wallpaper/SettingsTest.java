/*
 * Tests the preference screen and the rules screen. click() taps a preference by finding the list
 * row that holds that Preference object. It then runs pending main-looper work, so dialogs and
 * started activities appear before the asserts. choosePin() builds on it to open the lock type
 * list and pick the PIN entry. The logout test starts settings from a home screen for a result, so
 * the result code sent back can be delivered to home and checked there.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.wallpaper.account.ResetPasswordActivity;
import com.drarivio.wallpaper.account.UserData;
import com.drarivio.wallpaper.activities.EggActivity;
import com.drarivio.wallpaper.activities.RulesActivity;
import com.drarivio.wallpaper.activities.SettingsActivity;
import com.drarivio.wallpaper.activities.StatuteActivity;
import com.drarivio.wallpaper.database.DatabaseHelper;
import com.drarivio.wallpaper.database.WallpaperEvent;
import com.drarivio.wallpaper.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestCase {

	private static void click(SettingsActivity activity, String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by identity with the Preference object, so the click reaches that
			// key's row whatever its position.
			if (list.getItemAtPosition(i) == activity.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog choosePin(SettingsActivity activity) {
		click(activity, "lockscreen_type");
		// Item 1 of the lock type list is the PIN choice, which opens the PIN entry dialog
		// returned below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pinLockStoresPinAndCancelWithoutPinResetsChoice() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		ListPreference lock = (ListPreference) activity.findPreference("lockscreen_type");
		AlertDialog pin = choosePin(activity);
		assertEquals("Wprowadź PIN:", shadowOf(pin).getTitle().toString());
		// The positive button stays disabled until a PIN is typed.
		assertFalse(pin.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// Cancelling, or pressing back, with no PIN entered leaves the lock type at 1.
		press(pin, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("1", lock.getValue());
		choosePin(activity).onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", lock.getValue());

		pin = choosePin(activity);
		((EditText) shadowOf(pin).getView()).setText("1234");
		// Confirming stores the PIN in preferences and sets the lock type to 2.
		press(pin, DialogInterface.BUTTON_POSITIVE);
		assertEquals("1234", context().getSharedPreferences("FLAYERSPREFERENCES", 0).getString("FLAYERSPREFERENCES_PASSWORD", null));
		assertEquals("2", lock.getValue());

		// Once a PIN is stored, cancelling a new PIN dialog keeps the lock type at 2.
		press(choosePin(activity), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("2", lock.getValue());
	}

	@Test
	public void entriesOpenStatuteResetPasswordAndAfterTenTapsOnVersionTheHiddenPage() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		assertEquals("1.0", activity.findPreference("p_version").getSummary().toString());
		// Nine taps on the version entry start nothing; the tenth opens EggActivity.
		for (int i = 0; i < 9; i++) {
			click(activity, "p_version");
		}
		assertNull(nextStarted(activity));
		click(activity, "p_version");
		assertEquals(EggActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		click(activity, "statute_pref");
		assertEquals(StatuteActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		click(activity, "reset_password_pref");
		assertEquals(ResetPasswordActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void logoutClearsUserAndDatabaseAndClosesTheFeed() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(context(), HomeActivity.class)
				.putExtra("USER", new UserData(1, "Jan Kowalski", "24.5", "/gfx/avatars/1.jpg"))).setup().get();
		// Starting settings for a result lets its result code be delivered back to home below.
		home.startActivityForResult(new Intent(home, SettingsActivity.class), HomeActivity.REQUEST_SETTINGS);
		Intent started = nextStarted(home);
		DatabaseHelper helper = new DatabaseHelper(context());
		// An event is stored first so that clearing the database on logout can be observed.
		helper.getEventsDao().create(new WallpaperEvent());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		click(settings, "wyloguj");

		assertTrue(settings.isFinishing());
		assertFalse(context().getSharedPreferences("FLAYERSPREFERENCES", 0).contains("FLAYERSPREFERENCES_USERID"));
		assertTrue(helper.getWallpaperEvents().isEmpty());
		helper.close();
		// Logout ends settings with code 223, and home finishes when it receives that result.
		assertEquals(223, shadowOf(settings).getResultCode());
		shadowOf(home).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertTrue(home.isFinishing());
	}

	@Test
	public void rulesShowTheirTexts() {
		RulesActivity activity = Robolectric.setupActivity(RulesActivity.class);
		assertEquals("ZASADY", activity.getSupportActionBar().getTitle());
		assertEquals("1. Ustaw tapetę Drarivio jako tapetę ekranu.", ((TextView) activity.findViewById(R.id.rules1)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.rules9)).getText().length() > 0);
	}
}
