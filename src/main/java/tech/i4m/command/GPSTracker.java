package tech.i4m.command;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/**
 * Keeps the newest GPS fix for the work screens. The screens create it before they ask for the
 * location permission, so it starts listening on the first canGetLocation once the permission is
 * held, and listens until stopUsingGPS.
 */
public class GPSTracker implements LocationListener {

    private final Context context;
    private final LocationManager locationManager;
    private boolean listening = false;
    private boolean stopped = false;
    private Location location;

    public GPSTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        startListening();
    }

    private void startListening() {
        if (listening || stopped || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        listening = true;
    }

    /**
     * True once a fix has come in.
     */
    public boolean canGetLocation() {
        startListening();
        return location != null;
    }

    public double getNewLat() {
        return location.getLatitude();
    }

    public double getNewLng() {
        return location.getLongitude();
    }

    public void stopUsingGPS() {
        stopped = true;
        locationManager.removeUpdates(this);
        listening = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
