/*
 * Static info screen: it styles the action bar title and one text view with the application's
 * fonts, sets the title, and closes with the same animation pair on back or up.
 */
package com.drarivio.wallpaper.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;

public class PrepaidActivity extends ActionBarActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prepaid_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		MyApplication application = MyApplication.getInstance();
		
		//custom title action bar
		int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		// Runtime lookup of the platform title view; if it is not found, only the setTitle call
		// applies.
		TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
		if (actionbarTextView != null) {
			actionbarTextView.setTextColor(getResources().getColor(R.color.White));
			actionbarTextView.setTypeface(application.roboto_bold);
			actionbarTextView.setTextSize(17);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("PREPAID");
		
		TextView prepaidText = (TextView) findViewById(R.id.prepaid_text);
		
		prepaidText.setTypeface(application.roboto_regular);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// Applies the close animations to the finish that super.onBackPressed triggers.
    	overridePendingTransition(R.anim.close_next, R.anim.close_main);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation simply finishes this screen and plays the same animations as back.
			finish();
			overridePendingTransition(R.anim.close_next, R.anim.close_main);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
