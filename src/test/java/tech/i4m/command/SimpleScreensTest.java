/*
 * Checks four simpler flows: the about page and its home button, and the choose screen storing
 * usingPresets and opening the matching setup screen. It also covers presets being saved, shown
 * again and posted by the work screen, and login storing the user and logout clearing it.
 */
package tech.i4m.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 5: About, choosing the work mode, presets, log in and out. */
@RunWith(RobolectricTestRunner.class)
public class SimpleScreensTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void aboutSaysWhatTheAppIsAndHomeReturns() {
        // The about page must show its description text and close on the home button.
        AboutScreen about = AppRun.tap(AppRun.launch(MainActivity.class), R.id.button4, AboutScreen.class);
        assertTrue(AppRun.screen(about).contains("sends a target application rate"));
        about.findViewById(R.id.button).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void chooseStoresTheModeAndOpensItsScreen() {
        MainActivity main = AppRun.launch(MainActivity.class);
        ChooseScreen choose = AppRun.tap(main, R.id.button2, ChooseScreen.class);
        // Choosing maps stores usingPresets false. The default of true in the check means a
        // missing key would fail it.
        AppRun.tap(choose, R.id.button2, MapsScreen.class);
        assertFalse(AppRun.prefs().getBoolean("usingPresets", true));
        // The choose screen closes itself after opening the chosen screen.
        assertTrue(choose.isFinishing());

        choose = AppRun.tap(main, R.id.button2, ChooseScreen.class);
        AppRun.tap(choose, R.id.button3, PresetScreen.class);
        // Here the default is false, so only a stored true passes.
        assertTrue(AppRun.prefs().getBoolean("usingPresets", false));

        choose = AppRun.tap(main, R.id.button2, ChooseScreen.class);
        // The choose screen's first button closes it without choosing.
        choose.findViewById(R.id.button).performClick();
        assertTrue(choose.isFinishing());
    }

    @Test
    public void presetsAreSavedShownAgainAndWorkedBy() {
        MainActivity main = AppRun.launch(MainActivity.class);
        PresetScreen presets = AppRun.tap(AppRun.tap(main, R.id.button2, ChooseScreen.class),
                R.id.button3, PresetScreen.class);
        ((EditText) presets.findViewById(R.id.editText)).setText("12.5");
        ((EditText) presets.findViewById(R.id.editText2)).setText("");
        ((EditText) presets.findViewById(R.id.editText3)).setText("30");
        presets.findViewById(R.id.button).performClick();
        assertTrue(presets.isFinishing());
        // A null default tells a missing key from one saved as an empty string.
        assertEquals("12.5", AppRun.prefs().getString("preset0", null));
        assertEquals("", AppRun.prefs().getString("preset1", null));
        assertEquals("30", AppRun.prefs().getString("preset2", null));

        // A fresh PresetScreen must load the saved values into its fields.
        presets = AppRun.launch(PresetScreen.class);
        assertEquals("30", ((EditText) presets.findViewById(R.id.editText3)).getText().toString());

        // usingPresets is still true from the choice above, so the work button opens the preset
        // work screen.
        WorkScreenPreset work = AppRun.tap(main, R.id.button, WorkScreenPreset.class);
        // One second lets the work screen's loop run and show the first preset.
        AppRun.oneSecond();
        assertEquals("12.5", ((TextView) work.findViewById(R.id.textView8)).getText().toString());
        // The home button ends the work screen so its loop stops.
        work.findViewById(R.id.button).performClick();
    }

    @Test
    public void loginSavesAndLogoutClearsTheUser() {
        MapsScreen maps = AppRun.launch(MapsScreen.class);
        LoginScreen login = AppRun.tap(maps, R.id.button2, LoginScreen.class);
        ((EditText) login.findViewById(R.id.editText)).setText("farmer");
        ((EditText) login.findViewById(R.id.editText2)).setText("harvest");
        login.findViewById(R.id.button).performClick();
        assertTrue(login.isFinishing());

        login = AppRun.tap(maps, R.id.button2, LoginScreen.class);
        assertEquals("farmer", ((EditText) login.findViewById(R.id.editText)).getText().toString());
        assertEquals("harvest", ((EditText) login.findViewById(R.id.editText2)).getText().toString());
        // The logout button must clear the stored user, so the next login screen opens empty.
        login.findViewById(R.id.button2).performClick();

        login = AppRun.tap(maps, R.id.button2, LoginScreen.class);
        assertEquals("", ((EditText) login.findViewById(R.id.editText)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.editText2)).getText().toString());
    }
}
