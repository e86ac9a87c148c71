package com.dorderex.timetable.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

public class PermissionUtil {
    /**
     * Helper method to indicate if we have notification policy access
     *
     * @return true if the application has notification policy access
     */
    public static boolean hasNotificationPolicyAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below API 24 we act as if we do have permission
            return true;
        }

        // This is only reached on API 24 and above.
        return context.getSystemService(NotificationManager.class).isNotificationPolicyAccessGranted();
    }

    /**
     * Helper method to indicate if we need to ask for notification policy access
     *
     * @return true if the application needs notification policy access
     */
    public static boolean missingNotificationPolicyAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below API 24 we act as if we do have permission
            return false;
        }

        // Access is needed only when the "automute" preference is on; when it is off, the system
        // is not queried.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("automute", false)
                && !hasNotificationPolicyAccess(context);
    }
}
