package com.company.project.global;

import java.lang.reflect.Field;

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
 */
public class TestProjectApplication extends ProjectApplication {

    @Override
    public void onCreate() {
        try {
            Field field = StartBlueToothManager.class.getDeclaredField("messageThread");
            field.setAccessible(true);
            StartBlueToothManager manager = StartBlueToothManager.getInstance();
            Thread thread = (Thread) field.get(manager);
            if (thread.getState() != Thread.State.NEW) {
                field.set(manager, new Thread());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        JiMiUserManager.setmInstance(null);
        super.onCreate();
    }
}
