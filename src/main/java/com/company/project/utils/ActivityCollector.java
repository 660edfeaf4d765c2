package com.company.project.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's open screens, one per class (the newest), so a screen can close others or the whole
 * app.
 */
public class ActivityCollector {

    /**
     * Keyed by class, so a second screen of a class replaces the first. The map keeps the order in
     * which classes were first added, so screens finish in that order.
     */
    private static final Map<Class<?>, Activity> activities = new LinkedHashMap<>();

    /**
     * Replaces any screen already stored under the class.
     */
    public static void addActivity(Activity activity, Class<?> clazz) {
        activities.put(clazz, activity);
    }

    /**
     * Forgets the screen, unless a newer one of its class has taken its place.
     */
    public static void removeActivity(Activity activity) {
        // Compares identity, so an older screen that finishes after being replaced leaves the
        // newer one's entry in place.
        if (activities.get(activity.getClass()) == activity) {
            activities.remove(activity.getClass());
        }
    }

    /**
     * Finishes every open screen.
     */
    public static void removeAllActivity() {
        // Copied and cleared before any finish, so a removeActivity reached during finishing
        // cannot change the map while the loop runs.
        List<Activity> open = new ArrayList<>(activities.values());
        activities.clear();
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * @return whether a screen of the class is open and not finishing
     */
    public static boolean isActivityExist(Class<?> clazz) {
        Activity activity = activities.get(clazz);
        return activity != null && !activity.isFinishing();
    }

    /**
     * @return the open screen of the class, or null
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T getActivity(Class<T> clazz) {
        return (T) activities.get(clazz);
    }
}
