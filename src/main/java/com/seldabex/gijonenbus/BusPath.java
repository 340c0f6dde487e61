/*
 * Represents one route variant of a bus line: its line, header stop, direction, destination text
 * and an ordered list of stops. The JSON constructor resolves the line and header ids against
 * registries built earlier, substitutes a placeholder line when the line id is unknown, and starts
 * with no stops. Stops are then appended one at a time with addStop, so the list order is the
 * order of the calls.
 */
package com.seldabex.gijonenbus;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BusPath {

    private int id;
    private BusLine busLine;
    private String description;
    private int headerId;
    private BusStop header;
    private int direction;
    private String destination;

    /**
     * Kept in insertion order. getBusStops hands out this same list, so changes made through it
     * alter the path.
     */
    private List<BusStop> busStops;


    public BusPath (int id, BusLine busLine, String description, int headerId,
                            BusStop header, int direction, String destination) {
        this.id = id;
        this.busLine = busLine;
        this.description = description;
        this.headerId = headerId;
        this.header = header;
        this.direction = direction;
        this.destination = destination;

        this.busStops = new LinkedList<BusStop>();
    }

    public BusPath (JSONObject jsonBusPath, HashMap<Integer, BusStop> busStops, HashMap<Integer, BusLine> busLines) throws JSONException {

        this.id = jsonBusPath.getInt("idtrayecto");
        int busLineId = jsonBusPath.getInt("idlinea");
        this.busLine = busLines.get(busLineId);

        // Keeps busLine non-null for JSON-built paths, which getColor relies on.
        if (this.busLine == null) {
            this.busLine = BusLine.newUnkownLine(busLineId);
        }

        this.description = jsonBusPath.getString("descripcion");
        this.headerId = jsonBusPath.getInt("idcabecera");
        // Null when the header id is not in the registry; headerId still keeps the raw value.
        this.header = busStops.get(headerId);
        this.direction = jsonBusPath.getInt("direccion");
        this.destination = jsonBusPath.getString("destino");

        this.busStops = new LinkedList<BusStop>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BusLine getBusLine() {
        return busLine;
    }

    public void setBusLine(BusLine busLine) {
        this.busLine = busLine;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getHeaderId(){
        return this.headerId;
    }

    public BusStop getHeader() {
        return header;
    }

    public void setHeader(BusStop header) {
        this.header = header;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }


    /**
     * Looks the stop up by idparada, and an id absent from the registry appends null. A missing or
     * non-integer idparada is only logged, and nothing is added.
     */
    public void addStop(JSONObject o, HashMap<Integer,BusStop> busStops) {
        try {
            int stopId = o.getInt("idparada");
            this.busStops.add(busStops.get(stopId));
        } catch (JSONException e) {
            Log.d("GijonBus", "GijonBus: problem adding stop to a path");
        }

    }

    public List<BusStop> getBusStops() {
        return this.busStops;
    }

    /**
     * Delegates to the line, so it needs a non-null busLine; a path built by the first constructor
     * with a null line throws here.
     */
    public int getColor() {
        return this.busLine.getColor();
    }

    public void addStop(BusStop busStop) {
        this.busStops.add(busStop);
    }
}
