package com.dorderex.timetable.notemute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorderex.timetable.data.ProviderCompatHelper;

import timber.log.Timber;

public class NoteMuteReceiver extends BroadcastReceiver {

    public static void initialize(Context context, String caller, boolean restart) {
        Timber.tag("NoteMuteCycle").i("initialize called by %s", caller);
        context.sendBroadcast(new Intent(context, NoteMuteReceiver.class)
                .setAction("initialize").putExtra("restart", restart));
    }

    public static void startDateChangeAlarm(Context context) {
        NoteMuteUtil.startDateChangeAlarm(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorderex.intent.action.DATE_CHANGED".equals(action)) {
            ProviderCompatHelper.providerCompat(context).widgets(context);
            startDateChangeAlarm(context);
        } else {
            Bundle extras = intent.getExtras();
            new NoteMuteService(context).start(action, extras != null ? extras : Bundle.EMPTY);
        }
    }
}
