/*
 * Supplies the app side of ProviderCompat: screen intents built through UiUtil with fixed
 * navigation numbers, pass-throughs to NoteMuteReceiver and the widget update functions, one
 * string resource, and the build values given to its constructor. It holds no state beyond those
 * four constructor values, so its methods can be called in any order and on any instance.
 */
package com.dorderex.timetable

import android.content.Context
import android.content.Intent
import com.dorderex.timetable.appwidget.updateLessonWidgets
import com.dorderex.timetable.appwidget.updateTaskWidgets
import com.dorderex.timetable.appwidget.updateWidgets
import com.dorderex.timetable.data.ProviderCompat
import com.dorderex.timetable.data.model.Lesson
import com.dorderex.timetable.data.model.Task
import com.dorderex.timetable.modules.legacy.compat.impl.R
import com.dorderex.timetable.notemute.NoteMuteReceiver
import com.dorderex.timetable.ui.util.UiUtil

/**
 * TimetableApp.getSystemService constructs this with the BuildConfig values, and the four getters
 * at the end return them unchanged.
 */
class ProviderCompatImpl(
  private val applicationId: String,
  private val versionName: String,
  private val versionCode: Int,
  private val debug: Boolean
) : ProviderCompat {
  // navigation targets: 1 = timetable, 3 = homework, 4 = exams
  override fun lessonsIntent(context: Context): Intent = UiUtil.mainIntent(context, 1)

  override fun lessonIntent(context: Context, lesson: Lesson): Intent {
    return UiUtil.itemIntent(context, 1, lesson)
  }

  /**
   * Builds on the two-argument overload, so the intent keeps the lesson's navigation target and
   * only gains the boolean extra "addtask".
   */
  override fun lessonIntent(context: Context, lesson: Lesson, addTask: Boolean): Intent {
    return lessonIntent(context, lesson).putExtra("addtask", addTask)
  }

  override fun homeworkIntent(context: Context): Intent = UiUtil.mainIntent(context, 3)
  override fun homeworkIntent(context: Context, task: Task): Intent {
    return UiUtil.itemIntent(context, 3, task)
  }

  override fun examsIntent(context: Context): Intent = UiUtil.mainIntent(context, 4)

  override fun examIntent(context: Context, task: Task): Intent {
    return UiUtil.itemIntent(context, 4, task)
  }

  override fun newTaskIntent(context: Context): Intent = UiUtil.addTaskIntent(context)

  /**
   * Caller and restart are forwarded unchanged to NoteMuteReceiver.initialize.
   */
  override fun noteMute(context: Context, caller: String, restart: Boolean) {
    NoteMuteReceiver.initialize(context, caller, restart)
  }

  override fun dateChangedAlarm(context: Context) =
      NoteMuteReceiver.startDateChangeAlarm(context)

  override fun widgets(context: Context) = updateWidgets(context)
  override fun lessonWidgets(context: Context) = updateLessonWidgets(context)
  override fun taskWidgets(context: Context) = updateTaskWidgets(context)

  override fun defaultTimetable(context: Context): String =
      context.getString(R.string.default_timetable)

  override fun applicationId(): String = applicationId
  override fun versionName(): String = versionName
  override fun versionCode(): Int = versionCode
  override fun debug(): Boolean = debug
}
