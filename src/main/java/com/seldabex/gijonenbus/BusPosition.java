/*
 * Holds one bus's live position report and turns it into map coordinates, colors and a Spanish
 * info text. The JSON constructor reads raw ids and resolves them through the caller's stop, line
 * and path maps. It builds the path key as idtrayecto-idlinea, the same form the
 * general-information parser stores paths under. Both constructors convert the UTM pair into a
 * GeoLocationCoordinate once, and the latitude and longitude getters read from it. A lookup that
 * misses leaves busLine, busStop, busPath or nextStop null, and getInformation, getColor,
 * getTextColor, getBusLineId and getCode fall back to fixed values in that case.
 */
package com.seldabex.gijonenbus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/********************************************************************************
 The BusPosition class contains information regarding a bus
 *********************************************************************************/
public class BusPosition {

    String busId;         /* bus identifier */
    int utmx;                 /* UTM X coordinate */
    int utmy;                 /* UTM Y coordinate */
    String updateTime;     /* time of position fix */
    String updateDate;     /* date of position fix */
    BusPath busPath;             /* path the bus is */
    BusStop busStop;    /* bus stop the bus is */
    int minutes;                 /* minutes to bus arriving to the stop */
    /**
     * Held as float, but the JSON constructor fills it from an integer field.
     */
    float distance;             /* distance to stop */
    /**
     * Null when the line id was not found in the map; the color and id getters below check for
     * this.
     */
    BusLine busLine;           /* bus line information */
    int busStopOrder;                 /* bus stop order in path */
    BusStop nextStop;             /* next bus stop */

    /**
     * Geographic form of utmx/utmy, set by both constructors; the four degree and microdegree
     * getters delegate to it.
     */
    GeoLocationCoordinate coord = null;

    public BusPosition(String busId, int utmx, int utmy, String updateTime, String updateDate,
                       BusPath busPath, BusStop busStop, int minutes, float distance,
                       BusLine bline, int busStopOrder, BusStop nextStop) {
        this.busId = busId;
        this.utmx = utmx;
        this.utmy = utmy;
        this.updateTime = updateTime;
        this.updateDate = updateDate;
        this.busPath = busPath;
        this.busStop = busStop;
        this.minutes = minutes;
        this.distance = distance;
        this.busLine = bline;
        this.busStopOrder = busStopOrder;
        this.nextStop = nextStop;

        // Computed from the UTM values given here; the UTM setters below leave it unchanged.
        this.coord = new GeoLocationCoordinate(utmx, utmy);
    }

    public BusPosition(JSONObject busPositionInfoFromServer, HashMap<Integer, BusStop> busStops,
                       HashMap<Integer, BusLine> busLines, HashMap<String, BusPath> listaTrayectos) throws JSONException {
        // getString and getInt throw JSONException when a field is missing or cannot be converted,
        // so construction stops at the first bad field.
        this.busId = busPositionInfoFromServer.getString("idautobus");
        this.utmx = busPositionInfoFromServer.getInt("utmx");
        this.utmy = busPositionInfoFromServer.getInt("utmy");
        this.updateTime = busPositionInfoFromServer.getString("horaactualizacion");
        this.updateDate = busPositionInfoFromServer.getString("fechaactualizacion");
        this.busPath = listaTrayectos.get(busPositionInfoFromServer.getInt("idtrayecto") + "-" + busPositionInfoFromServer.getInt("idlinea"));
        // Map.get returns null for an unknown stop id; no error is raised.
        this.busStop = busStops.get(busPositionInfoFromServer.getInt("idparada"));
        this.minutes = busPositionInfoFromServer.getInt("minutos");
        // Read as an int and widened to float.
        this.distance = busPositionInfoFromServer.getInt("distancia");
        this.busLine = busLines.get(busPositionInfoFromServer.getInt("idlinea"));
        this.busStopOrder = busPositionInfoFromServer.getInt("ordenparada");
        // A null nextStop here makes getInformation print its not-found text instead of an ETA.
        this.nextStop = busStops.get(busPositionInfoFromServer.getInt("idsiguienteparada"));

        this.coord = new GeoLocationCoordinate(utmx, utmy);

    }

    /*
     *  Builds a message with information about this bus
     */
    public String getInformation() {
        String message;
        // Without a next stop there is no description or ETA to show, so the whole first block is
        // replaced by a single message.
        if (getNextStop() != null) {
            message = "Próxima parada:\n" + getNextStop().getDescription();
            message += "\nTiempo estimado:\n";
            // Picks the Spanish wording by count: 0 gives "MENOS DE UN MINUTO", 1 gives "1
            // MINUTO", 5 gives "5 MINUTOS"; any other value, negatives included, takes the plural
            // form.
            switch (getMinutes()) {
                case 0:
                    message += "MENOS DE UN MINUTO";
                    break;
                case 1:
                    message += getMinutes() + " MINUTO";
                    break;
                default:
                    message += getMinutes() + " MINUTOS";
                    break;
            }
        } else {
            message = "PRÓXIMA PARADA NO ENCONTRADA";
        }
        // The bus number and update time are appended in both branches.
        message += "\n\nNúmero de autobús: " + busId;
        // Time comes before date in the single string handed to formatDate.
        message += "\n\nInformación actualizada a las " + GijonBusData.formatDate(getUpdateTime() + " " + getUpdateDate());
        return message;
    }

    /*  Getters and Setters  */

    public String getBusId() {
        return busId;
    }

    public void setBusId(String busId) {
        this.busId = busId;
    }

    public int getUtmx() {
        return utmx;
    }

    public void setUtmx(int utmx) {
        this.utmx = utmx;
    }

    public int getUtmy() {
        return utmy;
    }

    public void setUtmy(int utmy) {
        this.utmy = utmy;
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

    public void setBusStop(BusStop busStop) {
        this.busStop = busStop;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public BusLine getBusLine() {
        return busLine;
    }

    public void setBusLine(BusLine busLine) {
        this.busLine = busLine;
    }

    public int getBusStopOrder() {
        return busStopOrder;
    }

    public void setBusStopOrder(int busStopOrder) {
        this.busStopOrder = busStopOrder;
    }

    public BusStop getNextStop() {
        return nextStop;
    }

    public void setNextStop(BusStop nextStop) {
        this.nextStop = nextStop;
    }

    /*
        Get latitude in integer microdegrees
    */
    public int getLatitudeInMicrodegrees() {
        // Depends on coord having been set by a constructor.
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


    /*  Gets the color associated with this bus line  */
    public int getColor() {
        // With no resolved line, a fixed ARGB fallback is returned; getTextColor pairs it with its
        // own fixed fallback.
        if (busLine == null)
            return 0xFFDD0E0E;
        else
            return busLine.getColor();
    }

    /*  Gets the color of the text associated with this bus line  */
    public int getTextColor() {
        if (busLine == null)
            return 0xFFFFFFFF;
        else
            return busLine.getTextColor();
    }

    /* Gets the busLine number */
    public int getBusLineId() {
        // 0 stands for an unresolved line.
        if (busLine != null)
            return busLine.getNumber();
        else
            return 0;
    }

    /* Gets the key code of the busLine */
    public String getCode() {
        // Returns an empty string when the line lookup failed.
        if (busLine != null)
            return busLine.getCode();
        else
            return "";
    }
}
