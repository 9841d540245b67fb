/*
 * Tests the registration form opened from the login screen. A valid form is registered on the test
 * server, the user is stored with hashed password, year and gender, and the result handed back to
 * LoginActivity opens HomeActivity. Each single mistake yields its own field error or toast and
 * registers no one. Server refusals and unparsable replies appear as toasts.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarivio.wallpaper.account.CreateAccountActivity;
import com.drarivio.wallpaper.account.LoginActivity;
import com.drarivio.wallpaper.account.UserData;
import com.drarivio.wallpaper.home.HomeActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CreateAccountTest extends AppTestCase {

	/**
	 * Fills every field with valid data so each caller starts from a form that would pass. The
	 * register test expects spinner position 71 to be stored as Age_ID 1990, and radio_women as
	 * Gender 0.
	 */
	private static void fill(Activity form, String email) {
		((TextView) form.findViewById(R.id.caa_name_et)).setText("Ewa");
		((TextView) form.findViewById(R.id.caa_surname_et)).setText("Nowak");
		((TextView) form.findViewById(R.id.caa_email_et)).setText(email);
		((TextView) form.findViewById(R.id.caa_pass_et)).setText("tajne1");
		((TextView) form.findViewById(R.id.caa_repeat_pass_et)).setText("tajne1");
		((RadioButton) form.findViewById(R.id.radio_women)).setChecked(true);
		((CheckBox) form.findViewById(R.id.rules_accept_chk)).setChecked(true);
		((Spinner) form.findViewById(R.id.year_spinner)).setSelection(71);
	}

	@Test
	public void createsAccountAndOpensHome() throws Exception {
		httpsOnly();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.la_no_account_tv).performClick();
		// The intent from the "no account" link is reused to build the form, so the form's result
		// can later be delivered to login as the answer to that same intent.
		Intent open = nextStarted(login);
		CreateAccountActivity form = Robolectric.buildActivity(CreateAccountActivity.class, open).setup().get();
		fill(form, "ewa@example.com");
		form.findViewById(R.id.caa_register_btn).performClick();
		waitFor(form::isFinishing);
		assertEquals("Użytkownik poprawnie zarejestrowany", ShadowToast.getTextOfLatestToast());
		// Two users already exist on the server (the refusal test expects exactly two), so the new
		// account is the third entry.
		JsonObject user = state().getAsJsonArray("Users").get(2).getAsJsonObject();
		assertEquals("ewa@example.com", user.get("Email").getAsString());
		assertEquals("Ewa Nowak", user.get("Name").getAsString());
		// The stored password must equal LoginActivity.SHA1 of the typed one, not the plain text.
		assertEquals(LoginActivity.SHA1("tajne1"), user.get("Password").getAsString());
		assertEquals("1990", user.getAsJsonObject("Registration").get("Age_ID").getAsString());
		assertEquals("0", user.getAsJsonObject("Registration").get("Gender").getAsString());
		// Feeding the form's result code and intent back to login is what makes login start
		// HomeActivity for the new user.
		shadowOf(login).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		Intent home = nextStarted(login);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(user.get("ID").getAsInt(), ((UserData) home.getSerializableExtra("USER")).getID());
	}

	@Test
	public void refusesFormWithOneMistake() {
		CreateAccountActivity form = Robolectric.setupActivity(CreateAccountActivity.class);
		// fields and errors are parallel arrays: pass i breaks fields[i] and expects errors[i] on
		// that same view.
		int[] fields = {R.id.caa_name_et, R.id.caa_surname_et, R.id.caa_email_et, R.id.caa_pass_et,
				R.id.caa_repeat_pass_et, R.id.radio_men, R.id.rules_accept_tv};
		String[] errors = {"Pole wymagane", "Pole wymagane", "Nieprawidłowy adres e-mail", "Pole wymagane",
				"Hasła muszą się zgadzać", "Wybierz płeć", "Zaakceptuj Regulamin"};
		// The loop runs one pass past the last field (i == 7) to break the year spinner, which
		// reports through a toast rather than a field error.
		for (int i = 0; i <= fields.length; i++) {
			// Refilling on every pass resets the previous mistake, so each click sees exactly one
			// error; pass 2 breaks only the email.
			fill(form, i == 2 ? "ewa.example.com" : "ewa@example.com");
			// Passes 5 and 6 cannot blank a text field: clearing the radio group leaves no gender,
			// and unchecking the box leaves the rules unaccepted.
			if (i == 5) {
				((RadioGroup) form.findViewById(R.id.radio_women).getParent()).clearCheck();
			} else if (i == 6) {
				((CheckBox) form.findViewById(R.id.rules_accept_chk)).setChecked(false);
			} else if (i == 7) {
				Spinner year = (Spinner) form.findViewById(R.id.year_spinner);
				// Selects the position equal to the adapter's count, past the last entry, which
				// the form must treat as no year chosen.
				year.setSelection(year.getAdapter().getCount());
			} else if (i != 2) {
				((TextView) form.findViewById(fields[i])).setText(i == 4 ? "tajne2" : "");
			}
			form.findViewById(R.id.caa_register_btn).performClick();
			if (i < fields.length) {
				assertEquals(errors[i], String.valueOf(((TextView) form.findViewById(fields[i])).getError()));
			} else {
				assertEquals("Wybierz rok urodzenia", ShadowToast.getTextOfLatestToast());
			}
		}
		assertFalse(form.isFinishing());
		// No pass may have reached the server, so the user count stays at the two seeded users.
		assertEquals(2, state().getAsJsonArray("Users").size());
	}

	@Test
	public void showsServerMessageForTakenEmail() {
		CreateAccountActivity form = Robolectric.setupActivity(CreateAccountActivity.class);
		fill(form, "jan@example.com");
		form.findViewById(R.id.caa_register_btn).performClick();
		waitFor(() -> "Konto z podanym adresem email już istnieje".equals(ShadowToast.getTextOfLatestToast()));
		// An HTML reply cannot be parsed, so the app falls back to its generic
		// registration-problem toast and keeps the form open.
		answer("/ws/RegisterUser.ashx", "<html><body>Błąd serwera</body></html>");
		fill(form, "ewa@example.com");
		form.findViewById(R.id.caa_register_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Wystąpił problem z rejestracją"));
		assertFalse(form.isFinishing());
	}
}
