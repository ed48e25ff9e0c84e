/*
 * Drives the main screen's user actions after a sync: adding a fan post through the dialog opened
 * by the add button, the checks made before an upload, the Rate us and Share app buttons, the
 * About us entries and the rating prompt shown on back. Intents for other apps are read from
 * Robolectric's queue of started activities through startedOutside, which empties that queue. Each
 * test therefore calls it once before the taps, to drop earlier starts, and once after, to get
 * only what the taps started. The upload and the fan-post listing go to the real server, so a
 * random device id and a random title let the test find its own post.
 */
package in.galravik.enthiran2;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import in.galravik.enthiran2.activities.MainActivity;
import in.galravik.enthiran2.utility.Utility;

import static in.galravik.enthiran2.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add a fan post, Rate us and Share app, About us, the rating asked on back. */
@RunWith(RobolectricTestRunner.class)
public class UserActionsTest {

    /**
     * Drains the started-activity queue into "action data" strings, using the MIME type when an
     * intent has no data.
     */
    private static List<String> startedOutside() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            // getNextStartedActivity hands back the newest intent first, so inserting at index 0
            // restores the order of starting. For example, a share with no data gives
            // "android.intent.action.SEND text/plain".
            started.add(0, intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getType()));
        }
        return started;
    }

    @Test
    public void addedFanPostIsUploadedAndAppearsInTheFanPostsTab() {
        // "d" plus 12 characters of a random UUID gives a 13-character device id that is new on
        // each run.
        setDeviceId("d" + UUID.randomUUID().toString().substring(0, 12));
        MainActivity main = syncAndProceed();
        String title = "Post " + UUID.randomUUID();
        addFanPost(main, title, "Trichy");
        // The upload completes asynchronously, so the test polls until the success toast appears.
        waitFor(() -> "Your post is uploaded. Thanks for sharing!".equals(ShadowToast.getTextOfLatestToast()));

        showTab(main, "Fan posts");
        // The tab is looked up again on each poll, so each check reads the list as it is now,
        // which fills once the posts have loaded.
        waitFor(() -> list(showTab(main, "Fan posts")).getAdapter().getItemCount() > 0);
        // The row is found by its unique title, and its description must be the location that was
        // entered.
        View row = row(list(showTab(main, "Fan posts")), title);
        assertEquals("Trichy", ((TextView) row.findViewById(R.id.item_description)).getText().toString());
    }

    @Test
    public void uploadIsRefusedWithoutNameLocationOrImage() {
        MainActivity main = syncAndProceed();
        tap(main.findViewById(R.id.fab_add_fan_post));
        View view = dialog(main).getView();

        // The checks run in this order: name, location, then image. Each tap reports only the
        // first one that fails, so an empty form gets the name error.
        tap(view.findViewById(R.id.btn_upload));
        assertEquals("Enter your name.", ((TextInputLayout) view.findViewById(R.id.fan_name_container)).getError());

        ((EditText) view.findViewById(R.id.et_fan_name)).setText("Ravi");
        tap(view.findViewById(R.id.btn_upload));
        assertEquals("Enter your location.", ((TextInputLayout) view.findViewById(R.id.fan_location_container)).getError());

        ((EditText) view.findViewById(R.id.et_fan_location)).setText("Salem");
        tap(view.findViewById(R.id.btn_upload));
        assertEquals("Choose a valid image to upload.", ShadowToast.getTextOfLatestToast());
        // After the image toast the upload button stays enabled, so the form can be sent again
        // once an image is chosen.
        assertTrue(view.findViewById(R.id.btn_upload).isEnabled());
    }

    @Test
    public void offlineAddFanPostShowsNoInternet() {
        MainActivity main = syncAndProceed();
        // The device goes offline only after the main screen is built, so only the add tap finds
        // no network and reports it in layout_container.
        setOnline(false);
        tap(main.findViewById(R.id.fab_add_fan_post));
        assertNotNull(text(main.findViewById(R.id.layout_container), "No internet connection"));
    }

    @Test
    public void rateUsAndShareAppButtonsOpenTheStoreAndTheShareSheet() {
        MainActivity main = syncAndProceed();
        // Drops the intents started during the sync and setup.
        startedOutside();
        tap(main.findViewById(R.id.fab_rate_us));
        tap(main.findViewById(R.id.fab_share_app));
        // Rate us opens the store page through a market: URI, and Share app sends plain text.
        assertEquals(Arrays.asList("android.intent.action.VIEW market://details?id=in.galravik.enthiran2",
                "android.intent.action.SEND text/plain"), startedOutside());
    }

    @Test
    public void aboutUsEntriesSendTheirIntents() {
        MainActivity main = syncAndProceed();
        View aboutUs = showTab(main, "About us").getView();
        startedOutside();
        // The expected list follows the order of the taps: Feedback and Contact us both send an
        // email (message/rfc822), Apps from us opens a web page, and the last two match the
        // buttons above.
        for (String entry : new String[]{"Feedback", "Apps from us", "Rate us", "Contact us", "Share app"}) {
            tap(text(aboutUs, entry));
        }
        assertEquals(Arrays.asList("android.intent.action.SEND message/rfc822",
                "android.intent.action.VIEW https://play.google.com/store/apps/developer?id=Example+Studio",
                "android.intent.action.VIEW market://details?id=in.galravik.enthiran2",
                "android.intent.action.SEND message/rfc822",
                "android.intent.action.SEND text/plain"), startedOutside());
    }

    @Test
    public void backAsksForARatingUntilRated() {
        MainActivity main = syncAndProceed();
        // The first back press shows the Rate us dialog instead of closing the screen.
        main.onBackPressed();
        // The positive button opens the store page and leaves the activity running.
        tap(dialogTitled("Rate us").findViewById(android.R.id.button1));
        assertEquals("android.intent.action.VIEW market://details?id=in.galravik.enthiran2", startedOutside().get(0));
        assertTrue(!main.isFinishing());

        main.onBackPressed();
        // Once the user has rated, back finishes the activity without asking again.
        assertTrue(main.isFinishing());
    }

    @Test
    public void skippingTheRatingClosesTheApp() {
        MainActivity main = syncAndProceed();
        main.onBackPressed();
        // The negative button skips rating: the activity finishes and user_rating_status stays at
        // its default of 0.
        tap(dialogTitled("Rate us").findViewById(android.R.id.button2));
        assertTrue(main.isFinishing());
        assertEquals(0, Utility.getSharedPreferences(main).getInt("user_rating_status", 0));
    }
}
