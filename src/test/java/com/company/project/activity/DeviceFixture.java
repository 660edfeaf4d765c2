/*
 * Shared setup and view-reading helpers for the device-screen Robolectric tests. seed writes
 * users, devices, fixes, one fence and alarms into the backend rule's server state while holding
 * the state's lock. signIn replaces the session user. Tests call both before building an activity.
 * await pumps the main looper until an asynchronous answer has landed, and text, lastToast and
 * laidOut read what the screen then shows.
 */
package com.company.project.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.company.project.BackendRule;
import com.company.project.R;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.jimimodel.JiMiUser;

import org.junit.Assert;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import backend.State;
import backend.State.Rec;

/**
 * Data the device-screen tests make in the backend stand-in: organisation "fleet01" and its skipper
 * "boat01" with two bound devices, D1 (X31, moving, three fixes today) and D2 (X12, one fix), their
 * alarms, a fleet fence, and a spare device D3 nobody has bound.
 */
final class DeviceFixture {
    /**
     * Ids the screens treat as IMEIs. D3 gets an empty userId and orgId in seed, so it stays
     * unbound until a test binds it.
     */
    static final String D1 = "861000000000017", D2 = "861000000000025", D3 = "861000000000033";

    static Rec rec(Object... kv) {
        Rec r = new Rec();
        // kv alternates key and value, so rec("a", 1, "b", 2) puts a=1 and b=2. An odd-length kv
        // throws ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static void seed(BackendRule backend) {
        State st = backend.server().state();
        // today ends in "00:0", so appending one digit and ":00" gives a full time: today + "4:00"
        // reads "<date> 00:04:00". A two-digit minute would not fit this pattern.
        String today = LocalDate.now() + " 00:0";
        // Every write happens under the state's monitor, the same lock the tests take when they
        // read the state back.
        synchronized (st) {
            st.users.add(rec("userId", "fleet01", "userName", "远洋船队", "userType", "1", "parentId", ""));
            st.users.add(rec("userId", "boat01", "userName", "陈船长", "userType", "2", "parentId", "fleet01", "phoneNo", "13900000001"));
            // Columns are deviceId, extraCode, deviceName, deviceType, owning userId, activeFlag
            // and onlineFlag. An empty userId also leaves orgId empty.
            String[][] devices = {{D1, "SNA017", "远洋1号", "X31", "boat01", "1", "2"}, {D2, "SNB025", "远洋2号", "X12", "boat01", "1", "1"},
                    {D3, "SNC033", "远洋3号", "X31", "", "0", "0"}};
            for (String[] d : devices) {
                st.devices.add(rec("deviceId", d[0], "extraCode", d[1], "deviceName", d[2], "deviceType", d[3], "userId", d[4],
                        "orgId", d[4].isEmpty() ? "" : "fleet01", "activeFlag", d[5], "onlineFlag", d[6], "electricQty", 85, "expiration", "2030-01-01"));
            }
            double[] lats = {29.90, 29.91, 29.93};
            // D1's fixes fall at minute i*3+1, that is 00:01, 00:04 and 00:07, heading north at
            // speeds 10, 11 and 12. The playback test expects exactly these first and last times
            // and speeds.
            for (int i = 0; i < 3; i++) {
                st.positions.add(rec("deviceId", D1, "time", today + (i * 3 + 1) + ":00", "lat", lats[i], "lng", 122.30, "speed", 10.0 + i, "dir", 90.0, "alt", 3.0));
            }
            // D2 has a single stationary fix, at 00:05.
            st.positions.add(rec("deviceId", D2, "time", today + "5:00", "lat", 30.0, "lng", 122.5, "speed", 0.0, "dir", 0.0, "alt", 1.0));
            // circleFlag "0" with a list of three points makes FX a polygon owned by the
            // organisation, not a circle.
            st.fences.add(rec("fenceId", "FX", "userId", "fleet01", "fenceName", "船队作业区", "circleFlag", "0",
                    "points", Arrays.asList(Arrays.asList(29.8, 122.2), Arrays.asList(29.8, 122.4), Arrays.asList(30.0, 122.3))));
            // Only W1 and W2 belong to D1, and W1 is the later alarm (00:04 against 00:03). The
            // alarm test relies on both facts for its order and for W3 surviving the delete.
            st.alarms.add(rec("alarmId", "W1", "deviceId", D1, "alarmName", "超速报警", "alarmTime", today + "4:00", "lat", 29.91, "lng", 122.30));
            st.alarms.add(rec("alarmId", "W2", "deviceId", D1, "alarmName", "出围栏报警", "alarmTime", today + "3:00", "lat", 29.90, "lng", 122.30));
            st.alarms.add(rec("alarmId", "W3", "deviceId", D2, "alarmName", "低电量报警", "alarmTime", today + "2:00", "lat", 30.0, "lng", 122.5));
        }
    }

    /** Leaves the session as LoginActivity does: one stored JiMiUser row. */
    static void signIn(String userId, String userType) {
        // The held instance is dropped and stored users are removed before the new user is set, so
        // nothing signed in by an earlier test or call remains.
        JiMiUserManager.setmInstance(null);
        JiMiUserManager.getInstance().removeUsers();
        JiMiUser user = new JiMiUser();
        user.setUserId(userId);
        user.setUserName(userId);
        user.setUserType(userType);
        user.setRegisterFlag("0");
        JiMiUserManager.getInstance().setCurrentUser(user);
        JiMiUserManager.getInstance().getCurrentUser();
    }

    /** Lets requests run on their worker threads and their answers reach the main looper. */
    static void await(String what, BooleanSupplier done) {
        // Up to 400 rounds, each idling the looper and then sleeping 10 ms: roughly four seconds
        // plus idle time before the test fails.
        for (int i = 0; i < 400; i++) {
            // Posted callbacks run before done is checked, so an answer delivered to the main
            // thread becomes visible to the condition.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed, which would leave the
                // loop running.
                throw new AssertionError(e);
            }
        }
        Assert.fail("timed out waiting for " + what);
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        // Throws ClassCastException when the view is not a TextView, and NullPointerException when
        // the id is not in the tree.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The text of the last toast (NToast's layout), or null. */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the tv_toast child of the toast's custom view, so it can only read toasts built
        // with that layout.
        return toast == null ? null : text(toast.getView(), R.id.tv_toast);
    }

    /** Lays the screen out (Robolectric doesn't) and returns its list. */
    static <T extends View> T laidOut(Activity a, int id) {
        View decor = a.getWindow().getDecorView();
        // Exact 1080x1920 specs give every view a real size. Without this the lists create no row
        // children, and getChildAt returns null for the rows the tests click.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return a.findViewById(id);
    }
}
