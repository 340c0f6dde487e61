/*
 * Streams a large JSON document with Gson's JsonReader and fills shared maps of bus lines, paths
 * and stops. The top-level object holds the sections "lineas", "trayectos", "paradas" and
 * "paradasTrayectos"; each is an object wrapping one named array, and other keys are skipped.
 * Lines go straight into the caller's map. Paths and stops are built in private maps, linked to
 * each other, and copied into the caller's maps when parsing ends, even on error. The order of the
 * sections matters: lines are needed before paths, and paths and stops before the path-stop links,
 * or those references are replaced by placeholders or dropped.
 */
package com.seldabex.gijonenbus;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/********************************************************************************
 GeneralInformationParser uses GSON to parse the long JSON files containing the bus lines
 information.
 *********************************************************************************/

public class GeneralInformationParser {
    /**
     * Working maps that let paths and stops be cross-linked before they are published to the
     * caller.
     */
    private HashMap<Integer, BusStop> tmpBusStops;
    private HashMap<String, BusPath> tmpBusPaths;
    /**
     * The caller's line map, filled in place as lines are parsed.
     */
    private HashMap<Integer, BusLine> busLines;
    private HashMap<Integer, BusStop> finalBusStops;
    private HashMap<String, BusPath> finalBusPaths;

    /**
     * The path and stop maps passed in are only written at the end of parseGeneralInformation.
     */
    public GeneralInformationParser(HashMap<Integer, BusLine> busLines,
                                    HashMap<String, BusPath> busPaths,
                                    HashMap<Integer, BusStop> busStops) {
        this.busLines = busLines;
        finalBusPaths = busPaths;
        finalBusStops = busStops;
        tmpBusPaths = new HashMap<String, BusPath>();
        tmpBusStops = new HashMap<Integer, BusStop>();
    }

    /*
        Parse the incoming data to retrieve bus lines, paths and stops information
     */
    public void parseGeneralInformation(InputStream is) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                // Unknown top-level keys fall to skipValue, so extra sections do not break
                // parsing.
                switch (reader.nextName()) {
                    case "lineas":
                        parseBusLines(reader);
                        break;
                    case "trayectos":
                        parseBusPaths(reader);
                        break;
                    case "paradas":
                        parseBusStops(reader);
                        // Headers are resolved right after the stops, against the paths parsed so
                        // far; paths from a "trayectos" section that comes later get no header.
                        addBusPathHeaders();
                        break;
                    case "paradasTrayectos":
                        parseBusPathStops(reader);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } finally {
            // Runs even when parsing throws, so any paths and stops read before the error still
            // reach the final maps.
            reader.close();
            /* copy the parsed bus paths and stops into the final maps */
            for (Map.Entry<String, BusPath> path : tmpBusPaths.entrySet()) {
                finalBusPaths.put(path.getKey(), path.getValue());
            }
            for (Map.Entry<Integer, BusStop> stop : tmpBusStops.entrySet()) {
                finalBusStops.put(stop.getKey(), stop.getValue());
            }
        }
    }

    private void parseBusLines(JsonReader reader) throws IOException {
        reader.beginObject();
        // The wrapper's single key is read and discarded; only the array under it is used.
        reader.nextName();
        parseBusLineArray(reader);
        // Any extra member in the wrapper object makes endObject throw.
        reader.endObject();
    }

    private void parseBusLineArray(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            parseBusLine(reader);
        }
        reader.endArray();
    }

    private void parseBusLine(JsonReader reader) throws IOException {
        /* initialize */
        int number = 0;
        String code = null;
        String description = null;
        String type = null;
        String color = null;

        /* parse bus line */
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "idlinea":
                    number = reader.nextInt();
                    break;
                case "codigo":
                    code = reader.nextString();
                    break;
                case "descripcion":
                    description = reader.nextString();
                    break;
                case "tipo":
                    type = reader.nextString();
                    break;
                case "colorHex":
                    color = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        /* store bus line */
        BusLine line = new BusLine(number, code, description, type, color, false);
        // A repeated idlinea overwrites the earlier line.
        busLines.put(line.getNumber(), line);
    }

    private void parseBusPaths(JsonReader reader) throws IOException {
        reader.beginObject();
        reader.nextName();
        parseBusPathArray(reader);
        reader.endObject();
    }

    private void parseBusPathArray(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            parseBusPath(reader);
        }
        reader.endArray();
    }

    private void parseBusPath(JsonReader reader) throws IOException {
        /* initialize */
        BusLine busLine = null;
        int id = 0;
        String description = null;
        int headerId = 0;
        int direction = 0;
        String destination = null;

        /* parse bus path */
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "idlinea":
                    int lineId = reader.nextInt();
                    // Only lines already parsed can be found, so if "lineas" comes after
                    // "trayectos", every path gets a placeholder line from newUnkownLine.
                    busLine = busLines.get(lineId);
                    if (busLine == null) {
                        busLine = BusLine.newUnkownLine(lineId);
                    }
                    break;
                case "descripcion":
                // Either spelling of the key fills the description.
                case "description":
                    description = reader.nextString();
                    break;
                case "idcabecera":
                    headerId = reader.nextInt();
                    break;
                case "idtrayecto":
                    id = reader.nextInt();
                    break;
                case "direccion":
                    direction = reader.nextInt();
                    break;
                case "destino":
                    destination = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        /* store bus path */
        BusPath busPath = new BusPath(id, busLine, description, headerId, null, direction, destination);
        String key = id + "-" + busLine.getNumber();
        tmpBusPaths.put(key, busPath);
    }

    private void parseBusStops(JsonReader reader) throws IOException {
        reader.beginObject();
        reader.nextName();
        parseBusStopArray(reader);
        reader.endObject();
    }

    private void parseBusStopArray(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            parseBusStop(reader);
        }
        reader.endArray();
    }

    private void parseBusStop(JsonReader reader) throws IOException {
        /* initialize */
        int id = 0;
        // Kept when the record has no "descripcion" field.
        String description = "SIN DEFINIR";
        // Missing coordinates stay 0.
        int utmx = 0;
        int utmy = 0;

        /* parse bus stop */
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "idparada":
                    id = reader.nextInt();
                    break;
                case "utmx":
                    utmx = reader.nextInt();
                    break;
                case "utmy":
                    utmy = reader.nextInt();
                    break;
                case "descripcion":
                    description = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        /* store bus stop */
        if (id == 266)
            description = "CENTRO COMERCIAL ALCAMPO";  // fixed description for this stop
        // Stop 266 always gets the fixed description set just above, whatever the server sent.
        BusStop busStop = new BusStop(id, description, utmx, utmy);
        // A repeated stop id keeps the last record.
        tmpBusStops.put(busStop.getId(), busStop);
    }

    /*
        add bus path headers
    */
    private void addBusPathHeaders() {
        for (BusPath bp : tmpBusPaths.values()) {
            // get returns null for a header id with no parsed stop, so setHeader can receive null.
            bp.setHeader(tmpBusStops.get(bp.getHeaderId()));
        }
    }

    private void parseBusPathStops(JsonReader reader) throws IOException {
        reader.beginObject();
        reader.nextName();
        parseBusPathStopArray(reader);
        reader.endObject();
    }

    private void parseBusPathStopArray(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            parseBusPathStop(reader);
        }
        reader.endArray();
    }

    private void parseBusPathStop(JsonReader reader) throws IOException {
        /* initialize */
        int pathId = 0;
        int lineId = 0;
        int stopId = 0;

        /* parse bus path */
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "idlinea":
                    lineId = reader.nextInt();
                    break;
                case "idtrayecto":
                    pathId = reader.nextInt();
                    break;
                case "idparada":
                    stopId = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        /* assign bus stop to bus path */
        String key = pathId + "-" + lineId;
        BusPath busPath = tmpBusPaths.get(key);
        BusStop busStop = tmpBusStops.get(stopId);
        // Records naming an unknown path or stop are dropped without error, so "paradasTrayectos"
        // must come after both "trayectos" and "paradas".
        if (busPath != null && busStop != null) {
            // Stops reach addStop in the order their records appear in the array.
            busPath.addStop(busStop);
        }
    }

}
