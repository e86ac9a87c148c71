package com.dorderex.timetable.utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import android.preference.PreferenceManager;

/**
 * Applies the "theme" preference ("light" or "dark") as the app's default night mode.
 */
public class ThemeUtil {

    public static void applyTheme(Context context) {
        String theme = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("theme", "light");
        AppCompatDelegate.setDefaultNightMode("dark".equals(theme)
                ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
