/*
 * Drives the app through its screens under Robolectric for the test classes: it starts activities
 * the way the app requested them, taps views, chooses popup menu items and reads lists. Everything
 * runs on the main looper, which the helpers idle after each action. waitFor polls a condition
 * while also letting real time pass, so replies from background threads can arrive. The helpers
 * keep no state of their own; they use the application, its settings and the activity and service
 * queues that Robolectric records.
 */
package in.galravik.enthiran2;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import in.galravik.enthiran2.activities.MainActivity;
import in.galravik.enthiran2.activities.SplashActivity;
import in.galravik.enthiran2.fragments.AddFanPostFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs the app from its start as a user would, against the stand-in server. */
final class Screens {

    /**
     * Polls for up to 30 seconds of real time. Each round idles the main looper by 20 ms of its
     * clock and sleeps 20 ms, so background threads can deliver their results. A condition that is
     * already true returns at once, and a timeout fails with an AssertionError.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void tap(View view) {
        // Idling afterwards runs whatever the click posted, such as a dialog or an activity start.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets 1.5 seconds pass inside waitFor's loop, for cases with no condition to wait on.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setDeviceId(String id) {
        // The value is written to the shadow secure settings, so it holds for the rest of the
        // test.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * Online installs a connected Wi-Fi network as the active one; offline leaves no active
     * network at all.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Uses the launcher intent, as a tap on the app icon would send; setup takes the activity
     * through create, start and resume.
     */
    static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * Waits until the newest dialog is showing and contains a view whose text starts with the
     * title, then returns that newest dialog.
     */
    static Dialog dialogTitled(String title) {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && text(dialog.getWindow().getDecorView(), title) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The view under root whose text starts with the given one. */
    static View text(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The activity that the app started last, started as Android would. */
    static <T extends Activity> T next(Class<T> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the next started activity removes it from the queue, and building the activity
        // with that same intent passes its extras on.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** First start: the sync, then Proceed on the copyright alert, then the main screen. */
    static MainActivity syncAndProceed() {
        launch();
        // button1 is the alert's positive button.
        tap(dialogTitled("Copyright").findViewById(android.R.id.button1));
        return next(MainActivity.class);
    }

    static Fragment showTab(MainActivity main, String title) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Titles are compared exactly here, unlike the prefix match in text.
            if (title.equals(pager.getAdapter().getPageTitle(i))) {
                // Switching without a smooth scroll takes effect at once; settle then gives the
                // page's fragment time to start loading.
                pager.setCurrentItem(i, false);
                settle();
                // instantiateItem returns the fragment for that position, so the caller can reach
                // its views.
                return (Fragment) pager.getAdapter().instantiateItem(pager, i);
            }
        }
        throw new AssertionError("no tab " + title);
    }

    static RecyclerView list(Fragment fragment) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.info_recycler_view);
        // The list is measured and laid out at 360 by 4000 pixels because nothing else lays it
        // out. The tall size lets a whole page of rows exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 4000);
        return list;
    }

    /** The titles of the popup menu on the screen. */
    static List<String> menuItems() {
        ListView menu = popupMenu();
        List<String> titles = new ArrayList<>();
        // Titles are read from each adapter item's toString.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) titles.add(menu.getAdapter().getItem(i).toString());
        return titles;
    }

    static void chooseMenuItem(String title) {
        ListView menu = popupMenu();
        // The title must be present, since indexOf gives -1 otherwise.
        int position = menuItems().indexOf(title);
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView popupMenu() {
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // The last root view added is taken to be the popup, with its ListView as the first child
        // of its first child. The casts fail if some other window is on top.
        View top = windows.getRootView(names[names.length - 1]);
        return (ListView) ((ViewGroup) ((ViewGroup) top).getChildAt(0)).getChildAt(0);
    }

    /** A fan post added through the Add fan post button, with an image chosen as the system's picker would. */
    static void addFanPost(MainActivity main, String name, String location) {
        tap(main.findViewById(R.id.fab_add_fan_post));
        View view = dialog(main).getView();
        settle();

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/jpeg");
        // Registering a handler for the image pick intent lets the picker start as if an app could
        // answer it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(pick, resolveInfo("picker"));
        tap(view.findViewById(R.id.edit_image));
        // Takes the intent the dialog started for a result, so the result can be delivered back to
        // it.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // A 64 by 48 JPEG at quality 90 is served under a content URI, and returning that URI with
        // RESULT_OK plays the picker's answer.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://picker/photo.jpg");
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));

        ((EditText) view.findViewById(R.id.et_fan_name)).setText(name);
        ((EditText) view.findViewById(R.id.et_fan_location)).setText(location);
        // Upload is tapped only after the image and both fields are set.
        tap(view.findViewById(R.id.btn_upload));
    }

    static AddFanPostFragment dialog(MainActivity main) {
        // Finds the first AddFanPostFragment among the activity's fragments; get throws
        // NoSuchElementException when the dialog is not open.
        return (AddFanPostFragment) main.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof AddFanPostFragment).findFirst().get();
    }

    static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // The class name is the package plus .Main, which gives the resolver a target to name.
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    /** The row whose title is the given one. */
    static View row(RecyclerView list, String title) {
        // Only rows attached as children, that is the laid-out ones, are searched. contentEquals
        // compares the title with the view's CharSequence text.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = (TextView) list.getChildAt(i).findViewById(R.id.item_title);
            if (titleView != null && title.contentEquals(titleView.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }
}
