package tech.i4m.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import ecu.EcuServer;
import mapsservice.MapsService;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the start share: a rule that runs both stand-ins, with the app's address
 * settings pointed at them, and a user's taps on the screens as the host runs them.
 */
final class AppRun extends ExternalResource {

    EcuServer ecu;
    MapsService maps;

    @Override
    protected void before() throws IOException {
        ecu = new EcuServer(0);
        maps = new MapsService(0, Path.of("stubs/servers/mapsservice/maps.tsv"));
        prefs().edit()
                .putString("ecuAddress", "http://127.0.0.1:" + ecu.port())
                .putString("mapsAddress", "http://127.0.0.1:" + maps.port())
                .commit();
    }

    @Override
    protected void after() {
        ecu.stop();
        maps.stop();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** Launches the screen as the host does. */
    static <T extends Activity> T launch(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Taps the view, checks that it starts that screen, and opens it as the host would. */
    static <T extends Activity> T tap(Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The text that the screen shows, a line a view. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        addText(activity.findViewById(android.R.id.content), text);
        return text.toString();
    }

    private static void addText(View view, StringBuilder text) {
        if (view instanceof WebView) {
            text.append("page ").append(((WebView) view).getUrl()).append('\n');
        } else if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Runs the main thread, as the device would meanwhile, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The map stand-in that the screen draws on. */
    static GoogleMap mapOf(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The drawable that the connection icon shows. */
    static int icon(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.imageView6)).getDrawable()).getCreatedFromResId();
    }

    /** Lets one second of the app's clock pass. */
    static void oneSecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A GPS fix, as the device's LocationManager gives it. */
    static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
