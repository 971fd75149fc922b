package tech.i4m.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6 and 7: downloading the user's maps and choosing the active one. */
@RunWith(RobolectricTestRunner.class)
public class MapsScreenTest {

    @Rule
    public final AppRun run = new AppRun();

    /**
     * The adapter items are the row strings as the user sees them.
     */
    private static List<String> rows(MapsScreen maps) {
        ListAdapter adapter = ((ListView) maps.findViewById(R.id.MapsListView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    /**
     * The shown rows are the exact list expected once the reply is handled; the first also names
     * the wait in a timeout message.
     */
    private static void download(MapsScreen maps, String... shown) throws InterruptedException {
        maps.findViewById(R.id.button3).performClick();
        List<String> clicked = rows(maps);
        long end = System.currentTimeMillis() + 1000; // the replies come in on other threads meanwhile
        // The loop exits early if the rows change off the main thread, and the assert below then
        // fails.
        while (rows(maps).equals(clicked) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("the list changes on the main thread alone", clicked, rows(maps));
        // waitFor idles the main looper, which is where the screen applies the reply.
        AppRun.waitFor(shown[0], () -> rows(maps).equals(List.of(shown)));
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    @Test
    public void downloadListsTheUsersMapsAndATapMakesTheActiveMap() throws Exception {
        MainActivity main = AppRun.launch(MainActivity.class);
        // The maps screen is reached through the choose screen, as a user would.
        MapsScreen maps = AppRun.tap(AppRun.tap(main, R.id.button2, ChooseScreen.class), R.id.button2, MapsScreen.class);
        LoginScreen login = AppRun.tap(maps, R.id.button2, LoginScreen.class);
        ((EditText) login.findViewById(R.id.editText)).setText("farmer");
        ((EditText) login.findViewById(R.id.editText2)).setText("harvest");
        // The login button stores the user and password that the download below sends.
        login.findViewById(R.id.button).performClick();

        download(maps, "Hill Farm        Top Field        Seed        RATE",
                "Hill Farm        Low Field        Fertiliser        RATE");
        // showingMaps goes true once the list holds maps rather than a message, and only then do
        // row taps choose a map.
        AppRun.waitFor("the list to take taps", () -> maps.showingMaps);
        assertTrue(file("mapsfile").exists());

        ((ListView) maps.findViewById(R.id.MapsListView)).performItemClick(null, 1, 1);
        AppRun.waitFor("activeMap", () -> file("activeMap").exists());
        JSONObject active = new JSONObject(Files.readString(file("activeMap").toPath()));
        assertEquals(80, active.getJSONArray("features").getJSONObject(0)
                .getJSONObject("properties").getInt("RATE"));

        // A new instance loads the saved mapsfile without downloading, so its rows match the
        // earlier list.
        MapsScreen reopened = AppRun.launch(MapsScreen.class);
        AppRun.waitFor("the saved maps", () -> rows(reopened).equals(rows(maps)));
    }

    @Test
    public void downloadSaysWhatWentWrong() throws Exception {
        MapsScreen maps = AppRun.launch(MapsScreen.class);
        // Before any download or saved file the list holds one guidance row.
        AppRun.waitFor("no maps yet", () -> rows(maps).equals(List.of("No maps found, please login then download")));

        // With no user in the prefs the screen asks for details instead of succeeding.
        download(maps, "Please enter User details");

        AppRun.prefs().edit().putString("user", "farmer").putString("pass", "wrong").commit();
        // A wrong password gives an empty download, shown as a message and two indented hint rows.
        download(maps, "The download is empty", "        • Please check your user details",
                "        • Also check your maps online");
        assertFalse(file("mapsfile").exists());

        run.maps.stop();
        download(maps, "No reply, please check your internet connection");
    }
}
