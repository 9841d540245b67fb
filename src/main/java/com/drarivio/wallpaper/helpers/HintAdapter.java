package com.drarivio.wallpaper.helpers;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter whose last item is a hint. The hint is left out of the count, so it is never
 * offered in the list, and setSelection(getCount()) shows it.
 */
public class HintAdapter extends ArrayAdapter<String> {

	public HintAdapter(Context context, List<String> objects, int layout) {
		super(context, layout, objects);
	}

	@Override
	public int getCount() {
		return super.getCount() - 1;
	}
}
