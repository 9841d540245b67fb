/*
 * Drives the prepaid card flow through Robolectric. A home screen is started with a USER extra,
 * and its prepaid header opens the card form. The form checks its fields and sends a request that
 * shows up in the PrepaidRequests array of state(). Once the home screen gets the OK result, the
 * same header opens the card info screen instead. The helpers fill every form field with a valid
 * value, so each test can break exactly one. Network loss is simulated by clearing the active
 * network of the shadow ConnectivityManager.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivio.wallpaper.account.UserData;
import com.drarivio.wallpaper.activities.PrepaidActivity;
import com.drarivio.wallpaper.activities.PrepaidCreateActivity;
import com.drarivio.wallpaper.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PrepaidTest extends AppTestCase {

	/**
	 * Waits until the balance header shows text, so the home screen has loaded its data before a
	 * test clicks the prepaid header.
	 */
	private HomeActivity startHome() {
		Intent intent = new Intent(context(), HomeActivity.class)
				.putExtra("USER", new UserData(1, "Jan Kowalski", "24.5", "/gfx/avatars/1.jpg"));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		waitFor(() -> home.findViewById(R.id.prepaid_balance_header_tv) != null
				&& ((TextView) home.findViewById(R.id.prepaid_balance_header_tv)).getText().length() > 0);
		return home;
	}

	/**
	 * Returns the Intent that the home screen started for the click, which shows which prepaid
	 * screen the current status leads to.
	 */
	private static Intent clickPrepaidHeader(HomeActivity home) {
		home.findViewById(R.id.prepaid_layout).performClick();
		return nextStarted(home);
	}

	private static EditText field(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	/**
	 * Sets every field to a valid value and ticks the rules box; tests then overwrite one field,
	 * so only that field's error can show.
	 */
	private static void fill(Activity activity) {
		field(activity, R.id.name).setText("Jan");
		field(activity, R.id.lastname).setText("Kowalski");
		field(activity, R.id.street).setText("Polna");
		field(activity, R.id.flat).setText("3");
		field(activity, R.id.postcode).setText("90-001");
		field(activity, R.id.city).setText("Łódź");
		field(activity, R.id.pesel).setText("90010112345");
		((CheckBox) activity.findViewById(R.id.rules_accept_chk)).setChecked(true);
	}

	private int prepaidRequests() {
		return state().getAsJsonArray("PrepaidRequests").size();
	}

	@Test
	public void requestsACardThenShowsItsInfo() {
		HomeActivity home = startHome();
		Intent form = clickPrepaidHeader(home);
		assertEquals(PrepaidCreateActivity.class.getName(), form.getComponent().getClassName());
		PrepaidCreateActivity activity = Robolectric.buildActivity(PrepaidCreateActivity.class, form).setup().get();
		fill(activity);
		// The postcode is cleared and typed key by key so the field's input formatting runs:
		// typing 9, 0, 0, 0, 1 yields 90-001, the value asserted in the stored request below.
		field(activity, R.id.postcode).setText("");
		for (char key : "90001".toCharArray()) {
			field(activity, R.id.postcode).append(String.valueOf(key));
		}
		activity.findViewById(R.id.submit).performClick();
		waitFor(activity::isFinishing);
		assertEquals("Twoje żądanie zostało przyjęte.", ShadowToast.getTextOfLatestToast());
		assertEquals(PrepaidCreateActivity.PREPAID_CREATE_RESULT_OK, shadowOf(activity).getResultCode());
		// userId 1 comes from the UserData the home screen was started with.
		assertEquals("{\"City\":\"Łódź\",\"Flat\":\"3\",\"Name\":\"Jan\",\"Pesel\":\"90010112345\",\"Postcode\":\"90-001\","
				+ "\"Street\":\"Polna\",\"Surname\":\"Kowalski\",\"userId\":\"1\"}",
				state().getAsJsonArray("PrepaidRequests").get(0).toString());

		// Delivering the OK result makes the home screen fetch the prepaid status again; status 1
		// then routes the header to PrepaidActivity rather than to the form.
		shadowOf(home).receiveResult(form, PrepaidCreateActivity.PREPAID_CREATE_RESULT_OK, new Intent());
		waitFor(() -> home.prepaidStatus == 1);
		Intent info = clickPrepaidHeader(home);
		assertEquals(PrepaidActivity.class.getName(), info.getComponent().getClassName());
		PrepaidActivity screen = Robolectric.buildActivity(PrepaidActivity.class, info).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.prepaid_text)).getText().toString().startsWith("Twoje zgłoszenie karty prepaid"));
	}

	@Test
	public void refusesOneMistakeAtATime() {
		storeUser(1, "Jan Kowalski");
		PrepaidCreateActivity activity = Robolectric.setupActivity(PrepaidCreateActivity.class);
		// Each row holds a field id, a bad value and the error that field must show; a PESEL of
		// ten digits and one of eleven characters ending in a letter both fail the same check.
		Object[][] mistakes = {
				{R.id.lastname, "", "Pole wymagane"},
				{R.id.postcode, "90-01", "Podaj kod w formacie 00-000"},
				{R.id.pesel, "9001011234", "Pesel powinien składać się z 11 cyfr"},
				{R.id.pesel, "9001011234x", "Pesel powinien składać się z 11 cyfr"}};
		for (Object[] mistake : mistakes) {
			// Refilling before each row clears the previous mistake, so only the current row's
			// field is invalid.
			fill(activity);
			field(activity, (Integer) mistake[0]).setText((String) mistake[1]);
			activity.findViewById(R.id.submit).performClick();
			assertEquals(mistake[2], field(activity, (Integer) mistake[0]).getError().toString());
		}
		fill(activity);
		CheckBox rules = (CheckBox) activity.findViewById(R.id.rules_accept_chk);
		rules.setChecked(false);
		activity.findViewById(R.id.submit).performClick();
		TextView rulesText = (TextView) activity.findViewById(R.id.rules_accept_tv);
		assertEquals("Zaakceptuj Regulamin", rulesText.getError().toString());
		// Ticking the box clears the error at once, without another submit.
		rules.setChecked(true);
		assertNull(rulesText.getError());
	}

	@Test
	public void retriesWithoutNetwork() {
		storeUser(1, "Jan Kowalski");
		PrepaidCreateActivity activity = Robolectric.setupActivity(PrepaidCreateActivity.class);
		fill(activity);
		// The current network is saved so it can be restored before the retry.
		ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		activity.findViewById(R.id.submit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Brak połączenia z internetem", shadowOf(dialog).getTitle().toString());
		shadowOf(manager).setActiveNetworkInfo(network);
		// The positive button retries the submit; with the network back, the request reaches the
		// server and is counted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> prepaidRequests() == 1);
	}
}
