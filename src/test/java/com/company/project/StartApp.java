/*
 * Runs the app under Robolectric from its launcher activity through startup to the main screen,
 * printing the worded views at each stage, and optionally logs in and prints each tab. The backend
 * server is started first and three URL properties point at it before any activity starts; the
 * finally block stops it and clears them whatever fails. step() is the clock for everything: it
 * advances the main looper in 50 ms slices and sleeps briefly so request threads can run, until a
 * condition holds. next() turns the intent a screen started into the real next activity,
 * allowPermissions answers a pending permission request as granted, and dump() walks the view
 * tree.
 */
package com.company.project;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.company.project.activity.MainActivity;
import com.company.project.fragment.GaoDeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app under Robolectric the way Android starts it, from the
 * manifest's launcher, with the backend stand-in up and the app pointed at it (api.url). It walks
 * from StartUpActivity (splash, guide, terms accepted) to MainActivity and prints what the screen
 * shows. With -Dstart.user=ID (and -Dstart.pwd, default 123456) it then logs in through the main
 * login dialog and LoginActivity and prints the four tabs.
 * Run: mvn -B test -Dtest=StartApp [-Dstart.user=13800000001]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Port 0 lets the server pick a free port; url() then gives its address.
        BackendServer server = BackendServer.start(0);
        System.setProperty("api.url", server.url());
        System.setProperty("upload.url", server.url());
        System.setProperty("face.api.url", server.url());
        try {
            System.out.println("Backend stand-in at " + server.url());
            Activity startUp = launch();
            // At most 80 steps, i.e. 4 s of looper time; peekNextStartedActivity leaves the intent
            // queued so next() can still take it.
            step(80, () -> startUp.findViewById(R.id.rl_guide).isShown() || shadowOf(startUp).peekNextStartedActivity() != null);
            dump("StartUpActivity after the splash (" + startUp.getClass().getSimpleName() + ")", startUp);
            // The latest dialog is only treated as the terms dialog if it is still showing; then
            // it is accepted and the guide skipped.
            Dialog terms = ShadowDialog.getLatestDialog();
            if (terms != null && terms.isShowing()) {
                terms.findViewById(R.id.btn_sure).performClick();
                System.out.println("-> terms accepted (同意)");
                startUp.findViewById(R.id.img_skip).performClick();
            }
            MainActivity main = next(startUp, MainActivity.class);
            // MainActivity may ask for permissions when it starts; answering keeps it from waiting
            // on the request.
            allowPermissions(main);
            // A condition that never holds runs all 40 steps, 2 s of looper time, letting startup
            // requests settle; the returned false is ignored.
            step(40, () -> false);
            dump("MainActivity", main);
            // Empty by default, which skips the login part.
            String user = System.getProperty("start.user", "");
            if (!user.isEmpty()) {
                main.findViewById(R.id.rl_me).performClick();
                // Assumes the click on rl_me put up a dialog whose sure button leads on to the
                // login screen.
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
                // Activity.class accepts whatever screen was started, since only its fields are
                // used.
                Activity login = next(main, Activity.class);
                ((EditText) login.findViewById(R.id.edit_username)).setText(user);
                ((EditText) login.findViewById(R.id.edit_password)).setText(System.getProperty("start.pwd", "123456"));
                login.findViewById(R.id.btn_login).performClick();
                System.out.println("-> logging in as " + user);
                MainActivity loggedIn = next(login, MainActivity.class);
                // The first fragment is taken to be the map; up to 200 steps (10 s of looper time)
                // wait for its first marker.
                GaoDeFragment map = (GaoDeFragment) loggedIn.getFragments().get(0);
                step(200, () -> map.getMarkers().size() > 0);
                dump("MainActivity, map tab", loggedIn);
                // Parallel arrays: index i pairs a tab's view id with the label printed for it.
                int[] tabs = {R.id.rl_find_list, R.id.rl_message, R.id.rl_me};
                String[] names = {"list", "workbench", "mine"};
                for (int i = 0; i < tabs.length; i++) {
                    loggedIn.findViewById(tabs[i]).performClick();
                    step(80, () -> false);
                    dump("MainActivity, " + names[i] + " tab", loggedIn);
                }
            }
        } finally {
            // Runs even when a step throws, so a failed run leaves no server running and no
            // properties set.
            server.stop();
            System.clearProperty("api.url");
            System.clearProperty("upload.url");
            System.clearProperty("face.api.url");
        }
    }

    /** The manifest's launcher activity (MAIN/LAUNCHER), started as Android starts it. */
    public static Activity launch() {
        // The package manager's launch intent names the MAIN/LAUNCHER activity; its component
        // gives the class to build.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start, resume and making it visible.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user allows what the activity asked for in its permission request, if it asked. */
    public static void allowPermissions(Activity activity) {
        // Null means the activity made no permission request.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) {
            return;
        }
        // Granting at application level makes later permission checks succeed too.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported granted.
        int[] results = new int[asked.requestedPermissions.length];
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        System.out.println("-> permissions allowed: " + String.join(", ", asked.requestedPermissions));
    }

    /**
     * Waits for the next activity the app starts (permission requests in between are skipped),
     * starts it as Android would and returns it.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // One-element array because the lambda cannot assign a local variable.
        Intent[] intent = new Intent[1];
        // Up to 400 steps: 20 s of looper time and at least 4 s of real time from the sleeps.
        step(400, () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            // getNextStartedActivity removes each intent it returns, so intents without a
            // component are consumed and never seen again.
            while (i != null && i.getComponent() == null) {
                i = shadowOf(from).getNextStartedActivity();
            }
            intent[0] = i;
            return i != null;
        });
        // After the wait with nothing started, the error names the screen that was expected to
        // start something.
        if (intent[0] == null) {
            throw new IllegalStateException(from.getClass().getSimpleName() + " started nothing");
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
            // type.cast throws if the started screen is not of the requested type.
            return type.cast(Robolectric.buildActivity(cls, intent[0]).setup().get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app run: the main looper's clock moves on 50 ms at a time (animations, delayed
     * posts) while requests run on their threads, until done or after max steps.
     */
    public static boolean step(int max, BooleanSupplier done) {
        for (int i = 0; i < max; i++) {
            // The condition is checked before the clock moves, so one already true returns without
            // advancing anything.
            if (done.getAsBoolean()) {
                return true;
            }
            // Moves the main looper's clock by 50 ms and runs whatever becomes due, such as
            // animation frames and delayed posts.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                // Ten ms of real time per step lets worker threads make progress; e.g. 80 steps
                // give 4 s of looper time and at least 0.8 s of real time.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller; the loop itself carries on.
                Thread.currentThread().interrupt();
            }
        }
        // One more check after the last step, so a condition met by the final slice still counts.
        return done.getAsBoolean();
    }

    /** Prints the shown views that carry words, in screen order, and the map's markers. */
    public static void dump(String title, Activity activity) {
        StringBuilder out = new StringBuilder("=== " + title + "\n");
        // The decor view is the root of the whole window, title bar included.
        dumpView(activity.getWindow().getDecorView(), out);
        // The latest dialog may belong to an earlier screen; it is printed only while still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  [dialog]\n");
            dumpView(dialog.getWindow().getDecorView(), out);
        }
        if (activity instanceof MainActivity) {
            // Markers are listed only while the map fragment is visible, so other tabs print none.
            GaoDeFragment map = (GaoDeFragment) ((MainActivity) activity).getFragments().get(0);
            if (map.isVisible()) {
                for (Marker marker : map.getMarkers()) {
                    out.append("  [marker] ").append(marker.getTitle()).append(" · ").append(marker.getSnippet()).append('\n');
                }
            }
        }
        System.out.print(out);
    }

    private static void dumpView(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so the whole hidden
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        String words = null;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Text if any; otherwise an EditText's hint in brackets, e.g. an empty field with hint
            // Phone prints (Phone); otherwise nothing.
            words = tv.getText().length() > 0 ? tv.getText().toString()
                    : tv instanceof EditText && tv.getHint() != null ? "(" + tv.getHint() + ")" : null;
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            // An ImageView carries words only through its content description, printed in angle
            // brackets.
            words = "<" + view.getContentDescription() + ">";
        }
        if (words != null) {
            // Newlines are flattened so each view prints on one line.
            out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(words.replace('\n', ' ')).append('\n');
        }
        // Depth first, children in index order, which gives the screen order the printout follows.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dumpView(group.getChildAt(i), out);
            }
        }
    }
}
