/*
 * Finds the launcher activity by querying the package manager for a MAIN and LAUNCHER intent
 * limited to the app's own package, then builds it. It waits until that activity starts another
 * one or finishes. It then builds the next activity from the intent it was given and prints its
 * class name and visible texts, collected by a depth-first walk of the window's view tree.
 */
package com.drarivio.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its host does: the LAUNCHER activity from the manifest, with the stub server
 * up, then prints the screen that shows and its texts. Run: see README.
 */
public class StartApp extends AppTestCase {

	@Test
	public void run() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context().getPackageName());
		// The first matching activity is used; its class name is set on the intent so the activity
		// gets the same intent a launcher would send.
		ResolveInfo info = context().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(context(), info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		// The start screen may hand over after a delay, so the test waits for either a started
		// activity or the screen finishing.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("Showing: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/**
	 * Prints a TextView only if it is visible and has text, and never looks inside it; other view
	 * groups are walked child by child in order. Visibility is checked only on TextViews, so text
	 * inside a hidden group is still printed.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE
				&& ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
