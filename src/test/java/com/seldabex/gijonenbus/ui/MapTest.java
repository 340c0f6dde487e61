package com.seldabex.gijonenbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.seldabex.gijonenbus.BusStop;
import com.seldabex.gijonenbus.GijonEnBusPreferences;
import com.seldabex.gijonenbus.LastAccessedBusStopManager;
import com.seldabex.gijonenbus.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends MapScreenTest {

    @Test
    public void mapShowsStopsAndBusesCentredOnTheCityAndIsRedrawnAfterARefresh() throws Exception {
        start();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(find(R.id.autocomplete_bus_stop), 0);
        openMap();
        // Opening the map hides the keyboard that was shown for the search field.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(View.VISIBLE, mapView().getVisibility());
        assertEquals(View.GONE, fragmentView(R.id.stop_list_fragment).getVisibility());
        // 16 markers are the 10 sample stops plus the 6 buses.
        assertEquals(16, map.getMarkers().size());
        assertEquals("Parada 102 PLAZA DEL CARMEN", stop(102).getMarker().getTitle());
        assertEquals(0xFF0D47A1, stop(102).getMarker().getIcon().getBitmap().getPixel(8, 8));
        // Without the location permission the camera starts on a fixed point at zoom 12.
        assertEquals(new LatLng(43.536979, -5.664530), map.getCameraPosition().target);
        assertEquals(12, map.getCameraPosition().zoom, 0);
        assertFalse(map.isMyLocationEnabled());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Direction 1 draws a circle, which leaves the square's corner clear; direction 2 fills it.
        Bitmap circle = busMarker("501").getIcon().getBitmap();
        Bitmap square = busMarker("502").getIcon().getBitmap();
        // The corner point lies at x = width/2 - 9, y = 3. It is transparent in the circle icon
        // and coloured in the square one, while the top centre pixel is coloured in both.
        int corner = circle.getWidth() / 2 - 9;
        assertEquals(0, circle.getPixel(corner, 3));
        assertEquals(0xFF00ADEF, square.getPixel(corner, 3));
        assertEquals(0xFF00ADEF, circle.getPixel(circle.getWidth() / 2, 5));

        // The new positions hold a single bus, 501, at a different place.
        serve(positions("{\"posiciones\":{\"posicion\":[{\"idautobus\":\"501\",\"utmx\":289400,"
                + "\"utmy\":4824100,\"idtrayecto\":3,\"idlinea\":1,\"idsiguienteparada\":109}]}}"));
        ((Toolbar) find(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.action_update, 0);
        waitUntilUpdated();
        // 11 markers: the 10 stops plus the one bus left, so the old bus markers were removed on
        // redraw.
        assertEquals(11, map.getMarkers().size());
        assertEquals(activity.gijonBusData.getBusPositions().get("501").getLatitudeInDegrees(),
                busMarker("501").getPosition().latitude, 0);
    }

    @Test
    public void withLocationPermissionTheCameraGoesToTheLastKnownLocation() {
        // The permission and the GPS fix are set before start(), so the map can use them as soon
        // as it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.54);
        here.setLongitude(-5.66);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        start();
        openMap();
        assertTrue(map.isMyLocationEnabled());
        assertEquals(new LatLng(43.54, -5.66), map.getCameraPosition().target);
        // With a known location the camera centres there at zoom 15 instead of on the fixed point.
        assertEquals(15, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void stopMarkerRecordsTheStopOpensItsArrivalsAndDrawsTheirPaths() {
        start();
        openMap();
        Marker marker = stop(102).getMarker();
        tap(marker, marker.getPosition());
        // The tapped stop is recorded at the front of the last accessed stops and shows up in the
        // stop list.
        assertEquals(102, LastAccessedBusStopManager.getLastAccessedBusStops()[0]);
        assertEquals(102, ((BusStop) ((ListView) find(R.id.stop_list)).getAdapter().getItem(1)).getId());
        assertTrue(marker.isInfoWindowShown());
        // The window shows the stop, then for each arrival its line, minutes to arrival and
        // destination.
        assertEquals(Arrays.asList("102 PLAZA DEL CARMEN", "1", "1 min", "CABUEÑES", "1", "4 min", "HUMEDAL",
                "10", "3 min", "EL LLANO"), texts(infoWindow()));
        assertEquals(Arrays.asList(0xFF00ADEF, 0xFF00ADEF, 0xFF1B3E94), pathColours());
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
        // Tapping the marker does not move it.
        assertEquals(marker.getPosition(), stop(102).getMarker().getPosition());

        // Near the top of the map the window would not fit above the marker: the camera moves.
        Marker near = stop(101).getMarker();
        // Centring the camera 0.0012 degrees south of the stop puts its marker near the top of the
        // screen.
        LatLng south = new LatLng(near.getPosition().latitude - 0.0012, near.getPosition().longitude);
        tap(near, south);
        // Opening the window there moved the camera onto the marker.
        assertEquals(near.getPosition(), map.getCameraPosition().target);
    }

    @Test
    public void busMarkerOpensItsWindowAndPathAndAMapClickClearsPaths() {
        start();
        openMap();
        Marker bus = busMarker("501");
        tap(bus, bus.getPosition());
        assertTrue(bus.isInfoWindowShown());
        TextView line = infoWindow().findViewById(R.id.bus_line);
        assertEquals("1", line.getText().toString());
        assertEquals(0xFF00ADEF, ((ColorDrawable) line.getBackground()).getColor());
        // The title is the line description with a leading space.
        assertEquals(" HUMEDAL - CABUEÑES", ((TextView) infoWindow().findViewById(R.id.bus_position_info_title))
                .getText().toString());
        assertEquals(activity.gijonBusData.getBusPositions().get("501").getInformation(),
                ((TextView) infoWindow().findViewById(R.id.bus_position_info_contents)).getText().toString());
        // A bus shows only its own line's path.
        assertEquals(Arrays.asList(0xFF00ADEF), pathColours());

        // A tap in the bottom left corner hits no marker. It clears every path and closes the
        // window.
        tap(5, mapView().getHeight() - 5);
        assertTrue(map.getPolylines().isEmpty());
        assertFalse(bus.isInfoWindowShown());
    }

    @Test
    public void infoWindowClickTogglesTheStopAsFavourite() {
        start();
        openMap();
        Marker marker = stop(105).getMarker();
        tap(marker, marker.getPosition());
        // A click on the window makes the stop a favourite. The button inside then switches to the
        // filled icon.
        infoWindow().performClick();
        settle();
        assertTrue(isFavorite(105));
        ImageButton button = (ImageButton) ((ViewGroup) infoWindow().getChildAt(0)).getChildAt(1);
        assertEquals(R.drawable.ic_favorite, shadowOf(button.getBackground()).getCreatedFromResId());
        // A second click removes the stop from the favourites.
        infoWindow().performClick();
        assertFalse(isFavorite(105));
    }

    @Test
    public void stopFromTheListOpensOnTheMapOnceItIsReady() {
        start();
        ((TextView) find(R.id.autocomplete_bus_stop)).setText("106");
        // Searching for stop 106 fills the stop list. Row 1 is the one opened below.
        find(R.id.button_busStopInformationOk).performClick();
        settle();
        ViewGroup row = (ViewGroup) ((ListView) find(R.id.stop_list)).getChildAt(1);
        row.findViewById(R.id.title).performClick();
        settle();
        // The map has not been fetched in this test yet, so it is taken once the list has switched
        // the view to the map.
        map = mapOf();
        Marker marker = stop(106).getMarker();
        assertTrue(marker.isInfoWindowShown());
        assertEquals(marker.getPosition(), map.getCameraPosition().target);
        // Stop 106 gets two paths, one per line that arrives.
        assertEquals(Arrays.asList(0xFF1B3E94, 0xFFFFE800), pathColours());
        assertEquals("Mapa", ((Toolbar) find(R.id.tool_bar)).getTitle().toString());
        // The map view is stored as the last view, value 2, for the next start.
        assertEquals(2, new GijonEnBusPreferences(activity).getLastView());
    }
}
