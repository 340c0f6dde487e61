// Stand-in for Google Play services maps: the map's view, a plain FrameLayout that draws the
// stand-in GoogleMap's polylines and markers, holds its info window above the marker it belongs
// to, and hands taps to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

class MapView extends FrameLayout {
    final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8E4D8);
    }

    /** Where a marker's icon lies on the view; a marker without an icon is a 20 px dot. */
    Rect bounds(Marker marker) {
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
        int width = icon == null ? 20 : icon.getWidth();
        int height = icon == null ? 20 : icon.getHeight();
        int left = Math.round(point.x - marker.getAnchorU() * width);
        int top = Math.round(point.y - marker.getAnchorV() * height);
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : map.polylines) {
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            Point previous = null;
            for (LatLng position : polyline.getPoints()) {
                Point point = projection.toScreenLocation(position);
                if (previous != null) {
                    canvas.drawLine(previous.x, previous.y, point.x, point.y, paint);
                }
                previous = point;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFD32F2F);
        for (Marker marker : map.markers) {
            Rect rect = bounds(marker);
            if (marker.getIcon() == null) {
                canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), 10, paint);
            } else {
                canvas.drawBitmap(marker.getIcon().getBitmap(), rect.left, rect.top, null);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeInfoWindow();
    }

    /** Lays the info window out at once, centred above its marker, as the real map renders it. */
    void placeInfoWindow() {
        if (map.infoWindow == null) {
            return;
        }
        map.infoWindow.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        Rect marker = bounds(map.infoWindowMarker);
        int width = map.infoWindow.getMeasuredWidth();
        int height = map.infoWindow.getMeasuredHeight();
        int x = marker.centerX() - width / 2;
        map.infoWindow.layout(x, marker.top - height, x + width, marker.top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.onTap(event.getX(), event.getY());
        }
        return true;
    }
}
