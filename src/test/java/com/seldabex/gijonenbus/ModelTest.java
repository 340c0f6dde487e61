/*
 * Two Robolectric tests. One checks how a BusLine takes its colour and type from a JSON object.
 * The other checks that GeneralInformationFile returns exactly the text it saved, for both a short
 * text and a large one.
 */
package com.seldabex.gijonenbus;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void lineFromJsonTakesColourFromColorHexAndTypeFromTipo() throws Exception {
        BusLine line = new BusLine(new JSONObject("{\"idlinea\":1,\"codigo\":\"1\",\"descripcion\":"
                + "\"HUMEDAL - CABUEÑES\",\"tipo\":\"URBANA\",\"colorHex\":\"00ADEF\"}"));
        // The six-digit colorHex "00ADEF" comes back with full alpha added, as 0xFF00ADEF.
        assertEquals(0xFF00ADEF, line.getColor());
        assertEquals("URBANA", line.getType());
    }

    @Test
    public void savedTextReadsBackWholeWithoutPadding() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GeneralInformationFile.save(context, "{\"lineas\":{}}");
        // The short text must come back with no extra bytes after it.
        assertEquals("{\"lineas\":{}}", GeneralInformationFile.read(context));
        // More than the 2 MB that one read takes in.
        String large = "{\"paradas\":\"" + "x".repeat(3 * 1024 * 1024) + "\"}";
        GeneralInformationFile.save(context, large);
        // The 3 MB text must come back whole, so read() has to join several reads of up to 2 MB
        // each.
        assertEquals(large, GeneralInformationFile.read(context));
    }
}
