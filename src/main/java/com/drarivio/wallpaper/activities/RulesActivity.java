/*
 * Shows a static rules screen. onCreate inflates the layout, restyles the platform action bar
 * title when that view can be found, turns on the up arrow with a fixed title, and gives nine rule
 * text views the application's regular typeface. Leaving by the back key and leaving by the up
 * arrow both finish the screen with the same closing animation pair.
 */
package com.drarivio.wallpaper.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;

public class RulesActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rules_activity);

        MyApplication application = MyApplication.getInstance();
        // The title view is looked up by its platform resource name. Where no such id exists the
        // lookup yields 0 and findViewById returns null, so the styling below is skipped instead
        // of failing.
        int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionbarTextView = (TextView) findViewById( actionbarTitleId);
        if (actionbarTextView != null) {
            actionbarTextView.setTextColor(getResources().getColor(R.color.White));
            actionbarTextView.setTypeface(application.roboto_bold);
            actionbarTextView.setTextSize(17);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("ZASADY");

        TextView rules1 = (TextView) findViewById(R.id.rules1);
        TextView rules2 = (TextView) findViewById(R.id.rules2);
        TextView rules3 = (TextView) findViewById(R.id.rules3);
        TextView rules4 = (TextView) findViewById(R.id.rules4);
        TextView rules5 = (TextView) findViewById(R.id.rules5);
        TextView rules6 = (TextView) findViewById(R.id.rules6);
        TextView rules7 = (TextView) findViewById(R.id.rules7);
        TextView rules8 = (TextView) findViewById(R.id.rules8);
        TextView rules9 = (TextView) findViewById(R.id.rules9);

        // The typeface comes from a field of the application singleton, so every view here shares
        // that one Typeface instance.
        rules1.setTypeface(application.roboto_regular);
        rules2.setTypeface(application.roboto_regular);
        rules3.setTypeface(application.roboto_regular);
        rules4.setTypeface(application.roboto_regular);
        rules5.setTypeface(application.roboto_regular);
        rules6.setTypeface(application.roboto_regular);
        rules7.setTypeface(application.roboto_regular);
        rules8.setTypeface(application.roboto_regular);
        rules9.setTypeface(application.roboto_regular);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity, and the call right after replaces the default
        // exit animation with the closing pair.
        overridePendingTransition(R.anim.close_next, R.anim.close_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the up arrow (android.R.id.home) is handled here, finishing the screen like the
        // back key. Every other item falls through to the default handling, and its result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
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
