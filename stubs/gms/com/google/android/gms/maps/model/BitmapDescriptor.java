/*
 * Stand-in for Google Maps' BitmapDescriptor (Google Play services can't run here): a marker's
 * icon, here only the hue of the default pin.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
