/*
 * Edits the three preset target rates. On creation the fields are filled from the "prefs" store,
 * and the save button writes all three back before the screen closes. The index of a field in
 * FIELDS is the digit in its key, so reordering the array moves rates between slots.
 */
package tech.i4m.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Takes up to three target rates, stored as text in preset0, preset1 and preset2, which
 * WorkScreenPreset reads. An empty field is stored as "", meaning unset.
 */
public class PresetScreen extends AppCompatActivity {
    private static boolean logging = false;
    /**
     * The position in this array gives the key suffix: editText is preset0, editText2 is preset1
     * and editText3 is preset2.
     */
    private static final int[] FIELDS = {R.id.editText, R.id.editText2, R.id.editText3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preset_screen);

        Button saveBtn = findViewById(R.id.button); //preset page save button
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving runs before finish so the values are queued to the store while the views
                // still exist.
                savePresets();
                finish();        //go to previous activity
            }
        });

        // Runs after setContentView, since showPresets looks up the fields in the inflated layout.
        showPresets();
    }

    void savePresets(){
        try {
            SharedPreferences sharedPref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            for (int i = 0; i < FIELDS.length; i++) {
                EditText field = findViewById(FIELDS[i]);
                editor.putString("preset" + i, field.getText().toString());
            }
            // apply writes in the background but updates the in-memory prefs at once, so a screen
            // opened next reads the new values.
            editor.apply();
        } catch (Exception e) {
            if(logging){ Log.d("console", "could not savePresets", e); }
        }
    }

    void showPresets(){
        try {
            SharedPreferences sharedPref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            for (int i = 0; i < FIELDS.length; i++) {
                EditText field = findViewById(FIELDS[i]);
                // A key never saved shows as an empty field, the same as a slot saved empty.
                field.setText(sharedPref.getString("preset" + i, ""));
            }
        } catch (Exception e) {
            if(logging){ Log.d("console", "could not showPresets", e); }
        }
    }
}
