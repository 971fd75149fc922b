/*
 * Stand-in for Google Maps' BitmapDescriptor (Google Play services can't run here): a marker's
 * icon, which the stand-in does not draw.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
