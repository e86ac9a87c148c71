/*
 * Builds and pushes the header and list setup for the big and small tasks widgets. updateWidget
 * and TasksFactory send intents to this IntentService. onHandleIntent builds one RemoteViews per
 * layout with buildUpdate and then, on the main thread, updates every widget id of both providers.
 * A plain update also tells each list its data changed, which makes TasksFactory reload. The
 * widget_headeropen action only rebuilds the header with a new navigation target.
 */
package com.dorderex.timetable.appwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.dorderex.timetable.Logr;
import com.dorderex.timetable.R;
import com.dorderex.timetable.ui.MainActivity;

public class TasksUpdateService extends IntentService {

    // use from app to start update
    public static void updateWidget(Context context) {
        Intent intent = new Intent(context, TasksUpdateService.class);
        // The action decides in onHandleIntent whether the list data is refreshed as well.
        intent.setAction("widget_update");
        context.startService(intent);
    }

    public TasksUpdateService() {
        super(TasksUpdateService.class.getName());
    }

    // do the heavy work here
    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action = intent.getAction();
        // A missing extra means target 3, so every plain update resets the header to its default.
        final int openHeaderView = intent.getIntExtra("headeropen", 3);

        Logr.i("onHandleIntent action: " + action + " headerOpenView: " + openHeaderView);

        final AppWidgetManager manager = AppWidgetManager.getInstance(this);
        final ComponentName bigWidget = new ComponentName(this, TasksWidgetProvider.class);
        final ComponentName smallWidget = new ComponentName(this, SmallTasksWidgetProvider.class);

        final int[] bigWidgetIds = manager.getAppWidgetIds(bigWidget);
        final int[] smallWidgetIds = manager.getAppWidgetIds(smallWidget);

        // build both updates
        final RemoteViews big = buildUpdate(this, true, openHeaderView);
        final RemoteViews small = buildUpdate(this, false, openHeaderView);

        // update widgets
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Both layouts go to getViewsForSize; only the last argument differs, big for big
                // widget ids and small for small widget ids.
                for (final int id : bigWidgetIds) {
                    manager.updateAppWidget(id, TimetableUpdateService.getViewsForSize(id, manager, big, small, big));
                    // Skipped for widget_headeropen, because notifying would make
                    // TasksFactory.onDataSetChanged run again and post another header update.
                    if (!action.equals("widget_headeropen")) {
                        manager.notifyAppWidgetViewDataChanged(id, android.R.id.list);
                    }
                }
                for (final int id : smallWidgetIds) {
                    manager.updateAppWidget(id, TimetableUpdateService.getViewsForSize(id, manager, big, small, small));
                    if (!action.equals("widget_headeropen")) {
                        manager.notifyAppWidgetViewDataChanged(id, android.R.id.list);
                    }
                }
            }
        });
    }

    public static RemoteViews buildUpdate(Context context, boolean isBigWidget, int openHeaderView) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = sharedPreferences.getString("themewidget", "light");
        // Percentage string from preferences, parsed the same way as in TasksFactory.
        int transparency = Integer.parseInt(sharedPreferences.getString("themewidget_transparency", "75"));
        
        final int layoutId;
        if (isBigWidget) {
            layoutId = R.layout.widget_timetable;
        } else {
            layoutId = R.layout.widget_timetable_small;
        }
        final RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);

        // apply the theme and transparency to the widget
        TimetableUpdateService.applyTheme(rv, context.getResources(), theme, transparency, -1);

        // set the header title
        String title = context.getString(R.string.tasks);

        rv.setTextViewText(R.id.widget_header_title, title);

        // add click listeners (open app and add event/task)
        // header
        {
            final Intent intent = new Intent(context, MainActivity.class);
            // Tapping the title opens MainActivity at the target passed in, 3 or 4 as chosen by
            // TasksFactory.
            intent.putExtra("navigation", openHeaderView);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Each PendingIntent uses its own request code. Matching PendingIntents does not
            // compare extras, so a shared code would let FLAG_UPDATE_CURRENT overwrite one
            // intent's extras with the other's.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 923471, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.widget_header_title, pendingIntent);
        }

        // add
        {
            final Intent intent = new Intent(context, MainActivity.class);
            // Always target 3 plus the addtask flag, whatever the header target is.
            intent.putExtra("navigation", 3);
            intent.putExtra("addtask", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 923472, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.widget_header_add, pendingIntent);
        }

        // set the adapter and empty view
        Intent intent = new Intent(context, TasksFactoryService.class);
        // Storing the intent's own URI form as its data makes that data part of how the system
        // compares this adapter intent with others.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(android.R.id.list, intent);

        // set the click listener for the event
        Intent clickIntentTemplate = new Intent(context, MainActivity.class);
        clickIntentTemplate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        clickIntentTemplate.setData(Uri.parse(clickIntentTemplate.toUri(Intent.URI_INTENT_SCHEME)));
        // Rows supply only fill-in extras (navigation and object) through setOnClickFillInIntent;
        // the system merges them into this template when a row is tapped.
        PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, 382191, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(android.R.id.list, clickPendingIntentTemplate);

        // set empty list view
        rv.setEmptyView(android.R.id.list, android.R.id.empty);
        // Shown in place of the list when the factory reports zero rows, as it does before its
        // first refresh.
        rv.setTextViewText(android.R.id.empty, context.getString(R.string.widget_empty));

        return rv;
    }
}
