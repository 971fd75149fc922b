/*
 * Shows the about page, and its one button finishes the activity so the user returns to whichever
 * screen opened it.
 */
package tech.i4m.command;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class AboutScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_screen);

        Button homeBtn = findViewById(R.id.button);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();  //go to previous activity
            }
        });
    }
}
