/*
 * Checks what the push code does for each kind of message by calling the services directly and
 * inspecting the notifications and intents they post. runRegistrationService takes the next
 * service the app started and runs it. push builds a message Bundle from key and value pairs and
 * hands it to a new GCMPushReceiverService. notification and opens read back the posted
 * notification and the intent it opens. Tests that need a synced app start through
 * Screens.syncAndProceed first.
 */
package in.galravik.enthiran2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.galravik.enthiran2.activities.MainActivity;
import in.galravik.enthiran2.activities.SplashActivity;
import in.galravik.enthiran2.activities.WebViewActivity;
import in.galravik.enthiran2.gcm.GCMPushReceiverService;
import in.galravik.enthiran2.gcm.GCMRegistrationService;
import in.galravik.enthiran2.gcm.GCMTokenRefreshListenerService;
import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;

import static in.galravik.enthiran2.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push registration and push messages, with the test playing Google's part. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Runs the registration service that the app started, as Android would. */
    private static void runRegistrationService() {
        // Reading the next started service removes it from the queue, so each call consumes one
        // start. The assertion fails if the app started no service or a different one.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(GCMRegistrationService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(GCMRegistrationService.class, intent).create().startCommand(0, 1);
    }

    private static void push(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments alternate key and value, so an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(GCMPushReceiverService.class).create().get().onMessageReceived("sender", data);
    }

    private static Notification notification(int id) {
        // Idling first runs any work the service posted to the main thread before the notification
        // is read. The result is null if no notification has that id.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static Intent opens(int id) {
        // Returns the saved intent of the notification's content PendingIntent; it throws
        // NullPointerException when nothing was posted for the id.
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void mainScreenRegistersOnceAndATokenRefreshRegistersAgain() {
        // A new device id for each run, which registration must store under device_id once the
        // token is saved.
        setDeviceId("reg" + System.nanoTime());
        syncAndProceed();
        runRegistrationService();
        waitFor(() -> Utility.getSharedPreferences(app()).getString("gcm_token", null) != null);
        assertEquals(Utility.getDeviceId(app()), Utility.getSharedPreferences(app()).getString("device_id", null));

        launch();
        next(MainActivity.class);
        // Starting the main screen a second time must not start the registration service again.
        assertNull(shadowOf(app()).getNextStartedService());

        Robolectric.buildService(GCMTokenRefreshListenerService.class).create().get().onTokenRefresh();
        // A token refresh must start registration again, which runRegistrationService asserts.
        runRegistrationService();
    }

    @Test
    public void infoMessageOpensTheGivenTab() {
        syncAndProceed();
        push("notification_type", "0", "type", "3", "title", "Trailer", "subtitle", "Out now");
        // The message's type field picks the tab: type 3 must open the pager on item 3.
        Intent intent = opens(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void updateMessageOpensTheStore() {
        push("notification_type", "1", "title", "Update");
        assertEquals("market://details?id=in.galravik.enthiran2", opens(1).getDataString());
    }

    @Test
    public void syncMessageResetsTheSyncAndOpensTheSplashScreen() {
        syncAndProceed();
        push("notification_type", "2", "title", "New details");
        Intent intent = opens(2);
        // The message itself resets sync_status to 0 before the splash screen runs, and running
        // the splash screen must bring the value back to 1.
        assertEquals(0, Utility.getSharedPreferences(app()).getInt("sync_status", 1));
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        waitFor(() -> Utility.getSharedPreferences(app()).getInt("sync_status", 0) == 1);
    }

    @Test
    public void newsMessageFetchesTheArticleAndOpensItOverTheMainScreen() {
        push("notification_type", "3", "url", "http://www.content-host.example/2o/news/audio-launch.html");
        // The news article is fetched in the background, so the test polls for the notification
        // instead of reading it at once.
        waitFor(() -> notification(0) != null);
        // The two saved intents form a back stack, with the main screen under the article viewer.
        // The viewer's item title comes from the fetched page.
        Intent[] intents = shadowOf(notification(0).contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), intents[0].getComponent().getClassName());
        assertEquals(WebViewActivity.class.getName(), intents[1].getComponent().getClassName());
        assertEquals("2.0 audio launch in Dubai", ((InfoItem) intents[1].getParcelableExtra("info_data")).getTitle());
    }

    @Test
    public void fanPostMessageIsNeverShownForOwnPostsAndSometimesForOthers() {
        setDeviceId("own1");
        // Messages that carry this device's own id must never notify, even after 100 of them.
        for (int i = 0; i < 100; i++) push("notification_type", "4", "device_id", "own1");
        assertNull(notification(4));
        // shown one time in seven: 100 messages leave it out with a chance of 2 in 10^7
        for (int i = 0; i < 100; i++) push("notification_type", "4", "device_id", "other");
        assertNotNull(notification(4));
    }

    @Test
    public void coverPhotoMessageChangesTheMainScreenHeader() {
        syncAndProceed();
        // A query string with the current time keeps this address unseen in earlier runs, so a
        // matching cache key can only come from this push.
        String cover = "http://www.fanapp.example/2o/images/gallery_images/17-11-2016-1479403393.jpeg?v=" + System.nanoTime();
        push("notification_type", "5", "cover_image", cover);
        launch();
        next(MainActivity.class);
        // Memory cache keys can carry size details after the address, so the check matches keys by
        // prefix.
        waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(key -> key.startsWith(cover)));
    }
}
