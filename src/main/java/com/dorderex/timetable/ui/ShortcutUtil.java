/*
 * Tells the system which app shortcut the user just used, by its fixed id, so the launcher can
 * rank shortcuts.
 */
package com.dorderex.timetable.ui;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;

class ShortcutUtil {

    static void reportNewLessonUsed(Context context) {
        reportShortcutUsed(context, "new_lesson");
    }

    static void reportNewAssignmentUsed(Context context) {
        reportShortcutUsed(context, "new_assignment");
    }

    static void reportNewExamUsed(Context context) {
        reportShortcutUsed(context, "new_exam");
    }

    private static void reportShortcutUsed(Context context, String shortcutId) {
        // ShortcutManager exists only from API 25, so older devices skip the report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            shortcutManager.reportShortcutUsed(shortcutId);
        }
    }
}
