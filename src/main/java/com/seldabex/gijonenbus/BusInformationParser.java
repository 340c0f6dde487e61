/*
 * Streams a JSON document of live bus data and fills shared registries from it, resolving ids
 * against the lines, paths and stops already loaded. parseBusInformation walks the top-level
 * object and passes the "posiciones" member to the position methods and the "llegadas" member to
 * the arrival methods, skipping any other member. Positions are stored in the caller's
 * busPositions map by bus id. Arrivals are not kept here; each one attaches itself to its BusStop.
 * The four maps are the caller's own instances, so lookups see whatever they hold when parsing
 * runs, and the position writes are visible to the caller.
 */
package com.seldabex.gijonenbus;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Bus information parser.
 */
public class BusInformationParser {

    private HashMap<String,BusPosition> busPositions;
    private HashMap<Integer,BusLine> busLines;
    private HashMap<String,BusPath> busPaths;
    private HashMap<Integer,BusStop> busStops;

    /**
     * Holds "time date" of the last arrival parsed. It stays empty if no document has contained an
     * arrival, and keeps its previous value across a call that parses none.
     */
    private String lastUpdateTime = "";

    public BusInformationParser(HashMap<String,BusPosition> busPositions,
                                HashMap<Integer,BusLine> busLines,
                                HashMap<String,BusPath> busPaths,
                                HashMap<Integer,BusStop> busStops) {

        this.busPositions = busPositions;
        this.busLines = busLines;
        this.busPaths = busPaths;
        this.busStops = busStops;
    }

    public void parseBusInformation(InputStream in) throws IOException {
        // Decodes as UTF-8 regardless of the platform default. Closing the reader in the finally
        // block also closes the passed stream, even when parsing throws.
        JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Member order does not matter and both members are optional, so a document with
                // only positions or only arrivals is accepted.
                if (name.equals("posiciones")) {
                    this.parseBusPositions(reader);
                } else if (name.equals("llegadas")) {
                    this.parseBusArrivals(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } finally {
            reader.close();
        }
    }

    private void parseBusPositions(JsonReader reader) throws IOException {
        // Expects an object with exactly one member, whose name is ignored; a second member would
        // make endObject throw.
        reader.beginObject();
        // The object wraps a single named array
        reader.nextName();
        parseBusPositionArray(reader);
        reader.endObject();
    }

    private void parseBusPositionArray(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            parseBusPosition(reader);
        }
        reader.endArray();
    }

    private void parseBusPosition(JsonReader reader) throws IOException {
        // Fields absent from the JSON keep these defaults, so a missing id stays 0 and a missing
        // string stays null. Unknown keys are skipped, so extra server fields are tolerated.
        String busId = null;
        String updateTime = null;
        String updateDate = null;
        int busPathId = 0;
        int busLineId = 0;
        int busStopId = 0;
        int nextBusStopId = 0;
        int utmX = 0;
        int utmY = 0;
        int minutes = 0;
        int stopOrder = 0;
        float distance = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "idautobus" : busId = reader.nextString();
                    break;
                case "utmx" : utmX = reader.nextInt();
                    break;
                case "utmy" : utmY = reader.nextInt();
                    break;
                case "horaactualizacion" : updateTime = reader.nextString();
                    break;
                case "fechaactualizacion" : updateDate = reader.nextString();
                    break;
                case "idtrayecto" : busPathId = reader.nextInt();
                    break;
                case "idlinea" : busLineId = reader.nextInt();
                    break;
                case "idparada" : busStopId = reader.nextInt();
                    break;
                case "minutos" : minutes = reader.nextInt();
                    break;
                case "distancia" : distance = (float)reader.nextDouble();
                    break;
                case "ordenparada" : stopOrder = reader.nextInt();
                    break;
                case "idsiguienteparada" : nextBusStopId = reader.nextInt();
                    break;
                default : reader.skipValue();
                    break;
            }

        }
        reader.endObject();

        // Paths are keyed by path id and line id joined with a dash: idtrayecto 3 and idlinea 12
        // give "3-12". Any id not in the registries yields null, which is passed on unchanged.
        BusPath busPath = busPaths.get(busPathId + "-" + busLineId);
        BusStop busStop = busStops.get(busStopId);
        BusLine busLine = busLines.get(busLineId);
        BusStop nextBusStop = busStops.get(nextBusStopId);

        BusPosition busPosition = new BusPosition(busId, utmX, utmY, updateTime, updateDate,
                                                    busPath, busStop, minutes, distance, busLine, stopOrder, nextBusStop);
        // A later position with the same bus id replaces the earlier one, so only the last entry
        // per bus survives.
        busPositions.put(busId, busPosition);
    }

    private void parseBusArrivals(JsonReader reader) throws IOException {
        // Same single-member wrapper as parseBusPositions; a second member makes endObject throw.
        reader.beginObject();
        // The object wraps a single named array
        reader.nextName();
        parseBusArrivalArray(reader);
        reader.endObject();
    }

    private void parseBusArrivalArray(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            parseBusArrival(reader);
        }
        reader.endArray();
    }

    /**
     * Uses the same default and skip handling as parseBusPosition, over the smaller set of arrival
     * fields.
     */
    private void parseBusArrival(JsonReader reader) throws IOException {
        String busId = null;
        String updateTime = null;
        String updateDate = null;
        int busPathId = 0;
        int busLineId = 0;
        int busStopId = 0;
        int minutes = 0;
        double  distance = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "idautobus" : busId = reader.nextString();
                    break;
                case "horaactualizacion" : updateTime = reader.nextString();
                    break;
                case "fechaactualizacion" : updateDate = reader.nextString();
                    break;
                case "idtrayecto" : busPathId = reader.nextInt();
                    break;
                case "idlinea" : busLineId = reader.nextInt();
                    break;
                case "idparada" : busStopId = reader.nextInt();
                    break;
                case "minutos" : minutes = reader.nextInt();
                    break;
                case "distancia" : distance = (float)reader.nextDouble();
                    break;
                default : reader.skipValue();
                    break;
            }

        }
        reader.endObject();

        BusPath busPath = busPaths.get(busPathId + "-" + busLineId);
        BusStop busStop = busStops.get(busStopId);
        BusLine busLine = busLines.get(busLineId);

        // The arrival registers itself on its bus stop
        new BusArrival(busId, updateTime, updateDate,
                busPath, busStop, minutes, distance, busLine, busPathId, busLineId);

        // Overwritten for each arrival, so after the loop it reflects the last arrival in document
        // order; a missing time or date appears as the text null.
        lastUpdateTime = updateTime + " " + updateDate;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }
}
