/*
 * Shows bus stops and live bus positions as markers on a Google Map inside MainActivity, and draws
 * route polylines when a marker is tapped. The constructor only requests the map asynchronously;
 * onMapReady later registers the listeners and info window adapter, centres the camera and redraws
 * if draw() already supplied data. Every redraw clears the map and rebuilds both marker-to-object
 * maps, which are shared by reference with the info window adapter so it can tell what a marker
 * stands for. Polylines for the current selection sit on a stack until the next tap or map click
 * removes them, and a stop asked for before its marker exists is shown on the next redraw.
 */
package com.seldabex.gijonenbus.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.seldabex.gijonenbus.BusArrival;
import com.seldabex.gijonenbus.BusPath;
import com.seldabex.gijonenbus.BusPosition;
import com.seldabex.gijonenbus.BusStop;
import com.seldabex.gijonenbus.FavoriteBusStopDataSource;
import com.seldabex.gijonenbus.GijonBusData;
import com.seldabex.gijonenbus.LastAccessedBusStopManager;
import com.seldabex.gijonenbus.R;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class BusMapManager implements
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback {

    private MainActivity mainActivity;
    private GoogleMap map = null;
    private GijonBusData gijonBusData = null;
    /**
     * Filled again on every redraw and handed by reference to the info window adapter, so it must
     * be cleared in place rather than replaced or the adapter would keep a stale map.
     */
    private HashMap<Marker, BusPosition> busMarkers = null;
    /**
     * Same sharing rule as busMarkers: the adapter reads this exact instance to find which stop a
     * marker belongs to.
     */
    private HashMap<Marker, BusStop> busStopMarkers = null;
    /**
     * Null when building the icon failed.
     */
    private BitmapDescriptor busStopIcon = null;
    private GijonEnBusInfoWindowAdapter infoWindowAdapter = null;
    /**
     * Set only when a stop marker is selected and reset on every marker tap;
     * refreshBusStopInfoWindow re-opens this marker's window.
     */
    private Marker currentSelectedBusStopMarker = null;
    /**
     * Only polylines pushed here are removed by removeDrawnPaths.
     */
    private Stack<Polyline> drawnPaths = null;
    /**
     * A stop whose info window was requested before its marker existed; redraw consumes it once.
     */
    private BusStop busStopToShow = null;
    /**
     * Request code passed along with the fine-location permission request.
     */
    private final static int REQUEST_FINE_LOCATION = 21;

    /**
     * The collections are created before setUpMap so they already exist when onMapReady hands them
     * to the info window adapter.
     */
    BusMapManager(final MainActivity ma) {
        mainActivity = ma;
        busMarkers = new HashMap<>();
        busStopMarkers = new HashMap<>();
        drawnPaths = new Stack<>();
        setUpMap();
        busStopIcon = buildBusStopIcon();
    }

    /**
     * Rasterises the stop drawable once for all stop markers; any exception, including a failed
     * bitmap conversion, yields null.
     */
    private BitmapDescriptor buildBusStopIcon() {
        try {
            int id = R.drawable.bus_stop_symbol;
            Drawable d = mainActivity.getResources().getDrawable(id);
            return BitmapDescriptorFactory.fromBitmap(drawableToBitmap(d));
        }
        catch (Exception ex) {
            // Fall through: markers are drawn without a custom icon
        }
        return null;
    }

    /**
     * A BitmapDrawable returns its own bitmap; any other drawable is rendered at its intrinsic
     * size into a new ARGB bitmap, and createBitmap throws if that size is not positive.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * The cast relies on map_fragment being a SupportMapFragment; map stays null until onMapReady,
     * which is why the public methods check it.
     */
    private void setUpMap() {
        SupportMapFragment fm =
                (SupportMapFragment) mainActivity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        fm.getMapAsync(this);
    }

    /**
     * Returns true only when fine location is already granted; otherwise it starts the request and
     * returns false, so the my-location layer stays off for this onMapReady even if the user
     * grants it afterwards.
     */
    private boolean checkPermission() {
        int permission = ContextCompat.checkSelfPermission(mainActivity,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestLocationPermission();
            return false;
        }
    }

    private void requestLocationPermission() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        ActivityCompat.requestPermissions(mainActivity, permissions,
                REQUEST_FINE_LOCATION);
    }

    /**
     * Fallback camera position: a fixed coordinate at zoom 12.
     */
    private void centerInGijon() {
        LatLng ubication = new LatLng(43.536979, -5.664530);
        map.moveCamera(CameraUpdateFactory.newLatLng(ubication));
        map.animateCamera(CameraUpdateFactory.zoomTo(12));
    }

    /**
     * Zooms closer (15) on the last known location, and falls back to the fixed view when there is
     * none or permission is missing.
     */
    private void centerInMyLocation() {

        Location myLocation = getMyLocation(mainActivity);

        if(myLocation == null) {
            centerInGijon();
        }
        else {
            LatLng ubication = new LatLng(myLocation.getLatitude(),
                                          myLocation.getLongitude());

            map.moveCamera(CameraUpdateFactory.newLatLng(ubication));
            map.animateCamera(CameraUpdateFactory.zoomTo(15));
        }
    }

    /**
     * Walks the enabled providers from the end of the list to the start and returns the first
     * non-null last-known fix; returns null when no provider has one or when a SecurityException
     * shows the permission is missing.
     */
    public static Location getMyLocation(final Context context){

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location location = null;

        List<String> providers = lm.getProviders(true);

        for (int i= providers.size() - 1; i >= 0; i--) {

            try {
                location = lm.getLastKnownLocation(providers.get(i));
            }
            catch (SecurityException se) {
                return null;
            }

            if (location != null) break;
        }

        return location;
    }

    /**
     * The data is stored even when the map is not ready, so onMapReady can draw it later.
     */
    public void draw(final GijonBusData bd) {

        gijonBusData = bd;

        if(map == null) {
            return ;
        }

        redraw();
    }

    /**
     * map.clear removes every marker and polyline, so everything is rebuilt; the pending stop is
     * shown after drawBusStops because that is where its marker gets created, and the field is
     * cleared first so showBusStopInfoWindow can defer it again if the marker is still missing.
     */
    private void redraw() {
        map.clear();
        drawBusStops();
        drawBusPositions();

        if(busStopToShow != null) {
            BusStop bs = busStopToShow;
            busStopToShow = null;
            showBusStopInfoWindow(bs);
        }
    }

    private void drawBusStops() {

        if(gijonBusData == null) {
            return ;
        }

        // Cleared before the null check on stops, so missing stop data leaves no stale stop
        // entries.
        busStopMarkers.clear();
        HashMap<Integer, BusStop> stops = gijonBusData.getBusStops();

        if(stops == null) {
            return ;
        }

        for(BusStop bs: stops.values()) {
            addBusStop(bs);
        }
    }

    /**
     * The title reads label, id and description separated by spaces; the centre anchor places the
     * icon's middle on the stop, and setMarker lets showBusStopInfoWindow find the marker from the
     * stop.
     */
    private void addBusStop(final BusStop bs) {

        String stopNumber = mainActivity.getString(R.string.bus_stop_name);

        String stopName = stopNumber + " " + bs.getId() + " " +
                bs.getDescription();

        LatLng bsLatLng = new LatLng(bs.getLatitudeInDegrees(),
                bs.getLongitudeInDegrees());

        MarkerOptions busStopMarkerOpt = new MarkerOptions()
                .position(bsLatLng)
                .title(stopName)
                .icon(busStopIcon)
                .anchor(0.5f, 0.5f);

        Marker bsMarker = map.addMarker(busStopMarkerOpt);
        busStopMarkers.put(bsMarker, bs);
        bs.setMarker(bsMarker);
    }

    private void drawBusPositions() {

        if(gijonBusData == null) {
            return ;
        }

        busMarkers.clear();
        HashMap<String, BusPosition> busPositions = gijonBusData.getBusPositions();

        if(busPositions == null) {
            return ;
        }
        for(BusPosition bp: busPositions.values()) {
            drawBusPosition(bp);
        }
    }

    /**
     * The anchor at (0.5, 1.0) puts the bottom centre of the icon, where its tail ends, on the bus
     * position.
     */
    private void drawBusPosition(final BusPosition bp) {

        LatLng busPos = new LatLng(bp.getLatitudeInDegrees(),
                bp.getLongitudeInDegrees());

        BitmapDescriptor busIcon = buildBusIcon(bp);

        MarkerOptions busMarkerOpt = new MarkerOptions()
                .position(busPos)
                .icon(busIcon)
                .anchor(0.5f, 1.0f);

        Marker busMarker = map.addMarker(busMarkerOpt);
        busMarkers.put(busMarker, bp);
    }

    /**
     * Converts dp to pixels rounding up; for example 10 dp at density 2.75 gives 27.5, returned as
     * 28.
     */
    private int toPx(final float dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) Math.ceil(dp * metrics.density);
    }

    /**
     * Draws a pin whose head is a circle when the bus has no path or its path direction is 1 and a
     * square otherwise, with a tapering tail below it; the label is the line number, or the whole
     * code when the code starts with 'B', and empty when neither applies.
     */
    @SuppressLint({"NewApi", "ResourceAsColor"})
    private BitmapDescriptor buildBusIcon(final BusPosition bp) {
        int busCircleColor = bp.getColor();
        int borderColor = bp.getTextColor();
        String busLine = bp.getBusLine() != null ?
                Integer.toString(bp.getBusLine().getNumber()) : "";
        if(bp.getCode().length() > 0) {
            if (bp.getCode().charAt(0) == 'B') {
                busLine = bp.getCode();
            }
        }

        // The icon canvas is 25 by 36 dp with the head centred 12 dp from the top.
        int height = toPx(36), width = toPx(25);
        int circleX = width / 2;
        int circleY = toPx(12);
        int circleRadius = toPx(10);
        int borderSize = toPx(2);

        Bitmap busIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(busIcon);
        Paint p = new Paint();
        p.setAntiAlias(true);

        // border
        p.setStrokeWidth(borderSize);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        // The black stroke is drawn first and the coloured fill over the same shape afterwards, so
        // only the outer half of the stroke remains as a border.
        if(bp.getBusPath() == null || bp.getBusPath().getDirection() == 1) {
            canvas.drawCircle(circleX, circleY, circleRadius, p);
        }
        else {
            canvas.drawRect(circleX - circleRadius, circleY - circleRadius,
                    circleX + circleRadius, circleY + circleRadius, p);
        }
        // The oval is 90 px tall with its top at the head centre, so a 20-degree wedge from -100
        // to -80 degrees with useCenter points down to the oval centre 45 px below the head; at
        // density 2 the head centre is at y 24, the tip at 69, in a 72 px tall bitmap.
        RectF oval = new RectF(   circleX - (width / 2), circleY
                , circleX + (width / 2), circleY + 90);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
        canvas.drawArc(oval, -100, 20, true, p);

        p.setColor(busCircleColor);
        p.setStyle(Paint.Style.FILL);

        // window circle
        if(bp.getBusPath() == null || bp.getBusPath().getDirection() == 1) {
            canvas.drawCircle(circleX, circleY, circleRadius, p);
        }
        else {
            canvas.drawRect(circleX - circleRadius, circleY - circleRadius,
                    circleX + circleRadius, circleY + circleRadius, p);
        }
        p.setColor(busCircleColor);
        p.setStyle(Paint.Style.FILL);
        // The filled wedge is painted after the head so tail and head merge in one colour over
        // their black outlines.
        canvas.drawArc(oval, -100, 20, true, p);

        // bus line
        p.setTextSize( toPx(10));
        p.setColor(borderColor);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER);
        // The baseline sits 3.5 dp below the head centre so the bold, centred text appears
        // vertically centred in it.
        canvas.drawText(busLine, circleX, circleY + toPx(3.5f), p);

        return BitmapDescriptorFactory.fromBitmap(busIcon);
    }

    /**
     * A bus marker draws its own route; a stop marker is recorded as last accessed, becomes the
     * selection and draws the routes of its arrivals. Returning true suppresses the map's default
     * tap handling, which is replaced here by showing the window and panning only when needed.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        removeDrawnPaths();
        currentSelectedBusStopMarker = null;

        BusPosition bp = busMarkers.get(marker);
        if(bp != null) {
            drawBusPathFromPosition(bp);
        }
        else if(busStopMarkers.get(marker) != null) {
            BusStop bs = busStopMarkers.get(marker);
            LastAccessedBusStopManager.updateLastAccessedBusStops(bs.getId(), mainActivity);
            mainActivity.lastAccessedBusStopChanged();
            currentSelectedBusStopMarker = marker;
            drawBusPathsOfBusStop(bs);
        }

        marker.showInfoWindow();
        panToShowInfoWindow(marker);
        mainActivity.addVisitedPosition(marker);

        return true;
    }

    /**
     * Draws one polyline for each arrival that has a path, so two arrivals on the same path draw
     * it twice.
     */
    private void drawBusPathsOfBusStop(BusStop bs) {
        List<BusArrival> arrivals = bs.getArrivals();
        for(BusArrival arrival: arrivals) {
            BusPath busPath = arrival.getBusPath();
            if (busPath != null) {
                drawBusPath(busPath);
            }
        }
    }

    /**
     * Uses the view the adapter last returned and takes its parent's size as the window size,
     * placed centred above the marker's screen point; if either corner falls outside the map view,
     * the camera centres on the marker over 1000 ms. For example, a marker at (300, 400) with a
     * 200 by 150 window gives corners (200, 250) and (400, 400), which fit a 600 by 800 map, so
     * nothing moves.
     */
    private void panToShowInfoWindow(Marker marker) {

        View view = infoWindowAdapter.getInfoWindowContents();
        if(view == null) {
            return ;
        }

        View infoWindow = (View) view.getParent();
        if(infoWindow == null) {
            return ;
        }

        Point markerPoint = map.getProjection().toScreenLocation(marker.getPosition());
        int height = infoWindow.getHeight();
        int width = infoWindow.getWidth();
        Point topLeftPoint = new Point(markerPoint.x - (width / 2), markerPoint.y - height);
        Point bottomRightPoint = new Point(markerPoint.x + (width / 2), markerPoint.y);

        View mapView = mainActivity.getSupportFragmentManager().findFragmentById(R.id.map_fragment).getView();
        int actualHeight = mapView.getHeight();
        int actualWidth = mapView.getWidth();

        Rect display = new Rect(0, 0, actualWidth, actualHeight);

        if(!display.contains(topLeftPoint.x, topLeftPoint.y) ||
                !display.contains(bottomRightPoint.x, bottomRightPoint.y)) {
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 1000, null);
        }
    }

    /**
     * Pops each stacked polyline and removes it from the map until the stack is empty.
     */
    private void removeDrawnPaths() {
        if(drawnPaths == null){
            return ;
        }
        while(!drawnPaths.empty()) {
            drawnPaths.pop().remove();
        }
    }

    private void drawBusPathFromPosition(BusPosition position) {
        BusPath path = position.getBusPath();
        drawBusPath(path);
    }

    /**
     * Connects the path's stops in list order with a 5 dp geodesic line in the path's colour; a
     * path with no stops still adds an empty polyline and pushes it.
     */
    private void drawBusPath(BusPath path) {

        if(path == null) {
            return ;
        }

        PolylineOptions polyOptions = new PolylineOptions();
        List<BusStop> stops = path.getBusStops();

        for(int i = 0; i < stops.size(); i++) {

            BusStop stop = stops.get(i);
            double latitudeInDegrees = stop.getLatitudeInDegrees(),
                   longitudeInDegrees = stop.getLongitudeInDegrees();
            LatLng pos = new LatLng(latitudeInDegrees, longitudeInDegrees);

            polyOptions.add(pos);
        }

        int width = toPx(5);
        polyOptions.width(width).color(path.getColor()).geodesic(true);
        Polyline polyline = map.addPolyline(polyOptions);
        drawnPaths.push(polyline);
    }

    /**
     * Does nothing before the map is ready; otherwise it animates to zoom 15 over 1000 ms.
     */
    public void moveTo(LatLng pos) {

        if(map == null) {
            return ;
        }

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 15), 1000, null);
    }

    /**
     * Tapping empty map records a null visited position and removes the route lines.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        mainActivity.addVisitedPosition(null);
        removeDrawnPaths();
    }

    /**
     * Only stop markers react: the tap toggles the stop's favourite state.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        BusStop bs = busStopMarkers.get(marker);
        if(bs == null) {
            return ;
        }

        switchFavoriteState(bs);
        mainActivity.lastAccessedBusStopChanged();

        // Re-show the info window so it reflects the new favorite state
        marker.hideInfoWindow();
        marker.showInfoWindow();
    }

    /**
     * Opens the data source, toggles the favourite and closes it again on every call.
     */
    private void switchFavoriteState(BusStop bs) {

        FavoriteBusStopDataSource favBusStopDBSrc = new FavoriteBusStopDataSource(mainActivity);
        favBusStopDBSrc.open();

        if( !favBusStopDBSrc.isFavorite(bs.getId()) ) {
            favBusStopDBSrc.addFavorite(bs.getId());
        }
        else {
            favBusStopDBSrc.removeFavorite(bs.getId());
        }

        favBusStopDBSrc.close();
    }

    /**
     * Hiding and then showing the window makes the adapter build the selected stop's contents
     * again.
     */
    public void refreshBusStopInfoWindow() {

        if(currentSelectedBusStopMarker == null) {
            return ;
        }

        currentSelectedBusStopMarker.hideInfoWindow();
        currentSelectedBusStopMarker.showInfoWindow();
    }

    /**
     * Besides showing the window, this selects the stop and draws its routes as a tap does, but
     * does not record it as last accessed.
     */
    public void showBusStopInfoWindow(BusStop bs) {

        Marker marker = bs.getMarker();
        if(marker == null) {
            // Delaying the show because the map is not loaded
            busStopToShow = bs;
            return ;
        }

        marker.showInfoWindow();
        moveTo(marker.getPosition());
        currentSelectedBusStopMarker = marker;
        removeDrawnPaths();
        drawBusPathsOfBusStop(bs);
    }

    /**
     * Listeners and the adapter can only be attached here because no map object exists earlier.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.map = googleMap;

        if(map == null) {
            mainActivity.showErrorMessage("No se puede cargar el mapa");
        }
        else {
            if(checkPermission()) {
                map.setMyLocationEnabled(true);
            }
            infoWindowAdapter = new GijonEnBusInfoWindowAdapter(busStopMarkers, busMarkers, mainActivity);
            map.setInfoWindowAdapter(infoWindowAdapter);
            map.setOnInfoWindowClickListener(this);
            map.setOnMarkerClickListener(this);
            map.setOnMapClickListener(this);
            centerInMyLocation();

            // draw() may have returned early before the map was ready, so its stored data is drawn
            // now.
            if(gijonBusData != null) {
                redraw();
            }
        }
    }
}
