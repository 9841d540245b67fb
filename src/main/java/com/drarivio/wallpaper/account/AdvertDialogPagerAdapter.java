/*
 * Pager adapter that creates one AdvertImageFragment per image URL, in the order the URLs were
 * added with addImageUrl.
 */
package com.drarivio.wallpaper.account;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class AdvertDialogPagerAdapter extends FragmentPagerAdapter {
	
	/**
	 * A URL's index in this list is its page index. As with any PagerAdapter, URLs added after the
	 * pager is set appear only after notifyDataSetChanged.
	 */
	ArrayList<String> imagesUrl = new ArrayList<String>();
	
	public AdvertDialogPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void addImageUrl(String url) {
		imagesUrl.add(url);
	}
	
	@Override
	public Fragment getItem(int position) {
		return AdvertImageFragment.newInstance(imagesUrl.get(position));
	}
	
	@Override
	public int getCount() {
		return imagesUrl.size();
	}
}
