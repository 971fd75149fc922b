/*
 * Lets the user choose between working from downloaded maps and working from presets. Each choice
 * stores the pick as the boolean "usingPresets" in the shared "prefs" store, opens the matching
 * screen and closes this one. The first button only closes it. MainActivity reads the same flag to
 * choose between WorkScreenPreset and WorkScreenMap.
 */
package tech.i4m.command;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class ChooseScreen extends AppCompatActivity {
    /**
     * Debug switch; while it is false, a failure in setPresets is swallowed without any log line.
     */
    private static boolean logging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_screen);

        Button homeBtn = findViewById(R.id.button);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();  //go to previous activity
            }
        });

        Button mapsBtn = findViewById(R.id.button2);
        mapsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // False selects map mode. MainActivity treats a missing flag as true, so presets
                // stay the mode until this button has been used once.
                setPresets(false);

                Intent startIntent = new Intent(getApplicationContext(), MapsScreen.class);
                startActivity(startIntent);
                // Finishing here means back from MapsScreen skips this chooser and returns to the
                // screen that opened it.
                finish();
            }
        });

        Button presetBtn = findViewById(R.id.button3);
        presetBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                setPresets(true);

                Intent startIntent = new Intent(getApplicationContext(), PresetScreen.class);
                startActivity(startIntent);
                finish();
            }
        });
    }

    /**
     * apply() queues the disk write but updates the in-memory preferences at once, so the next
     * screen in the same process already reads the new value.
     */
    void setPresets(boolean state){
        try {
            SharedPreferences sharedPref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("usingPresets", state);
            editor.apply();
        } catch (Exception e) {
            if(logging){ Log.d("console", "could not setPresets", e); }
        }
    }
}
