/*
 * Adapts a list of HomeItem feed entries to a ListView, with one of four row layouts chosen by
 * each item's type. A row is built once per recycled view, its text views are cached in a
 * ViewHolder stored as the view's tag, and the row is then refilled for each position. The adapter
 * keeps the caller's list reference, so add, remove and clear change that same list. None of them
 * notify observers, so the caller must call notifyDataSetChanged afterwards. UndoAdapter supplies
 * the placeholder row shown after a swipe-dismiss and the view inside it that restores the item.
 */
package com.drarivio.wallpaper.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.home.model.CampaignParams;
import com.drarivio.wallpaper.home.model.HomeItem;
import com.drarivio.wallpaper.home.model.MessageParams;
import com.drarivio.wallpaper.home.model.PollParams;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;

import java.util.ArrayList;

public class HomeAdapter extends BaseAdapter implements UndoAdapter {

    private ArrayList<HomeItem> items;
    private LayoutInflater inflater;

    private MyApplication application;

    /**
     * The list is stored by reference, so later changes the caller makes to it show up in the
     * adapter.
     */
    public HomeAdapter(Context context, ArrayList<HomeItem> homeItems) {
        items = homeItems;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        application = MyApplication.getInstance();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HomeItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the item's server id, which getItemByID also searches by.
        return items.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value from getItemViewType to lie in 0..3 for this count, which
        // matches the four type constants in HomeItem.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    /**
     * The meaning of each field depends on the row type. Fields a layout does not use stay null,
     * and a DEFAULT row fills only date.
     */
    static class ViewHolder {
        TextView date; // item date
        // campaign, message, poll type title
        TextView title;
        // campaign date, poll type
        TextView itemDate;
        // campaign time block
        TextView itemBlock;
        // campaign name, message description, poll name
        TextView name;
        // campaign price, poll price
        TextView price;
    }

    public void add(HomeItem item) {
        items.add(item);
    }

    public void remove(int position) {
        items.remove(position);
    }

    /**
     * Performs a linear scan and returns the index of the first item with the given id, or -1 if
     * none matches. For example, with ids [7, 9, 9], an id of 9 gives 1 and an id of 5 gives -1.
     */
    public int getItemByID(long itemID) {
        int remove = -1;

        for (int i = 0;i < items.size(); i++) {
            if (items.get(i).getId() == itemID) {
                remove = i;
                break;
            }
        }

        return remove;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        ViewHolder viewHolder;

        // A new row is inflated only when nothing is recycled. ListView passes back only views of
        // the same type, so the cached holder always fits the layout being filled.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            switch (type) {
                case HomeItem.CAMPAIGN: {
                    convertView = inflater.inflate(R.layout.activity_home_campaign, parent, false);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                    viewHolder.itemDate = (TextView) convertView.findViewById(R.id.campaign_date);
                    viewHolder.itemBlock = (TextView) convertView.findViewById(R.id.campaign_block);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.campaign_name);
                    viewHolder.price = (TextView) convertView.findViewById(R.id.campaign_price);

                    viewHolder.itemBlock.setTypeface(application.roboto_bold);
                    viewHolder.itemDate.setTypeface(application.roboto_light);
                    viewHolder.name.setTypeface(application.roboto_bold);
                    viewHolder.title.setTypeface(application.roboto_light);
                    viewHolder.price.setTypeface(application.roboto_light);
                    break;
                }

                case HomeItem.MESSAGE: {
                    convertView = inflater.inflate(R.layout.activity_home_message, parent, false);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                    viewHolder.title.setTypeface(application.roboto_light);

                    viewHolder.name = (TextView) convertView.findViewById(R.id.message_description);
                    viewHolder.name.setTypeface(application.roboto_light);
                    break;
                }

                case HomeItem.POLL: {
                    convertView = inflater.inflate(R.layout.activity_home_poll, parent, false);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                    viewHolder.title.setTypeface(application.roboto_bold);

                    viewHolder.itemDate = (TextView) convertView.findViewById(R.id.poll_type);
                    viewHolder.itemDate.setTypeface(application.roboto_light);

                    viewHolder.name = (TextView) convertView.findViewById(R.id.poll_name);
                    viewHolder.name.setTypeface(application.roboto_light);

                    viewHolder.price = (TextView) convertView.findViewById(R.id.poll_price);
                    viewHolder.price.setTypeface(application.roboto_light);
                    break;
                }

                case HomeItem.DEFAULT:
                    convertView = inflater.inflate(R.layout.activity_home_default, parent, false);
                    break;
            }

            // This runs for all four layouts, so each one, including the default layout, must
            // contain a view with id date.
            viewHolder.date = (TextView) convertView.findViewById(R.id.date);
            viewHolder.date.setTypeface(application.roboto_bold);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        HomeItem item = getItem(position);
        // set main date
        viewHolder.date.setText(item.getDate());

        // Only the type-specific views are filled here. A DEFAULT row shows nothing but its date.
        switch (type) {
            // campaign type
            case HomeItem.CAMPAIGN: {
                viewHolder.title.setText(item.getTitle());
                viewHolder.date.setText(item.getDate());

                CampaignParams campaign = item.getCampaign();
                viewHolder.name.setText(campaign.getName());

                viewHolder.itemDate.setText(campaign.getDate());
                // Block numbers 1 to 4 map to six-hour windows of the day, so a block of 3 shows
                // "12:00-18:00". Any other value falls back to the first window.
                switch (campaign.getBlock()) {
                    case 1: {
                        viewHolder.itemBlock.setText("00:00-06:00");
                        break;
                    }

                    case 2: {
                        viewHolder.itemBlock.setText("06:00-12:00");
                        break;
                    }

                    case 3: {
                        viewHolder.itemBlock.setText("12:00-18:00");
                        break;
                    }

                    case 4: {
                        viewHolder.itemBlock.setText("18:00-00:00");
                        break;
                    }

                    default:
                        viewHolder.itemBlock.setText("00:00-06:00");
                        break;
                }
                break;
            }

            // message type
            case HomeItem.MESSAGE: {
                MessageParams message = item.getMessage();

                // For messages, the item title goes into the name view and the category name goes
                // into the title view.
                viewHolder.name.setText(item.getTitle());
                viewHolder.title.setText(message.getCategoryName());
                break;
            }

            // poll type
            case HomeItem.POLL: {
                viewHolder.name.setText(item.getTitle());
                // The price is printed with a decimal comma and a currency suffix. For example,
                // 12.5 becomes "12.5", then "12,5 PLN", and a whole 10.0 shows as "10,0 PLN".
                viewHolder.price.setText(String.format("%s%s", Double.toString(item.getPoll().getPrice()).replace(".", ","), " PLN"));

                if (item.getPoll().getType() == PollParams.PollType.Mandatory.value) {
                    viewHolder.itemDate.setText("Ankieta obowi\u0105zkowa");
                }

                if (item.getPoll().getType() == PollParams.PollType.Optional.value) {
                    viewHolder.itemDate.setText("Ankieta nieobowi\u0105zkowa");
                }
                break;
            }
        }
        return convertView;
    }

    @Override
    public View getUndoView(int position, View convertView, ViewGroup parent) {
        // A recycled undo view is returned unchanged, and a new one is inflated only when none is
        // given.
        return convertView == null ? inflater.inflate(R.layout.activity_home_undo, parent, false) : convertView;
    }

    @Override
    public View getUndoClickView(View view) {
        // The title view inside the undo layout is the click target that restores the dismissed
        // row.
        return view.findViewById(R.id.title);
    }

    public void clear() {
        items.clear();
    }
}
