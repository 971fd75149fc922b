/*
 * Checks that each main menu button opens its screen. The work button picks its screen from the
 * usingPresets setting. The machine button shows the ECU address in a WebView, or hands it to a
 * browser when one handles http links.
 */
package tech.i4m.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 10: the main menu and the machine page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void menuOpensEachScreen() {
        MainActivity main = AppRun.launch(MainActivity.class);
        // The same MainActivity is tapped throughout, since tap only starts the next screen and
        // leaves the menu open.
        AppRun.tap(main, R.id.button, WorkScreenPreset.class);       // usingPresets unset
        AppRun.tap(main, R.id.button2, ChooseScreen.class);
        AppRun.tap(main, R.id.button4, AboutScreen.class);
        // commit writes synchronously, so the next tap already sees the changed mode.
        AppRun.prefs().edit().putBoolean("usingPresets", false).commit();
        AppRun.tap(main, R.id.button, WorkScreenMap.class);
        AppRun.prefs().edit().putBoolean("usingPresets", true).commit();
        AppRun.tap(main, R.id.button, WorkScreenPreset.class);
    }

    @Test
    public void machineShowsTheEcuPageInAppWithoutABrowser() {
        MainActivity main = AppRun.launch(MainActivity.class);
        MachineScreen machine = AppRun.tap(main, R.id.button3, MachineScreen.class);

        WebView page = machine.findViewById(R.id.machineWebView);
        // The address is the one AppRun stored in the prefs, so this shows the page is loaded from
        // the setting.
        assertEquals("http://127.0.0.1:" + run.ecu.port(), shadowOf(page).getLastLoadedUrl());
        machine.onBackPressed();
        assertTrue(machine.isFinishing());
    }

    @Test
    public void machineOpensTheEcuPageInTheBrowser() {
        IntentFilter browsing = new IntentFilter(Intent.ACTION_VIEW);
        browsing.addDataScheme("http");
        browsing.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering an activity for http VIEW intents makes a browser appear installed, so the
        // machine button takes the external path.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, browsing);

        MainActivity main = AppRun.launch(MainActivity.class);
        main.findViewById(R.id.button3).performClick();

        // The started intent carries the ECU address as its data.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1:" + run.ecu.port(), started.getDataString());
    }
}
