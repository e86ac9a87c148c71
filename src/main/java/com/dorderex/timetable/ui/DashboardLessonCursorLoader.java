package com.dorderex.timetable.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.TimetableProviderContract;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Loads dashboard data as a six-element array: week, day index, today's holiday, current lesson,
 * next lesson, and the subjects card for the next day with lessons.
 */
public class DashboardLessonCursorLoader extends AsyncTaskLoader<Object[]> {

	private final Loader<Object[]>.ForceLoadContentObserver mObserver;

	private final String mTimetableId;
	private final String mWeekCycle;
	private final String mSwitchWeeks;
	private final int mFirstDay;

	private boolean loaded = false;

	private Integer todayWeek;
	private Integer todayDay;
	private Holiday mHoliday;
	private Lesson mCurrentLesson;
	private Lesson mNextLesson;
	private DashboardFragment.SubjectsCard mSubjectsCard;

	public DashboardLessonCursorLoader(Context context, String timetableId) {
		super(context);

		this.mTimetableId = timetableId;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		mWeekCycle = prefs.getString("weekcycle", "1");
		mSwitchWeeks = prefs.getString("currentweek", "1");
		mFirstDay = Integer
			.parseInt(prefs.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));

		mObserver = new ForceLoadContentObserver();
		// Watches the whole provider URI and its descendants, so any timetable change triggers a
		// reload.
		context.getContentResolver().registerContentObserver(TimetableProviderContract.CONTENT_URI, true, mObserver);
	}

	@Override public Object[] loadInBackground() {
		final Calendar toCheck = TimeUtil.getUTCCalendar();

		int todayWeek = TimeUtil.getWeek(toCheck, mWeekCycle, mSwitchWeeks, mFirstDay);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this gives 0 to 6.
		int todayDay = toCheck.get(Calendar.DAY_OF_WEEK) - 1;

		// With no lessons at all, every query is skipped and only week and day are returned.
		if (TimetableProviderQueries.getLessonCount(getContext(), mTimetableId) > 0) {
			Holiday today = null;
			//Get Todays holidays
			ObjectCursor<Holiday> cursor =
				TimetableProviderQueries
					.getHolidaysForDateCursor(getContext(), toCheck.getTimeInMillis(),
																		mTimetableId);
			if (cursor.moveToFirst()) {
				today = cursor.getModel();

				// A term-end holiday today ends the search at once, with no lessons and no card.
				if (today.isTermEnd()) {
					cursor.close();
					return getReturnValues(todayWeek, todayDay, today, null, null, null);
				}
			}
			cursor.close();

			//Check if there is still school
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// The default of 0 is the epoch, so the current/next lookup runs unless a later date
			// was stored.
			long noSchoolDate = prefs.getLong("no_school_date", 0);

			Lesson current = null;
			Lesson next = null;
			//If yes get current/next lesson
			if (toCheck.getTimeInMillis() > noSchoolDate && today == null) {
				int week = TimeUtil.getWeek(toCheck, mWeekCycle, mSwitchWeeks, mFirstDay);
				int day = toCheck.get(Calendar.DAY_OF_WEEK) - 1;
				// Minutes since midnight, for example 9:30 gives 570.
				int time = toCheck.get(Calendar.HOUR_OF_DAY) * 60 + toCheck.get(Calendar.MINUTE);
				ObjectCursor<Lesson> lessonsCursor =
					TimetableProviderQueries
						.getCurrentFutureLessonsCursor(getContext(), week, day, time,
																					 mTimetableId);
				//Check if we are in school
				if (lessonsCursor.moveToFirst()) {
					//Check if there is a break
					lessonsCursor.moveToFirst();
					final Lesson possibleCurrent = lessonsCursor.getModel();
					time = toCheck.get(Calendar.HOUR_OF_DAY) * 60 + toCheck.get(Calendar.MINUTE);

					// The first row starts after now, so this is a gap between lessons. A
					// placeholder break lesson ending at that start is shown, and the real lesson
					// becomes next.
					if (possibleCurrent.getStart() > time) {
						//Build empty current for UI
						current = new Lesson(0, null, mTimetableId,
																 getContext().getString(R.string.dashboard_break),
																 getContext().getString(R.string.dashboard_break), 0,
																 week, day, 0, 0,
																 possibleCurrent.getStart(),
																 "", "", ""
						);
						next = possibleCurrent;
					} else {
						current = possibleCurrent;
						//Check if there is a next lesson
						if (lessonsCursor.moveToNext()) {
							next = lessonsCursor.getModel();
						} else next = null;
					}
				} else {
					//No current lesson
					current = null;
					next = null;
				}
				lessonsCursor.close();
			}

			//Find the next day with lessons, moving toCheck forward
			DashboardFragment.SubjectsCard subjectsCard = null;

			// Picks the day from which to search for the next day with lessons.
			Calendar noSchoolDay = Calendar.getInstance();
			noSchoolDay.setTimeInMillis(noSchoolDate);

			//Set toCheck to the day after noSchoolDate(lastSchoolDay)
			if (toCheck.compareTo(noSchoolDay) <= 0) {
				// Replaces only the date fields, so toCheck keeps its time of day, then moves one
				// day past the stored date.
				toCheck.set(noSchoolDay.get(Calendar.YEAR), noSchoolDay.get(Calendar.MONTH),
										noSchoolDay.get(Calendar.DAY_OF_MONTH));
				toCheck.add(Calendar.DAY_OF_MONTH, 1);
			} else {
				//Skip today if there is neither a holiday nor a current lesson,
				//otherwise continue after the holiday
				if (today == null && current == null) {
					// Today stays the search start only while a current lesson exists. With a
					// holiday, the search resumes 1 ms after the holiday ends.
					toCheck.add(Calendar.DAY_OF_YEAR, 1);
				} else if (today != null) {
					toCheck.setTimeInMillis(today.getEnd() + 1);
				}
			}

			// Exits only at a term-end holiday or at a day that has lessons.
			while (true) {
				//Check if there is any holiday today
				Holiday checkHoliday =
					TimeUtil.isHoliday(getContext(), toCheck, mTimetableId);
				if (checkHoliday != null) {
					if (checkHoliday.isTermEnd()) {
						// A term end reached first leaves the card null.
						return
							getReturnValues(todayWeek, todayDay, today, current, next,
															subjectsCard);
					} else {
						toCheck.add(Calendar.DAY_OF_YEAR, 1);
						continue;
					}
				}
				//Check if there is any lesson today
				int week = TimeUtil.getWeek(toCheck, mWeekCycle, mSwitchWeeks, mFirstDay);
				int day = toCheck.get(Calendar.DAY_OF_WEEK) - 1;

				ObjectCursor<Lesson> dayLessonsCursor =
					TimetableProviderQueries
						.getDayCursor(getContext(), week, day, mTimetableId);
				int lessonCount = dayLessonsCursor.getCount();

				if (lessonCount > 0) {
					//Build Subjects Card object
					subjectsCard = new DashboardFragment.SubjectsCard();

					final ArrayList<Subject> subjectList = new ArrayList<>();
					dayLessonsCursor.moveToFirst();
					while (!dayLessonsCursor.isAfterLast()) {
						final Lesson lesson = dayLessonsCursor.getModel();

						Subject subject = new Subject(
							0,
							null,
							lesson.getTimetableId(),
							lesson.getSubject(),
							lesson.getAbbreviation(),
							lesson.getColor()
						);

						// Each subject is listed once per day, as judged by Subject.equals.
						if (!subjectList.contains(subject)) {
							subjectList.add(subject);
						}

						// The card's start and room come from the first row and its end from the
						// last row, so the span follows the cursor's order.
						if (dayLessonsCursor.isFirst()) {
							subjectsCard.start = lesson.getStart();
							subjectsCard.place = lesson.getRoom();
						}

						if (dayLessonsCursor.isLast()) {
							subjectsCard.end = lesson.getEnd();
						}

						dayLessonsCursor.moveToNext();
					}

					subjectsCard.subjects = subjectList.toArray(new Subject[subjectList.size()]);
					// Stores the toCheck instance itself, not a copy.
					subjectsCard.calendar = toCheck;
				} else {
					toCheck.add(Calendar.DAY_OF_YEAR, 1);
				}
				dayLessonsCursor.close();

				//Exit if we actually have lessons today
				if (lessonCount != 0) {
					return
						getReturnValues(todayWeek, todayDay, today, current, next,
														subjectsCard);
				}
			}
		}

		return getReturnValues(todayWeek, todayDay, null, null, null, null);
	}

	private Object[] getReturnValues(Integer todayWeek, Integer todayDay, Holiday today,
		Lesson current, Lesson next, DashboardFragment.SubjectsCard subjectsCard) {
		// Caches the result so onStartLoading can hand it out again without reloading.
		loaded = true;

		this.todayWeek = todayWeek;
		this.todayDay = todayDay;
		this.mHoliday = today;
		this.mCurrentLesson = current;
		this.mNextLesson = next;
		this.mSubjectsCard = subjectsCard;

		return new Object[] {todayWeek, todayDay, today, current, next, subjectsCard};
	}

	@Override public void deliverResult(Object[] data) {
		// Results are dropped after a reset and delivered only while started.
		if (isReset()) {
			// An async query came in while the loader is stopped. We
			// don't need the result.
			return;
		}

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	/**
	 * Starts an asynchronous load of the dashboard data. When the result is ready the callbacks
	 * will be called on the UI thread. If a previous load has been completed and is still valid
	 * the result may be passed to the callbacks immediately.
	 *
	 * Must be called from the UI thread
	 */
	@Override protected void onStartLoading() {
		// A cached result is delivered immediately; a reload is then forced only if content
		// changed or nothing has been loaded yet.
		if (loaded) {
			deliverResult(getReturnValues(todayWeek, todayDay, mHoliday,
																		mCurrentLesson, mNextLesson, mSubjectsCard));
		}

		if (takeContentChanged() || !loaded) {
			forceLoad();
		}
	}

	/**
	 * Must be called from the UI thread
	 */
	@Override protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override public void onCanceled(Object[] data) {
	}

	@Override protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();
		getContext().getContentResolver().unregisterContentObserver(mObserver);

		// Clears the cache, so the next start always loads fresh.
		loaded = false;

		todayWeek = null;
		todayDay = null;
		mHoliday = null;
		mCurrentLesson = null;
		mNextLesson = null;
		mSubjectsCard = null;
	}
}
