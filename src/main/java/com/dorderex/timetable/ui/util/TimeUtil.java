/*
 * Date and time helpers for a timetable that numbers days 0 (Sunday) to 6 and stores times as
 * minutes since midnight. Calendars are rebuilt in UTC from local wall-clock fields, so formatting
 * works on those fields without an offset; getTimeString depends on this together with getHour and
 * getMinute. getEnabledDays orders the chosen days from the configured first weekday, and
 * getPositionForDay and setToNextEnabledDay work on such arrays. getWeek maps a calendar week
 * number to a week of a cycle of up to four.
 */
package com.dorderex.timetable.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dorderex.timetable.R;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class TimeUtil {

    public static Calendar getUTCCalendar() {
        Calendar calendar = Calendar.getInstance();
        return getUTCCalendar(calendar);
    }

    /**
     * Copies year, month, day, hour, minute and second, so the same wall-clock reading is kept
     * rather than the same instant, e.g. 09:30 local becomes 09:30 UTC. Milliseconds are zeroed
     * because set leaves them at the current time's value.
     */
    public static Calendar getUTCCalendar(Calendar cal) {
        Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        utcCalendar.set(Calendar.MILLISECOND, 0);
        return utcCalendar;
    }

    /**
     * Moves cal forward one day at a time, changing and returning it, until its weekday is in
     * enabledDays. The copy is sorted because binarySearch needs sorted input, and copying leaves
     * the caller's order untouched.
     */
    public static Calendar setToNextEnabledDay(Calendar cal, int[] enabledDays) {
        int currentDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
        int counter = 0;
        int[] orderedEnabledDays = Arrays.copyOf(enabledDays, enabledDays.length);
        Arrays.sort(orderedEnabledDays);
        while (Arrays.binarySearch(orderedEnabledDays, currentDay) < 0 && counter < 14) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            currentDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
            counter++;
        }
        // Fourteen steps without a match, as with an empty or out-of-range array, return the
        // current UTC calendar instead of cal.
        if (counter >= 14) { // Just to ensure no loop
            return getUTCCalendar();
        }
        return cal;
    }

    /**
     * An empty set counts as all seven days. Each string must parse as an integer, or the sort
     * throws NumberFormatException.
     */
    public static int[] getEnabledDays(Set<String> enabledDays, int firstDayOfWeek) {
        final String[] enabledDaysArray;
        if (enabledDays.size() > 0) {
            enabledDaysArray = enabledDays.toArray(new String[enabledDays.size()]);
        } else {
            enabledDaysArray = new String[]{"0", "1", "2", "3", "4", "5", "6"};
        }
        int[] days = new int[enabledDaysArray.length];

        Arrays.sort(enabledDaysArray, (s1, s2) -> {
            int i1 = Integer.parseInt(s1);
            int i2 = Integer.parseInt(s2);
            // Days before the first weekday are shifted by a week so they sort after it. For
            // example, firstDayOfWeek 1 with days {0,1,5} turns Sunday into 7, and the order
            // becomes 1,5,0.
            if (i1 < firstDayOfWeek) {
                i1 += 7;
            }
            if (i2 < firstDayOfWeek) {
                i2 += 7;
            }
            if (i1 < i2) {
                return -1;
            } else if (i1 == i2) {
                return 0;
            } else {
                return 1;
            }
        });

        for (int i = 0; i < enabledDaysArray.length; i++) {
            days[i] = Integer.parseInt(enabledDaysArray[i]);
        }
        return days;
    }

    /**
     * Returns 100 when day is absent, past any index of a seven-day array.
     */
    public static int getPositionForDay(int day, int[] ordered_days) {
        for (int i = 0; i < ordered_days.length; i++) {
            if (ordered_days[i] == day) {
                return i;
            }
        }
        return 100;
    }

    /**
     * type is passed to getDisplayName as the style, such as Calendar.SHORT or LONG; day+1 turns
     * the 0-based day back into Calendar's 1-based DAY_OF_WEEK.
     */
    public static String getStringForDay(int day, int type) {
        Calendar calendar = getUTCCalendar();
        calendar.set(Calendar.DAY_OF_WEEK, day + 1);
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, type, Locale.getDefault());
    }

    /**
     * Returns 0 for a one-week cycle and 1 to total for cycles of 2 to 4. It returns -1 when
     * weekcycle or currentweek falls outside the handled values. Both strings must parse as
     * integers.
     */
    @SuppressLint("WrongConstant")
    public static int getWeek(Calendar calendar, String weekcycle, String currentweek, int firstday) {
        int total = Integer.parseInt(weekcycle);
        if (total == 1) {
            return 0;
        }

        int calWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        int calDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        int count = Integer.parseInt(currentweek);
        // When the day falls before the configured first weekday and the calendar's own week
        // starts elsewhere, the previous week's number is used. For example, firstday 1 on a
        // calendar whose weeks start Sunday makes a Sunday (0) count with the week before.
        if (calDay < firstday && firstday != calendar.getFirstDayOfWeek() - 1) {
            calWeek--;
        }

        // Every branch below equals floorMod(calWeek - count, total) + 1. For example, total 3,
        // count 2 and week 14 give (14 - 2) mod 3 = 0, so cycle week 1, which the (calWeek + 1) %
        // 3 == 0 test also selects.
        if (total == 2) {
            if (count == 1) {
                if (calWeek % 2 != 0) {
                    return 1;
                } else {
                    return 2;
                }
            } else if (count == 2) {
                if (calWeek % 2 != 0) {
                    return 2;
                } else {
                    return 1;
                }
            }
        } else if (total == 3) {
            if (count == 1) {
                if (calWeek % 3 == 0) {
                    return 3;
                } else if ((calWeek + 1) % 3 == 0) {
                    return 2;
                } else {
                    return 1;
                }
            } else if (count == 2) {
                if (calWeek % 3 == 0) {
                    return 2;
                } else if ((calWeek + 1) % 3 == 0) {
                    return 1;
                } else {
                    return 3;
                }
            } else if (count == 3) {
                if (calWeek % 3 == 0) {
                    return 1;
                } else if ((calWeek + 1) % 3 == 0) {
                    return 3;
                } else {
                    return 2;
                }
            }
        } else if (total == 4) {
            if (count == 1) {
                if (calWeek % 4 == 0) {
                    return 4;
                } else if ((calWeek + 1) % 4 == 0) {
                    return 3;
                } else if ((calWeek + 2) % 4 == 0) {
                    return 2;
                } else {
                    return 1;
                }
            } else if (count == 2) {
                if (calWeek % 4 == 0) {
                    return 3;
                } else if ((calWeek + 1) % 4 == 0) {
                    return 2;
                } else if ((calWeek + 2) % 4 == 0) {
                    return 1;
                } else {
                    return 4;
                }
            } else if (count == 3) {
                if (calWeek % 4 == 0) {
                    return 2;
                } else if ((calWeek + 1) % 4 == 0) {
                    return 1;
                } else if ((calWeek + 2) % 4 == 0) {
                    return 4;
                } else {
                    return 3;
                }
            } else if (count == 4) {
                if (calWeek % 4 == 0) {
                    return 1;
                } else if ((calWeek + 1) % 4 == 0) {
                    return 4;
                } else if ((calWeek + 2) % 4 == 0) {
                    return 3;
                } else {
                    return 2;
                }
            }
        }

        return -1;
    }

    public static String getWeekString(Context context, int weekType) {
        String weekTypeString;
        // 0 and any value outside 1 to 4, including getWeek's -1, map to the all-weeks label.
        switch (weekType) {
            case 0:
                weekTypeString = context.getString(R.string.all);
                break;
            case 1:
                weekTypeString = context.getString(R.string.week_a);
                break;
            case 2:
                weekTypeString = context.getString(R.string.week_b);
                break;
            case 3:
                weekTypeString = context.getString(R.string.week_c);
                break;
            case 4:
                weekTypeString = context.getString(R.string.week_d);
                break;
            default:
                weekTypeString = context.getString(R.string.all);
                break;
        }
        return weekTypeString;
    }

    /**
     * time is minutes since midnight, e.g. 875 gives hour 14 here and minute 35 in getMinute.
     */
    public static int getHour(int time) {
        return time / 60;
    }

    public static int getMinute(int time) {
        return time % 60;
    }

    /**
     * Sets hour and minute on today's UTC calendar and keeps its current seconds. A format in UTC
     * prints the stored time unchanged; a format in another zone shifts it by that zone's offset.
     */
    public static String getTimeString(DateFormat format, int time) {
        Calendar cal = getUTCCalendar();
        cal.set(Calendar.HOUR_OF_DAY, getHour(time));
        cal.set(Calendar.MINUTE, getMinute(time));
        return format.format(cal.getTime());
    }

    /**
     * Changes calendar in place and zeroes seconds and milliseconds, e.g. 510 sets 08:30:00.000.
     * Date and zone are left as they are.
     */
    public static void setCalToTime(Calendar calendar, int minutesOfDay) {
        calendar.set(Calendar.HOUR_OF_DAY, minutesOfDay / 60);
        calendar.set(Calendar.MINUTE, minutesOfDay % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
