/*
 * Starts Fabric with only the kits the user's privacy preferences allow and, when crash reporting
 * is on, forwards Timber logs to Crashlytics. The two flags decide which kits are created;
 * initialize hands the non-null ones to the builder before calling Fabric.with. The nested tree is
 * planted only in the Crashlytics branches.
 */
package com.dorderex.timetable.integrations

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.core.CrashlyticsCore

import io.fabric.sdk.android.Fabric

import timber.log.Timber

class FabricAppInitializer(private val context: Context) : AppInitializer {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Both flags default to true, so a missing preference means the kit is enabled.
     */
    private fun isAnswersEnabled() = preferences.getBoolean("privacy_answers", true)
    private fun isCrashlyticsEnabled() = preferences.getBoolean("privacy_crashlytics", true)

    override fun initialize() {
        val builder = Fabric.Builder(context)
        val crashlytics = if (isCrashlyticsEnabled()) CrashlyticsCore() else null
        val answers = if (isAnswersEnabled()) Answers() else null

        when {
            // With Crashlytics off, only Answers can be enabled; if it is off too, Fabric.with is
            // never called.
            crashlytics == null -> when {
                answers != null -> {
                    builder.kits(answers)
                    Fabric.with(builder.build())
                    Timber.d("Initializing Fabric with Answers")
                }
                else -> Timber.d("Not initializing Fabric")
            }
            else -> {
                when {
                    answers != null -> {
                        builder.kits(crashlytics, answers)
                        Timber.d("Initializing Fabric with Crashlytics and Answers")
                    }
                    else -> {
                        builder.kits(crashlytics)
                        Timber.d("Initializing Fabric with Crashlytics")
                    }
                }
                Timber.plant(CrashReportingTree(crashlytics))
                Fabric.with(builder.build())
            }
        }
    }

    private class CrashReportingTree(
            private val crashlytics: CrashlyticsCore
    ) : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Verbose and debug entries are dropped; every other priority is written to the
            // Crashlytics log.
            if (priority == Log.VERBOSE || priority == Log.DEBUG) return

            val msg = formatMessage(priority, tag, message)
            crashlytics.log(msg)

            // Throwables are reported as exceptions only at WARN or above; info entries keep only
            // their text.
            if (t != null && priority >= Log.WARN) crashlytics.logException(t)
        }

        private fun formatMessage(priority: Int, tag: String?, message: String): String {
            // For example, ERROR with tag "Sync" and message "failed" becomes "E/Sync: failed"; a
            // null tag gives "E: failed".
            return if (tag != null) {
                priorityLabel(priority) + "/" + tag + ": " + message
            } else {
                priorityLabel(priority) + ": " + message
            }
        }

        private fun priorityLabel(priority: Int): String {
            return when (priority) {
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
}
