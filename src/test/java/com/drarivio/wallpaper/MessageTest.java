/*
 * Tests MessageActivity opened by message id for the stored user. Message 1 shows its title, date,
 * body and image. Message 2, opened while offline, shows the no-connection dialog and hides the
 * content; clicking the empty text after the network returns loads it.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.wallpaper.message.MessageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageTest extends AppTestCase {

	private MessageActivity start(long id) {
		// A stored user is needed before launch, as with the other screens opened by id.
		storeUser(1, "Jan Kowalski");
		return Robolectric.buildActivity(MessageActivity.class,
				new Intent(context(), MessageActivity.class).putExtra("ID", id)).setup().get();
	}

	private static String text(MessageActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsMessageAndItsImage() {
		MessageActivity activity = start(1);
		ImageView image = (ImageView) activity.findViewById(R.id.message_activity_image_iv);
		// The image is the only wait condition; the text checks that follow rely on it being set
		// last or together.
		waitFor(() -> image.getDrawable() != null);
		assertEquals("Nowe nagrody", text(activity, R.id.message_activity_title_tv));
		assertEquals("2024-05-02", text(activity, R.id.message_activity_date_tv));
		// The body text is trimmed because the view may hold surrounding whitespace.
		assertEquals("Od dziś za każdą kampanię dostajesz więcej.", text(activity, R.id.message_activity_text_tv).trim());
	}

	@Test
	public void withoutNetworkOffersRetry() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes the app treat the device as offline from the first load.
		shadowOf(cm).setActiveNetworkInfo(null);
		MessageActivity activity = start(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Brak połączenia z internetem", shadowOf(dialog).getTitle().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.message_layout).getVisibility());

		shadowOf(cm).setActiveNetworkInfo(network);
		// Clicking the empty-text view is the retry action.
		activity.findViewById(R.id.empty_text).performClick();
		waitFor(() -> "Przerwa techniczna".equals(text(activity, R.id.message_activity_title_tv)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.message_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.empty_text).getVisibility());
	}
}
