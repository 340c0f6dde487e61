/*
 * Helpers for tests that work with the GoogleMap. openMap() and mapOf() fill the map field, and
 * the marker, path and tap helpers read it, so one of them must run first. Map callbacks and touch
 * handling run on the main looper, so every step that changes the map ends with settle(). A tap
 * works out where a marker's icon lies on screen and sends a down and an up event to the map
 * fragment's view.
 */
package com.seldabex.gijonenbus.ui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.seldabex.gijonenbus.BusPosition;
import com.seldabex.gijonenbus.BusStop;
import com.seldabex.gijonenbus.R;

import java.util.ArrayList;
import java.util.List;

/** Finds and taps what the stand-in map shows. */
public abstract class MapScreenTest extends AppTest {
    /**
     * Null until openMap() or mapOf() has run.
     */
    GoogleMap map;

    /** Opens the map from the drawer, as a user does. */
    void openMap() {
        ((NavigationView) find(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_map, 0);
        settle();
        // The map is fetched again after the drawer has switched views.
        map = mapOf();
    }

    GoogleMap mapOf() {
        // A one-slot array, because the lambda cannot assign to a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment))
                .getMapAsync(ready -> map[0] = ready);
        // getMapAsync delivers its callback through the main looper. Without settle() the slot
        // would still be null.
        settle();
        return map[0];
    }

    View fragmentView(int id) {
        return activity.getSupportFragmentManager().findFragmentById(id).getView();
    }

    View mapView() {
        return fragmentView(R.id.map_fragment);
    }

    BusStop stop(int id) {
        return activity.gijonBusData.getBusStops().get(id);
    }

    Marker busMarker(String busId) {
        // Finds the bus marker by comparing its exact coordinates with the bus's position. It
        // returns null when no marker sits there.
        BusPosition bus = activity.gijonBusData.getBusPositions().get(busId);
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(new LatLng(bus.getLatitudeInDegrees(), bus.getLongitudeInDegrees()))) {
                return marker;
            }
        }
        return null;
    }

    /** Taps the middle of a marker's icon, with the camera close in on the given place. */
    void tap(Marker marker, LatLng camera) {
        // The camera is moved and settled first, so the projection below reflects zoom 17.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(camera, 17));
        settle();
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIcon().getBitmap();
        // Moves the point from the anchor to the icon's centre. For example, an anchor of (0.5,
        // 1.0) on an icon 40 pixels high moves y up by 20 and leaves x as it is.
        tap(point.x + (0.5f - marker.getAnchorU()) * icon.getWidth(),
                point.y + (0.5f - marker.getAnchorV()) * icon.getHeight());
    }

    void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down and up events share one down time and are 50 ms apart, which makes them a tap
        // rather than a long press.
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    List<Integer> pathColours() {
        List<Integer> colours = new ArrayList<>();
        // Colours are listed in the order getPolylines returns the paths.
        for (Polyline polyline : map.getPolylines()) {
            colours.add(polyline.getColor());
        }
        return colours;
    }

    /** The open info window, the map view's last child. */
    ViewGroup infoWindow() {
        // The window is taken to be the last child added to the map fragment's view.
        ViewGroup view = (ViewGroup) mapView();
        return (ViewGroup) view.getChildAt(view.getChildCount() - 1);
    }
}
