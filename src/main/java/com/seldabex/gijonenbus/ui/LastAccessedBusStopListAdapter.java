/*
 * Removing a row also drops the stop from the last-accessed list kept by
 * LastAccessedBusStopManager; unlike the favourites adapter it sends no notice to the activity.
 */
package com.seldabex.gijonenbus.ui;

import android.content.Context;

import com.seldabex.gijonenbus.BusStop;
import com.seldabex.gijonenbus.LastAccessedBusStopManager;

import java.util.ArrayList;

public class LastAccessedBusStopListAdapter extends BusStopListAdapter {
    public LastAccessedBusStopListAdapter(Context context, ArrayList<BusStop> aList, MainActivity ma) {
        super(context, aList, ma);
    }

    public void remove(int position) {
        // The stop is read before super.remove because afterwards the index refers to the next
        // item.
        BusStop bs = listData.get(position);
        super.remove(position);
        removeLastAccessedBusStop(bs.getId());
    }

    private void removeLastAccessedBusStop(final int id) {
        LastAccessedBusStopManager.removeBusStop(id, activity);
    }
}
