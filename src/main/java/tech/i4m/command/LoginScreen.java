/*
 * Keeps one user name and password for the maps download in the shared "prefs" store. On open,
 * showUser fills the two text fields from the stored values. The login button copies the fields
 * back into the store, the logout button blanks both entries, and each then closes the screen.
 * MapsScreen reads the same "user" and "pass" keys and will not download while either is empty, so
 * logging out stops downloads until new details are saved.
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

public class LoginScreen extends AppCompatActivity {
    /**
     * Debug switch; while it is false, failures in the three helpers are swallowed silently.
     */
    private static boolean logging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);

        Button loginBtn = findViewById(R.id.button); //login page login button
        loginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saved before finish, while the text fields are still attached and readable.
                saveUser();
                finish();        //go to previous activity
            }
        });

        Button logoutBtn = findViewById(R.id.button2); //login page logout button
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeUser();
                finish();        //go to previous activity
            }
        });

        // On first use both keys are missing, so both fields are filled with empty strings.
        showUser();
    }

    /**
     * Stores whatever is typed, including empty text; MapsScreen treats an empty name or password
     * the same as having no user.
     */
    void saveUser(){
        try {
            EditText userField = findViewById(R.id.editText);
            EditText passField = findViewById(R.id.editText2);
            String userString = userField.getText().toString();
            String passString = passField.getText().toString();

            SharedPreferences sharedPref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("user", userString);
            editor.putString("pass", passString);
            editor.apply();
        } catch (Exception e) {
            if(logging){ Log.d("console", "could not saveUser", e); }
        }
    }

    void showUser(){
        try {
            SharedPreferences sharedPref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String savedUser = sharedPref.getString("user", "");
            String savedPass = sharedPref.getString("pass", "");

            EditText userField = findViewById(R.id.editText);
            userField.setText(savedUser);
            EditText passField = findViewById(R.id.editText2);
            passField.setText(savedPass);
        } catch (Exception e) {
            if(logging){ Log.d("console", "could not showUser", e); }
        }
    }

    /**
     * Writes empty strings rather than removing the keys, which reads the same as never logged in,
     * because showUser and MapsScreen both default to empty.
     */
    void removeUser(){
        try {
            SharedPreferences sharedPref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("user", "");
            editor.putString("pass", "");
            editor.apply();
        } catch (Exception e) {
            if(logging){ Log.d("console", "could not removeUser", e); }
        }
    }
}
