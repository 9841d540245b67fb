/*
 * Tests the password change screen, whose three fields (old, new and repeated password) fill()
 * sets in FIELDS order before pressing submit. Results are read from toasts, from field errors and
 * from the Users array of state(). password() looks a user up there at position id minus one. A
 * successful change stores the SHA-1 of the new password as 40 lowercase hex digits.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.drarivio.wallpaper.account.ResetPasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;

public class ResetPasswordTest extends AppTestCase {

	private static final int[] FIELDS = {R.id.old_pass, R.id.new_pass, R.id.repeat_pass};

	/**
	 * Submits straight away, so the returned screen has already sent or refused the change.
	 */
	private ResetPasswordActivity open(String... values) {
		ResetPasswordActivity activity = Robolectric.setupActivity(ResetPasswordActivity.class);
		fill(activity, values);
		return activity;
	}

	private static void fill(ResetPasswordActivity activity, String... values) {
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) activity.findViewById(FIELDS[i])).setText(values[i]);
		}
		activity.findViewById(R.id.submit).performClick();
	}

	/**
	 * Assumes users are stored in id order starting at 1, so user 1 is element 0.
	 */
	private String password(int user) {
		return state().getAsJsonArray("Users").get(user - 1).getAsJsonObject().get("Password").getAsString();
	}

	@Test
	public void changesThePassword() throws Exception {
		httpsOnly();
		storeUser(1, "Jan Kowalski");
		ResetPasswordActivity activity = open("secret1", "nowe12", "nowe12");
		waitFor(activity::isFinishing);
		assertEquals("Hasło zostało ustawione", ShadowToast.getTextOfLatestToast());
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("nowe12".getBytes("UTF-8"));
		// The digest is formatted with %040x so that leading zero bytes still give a 40-character
		// hex string.
		assertEquals(String.format("%040x", new BigInteger(1, sha1)), password(1));
	}

	@Test
	public void refusesWrongOldPasswordAndFacebookAccount() {
		storeUser(1, "Jan Kowalski");
		ResetPasswordActivity activity = open("secret2", "nowe12", "nowe12");
		waitFor(() -> "Niepoprawne hasło".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong old password leaves the stored hash unchanged.
		assertEquals("00926622605a2d6b8fe6156abba59d26700f49f8", password(1));

		// Switching the stored user to account 2 makes the same valid input fail with the
		// Facebook-account message, and the screen stays open.
		storeUser(2, "Anna Nowak");
		fill(activity, "secret1", "nowe12", "nowe12");
		waitFor(() -> "Nie można ustawić hasła dla konta Facebook".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void fieldChecksAndNoNetworkSendNothing() {
		storeUser(1, "Jan Kowalski");
		ResetPasswordActivity activity = Robolectric.setupActivity(ResetPasswordActivity.class);
		// Each row gives the three values, the index into FIELDS of the field that must show the
		// error, and the message; in the second row both new fields are empty and the error lands
		// on the new password.
		String[][] mistakes = {{"", "nowe12", "nowe12", "0", "Pole wymagane"},
				{"secret1", "", "", "1", "Pole wymagane"},
				{"secret1", "nowe12", "nowe21", "2", "Hasła muszą się zgadzać"}};
		for (String[] m : mistakes) {
			fill(activity, m);
			EditText field = (EditText) activity.findViewById(FIELDS[Integer.parseInt(m[3])]);
			assertEquals(m[4], String.valueOf(field.getError()));
		}
		// The old-password error from the first row is gone, since each submit checks the fields
		// again.
		assertNull(((EditText) activity.findViewById(R.id.old_pass)).getError());
		assertNull(ShadowDialog.getLatestDialog());

		// Without a network only a toast appears; no dialog is shown and nothing is sent.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		fill(activity, "secret1", "nowe12", "nowe12");
		assertEquals("Brak połączenia z Internetem.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
