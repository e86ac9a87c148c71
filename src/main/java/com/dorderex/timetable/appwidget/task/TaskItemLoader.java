/*
 * Builds the task widget's list rows. It refreshes the creator's per-load settings, looks up the
 * active timetable, queries that timetable's tasks, and turns each cursor row, in cursor order,
 * into a WidgetItemState through the creator. updateEnv has to run before any createViewModel
 * call, because the creator reads the date and preferences that updateEnv caches.
 */
package com.dorderex.timetable.appwidget.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorderex.timetable.appwidget.core.WidgetItemLoader;
import com.dorderex.timetable.appwidget.core.WidgetItemState;
import com.dorderex.timetable.appwidget.core.WidgetItemStateCreator;
import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Task;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UnknownNullness")
public final class TaskItemLoader implements WidgetItemLoader {

    private final WidgetItemStateCreator<Task> creator;
    private final Context context;

    public TaskItemLoader(
            Context context,
            SharedPreferences sp,
            WidgetItemStateCreator<Task> creator
    ) {
        this.context = context;
        this.creator = creator;
    }

    @Override
    public List<WidgetItemState> load() {
        creator.updateEnv();

        String timetableId = TimetableProviderQueries.getActiveTimetableId(context);
        ObjectCursor<Task> cursor = TimetableProviderQueries.getTasksCursor(context, 0, 1, false, timetableId);
        // Sized from the cursor count so the list holds one state per task row without growing.
        List<WidgetItemState> states = new ArrayList<>(cursor.getCount());

        // Rewinds to before the first row so the moveToNext loop starts at row zero.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Task task = cursor.getModel();
            states.add(creator.createViewModel(task));
        }

        cursor.close();
        return states;
    }


}
