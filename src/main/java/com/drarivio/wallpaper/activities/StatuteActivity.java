/*
 * Displays the terms screen with the same action bar title styling, up-arrow handling and closing
 * animation as the rules screen. Every TextView directly inside the statute layout gets the
 * regular typeface, and then the title view gets the light one.
 */
package com.drarivio.wallpaper.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;

public class StatuteActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statute_activity);

		MyApplication application = MyApplication.getInstance();
		int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionbarTextView = (TextView) findViewById( actionbarTitleId);
		if (actionbarTextView != null) {
			actionbarTextView.setTextColor(getResources().getColor(R.color.White));
			actionbarTextView.setTypeface(application.roboto_bold);
			actionbarTextView.setTextSize(17);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("REGULAMIN");

		LinearLayout parent = (LinearLayout) findViewById(R.id.statute_layout);

		// Only direct children are visited, so TextViews nested inside child layouts keep their
		// typeface. Subclasses of TextView such as Button also pass the instanceof check.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View textView = parent.getChildAt(i);
			if (textView instanceof TextView) {
				((TextView) textView).setTypeface(application.roboto_regular);
			}

		}

		// This runs after the loop, so if the title is also a direct child, its regular typeface
		// is replaced by the light one.
		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(application.roboto_light);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.close_next, R.anim.close_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			result = true;
			// The up arrow mirrors the back key: finish, then the closing animation pair instead
			// of the default one.
			finish();
			overridePendingTransition(R.anim.close_next, R.anim.close_main);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

}
