/*
 * List adapter that shows BusStop items; rows are inflated once and reused, and each is bound by
 * building a Marquee over the row, its title view and the stop. The item list is kept by
 * reference, and subclasses override remove to also update persistent storage.
 */
package com.seldabex.gijonenbus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldabex.gijonenbus.BusStop;
import com.seldabex.gijonenbus.R;

import java.util.ArrayList;

public class BusStopListAdapter extends BaseAdapter {
    /**
     * Protected so subclasses can read a stop before removing its row.
     */
    protected ArrayList<BusStop> listData;
    private LayoutInflater layoutInflater;
    MainActivity activity;

    public BusStopListAdapter(Context context, ArrayList<BusStop> aList, MainActivity ma) {
        listData = aList;
        layoutInflater = LayoutInflater.from(context);
        activity = ma;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    /**
     * Removes from the list the caller passed in, then refreshes the view.
     */
    public void remove(int position) {
        listData.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift after a removal.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; a new Marquee is built on every call to bind
        // the row to the current stop.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.bus_stop_list_item, parent, false);
        }

        TextView busStopTextView = convertView.findViewById(R.id.title);
        BusStop bs = listData.get(pos);
        new Marquee(bs, (RelativeLayout) convertView, busStopTextView, activity);
        return convertView;
    }
}
