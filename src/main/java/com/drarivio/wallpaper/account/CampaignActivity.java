/*
 * Shows a campaign preview: a pager of advert images with a circle indicator, the campaign name,
 * and a link text that opens the current advert's landing page in a web activity. The campaign
 * arrives as a serialized "CAMPAIGN" extra. Its advertisement string is URL-decoded and split into
 * image paths and landing pages. Filling the pager waits for the first global layout after
 * onResume, because image sizes come from the pager's measured height, and the listener then
 * removes itself. Up and Back both close with the same pair of exit animations.
 */
package com.drarivio.wallpaper.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.activities.WebActivityStartedFromMainActivity;
import com.drarivio.wallpaper.home.model.CampaignParams;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class CampaignActivity extends ActionBarActivity implements ViewTreeObserver.OnGlobalLayoutListener {
	
	/**
	 * Clicking this text opens the landing page of the advert currently shown in the pager.
	 */
	private TextView www;
	private ViewPager pager;
	/**
	 * Filled in the same loop that adds images to the adapter, so index i here matches pager page
	 * i. It stays null until setPager runs with a non-empty advertisement string.
	 */
	private ArrayList<String> landingPages;
	private ViewTreeObserver vto;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaign);
		pager = (ViewPager) findViewById(R.id.pager);
		www = (TextView) findViewById(R.id.www);
	}
	
	/**
	 * Must run after layout because it reads pager.getMeasuredHeight(), which is zero before the
	 * pager has been measured.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setPager() {	
		
		final MyApplication application = MyApplication.getInstance();
		final int actionbarTitleId = getResources()
				.getIdentifier("action_bar_title", "id", "android");

		final TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
		if(actionbarTextView != null) {
			actionbarTextView.setTextColor(getResources().getColor(R.color.White));
			actionbarTextView.setTypeface(application.roboto_bold);
			actionbarTextView.setTextSize(17);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("PODGLĄD KAMPANII");
		
		
		Bundle bundle = getIntent().getExtras();
		CampaignParams campaign = (CampaignParams) bundle.getSerializable("CAMPAIGN");

		String adverts = null;
		try {
			adverts = URLDecoder.decode(campaign.getAdvertisements(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		if(!TextUtils.isEmpty(adverts)) {
			
			AdvertDialogPagerAdapter adapter = new AdvertDialogPagerAdapter(getSupportFragmentManager());
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		    int height = pager.getMeasuredHeight();
		    // Width for a 9:16 portrait image is the height divided by 16/9. For example, a
		    // measured height of 1600 gives 1600 * 9 / 16 = 900.
		    int width = (int) (height / (16f / 9f));
			
			// Entries are separated by a double quote followed by a semicolon. Each entry holds an
			// image path and then a landing page, separated by a comma.
			String[] rawAdverts = adverts.split("\";");
			
			landingPages = new ArrayList<String>();
			
			for(String item : rawAdverts) {
				String[] elements = item.split(",");
				String landing = elements[1];
				// Drops one character from each end of the field, so a five-character field keeps
				// its middle three.
				landing = landing.substring(1);
				landing = landing.substring(0, landing.length() -1);
				landingPages.add(landing);
				String url = elements[0];
				url = url.substring(1);
				url = url.substring(0, url.length() - 1);
				
				// The request URL is the service base, then the image path, then w and h, then the
				// fixed crop and scale parameters.
				adapter.addImageUrl(String.format("%s%s%s%d%s%d%s", 
						"http://api.service.example", url, "?w=", width, "&h=", height, "&crop=auto&scale=both" ));
			}
			pager.setAdapter(adapter);
	
			
			CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.circle);
			circleIndicator.setViewPager(pager);
		}
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(campaign.getName());
		
		title.setTypeface(application.roboto_light);
		www.setTypeface(application.roboto_light);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		www.setOnClickListener(new View.OnClickListener() {  			
			public void onClick(View v) {
				// Null when the campaign had no adverts or the pager has not been filled yet, so
				// the click does nothing.
				if (landingPages == null) {
					return;
				}
				String landingPage = landingPages.get(pager.getCurrentItem());
    	    	
    	    	Intent i = new Intent(CampaignActivity.this, WebActivityStartedFromMainActivity.class);
    	    	i.putExtra("LANDING_PAGE", landingPage);
    	    	CampaignActivity.this.startActivity(i);
    	    	CampaignActivity.this.overridePendingTransition(R.anim.open_next, R.anim.open_main);
    		}
       	});
		
		vto = pager.getViewTreeObserver();
		if (pager.getAdapter() == null) {
			// the pager is set once; coming back keeps its adverts and page
			vto.addOnGlobalLayoutListener(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		www.setOnClickListener(null);
		vto = null;
	}
	
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
		// The Up button closes the activity like Back does, using the same closing animation pair.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.close_next, R.anim.close_main);
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.close_next, R.anim.close_main);
	}

	/**
	 * Called once the view tree has been laid out, so the pager already has the measured height
	 * that setPager needs.
	 */
	@Override
	public void onGlobalLayout() {
		setPager();
		//clean up the tree observer
		ViewTreeObserver obs = pager.getViewTreeObserver();
		// removeOnGlobalLayoutListener exists only from Jelly Bean on. Older platforms need the
		// deprecated removeGlobalOnLayoutListener name.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			obs.removeOnGlobalLayoutListener(this);
		else
			obs.removeGlobalOnLayoutListener(this);
	}
}
