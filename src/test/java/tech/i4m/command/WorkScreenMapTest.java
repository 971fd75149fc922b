package tech.i4m.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 9: working by the active map, the Top Field of the stand-in's sample data: a rate 100 zone
 * with a hole, a rate 150 zone inside it, and a rate 125.5 zone of two parts beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkScreenMapTest {

    @Rule
    public final AppRun run = new AppRun();

    private WorkScreenMap work;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        // Granted before the screen opens, so its GPSTracker listens from the start and fixes
        // reach it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String line : Files.readAllLines(Path.of("stubs/servers/mapsservice/maps.tsv"))) {
            // Lines are tab separated. The map body is the text after the last tab, and it is
            // copied unchanged into activeMap.
            if (line.startsWith("map\tfarmer\t101\t")) {
                Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "activeMap").toPath(),
                        line.substring(line.lastIndexOf('\t') + 1));
            }
        }
        // False makes the main work button open WorkScreenMap.
        AppRun.prefs().edit().putBoolean("usingPresets", false).commit();
        work = AppRun.tap(AppRun.launch(MainActivity.class), R.id.button, WorkScreenMap.class);
        // mapOf idles the looper so the map is ready and the zones are drawn before the tests read
        // it.
        map = AppRun.mapOf(work);
    }

    @After
    public void tearDown() {
        work.onBackPressed();
    }

    /**
     * The fix updates the position, and the one-second tick makes the screen look up the rate and
     * show it.
     */
    private String rateAt(double lat, double lng) {
        AppRun.fix(lat, lng);
        AppRun.oneSecond();
        return text(R.id.textView8);
    }

    private String text(int id) {
        return ((TextView) work.findViewById(id)).getText().toString();
    }

    @Test
    public void zonesAreDrawnAndTheRateAtTheFixIsPostedEachSecond() throws Exception {
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType);
        // These two views show the smallest and largest zone rates, 100 and 150.
        assertEquals("100", text(R.id.textView9));
        assertEquals("150", text(R.id.textView10));
        List<Integer> colours = new ArrayList<>();
        for (PolygonOptions zone : map.polygons) {
            colours.add(zone.getFillColor());
        }
        // smallest first; red for the minimum, green for the maximum, yellowish just above the middle
        assertEquals(List.of(0xB000FF00, 0xB0F9FF00, 0xB0F9FF00, 0xB0FF0000), colours);
        // The last polygon is the red 100 zone. Its one hole has five points, as its ring is
        // drawn.
        assertEquals(1, map.polygons.get(3).getHoles().size());
        assertEquals(5, map.polygons.get(3).getHoles().get(0).size());
        // The bounds enclose every zone: latitudes 52.0 to 52.014 and longitudes -1.01 to -1.0.
        LatLngBounds bounds = map.camera.bounds;
        assertEquals(52.0, bounds.southwest.latitude, 1e-9);
        assertEquals(-1.01, bounds.southwest.longitude, 1e-9);
        assertEquals(52.014, bounds.northeast.latitude, 1e-9);
        assertEquals(-1.0, bounds.northeast.longitude, 1e-9);

        assertEquals("150", rateAt(52.007, -1.003));
        // The marker is placed at the latest fix.
        assertEquals(52.007, map.markers.get(0).getPosition().latitude, 0);
        // Two posts: one when the screen opened and one from the tick in rateAt.
        AppRun.waitFor("a post on opening and one a second", () -> run.ecu.targetRates.size() == 2);
        // The ECU receives the rate as a double, so 150 arrives as "150.0".
        assertTrue(run.ecu.targetRates.contains("150.0"));
        // The tick icon appears once a post succeeds.
        AppRun.waitFor("the tick", () -> AppRun.icon(work) == R.drawable.resized_tick);
        AppRun.oneSecond();
        AppRun.waitFor("one more post", () -> run.ecu.targetRates.size() == 3);

        // views are touched on the main thread alone: the icon changes only once it runs
        run.ecu.stop();
        // This tap starts a post that fails because the ECU is stopped.
        map.onMapClickListener.onMapClick(new LatLng(52.007, -1.003));
        Thread.sleep(300);
        // After 300 ms without idling the main looper, the icon must still show the tick.
        assertEquals(R.drawable.resized_tick, AppRun.icon(work));
        // waitFor idles the looper, letting the failure set the cross.
        AppRun.waitFor("the cross", () -> AppRun.icon(work) == R.drawable.resized_cross);
    }

    @Test
    public void theRateIsTheSmallestZoneHoldingThePositionAndZeroInAHoleOrOutside() {
        assertEquals("150", rateAt(52.007, -1.003));   // inside the 150 zone, which lies in the 100 zone
        // Inside the 100 zone but outside both its hole and the 150 zone.
        assertEquals("100", rateAt(52.001, -1.001));
        assertEquals("0", rateAt(52.003, -1.007));     // in the 100 zone's hole
        assertEquals("125.5", rateAt(52.013, -1.003)); // the second part of the 125.5 zone
        // Outside every zone, so the rate is 0.
        assertEquals("0", rateAt(52.05, -1.05));
    }

    @Test
    public void aTapStandsInForTheGpsForOneCycle() throws Exception {
        assertEquals("150", rateAt(52.007, -1.003));
        // A tap sets the rate at once, with no tick needed.
        map.onMapClickListener.onMapClick(new LatLng(52.001, -1.001));
        assertEquals("100", text(R.id.textView8));
        AppRun.waitFor("100 posted", () -> run.ecu.targetRates.contains("100.0"));
        AppRun.oneSecond();
        // The tapped position still holds for the next cycle even though the last fix is in the
        // 150 zone.
        assertEquals("100", text(R.id.textView8));
        AppRun.oneSecond();
        // The cycle after that uses the GPS fix again.
        assertEquals("150", text(R.id.textView8));

        // without the location permission there is no pin, and a tap still sets the rate
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The old screen is closed first, so only the new one's loop runs.
        work.onBackPressed();
        work = AppRun.launch(WorkScreenMap.class);
        map = AppRun.mapOf(work);
        map.onMapClickListener.onMapClick(new LatLng(52.013, -1.003));
        // No pin without a fix, yet the tapped position still gives 125.5 and is posted.
        assertTrue(map.markers.isEmpty());
        assertEquals("125.5", text(R.id.textView8));
        AppRun.waitFor("125.5 posted", () -> run.ecu.targetRates.contains("125.5"));
    }

    @Test
    public void reopeningWithinASecondLeavesOneLoop() throws Exception {
        AppRun.waitFor("the post on opening", () -> run.ecu.targetRates.size() == 1);
        // The home button closes the screen less than a second after opening.
        work.findViewById(R.id.button).performClick();
        work = AppRun.launch(WorkScreenMap.class);
        AppRun.waitFor("the reopened screen's post", () -> run.ecu.targetRates.size() == 2);
        AppRun.oneSecond();
        AppRun.oneSecond();
        // The reopened screen's own post plus two ticks make four. A loop left over from the first
        // screen would add more.
        AppRun.waitFor("a post a second", () -> run.ecu.targetRates.size() == 4);
        // Extra real time lets any stray post arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(4, run.ecu.targetRates.size());
    }
}
