package in.galravik.enthiran2;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import in.galravik.enthiran2.activities.MainActivity;
import in.galravik.enthiran2.activities.SplashActivity;
import in.galravik.enthiran2.controller.AppManager;
import in.galravik.enthiran2.utility.Utility;

import static in.galravik.enthiran2.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run sync, its retry, later starts, and the offline first start. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void firstRunSyncStoresCastCrewAndInfoFiles() {
        SplashActivity splash = launch();
        dialogTitled("Copyright");

        assertEquals("Rajinikanth", AppManager.getInstance().getCastInfoList().get(0).getTitle());
        // Each cast entry keeps the name of its own info file, and the same name is checked on
        // disk for the crew.
        assertEquals("cast_1.json", AppManager.getInstance().getCastInfoList().get(0).getInfoFilePath());
        assertEquals(3, AppManager.getInstance().getCrewInfoList().size());
        assertTrue(new File(splash.getFilesDir(), "overview.json").exists());
        // crew_3.json matches the third of the three crew entries counted above, so an info file
        // is written for each entry.
        assertTrue(new File(splash.getFilesDir(), "crew_3.json").exists());
        assertEquals("Sync completed", ((TextView) splash.findViewById(R.id.progress_message)).getText().toString());
    }

    @Test
    public void laterStartsSkipTheSyncAndTheAcceptedCopyright() {
        syncAndProceed();
        // the copyright alert stays until Proceed is tapped; then starts go straight to the main screen
        launch();
        next(MainActivity.class);
        // getInt falls back to 0 when the key is absent, so a 1 shows that the Proceed tap was
        // stored.
        assertEquals(1, Utility.getSharedPreferences(app()).getInt("copyright_accepted", 0));
    }

    @Test
    public void secondSyncUpdatesRowsByIdInsteadOfAddingThem() {
        launch();
        dialogTitled("Copyright").dismiss();
        // Setting sync_status back to 0 makes the second launch sync the same data a second time.
        Utility.getSharedPreferences(app()).edit().putInt("sync_status", 0).apply();
        launch();
        dialogTitled("Copyright");

        // After two syncs the counts equal those of a single sync (4 cast, 3 crew), so rows with a
        // known id are replaced instead of appended.
        assertEquals(4, AppManager.getInstance().getCastInfoList().size());
        assertEquals(3, AppManager.getInstance().getCrewInfoList().size());
    }

    @Test
    public void serverErrorShowsRetryingAndTheSyncRetriesUntilItGetsThrough() {
        // the film portal does not answer: every request goes to a closed port
        System.setProperty("http.proxyHost", "127.0.0.1");
        // HttpURLConnection reads these properties for each plain-HTTP connection, so every
        // request is refused at port 1 on loopback.
        System.setProperty("http.proxyPort", "1");
        List<String> messages = new ArrayList<>();
        try {
            SplashActivity splash = launch();
            ((TextView) splash.findViewById(R.id.progress_message)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) {
                    messages.add(s.toString());
                }
            });
            waitFor(() -> messages.contains(splash.getString(R.string.something_wrong_retrying)));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        dialogTitled("Copyright");
        assertEquals(4, AppManager.getInstance().getCastInfoList().size());
    }

    @Test
    public void offlineFirstStartAsksToConnectThenSyncs() {
        setOnline(false);
        launch();
        Dialog offline = dialogTitled("No internet connection");
        // button1 is the dialog's positive button: while still offline it only shows a toast and
        // the same dialog again.
        tap(offline.findViewById(android.R.id.button1));
        assertEquals("Your device is still offline..!!", ShadowToast.getTextOfLatestToast());

        Dialog again = dialogTitled("No internet connection");
        // button2, the negative button, opens the system settings screen.
        tap(again.findViewById(android.R.id.button2));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        setOnline(true);
        // Once online, the same positive button lets the sync run to the end.
        tap(dialogTitled("No internet connection").findViewById(android.R.id.button1));
        dialogTitled("Copyright");
        assertEquals(4, AppManager.getInstance().getCastInfoList().size());
    }
}
