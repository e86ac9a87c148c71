/*
 * Calendar and week-cycle helpers for a timetable whose days are numbered 0 to 6, with 0 for
 * Sunday (Calendar.DAY_OF_WEEK minus 1). getEnabledDays turns a stored set of day strings into an
 * array ordered from the configured first day, and setToNextEnabledDay and getPositionForDay read
 * arrays of that kind. getWeek places a date in a repeating week cycle and getWeekString labels
 * the result. Times of day are minute counts since midnight, split by getHour and getMinute and
 * formatted by getTimeString.
 */
package com.dorderex.timetable.util;

import android.content.Context;

import com.dorderex.timetable.R;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

public class TimeUtil {

    /**
     * Moves cal forward in place, one day at a time, until its day index is in enabledDays, and
     * returns that same object. After 14 unsuccessful steps, for example with an empty array, it
     * gives up and returns a fresh Calendar for the current moment, leaving cal 14 days ahead.
     */
    public static Calendar setToNextEnabledDay(Calendar cal, int[] enabledDays) {
        int i = 0;
        int currentDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
        //check if day is enabled
        int[] copy = Arrays.copyOf(enabledDays, enabledDays.length);
        // A sorted copy lets binarySearch work while the caller's array keeps its first-day order.
        Arrays.sort(copy);
        while (true) {
            int pos = Arrays.binarySearch(copy, currentDay);
            if ((pos < 0) && (i < 14)) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
                currentDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
                i++;
            } else {
                break;
            }
        }

        if (i < 14) {
            return cal;
        } else {
            return Calendar.getInstance();
        }
    }

    /**
     * An empty set means all seven days, and a non-numeric string throws NumberFormatException.
     * Days below firstDay sort as if 7 were added, so with firstDay 1 the set {0, 5, 1} becomes
     * {1, 5, 0}.
     */
    public static int[] getEnabledDays(Set<String> enabledDays, final int firstDay) {
        String[] enabledDaysString = {"0", "1", "2", "3", "4", "5", "6"};
        if (enabledDays.size() > 0) {
            enabledDaysString = enabledDays.toArray(new String[enabledDays.size()]);
        }
        final int[] enabledDaysInt = new int[enabledDaysString.length];
        //fix order
        Arrays.sort(enabledDaysString, new Comparator<String>() {
            @Override
            public int compare(String s, String s2) {
                int a = Integer.parseInt(s);
                int b = Integer.parseInt(s2);
                if (a < firstDay) a += 7;
                if (b < firstDay) b += 7;

                if (a == b) {
                    return 0;
                } else {
                    return a < b ? -1 : 1;
                }
            }
        });
        for (int i = 0; i < enabledDaysString.length; i++) {
            enabledDaysInt[i] = Integer.parseInt(enabledDaysString[i]);
        }
        return enabledDaysInt;
    }

    /**
     * Returns the index of day in enabledDays, or 100 when it is absent, so callers must check the
     * value before using it as an index.
     */
    public static int getPositionForDay(int day, int[] enabledDays) {
        for (int i = 0; i < enabledDays.length; i++) {
            if (enabledDays[i] == day) {
                return i;
            }
        }
        return 100;
    }

    /**
     * day is 0-based, hence the +1 to reach Calendar's Sunday-based constants; style is a Calendar
     * display style such as SHORT or LONG, and the name follows the default locale.
     */
    public static String getStringForDay(int day, int style) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, day + 1);
        return cal.getDisplayName(Calendar.DAY_OF_WEEK, style, Locale.getDefault());
    }

    /**
     * weekCycle and currentWeek are numeric strings. A one-week cycle returns 0, and cycles of 2
     * to 4 weeks return 1 to the cycle length from WEEK_OF_YEAR modulo that length, shifted by
     * currentWeek. Any other cycle or start gives -1. Example with cycle 3 and currentWeek 1: week
     * 7 gives 7 % 3 = 1 and 8 % 3 = 2, so neither test hits and the result is 1, while weeks 8 and
     * 9 give 2 and 3.
     */
    public static int getWeek(Calendar cal, String weekCycle, String currentWeek, int firstDay) {
        int duration = Integer.parseInt(weekCycle);
        if (duration == 1) return 0;
        int start = Integer.parseInt(currentWeek);
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        //days before the configured first day still belong to the previous week
        if (day < firstDay && firstDay != (cal.getFirstDayOfWeek() - 1)) week--;
        if (duration == 2) {
            if (start == 1) {
                return (week % 2 == 0) ? (2) : (1);
            } else if (start == 2) {
                return (week % 2 == 0) ? (1) : (2);
            }
        } else if (duration == 3) {
            if (start == 1) {
                if (week % 3 == 0) return 3;
                return ((week + 1) % 3 == 0) ? (2) : (1);
            } else if (start == 2) {
                if (week % 3 == 0) return 2;
                return ((week + 1) % 3 == 0) ? (1) : (3);
            } else if (start == 3) {
                if (week % 3 == 0) return 1;
                return ((week + 1) % 3 == 0) ? (3) : (2);
            }
        } else if (duration == 4) {
            if (start == 1) {
                if (week % 4 == 0) return 4;
                if ((week + 1) % 4 == 0) return 3;
                return ((week + 2) % 4 == 0) ? (2) : 1;
            } else if (start == 2) {
                if (week % 4 == 0) return 3;
                if ((week + 1) % 4 == 0) return 2;
                return ((week + 2) % 4 == 0) ? (1) : 4;
            } else if (start == 3) {
                if (week % 4 == 0) return 2;
                if ((week + 1) % 4 == 0) return 1;
                return ((week + 2) % 4 == 0) ? (4) : 3;
            } else if (start == 4) {
                if (week % 4 == 0) return 1;
                if ((week + 1) % 4 == 0) return 4;
                return ((week + 2) % 4 == 0) ? (3) : 2;
            }
        }
        return -1;
    }

    /**
     * Values 1 to 4 become letters; 0, the -1 that getWeek returns for unsupported cycles, and any
     * other value all show the every-week text.
     */
    public static String getWeekString(Context context, int week) {
        String s;
        switch (week) {
            case 0:
                s = context.getString(R.string.week_every);
                break;
            case 1:
                s = "A";
                break;
            case 2:
                s = "B";
                break;
            case 3:
                s = "C";
                break;
            case 4:
                s = "D";
                break;
            default:
                s = context.getString(R.string.week_every);
                break;
        }
        return s;
    }

    public static int getHour(int time) {
        return time / 60;
    }

    public static int getMinute(int time) {
        return time % 60;
    }

    /**
     * Sets hour and minute on today's date and formats it, so 605 minutes prints as 10:05 in a
     * 24-hour format.
     */
    public static String getTimeString(DateFormat dateFormat, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, getHour(minutes));
        cal.set(Calendar.MINUTE, getMinute(minutes));
        return dateFormat.format(cal.getTime());
    }

    public static String getType(Context context, int type) {
        return (type == 1) ? context.getString(R.string.type_exam) : context.getString(R.string.type_regular);
    }

}
