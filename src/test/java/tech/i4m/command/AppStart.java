/*
 * Runs the app by hand rather than as an assertion test. Each entry of the taps property is
 * handled against the screen on top of a stack. The entry either types into a field found by its
 * hint, feeds a GPS fix, or taps a view found by its text. After each tap or fix, the clock runs
 * and the new top screen is printed. Taps that start an activity push it, and taps that finish the
 * current one pop it.
 */
package tech.i4m.command;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: both stand-ins on 127.0.0.1 with the address
 * settings pointed at them, then MainActivity as the launcher starts it, printing what the screen
 * shows. -Dtaps="Maps,Maps,Login" taps the buttons (or list rows) with those words in turn,
 * "Hint=text" types into the field with that hint, and "gps=LAT:LNG" gives a GPS fix, printing
 * each screen. Not run with the tests: mvn -q test -Dtest=AppStart -Dtaps=...
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void start() throws Exception {
        System.out.println("ECU stand-in on 127.0.0.1:" + run.ecu.port() + ", maps service stand-in on 127.0.0.1:" + run.maps.port());
        // Granted before MainActivity starts, so any work screen that builds a GPSTracker can
        // listen at once and gps= steps reach it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The top of this stack is the screen that the next step acts on.
        Deque<Activity> screens = new ArrayDeque<>();
        screens.push(AppRun.launch(MainActivity.class));
        show(screens.peek());
        // With no taps property the split yields one empty string, which the blank check below
        // skips.
        for (String step : System.getProperty("taps", "").split(",")) {
            if (step.isBlank()) {
                continue;
            }
            Activity screen = screens.peek();
            if (step.startsWith("gps=")) {
                System.out.println("> gps " + step.substring(4));
                // "gps=52.0:-1.0" gives latitude 52.0 and longitude -1.0.
                String[] fix = step.substring(4).split(":");
                AppRun.fix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
            } else if (step.contains("=")) {
                // A limit of 2 keeps any further "=" inside the typed text, so "Hint=a=b" types
                // "a=b".
                String[] field = step.split("=", 2);
                ((EditText) find(screen.findViewById(android.R.id.content), field[0])).setText(field[1]);
                // Typing neither waits nor prints, so several fields can be filled before the tap
                // that submits them.
                continue;
            } else {
                System.out.println("> tap " + step);
                View view = find(screen.findViewById(android.R.id.content), step);
                // A row of a list only reacts through the list's item click, so a matched row is
                // clicked by its position rather than by performClick.
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // The finished screen is popped before any started one is pushed. When a screen
                // opens another and finishes itself, the new screen then sits on the one below.
                if (screen.isFinishing()) {
                    screens.pop();
                }
                if (started != null) {
                    screens.push(Robolectric.buildActivity(
                            Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                            .setup().get());
                }
            }
            for (int i = 0; i < 3; i++) { // replies come in, the loops tick
                AppRun.oneSecond();
                Thread.sleep(300);
            }
            show(screens.peek());
        }
    }

    /**
     * Searches depth first and returns the first match, or null when none matches. An EditText
     * matches by its hint only, any other TextView by its text.
     */
    private static View find(View view, String words) {
        if (view instanceof EditText ? words.equals(String.valueOf(((EditText) view).getHint()))
                : view instanceof TextView && ((TextView) view).getText().toString().equals(words)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), words);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        System.out.print(AppRun.screen(screen));
    }
}
