package com.seldabex.gijonenbus;

import com.google.android.gms.maps.model.Marker;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/********************************************************************************
 The BusStop class contains information about a bus stop
 *********************************************************************************/
public class BusStop {
    private int id;
    private String description;
    private int utmx;
    private int utmy;
    private GeoLocationCoordinate coord;
    /**
     * The list is handed out live by getArrivals, so callers that modify or sort it change this
     * stop's arrivals.
     */
    private List<BusArrival> busArrivals;
    /**
     * Stays null until setMarker is called.
     */
    private Marker marker = null;

    public BusStop(int id, String description, int utmx, int utmy) {
        this.id = id;
        this.description = description;
        this.utmx = utmx;
        this.utmy = utmy;
        // The coordinates have no setters, so coord stays consistent with utmx and utmy.
        coord = new GeoLocationCoordinate(getUtmx(), getUtmy());
        busArrivals = new LinkedList<BusArrival>();
    }

    public BusStop(JSONObject busStopInfoFromServer) throws JSONException {
        this(busStopInfoFromServer.getInt("idparada"),
                busStopInfoFromServer.getString("descripcion"),
                busStopInfoFromServer.getInt("utmx"),
                busStopInfoFromServer.getInt("utmy"));
        coord = new GeoLocationCoordinate(getUtmx(), getUtmy());
    }

    /* Gets bus stop ID */
    public int getId() {
        return id;
    }

    /* Gets bus stop description*/
    public String getDescription() {
        return description;
    }

    /* Gets bus stop UTM X coordinate*/
    public int getUtmx() {
        return utmx;
    }

    /* Gets bus stop UTM Y coordinate*/
    public int getUtmy() {
        return utmy;
    }

    /*
        Get latitude in integer microdegrees
    */
    public int getLatitudeInMicrodegrees() {
        return coord.getLatitudeInMicrodegrees();
    }

    /*
        Get longitude in integer microdegrees
    */
    public int getLongitudeInMicrodegrees() {
        return coord.getLongitudeInMicrodegrees();
    }

    /*
        Get latitude in degrees
    */
    public double getLatitudeInDegrees() {
        return coord.getLatitudeInDegrees();
    }

    /*
        Get longitude in degrees
    */
    public double getLongitudeInDegrees() {
        return coord.getLongitudeInDegrees();
    }

    /*
        Add bus arrival information.
    */
    public void addArrival(BusArrival ba) {
        busArrivals.add(ba);
    }

    /*
        Reset all bus arrivals information.
     */
    public void resetArrivals() {
        // Swaps in a new list rather than clearing the old one, so a list obtained earlier from
        // getArrivals keeps the old arrivals.
        busArrivals = new LinkedList<BusArrival>();
    }


    /*
        Get bus arrivals.
    */
    public List<BusArrival> getArrivals() {
        return busArrivals;
    }

    /*
        returns ID + Description
    */
    public String getLongDescription() {
        return id + " " + description;
    }

    /*  build a list in text format with all the bus arrivals */
    private String getArrivalsListDescription() {
        String message;
        List<BusArrival> arrivals = getArrivals();
        if (arrivals.size() == 0) {
            message = "No hay llegadas próximas";
        } else {
            // Sorts the stored list in place by BusArrival's natural order, so later callers of
            // getArrivals also see it sorted.
            Collections.sort(arrivals);
            message = "Próximas llegadas:";
            for (int busArrivalIterator = 0; busArrivalIterator < arrivals.size(); busArrivalIterator++) {
                message += "\n" + arrivals.get(busArrivalIterator).getInfo();
            }
        }

        return message;
    }

    /*  build a list in text format with the arrivals and the update time   */
    public String getArrivalsDescription() {
        String message;
        List<BusArrival> arrivals = getArrivals();
        if (arrivals.size() == 0) {
            message = "No hay llegadas próximas";
        } else {
            message = getArrivalsListDescription();
            // getArrivalsListDescription has just sorted the list, so the update time comes from
            // the first arrival in sort order.
            message += "\n\nInformación actualizada a las " + arrivals.get(0).getFormattedUpdateTime();
        }

        return message;
    }

    /*
        builds the description of the stop followed by its arrivals
    */
    public CharSequence getArrivalsLongDescription() {
        // Unlike getArrivalsDescription, this adds no update time.
        return getDescription() + "\n" + getArrivalsListDescription();
    }

    /* Method to set the marker associated with this bus stop */
    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /* Method to get the marker associated with this bus stop */
    public Marker getMarker() {
        return marker;
    }
}
