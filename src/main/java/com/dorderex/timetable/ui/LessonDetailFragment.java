/*
 * Shows the details of one lesson: its subject, day, times, type, teacher and room, tinted with
 * the lesson's colour, plus counts of assignments and exams for the same subject and timetable.
 * The lesson starts out from the fragment arguments built by newInstance. Two loaders then keep it
 * current: loader 0 reloads the lesson by id and redraws the view, and loader 1 counts tasks by
 * subject and timetable. When a reload brings a different subject, loader 1 restarts. An optional
 * addtask flag opens task creation once, after the activity exists.
 */
package com.dorderex.timetable.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Acts as its own callback for the lesson loader (id 0). The task loader (id 1) uses the separate
 * mTasksCallback field, because one class cannot implement LoaderCallbacks for two result types.
 */
public class LessonDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<ObjectCursor<Lesson>>, TimetableDetailFragment {

    /**
     * Host activity cast to MainActivity in onCreate. It supplies the preferences, the mTablet
     * flag, navigation and search mode.
     */
    private MainActivity mActivity;
    /**
     * Locale time format switched to UTC, so lesson start and end values are formatted without the
     * device's zone offset.
     */
    private DateFormat mTimeFormat;

    /**
     * Replaced by every non-empty lesson loader result. Both loaders read its id, subject or
     * timetable id when they create their queries.
     */
    private Lesson lesson;
    /**
     * Cleared after the first use in onActivityCreated, so task creation opens only once.
     */
    private boolean addTask;

    private Toolbar toolbar;

    private TextView subjectText;
    private TextView dayText;
    private TextView timeText;
    private TextView typeText;
    private TextView teacherText;
    private TextView placeText;

    private ImageView dayIcon;
    private ImageView timeIcon;
    private ImageView typeIcon;
    private ImageView teacherIcon;
    private ImageView placeIcon;

    private TextView assignmentUndoneText;
    private TextView assignmentWithinText;
    private TextView examUndoneText;
    private TextView examWithinText;

    private Button assignmentViewButton;
    private Button assignmentNewButton;
    private Button examViewButton;
    private Button examNewButton;

    /**
     * Stores the lesson with UiUtil.putLesson and the flag under "addtask". onCreate reads both
     * back with the same helper and key, so the two places must stay in step.
     */
    static LessonDetailFragment newInstance(Lesson lesson, boolean addTask){
        LessonDetailFragment f = new LessonDetailFragment();
        final Bundle args = new Bundle();
        UiUtil.putLesson(args, lesson);
        args.putBoolean("addtask", addTask);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mActivity = (MainActivity) getActivity();
        // Follows the device's 12 or 24 hour setting. The UTC zone set on the next line is what
        // keeps stored times from shifting.
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
        mTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Bundle args = getArguments();
        lesson = UiUtil.getLesson(args);
        // Defaults to false when the key is absent, which is the case after onActivityCreated has
        // removed it.
        addTask = args.getBoolean("addtask", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Ids 0 and 1 tell the lesson loader and the task loader apart. The restartLoader call in
        // onLoadFinished relies on the task loader being id 1.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, mTasksCallback);

        View v = inflater.inflate(R.layout.lessondetailfragment, container, false);

        NestedScrollView scrollView = v.findViewById(R.id.lesson_detail_scrollview);
        toolbar = v.findViewById(R.id.lesson_detail_toolbar);

        subjectText = v.findViewById(R.id.lesson_detail_subject);
        dayText = v.findViewById(R.id.lesson_detail_day_text);
        dayIcon = v.findViewById(R.id.lesson_detail_day_icon);
        timeText = v.findViewById(R.id.lesson_detail_time_text);
        timeIcon = v.findViewById(R.id.lesson_detail_time_icon);
        typeText = v.findViewById(R.id.lesson_detail_type_text);
        typeIcon = v.findViewById(R.id.lesson_detail_type_icon);
        teacherText = v.findViewById(R.id.lesson_detail_teacher_text);
        teacherIcon = v.findViewById(R.id.lesson_detail_teacher_icon);
        placeText = v.findViewById(R.id.lesson_detail_place_text);
        placeIcon = v.findViewById(R.id.lesson_detail_place_icon);

        assignmentUndoneText = v.findViewById(R.id.lesson_detail_assignment_text1);
        assignmentWithinText = v.findViewById(R.id.lesson_detail_assignment_text2);
        assignmentViewButton = v.findViewById(R.id.lesson_detail_assignment_button1);
        assignmentNewButton = v.findViewById(R.id.lesson_detail_assignment_button2);

        examUndoneText = v.findViewById(R.id.lesson_detail_exam_text1);
        examWithinText = v.findViewById(R.id.lesson_detail_exam_text2);
        examViewButton = v.findViewById(R.id.lesson_detail_exam_button1);
        examNewButton = v.findViewById(R.id.lesson_detail_exam_button2);

        // setY stores scrollY minus the toolbar's top as its translation, which pins the toolbar
        // to the visible top while the content scrolls. The subject text copies that translation
        // so it moves with the toolbar. Example: a toolbar top of 0 and scrollY 120 translate both
        // views by 120.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            toolbar.setY(scrollY);
            subjectText.setTranslationY(toolbar.getTranslationY());
        });
        toolbar.setY(scrollView.getScrollY());
        // Sets the same offset once for the initial scroll position, computed directly as scrollY
        // minus top, before any scroll event arrives.
        subjectText.setTranslationY(scrollView.getScrollY() - toolbar.getTop());
        toolbar.setNavigationOnClickListener(view -> ((MainActivity) getActivity()).finishDetailMode());

        toolbar.inflateMenu(R.menu.lessondetailfragment);
        // Sends toolbar menu clicks through onOptionsItemSelected, so toolbar items and options
        // menu items share one handler.
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);

        // Switches navigation to position 3 and searches by the lesson's subject. The exam button
        // below does the same with position 4.
        assignmentViewButton.setOnClickListener(view -> {
            mActivity.changeNavigation(3, false, true);
            mActivity.startSearchMode(lesson.getSubject());
        });
        // Type 0 here and type 1 for the exam button match the task types counted in the task
        // loader: 0 for assignments and 1 for exams.
        assignmentNewButton.setOnClickListener(view -> UiUtil.createTask(getActivity(), lesson.getTimetableId(), 0, lesson.getSubject(), lesson.getColor()));

        examViewButton.setOnClickListener(view -> {
            mActivity.changeNavigation(4, false, true);
            mActivity.startSearchMode(lesson.getSubject());
        });
        examNewButton.setOnClickListener(view -> UiUtil.createTask(getActivity(), lesson.getTimetableId(), 1, lesson.getSubject(), lesson.getColor()));

        fillView();

        return v;
    }

    /**
     * Called from onCreateView and again after each lesson reload. It reads only the lesson field
     * and the views bound in onCreateView, so those views must exist first.
     */
    private void fillView() {
        subjectText.setText(lesson.getSubject());
        String day = TimeUtil.getStringForDay(lesson.getDay(), Calendar.LONG);
        // A week cycle of "1", which is also the default, shows only the weekday. Any other value
        // adds the week string for the lesson's week.
        if(PreferenceManager.getDefaultSharedPreferences(mActivity).getString("weekcycle", "1").equals("1")) {
            dayText.setText(day);
        } else {
            String week = TimeUtil.getWeekString(mActivity, lesson.getWeek());
            dayText.setText(getString(R.string.lessondetail_weekday, day, week));
        }
        int number = lesson.getLesson();
        String start = TimeUtil.getTimeString(mTimeFormat, lesson.getStart());
        String end = TimeUtil.getTimeString(mTimeFormat, lesson.getEnd());
        // A lesson number of 0 or less selects the format without a number. Example: number 3
        // gives the numbered format filled with 3, start and end.
        if(number <= 0) {
            timeText.setText(getString(R.string.lessondetail_times, start, end));
        } else {
            timeText.setText(getString(R.string.lessondetail_times_number, number, start, end));
        }
        typeText.setText(lesson.getType());
        teacherText.setText(lesson.getTeacher());
        placeText.setText(lesson.getRoom());
        // Type, teacher and room rows are hidden along with their icons when the text is empty.
        // This keeps the icons from standing alone.
        typeText.setVisibility(TextUtils.isEmpty(typeText.getText()) ? View.GONE : View.VISIBLE );
        typeIcon.setVisibility(typeText.getVisibility());
        teacherText.setVisibility(TextUtils.isEmpty(teacherText.getText()) ? View.GONE : View.VISIBLE );
        teacherIcon.setVisibility(teacherText.getVisibility());
        placeText.setVisibility(TextUtils.isEmpty(placeText.getText()) ? View.GONE : View.VISIBLE );
        placeIcon.setVisibility(placeText.getVisibility());

        // Only on non-tablet layouts. compositeColors lays the status_bar colour over the lesson
        // colour, so any transparency in status_bar lets the lesson colour show through.
        if(!mActivity.mTablet) {
            int originalColor = ContextCompat.getColor(mActivity, R.color.status_bar);
            int mixedColor = ColorUtils.compositeColors(originalColor, lesson.getColor());
            UiUtil.setStatusBarColor(mActivity, mixedColor);
        }

        // One colour list serves the toolbar background, every icon and the four buttons. Changing
        // the lesson colour recolours all of them together.
        ColorStateList colorStateList = ColorStateList.valueOf(lesson.getColor());
        toolbar.setBackgroundTintList(colorStateList);
        dayIcon.setImageTintList(colorStateList);
        timeIcon.setImageTintList(colorStateList);
        typeIcon.setImageTintList(colorStateList);
        teacherIcon.setImageTintList(colorStateList);
        placeIcon.setImageTintList(colorStateList);
        assignmentViewButton.setTextColor(colorStateList);
        assignmentNewButton.setTextColor(colorStateList);
        examViewButton.setTextColor(colorStateList);
        examNewButton.setTextColor(colorStateList);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both the field and the argument are cleared, so a recreated fragment, which gets the
        // same arguments bundle back, does not open task creation again.
        if(addTask) {
            addTask = false;
            getArguments().remove("addtask");
            UiUtil.createTask(getActivity(), lesson.getTimetableId(), lesson.getSubject(), lesson.getColor());
        }
    }

    @Override
    public String getShownItemId() {
        // Returns null until a lesson is set.
        return lesson != null ? lesson.getId() : null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.lessondetailfragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.lesson_detail_edit) {
            UiUtil.editLesson(getActivity(), lesson);
        } else if (itemId == R.id.lesson_detail_delete) {
            UiUtil.deleteLesson(getActivity(), Collections.singletonList(lesson));
        }
        // Returns the superclass result for handled items too, so edit and delete do not report
        // the item as consumed.
        return super.onOptionsItemSelected(menuItem);
    }

    private final LoaderManager.LoaderCallbacks<ObjectCursor<Task>> mTasksCallback = new LoaderManager.LoaderCallbacks<ObjectCursor<Task>>(){
        @Override
        public Loader<ObjectCursor<Task>> onCreateLoader(int id, Bundle args) {
            // Tasks are matched by subject text and timetable id, not by lesson id. Every lesson
            // with the same subject shares these counts.
            return TimetableProviderQueries.getTasksNumbersCursorLoader(mActivity, lesson.getSubject(), lesson.getTimetableId());
        }

        @Override
        public void onLoadFinished(Loader<ObjectCursor<Task>> loader, ObjectCursor<Task> cursor) {
            Calendar withinC = TimeUtil.getUTCCalendar();
            withinC.setTimeZone(TimeZone.getTimeZone("UTC"));
            withinC.set(Calendar.HOUR_OF_DAY, 0);
            withinC.set(Calendar.MINUTE, 0);
            withinC.set(Calendar.SECOND, 0);
            withinC.set(Calendar.MILLISECOND, 0);
            // tasks due before midnight ending the 14th day from today count as "within"
            withinC.add(Calendar.DAY_OF_YEAR, 14 + 1);
            long within = withinC.getTimeInMillis();
            int assignmentsNumber = 0, examNumber = 0, assignmentsNumberWithin = 0, examNumberWithin = 0;
            // Walks the rows until moveToPosition fails. An empty cursor leaves all four counts at
            // 0, and both sections are then hidden.
            for(int n = 0; cursor.moveToPosition(n); n++) {
                Task task = cursor.getModel();
                int type = task.getType();
                long due = task.getDate();
                // Rows with a type other than 0 or 1 are skipped and counted nowhere.
                switch(type) {
                    case 0:
                        assignmentsNumber++;
                        if(due < within) {
                            assignmentsNumberWithin++;
                        }
                        break;
                    case 1:
                        examNumber++;
                        if(due < within) {
                            examNumberWithin++;
                        }
                        break;
                }
            }
            // The whole assignment block, including the view button, is shown only when at least
            // one assignment row exists. The new button stays visible either way.
            if(assignmentsNumber > 0) {
                assignmentUndoneText.setVisibility(View.VISIBLE);
                assignmentWithinText.setVisibility(View.VISIBLE);
                assignmentViewButton.setVisibility(View.VISIBLE);
                assignmentUndoneText.setText(getString(R.string.lessondetail_assignments_undone, assignmentsNumber));
                // The 14 shown here must match the 14 + 1 day offset above, or the label and the
                // count will disagree.
                assignmentWithinText.setText(getString(R.string.lessondetail_due_within, assignmentsNumberWithin, 14));
            } else {
                assignmentUndoneText.setVisibility(View.GONE);
                assignmentWithinText.setVisibility(View.GONE);
                assignmentViewButton.setVisibility(View.GONE);
            }
            if(examNumber > 0) {
                examUndoneText.setVisibility(View.VISIBLE);
                examWithinText.setVisibility(View.VISIBLE);
                examViewButton.setVisibility(View.VISIBLE);
                examUndoneText.setText(getString(R.string.lessondetail_exams_undone, examNumber));
                examWithinText.setText(getString(R.string.lessondetail_due_within, examNumberWithin, 14));
            } else {
                examUndoneText.setVisibility(View.GONE);
                examWithinText.setVisibility(View.GONE);
                examViewButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<ObjectCursor<Task>> loader) {
        }
    };

    @Override
    public Loader<ObjectCursor<Lesson>> onCreateLoader(int id, Bundle args) {
        // Queries by the id of the current lesson, which comes from the arguments on first load.
        return TimetableProviderQueries.getLessonCursorLoader(mActivity, lesson.getId());
    }

    @Override
    public void onLoadFinished(Loader<ObjectCursor<Lesson>> loader, ObjectCursor<Lesson> data) {
        // An empty result leaves the previous lesson and its view in place.
        if(data.moveToFirst()) {
            String subject = lesson.getSubject();
            lesson = data.getModel();
            // The task query depends on the subject, so a renamed subject restarts loader 1 so the
            // counts match the new name.
            if(!lesson.getSubject().equals(subject)){
                LoaderManager.getInstance(this).restartLoader(1, null, mTasksCallback);
            }
            fillView();
        }
    }

    @Override
    public void onLoaderReset(Loader<ObjectCursor<Lesson>> loader) {
    }
}
