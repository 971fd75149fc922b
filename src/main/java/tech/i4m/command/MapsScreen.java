/*
 * Downloads the user's list of maps, caches it in the private file "mapsfile" and shows one row
 * per map. Tapping a row copies that map's GeoJSON into the private file "activeMap". A download
 * runs getToken, getPayload, saveMapsFile and readMapsFile in that order, with OkHttp callbacks
 * chaining the two network posts off the UI thread. Every list change returns to the UI thread
 * through runOnUiThread or onPostExecute before refreshListView tells the adapter. All steps share
 * listItems, which backs the adapter. showingMaps records whether the list holds real map rows,
 * and taps act only then.
 */
package tech.i4m.command;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsScreen extends AppCompatActivity {

    /**
     * Debug switch; while it is false, caught failures leave no log line.
     */
    private static boolean logging = false;
    /**
     * Static so that the static refreshListView can reach it; each onCreate replaces it with an
     * adapter over that instance's listItems.
     */
    static ArrayAdapter<String> adapter;
    /**
     * The adapter keeps this exact list, so every step clears and refills it in place instead of
     * replacing it.
     */
    List<String> listItems = new ArrayList<>();
    /**
     * Copied from prefs when download is pressed, then sent by getPayload.
     */
    String savedUser = "";
    String savedPass = "";
    /**
     * Becomes true only after readMapsFile parses the file. Status rows such as "Downloading..."
     * set it false, so their positions are never used as map indexes.
     */
    boolean showingMaps = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_screen);

        Button homeBtn = findViewById(R.id.button); //maps page home button
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();        //go to previous activity
            }
        });

        Button loginScreenBtn = findViewById(R.id.button2); //maps page login button
        loginScreenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final Intent startIntent = new Intent(getApplicationContext(), LoginScreen.class);
                startActivity(startIntent);

                // startActivity returns at once, so this reload runs as soon as LoginScreen opens,
                // not after login. It rereads the cached file only when no maps are shown.
                if (!showingMaps) {
                    new readMapsFile().execute();
                }
            }
        });

        Button downloadBtn = findViewById(R.id.button3); //maps page download button
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences sharedPref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                savedUser = sharedPref.getString("user", "");
                savedPass = sharedPref.getString("pass", "");
                // Cleared first so that taps on the status rows shown during the download do not
                // select a map.
                showingMaps = false;

                // An empty name or password, including after logout, stops the download before any
                // request is sent.
                if(savedUser.equals("") || savedPass.equals("")){
                    listItems.clear();
                    listItems.add("Please enter User details"); //shown by click
                    new refreshListView().execute();
                } else {
                    listItems.clear();
                    listItems.add("Downloading..."); //shown by click
                    new refreshListView().execute();
                    // Starts the asynchronous chain and returns at once; the later steps update
                    // the list themselves.
                    getToken();
                }
            }
        });

        // Must run before readMapsFile, whose onPostExecute notifies the adapter created here.
        initListView();
        new readMapsFile().execute();
    }

    void initListView() {
        try {
            listItems.add("Looking for Maps..."); //shown on app start
            ListView listView = findViewById(R.id.MapsListView);
            adapter = new ArrayAdapter<>(this, R.layout.listview_row_style, listItems);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (showingMaps) {
                        // The row position is used as the JSON array index. This holds because
                        // readMapsFile adds one row per array element, in order; tapping the third
                        // row picks element 2.
                        new setActiveMap().execute(position);
                    }
                }
            });
        } catch(Exception e) {
            if(logging){ Log.d("console", "could not initListView", e); }
        }
    }

    /**
     * First download step. Posts a client-credentials form to mapsAddress plus "/oauth_token.php".
     * If the reply has a body, the raw text is passed to getPayload on OkHttp's callback thread.
     */
    void getToken(){
        try{
            final OkHttpClient client = new OkHttpClient();
            String postUrl = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("mapsAddress", "https://maps-service.example") + "/oauth_token.php";
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("grant_type", "client_credentials")
                    .add("client_id", "YOUR_CLIENT_ID")
                    .add("client_secret", "YOUR_CLIENT_SECRET");
            RequestBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    runOnUiThread(new Runnable() {
                        public void run() { //the list may only change on the ui thread
                            listItems.clear();
                            listItems.add("No reply, please check your internet connection");
                            new refreshListView().execute();
                        }
                    });
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    if(response.body() != null){
                        // string() consumes the body, so it can be read only once.
                        String responseToken = response.body().string();
                        // Runs on the callback thread, so getPayload changes the list only through
                        // runOnUiThread.
                        getPayload(responseToken);
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                listItems.clear();
                                listItems.add("Connected to server, but the oauth token reply is empty");
                                new refreshListView().execute();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            if(logging){ Log.d("console", "could not getToken", e); }
        }
    }

    /**
     * Second download step. Parses the token reply as JSON, takes "access_token" and posts it with
     * the saved user details and the action "getlist" to "/oauth_resource.php". Token text that is
     * not JSON or lacks that key jumps to the catch below, which reports an invalid token.
     */
    void getPayload(String responseToken) {
        try {
            JSONObject jsonToken = new JSONObject(responseToken);
            String accToken = jsonToken.getString("access_token");

            OkHttpClient client = new OkHttpClient();
            String mapsAddress = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("mapsAddress", "https://maps-service.example");
            String postUrl = mapsAddress + "/oauth_resource.php";
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token", accToken)
                    .add("username", savedUser)
                    .add("password", savedPass)
                    .add("authurl", mapsAddress + "/authusr.php")
                    .add("action", "getlist");
            RequestBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .url(postUrl)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            listItems.clear();
                            listItems.add("No reply, please check your internet connection");
                            new refreshListView().execute();
                        }
                    });
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    String payload = response.body().string();

                    // A reply counts as a map list only if the text "mdID" appears anywhere in it.
                    // Any other reply, such as an empty array for an unknown user, shows the
                    // empty-download message and leaves the cached file untouched.
                    if (payload.contains("mdID")) {
                        // Still on the callback thread; the file write happens here, and
                        // readMapsFile later brings the update back to the UI thread.
                        saveMapsFile(payload);
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                listItems.clear();
                                listItems.add("The download is empty");
                                listItems.add("        • Please check your user details");
                                listItems.add("        • Also check your maps online");
                                new refreshListView().execute();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            if(logging){ Log.d("console", "could not getPayload", e); }
            // This catch also covers failures while building the request, and it reports all of
            // them as an invalid token.
            runOnUiThread(new Runnable() {
                public void run() {
                    listItems.clear();
                    listItems.add("Connected to server, but the oauth token reply is not valid");
                    new refreshListView().execute();
                }
            });
        }
    }

    /**
     * Overwrites "mapsfile" with the raw reply, so the cache holds the last accepted download,
     * then rereads the file to rebuild the rows.
     */
    void saveMapsFile(String payload) {
        try {
            String filename = "mapsfile";
            FileOutputStream outputStream;
            outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(payload.getBytes());
            outputStream.close();

            new readMapsFile().execute();
        } catch (Exception e) {
            if(logging){ Log.d("console", "could not saveMapsFile", e); }
        }
    }

    /**
     * Runs with the tapped row position. It rereads "mapsfile", takes that element's "mdGeojson"
     * string and overwrites "activeMap" with it. Errors, including a position past the end of the
     * array, are only logged.
     */
    private class setActiveMap extends AsyncTask<Integer, Void, Void> {
        protected Void doInBackground(Integer... params) {
            try {
                FileInputStream fis = openFileInput("mapsfile");
                int stringLength = fis.available();
                byte[] buffer = new byte[stringLength];
                fis.read(buffer);
                fis.close();
                String mapsString = new String(buffer, "UTF-8");
                JSONArray jsonArray = new JSONArray(mapsString);
                int position = params[0];
                JSONObject jsonObject = jsonArray.getJSONObject(position);
                String mapGeojson = jsonObject.getString("mdGeojson");

                String filename = "activeMap";
                FileOutputStream outputStream;
                outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
                outputStream.write(mapGeojson.getBytes());
                outputStream.close();

            } catch (Exception e) {
                if (logging) {
                    Log.d("console", "could not setActiveMap", e);
                }
            }
            return null;
        }
    }

    /**
     * Parses "mapsfile" as a JSON array of display rows in the background. onPostExecute then
     * swaps those rows into listItems on the UI thread.
     */
    private class readMapsFile extends AsyncTask<Void, Void, Void> {
        List<String> found = new ArrayList<>(); //read in the background, shown on the ui thread
        boolean mapsRead = false;

        protected Void doInBackground(Void... params) {
            try {
                FileInputStream fis = openFileInput("mapsfile");
                int stringLength = fis.available();
                byte[] buffer = new byte[stringLength];
                fis.read(buffer);
                fis.close();
                String mapsString = new String(buffer, "UTF-8");
                JSONArray jsonArray = new JSONArray(mapsString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Each row joins four fields with eight spaces, for example "A        B
                    // C        D" for holding A, field B, layer C and attributes D. A missing key
                    // throws, and the whole list falls back to the message below.
                    String mapInfo = jsonObject.getString("holdingName") + "        " +
                                     jsonObject.getString("mdField") + "        " +
                                     jsonObject.getString("mdLayer") + "        " +
                                     jsonObject.getString("mdAttributes");
                    found.add(mapInfo);
                }
                mapsRead = true;
            } catch (Exception e) {
                if (logging) {
                    Log.d("console", "could not readMapsFile", e);
                }
                // Drops any rows added before the failing element, so a partly parsed file shows
                // only the message. A missing file, as on first start, also ends up here.
                found.clear();
                found.add("No maps found, please login then download");
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // Copied from mapsRead, so taps are enabled only when real map rows are shown.
            showingMaps = mapsRead;
            listItems.clear(); //before adding otherwise updating stacks
            listItems.addAll(found);
            new refreshListView().execute();
        }
    }

    private static class refreshListView extends AsyncTask<Void, Void, Void> { //static so it holds no reference to the activity
        protected Void doInBackground(Void... params) {
            return null;
        }

        /**
         * Runs on the UI thread, where the adapter must be notified. doInBackground does nothing,
         * so this task only moves the refresh to a later turn of the UI thread.
         */
        protected void onPostExecute(Void result) {
            adapter.notifyDataSetChanged();
        }
    }
}
