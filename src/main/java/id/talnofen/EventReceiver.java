/*
 * Handles an event alarm. It looks up the event named by the "id" extra, records that the reminder
 * for that occurrence was given, reschedules upcoming event alarms, and posts a high-importance
 * notification that opens the main screen. Rescheduling happens before the early return, so the
 * next alarms are still set when the event no longer exists. The notification's lifetime comes
 * from timeoutMs, using the occurrence date found here.
 */
package id.talnofen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import java.util.Calendar;
import java.util.Locale;

// Menerima alarm acara kalender dan menampilkan notifikasinya.
public class EventReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        String id = intent.getStringExtra("id");
        Store.Event e = Store.eventById(c, id);
        String occ = null;
        if (e != null) {
            // Tanggal kejadian dari intent; kalau tidak ada, dihitung dari waktu sekarang
            // ditambah waktu pengingat.
            occ = intent.getStringExtra("occ");
            // Without an "occ" extra, the date is taken from now plus the reminder lead, with a
            // negative lead treated as zero. A 30-minute lead late in the evening can therefore
            // give the next day's date.
            if (occ == null) occ = Store.dateStr(System.currentTimeMillis()
                    + Math.max(0, e.remindBefore) * 60000L);
            Scheduler.markEventReminded(c, id, occ);
        }
        // Alarm berikutnya dijadwalkan juga bila acaranya sudah tidak ada.
        Scheduler.scheduleEvents(c);
        if (e == null) return;

        NotificationManager man = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created on every alarm; Android keeps an existing channel's user settings when the same
        // id is created again.
        NotificationChannel ch = new NotificationChannel("acara", "Acara Kalender",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        ch.enableVibration(true);
        man.createNotificationChannel(ch);

        Intent open = new Intent(c, MainActivity.class);
        open.putExtra("tab", "daily"); // acara tampil di tab ini
        // The request code matches the notification id below, so each event gets its own content
        // intent. The mask keeps the hash in 0..1048575, giving values from 600000 to 1648575.
        PendingIntent pi = PendingIntent.getActivity(c,
                600000 + (id.hashCode() & 0xfffff), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Locale.US keeps ASCII digits; hour 7 and minute 5 give "07.05".
        String when = String.format(Locale.US, "%02d.%02d", e.hour, e.minute);
        // A positive lead picks the reminder wording; notes are appended after a dash only when
        // non-empty.
        String body = (e.remindBefore > 0 ? "Pengingat acara jam " : "Acara sekarang jam ") + when
                + (e.notes.isEmpty() ? "" : " — " + e.notes);
        Notification.Builder b = new Notification.Builder(c, "acara")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(e.title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_EVENT)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setTimeoutAfter(timeoutMs(e, occ));
        // Reusing the same id replaces an earlier notification for this event instead of adding
        // another.
        man.notify(600000 + (id.hashCode() & 0xfffff), b.build());
    }

    // Notifikasi hilang 3 jam setelah waktu acara (minimal 1 menit dari sekarang).
    static long timeoutMs(Store.Event e, String occ) {
        try {
            String[] ymd = occ.split("-");
            Calendar cal = Calendar.getInstance();
            // Calendar months start at 0, hence the minus one. Seconds and milliseconds are
            // zeroed, so the time falls exactly on the event's minute.
            cal.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
                    Integer.parseInt(ymd[2]), e.hour, e.minute, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // For an event two hours ahead, this gives five hours, 18,000,000 ms. An event more
            // than three hours in the past still gets the one-minute floor.
            return Math.max(60_000L, cal.getTimeInMillis()
                    + 180L * 60_000L - System.currentTimeMillis());
        } catch (Exception ex) {
            // If occ is not three numeric parts, the timeout falls back to three hours plus the
            // lead, counted from now. A 15-minute lead gives 195 minutes, 11,700,000 ms.
            return (180L + Math.max(0, e.remindBefore)) * 60_000L;
        }
    }
}
