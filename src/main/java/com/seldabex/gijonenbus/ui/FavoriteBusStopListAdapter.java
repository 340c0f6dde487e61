/*
 * Removing a row also deletes that stop from the favourites database and tells the activity that
 * favourites changed.
 */
package com.seldabex.gijonenbus.ui;

import android.content.Context;

import com.seldabex.gijonenbus.BusStop;
import com.seldabex.gijonenbus.FavoriteBusStopDataSource;

import java.util.ArrayList;

public class FavoriteBusStopListAdapter extends BusStopListAdapter {
    public FavoriteBusStopListAdapter(Context context, ArrayList<BusStop> aList, MainActivity ma) {
        super(context, aList, ma);
    }

    public void remove(int position) {
        // The stop is read before super.remove because afterwards the index refers to the next
        // item.
        BusStop bs = listData.get(position);
        super.remove(position);
        removeFavoriteBusStop(bs.getId());
        activity.favoriteChanged();
    }

    /**
     * Opens the data source, removes the favourite by id and closes it on every call.
     */
    private void removeFavoriteBusStop(final int id) {
        FavoriteBusStopDataSource favBusStopDBSrc = new FavoriteBusStopDataSource(activity);
        favBusStopDBSrc.open();
        favBusStopDBSrc.removeFavorite(id);
        favBusStopDBSrc.close();
    }
}
