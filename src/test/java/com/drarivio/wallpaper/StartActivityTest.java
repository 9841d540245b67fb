/*
 * Checks where the start screen leads: with no stored user it opens LoginActivity, and with a
 * stored user it opens HomeActivity, passing that user as the USER extra.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drarivio.wallpaper.account.LoginActivity;
import com.drarivio.wallpaper.account.UserData;
import com.drarivio.wallpaper.activities.StartActivity;
import com.drarivio.wallpaper.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class StartActivityTest extends AppTestCase {

	@Test
	public void opensLoginWithoutStoredUser() {
		StartActivity activity = Robolectric.setupActivity(StartActivity.class);
		// Advancing the main looper two seconds runs the delayed step that starts the next screen.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void opensHomeWithStoredUser() {
		storeUser(1, "Jan Kowalski");
		StartActivity activity = Robolectric.setupActivity(StartActivity.class);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = nextStarted(activity);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// The extra carries the stored id and name.
		UserData user = (UserData) next.getSerializableExtra("USER");
		assertEquals(1, user.getID());
		assertEquals("Jan Kowalski", user.getName());
	}
}
