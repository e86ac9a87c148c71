/*
 * Loads the task widget rows. After refreshing the creator's cached settings, it queries the tasks
 * of the current timetable and turns each cursor row, in cursor order, into one view model. The
 * cursor is closed before the list returns. An empty cursor gives an empty list, for which
 * TaskViewModelCreator supplies the widget_notasks text.
 */
package com.dorderex.timetable.appwidget;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Task;

import java.util.ArrayList;
import java.util.List;

final class TaskLoader implements WidgetFactory.Loader {
    private final Context context;
    private final SharedPreferences preferences;
    private final WidgetItemViewModel.Creator<Task> creator;

    TaskLoader(Context context,
                      SharedPreferences preferences,
                      WidgetItemViewModel.Creator<Task> creator) {
        this.context = context;
        this.preferences = preferences;
        this.creator = creator;
    }

    @Override
    public List<WidgetItemViewModel> load() {
        creator.updateEnv();

        String timetableId = preferences.getString("current_timetable", "default_timetable_id");

        ObjectCursor<Task> cursor =
                TimetableProviderQueries.getTasksCursor(context, 0, 1, false, timetableId);
        List<WidgetItemViewModel> items = new ArrayList<>(cursor.getCount());

        // Rewinds to before the first row so the loop starts at row 0.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Task task = cursor.getModel();
            WidgetItemViewModel item = creator.createViewModel(task);
            items.add(item);
        }
        cursor.close();
        return items;
    }
}
