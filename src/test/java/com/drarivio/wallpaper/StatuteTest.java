/*
 * Checks that the rules link on the sign-in screen and the one on the prepaid form each start
 * their own terms screen. It also checks that the started screen shows the expected action-bar
 * title and heading text. Both tests use open, which clicks the link, checks the started intent
 * and builds the screen from it.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.drarivio.wallpaper.account.LoginActivity;
import com.drarivio.wallpaper.activities.PrepaidCreateActivity;
import com.drarivio.wallpaper.activities.PrepaidStatuteActivity;
import com.drarivio.wallpaper.activities.StatuteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StatuteTest extends AppTestCase {

	/**
	 * Clicks the view with id rules_accept_tv on an activity that is already set up, then takes
	 * the next activity start recorded for it. The started class must be exactly expected. That
	 * activity is then built from the same intent and run through setup, so its support action bar
	 * exists before its title is read.
	 */
	private static ActionBarActivity open(Activity from, Class<? extends ActionBarActivity> expected) {
		from.findViewById(R.id.rules_accept_tv).performClick();
		Intent next = nextStarted(from);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		ActionBarActivity statute = Robolectric.buildActivity(expected, next).setup().get();
		assertEquals("REGULAMIN", statute.getSupportActionBar().getTitle());
		return statute;
	}

	@Test
	public void opensStatuteFromLoginRulesLink() {
		Activity statute = open(Robolectric.setupActivity(LoginActivity.class), StatuteActivity.class);
		assertEquals("Regulamin aplikacji Drarivio", ((TextView) statute.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void opensPrepaidStatuteFromPrepaidForm() {
		Activity statute = open(Robolectric.setupActivity(PrepaidCreateActivity.class), PrepaidStatuteActivity.class);
		assertEquals("Regulamin karty prepaid", ((TextView) statute.findViewById(R.id.title)).getText().toString());
	}
}
