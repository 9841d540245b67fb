/*
 * Tests the payout screen. start() stores user 1 and waits until the balance line shows the
 * expected amount, written with a decimal comma such as 24,5. fill() sets valid address fields and
 * an amount. Each submit is then checked either through a field error or through the BillRequests
 * array and the Users balance in state(). The postcode and account fields reformat text as it is
 * typed, and the details of a successful payout are saved and prefilled on the next visit. Network
 * loss is simulated through the shadow ConnectivityManager, both on start, when the balance loads,
 * and on submit.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarivio.wallpaper.activities.RepayActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RepayTest extends AppTestCase {

	/**
	 * Account number in the grouped form the field displays: two digits, then six groups of four,
	 * 26 digits in all.
	 */
	private static final String ACCOUNT = "12 3456 7890 1234 5678 9012 3456";

	/**
	 * Waiting on the balance text makes sure the amount checks, which compare against this
	 * balance, have their limit loaded.
	 */
	private RepayActivity start(String balance) {
		storeUser(1, "Jan Kowalski");
		RepayActivity activity = Robolectric.setupActivity(RepayActivity.class);
		waitFor(() -> text(activity, R.id.repay_balance).equals("Dostępne środki: " + balance));
		return activity;
	}

	private static EditText field(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Appends one character at a time so the field's formatting reacts to each key as it would to
	 * typing, unlike a single setText.
	 */
	private static void type(EditText field, String keys) {
		for (char key : keys.toCharArray()) {
			field.append(String.valueOf(key));
		}
	}

	private static void fill(Activity activity, String amount) {
		field(activity, R.id.repay_name).setText("Jan");
		field(activity, R.id.repay_lastname).setText("Kowalski");
		field(activity, R.id.repay_street).setText("Polna");
		field(activity, R.id.repay_flat).setText("3");
		field(activity, R.id.repay_postcode).setText("90-001");
		field(activity, R.id.repay_city).setText("Łódź");
		field(activity, R.id.repay_amount).setText(amount);
	}

	private int billRequests() {
		return state().getAsJsonArray("BillRequests").size();
	}

	@Test
	public void paysOutAndKeepsTheDetails() throws Exception {
		httpsOnly();
		RepayActivity activity = start("24,5");
		fill(activity, "10.50");
		// The 26 digits are typed without spaces, yet the stored Iban below holds the spaced form,
		// so the field inserts the grouping itself.
		type(field(activity, R.id.repay_account_number), ACCOUNT.replace(" ", ""));
		activity.findViewById(R.id.repay_button).performClick();
		waitFor(activity::isFinishing);
		assertEquals("Twoje żądanie zostało przyjęte.", ShadowToast.getTextOfLatestToast());
		JsonObject bill = state().getAsJsonArray("BillRequests").get(0).getAsJsonObject();
		assertEquals("{\"Bill\":\"10.50\",\"City\":\"Łódź\",\"Flat\":\"3\",\"Iban\":\"" + ACCOUNT + "\",\"Name\":\"Jan\","
				+ "\"Postcode\":\"90-001\",\"Street\":\"Polna\",\"Surname\":\"Kowalski\",\"userId\":\"1\"}", bill.toString());
		// 24.5 minus the 10.50 paid out leaves 14.0 as the user's balance.
		assertEquals(14.0, state().getAsJsonArray("Users").get(0).getAsJsonObject().get("Balance").getAsDouble(), 0);

		// A second visit shows the reduced balance 14,0 along with the saved address and account,
		// and the button is already enabled because the prefilled account is complete.
		RepayActivity again = start("14,0");
		assertEquals("Łódź", text(again, R.id.repay_city));
		assertEquals("90-001", text(again, R.id.repay_postcode));
		assertEquals(ACCOUNT, text(again, R.id.repay_account_number));
		assertTrue(again.findViewById(R.id.repay_button).isEnabled());
	}

	@Test
	public void refusesOneMistakeAtATime() {
		RepayActivity activity = start("24,5");
		field(activity, R.id.repay_account_number).setText(ACCOUNT);
		// Each row names a field, a bad value and its error: 10,50 fails because the amount needs
		// a dot, 24.51 exceeds the 24,5 balance, and 3.99 is below the minimum.
		Object[][] mistakes = {
				{R.id.repay_name, "", "Pole wymagane"},
				{R.id.repay_postcode, "90-01", "Podaj kod w formacie 00-000"},
				{R.id.repay_amount, "10,50", "Podaj kwotę w formacie 0.00"},
				{R.id.repay_amount, "24.51", "Zbyt duża kwota"},
				{R.id.repay_amount, "3.99", "Kwota musi być większa niż 4,0 PLN"},
				{R.id.repay_account_number, "12 3456", "Nieprawidłowy nr konta"}};
		for (Object[] mistake : mistakes) {
			fill(activity, "10");
			field(activity, (Integer) mistake[0]).setText((String) mistake[1]);
			activity.findViewById(R.id.repay_button).performClick();
			assertEquals(mistake[2], field(activity, (Integer) mistake[0]).getError().toString());
			// The account row leaves a short number behind, so the valid account is put back after
			// every row.
			field(activity, R.id.repay_account_number).setText(ACCOUNT);
		}
		// The minimum amount itself, cast to int, is accepted: no error shows and one bill request
		// is sent.
		fill(activity, String.valueOf((int) Constants.MIN_REPAY_AMOUNT));
		activity.findViewById(R.id.repay_button).performClick();
		assertNull(field(activity, R.id.repay_amount).getError());
		waitFor(() -> billRequests() == 1);
	}

	@Test
	public void formatsPostcodeAndAccountAfterPauseAndResume() {
		storeUser(1, "Jan Kowalski");
		ActivityController<RepayActivity> controller = Robolectric.buildActivity(RepayActivity.class).setup();
		// Pausing and resuming checks that formatting and button enabling still work on the
		// resumed screen.
		controller.pause().resume();
		RepayActivity activity = controller.get();
		// The button starts disabled while no account number is entered.
		assertFalse(activity.findViewById(R.id.repay_button).isEnabled());
		EditText postcode = field(activity, R.id.repay_postcode);
		// Typing 900017 gives 90-001: the dash is added after two digits and the sixth digit is
		// not kept.
		type(postcode, "900017");
		assertEquals("90-001", postcode.getText().toString());
		// Deleting the dash from 90- leaves 90; the dash is not put back.
		postcode.setText("90-");
		postcode.getText().delete(2, 3);
		assertEquals("90", postcode.getText().toString());
		EditText account = field(activity, R.id.repay_account_number);
		// A 27th digit is dropped, leaving the grouped 26-digit account, and the complete account
		// enables the button.
		type(account, ACCOUNT.replace(" ", "") + "7");
		assertEquals(ACCOUNT, account.getText().toString());
		assertTrue(activity.findViewById(R.id.repay_button).isEnabled());
	}

	@Test
	public void paysToAFoundationWithoutAccount() {
		RepayActivity activity = start("24,5");
		Spinner foundations = (Spinner) activity.findViewById(R.id.repay_fundations_spinner);
		// Choosing the foundation at position 0 enables the button with no account number entered.
		foundations.setSelection(0);
		waitFor(() -> activity.findViewById(R.id.repay_button).isEnabled());
		fill(activity, "5");
		activity.findViewById(R.id.repay_button).performClick();
		waitFor(() -> billRequests() == 1);
		JsonObject bill = state().getAsJsonArray("BillRequests").get(0).getAsJsonObject();
		// The bill names the foundation under Opp and carries no Iban.
		assertEquals("Fundacja Pomocy Dzieciom", bill.get("Opp").getAsString());
		assertFalse(bill.has("Iban"));
	}

	@Test
	public void refusesPayoutBeforeTheBalanceIsKnown() {
		storeUser(1, "Jan Kowalski");
		// A saved account goes into preferences and the network is removed before the screen
		// starts, so the balance cannot load.
		context().getSharedPreferences("FLAYERSPREFERENCES", 0).edit().putString("REPAY_ACCOUNT", ACCOUNT).commit();
		shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		RepayActivity activity = Robolectric.setupActivity(RepayActivity.class);
		// The negative button dismisses the no-network dialog without a retry, leaving the balance
		// unknown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		fill(activity, "10");
		activity.findViewById(R.id.repay_button).performClick();
		// With no balance known, even an amount of 10 is refused as too large.
		assertEquals("Zbyt duża kwota", field(activity, R.id.repay_amount).getError().toString());
	}

	@Test
	public void retriesWithoutNetwork() {
		storeUser(1, "Jan Kowalski");
		ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		// Starting without a network shows the dialog at once, because the screen loads the
		// balance on start.
		RepayActivity activity = Robolectric.setupActivity(RepayActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Brak połączenia z internetem", shadowOf(dialog).getTitle().toString());
		shadowOf(manager).setActiveNetworkInfo(network);
		// Retrying after the network returns loads the balance.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(activity, R.id.repay_balance).contains("24,5"));

		fill(activity, "10");
		field(activity, R.id.repay_account_number).setText(ACCOUNT);
		// The network is dropped only for the click, so the dialog appears on submit, and its
		// retry then sends the bill.
		shadowOf(manager).setActiveNetworkInfo(null);
		activity.findViewById(R.id.repay_button).performClick();
		shadowOf(manager).setActiveNetworkInfo(network);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> billRequests() == 1);
	}
}
