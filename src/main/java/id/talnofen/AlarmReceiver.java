/*
 * Handles each firing of a routine's reminder chain, identified by the routine id, the first alert
 * time and a count. The chain is dropped and everything rescheduled when the routine is gone,
 * already done on the first alert's date, or past its repeat limit; only that last case records a
 * miss. Otherwise an ongoing full-screen notification leading to AlarmActivity is posted. The
 * snooze state is then stored, and the next firing is scheduled repeatMin minutes later with count
 * + 1.
 */
package id.talnofen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String id = intent.getStringExtra("id");
        if (id == null) return;
        // A missing first defaults to now, so an intent without it starts a new chain at this
        // firing.
        long first = intent.getLongExtra("first", System.currentTimeMillis());
        int count = intent.getIntExtra("count", 0);
        Store.Routine r = Store.byId(ctx, id);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (r == null) { Scheduler.cancelRoutineNotif(ctx, id); Scheduler.scheduleAll(ctx); return; }
        // The done check uses the date of the first alert, so a chain that crosses midnight is
        // judged against the day it began.
        String today = Store.dateStr(first);
        // Tugas sudah dikerjakan → jangan ulangi, bersihkan
        if (Store.doneOn(ctx, today, id)) {
            Scheduler.cancelRoutineNotif(ctx, id); Scheduler.scheduleAll(ctx); return;
        }

        // Any pending snooze is cleared before deciding and is written again below only if the
        // chain continues.
        Scheduler.clearSnooze(ctx, id);
        long now = System.currentTimeMillis();
        // Batas repeat terlewat → tercatat terlewat, berhenti
        if (now - first >= Store.repeatMaxMin(r) * 60000L) {
            // Example: repeatMaxMin 30 with first at 07:00; at 07:30 the elapsed 1,800,000 ms
            // reaches 30 × 60000, so a miss is recorded instead of an alert.
            Store.recordMissed(ctx, id, first);
            Scheduler.cancelRoutineNotif(ctx, id); Scheduler.scheduleAll(ctx); return;
        }

        Scheduler.ensureChannel(ctx, r);
        Intent act = new Intent(ctx, AlarmActivity.class);
        act.putExtra("id", id).putExtra("first", first).putExtra("count", count);
        act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // notifId serves as both the PendingIntent request code and the notification id, so each
        // repeat replaces the previous notification along with its intent extras.
        PendingIntent fs = PendingIntent.getActivity(ctx, Scheduler.notifId(id), act,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The text shows the repeat number from the second alert on: count 1 gives "Pengingat
        // ke-2".
        Notification.Builder b = new Notification.Builder(ctx, Scheduler.channelId(ctx, r))
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Waktunya: " + r.title)
            .setContentText(r.desc.isEmpty() ? (count > 0 ? "Pengingat ke-" + (count + 1) : "") : r.desc + (count > 0 ? " (pengingat ke-" + (count + 1) + ")" : ""))
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(false)
            .setOngoing(true)
            .setContentIntent(fs)
            .setFullScreenIntent(fs, true);
        nm.notify(Scheduler.notifId(id), b.build());

        // Example: repeatMin 5 and now 07:05 gives next 07:10; the snooze_* keys store the same
        // next, first and count that scheduleAt receives.
        long next = now + Store.repeatMin(r) * 60000L;
        Store.p(ctx).edit().putLong("snooze_until_" + id, next).putLong("snooze_first_" + id, first).putInt("snooze_count_" + id, count + 1).apply();
        Scheduler.scheduleAt(ctx, id, next, first, count + 1);

        // The activity is also launched directly; if that throws, the full-screen notification
        // remains the way in.
        try { ctx.startActivity(act); } catch (Exception ignored) {}
    }

}
