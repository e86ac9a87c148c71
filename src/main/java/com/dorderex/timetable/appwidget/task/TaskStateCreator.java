/*
 * Builds the whole-widget WidgetState for the task widget. It sets the layout for size and theme,
 * a background whose transparency comes from a preference, a title that opens the homework screen,
 * a button that opens the new-task screen, a click target for list rows and the empty-list text.
 * The static helpers read the same theme and transparency preferences. TaskItemStateCreator reuses
 * getBackgroundColor so that row highlights match the widget background.
 */
package com.dorderex.timetable.appwidget.task;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.dorderex.timetable.appwidget.core.WidgetState;
import com.dorderex.timetable.appwidget.core.WidgetStateCreator;
import com.dorderex.timetable.data.ProviderCompat;
import com.dorderex.timetable.modules.legacy.appwidget.R;

@SuppressLint("UnknownNullness")
public final class TaskStateCreator implements WidgetStateCreator {

    private final Context context;
    private final SharedPreferences preferences;
    private final ProviderCompat compat;

    public TaskStateCreator(
            Context context
    ) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.compat = ProviderCompat.providerCompat(context);
    }

    @Override
    public WidgetState createViewModel(boolean isBigWidget, int scrollTo) {
        boolean nightMode = nightMode(preferences);
        int layout = getLayout(isBigWidget, nightMode);
        int bgColor = getBackgroundColor(context, preferences, nightMode);
        // Only the big widget gets a title text.
        String title = isBigWidget ? context.getString(R.string.widget_title) : null;

        // Each PendingIntent gets its own request code. PendingIntents are matched by request code
        // and Intent, so the title and list-item targets stay distinct even though both wrap the
        // homework Intent.
        PendingIntent titleIntent = activityPendingIntent(
                context, 923471, compat.homeworkIntent(context)
        );
        int icon1 = R.drawable.ic_action_new_task;
        PendingIntent icon1Intent = activityPendingIntent(
                context, 923472, compat.newTaskIntent(context)
        );
        PendingIntent listItemIntent = activityPendingIntent(context, 382191, compat.homeworkIntent(context));
        String emptyText = context.getString(R.string.widget_notasks);

        // The second icon and its PendingIntent are left null; only the new-task icon is set.
        return new WidgetState(
                layout,
                bgColor,
                title, titleIntent,
                icon1, icon1Intent,
                null, null,
                listItemIntent,
                scrollTo, emptyText
        );
    }

    /**
     * Only the exact value "dark" selects night mode; a missing or any other value means day.
     */
    public static boolean nightMode(SharedPreferences sp) {
        String theme = sp.getString("themewidget", "light");
        return theme.equals("dark");
    }

    public static int getBackgroundColor(Context context, SharedPreferences sp, boolean nightMode) {
        int color = ContextCompat.getColor(
                context, nightMode ? R.color.__background_night : R.color.__background_day
        );
        String transparency =
                sp.getString("themewidget_transparency", "75");
        // The preference is a percentage string, scaled to 0–255 with integer arithmetic: "75"
        // gives 75*255/100 = 191, and "100" gives 255. A non-numeric value makes parseInt throw.
        int alpha = Integer.parseInt(transparency) * 255 / 100;
        // At full opacity the resource colour is returned as is, keeping its own alpha.
        if (alpha < 255) {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }
        return color;
    }

    public static int getLayout(boolean isBigWidget, boolean nightMode) {
        if (nightMode) {
            return isBigWidget ? R.layout.appwidget_with_top_header_night :
                    R.layout.appwidget_with_side_header_night;
        } else {
            return isBigWidget ? R.layout.appwidget_with_top_header_day :
                    R.layout.appwidget_with_side_header_day;
        }
    }

    /**
     * With FLAG_UPDATE_CURRENT, a repeat call with the same request code and a matching Intent
     * updates the extras of the existing PendingIntent instead of keeping the old ones.
     */
    public static PendingIntent activityPendingIntent(Context context, int requestCode, Intent intent) {
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
