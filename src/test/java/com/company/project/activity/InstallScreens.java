package com.company.project.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.company.project.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared steps of the installer and Mine-row screen tests. */
final class InstallScreens {

    /** Lets worker threads and the main looper run until the condition holds. */
    static void await(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of 20 ms, about 10 s. Each round idles the main looper so that work
        // posted from worker threads runs.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The latest toast is included in the failure message, since it usually says why a form
        // stopped.
        assertTrue("timed out; toast " + toast(), done.call());
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the text of the app's own toast layout. Returns null when no toast was shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    static void layout(View v) {
        // 1280 px wide exactly, at most 1800 px high.
        v.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /** A row of a list, after laying the window out (Robolectric does not do it by itself). */
    static View row(Activity screen, int listId, int position) {
        layout(screen.getWindow().getDecorView());
        return ((RecyclerView) screen.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Starts the screen as its caller does, with a plain intent (extra "title" when given). */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, String title) throws Exception {
        // A plain host starts the screen, so the intent is built as a caller's would be.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(host, screen);
        if (title != null) intent.putExtra("title", title);
        host.startActivity(intent);
        ActivityController<T> c = Robolectric.buildActivity(screen, shadowOf(host).getNextStartedActivity()).setup();
        // Gives worker threads started in onCreate time to begin.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // DeviceInstallation reads its draft after 2 s
        return c;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
