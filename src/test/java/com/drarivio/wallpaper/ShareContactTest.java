/*
 * Tests the recommend screen and the contact form. share() stores user 1, opens the recommend
 * screen, types an address and presses the button, so each call returns a screen that has already
 * submitted. Results show as toasts, field errors, closed screens or entries in the Shares and
 * UserMessages arrays of state().
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.drarivio.wallpaper.activities.ContactActivity;
import com.drarivio.wallpaper.activities.ShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareContactTest extends AppTestCase {

	private ShareActivity share(String email) {
		storeUser(1, "Jan Kowalski");
		ShareActivity activity = Robolectric.setupActivity(ShareActivity.class);
		((EditText) activity.findViewById(R.id.share_et)).setText(email);
		activity.findViewById(R.id.share_btn).performClick();
		return activity;
	}

	@Test
	public void recommendsTheAppAndShowsTheServersRefusal() {
		// A new address is accepted: the screen closes and the address is recorded.
		ShareActivity activity = share("ola@example.com");
		waitFor(activity::isFinishing);
		assertEquals("Dziękujemy za polecenie aplikacji Drarivio", ShadowToast.getTextOfLatestToast());
		assertEquals("ola@example.com", state().getAsJsonArray("Shares").get(0).getAsJsonObject().get("email").getAsString());

		// An address the server already knows is refused with a toast, and the screen stays open.
		ShareActivity known = share("jan@example.com");
		waitFor(() -> "Ten adres email jest już w systemie".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(known.isFinishing());

		// An address without a domain ending fails locally and shows as a field error.
		ShareActivity wrong = share("ola@example");
		assertEquals("Niepoprawny adres email", ((EditText) wrong.findViewById(R.id.share_et)).getError().toString());
	}

	@Test
	public void sendsAContactMessage() {
		storeUser(1, "Jan Kowalski");
		ContactActivity activity = Robolectric.setupActivity(ContactActivity.class);
		EditText subject = (EditText) activity.findViewById(R.id.contact_activity_subject_et);
		EditText message = (EditText) activity.findViewById(R.id.contact_activity_message_et);
		message.setText("Kiedy wypłata?");
		activity.findViewById(R.id.contact_activity_send_btn).performClick();
		// The subject is checked first, so with only a message entered the error is on the
		// subject.
		assertEquals("Musisz podać tytuł wiadomości", subject.getError().toString());
		subject.setText("Pytanie");
		message.setText("");
		activity.findViewById(R.id.contact_activity_send_btn).performClick();
		assertEquals("Nie możesz wysłać wiadomości bez treści", message.getError().toString());

		message.setText("Kiedy wypłata?");
		ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With the network removed, sending shows a dialog; its positive button retries once the
		// network is restored, and the message is then sent with UserId 1.
		shadowOf(manager).setActiveNetworkInfo(null);
		activity.findViewById(R.id.contact_activity_send_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Brak połączenia z internetem", shadowOf(dialog).getTitle().toString());
		shadowOf(manager).setActiveNetworkInfo(network);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
		assertEquals("Wiadomość została wysłana pomyślnie", ShadowToast.getTextOfLatestToast());
		assertEquals("{\"Description\":\"Kiedy wypłata?\",\"Subject\":\"Pytanie\",\"UserId\":\"1\"}",
				state().getAsJsonArray("UserMessages").get(0).toString());
	}
}
