package com.company.project.global;

import android.app.Activity;
import android.os.Bundle;

import com.company.project.activity.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Robolectric uses this in place of ProjectApplication (a class named "Test" + the manifest's
 * application class, in its package), and it runs ProjectApplication's own onCreate.
 *
 * Android makes the Application once per process; Robolectric makes one per test in the same JVM,
 * while StartBlueToothManager stays the one process-wide instance. Its init starts its message
 * thread, which can be started only once: on the second and later tests that thread is already
 * running for the same instance, so init is handed a fresh, empty thread to start instead.
 * The session cache (JiMiUserManager) is per process too: each test starts with none, as a fresh
 * process would, and reads the session from its own (fresh) database.
 * MainActivity's poll timers (30 s and 2 min) outlive the test that made them, as its activities
 * are never destroyed here: a fresh process has none, so they are stopped when the next test starts.
 */
public class TestProjectApplication extends ProjectApplication {

    /**
     * Static, so it outlives this per-test Application: the next test's onCreate finds and stops
     * the timers recorded here.
     */
    private static final List<Timer> POLLS = new ArrayList<>();

    @Override
    public void onCreate() {
        // Stops the previous test's poll timers before this test's startup can create new ones.
        // Cancelling an already cancelled Timer has no effect.
        for (Timer timer : POLLS) {
            timer.cancel();
        }
        POLLS.clear();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof MainActivity) {
                    try {
                        Field timer = MainActivity.class.getDeclaredField("timer");
                        timer.setAccessible(true);
                        POLLS.add((Timer) timer.get(activity));
                    } catch (ReflectiveOperationException e) {
                        // A renamed or missing field fails the run at once, rather than leaving
                        // timers running across tests.
                        throw new IllegalStateException(e);
                    }
                }
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        try {
            Field field = StartBlueToothManager.class.getDeclaredField("messageThread");
            field.setAccessible(true);
            StartBlueToothManager manager = StartBlueToothManager.getInstance();
            Thread thread = (Thread) field.get(manager);
            // A thread not yet started (the first test in this JVM) is left for init to start. A
            // second start() on one thread throws IllegalThreadStateException, so a started thread
            // is swapped for a new one.
            if (thread.getState() != Thread.State.NEW) {
                field.set(manager, new Thread());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Cleared before super.onCreate, so the app's startup reads the session from this test's
        // own database.
        JiMiUserManager.setmInstance(null);
        super.onCreate();
    }
}
