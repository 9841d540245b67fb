/*
 * List adapter for StickyListHeadersListView that draws one row per transaction and groups rows
 * under day headers. Both getView and getHeaderView reuse recycled views through a tagged holder,
 * so layouts are inflated and fonts set only for new views. The list decides which rows share a
 * header by comparing the getHeaderId values of neighbouring positions.
 */
package com.drarivio.wallpaper.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter for the account history: a row per transaction, under a header per day.
 */
public class AccountHistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private ArrayList<AccountHistoryListItemTransaction> items;
	private LayoutInflater inflater;
	private MyApplication application;

	public AccountHistoryAdapter(Context context, ArrayList<AccountHistoryListItemTransaction> transactions) {
		// The list passed in is kept, not copied, so changes to it reach the adapter once the list
		// view is told of them.
		items = transactions;
		inflater = LayoutInflater.from(context);
		// Needs MyApplication.onCreate to have run, since the typefaces are read from that
		// instance.
		application = MyApplication.getInstance();
	}

	static class ViewHolder {
		TextView title;
		TextView price;
	}

	static class HeaderViewHolder {
		TextView day;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public AccountHistoryListItemTransaction getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.account_history_row, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.transaction_title);
			holder.price = (TextView) convertView.findViewById(R.id.transaction_price);
			// Fonts are set only when the row is inflated; a recycled row keeps the ones it
			// already has.
			holder.title.setTypeface(application.roboto_light);
			holder.price.setTypeface(application.roboto_bold);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AccountHistoryListItemTransaction transaction = getItem(position);
		holder.title.setText(transaction.getTransactionTitle());
		holder.price.setText(transaction.getTransactionPrice());

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.account_history_header, parent, false);
			holder = new HeaderViewHolder();
			holder.day = (TextView) convertView.findViewById(R.id.transaction_day);
			holder.day.setTypeface(application.roboto_regular);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		holder.day.setText(getItem(position).getDay());

		return convertView;
	}

	/**
	 * The transaction's day at midnight, so all transactions of one day share a header.
	 */
	@Override
	public long getHeaderId(int position) {
		return getItem(position).getTransactionDateTime();
	}
}
