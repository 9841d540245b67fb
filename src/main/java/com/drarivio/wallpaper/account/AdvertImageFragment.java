package com.drarivio.wallpaper.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One page of the campaign preview: the advert image at the given url.
 */
public class AdvertImageFragment extends Fragment {

	private static final String ARG_URL = "URL";

	/**
	 * The url goes into the arguments bundle so it survives fragment recreation.
	 */
	public static AdvertImageFragment newInstance(String url) {
		AdvertImageFragment fragment = new AdvertImageFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_URL, url);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView imageView = new ImageView(getActivity());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		ImageLoader.getInstance().displayImage(getArguments().getString(ARG_URL), imageView);

		return imageView;
	}
}
