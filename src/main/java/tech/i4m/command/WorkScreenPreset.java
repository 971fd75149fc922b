/*
 * Shows a satellite map with the device's position, lets the user cycle through three stored
 * preset target values, and posts the current target to a network endpoint once a second, with an
 * icon showing whether the last post got through. When the map is ready, onMapReady sets up the
 * position pin, loads the saved preset and starts the posting loop. The position loop and the
 * posting loop each re-arm themselves through a Handler until pageOpen is cleared by the home
 * button, back or onStop. targetValue is written by the preset methods and read by each post,
 * while comsOnline is written by the network callbacks and read by the icon task. Preset slots and
 * the slot pointer live in the "prefs" shared preferences.
 */
package tech.i4m.command;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class WorkScreenPreset extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Request code passed with the location permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    /**
     * These flags belong to this instance, so a closed page's loops end even when a new one has
     * opened. pageOpen gates both one second loops, and comsOnline holds the last post result so
     * the icon is only redrawn when it changes.
     */
    private boolean pageOpen;
    private boolean comsOnline;
    /**
     * Static and never set true here, so every catch block stays silent.
     */
    private static boolean logging = false;
    private GoogleMap mMap;
    GPSTracker gps;
    Marker pin;
    String mPermission = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Last applied fix. Both start at 0, which makes the first real fix differ and count as a far
     * jump.
     */
    double myLat = 0;
    double myLng = 0;
    /**
     * Target sent by each post. It stays 0 until a non-empty preset is loaded.
     */
    float targetValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_screen_preset);

        // Set before either loop exists, since each repost checks it.
        pageOpen = true;
        comsOnline = false;
        // Created here so every exit path can call stopUsingGPS on it.
        gps = new GPSTracker(this);

        Button homeBtn = findViewById(R.id.button);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing pageOpen lets any pending loop runnable fire once more and stop without
                // reposting.
                pageOpen = false;
                gps.stopUsingGPS();
                finish();
            }
        });

        ConstraintLayout presetBtn =  findViewById(R.id.presetBtn);
        presetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPreset();
            }
        });

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
        // Everything that needs the map waits for onMapReady.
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
        // Leaving the screen stops both loops and location updates and also closes the activity,
        // so returning later builds a fresh instance.
        pageOpen = false;
        gps.stopUsingGPS();
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap must be set before initMap uses it. initPreset runs before updateEcu so that the
        // first post already carries the saved preset.
        mMap = googleMap;
        initMap();
        initPreset();
        updateEcu();
    }

    /**
     * If the user did or did not allow or deny our location perms request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST: {
                // An empty result array or a denial leaves the map without a pin and never starts
                // the position loop.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initPosition();
                }
                break;
            }
        }
    }

    /**
     * init map
     */
    public void initMap() {
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        initPosition();
    }

    /**
     * init position
     */
    public void initPosition() {
        try {
            // Without permission this only asks for it. A granted result calls back into
            // initPosition, which then takes the else branch.
            if (ActivityCompat.checkSelfPermission(this, mPermission)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{mPermission},
                        LOCATION_PERMISSION_REQUEST);
            } else {
                // The pin starts at 0,0 and is moved by updatePosition once a fix differs from
                // myLat and myLng.
                pin = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(0, 0))
                        .title("My Location")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN)));

                updatePosition();
            }
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "could not initPosition", e);
            }
        }
    }

    /**
     * update position
     */
    public void updatePosition() {
        try {
            if (gps.canGetLocation()) {

                // lat lng
                double newLat = gps.getNewLat();
                double newLng = gps.getNewLng();
                // Unchanged coordinates skip the pin and camera work, but the loop still reposts
                // below.
                if (myLat != newLat || myLng != newLng) {

                    // repin
                    pin.setPosition(new LatLng(newLat, newLng));

                    // move camera
                    float[] results = new float[1];
                    // Distance in metres from the new fix back to the previously applied one.
                    android.location.Location.distanceBetween(newLat, newLng, myLat, myLng, results);
                    // The first fix after start is compared with 0,0, normally far more than 2 km
                    // away, so the camera jumps there at zoom 16. After that it only recentres
                    // when a fix jumps more than 2 km, and otherwise leaves the user's panning
                    // alone.
                    if (results[0] > 2000) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newLat, newLng), 16));
                    }

                    // udpate tracker
                    myLat = newLat;
                    myLng = newLng;
                }
            }

            // repeat
            final Handler handler = new Handler();
            // The repost is inside the try, so an exception earlier in this call, such as a
            // missing pin, ends the position loop for good.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pageOpen) {
                        updatePosition();
                    }
                }
            }, 1000);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "could not updatePosition", e);
            }
        }
    }

    /**
     * init preset
     */
    public void initPreset() {
        try {
            // get shard prefs
            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String[] presetArr = new String[]{
                    prefs.getString("preset0", ""),
                    prefs.getString("preset1", ""),
                    prefs.getString("preset2", "")
            };

            // A stored pointer outside 0 to 2 throws on the next line inside the try, leaving
            // targetValue and the readout unchanged.
            int presetPointer = prefs.getInt("presetPointer", 0);
            // An empty slot leaves targetValue and the readout as they were. A non-numeric string
            // makes parseFloat throw, and that is swallowed the same way.
            if (presetArr[presetPointer].length() > 0) {

                // set target
                targetValue = Float.parseFloat(presetArr[presetPointer]);

                // set text
                TextView targetReadout = findViewById(R.id.textView8);
                targetReadout.setText(presetArr[presetPointer]);
            }

        } catch (Exception e) {
            if (logging) {
                Log.d("console", "could not initPreset", e);
            }
        }
    }

    /**
     * next preset
     */
    public void nextPreset() {
        try {
            // get shard prefs
            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String[] presetArr = new String[]{
                    prefs.getString("preset0", ""),
                    prefs.getString("preset1", ""),
                    prefs.getString("preset2", "")
            };

            int presetPointer = prefs.getInt("presetPointer", 0);

            // Each branch steps to the next slot in the cycle 0, 1, 2, 0 only if that slot holds
            // text, and it never skips over an empty one. For example, with slots "10", "", "5"
            // and pointer 0, slot 1 is empty, so the pointer stays at 0 and slot 2 cannot be
            // reached by pressing.
            boolean fault = true; // assume the next preset is not set
            if (presetPointer == 0) {
                if (presetArr[1].length() > 0) {
                    presetPointer = 1;
                    fault = false;
                }
            } else if (presetPointer == 1) {
                if (presetArr[2].length() > 0) {
                    presetPointer = 2;
                    fault = false;
                }
            } else if (presetPointer == 2) {
                if (presetArr[0].length() > 0) {
                    presetPointer = 0;
                    fault = false;
                }
            }

            // update values if the next preset is set
            if (!fault) {

                // set target
                targetValue = Float.parseFloat(presetArr[presetPointer]);

                // set text
                TextView targetReadout = findViewById(R.id.textView8);
                targetReadout.setText(presetArr[presetPointer]);
            }


            // The pointer is written back even when it did not move. If parseFloat threw above,
            // this is skipped and the old pointer stays.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("presetPointer", presetPointer);
            editor.apply();

        } catch (Exception e) {
            if (logging) {
                Log.d("console", "could not nextPreset", e);
            }
        }
    }

    /**
     * periodically send the target rate to the ecu
     */
    void updateEcu() {
        try {
            // A new client is built on every tick.
            OkHttpClient client = new OkHttpClient();

            // The endpoint is read fresh each tick, so a changed setting takes effect on the next
            // post.
            String postUrl = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ecuAddress", "http://192.168.50.50");
            // For example, a target of 12.5 becomes the body {"targetRate":"12.5"}, with the value
            // as a JSON string rather than a number.
            String txTargetVal = Float.toString(targetValue);

            // build json
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("targetRate", txTargetVal);
            String jsonString = jsonObject.toString();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonString);

            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();

            // enqueue returns at once and the callbacks run off the UI thread. Because the loop
            // reposts every second regardless of replies, calls can overlap.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // cancel the call
                    call.cancel();
                    // comsOnline only flips on a change, so the icon task runs once per transition
                    // rather than every second.
                    if (comsOnline) {
                        comsOnline = false;
                        new updateUi().execute();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any response received, whatever its HTTP status, counts as online.
                    response.close();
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

        // repeat
        final Handler handler = new Handler();
        // The repost sits outside the try, so a failure while building the request still keeps the
        // posting loop alive.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pageOpen) {
                    updateEcu();
                }
            }
        }, 1000);    }

    /**
     * task to update icons
     */
    private class updateUi extends AsyncTask<Void, Void, Void> {

        /**
         * There is no background work. The task exists only so that onPostExecute redraws the icon
         * on the UI thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        // views may only be touched on the ui thread
        @Override
        protected void onPostExecute(Void result) {
            try {

                // Reads comsOnline at draw time, so the icon shows the latest state even if it
                // changed again after the task was queued.
                ImageView connection =  findViewById(R.id.imageView6);
                if (comsOnline) {
                    connection.setImageResource(R.drawable.resized_tick);
                } else {
                    connection.setImageResource(R.drawable.resized_cross);
                }

            } catch(Exception e) {}
        }
    }
}
