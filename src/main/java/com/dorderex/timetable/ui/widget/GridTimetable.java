/*
 * Draws one week of lessons as a grid and turns taps and long presses into adapter-style item
 * callbacks. The constructor reads the enabled days, the first weekday and the lesson count from
 * the default shared preferences, so these stay fixed for the life of the view. setLessonArray
 * stores the lessons and drops the cached cells. layoutLessons rebuilds the cells from the current
 * size the next time onDraw or hit needs them, so the cells drawn and the cells tested for taps
 * are the same rectangles. The GestureDetector passes each tap or long press to hit, and the
 * {position, id} pair it returns goes to the matching listener.
 */
package com.dorderex.timetable.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.model.Item;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.ui.LessonGridFragment;
import com.dorderex.timetable.ui.MainActivity;
import com.dorderex.timetable.utils.TimeUtil;

import java.util.Calendar;
import java.util.Set;

/**
 * One week as a grid: the enabled days across, the lesson numbers down. A tap on a lesson reports
 * id -1 and the lesson's index in the array given to setLessonArray; a tap on an empty slot
 * reports the day (0 = Sunday) as position and the lesson number as id.
 */
public class GridTimetable extends View {
    /**
     * Day numbers in column order, as returned by TimeUtil.getEnabledDays; column c shows day
     * mDays[c].
     */
    private final int[] mDays;
    /**
     * Number of rows drawn, and the highest lesson number an empty-slot tap can report.
     */
    private final int mRows;
    /**
     * Today's weekday from the UTC calendar, with Calendar.SUNDAY (1) mapped to 0; it is read
     * once, in the constructor.
     */
    private final int mTodayDay;
    /**
     * Set by setPositions; today's header is accented only while this is true.
     */
    private boolean mCurrentWeek;

    /**
     * Starts empty so that onDraw and hit work before setLessonArray is called.
     */
    private Lesson[] mLessons = new Lesson[0];
    /** The cell of each lesson, or null until the next layoutLessons. */
    private RectF[] mLessonRects;
    /**
     * Id of the lesson drawn with an outline, or null for none.
     */
    private String mSelectedId;
    /**
     * Asked by hit whether empty-slot taps are blocked; while it is null they never are.
     */
    private LessonGridFragment mFragment;

    private AdapterView.OnItemClickListener mClickListener;
    private AdapterView.OnItemLongClickListener mLongClickListener;
    private final GestureDetector mGestureDetector;

    /**
     * Height of the day-name row and width of the lesson-number column, in pixels, kept out of the
     * cell area.
     */
    private final float mHeaderHeight;
    private final float mNumberWidth;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLessonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTextColor;
    private final int mAccentColor;

    public GridTimetable(Context context, AttributeSet attrs) {
        super(context, attrs);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> enabledDays = prefs.getStringSet("enableddays", PreferenceUtil.DEF_ENABLEDDAYS);
        // The preference is stored as a string, so a value that is not a number throws
        // NumberFormatException here.
        int firstDay = Integer.parseInt(prefs.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
        mDays = TimeUtil.getEnabledDays(enabledDays, firstDay);
        // The week query only returns lessons up to this number.
        mRows = Integer.parseInt(prefs.getString("lessonnumb", "15"));
        mTodayDay = TimeUtil.getUTCCalendar().get(Calendar.DAY_OF_WEEK) - 1;

        // Theme colours for text and accent, with black and blue as fallbacks when the theme lacks
        // them.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary, android.R.attr.colorAccent});
        mTextColor = a.getColor(0, Color.BLACK);
        mAccentColor = a.getColor(1, Color.BLUE);
        a.recycle();

        mHeaderHeight = dp(32);
        mNumberWidth = dp(28);
        mLinePaint.setColor(0x1F808080);
        mLinePaint.setStrokeWidth(dp(1));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mSelectedPaint.setStyle(Paint.Style.STROKE);
        mSelectedPaint.setStrokeWidth(dp(3));
        // The selection outline uses the primary text colour, so it contrasts with the lesson
        // fill.
        mSelectedPaint.setColor(mTextColor);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning false lets onTouchEvent fall through to the View's own handling.
                if (mClickListener == null) return false;
                long[] hit = hit(e.getX(), e.getY());
                if (hit == null) return false;
                // The parent argument is null because the grid is not an AdapterView; position is
                // a lesson index or a day number, and id is -1 or a lesson number.
                mClickListener.onItemClick(null, GridTimetable.this, (int) hit[0], hit[1]);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mLongClickListener == null) return;
                long[] hit = hit(e.getX(), e.getY());
                if (hit == null) return;
                mLongClickListener.onItemLongClick(null, GridTimetable.this, (int) hit[0], hit[1]);
            }
        });
        // Each tap is a click of its own, however quickly the next one follows.
        mGestureDetector.setOnDoubleTapListener(null);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The grid of the page the pager opened on (the current week) marks today's column.
     */
    public void setPositions(int currentWeekPosition, int position) {
        // Only the page whose position equals the current-week position accents today.
        mCurrentWeek = currentWeekPosition == position;
        invalidate();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        mLongClickListener = listener;
    }

    public void setLessonArray(Lesson[] lessons, MainActivity activity, LessonGridFragment fragment) {
        // The array is stored as given and its cells are dropped, so the next draw or tap lays it
        // out again.
        mLessons = lessons;
        mLessonRects = null;
        mFragment = fragment;
        resetSelection(activity.getSelectedObject());
    }

    /**
     * Marks the lesson with the id of the given item; any other item clears the mark.
     */
    public void resetSelection(Item selected) {
        // Only a Lesson can mark a cell; a null or any other Item clears the mark.
        mSelectedId = selected instanceof Lesson ? selected.getId() : null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cell positions depend on the width and height, so a resize makes them stale.
        mLessonRects = null;
    }

    private float columnWidth() {
        return (getWidth() - mNumberWidth) / mDays.length;
    }

    private float rowHeight() {
        return (getHeight() - mHeaderHeight) / mRows;
    }

    /**
     * Places each lesson in the cell of its day and number. Lessons sharing a cell split its
     * width; a number below 1 counts as lesson 1, and a lesson on a day that is not shown gets no
     * cell.
     */
    private void layoutLessons() {
        // Example: three lessons in the same Monday row 2, at indices 0, 1 and 2; for index 1,
        // index counts one earlier match and count is 3, so it takes the middle third of the cell.
        float colWidth = columnWidth();
        float rowHeight = rowHeight();
        mLessonRects = new RectF[mLessons.length];
        for (int i = 0; i < mLessons.length; i++) {
            Lesson lesson = mLessons[i];
            // A returned column past the last enabled day means the day is not shown, and the
            // lesson keeps a null cell.
            int column = TimeUtil.getPositionForDay(lesson.getDay(), mDays);
            if (column >= mDays.length) continue;
            int row = Math.max(lesson.getLesson(), 1) - 1;

            int count = 0, index = 0;
            for (int j = 0; j < mLessons.length; j++) {
                // Matching uses the same clamp as row, so lessons numbered 0 and 1 share the first
                // cell and split it.
                if (mLessons[j].getDay() == lesson.getDay()
                        && Math.max(mLessons[j].getLesson(), 1) - 1 == row) {
                    if (j < i) index++;
                    count++;
                }
            }
            float left = mNumberWidth + column * colWidth;
            float top = mHeaderHeight + row * rowHeight;
            float width = colWidth / count;
            mLessonRects[i] = new RectF(left + index * width, top, left + (index + 1) * width, top + rowHeight);
            // A 1 dp inset on every side leaves a gap between neighbouring lessons and the grid
            // lines.
            mLessonRects[i].inset(dp(1), dp(1));
        }
    }

    /**
     * @return {position, id} as the listeners get them, or null outside the cells.
     */
    private long[] hit(float x, float y) {
        // A tap can arrive before the first draw, so the cells are built here when missing.
        if (mLessonRects == null) layoutLessons();
        // Lesson cells are tested before slots, so a lesson covers the empty slot under it; where
        // cells overlap, the lowest index wins.
        for (int i = 0; i < mLessonRects.length; i++) {
            if (mLessonRects[i] != null && mLessonRects[i].contains(x, y)) {
                return new long[]{i, -1};
            }
        }
        // Taps on the header row or the number column hit nothing.
        if (x < mNumberWidth || y < mHeaderHeight) return null;
        int column = (int) ((x - mNumberWidth) / columnWidth());
        int row = (int) ((y - mHeaderHeight) / rowHeight());
        if (column >= mDays.length || row >= mRows) return null;
        // Empty slots make new lessons, which the fragment does not do while its action mode is on.
        if (mFragment != null && mFragment.isActionModeActive()) return null;
        // Example: a tap in the second column and third row, with mDays {1, 2, ...}, returns {2,
        // 3}, which is day 2 and lesson 3.
        return new long[]{mDays[column], row + 1};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume fall back to View's default touch handling.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLessonRects == null) layoutLessons();
        float colWidth = columnWidth();
        float rowHeight = rowHeight();
        // ascent is negative, so subtracting half of ascent + descent centres each text line
        // vertically on the y passed to drawText.
        float textOffset = (mTextPaint.descent() + mTextPaint.ascent()) / 2;

        for (int c = 0; c < mDays.length; c++) {
            float x = mNumberWidth + c * colWidth;
            // Accents only today's column, and only on the current week's page.
            mTextPaint.setColor(mCurrentWeek && mDays[c] == mTodayDay ? mAccentColor : mTextColor);
            canvas.drawText(TimeUtil.getStringForDay(mDays[c], Calendar.SHORT), x + colWidth / 2, mHeaderHeight / 2 - textOffset, mTextPaint);
            canvas.drawLine(x, mHeaderHeight, x, getHeight(), mLinePaint);
        }
        mTextPaint.setColor(mTextColor);
        for (int r = 0; r < mRows; r++) {
            float y = mHeaderHeight + r * rowHeight;
            canvas.drawText(Integer.toString(r + 1), mNumberWidth / 2, y + rowHeight / 2 - textOffset, mTextPaint);
            canvas.drawLine(0, y, getWidth(), y, mLinePaint);
        }

        // Lessons are drawn after the grid lines so that their fills cover the lines.
        for (int i = 0; i < mLessons.length; i++) {
            RectF rect = mLessonRects[i];
            if (rect == null) continue;
            Lesson lesson = mLessons[i];
            mLessonPaint.setColor(lesson.getColor());
            canvas.drawRect(rect, mLessonPaint);
            // A lesson without an id never matches, even while mSelectedId is null.
            if (lesson.getId() != null && lesson.getId().equals(mSelectedId)) {
                canvas.drawRect(rect, mSelectedPaint);
            }
            canvas.save();
            // Clipping keeps a long abbreviation inside its own cell; restore removes the clip
            // before the next lesson is drawn.
            canvas.clipRect(rect);
            mTextPaint.setColor(Color.WHITE);
            canvas.drawText(lesson.getAbbreviation(), rect.centerX(), rect.centerY() - textOffset, mTextPaint);
            canvas.restore();
        }
    }
}
