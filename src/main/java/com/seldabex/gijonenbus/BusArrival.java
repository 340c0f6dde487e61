package com.seldabex.gijonenbus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An arrival orders by line id and then by minutes. Both constructors add the new arrival to its
 * stop's arrivals whenever the stop is known.
 */
public class BusArrival implements Comparable<BusArrival> {

    String busId;

    BusPath busPath;
    BusStop busStop;
    String updateTime;
    String updateDate;

    int minutes;
    double distance;
    BusLine busLine;
    int busPathId;
    int busLineId;

    /**
     * Main constructor
     */
    public BusArrival(String busId, String updateTime, String updateDate, BusPath busPath, BusStop busStop,
                      int minutes, double distance, BusLine busLine, int busPathId, int busLineId) {
        this.busId = busId;
        this.updateTime = updateTime;
        this.updateDate = updateDate;
        this.busPath = busPath;
        this.busStop = busStop;
        this.minutes = minutes;
        this.distance = distance;
        this.busLine = busLine;
        this.busPathId = busPathId;
        this.busLineId = busLineId;
        // Registration happens on construction, so even an arrival the caller discards stays
        // attached to its stop.
        if (busStop != null) {
            busStop.addArrival(this);
        }
    }

    /**
     * Constructor using a JSONObject representing an arrival and a registry of previously defined
     * objects which is used to relate specific ids to application objects (BusStop, BusPath ...)
     *
     * @param jsonArrival a JSONObject representing a bus arrival
     * @param busPaths HashMap used to relate bus paths ids to already defined Java objects
     * @param busLines HashMap used to relate bus lines ids to already defined Java objects
     * @param busStops HashMap used to relate bus stops ids to already defined Java objects
     *
     * @throws JSONException if one of the mandatory attributes of an arrival is not found
     */
    public BusArrival(JSONObject jsonArrival, HashMap<String, BusPath> busPaths,
                      HashMap<Integer, BusLine> busLines, HashMap<Integer, BusStop> busStops)
            throws JSONException {

        busId = jsonArrival.getString("idautobus");
        updateTime = jsonArrival.getString("horaactualizacion");
        updateDate = jsonArrival.getString("fechaactualizacion");
        busPathId = jsonArrival.getInt("idtrayecto");
        busLineId = jsonArrival.getInt("idlinea");

        busPath = busPaths.get(busPathId + "-" + busLineId);

        // An unknown stop id gives a null stop, and the arrival is then registered nowhere.
        busStop = busStops.get(jsonArrival.getInt("idparada"));

        minutes = jsonArrival.getInt("minutos");
        distance = jsonArrival.getDouble("distancia");

        busLine = busLines.get(busLineId);

        if (busStop != null)
            busStop.addArrival(this);
    }

    public String getBusId() {
        return busId;
    }

    public void setBusId(String busId) {
        this.busId = busId;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public BusPath getBusPath() {
        return busPath;
    }

    public void setBusPath(BusPath busPath) {
        this.busPath = busPath;
    }

    public BusStop getBusStop() {
        return busStop;
    }

    /**
     * This does not add the arrival to the new stop or remove it from the old one.
     */
    public void setBusStop(BusStop busStop) {
        this.busStop = busStop;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public BusLine getBusLine() {
        return busLine;
    }

    public void setBusLine(BusLine busLine) {
        this.busLine = busLine;
    }

    public int getBusLineId() {
        return busLineId;
    }

    /**
     * An unknown line falls back to the raw id. Zero minutes reads as text, e.g. "L10: menos de 1
     * minuto", while 5 gives "L10: 5 minutos".
     */
    public String getInfo() {
        String returnString = null;
        if (this.getBusLine() == null) {
            returnString = "L" + this.busLineId + ": ";
            if (GijonEnBusApp.debug) {
                Logger.log("Bus line null. BusLineId: " + this.busLineId);
            }
        } else {
            returnString = "L" + this.getBusLine().getNumber() + ": ";
        }

        if (this.getMinutes() == 0) {
            returnString = returnString + "menos de 1 minuto";
        } else {
            returnString = returnString + this.getMinutes() + " minutos";
        }

        return returnString;
    }

    @Override
    public int compareTo(BusArrival another) {
        // The order is line id ascending, then minutes ascending within the same line.
        int result = 0;

        // First use bus line id to compare, then minutes to arrival

        if ((this.getBusLineId() - another.getBusLineId()) == 0) {
            result = this.getMinutes() - another.getMinutes();
        } else {
            result = this.getBusLineId() - another.getBusLineId();
        }

        return result;
    }

    public String getFormattedUpdateTime() {
        // Time comes first, then one space, then the date, the same order the parser uses for
        // lastUpdateTime.
        return GijonBusData.formatDate(this.updateTime + " " + this.updateDate);
    }

    /**
     * An unknown line yields its numeric id as text, e.g. "10".
     */
    public String getBusLineCode() {
        if (busLine != null) {
            return busLine.getCode();
        } else {
            return "" + busLineId;
        }
    }

    /**
     * Uses the path destination first, then the line description, then a fixed placeholder.
     */
    public String destinationAsString() {
        if (this.busPath != null) {
            return this.busPath.getDestination();
        } else if (this.busLine != null) {
            return this.busLine.getDescription();
        } else {
            return "[Destino desconocido]";
        }
    }
}
