/*
 * Stand-in for Google Maps' GoogleMap, which draws through Google Play services and can't run
 * here. It draws nothing: it keeps what the app asks it to show (the map type, the markers, the
 * polygons, the last camera move and the tap listener) so that a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_SATELLITE = 2;

    public int mapType;
    public final List<Marker> markers = new ArrayList<>();
    public final List<PolygonOptions> polygons = new ArrayList<>();
    public CameraUpdate camera;
    public OnMapClickListener onMapClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }
}
