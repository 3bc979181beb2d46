/*
 * Schedules, cancels and delivers practice-timer alerts, one per timer kind. schedule arms a
 * wake-up alarm at the timer's deadline, carrying its id, deadline and locale. When the alarm
 * fires, onReceive reloads the timer from shared preferences and goes on only if the stored
 * deadline and id still match and the timer is not finished, so stale alarms are dropped.
 * notifyOnce records "id:deadline" per kind so the same deadline alerts at most once, then posts a
 * localized notification or, when notifications are blocked and the caller allows it, plays the
 * default notification sound.
 */
package com.garrinor.localfixture;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class PracticeTimedReminder extends BroadcastReceiver {
    private static final String CHANNEL = "mingrize-practice-timer";
    private static final String MOVEMENT = "movementDraft";
    private static int requestCode(String kind) {
        // Any kind not matched here, including contemplationDraft, gets 802. The same code serves
        // as the broadcast request code, the activity PendingIntent request code and the
        // notification id.
        return "situationDraft".equals(kind) ? 803 : "divinationQuietTimer".equals(kind) ? 804 : MOVEMENT.equals(kind) ? 801 : 802;
    }
    private static PendingIntent alarm(Context context, String kind, Intent intent, int flag) {
        // Setting the action to kind lets onReceive tell kinds apart and lets schedule and cancel
        // resolve the same PendingIntent, since extras are ignored when intents are matched.
        return PendingIntent.getBroadcast(context, requestCode(kind), intent.setAction(kind), PendingIntent.FLAG_IMMUTABLE | flag);
    }
    static void schedule(Context context, String kind, JSONObject timer, String locale) {
        long deadline = timer.optLong("deadline");
        // optLong yields 0 for a missing deadline, so such a timer schedules nothing.
        if (deadline <= 0) return;
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        // FLAG_UPDATE_CURRENT swaps in the new extras, so rescheduling a kind replaces its earlier
        // alarm rather than adding one.
        PendingIntent pending = alarm(context, kind, new Intent(context, PracticeTimedReminder.class)
                .putExtra("id", timer.optString("id"))
                .putExtra("deadline", deadline)
                .putExtra("locale", locale), PendingIntent.FLAG_UPDATE_CURRENT);
        // Without exact-alarm permission on API 31+, an inexact alarm is used and may fire
        // somewhat after the deadline.
        if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, pending);
            return;
        }
        try {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, pending);
        } catch (SecurityException unexpectedDenied) {
            // The permission can be revoked between the check and the call, so the inexact alarm
            // is the fallback here too.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, pending);
        }
    }
    static void cancel(Context context, String kind) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // FLAG_NO_CREATE returns null when nothing was scheduled, making cancel a no-op for that
        // kind; cancelling the PendingIntent itself keeps later lookups from finding it.
        PendingIntent pending = alarm(context, kind, new Intent(context, PracticeTimedReminder.class), PendingIntent.FLAG_NO_CREATE);
        if (alarms != null && pending != null) {
            alarms.cancel(pending);
            pending.cancel();
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getAction();
        boolean divination = "divinationQuietTimer".equals(kind);
        boolean situation = "situationDraft".equals(kind);
        if (!divination && !situation && !MOVEMENT.equals(kind) && !"contemplationDraft".equals(kind)) return;
        SharedPreferences preferences = context.getSharedPreferences("mingrize-practice-v1", Context.MODE_PRIVATE);
        try {
            JSONObject local = new JSONObject(preferences.getString("local", "{}"));
            JSONObject timer;
            // A divination timer lives under its own preference key, a situation timer is looked
            // up by id, and the others sit under kind inside the "local" object.
            if (divination) timer = new JSONObject(preferences.getString(kind, "{}"));
            else if (situation) timer = PracticeSituationReflection.reminderDraft(local, intent.getStringExtra("id"));
            else timer = local.optJSONObject(kind);
            long deadline = intent.getLongExtra("deadline", 0);
            // If the timer was rescheduled from deadline 5000 to 9000, the alarm for 5000 carries
            // the old deadline, fails this check and is ignored.
            if (timer == null || deadline <= 0 || timer.optLong("deadline") != deadline
                    || !timer.optString("id").equals(intent.getStringExtra("id")) || timer.optBoolean("finished")) return;
            notifyOnce(context, kind, timer.optString("id"), deadline, intent.getStringExtra("locale"), false);
        } catch (JSONException ignored) { }
    }

    static void notifyOnce(Context context, String kind, String id, long deadline, String locale, boolean soundFallback) {
        String key = id + ":" + deadline;
        SharedPreferences preferences = context.getSharedPreferences("mingrize-practice-v1", Context.MODE_PRIVATE);
        String alertKey = "alerted-" + kind;
        // Repeat calls with the same id and deadline are suppressed; a new deadline changes the
        // key and alerts again.
        if (key.equals(preferences.getString(alertKey, ""))) return;
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        boolean enabled = notifications != null && notifications.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED);
        // Nothing is recorded when no alert can be given, so a later call with soundFallback can
        // still alert.
        if (!enabled && !soundFallback) return;
        preferences.edit().putString(alertKey, key).apply();
        if (enabled) {
            boolean zh = "zh-CN".equals(locale);
            boolean tw = "zh-TW".equals(locale);
                String title = zh ? "时间已到" : tw ? "時間已到" : "Time is up";
                String text = "divinationQuietTimer".equals(kind)
                    ? (zh ? "净心准备" : tw ? "淨心準備" : "Settle before practice")
                    : "situationDraft".equals(kind)
                        ? (zh || tw ? "遇事即修" : "Practice in the moment")
                    : MOVEMENT.equals(kind)
                        ? (zh ? "动功安住" : tw ? "動功安住" : "Mindful movement")
                    : (zh ? "圣像观想" : tw ? "聖像觀想" : "Sacred image contemplation");
            notifications.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Mingrize · Practice timer", NotificationManager.IMPORTANCE_DEFAULT));
            // CLEAR_TOP with SINGLE_TOP brings an existing PracticeActivity forward, and the
            // extras name the timer that ran out.
            Intent open = new Intent(context, PracticeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("practiceTimer", kind).putExtra("practiceTimerId", id);
            PendingIntent pending = PendingIntent.getActivity(context, requestCode(kind), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Reusing the kind's code as the notification id replaces any earlier alert for the
            // same kind.
            notifications.notify(requestCode(kind), new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.practice_clock).setContentTitle(title)
                    .setContentText(text).setContentIntent(pending).setAutoCancel(true).build());
        } else {
            Ringtone fallback = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // getRingtone can return null, in which case the alert is silently skipped.
            if (fallback != null) fallback.play();
        }
    }

}
