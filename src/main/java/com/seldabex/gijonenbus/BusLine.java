/*
 * Holds one bus line's id, code, description, type, display color and a user selection flag, built
 * either from a JSON line record or from explicit values. The display color is parsed from a hex
 * string supplied with the data. The text color comes from a fixed table keyed by line id, with an
 * opaque white fallback. newUnkownLine builds an unselected placeholder for ids the data does not
 * describe, which BusPath uses when a path's line is missing.
 */
package com.seldabex.gijonenbus;

import android.graphics.Color;
import android.util.SparseIntArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a bus line. Attributes are:
 *
 * -line number
 * -description
 * -bus line type
 * -selection true if the bus line has been selected by the user to pass on a stop
 */

public class BusLine {

    private int number; // idlinea from JSON
    private String code; // codigo from JSON
    private String description; // descripcion from JSON
    private String type;
    private int color;

    /**
     * True for lines built from JSON and false for the unknown-line placeholder; select and
     * deSelect change it afterwards.
     */
    private boolean isSelected;

    /**
     * Per-line ARGB text colors, filled once in the static block below and read only by
     * getTextColor.
     */
    private static SparseIntArray textColors;

    static {
        SparseIntArray lineBackgroundColors = new SparseIntArray();
        lineBackgroundColors.put(1, 0xFF00ADEF);
        lineBackgroundColors.put(2, 0xFF652D89);
        lineBackgroundColors.put(4, 0xFF006224);
        lineBackgroundColors.put(6, 0xFFEA4498);
        lineBackgroundColors.put(10, 0xFF1B3E94);
        lineBackgroundColors.put(12, 0xFFFFE800);
        lineBackgroundColors.put(14, 0xFFA0CE67);
        lineBackgroundColors.put(15, 0xFFFDB813);
        lineBackgroundColors.put(16, 0xFF581F00);
        lineBackgroundColors.put(18, 0xFFF5A2C6);
        lineBackgroundColors.put(20, 0xFFB1005C);
        lineBackgroundColors.put(21, 0xFF00B159);
        lineBackgroundColors.put(22, 0xFF78BDE8);
        lineBackgroundColors.put(24, 0xFF8D8B00);
        lineBackgroundColors.put(25, 0xFFB66611);
        lineBackgroundColors.put(26, 0xFFB9B2D8);
    }

    static {
        textColors = new SparseIntArray();
        textColors.put(1, 0xFFFFFFFF);
        textColors.put(2, 0xFFFFFFFF);
        textColors.put(4, 0xFFFFFFFF);
        textColors.put(5, 0xFFFFFFFF);
        textColors.put(10, 0xFFFFFFFF);
        textColors.put(12, 0xFF000000);
        textColors.put(14, 0xFF000000);
        textColors.put(15, 0xFF000000);
        textColors.put(16, 0xFFFFFFFF);
        textColors.put(18, 0xFF000000);
        textColors.put(20, 0xFFFFFFFF);
        textColors.put(21, 0xFFFFFFFF);
        textColors.put(22, 0xFF000000);
        textColors.put(24, 0xFFFFFFFF);
        textColors.put(25, 0xFFFFFFFF);
        textColors.put(26, 0xFF000000);
    }

    /**
     * Every line built from JSON starts selected. Any missing key throws JSONException before the
     * line is created.
     */
    public BusLine (JSONObject jsonLine) throws JSONException {
        this (
                jsonLine.getInt("idlinea"),
                jsonLine.getString("codigo"),
                jsonLine.getString("descripcion"),
                jsonLine.getString("tipo"),
                jsonLine.getString("colorHex"),
                true);
    }

    public BusLine (int lineId, String code, String description, String type, String colorHex, boolean selected) {
        this.number = lineId;
        this.setCode(code);
        this.description = description;
        this.isSelected = selected;
        // colorHex must be a bare hex code without a leading hash, so "00ADEF" becomes "#00ADEF".
        // Color.parseColor throws IllegalArgumentException on a value it cannot parse.
        this.color = Color.parseColor("#" + colorHex);
        this.type = type;
    }

    public void setNumber(int lineId) {
        this.number = lineId;
    }

    public int getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void select() {
        this.isSelected = true;
    }

    public void deSelect() {
        this.isSelected = false;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public String name() {
        return "Línea " + this.number;
    }

    public int getColor() {
        return this.color;
    }
    
    /**
     * Uses fixed placeholder texts and a fixed color, and starts unselected, so it can be told
     * apart from lines loaded from the data.
     */
    public static BusLine newUnkownLine(int id) {
        return new BusLine(id, "[DESCONOCIDA]", "?", "[DESCONOCIDO]", "dd0e0e", false);
    }

    public int getTextColor() {
        int lineId = this.getNumber();
        if (textColors.get(lineId, 0xFFFFFF) != 0xFFFFFF) {
            return textColors.get(lineId);
        } else {
            return 0xFFFFFFFF;
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
