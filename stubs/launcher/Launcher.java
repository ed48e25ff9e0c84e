/*
 * Stand-in for the device's launcher and screen (the host is Robolectric): starts the app as the
 * launcher starts SplashActivity, runs it until the screen settles, starts the activities and services
 * that the app starts as Android would, and taps what it is told to, in order (-Dtaps="Proceed,Cast",
 * each a text on the screen or an entry of a popup menu or list, a view id name, or "back"). It also
 * plays the user's part in other apps: "ID=TEXT" types TEXT into the field with that id name,
 * "pick=FILE" answers the app's last request to another app for a result (the image picker) with that
 * file, and "allow" or "deny" answers the permission the app asked for. After each step it prints what
 * the screen shows (its windows' texts, toasts, intents for other apps, permissions asked) and at the
 * end writes target/screen.png.
 * Run through the README's start command.
 */
package in.galravik.enthiran2;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();

    private Application mApp;

    private int mToastCount;

    private ShadowActivity.PermissionsRequest mAsked;

    private boolean mAnswered = true;

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Every device has an id of its own
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        // The device has a gallery app that hands out images
        IntentFilter images = new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*");
        images.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName picker = new ComponentName("com.example.gallery", "com.example.gallery.Picker");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(picker, images);

        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        start(launch);
        settle();
        print("start");

        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            if (tap.trim().isEmpty()) continue;
            if (tap.trim().equals("back")) {
                top().onBackPressed();
            } else if (tap.trim().equals("allow") || tap.trim().equals("deny")) {
                if (!answer(tap.trim().equals("allow"))) break;
            } else if (tap.trim().startsWith("pick=")) {
                if (!pick(new File(tap.trim().substring(5)))) break;
            } else if (tap.contains("=") ? !type(tap.substring(0, tap.indexOf('=')).trim(), tap.substring(tap.indexOf('=') + 1))
                    : !tap(tap.trim())) {
                System.out.println("!! nothing on the screen to tap for \"" + tap.trim() + "\"");
                break;
            }
            settle();
            print("tap " + tap.trim());
        }
        screenshot(System.getProperty("screen", "target/screen.png"));
    }

    private Activity top() {
        return mStack.get(mStack.size() - 1).get();
    }

    private void start(Intent intent) throws Exception {
        if (!mStack.isEmpty() && !top().isFinishing()) {
            // The covered activity is only paused. Android would also stop an activity that a
            // full-screen one covers.
            mStack.get(mStack.size() - 1).pause();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        mStack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    // Runs the app until nothing on the screen changes for two seconds, doing what Android does meanwhile
    private void settle() throws Exception {
        String last = null;
        long stableSince = System.currentTimeMillis();
        // Gives up after a minute even if the screen keeps changing.
        long end = stableSince + 60000;
        while (System.currentTimeMillis() < end) {
            // the screen's clock goes on as the real one does, running animations and delayed work
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
                // An intent without a component is never resolved to an activity of the app here.
                // Android would match it against the app's intent filters.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(mApp.getPackageName())) {
                    start(next);
                    changed = true;
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) { // printed below
                    System.out.println("-> opens in another app: " + next.getAction() + " " + next.getDataString()
                            + (next.getExtras() != null ? " " + next.getExtras() : ""));
                }
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
            if (asked != null && asked != mAsked) {
                mAsked = asked;
                mAnswered = false;
                System.out.println("-> asks for permission: " + String.join(", ", asked.requestedPermissions) + " (allow or deny)");
            }
            while ((next = shadowOf(mApp).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                // Each started service is a new instance, created and started once, never
                // destroyed. Android would hand further starts to a service that is still running.
                Robolectric.buildService(cls, next).create().startCommand(0, 1);
                System.out.println("-> service started: " + cls.getSimpleName());
            }
            while (!mStack.isEmpty() && top().isFinishing()) {
                mStack.remove(mStack.size() - 1).pause().stop().destroy();
                if (!mStack.isEmpty()) {
                    // Only resumed, with no onRestart or onStart, because it was never stopped.
                    mStack.get(mStack.size() - 1).resume();
                }
                changed = true;
            }
            if (mStack.isEmpty()) {
                return;
            }
            render(); // a frame of the screen, which also runs the views' scrolling
            String screen = screenText();
            if (changed || !screen.equals(last)) {
                last = screen;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 2000) {
                return;
            }
            Thread.sleep(50);
        }
    }

    // The windows of the top activity: its own, then its dialogs and popups
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (mStack.isEmpty()) return windows;
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()
                    && (root == top().getWindow().getDecorView() || activityOf(root.getContext()) == top())) {
                windows.add(root);
            }
        }
        return windows;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private String screenText() {
        StringBuilder sb = new StringBuilder();
        for (View window : windows()) {
            sb.append("  [").append(window == top().getWindow().getDecorView() ? top().getClass().getSimpleName() : "window")
                    .append("]\n");
            collectText(window, sb);
        }
        return sb.toString();
    }

    private void collectText(View view, StringBuilder sb) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() > 0) sb.append("    ").append(text.toString().replace("\n", " / ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), sb);
            }
        }
    }

    private void print(String step) {
        System.out.println("==== after " + step + ": " + (mStack.isEmpty() ? "the app has closed" : top().getClass().getSimpleName()));
        if (!mStack.isEmpty()) System.out.print(screenText());
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToastCount < toasts.size(); mToastCount++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(mToastCount)), "text"));
        }
    }

    // Taps the topmost visible view whose text or id name is the given one; else one scrolled out of sight
    private boolean tap(String what) {
        View view = topmost(what);
        if (view == null) return false;
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // an entry of a popup menu or list
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            view = (View) view.getParent();
        }
        return view.performClick();
    }

    private View topmost(String what) {
        List<View> windows = windows();
        for (int i = 2 * windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i % windows.size()), what, i >= windows.size());
            if (view != null) return view;
        }
        return null;
    }

    // Types the text into the field with that id name, as the keyboard would
    private boolean type(String id, String text) {
        View field = topmost(id);
        if (!(field instanceof TextView)) return false;
        field.requestFocus();
        ((TextView) field).setText(text);
        return true;
    }

    // Answers the app's last request for a result with the file, as the system's image picker would
    private boolean pick(File file) throws Exception {
        ShadowActivity.IntentForResult request = null;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (request == null && next.requestCode >= 0) request = next; // newest first; -1 asks for none
        }
        if (request == null) {
            System.out.println("!! the app has asked no other app for a result");
            return false;
        }
        Uri uri = Uri.parse("content://com.example.gallery/" + file.getName());
        shadowOf(mApp.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        System.out.println("-> the picker answers with " + file);
        shadowOf(top()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return true;
    }

    // Answers the permission the app asked for, as the system's dialog would
    private boolean answer(boolean allow) {
        if (mAnswered) {
            System.out.println("!! the app has asked for no permission");
            return false;
        }
        mAnswered = true;
        int[] results = new int[mAsked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(mApp).grantPermissions(mAsked.requestedPermissions);
        System.out.println("-> permission " + (allow ? "allowed" : "denied"));
        top().onRequestPermissionsResult(mAsked.requestCode, mAsked.requestedPermissions, results);
        return true;
    }

    private View find(View view, String what, boolean inSight) {
        if (!view.isShown() || (inSight && !view.getGlobalVisibleRect(new Rect()))) return null;
        if (view instanceof TextView && (what + "\n").regionMatches(true, 0, ((TextView) view).getText() + "\n", 0, what.length() + 1)) {
            return view; // its text, or its text's first line
        }
        if (view.getId() > 0) {
            try {
                if (what.equals(view.getResources().getResourceEntryName(view.getId()))) return view;
            } catch (RuntimeException ignored) {
                // a generated id has no name
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what, inSight);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void screenshot(String path) throws Exception {
        Bitmap bitmap = render();
        if (bitmap == null) return;
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + path);
    }

    private Bitmap render() {
        List<View> windows = windows();
        if (windows.isEmpty()) return null;
        View base = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View window : windows) {
            int[] location = new int[2];
            window.getLocationOnScreen(location);
            canvas.save();
            // Placement is guessed: any other window at 0,0 is taken for a dialog and drawn
            // centred.
            if (window != base && location[0] == 0 && location[1] == 0) {
                // a dialog: centred, over a dimmed screen
                canvas.drawColor(0x99000000);
                canvas.translate((base.getWidth() - window.getWidth()) / 2f, (base.getHeight() - window.getHeight()) / 2f);
            } else {
                canvas.translate(location[0], location[1]);
            }
            window.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
