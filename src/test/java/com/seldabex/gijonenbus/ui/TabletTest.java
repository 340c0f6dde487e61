/*
 * Runs the app with tablet qualifiers, where the stop list and the map show side by side, using
 * MapScreenTest's map helpers. One test searches a stop, taps a second marker, taps empty map,
 * then presses back. Each press should reopen the earlier marker's window and centre the camera on
 * it, until the activity finishes. The other test checks that a saved last view of 1 opens on the
 * favourites list.
 */
package com.seldabex.gijonenbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.seldabex.gijonenbus.GijonEnBusPreferences;
import com.seldabex.gijonenbus.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Smallest width 600dp, width 960dp and height 600dp select the tablet layouts.
 */
@Config(qualifiers = "sw600dp-w960dp-h600dp")
public class TabletTest extends MapScreenTest {

    @Test
    public void listAndMapSideBySideSearchPansAndBackWalksTheMarkers() {
        start();
        map = mapOf();
        assertTrue(activity.isTablet());
        assertEquals(View.VISIBLE, fragmentView(R.id.stop_list_fragment).getVisibility());
        assertEquals(View.VISIBLE, mapView().getVisibility());
        assertEquals(16, map.getMarkers().size());

        ((TextView) find(R.id.autocomplete_bus_stop)).setText("102");
        find(R.id.button_busStopInformationOk).performClick();
        settle();
        Marker first = stop(102).getMarker();
        assertTrue(first.isInfoWindowShown());
        assertEquals(first.getPosition(), map.getCameraPosition().target);

        Marker second = stop(107).getMarker();
        tap(second, second.getPosition());
        assertTrue(second.isInfoWindowShown());
        // A tap near the map's bottom-left corner, where no marker is expected, closes the window.
        tap(5, mapView().getHeight() - 5);
        assertFalse(second.isInfoWindowShown());

        activity.onBackPressed();
        assertTrue(second.isInfoWindowShown());
        assertEquals(second.getPosition(), map.getCameraPosition().target);
        activity.onBackPressed();
        assertTrue(first.isInfoWindowShown());
        // The third press still leaves the activity open; only the fourth finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favouritesShowAtStartWhenTheyWereTheLastView() {
        new GijonEnBusPreferences(RuntimeEnvironment.getApplication()).saveLastView(1);
        start();
        assertEquals(View.GONE, find(R.id.autocomplete_bus_stop).getVisibility());
        assertEquals(activity.getString(R.string.empty_favorite_list), text(R.id.empty_view));
    }
}
