/*
 * Tests LoginActivity: email and password login, input errors, wrong password and unparsable
 * replies. It also covers Facebook login, which stays disabled until the rules checkbox is ticked
 * and registers the profile from a JSON file named by the facebook.profile system property, and
 * the password recovery dialog. Success is judged by the started HomeActivity and its USER extra,
 * and by the user stored on the test server.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivio.wallpaper.account.LoginActivity;
import com.drarivio.wallpaper.account.UserData;
import com.drarivio.wallpaper.home.HomeActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class LoginTest extends AppTestCase {

	/**
	 * Holds the profile file written by the Facebook test; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearProfile() {
		// The Facebook test sets this property; clearing it after every test keeps it from
		// affecting others.
		System.clearProperty("facebook.profile");
	}

	@Test
	public void logsInWithEmailAndPassword() throws Exception {
		httpsOnly();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.la_username_et)).setText("jan@example.com");
		((EditText) activity.findViewById(R.id.la_password_et)).setText("secret1");
		activity.findViewById(R.id.la_login_btn).performClick();
		Intent[] started = new Intent[1];
		// Each call consumes one started intent, so the loop keeps taking them until one is
		// HomeActivity.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(HomeActivity.class.getName()));
		UserData user = (UserData) started[0].getSerializableExtra("USER");
		assertEquals("Jan Kowalski", user.getName());
	}

	@Test
	public void showsEmptyFieldAndWrongPasswordErrors() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		View button = activity.findViewById(R.id.la_login_btn);
		// loginET and passET are reached directly as fields of the activity.
		activity.passET.setText("secret1");
		button.performClick();
		// With the username empty, the username error is reported even though a password is
		// present.
		assertEquals("Podaj nazwę użytkownika", String.valueOf(activity.loginET.getError()));
		activity.loginET.setText("jan@example.com");
		activity.passET.setText("");
		button.performClick();
		assertEquals("Wprowadź hasło", String.valueOf(activity.passET.getError()));
		activity.passET.setText("secret2");
		button.performClick();
		// A wrong password is only known after the server replies, so its error arrives
		// asynchronously on the username field.
		waitFor(() -> "Niepoprawny login lub hasło".equals(String.valueOf(activity.loginET.getError())));
		assertNull(nextStarted(activity));
		// An HTML reply to validation is reported as a connection problem and starts nothing.
		answer("/ws/ValidateLogin.ashx", "<html><body>Błąd serwera</body></html>");
		activity.passET.setText("secret1");
		button.performClick();
		waitFor(() -> "Brak połączenia z Internetem.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(nextStarted(activity));
	}

	@Test
	public void logsInWithFacebookAfterRulesAccepted() throws Exception {
		File profile = folder.newFile("profile.json");
		// The profile's city is written as "nowy SĄCZ" and must be stored as "Nowy Sącz". Gender
		// female must map to "0", and the birthday must be kept as given.
		Files.writeString(profile.toPath(), "{\"id\":\"555\",\"first_name\":\"Ewa\",\"last_name\":\"Zielińska\","
				+ "\"birthday\":\"05/14/1990\",\"email\":\"ewa@example.com\",\"gender\":\"female\","
				+ "\"location\":{\"name\":\"nowy SĄCZ\"}}");
		System.setProperty("facebook.profile", profile.getPath());
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		View facebook = activity.findViewById(R.id.la_fb_login_button);
		View foreground = activity.findViewById(R.id.la_fb_foreground);
		TextView rules = activity.findViewById(R.id.rules_accept_tv);
		// While the rules are unaccepted, the real button is disabled and a foreground view
		// catches clicks to show the rules error.
		assertFalse(facebook.isEnabled());
		foreground.performClick();
		assertEquals("Zaakceptuj Regulamin", String.valueOf(rules.getError()));
		((CheckBox) activity.findViewById(R.id.rules_accept_chk)).setChecked(true);
		assertTrue(facebook.isEnabled());
		assertEquals(View.INVISIBLE, foreground.getVisibility());
		assertNull(rules.getError());
		// A refused registration must start nothing. Idling the main looper, draining tasks and
		// idling again lets every queued step finish before that is checked.
		answer("/ws/RegisterUser.ashx", "{\"Success\":false}");
		facebook.performClick();
		ShadowLooper.idleMainLooper();
		drainTasks();
		ShadowLooper.idleMainLooper();
		assertNull(nextStarted(activity));
		httpsOnly();
		facebook.performClick();
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted(activity)) != null);
		assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());
		UserData user = (UserData) started[0].getSerializableExtra("USER");
		assertEquals("Ewa Zielińska", user.getName());
		// The Facebook user becomes the third stored user, and its ID must match the one passed to
		// HomeActivity.
		JsonObject stored = state().getAsJsonArray("Users").get(2).getAsJsonObject();
		assertEquals(user.getID(), stored.get("ID").getAsInt());
		assertEquals("555", stored.get("FacebookId").getAsString());
		assertEquals("ewa@example.com", stored.get("Email").getAsString());
		JsonObject form = stored.getAsJsonObject("Registration");
		assertEquals("Nowy Sącz", form.get("City").getAsString());
		assertEquals("0", form.get("Gender").getAsString());
		assertEquals("05/14/1990", form.get("Birthday").getAsString());
	}

	@Test
	public void recoversPassword() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		View link = activity.findViewById(R.id.la_remember_tv);
		link.performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		ok.performClick();
		// The dialog validates locally: first an empty address, then a malformed one.
		assertEquals("Podaj adres email", String.valueOf(input.getError()));
		input.setText("jan.example.com");
		ok.performClick();
		assertEquals("Niepoprawny adres email!", String.valueOf(input.getError()));
		input.setText("nikt@example.com");
		ok.performClick();
		waitFor(() -> !dialog.isShowing());
		// An address unknown to the server closes the dialog and shows the processing-problem
		// toast.
		assertEquals("Problem przetwarzania!", ShadowToast.getTextOfLatestToast());
		// The link is clicked again because the first dialog has closed; a known address gets the
		// success toast.
		link.performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(again).getView()).setText("jan@example.com");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !again.isShowing());
		assertEquals("Na podany adres email został wysłane hasło", ShadowToast.getTextOfLatestToast());
	}
}
