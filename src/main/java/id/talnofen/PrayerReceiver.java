/*
 * Handles every alarm and notification-button broadcast for the prayer schedule, dispatching on
 * the integer "kind" extra once the prayer id is checked against Prayer.IDS. Kinds 3, 4 and 5 are
 * button actions: record the prayer, snooze with a fresh kind-2 alarm five minutes out, or stop
 * the adhan service. Kinds 0–2 first reschedule everything, then check the master switch and apply
 * the silent-ringer downgrade. They then start AdhanService, or post a notification through
 * notifySoft, whose buttons broadcast back here carrying the slot's date string.
 */
package id.talnofen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

// Penerima alarm:
// kind 0 = waktu masuk → adzan,
// kind 1 = pengingat SEBELUM,
// kind 2 = pengingat SESUDAH (jika belum dicatat),
// kind 3 = tombol "Sudah sholat", kind 4 = tunda 5 menit, kind 5 = hentikan adzan.
// Mode: 0 = adzan, 1 = nada, 2 = getar, 3 = senyap.
public class PrayerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String id = intent.getStringExtra("id");
        // A missing id falls back to dzuhur rather than dropping the broadcast.
        if (id == null) id = "dzuhur";
        List<String> ids = Arrays.asList(Prayer.IDS);
        if (ids.indexOf(id) < 0) return; // id tak dikenal — jangan bunyikan alarm palsu

        // Without a "kind" extra, the boolean "pre" extra selects 1 when true and 0 otherwise.
        int kind = intent.getIntExtra("kind", intent.getBooleanExtra("pre", false) ? 1 : 0);
        if (kind < 0 || kind > 5) return; // kind tak dikenal — abaikan

        if (kind == 3) { // "Sudah sholat" dari tombol notifikasi
            // Tombol mengonfirmasi undangan TERDAHULU — pakai waktu slot-nya
            // (extra "date"), bukan `now`. Tanpa `date` → catat untuk HARI INI.
            String date = intent.getStringExtra("date");
            if (date != null && !date.equals(Store.today())) {
                try {
                    String[] ymd = date.split("-");
                    Calendar cal = Calendar.getInstance();
                    // Calendar.set takes a 0-based month, so month "3" becomes 2; the hour and
                    // minute stay at their current values until millisFor uses the calendar.
                    cal.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
                            Integer.parseInt(ymd[2]));
                    long slot = Prayer.millisFor(ctx, cal, id);
                    long now = System.currentTimeMillis();
                    // Kredit hari lampau hanya dalam 12 jam pertama; slot tak terbaca,
                    // masih di depan, atau kedaluwarsa → abaikan seluruhnya
                    if (slot <= 0 || slot > now || now - slot > 12 * 3600 * 1000L) return;
                    Store.recordPrayerAt(ctx, id, "checkin", slot);
                } catch (Exception ignored) {
                    return;
                }
            } else {
                Store.recordPrayer(ctx, id, "checkin");
            }
            // Recording happens before rescheduling, so scheduleAll runs with this prayer already
            // stored, and the adhan for this id is stopped last.
            Prayer.cancelAfter(ctx, id);
            Prayer.scheduleAll(ctx); // pasang ulang jadwal
            AdhanService.stop(ctx, id);
            Toast.makeText(ctx, Prayer.nameOf(id) + " tercatat sudah sholat", Toast.LENGTH_SHORT).show();
            return;
        }

        if (kind == 4) { // tunda: hapus notif, ingatkan lagi 5 menit
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(ids.indexOf(id) + 900);
            // The snooze is a plain kind-2 alarm, so when it fires the kind-2 path checks again
            // whether the prayer was recorded and stays quiet if it was.
            if (Prayer.enabled(ctx) && Prayer.afterMin(ctx, id) > 0) {
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                Intent snooze = new Intent(ctx, PrayerReceiver.class);
                snooze.putExtra("id", id);
                snooze.putExtra("kind", 2);
                String slotDate = intent.getStringExtra("date"); // tanggal slot asli
                snooze.putExtra("date", slotDate != null ? slotDate : Store.today());
                // A fixed request code per prayer, used with FLAG_UPDATE_CURRENT, means a second
                // snooze replaces the pending one instead of adding another.
                PendingIntent pend = PendingIntent.getBroadcast(ctx, 710000 + ids.indexOf(id), snooze,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Prayer.setExact(am, System.currentTimeMillis() + 5 * 60 * 1000L, pend);
            }
            return;
        }

        if (kind == 5) { // hentikan adzan
            AdhanService.stop(ctx, id);
            return;
        }

        // Pasang ulang semua jadwal
        Prayer.scheduleAll(ctx);

        if (!Prayer.enabled(ctx)) return; // saklar utama "bunyikan"
        int mode = Prayer.mode(ctx, id);
        // The respectSilent setting defaults to true; a silent or vibrate ringer turns adhan (0)
        // and tone (1) into vibrate (2), while 2 and 3 stay as they are.
        if (Store.p(ctx).getBoolean("respectSilent", true)) {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // ponsel tidak dalam mode normal → adzan/nada diturunkan menjadi getar
            if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                    && (mode == 0 || mode == 1)) mode = 2;
        }

        if (kind == 1) {
            // Pengingat sebelum: hitung ulang sisa menit dari tanggal slot asli (intent).
            int min = Prayer.beforeMin(ctx, id);
            if (min <= 0) return;
            String reqDate = intent.getStringExtra("date");
            // prayerAt is 0 when the intent has no date, and then the configured minutes are shown
            // unchanged.
            long prayerAt = prayerMillis(ctx, reqDate, id);
            if (prayerAt > 0) {
                // Waktu masuk sudah lewat → tak perlu pengingat sebelum
                if (System.currentTimeMillis() >= prayerAt) return;
                // Rounds up to whole minutes: 90,001 ms left gives (90,001 + 59,999) / 60,000 = 2,
                // and the max keeps the figure at least 1.
                min = Math.max(1, (int) ((prayerAt - System.currentTimeMillis() + 59999) / 60000));
            }
            notifySoft(ctx, id, "Sebentar lagi " + Prayer.nameOf(id),
                    min + " menit lagi masuk waktu " + Prayer.nameOf(id), mode, false);
            return;
        }

        if (kind == 2) {
            // Pengingat sesudah waktu masuk, jika belum dicatat. Sadar-tanggal.
            String date = intent.getStringExtra("date");
            String day = date != null ? date : Store.today();
            // The check uses the slot's day, so a reminder that fires after midnight still looks
            // at the correct date.
            if (Store.prayerChecked(ctx, day, id)) return;
            int after = Prayer.afterMin(ctx, id);
            if (after <= 0) return;
            long prayerAt = prayerMillis(ctx, date, id);
            int minsPassed = after;
            // Rounds down, so 30 s after the slot gives 0, which is clamped to 1; an unreadable
            // slot reports the configured delay instead.
            if (prayerAt > 0) minsPassed = Math.max(1, (int) ((System.currentTimeMillis() - prayerAt) / 60000));
            notifySoft(ctx, id, Prayer.nameOf(id) + " sudah masuk " + minsPassed + " menit lalu",
                    "Sudah sholat " + Prayer.nameOf(id) + "?", mode, true, day);
            return;
        }

        // kind == 0 → waktu masuk persis
        if (mode == 0) {
            Intent svc = new Intent(ctx, AdhanService.class);
            svc.putExtra("id", id);
            try {
                // If the platform refuses to start the foreground service, the fallback
                // notification forces tone mode (1).
                ctx.startForegroundService(svc);
            } catch (Exception e) {
                notifySoft(ctx, id, "Waktu " + Prayer.nameOf(id),
                        "Sudah masuk waktu " + Prayer.nameOf(id), 1, true);
            }
        } else {
            notifySoft(ctx, id, "Waktu " + Prayer.nameOf(id),
                    "Sudah masuk waktu " + Prayer.nameOf(id), mode, true);
        }
    }

    // Tanggal slot asli (yyyy-M-d) → waktu masuk absolut; 0 = tak ada/tak terbaca.
    long prayerMillis(Context ctx, String day, String id) {
        // Returns 0 for a null day or any parse failure, and callers take 0 to mean they should
        // use their fallback wording.
        if (day == null) return 0;
        try {
            String[] p = day.split("-");
            Calendar c = Calendar.getInstance();
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
            return Prayer.millisFor(ctx, c, id);
        } catch (Exception e) {
            return 0;
        }
    }

    static void notifySoft(Context ctx, String id, String title, String text, int mode,
                           boolean withAction) {
        // Callers that pass no day tie the buttons to today's date.
        notifySoft(ctx, id, title, text, mode, withAction, Store.today());
    }

    static void notifySoft(Context ctx, String id, String title, String text, int mode,
                           boolean withAction, String day) {
        // Builds or refreshes the channel for the mode, then posts one notification per prayer.
        // The notification opens the main activity on the sholat tab and, with withAction, adds
        // record and snooze buttons bound to the given day.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // There is one channel per behaviour because Android keeps a channel's sound and vibration
        // once it exists. Adhan and tone both share the "nada" channel.
        String ch = mode == 3 ? "sholat_v2_senyap"
                : mode == 2 ? "sholat_v2_getar" : "sholat_v2_nada";
        String name = mode == 3 ? "Pengingat Sholat (senyap)"
                : mode == 2 ? "Pengingat Sholat (getar)" : "Pengingat Sholat (nada)";
        NotificationChannel c = new NotificationChannel(ch, name,
            mode == 3 ? NotificationManager.IMPORTANCE_LOW
                    : NotificationManager.IMPORTANCE_HIGH);
        if (mode == 1 || mode == 0) {
            c.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            c.enableVibration(true);
        } else if (mode == 2) {
            c.setSound(null, null);
            c.enableVibration(true);
            // The pattern is no initial delay, then three 600 ms buzzes separated by 250 ms
            // pauses.
            c.setVibrationPattern(new long[]{0, 600, 250, 600, 250, 600});
        } else {
            c.setSound(null, null);
            c.enableVibration(false);
        }
        nm.createNotificationChannel(c);

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("tab", "sholat");
        // The open intent uses request code 800 + index, one per prayer, so tapping any
        // notification for that prayer opens the same tab.
        PendingIntent open = PendingIntent.getActivity(ctx,
            Arrays.asList(Prayer.IDS).indexOf(id) + 800, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(ctx, ch);
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(text)
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true).setContentIntent(open)
            .setTimeoutAfter(2 * 60 * 60 * 1000L); // kedaluwarsa sendiri setelah 2 jam
        // Plain notifications use 800 + index and button notifications use 900 + index, so a
        // button reminder and a soft "before" reminder for the same prayer can both be shown.
        int nid = Arrays.asList(Prayer.IDS).indexOf(id) + 800;
        if (withAction) {
            nid = Arrays.asList(Prayer.IDS).indexOf(id) + 900;
            Intent done = new Intent(ctx, PrayerReceiver.class);
            done.putExtra("id", id);
            done.putExtra("kind", 3);
            done.putExtra("date", day); // slot asli → catat di HARI SLOT, bukan hari klik
            // Intents that differ only in extras count as the same PendingIntent, so the record
            // (720000 + nid) and snooze (730000 + nid) buttons need separate codes. For index 2
            // these are 720902 and 730902.
            int code = 720000 + nid;
            PendingIntent pi = PendingIntent.getBroadcast(ctx, code, done,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(R.drawable.ic_stat, "Sudah sholat", pi);
            Intent later = new Intent(ctx, PrayerReceiver.class);
            later.putExtra("id", id);
            later.putExtra("kind", 4); // tunda: ingatkan lagi 5 menit
            later.putExtra("date", day); // tanggal slot asli
            PendingIntent pl = PendingIntent.getBroadcast(ctx, 730000 + nid, later,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(R.drawable.ic_stat, "Ingatkan 5 menit lagi", pl);
        }
        // Posting with the same nid replaces any earlier notification for this prayer of the same
        // type.
        nm.notify(nid, b.build());
    }
}
