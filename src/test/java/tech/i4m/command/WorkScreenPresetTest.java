/*
 * Drives the preset work screen with three stored slots, 12.5, 20 and an empty one. It checks the
 * pin and camera following GPS fixes, and the preset posted each second with the connection icon.
 * It also checks that the preset button moves only to a set slot, that GPS starts once the
 * permission is granted, and that home stops both the loop and the GPS listener.
 */
package tech.i4m.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: working by presets. */
@RunWith(RobolectricTestRunner.class)
public class WorkScreenPresetTest {

    @Rule
    public final AppRun run = new AppRun();

    @Before
    public void setUp() throws Exception {
        // Slot 2 is stored empty, so it counts as unset.
        AppRun.prefs().edit().putString("preset0", "12.5").putString("preset1", "20").putString("preset2", "").commit();
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * usingPresets is unset here, which makes the main work button open WorkScreenPreset.
     */
    private WorkScreenPreset open() {
        return AppRun.tap(AppRun.launch(MainActivity.class), R.id.button, WorkScreenPreset.class);
    }

    private static String target(WorkScreenPreset work) {
        return ((TextView) work.findViewById(R.id.textView8)).getText().toString();
    }

    @Test
    public void pinFollowsTheFixAndThePresetIsPostedEachSecondUntilHome() throws Exception {
        // Granted before opening, so the tracker listens from creation.
        grantLocation();
        WorkScreenPreset work = open();
        GoogleMap map = AppRun.mapOf(work);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType);
        // The screen starts on slot 0.
        assertEquals("12.5", target(work));

        AppRun.fix(52.0, -1.0);
        AppRun.oneSecond();
        LatLng pin = map.markers.get(0).getPosition();
        assertEquals(52.0, pin.latitude, 0);
        assertEquals(-1.0, pin.longitude, 0);
        // The first fix moves the camera to the fix at zoom 16.
        CameraUpdate jump = map.camera;
        assertEquals(52.0, jump.target.latitude, 0);
        assertEquals(16, jump.zoom, 0);

        AppRun.fix(52.001, -1.0); // about 110 m: the pin moves, the camera stays
        AppRun.oneSecond();
        assertEquals(52.001, map.markers.get(0).getPosition().latitude, 0);
        // The same camera object means the second fix made no new camera move.
        assertSame(jump, map.camera);

        // One post on opening plus one for each of the two ticks so far.
        AppRun.waitFor("a post on opening and one each second", () -> run.ecu.targetRates.size() == 3);
        AppRun.waitFor("the tick", () -> AppRun.icon(work) == R.drawable.resized_tick);
        AppRun.oneSecond();
        AppRun.oneSecond();
        AppRun.waitFor("two more posts", () -> run.ecu.targetRates.size() == 5);
        // The fifth post is still the first preset.
        assertEquals("12.5", run.ecu.targetRates.get(4));

        // The preset button steps to slot 1, which the next post sends as "20.0".
        work.findViewById(R.id.presetBtn).performClick();
        assertEquals("20", target(work));
        AppRun.oneSecond();
        AppRun.waitFor("the next preset posted", () -> run.ecu.targetRates.contains("20.0"));

        work.findViewById(R.id.button).performClick();
        assertTrue(work.isFinishing());
        // Home must also stop the GPS, leaving no location listener registered.
        assertTrue(shadowOf(AppRun.locationManager()).getLocationUpdateListeners().isEmpty());
        int last = run.ecu.targetRates.size();
        WorkScreenPreset reopened = open(); // within the second: only the new page posts
        // Only the new screen posts: one on opening, then one for each tick.
        AppRun.waitFor("the reopened page's post", () -> run.ecu.targetRates.size() == last + 1);
        AppRun.oneSecond();
        AppRun.oneSecond();
        AppRun.waitFor("a post a second", () -> run.ecu.targetRates.size() == last + 3);
        // Extra real time lets any post from a leftover loop arrive before the exact count.
        Thread.sleep(300);
        assertEquals(last + 3, run.ecu.targetRates.size());
        // Pressing back ends the reopened screen's loop.
        reopened.onBackPressed();
    }

    @Test
    public void presetButtonStepsOnlyToASetNextSlot() {
        WorkScreenPreset work = open();
        work.findViewById(R.id.presetBtn).performClick();
        assertEquals("20", target(work));
        work.findViewById(R.id.presetBtn).performClick(); // slot 2 is empty: it stays
        assertEquals("20", target(work));
        // The current slot is stored as presetPointer, and it stays at 1 because slot 2 is empty.
        assertEquals(1, AppRun.prefs().getInt("presetPointer", -1));

        // The slot is read from the prefs on each press, so the change takes effect without
        // reopening.
        AppRun.prefs().edit().putString("preset2", "7").commit();
        work.findViewById(R.id.presetBtn).performClick();
        assertEquals("7", target(work));
        work.findViewById(R.id.presetBtn).performClick(); // wraps round to slot 0
        assertEquals("12.5", target(work));
    }

    @Test
    public void iconTurnsToTheCrossWhenTheEcuStopsAnswering() throws Exception {
        WorkScreenPreset work = open();
        AppRun.waitFor("the tick", () -> AppRun.icon(work) == R.drawable.resized_tick);
        run.ecu.stop();
        // The next tick's post fails against the stopped ECU.
        AppRun.oneSecond();
        AppRun.waitFor("the cross", () -> AppRun.icon(work) == R.drawable.resized_cross);
        work.onBackPressed();
        assertTrue(work.isFinishing());
    }

    @Test
    public void gpsStartsOnceThePermissionIsGranted() {
        // Without the permission the tracker does not listen, so no pin appears.
        WorkScreenPreset work = open();
        GoogleMap map = AppRun.mapOf(work);
        assertTrue(map.markers.isEmpty());

        grantLocation();
        // The grant reaches the screen as a permission result. The next location check starts the
        // listener, and the fix below then places the pin.
        work.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.fix(52.0, -1.0);
        AppRun.oneSecond();
        assertEquals(52.0, map.markers.get(0).getPosition().latitude, 0);
    }
}
