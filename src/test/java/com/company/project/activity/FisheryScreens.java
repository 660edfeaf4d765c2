package com.company.project.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.company.project.BackendRule;
import com.company.project.R;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.jimimodel.JiMiUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;

/** What the fisheries screen tests share: a session, waiting for requests, toasts, list rows. */
final class FisheryScreens {
    /**
     * Holds only static helpers; never instantiated.
     */
    private FisheryScreens() {
    }

    /** Stores the backend's user as the session, as LoginActivity does, and loads it, as Main does. */
    static void login(BackendRule backend, String userId) {
        // An id the backend doesn't know throws rather than leaving the previous session in place.
        for (Map<String, Object> u : backend.server().state().users) {
            if (userId.equals(u.get("userId"))) {
                JiMiUser user = new JiMiUser();
                user.setUserId(userId);
                user.setUserName((String) u.get("userName"));
                user.setPhoneNo((String) u.get("phoneNo"));
                user.setUserType((String) u.get("userType"));
                user.setLawExecutor((String) u.get("lawExecutor"));
                user.setRegisterFlag((String) u.get("registerFlag"));
                JiMiUserManager.getInstance().setCurrentUser(user);
                JiMiUserManager.getInstance().getCurrentUser();
                return;
            }
        }
        throw new IllegalArgumentException(userId);
    }

    /**
     * FileProvider keeps its roots per process in a static cache, while Robolectric gives each test
     * new folders in one JVM: a test handing out file Uris starts and ends, as a process would,
     * without it.
     */
    static void freshFileProvider() throws ReflectiveOperationException {
        // A private field read by reflection; if the library renames it, this throws
        // NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Lets the request threads and the main looper run until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 600 tries 10 ms apart, about six seconds plus looper work. The main looper idles
        // before each check so posted callbacks run; the sleep gives request threads time.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        // The toasts shown so far go into the failure, since they often carry the screen's error.
        fail("timed out waiting for " + what + ", toasts " + toasts());
    }

    static List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Toasts here carry a custom view with tv_toast; a toast without one would throw.
            out.add(((TextView) t.getView().findViewById(R.id.tv_toast)).getText().toString());
        }
        return out;
    }

    static String lastToast() {
        List<String> all = toasts();
        // Null when no toast has shown.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(text, () -> toasts().contains(text));
    }

    /** Lays a window out (Robolectric doesn't), so lists have rows. */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The view with the id in the list's row at the position. */
    static View row(RecyclerView list, int position, int id) {
        // The row is scrolled to and laid out first; findViewByPosition gives null for an unbound
        // row, which throws here.
        list.scrollToPosition(position);
        layout(list.getRootView());
        return list.getLayoutManager().findViewByPosition(position).findViewById(id);
    }

    /** Taps the view until its dialog shows (it exists once its list has loaded). */
    static void tapForDialog(View v) throws InterruptedException {
        waitFor("dialog", () -> {
            // Each try taps again, since a tap before the list has loaded shows no dialog.
            v.performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing();
        });
    }

    /** Taps the rows with these names in the newest dialog's list. */
    static Dialog pickInDialog(String... names) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rv_list);
        for (String name : names) {
            // Laid out again before each name, as a tap may rebind rows.
            layout(dialog.getWindow().getDecorView());
            View hit = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only rows currently laid out are searched; if names repeat, the last match is
                // tapped.
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) hit = list.getChildAt(i);
            }
            if (hit == null) fail("no row " + name);
            hit.performClick();
        }
        return dialog;
    }
}
