/*
 * Sets up Fabric at startup with whichever of the Crashlytics and Answers kits the default shared
 * preferences allow, treating a missing key as enabled. When Crashlytics is on, it also plants a
 * Timber tree that copies INFO-and-above log lines into Crashlytics and reports attached
 * throwables at WARN or higher as exceptions. The debug flag is not used.
 */
package com.dorderex.timetable.plugins

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.core.CrashlyticsCore

import io.fabric.sdk.android.Fabric

import timber.log.Timber

class FabricAppInitializer(private val context: Context) : AppInitializer {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private fun isAnswersEnabled() = preferences.getBoolean("privacy_answers", true)
    private fun isCrashlyticsEnabled() = preferences.getBoolean("privacy_crashlytics", true)

    override fun initialize(debug: Boolean) {
        val builder = Fabric.Builder(context)

        val crashlytics = if (isCrashlyticsEnabled()) CrashlyticsCore() else null
        val answers = if (isAnswersEnabled()) Answers() else null

        // With neither kit enabled, Fabric.with is never called and no tree is planted.
        if (crashlytics == null) {
            if (answers != null) {
                builder.kits(answers)
                Fabric.with(builder.build())
                Timber.d("Initializing Fabric with Answers")
            } else {
                Timber.d("Not initializing Fabric")
            }
        } else {
            if (answers != null) {
                builder.kits(crashlytics, answers)
                Timber.d("Initializing Fabric with Crashlytics and Answers")
            } else {
                builder.kits(crashlytics)
                Timber.d("Initializing Fabric with Crashlytics")
            }
            // The tree is planted only in this branch because it needs the Crashlytics instance to
            // log through.
            Timber.plant(CrashReportingTree(crashlytics))
            Fabric.with(builder.build())
        }
    }

    private class CrashReportingTree(private val crashlytics: CrashlyticsCore) : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG) return

            val toLog = formatMessage(priority, tag, message)
            crashlytics.log(toLog)

            // Android's Log priorities rise from VERBOSE to ASSERT, so only WARN, ERROR and ASSERT
            // throwables are sent, and INFO throwables keep just their message line.
            if (t == null || priority < Log.WARN) return
            crashlytics.logException(t)
        }

        private fun formatMessage(priority: Int, tag: String?, message: String): String {
            val priorityLabel = priorityLabel(priority)
            // Example: priority Log.WARN, tag "Net", message "timeout" gives "W/Net: timeout", and
            // a null tag gives "W: timeout".
            return if (tag != null) "$priorityLabel/$tag: $message" else "$priorityLabel: $message"
        }

        private fun priorityLabel(priority: Int) = when (priority) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            Log.ASSERT -> "A"
            else -> "?"
        }
    }
}
