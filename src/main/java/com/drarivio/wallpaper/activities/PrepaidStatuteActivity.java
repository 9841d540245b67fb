/*
 * Shows the prepaid rules page opened from the request form, titled REGULAMIN with a back arrow.
 * On creation it styles the action bar title when that view is found, gives every direct TextView
 * child of the statute layout the regular font and sets the light font on the title. Back and the
 * up arrow both close it with the same animation as the form.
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

public class PrepaidStatuteActivity extends ActionBarActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statute_prepaid_activity);
		
		final MyApplication application = MyApplication.getInstance();
		int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
		if (actionbarTextView != null) 
		{
		    actionbarTextView.setTextColor(getResources().getColor(R.color.White));
		    actionbarTextView.setTypeface(application.roboto_bold);
		    actionbarTextView.setTextSize(17);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("REGULAMIN");
		
		LinearLayout parent = (LinearLayout) findViewById(R.id.statute_layout);
		
		// Only direct children are visited; TextViews nested inside other layouts keep their
		// default font.
		for(int i = 0; i < parent.getChildCount(); i++)
		{
			View child = parent.getChildAt(i);
			if(child instanceof TextView)
			{
				((TextView)child).setTypeface(application.roboto_regular);
			}
		}
		
		TextView title = (TextView) findViewById(R.id.title);
		// Applied after the loop, so if the title is a direct child it ends up light, not regular.
		title.setTypeface(application.roboto_light);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		overridePendingTransition (R.anim.close_next,R.anim.close_main);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				finish();
				// Finishing and then overriding the transition gives the up arrow the same
				// animation as back.
				overridePendingTransition (R.anim.close_next,R.anim.close_main);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
