/*
 * Defines the authority and content URIs that TimetableProvider matches and that
 * TimetableProviderCUD writes to. The authority is built when the class loads, from the app's
 * BuildConfig APPLICATION_ID.
 */
package com.dorderex.timetable.data;

import android.app.SearchManager;
import android.net.Uri;

//Content URIs of the TimetableProvider
public final class TimetableProviderContract {
    private static String APPLICATION_ID;

    static {
        try {
            // The value is read by reflection, and any failure is rethrown as a RuntimeException,
            // which makes class initialisation fail. This block must stay above AUTHORITY, because
            // static initialisers run in textual order and AUTHORITY would otherwise read null.
            APPLICATION_ID = (String) Class.forName("com.dorderex.timetable.BuildConfig")
                    .getDeclaredField("APPLICATION_ID").get(null);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    static final String AUTHORITY = APPLICATION_ID + ".TimetableProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final class Lessons {
        static final Uri CONTENT_URI = Uri.withAppendedPath(TimetableProviderContract.CONTENT_URI, "lessons");
        public static final Uri CONTENT_URI_TYPE = Uri.withAppendedPath(TimetableProviderContract.CONTENT_URI, "type");
        public static final Uri CONTENT_URI_ROOM = Uri.withAppendedPath(TimetableProviderContract.CONTENT_URI, "room");
        public static final Uri CONTENT_URI_TEACHER = Uri.withAppendedPath(TimetableProviderContract.CONTENT_URI, "teacher");
    }

    public static final class Tasks {
        static final Uri CONTENT_URI = Uri.withAppendedPath(TimetableProviderContract.CONTENT_URI, "tasks");
        public static final Uri CONTENT_URI_CUSTOMTYPE = Uri.withAppendedPath(TimetableProviderContract.CONTENT_URI, "customtype");
    }

    public static final class Holidays {
        static final Uri CONTENT_URI = Uri.withAppendedPath(TimetableProviderContract.CONTENT_URI, "holidays");
    }

    public static final class Timetables {
        static final Uri CONTENT_URI = Uri.withAppendedPath(TimetableProviderContract.CONTENT_URI, "timetable");
    }

    public static final class Subjects {
        /**
         * Shares its path with search suggestions, so subject writes reach the provider's codes 7
         * and 8.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TimetableProviderContract.CONTENT_URI, SearchManager.SUGGEST_URI_PATH_QUERY);
    }
}
