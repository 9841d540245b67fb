/*
 * Drives CampaignActivity under Robolectric through the helpers inherited from AppTestCase. The
 * first test fetches the home feed over ServerConnector and opens the first item's campaign. It
 * waits for the pager to show its images, then checks that the www button opens the landing page
 * of the page currently selected. The second test opens a campaign whose Advertisements field is
 * an empty string and checks that the same button starts nothing.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.wallpaper.account.CampaignActivity;
import com.drarivio.wallpaper.activities.WebActivityStartedFromMainActivity;
import com.drarivio.wallpaper.home.model.CampaignParams;
import com.drarivio.wallpaper.home.model.Home;
import com.drarivio.wallpaper.home.model.HomeItem;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;

public class CampaignTest extends AppTestCase {

	@Test
	public void showsAdvertsAndOpensLandingPageOfCurrentPage() throws Exception {
		// Fetching the feed the way the app does means the CAMPAIGN extra is exactly the object
		// the home screen would pass, not a hand-built copy.
		String json = new ServerConnector(context()).getJSON(new URL("http://api.example/ws/Home.ashx?UserId=1&page=1"));
		HomeItem item = new Gson().fromJson(json, Home.class).getHomeItems().getItems().get(0);
		Intent intent = new Intent(context(), CampaignActivity.class)
				.putExtra("CAMPAIGN", item.getCampaign()).putExtra("ID", item.getId());
		CampaignActivity activity = Robolectric.buildActivity(CampaignActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The pager fills in asynchronously, so the test waits for all three: the adapter, two
		// page views and a decoded first image. Asserting earlier could read an empty pager.
		waitFor(() -> pager.getAdapter() != null && pager.getChildCount() == 2
				&& ((ImageView) pager.getChildAt(0)).getDrawable() != null);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Rowerem do pracy", ((TextView) activity.findViewById(R.id.title)).getText().toString());

		// Moving to the second page proves the click uses the current page and not the first one.
		pager.setCurrentItem(1);
		activity.findViewById(R.id.www).performClick();
		Intent next = nextStarted(activity);
		assertEquals(WebActivityStartedFromMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://www.example.com/rower/mapa", next.getStringExtra("LANDING_PAGE"));
	}

	@Test
	public void campaignWithoutAdvertsOpensNothing() {
		CampaignParams campaign = new Gson().fromJson("{\"Name\":\"Pusta\",\"Advertisements\":\"\"}", CampaignParams.class);
		CampaignActivity activity = Robolectric.buildActivity(CampaignActivity.class,
				new Intent(context(), CampaignActivity.class).putExtra("CAMPAIGN", campaign)).setup().get();
		// Waiting for the title confirms the activity has bound the campaign before the click is
		// tried.
		waitFor(() -> ((TextView) activity.findViewById(R.id.title)).getText().toString().equals("Pusta"));
		activity.findViewById(R.id.www).performClick();
		assertNull(nextStarted(activity));
	}
}
