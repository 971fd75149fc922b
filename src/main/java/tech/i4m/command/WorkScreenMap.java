package tech.i4m.command;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkScreenMap extends FragmentActivity implements OnMapReadyCallback {

    private static final int LOCATION_PERMISSION_REQUEST = 1;
    GPSTracker gps;

    /**
     * These flags belong to this instance, so a closed screen's loop ends even when a new one has
     * opened. pageOpen is what ends the cycleProcess loop.
     */
    private boolean comsOnline, pageOpen;
    private static boolean logging = false;
    private GoogleMap mMap;
    Marker pin;
    String mPermission = Manifest.permission.ACCESS_FINE_LOCATION;
    double myLat = 0;
    double myLng = 0;
    double liveCtrlVal = 0;
    int ignoreGps = 0;


    List<zone> mapZones = new ArrayList<>();

    /**
     * These are inverted sentinels that the first perimeter overwrites. If no zone was read they
     * stay inverted, and the LatLngBounds built in initMap is rejected, so the camera is not
     * moved.
     */
    double mapMinLat = 90;
    double mapMaxLat = -90;
    double mapMinLng = 180;
    double mapMaxLng = -180;


    /**
     * These are sentinels widened by every feature's RATE. If no feature was read, the readouts
     * show 100000000 and -100000000.
     */
    double minCtrlVal = 100000000;
    double maxCtrlVal = -100000000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_screen_map);


        pageOpen = true;
        comsOnline = false;

        gps = new GPSTracker(WorkScreenMap.this);

        Button homeBtn = findViewById(R.id.button);


        //the following are listeners for the buttons
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageOpen = false;
                gps.stopUsingGPS();
                finish();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onBackPressed() {
        pageOpen = false;
        gps.stopUsingGPS();
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity finishes whenever it stops, so the loop and GPS never run in the
        // background.
        pageOpen = false;
        gps.stopUsingGPS();
        finish();
    }

    //once the map is rendered, an optional callback is issued.
    //this call back says the map is ready and allows us to modify it.
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        //since everything is ready, read the stored map now.
        handleZones();
        // initMap needs handleZones to have filled mapZones, min/max and the map bounds first.
        // initPosition must run before cycleProcess so the pin exists. Without location permission
        // the pin stays null, and updatePosition's pin.setPosition throws into its catch.
        initMap();
        initPosition();
        cycleProcess();

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // This skips exactly one GPS cycle, so the tapped position drives the value for
                // about one second before GPS overwrites myLat/myLng.
                ignoreGps = 1;
                if (pin != null) { //no pin without location permission
                    pin.setPosition(latLng);
                }
                myLat = latLng.latitude;
                myLng = latLng.longitude;
                getCtrlValue();
                updateEcu();
            }
        });
    }

    /**
     * Runs once per second on the thread that created the Handler. The loop stops at the next tick
     * after pageOpen turns false. Each run posts exactly one follow-up, so only one chain is
     * active per call of this method.
     */
    public void cycleProcess() {
        if (ignoreGps == 0) {
            //find out the current location.
            updatePosition();

            //check which rate we need
            getCtrlValue();
            //send out the setpoint required
            updateEcu();
        } else {
            ignoreGps--;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pageOpen) {
                    cycleProcess();
                }
            }
        }, 1000);
    }

    public void handleZones() {
        try {
            //open file up, read it, and close it.
            FileInputStream fis = openFileInput("activeMap");
            // available() is taken as the full file length, and the whole file is read in a single
            // read call.
            int stringLength = fis.available();
            byte[] buffer = new byte[stringLength];
            fis.read(buffer);
            fis.close();
            String mapString = new String(buffer, "UTF-8");

            JSONObject jsonObj = new JSONObject(mapString);
            JSONArray features = jsonObj.getJSONArray("features");


            //go through all zones, one at a time
            for (int i = 0; i < features.length(); i++) {
                JSONObject thisFeature = features.getJSONObject(i);
                String propsStr = thisFeature.getString("properties");
                JSONObject propsObj = new JSONObject(propsStr);
                String ctrlValStr = propsObj.getString("RATE");
                // RATE is read as text and parsed. A value that does not parse throws and ends the
                // whole feature loop.
                double ctrlVal = Double.parseDouble(ctrlValStr);

                //check for min/max control values
                if (ctrlVal < minCtrlVal) {
                    minCtrlVal = ctrlVal;
                }
                if (ctrlVal > maxCtrlVal) {
                    maxCtrlVal = ctrlVal;
                }

                JSONObject geomObj = thisFeature.getJSONObject("geometry");

                String geomType = geomObj.getString("type");

                //sort out type = polygon vs multipolygon
                if (geomType.equals("Polygon")) {

                    //got a polygon

                    JSONArray perimAndHoles = geomObj.getJSONArray("coordinates");

                    addZoneToList(perimAndHoles, ctrlVal);

                } else if (geomType.equals("MultiPolygon")) {

                    //not a polygon.  Go through each polygon at a time
                    //each polygon is its own polygon complete with holes.

                    JSONArray zonesArr = geomObj.getJSONArray("coordinates");

                    for (int z = 0; z < zonesArr.length(); z++) {

                        JSONArray perimAndHoles = zonesArr.getJSONArray(z);

                        //we can now process this like it was a polygon object
                        addZoneToList(perimAndHoles, ctrlVal);
                    }
                }
            }
        } catch (Exception e) {
            // A failure part-way through the file keeps the zones and the min/max values already
            // read. The remaining features are skipped.
            if (logging) {
                Log.d("console", "could not handleZones", e);
            }
        }
    }

    public void addZoneToList(JSONArray perimAndHoles, double ctrlVal) {
        try {
            poly perimPoly = null;

            List<poly> holes = new ArrayList<>();

            // This is the number of rings after the perimeter, which is ring 0. If the array is
            // empty this is -1 and perimPoly stays null. getMaxSize then throws, the exception is
            // caught below, and the zone is not added.
            int totalHoles = perimAndHoles.length() - 1;

            for (int z = 0; z < perimAndHoles.length(); z++) {

                //get the coordinates from the shape
                JSONArray coordArr = perimAndHoles.getJSONArray(z);

                double minLat = 90;
                double maxLat = -90;
                double minLng = 180;
                double maxLng = -180;
                double maxSize = 0;

                List<Double> latValues = new ArrayList<>();
                List<Double> lngValues = new ArrayList<>();

                for (int x = 0; x < coordArr.length(); x++) {

                    JSONArray coordinate = coordArr.getJSONArray(x);

                    // GeoJSON positions are ordered [lng, lat].
                    double lng = coordinate.getDouble(0);
                    double lat = coordinate.getDouble(1);

                    // x always equals the list's current size here, so these calls simply append.
                    latValues.add(x, lat);
                    lngValues.add(x, lng);


                    //boxing
                    if (lat < minLat) {
                        minLat = lat;
                    }
                    if (lat > maxLat) {
                        maxLat = lat;
                    }
                    if (lng < minLng) {
                        minLng = lng;
                    }
                    if (lng > maxLng) {
                        maxLng = lng;
                    }

                    //...and now we have the min/max lat/lng.
                    //figure out the length and width of the box
                    maxSize = (maxLat - minLat);
                    // maxSize is the longer side of the ring's bounding box in degrees, recomputed
                    // after every vertex. For example, a lat span of 0.002 and a lng span of 0.005
                    // give 0.005.
                    if ((maxLng - minLng) > maxSize) {
                        maxSize = (maxLng - minLng);
                    }
                }

                // Only the perimeter ring widens the whole-map bounds used for the camera. Holes
                // lie inside it and never do.
                if (z == 0) {
                    //this is the perimeter

                    //all done.  make a new poly object.
                    perimPoly = new poly(maxSize, minLat, maxLat,
                            minLng, maxLng, latValues, lngValues);

                    //we need global box values to eventually display the entire map.
                    if (minLat < mapMinLat) {
                        mapMinLat = minLat;
                    }
                    if (maxLat > mapMaxLat) {
                        mapMaxLat = maxLat;
                    }
                    if (minLng < mapMinLng) {
                        mapMinLng = minLng;
                    }
                    if (maxLng > mapMaxLng) {
                        mapMaxLng = maxLng;
                    }
                } else {
                    //this is a hole

                    //all done.  make a new poly object for this hole.
                    poly hole = new poly(maxSize, minLat, maxLat,
                            minLng, maxLng, latValues, lngValues);


                    holes.add(hole);

                }
            }

            //all done adding this zone to the general list.
            zone newZone = new zone(ctrlVal, perimPoly, totalHoles, holes);

            //we need to place the largest items first to prevent holes in existing polygons from being overlapped.
            double newMaxSize = perimPoly.getMaxSize();

            //check if this is the first zone to be added to the list
            if (mapZones.size() != 0) {
                //we need to iterate through the list
                for (int index = 0; index < mapZones.size(); index++) {
                    zone storedZone = mapZones.get(index);
                    double storedMaxSize = storedZone.getPerimeter().getMaxSize();

                    // mapZones is kept in ascending maxSize order, with the smallest zone first. A
                    // zone whose size equals an existing one goes after it. For example, sizes [1,
                    // 3] plus a new 3 give [1, 3, 3]. getCtrlValue stops at the first zone
                    // containing the point, so a small zone nested inside a larger one wins.
                    // initMap draws in this same order.
                    if (newMaxSize < storedMaxSize) {
                        //we have found the first time the new zone is smaller than the existing zone on the list
                        //add the new zone at the current list index
                        mapZones.add(index, newZone);
                        //force the loop to quit
                        return;
                    } else if ((index + 1) == mapZones.size()) {
                        //we have gone through the entire list.  New zone must be the smallest
                        //just add to the end of the list.
                        mapZones.add(newZone);
                        //force the loop to quit
                        return;
                    }
                }
            } else {
                //this is the first zone in the list
                //just add it to the list.
                mapZones.add(newZone);
            }
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "could not addZoneToList", e);
            }
        }

    }

    public void initMap() {

        try {
            TextView minReadout = findViewById(R.id.textView9);
            TextView maxReadout = findViewById(R.id.textView10);



            //see if it actually is an integer
            if (minCtrlVal == (int) minCtrlVal) {
                //it is.  display as a simple integer
                minReadout.setText(String.format("%d", (int) minCtrlVal));
            } else {
                //not an int.  display as a double.
                minReadout.setText(String.format("%s", minCtrlVal));
            }

            //see if it actually is an integer
            if (maxCtrlVal == (int) maxCtrlVal) {
                //it is.  display as a simple integer
                maxReadout.setText(String.format("%d", (int) maxCtrlVal));
            } else {
                //not an int.  display as a double.
                maxReadout.setText(String.format("%s", maxCtrlVal));
            }

            //add raw polygons to the map
            for (int i = 0; i < mapZones.size(); i++) {
                zone thisZone = mapZones.get(i);

                //get the color corresponding to the control value for this zone

                double ctrlVal = thisZone.getCtrlVal();

                //set some alpha (transparency)
                int alpha = 176; //255 (ff) is fully opaque, 0 (00) is fully transparent

                //all colors are AARRGGBB (alpha, red, green, blue)
                int red = 0;
                int grn = 0;
                int blu = 0;
                // The range is split at its midpoint. The lower half fades from red to yellow by
                // raising green, and the upper half fades from yellow to green by lowering red.
                // With min 100 and max 200: 125 gives red 255, green 127; 150 falls in the else
                // branch and gives yellow (255, 255); 175 gives red 127, green 255; 200 gives red
                // 0.
                if (ctrlVal < (minCtrlVal + (0.5 * (maxCtrlVal - minCtrlVal)))) {
                    //if ctrlvalue is in the lower half of the range, color is red -> yellow

                    //this zone falls within the lower half

                    //red is maxed out
                    red = 255;

                    //see where this color is between the min and the middle
                    //it should not be more than 1, otherwise green will max out
                    double ratio = (ctrlVal - minCtrlVal) / (maxCtrlVal - minCtrlVal);

                    // 510 = 2 * 255, so half the range maps onto 0..255 of green.
                    ratio *= 510;

                    grn = (int) (ratio);
                } else {
                    //if ctrlvalue is in the upper half of the range, color is yellow -> green

                    //this zone falls within the upper half

                    //get the -<255-0> portion of ratio
                    double ratio = minCtrlVal + (0.5 * (maxCtrlVal - minCtrlVal)) - ctrlVal;
                    //see where this color is between the middle and the max
                    //it should not be negative, otherwise red will be negative
                    ratio /= (maxCtrlVal - minCtrlVal);

                    // In this branch ratio runs from 0 at the midpoint down to -255 at the max. If
                    // max equals min, ratio is 0/0 = NaN and (int) NaN is 0, so every zone is
                    // drawn pure green.
                    ratio *= 510;

                    red = (int) (ratio + 255);

                    //green always maxed out for upper half
                    grn = 255;
                }

                // Packs the colour as AARRGGBB. An alpha of 176 sets the sign bit of the int,
                // which is expected for an Android colour.
                int polyColor = (alpha << 24) | (red << 16) | (grn << 8) | blu;

                //get the perimeter in its list type
                poly thisPerim = thisZone.getPerimeter();
                List<Double> perimLats = thisPerim.getLatValues();
                List<Double> perimLngs = thisPerim.getLngValues();


                //convert the lats and lons to LatLngs arrays so polygonOptions can draw

                List<LatLng> latLngArr = new ArrayList<>();
                for (int x = 0; x < perimLats.size(); x++) {
                    latLngArr.add(new LatLng(perimLats.get(x), perimLngs.get(x)));
                }

                PolygonOptions polySetup = new PolygonOptions()
                        .addAll(latLngArr)
                        .strokeWidth(1)
                        .fillColor(polyColor);

                int totalHoles = thisZone.getTotalHoles();

                if (totalHoles > 0) {
                    //this zone has holes.

                    //get each hole object
                    List<poly> holes = thisZone.getHoles();

                    // totalHoles equals holes.size() as built in addZoneToList.
                    for (int h = 0; h < totalHoles; h++) {
                        poly thisHole = holes.get(h);

                        List<Double> latValues = thisHole.getLatValues();
                        List<Double> holeLngs = thisHole.getLngValues();

                        List<LatLng> holeLatLngArr = new ArrayList<>();
                        for (int j = 0; j < latValues.size(); j++) {
                            holeLatLngArr.add(new LatLng(latValues.get(j), holeLngs.get(j)));
                        }

                        //all done.  add to the big picture.
                        polySetup.addHole(holeLatLngArr);
                    }
                }

                mMap.addPolygon(polySetup);
            }


            // The bounds cover the perimeters of all zones read, not only the ones drawn
            // successfully.
            LatLngBounds mapBounds = new LatLngBounds(
                    new LatLng(mapMinLat, mapMinLng), new LatLng(mapMaxLat, mapMaxLng));

            // Get the width of the display
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);

            // The height of the display
            int height = getResources().getDisplayMetrics().heightPixels;

            // Padding around the bounds, in pixels
            int padding = 150;

            //move and zoom to fit all the data just read.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds,  width, height, padding));
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "could not initMap", e);
            }
        }
    }

    public void getCtrlValue() {

        double tempCtrlVal = 0;
        try{
            //we have the global location.
            //go through each zone one at a time.
            //stop when inside a zone.

            //look for the point within the polygon.
            //same routine is used for polygon versus hole
            for (int i = 0; i < mapZones.size(); i++) {
                boolean liesInPoly = false;
                zone thisZone = mapZones.get(i);

                poly thisPerim = thisZone.getPerimeter();
                // The bounding-box pre-check uses strict comparisons, so a point lying exactly on
                // the box edge is treated as outside without running the full test.
                double minLat = thisPerim.getMinLat();
                double maxLat = thisPerim.getMaxLat();
                double minLng = thisPerim.getMinLng();
                double maxLng = thisPerim.getMaxLng();
                //easy rejection when outside of bounds.
                if (myLat > minLat &&
                        myLat < maxLat &&
                        myLng > minLng &&
                        myLng < maxLng) {
                    //could be inside of bounds.  Need to run a full check (slow process)

                    List<Double> latValues = thisPerim.getLatValues();
                    List<Double> lngValues = thisPerim.getLngValues();

                    //do the math for the GPS matching
                    int totalCoords = latValues.size();
                    // j starts at the last vertex, so the first edge tested is the closing edge
                    // from the last point back to the first. If the ring repeats its first point
                    // at the end, that extra edge has zero length and never passes the crossing
                    // test, so it does no harm.
                    int j = totalCoords - 1;
                    for (int k = 0; k < totalCoords; k++) {

                        double vertex1Lat = latValues.get(j);
                        double vertex1Lng = lngValues.get(j);
                        double vertex2Lat = latValues.get(k);
                        double vertex2Lng = lngValues.get(k);

                        //push test to see if line segment passes
                        if ((vertex1Lat > myLat) != (vertex2Lat > myLat)) {
                            // Ray-casting step. An edge counts only when its two ends lie on
                            // opposite sides of myLat. The strict ">" on both ends means a
                            // horizontal edge never counts, and a vertex lying exactly on the ray
                            // is counted for only one of its two edges. It also guarantees
                            // vertex1Lat != vertex2Lat, so the division below never divides by
                            // zero. atX is the longitude where the edge crosses the point's
                            // latitude. For example, an edge from (lat 0, lng 0) to (lat 2, lng 4)
                            // with myLat 1 gives ((0-4)*(1-2))/(0-2)+4 = 2.
                            double atX = (((vertex1Lng - vertex2Lng) * (myLat - vertex2Lat))
                                    / (vertex1Lat - vertex2Lat)) + vertex2Lng;
                            if (myLng < atX) {
                                //we passed in to out or out to in.  Either way, there was a crossing
                                liesInPoly = !liesInPoly;
                            }
                        }
                        j = k;
                    }
                }

                // Only the first zone that contains the point is used. If the point is inside one
                // of that zone's holes, the value becomes 0 and no later zone is checked, because
                // of the break below.
                if (liesInPoly) {
                    //we are inside this zone.  Note the control value, but do holes next

                    tempCtrlVal = thisZone.getCtrlVal();
                    //do not assume holes are inside perimeter.

                    //find out how many holes there are
                    int totalHoles = thisZone.getTotalHoles();

                    if (totalHoles > 0) {
                        //this zone has holes.

                        boolean liesInHole = false;

                        //get each hole object
                        List<poly> holes = thisZone.getHoles();

                        for (int h = 0; h < totalHoles; h++) {
                            poly thisHole = holes.get(h);

                            minLat = thisHole.getMinLat();
                            maxLat = thisHole.getMaxLat();
                            minLng = thisHole.getMinLng();
                            maxLng = thisHole.getMaxLng();
                            //easy rejection when outside of bounds.
                            if (myLat > minLat &&
                                    myLat < maxLat &&
                                    myLng > minLng &&
                                    myLng < maxLng) {
                                //could be inside of hole.  Need full check

                                List<Double> latValues = thisHole.getLatValues();
                                List<Double> lngValues = thisHole.getLngValues();

                                //do the math for the GPS matching
                                int totalCoords = latValues.size();
                                // Same ray-casting walk as for the perimeter. An odd number of
                                // crossings to the east means the point is inside the hole.
                                int j = totalCoords - 1;
                                for (int k = 0; k < totalCoords; k++) {

                                    double vertex1Lat = latValues.get(j);
                                    double vertex1Lng = lngValues.get(j);
                                    double vertex2Lat = latValues.get(k);
                                    double vertex2Lng = lngValues.get(k);

                                    //push test to see if line segment passes
                                    if ((vertex1Lat > myLat) != (vertex2Lat > myLat)) {
                                        double atX = (((vertex1Lng - vertex2Lng) * (myLat - vertex2Lat))
                                                / (vertex1Lat - vertex2Lat)) + vertex2Lng;
                                        if (myLng < atX) {
                                            //we passed in to out or out to in.  Either way, there was a crossing
                                            liesInHole = !liesInHole;
                                        }
                                    }
                                    j = k;
                                }
                            }

                            if (liesInHole) {
                                //this is inside of a hole, not inside of zone.
                                //we can't do anything.  Set liveCtrlVal to 0.

                                tempCtrlVal = 0;
                                break;
                            }
                        }
                    }
                    // Leaves the zone loop whether or not a hole matched. If no zone matched at
                    // all, tempCtrlVal stays 0.
                    break;
                }
            }

            // The readout is rewritten only when the value changes. 0 means outside every zone or
            // inside a hole.
            if (liveCtrlVal != tempCtrlVal) {
                liveCtrlVal = tempCtrlVal;
                TextView targetReadout = findViewById(R.id.textView8);
                //see if it actually is an integer
                if (liveCtrlVal == (int) liveCtrlVal) {
                    //it is.  display as a simple integer
                    targetReadout.setText(String.format("%d", (int) liveCtrlVal));
                } else {
                    //not an int.  display as a double.
                    targetReadout.setText(String.format("%s", liveCtrlVal));
                }
            }
        }catch(Exception e){
            if(logging){
                Log.d("console", "could not getCtrlValue", e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initPosition();
                }
                break;
            }
        }
    }

    public void initPosition() {
        try{

            // Returns early and lets onRequestPermissionsResult call back into here once
            // permission is granted.
            if (ActivityCompat.checkSelfPermission(this, mPermission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{mPermission}, LOCATION_PERMISSION_REQUEST);
                return;
            }

            // The pin starts at (0, 0) until the first GPS fix or map tap moves it.
            pin = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(0, 0))
                    .title("My Location")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN)));
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "could not initPosition", e);
            }
        }
    }

    public void updatePosition() {
        try {
            if (gps.canGetLocation()) {
                //success


                double newLat  = gps.getNewLat();
                double newLng  = gps.getNewLng();
                // The pin is moved only when the fix actually changed.
                if ((myLat != newLat) || (myLng != newLng)) {
                    myLat = newLat;
                    myLng = newLng;
                    pin.setPosition(new LatLng(myLat, myLng));
                }
            }

        } catch (Exception e) {
            if (logging) {
                Log.d("console", "could not updatePosition", e);
            }
        }
    }

    void updateEcu() {
        try {
            OkHttpClient client = new OkHttpClient();


            String postUrl = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ecuAddress", "http://192.168.50.50");

            // The target is sent as text, e.g. 125 becomes "125.0", and 0 is sent when no zone
            // applies. It is sent every cycle even when unchanged.
            String txTargetVal = Double.toString(liveCtrlVal);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("targetRate",txTargetVal);

            String jsonString = jsonObject.toString();

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonString);
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();

            // The call is asynchronous and its callbacks run on OkHttp's own thread. Any HTTP
            // response, including an error status, counts as online. comsOnline flips only on a
            // change of state, so the icon is refreshed once per change.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();

                    // Only update the UI if this is the first failure after being ok
                    if (comsOnline) {
                        comsOnline = false;
                        new updateUi().execute();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    // Only update the UI if this is the first success after being failed
                    if (!comsOnline) {
                        comsOnline = true;
                        new updateUi().execute();
                    }
                }
            });
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "could not updateEcu", e);
            }
        }
    }

    /**
     * Sets the connection icon from comsOnline as it stands when the task runs.
     */
    private class updateUi extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        // views may only be touched on the ui thread
        @Override
        protected void onPostExecute(Void result) {
            try {
                ImageView connection = findViewById(R.id.imageView6);

                // coms
                if (comsOnline) {
                    connection.setImageResource(R.drawable.resized_tick);
                } else {
                    connection.setImageResource(R.drawable.resized_cross);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * One ring, either a perimeter or a hole. It holds its vertex lists in file order, its
     * bounding box, and maxSize, the longer box side in degrees, which is used for ordering zones.
     */
    class poly {
        double maxSize;
        double minLat;
        double maxLat;
        double minLng;
        double maxLng;
        List<Double> latValues;
        List<Double> lngValues;

        public poly(double maxSize, double minLat, double maxLat,
                    double minLng, double maxLng,
                    List<Double> latValues, List<Double> lngValues) {
            this.maxSize = maxSize;
            this.minLat = minLat;
            this.maxLat = maxLat;
            this.minLng = minLng;
            this.maxLng = maxLng;
            this.latValues = latValues;
            this.lngValues = lngValues;
        }

        public double getMaxSize() {
            return maxSize;
        }

        public double getMinLat() {
            return minLat;
        }

        public double getMaxLat() {
            return maxLat;
        }

        public double getMinLng() {
            return minLng;
        }

        public double getMaxLng() {
            return maxLng;
        }

        public List<Double> getLatValues() {
            return latValues;
        }

        public List<Double> getLngValues() {
            return lngValues;
        }
    }

    /**
     * A rate zone: one perimeter and its holes, all sharing a single control value. totalHoles
     * always equals holes.size() as built in addZoneToList.
     */
    class zone {
        double ctrlVal;
        poly perimeter;
        int totalHoles;
        List<poly> holes;

        public zone(double ctrlVal, poly perimeter, int totalHoles, List<poly> holes) {
            this.ctrlVal = ctrlVal;
            this.perimeter = perimeter;
            this.totalHoles = totalHoles;
            this.holes = holes;
        }

        public double getCtrlVal() {
            return ctrlVal;
        }

        public poly getPerimeter() {
            return perimeter;
        }

        public int getTotalHoles() {
            return totalHoles;
        }

        public List<poly> getHoles() {
            return holes;
        }
    }
}
