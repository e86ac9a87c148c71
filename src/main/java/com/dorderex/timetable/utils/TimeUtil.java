package com.dorderex.timetable.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.modules.legacy.utils.R;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class TimeUtil {

    public static Calendar getUTCCalendar() {
        return getUTCCalendar(Calendar.getInstance());
    }

    /**
     * Copies the local wall-clock fields into a UTC calendar, so local 14:30 becomes 14:30 UTC
     * rather than the same instant. Milliseconds are zeroed.
     */
    public static Calendar getUTCCalendar(Calendar localCalendar) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        cal.set(localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH),
                localCalendar.get(Calendar.DAY_OF_MONTH), localCalendar.get(Calendar.HOUR_OF_DAY),
                localCalendar.get(Calendar.MINUTE), localCalendar.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    /**
     * Advances the provided {@code cal} to the next enabled day.
     * If {@code cal} is already a enabled day nothing will be done.
     *
     * @param cal   the starting day that will be advanced
     * @param days  the enabled days
     * @return {@code cal} advanced to the next enabled day, or a new UTC calendar for now if no enabled day
     * could be found within two weeks
     */
    public static Calendar setToNextEnabledDay(final Calendar cal, int[] days) {
        // Days are 0-based: Sunday is 0 and Saturday is 6.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        // The array is copied so the caller's order is untouched. The sort is required for
        // binarySearch.
        days = Arrays.copyOf(days, days.length);
        Arrays.sort(days);

        int count = 0;
        outer:
        while (Arrays.binarySearch(days, day) < 0) {
            // Give up after two weeks
            if (count >= 14) break outer;
            // Repeat until we have a next enabled day
            cal.add(Calendar.DAY_OF_YEAR, 1);
            day = cal.get(Calendar.DAY_OF_WEEK) - 1;
            count++;
        }

        // After 14 tries cal has still been moved forward 14 days, but the current time is
        // returned instead. An empty days array always ends here.
        if (count >= 14) return getUTCCalendar();
        else return cal;
    }

    /**
     * The enabled days set holds day strings "0" to "6", and an empty set means all days. Days
     * before firstDayOfWeek get 7 added so the order begins at firstDayOfWeek. Example: with
     * firstDayOfWeek 1, "0" sorts as 7, giving 1..6 then 0. A non-numeric entry throws.
     */
    public static int[] getEnabledDays(Set<String> enabledDays, final int firstDayOfWeek) {
        String[] dayStrings = enabledDays.size() > 0
                ? enabledDays.toArray(new String[enabledDays.size()]) :
                new String[] {"0", "1", "2", "3", "4", "5", "6"};

        int[] result = new int[dayStrings.length];
        Arrays.sort(dayStrings, (a, b) -> {
            int first = Integer.parseInt(a);
            int second = Integer.parseInt(b);
            if (first < firstDayOfWeek) first += 7;
            if (second < firstDayOfWeek) second += 7;
            return first == second ? 0 : (first < second ? -1 : 1);
        });
        for (int i = 0; i < dayStrings.length; i++) {
            result[i] = Integer.parseInt(dayStrings[i]);
        }
        return result;
    }

    public static int getPositionForDay(int day, int[] days) {
        for (int i = 0; i < days.length; i++) {
            if (days[i] == day) return i;
        }
        // 100 means the day is not in days.
        return 100;
    }

    public static String getStringForDay(int day, int style) {
        Calendar tmp = getUTCCalendar();
        tmp.set(Calendar.DAY_OF_WEEK, day + 1);
        return tmp.getDisplayName(Calendar.DAY_OF_WEEK, style, Locale.getDefault());
    }

    @SuppressLint("WrongConstant")
    public static int getWeek(Calendar cal, String cycle, String position, int firstDayOfWeek) {
        int cycleInt = Integer.parseInt(cycle);
        if (cycleInt == 1) return 0;

        int posInt = Integer.parseInt(position);

        int week = cal.get(Calendar.WEEK_OF_YEAR);
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        // When the timetable week starts on a different day than the calendar's, days before
        // firstDayOfWeek belong to the previous week number. Example: firstDayOfWeek 1 with first
        // day Sunday puts Sunday in the prior week.
        if (day < firstDayOfWeek && firstDayOfWeek != cal.getFirstDayOfWeek() - 1) week -= 1;

        if (cycleInt == 2) {
            if (posInt == 1) {
                //Week A on odd week numbers
                return week % 2 == 0 ? 2 : 1;
            } else if (posInt == 2) {
                //Week A on even week numbers
                return week % 2 == 0 ? 1 : 2;
            }
        } else if (cycleInt == 3) {
            // Example: week 7 gives 1, week 8 gives 2, week 9 gives 3.
            if (posInt == 1) {
                //Week A on week numbers of the form 3n + 1
                if (week % 3 == 0) {
                    return 3;
                } else if ((week + 1) % 3 == 0) {
                    return 2;
                } else {
                    return 1;
                }
            } else if (posInt == 2) {
                //Week A on week numbers of the form 3n + 2
                if (week % 3 == 0) {
                    return 2;
                } else if ((week + 1) % 3 == 0) {
                    return 1;
                } else {
                    return 3;
                }
            } else if (posInt == 3) {
                //Week A on week numbers of the form 3n
                if (week % 3 == 0) {
                    return 1;
                } else if ((week + 1) % 3 == 0) {
                    return 3;
                } else {
                    return 2;
                }
            }
        } else if (cycleInt == 4) {
            if (posInt == 1) {
                //Week A on week numbers of the form 4n + 1
                if (week % 4 == 0) {
                    return 4;
                } else if ((week + 1) % 4 == 0) {
                    return 3;
                } else if ((week + 2) % 4 == 0) {
                    return 2;
                } else {
                    return 1;
                }
            } else if (posInt == 2) {
                //Week A on week numbers of the form 4n + 2
                if (week % 4 == 0) {
                    return 3;
                } else if ((week + 1) % 4 == 0) {
                    return 2;
                } else if ((week + 2) % 4 == 0) {
                    return 1;
                } else {
                    return 4;
                }
            } else if (posInt == 3) {
                //Week A on week numbers of the form 4n + 3
                if (week % 4 == 0) {
                    return 2;
                } else if ((week + 1) % 4 == 0) {
                    return 1;
                } else if ((week + 2) % 4 == 0) {
                    return 4;
                } else {
                    return 3;
                }
            } else if (posInt == 4) {
                //Week A on week numbers of the form 4n
                if (week % 4 == 0) {
                    return 1;
                } else if ((week + 1) % 4 == 0) {
                    return 4;
                } else if ((week + 2) % 4 == 0) {
                    return 3;
                } else {
                    return 2;
                }
            }
        }
        return -1;
    }

    /**
     * Any unknown value is shown as "all", the same as 0.
     */
    public static String getWeekString(Context context, int week) {
        switch (week) {
            case 0:
                return context.getString(R.string.all);
            case 1:
                return context.getString(R.string.week_a);
            case 2:
                return context.getString(R.string.week_b);
            case 3:
                return context.getString(R.string.week_c);
            case 4:
                return context.getString(R.string.week_d);
            default:
                return context.getString(R.string.all);
        }
    }

    /**
     * Example: 605 minutes gives hour 10 and minute 5.
     */
    public static int getHour(int time) {
        return time / 60;
    }

    public static int getMinute(int time) {
        return time % 60;
    }

    public static String getTimeString(java.text.DateFormat timeFormat, int time) {
        Calendar temp = getUTCCalendar();
        temp.set(Calendar.HOUR_OF_DAY, getHour(time));
        temp.set(Calendar.MINUTE, getMinute(time));
        return timeFormat.format(temp.getTime());
    }

    public static void setCalToTime(Calendar cal, int time) {
        cal.set(Calendar.HOUR_OF_DAY, time / 60);
        cal.set(Calendar.MINUTE, time % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public static String formatHoliday(Context context, java.text.DateFormat format,
            Holiday holiday) {
        // Holiday times are UTC instants; another zone could show the wrong day.
        if (!"UTC".equals(format.getTimeZone().getID())) {
            throw new IllegalArgumentException(
                    "Expected UTC timezone format, not " + format.getTimeZone());
        }
        // A term start shows only its end date, and a term end shows only its start date.
        if (holiday.isTermStart()) {
            Calendar end = getUTCCalendar();
            end.setTimeInMillis(holiday.getDisplayableEnd());

            return format.format(end.getTime());
        } else if (holiday.isTermEnd()) {
            Calendar start = getUTCCalendar();
            start.setTimeInMillis(holiday.getDisplayableStart());

            return format.format(start.getTime());
        } else {
            Calendar start = getUTCCalendar();
            start.setTimeInMillis(holiday.getDisplayableStart());
            Calendar end = getUTCCalendar();
            end.setTimeInMillis(holiday.getDisplayableEnd());

            String time;
            // When start and end fall on the same calendar day, only one date is shown.
            if (start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR) && start.get(
                    Calendar.YEAR) == end.get(Calendar.YEAR)) {
                time = format.format(start.getTime());
            } else {
                String startFormat = format.format(start.getTime());
                String endFormat = format.format(end.getTime());
                time = String.format(context.getString(R.string.holiday_date), startFormat,
                        endFormat);
            }
            return time;
        }
    }

    /**
     * Returns the first matching holiday, or null when there is none or no cursor. The cursor is
     * closed only when it wraps a real cursor.
     */
    public static Holiday isHoliday(Context context, Calendar date, String timetableId) {
        ObjectCursor<Holiday> cursor = TimetableProviderQueries.getHolidaysForDateCursor(context,
                date.getTimeInMillis(), timetableId);
        if (cursor.getWrappedCursor() != null) {
            Holiday holiday = null;
            if (cursor.moveToFirst()) {
                holiday = cursor.getModel();
            }
            cursor.close();
            return holiday;
        } else return null;
    }
}
