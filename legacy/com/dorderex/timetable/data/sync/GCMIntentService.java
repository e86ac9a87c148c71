/*
 * Turns cloud-messaging pushes into delayed sync requests. onHandleIntent sends each incoming
 * message to onMessage, which optionally resets a stored sync marker. It then replaces any pending
 * alarm with one that fires 30 seconds later and restarts this service with an action equal to the
 * sync adapter's class name. When that intent arrives, the service asks ContentResolver to sync
 * the account saved in preferences.
 */
package com.dorderex.timetable.data.sync;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dorderex.timetable.LogrTag;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
    /**
     * Points the given intent at this service, so a caller can forward a received broadcast
     * unchanged.
     */
    static void runIntentInService(Context context, Intent intent) {
        intent.setClassName(context, GCMIntentService.class.getName());
        context.startService(intent);

    }

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        LogrTag logr = new LogrTag("TimetableSync");
        // This action is the one set by the alarm from onMessage, so this branch runs the delayed
        // sync itself.
        if(intent.getAction()!=null && intent.getAction().equals(TimetableSyncAdapter.class.getName())) {
            logr.i("GCM request sync");
            String accountName = PreferenceManager.getDefaultSharedPreferences(this).getString("accountname", null);
            // With no saved account name, the request is dropped without any sync.
            if (accountName != null) {
                Account account = new Account(accountName, "com.google");
                ContentResolver.requestSync(account, "com.dorderex.timetable.TimetableProvider", new Bundle());
            }
        } else {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);
            if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
                // A "message" extra of exactly "resync" asks for a reset; a missing extra defaults
                // to "", which means no reset.
                onMessage(this, logr, intent.getExtras().getString("message", "").equals("resync"));
            } else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR)) {
                logr.i("GCM error");
            } else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_DELETED)) {
                logr.i("GCM deleted");
            }
        }
    }

    public void onMessage(Context context, LogrTag logr, boolean reset) {
        logr.i("GCM message received! With reset? "+reset);
        if(reset) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Sets the stored "timetable_sync_v2_updated_min" value back to zero before the next
            // sync.
            preferences.edit().putLong("timetable_sync_v2_updated_min", 0).commit();
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent schedIntent = new Intent(context, GCMIntentService.class);
        schedIntent.setAction(TimetableSyncAdapter.class.getName());

        // FLAG_NO_CREATE only looks up an existing matching PendingIntent, so this returns null
        // when no sync is waiting.
        PendingIntent scheduledSync = PendingIntent.getService(context, 53712, schedIntent, PendingIntent.FLAG_NO_CREATE);
        if (scheduledSync!=null) {
            logr.i("Cancel scheduled sync");
            am.cancel(scheduledSync);
            scheduledSync.cancel();
        }

        PendingIntent pi = PendingIntent.getService(context, 53712, schedIntent, 0);
        // Because the previous alarm is cancelled first, a burst of messages results in one sync,
        // 30 seconds after the latest message.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+30*1000, pi);
    }
}
