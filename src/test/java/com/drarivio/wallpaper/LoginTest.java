package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.drarivio.wallpaper.account.LoginActivity;
import com.drarivio.wallpaper.account.UserData;
import com.drarivio.wallpaper.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestCase {

	@Test
	public void logsInWithEmailAndPassword() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.la_username_et)).setText("jan@example.com");
		((EditText) activity.findViewById(R.id.la_password_et)).setText("secret1");
		activity.findViewById(R.id.la_login_btn).performClick();
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(HomeActivity.class.getName()));
		UserData user = (UserData) started[0].getSerializableExtra("USER");
		assertEquals("Jan Kowalski", user.getName());
	}
}
