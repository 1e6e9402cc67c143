/*
 * Receives both boot broadcasts and its own alarm. Each time it arms the next alarm, so one alarm
 * chain keeps running. Alarm triggers also start SyncService for a sync pass.
 */
package com.ralderen.zoo.store.database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.ralderen.zoo.challenge.Challenges;

import java.util.concurrent.TimeUnit;

/**
 * A broadcast receiver schedules an alarm and creates a new service instance at every trigger.
 */
public class SyncCoordinator extends BroadcastReceiver {
    private static final String TAG = SyncCoordinator.class.getSimpleName();
    private static final long BASE_SYNC_INTERVAL = TimeUnit.HOURS.toMillis(20);
    private static final int CHALLENGER_CAP = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms are cleared on reboot, so the boot broadcast only re-arms the chain. Any other
        // intent, including null, counts as an alarm trigger.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            setAlarm(context);
        } else {
            setAlarm(context);

            Answers.getInstance().logCustom(new CustomEvent("Challenge")
                    .putCustomAttribute("Notification", "Alarm Received"));
            Intent serviceIntent = new Intent(context, SyncService.class);
            context.startService(serviceIntent);
        }
    }

    public static void setAlarm(Context context) {
        Answers.getInstance().logCustom(new CustomEvent("Challenge")
                .putCustomAttribute("Notification", "Alarm Scheduled"));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncCoordinator.class);
        // The same request code and FLAG_CANCEL_CURRENT replace any pending alarm intent, so only
        // one alarm is outstanding.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Uniform random delay in the range 0 to 20 hours; for example, Math.random() returning
        // 0.5 gives 10 hours.
        long interval = (long) (Math.random() * BASE_SYNC_INTERVAL);
        // With more than two stored challengers the delay triples, for example 10 hours becomes
        // 30, up to just under 60.
        if (new Challenges(context).getChallengers().size() > CHALLENGER_CAP) {
            interval *= 3;
        }
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval,
                alarmIntent);
    }
}
