/*
 * Shows a splash layout for a fixed delay, then chooses login or home from account data kept in a
 * named preferences file. It reads that file with its own key constants. It finishes right after
 * starting the next screen, so the splash does not stay in the back stack.
 */
package com.drarivio.wallpaper.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.account.LoginActivity;
import com.drarivio.wallpaper.account.UserData;
import com.drarivio.wallpaper.home.HomeActivity;

public class StartActivity extends Activity {
	private static final String PREFERENCES_NAME = "FLAYERSPREFERENCES";
	private static final String PREFERENCES_USERNAME = "FLAYERSPREFERENCES_USERNAME";
	private static final String PREFERENCES_USERID = "FLAYERSPREFERENCES_USERID";
	private static final String PREFERENCES_LASTKNOWN_BALANCE = "FLAYERSPREFERENCES_BALANCE";
	private static final String PREFERENCES_AVATAR = "FLAYERSPREFERENCES_AVATAR";
    private KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * Delay in milliseconds before routing, so 1500 is one and a half seconds.
	 */
	private static int SPLASH_TIME_OUT = 1500;
	private final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				login();
				// Finishing after startActivity removes the splash, so back from the next screen
				// does not return here.
				finish();
			}
		}, SPLASH_TIME_OUT);

	}
	
	private void login(){
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		int userId = preferences.getInt(PREFERENCES_USERID, -1);
		String userName = preferences.getString(PREFERENCES_USERNAME, "");
		String userBalance = preferences.getString(PREFERENCES_LASTKNOWN_BALANCE, "");
		String userAvatar = preferences.getString(PREFERENCES_AVATAR, "");
		
		// -1 is the read default, so a missing user id leads to login. Any stored id goes home,
		// even when the name, balance or avatar are empty.
		if (userId == -1) {
		    Intent loginActivity = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(loginActivity);
			overridePendingTransition(R.anim.open_next, R.anim.open_main);
		} else {
		    UserData userData = new UserData(userId, userName, userBalance, userAvatar);
		    
			Intent mainActivity = new Intent(getApplicationContext(), HomeActivity.class);
			
			// Passed as an intent extra, so UserData has to be Serializable or Parcelable for
			// putExtra to accept it.
			mainActivity.putExtra("USER", userData);
			
			startActivity(mainActivity);
			overridePendingTransition(R.anim.open_next, R.anim.open_main);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the pending runnable, so leaving before the delay ends does not start login or
		// home from a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
