package in.galravik.enthiran2;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import in.galravik.enthiran2.activities.SplashActivity;
import in.galravik.enthiran2.controller.AppManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void firstRunSync() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(4, AppManager.getInstance().getCastInfoList().size());
        assertEquals(3, AppManager.getInstance().getCrewInfoList().size());
        assertTrue(new File(splash.getFilesDir(), "overview.json").exists());
        assertTrue(new File(splash.getFilesDir(), "crew_3.json").exists());
    }
}
