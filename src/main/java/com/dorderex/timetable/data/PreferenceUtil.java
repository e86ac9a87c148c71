package com.dorderex.timetable.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Preference keys and defaults shared by several screens. Days are the values of
 * Calendar.DAY_OF_WEEK - 1, so "0" is Sunday and "1" is Monday.
 */
public class PreferenceUtil {

    public static final String[] PREF_LESSON_KEYS = new String[20];
    public static final int[] DEF_LESSON_VAL = new int[20];

    static {
        for (int i = 0; i < 20; i++) {
            PREF_LESSON_KEYS[i] = "lesson" + (i + 1) + "start";
            DEF_LESSON_VAL[i] = 480 + 60 * i;
        }
    }

    public static final String DEF_FIRSTDAY = "1";

    public static final Set<String> DEF_ENABLEDDAYS = new HashSet<>(
            Arrays.asList("1", "2", "3", "4", "5"));
}
