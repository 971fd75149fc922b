/*
 * Home menu that routes the user to the other screens. The work button reads the "usingPresets"
 * flag written by ChooseScreen and opens either the preset or the map work screen. The maps button
 * opens ChooseScreen. The machine button tries an external viewer for the stored machine address
 * and falls back to the in-app MachineScreen. Nothing here calls finish, so back from any of these
 * screens returns to this menu.
 */
package tech.i4m.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button workScreenBtn = findViewById(R.id.button);
        workScreenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A missing flag defaults to true, so the preset work screen opens until
                // ChooseScreen has stored a choice.
                boolean usingPresets = getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("usingPresets", true);

                if(usingPresets){
                    Intent startIntent = new Intent(getApplicationContext(), WorkScreenPreset.class);
                    startActivity(startIntent);
                } else {
                    Intent startIntent = new Intent(getApplicationContext(), WorkScreenMap.class);
                    startActivity(startIntent);
                }
            }
        });

        Button mapsScreenBtn = findViewById(R.id.button2);
        mapsScreenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), ChooseScreen.class);
                startActivity(startIntent);
            }
        });

        Button machineScreenBtn = findViewById(R.id.button3);
        machineScreenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Uses the same key and default as MachineScreen, so both paths open the same
                // page.
                Uri webpage = Uri.parse(getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ecuAddress", "http://192.168.50.50"));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                // resolveActivity returns null when no installed app handles the view intent.
                // Starting the intent anyway would throw ActivityNotFoundException, so the in-app
                // WebView is used instead.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    startActivity(new Intent(getApplicationContext(), MachineScreen.class));
                }
            }
        });

        Button aboutScreenBtn = findViewById(R.id.button4);
        aboutScreenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), AboutScreen.class);
                startActivity(startIntent);
            }
        });
    }
}
