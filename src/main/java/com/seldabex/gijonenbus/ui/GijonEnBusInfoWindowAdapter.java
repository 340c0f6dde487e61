/*
 * Supplies info window contents for map markers, finding the stop or bus behind a marker through
 * the two maps shared with BusMapManager. getInfoWindow returns null so the map keeps its default
 * frame and only asks for contents. Each kind of contents is one view inflated once and refilled
 * on each request. The view last returned is kept so BusMapManager can measure it when deciding
 * whether to pan.
 */
package com.seldabex.gijonenbus.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.seldabex.gijonenbus.BusLine;
import com.seldabex.gijonenbus.BusPosition;
import com.seldabex.gijonenbus.BusStop;
import com.seldabex.gijonenbus.Logger;
import com.seldabex.gijonenbus.R;

import java.util.HashMap;

public class GijonEnBusInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private HashMap<Marker, BusStop> busStopMarkers = null;
    private HashMap<Marker, BusPosition> busPositionMarkers = null;
    /**
     * Last view returned by getInfoContents, or null when the marker was neither a stop nor a bus.
     */
    private View infoWindow;
    private MainActivity activity;

    /**
     * Inflated once in the constructor; every request overwrites their fields, so only one window
     * of each kind can be shown correctly at a time.
     */
    private final View stopWindow, busWindow;

    GijonEnBusInfoWindowAdapter(final HashMap<Marker, BusStop> bs,
                                final HashMap<Marker, BusPosition> bp,
                                final MainActivity ma){
        busStopMarkers = bs;
        busPositionMarkers = bp;
        activity = ma;
        stopWindow = activity.getLayoutInflater().inflate(R.layout.bus_stop_info_window, null);
        busWindow = activity.getLayoutInflater().inflate(R.layout.bus_position_info_window, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        // Reset first so a marker found in neither map returns null, which makes the map fall back
        // to its default contents.
        infoWindow = null;
        BusStop bs = busStopMarkers.get(marker);
        if(bs != null) {
            infoWindow = getStopInfoContents(bs);
        }
        else {
            BusPosition bp = busPositionMarkers.get(marker);
            if(bp != null) {
                infoWindow = getBusPositionInfoContents(bp);
            }
        }
        return infoWindow;
    }

    /**
     * Marquee fills the shared stop layout with this stop's data.
     */
    private View getStopInfoContents(BusStop bs) {

        RelativeLayout view = stopWindow.findViewById(R.id.bus_stop_info_contents);

        TextView stopName = view.findViewById(R.id.marquee_stop_title);

        new Marquee(bs, view, stopName, activity);
        return stopWindow;
    }

    /**
     * Label, colours, title and information text are all rewritten on each call, because the same
     * view serves every bus.
     */
    private View getBusPositionInfoContents(BusPosition bp) {

        TextView busLine = busWindow.findViewById(R.id.bus_line);
        busLine.setText(Integer.toString(bp.getBusLineId()));
        busLine.setGravity(Gravity.CENTER);

        // A code starting with 'B' replaces the numeric line id as the label.
        if(bp.getCode().length() > 0) {
            if (bp.getCode().charAt(0) == 'B') {

                busLine.setText(bp.getCode());
            }
        }

        BusLine bl = bp.getBusLine();
        // Line colours and a minimum width apply only when the line is known; otherwise the
        // previous bus's colours stay on the reused view.
        if(bl != null) {
            busLine.setBackgroundColor(bl.getColor());
            busLine.setTextColor(bl.getTextColor());
            busLine.setMinEms(2);
        }

        String stopName;

        if(bp.getBusPath() == null) {
            Logger.log("Null Path. BusLineId: " + bp.getInformation());

            if(bl != null){
                stopName = bl.getDescription();
            }
            else {
                stopName = " [Desconocido]";
            }
        }
        else {
            stopName = bp.getBusPath().getDescription();
            // Drops everything before the first space and keeps the space; for example "12 Centro
            // - Playa" becomes " Centro - Playa".
            int pos = stopName.indexOf(" ");
            if(pos != -1) {
                stopName = stopName.substring(pos);
            }
        }

        TextView busPositionInfoTitle = busWindow.findViewById(R.id.bus_position_info_title);
        busPositionInfoTitle.setText(stopName);

        TextView busPositionInfoContents = busWindow.findViewById(R.id.bus_position_info_contents);
        busPositionInfoContents.setText(bp.getInformation());

        return busWindow;
    }

    public View getInfoWindowContents() {
        return infoWindow;
    }
}
