/*
 * Resolves display names from resources: the app's name, a screen's position in the drawer's class
 * array, and a screen's label by that position. getActivityIndex and getActivityName both read
 * R.array.activity_000_classes afresh on each call, so an index from one is valid for the other.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the app and of its screens, for share texts and analytics labels.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string with the given id, or the app's label when the id is -1.
     */
    public static String getAppName(Context context, int nameResId) {
        // -1 selects the app label; any other value goes to getString, which throws for an id that
        // does not exist.
        if (nameResId != -1) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The position of the screen's class in the drawer (R.array.activity_000_classes), or -1 when
     * the drawer does not list it.
     */
    public static int getActivityIndex(Context context, String className) {
        // Linear search with exact string match; for a duplicate entry the first position is
        // returned.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The label of the drawer's screen at the index: its title string ("<Name>_activity_title"),
     * else its label in the manifest, else its class's simple name. An index outside the drawer
     * gives the app's name.
     */
    public static String getActivityName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Out-of-range indexes, including the -1 that getActivityIndex gives for an unlisted
        // screen, fall back to the app label.
        if (index < 0 || index >= classes.length) {
            return getAppName(context, -1);
        }
        String className = classes[index];
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        // The same title lookup the drawer uses in AndromoActivity, so the drawer row and this
        // label agree when the string exists.
        int titleId = context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
        if (titleId != 0) {
            return context.getString(titleId);
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // A class in the array that the manifest does not declare throws NameNotFoundException
            // and ends at the simple name.
            return packageManager.getActivityInfo(new ComponentName(context, className), 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return simpleName;
        }
    }
}
