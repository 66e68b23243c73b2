/*
 * Schedules routine and event reminders with AlarmManager and keeps their notification channels in
 * step with the chosen alarm sound. The SharedPreferences from Store hold the shared state: sound
 * settings, tone URIs, snooze keys, done_ markers and eventReminded_ markers. scheduleAll takes
 * Db.LOCK and does the full pass. It prunes old markers, creates and deletes channels, and records
 * missed slots from the last three days. It then restores live snoozes and sets one alarm per
 * routine before handing off to Prayer and scheduleEvents. AlarmReceiver and EventReceiver get the
 * id, first, count and occ extras. Request codes come from masked id hashes, so cancel and
 * schedule must build matching PendingIntents.
 */
package id.talnofen;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Penjadwalan alarm dan saluran notifikasi untuk pengingat rutinitas dan acara. */
public class Scheduler {
    public static final int REQ_CUSTOM_TONE = 203;
    public static final int REQ_ROUTINE_TONE = 204;

    // cache hasil cek akses URI tone — key = string tone, value = berlaku sampai (epoch ms).
    // 15 menit agar tak query ContentResolver tiap panggil.
    static final Map<String, Long> toneOkUntil = new ConcurrentHashMap<>();

    /**
     * Masking keeps the sign bit off, so the id falls in 1,000,000..269,435,455 and stays apart
     * from event ids in 600000..1648575.
     */
    public static int notifId(String routineId) { return 1_000_000 + (routineId.hashCode() & 0x0FFFFFFF); }

    /** Buang notifikasi rutinitas ini: ID sekarang + ID lama (hashCode) yang masih aktif. */
    public static void cancelRoutineNotif(Context ctx, String routineId) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The current id is cancelled unconditionally; cancelling an id that is not showing has no
        // effect.
        nm.cancel(notifId(routineId));
        // The plain hashCode can be negative or larger than the masked value, so it is a separate
        // id to check.
        int legacy = routineId.hashCode();
        // When both ids are equal, the cancel above already covered it.
        if (legacy == notifId(routineId)) return;
        // ID lama hanya dibatalkan bila masih tampil di saluran routine_*
        for (StatusBarNotification sn : nm.getActiveNotifications()) {
            String ch = sn.getNotification().getChannelId();
            if (sn.getId() == legacy && ch != null && ch.startsWith("routine_")) nm.cancel(legacy);
        }
    }

    /** Nama file tone dari URI; bila tak ada, segmen terakhir path atau "File audio". */
    public static String toneName(Context ctx, Uri uri) {
        try {
            // The provider's display name is the preferred label; a failing or throwing query
            // falls through to the path fallback.
            Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            // The cursor is closed before the null/empty check, so an empty name still releases it
            // and falls through.
            if (c != null) { String n = c.moveToFirst() ? c.getString(0) : null; c.close(); if (n != null && !n.isEmpty()) return n; }
        } catch (Exception ignored) {}
        String seg = uri.getLastPathSegment();
        return (seg == null || seg.isEmpty()) ? "File audio" : seg;
    }

    /** Suara efektif: pengaturan rutinitas bila ada, selain itu pengaturan global (0..4). */
    public static int effectiveSound(Context ctx, Store.Routine r) {
        // The global value is read even when the routine overrides it.
        int g = Store.p(ctx).getInt("sound", 0);
        // A routine value of 0 or more wins and is returned without clamping; a negative value
        // means "use global".
        if (r != null && r.sound >= 0) return r.sound;
        // Global values are clamped, e.g. a stored 7 becomes 4 and -2 becomes 0.
        return Math.max(0, Math.min(4, g));
    }

    public static Uri soundUri(Context ctx) { return soundUri(ctx, null); }

    /** URI suara untuk rutinitas/global ini; null berarti senyap. */
    public static Uri soundUri(Context ctx, Store.Routine r) {
        int s = effectiveSound(ctx, r);
        // Sound 3 is silent; ensureChannel turns this null into a channel with no sound.
        if (s == 3) return null;
        if (s == 4) {
            // A routine set to 4 uses its own routineToneUri_<id>; otherwise, including the null
            // routine, the global customToneUri is used.
            String u = (r != null && r.sound == 4)
                    ? Store.p(ctx).getString("routineToneUri_" + r.id, "")
                    : Store.p(ctx).getString("customToneUri", "");
            if (!u.isEmpty() && toneAccessible(ctx, u))
                return Uri.parse(Tones.normalize(u));
            // An empty or inaccessible custom tone falls back to the default alarm sound, then to
            // the notification sound.
            Uri d = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            return d != null ? d : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // Mapping: 1 gives notification, 2 gives ringtone, and 0 or any other routine value gives
        // alarm.
        int type = s == 1 ? RingtoneManager.TYPE_NOTIFICATION :
                   s == 2 ? RingtoneManager.TYPE_RINGTONE :
                   RingtoneManager.TYPE_ALARM;
        Uri d = RingtoneManager.getDefaultUri(type);
        return d != null ? d : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /** Apakah URI tone ini masih bisa dibuka? Tone simpanan → cek filenya; tone luar → cek izin
     *  persisten lalu benar-benar query. Hasil tone luar di-cache agar tak query tiap alarm. */
    public static boolean toneAccessible(Context ctx, String uriStr) {
        if (uriStr == null || uriStr.isEmpty()) return false;
        // Tones stored by the app are checked by file presence only and are never cached;
        // grantSystem runs on every successful check.
        if (Tones.isSavedAuthority(uriStr)) {
            boolean exists = Tones.fileExists(ctx, Tones.idOf(uriStr));
            if (exists) Tones.grantSystem(ctx, uriStr);
            return exists;
        }
        Long cached = toneOkUntil.get(uriStr);
        // A cached entry still inside its 15-minute window skips the permission scan and the
        // query.
        if (cached != null && cached > System.currentTimeMillis()) return true;
        boolean ok = false;
        try {
            Uri u = Uri.parse(uriStr);
            boolean persisted = false;
            // Only a persisted read grant on exactly this URI counts; without it no query is made
            // and the result is false.
            for (UriPermission p : ctx.getContentResolver().getPersistedUriPermissions())
                if (p.isReadPermission() && u.equals(p.getUri())) { persisted = true; break; }
            if (persisted) {
                Cursor c = ctx.getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                // The tone counts as readable only if the query returns at least one row.
                ok = c != null && c.moveToFirst();
                if (c != null) c.close();
            }
        } catch (Exception ignored) {}
        // Success renews the cache for 15 minutes; failure drops any stale entry, so the next call
        // queries again.
        if (ok) toneOkUntil.put(uriStr, System.currentTimeMillis() + 15 * 60_000L);
        else toneOkUntil.remove(uriStr);
        return ok;
    }

    /** Lepas izin baca persisten tone luar bila tak ada slot (customToneUri atau
     *  routineToneUri_*) yang masih memakainya. */
    public static void releaseTonePermissionIfUnused(Context ctx, String uriStr) {
        if (uriStr == null || uriStr.isEmpty()) return;
        if (Tones.isSavedAuthority(uriStr)) return; // tone simpanan tak butuh izin
        // Every customToneUri and routineToneUri_* value is scanned; any match means the grant is
        // still needed and nothing is released.
        for (Map.Entry<String, ?> e : Store.p(ctx).getAll().entrySet()) {
            String k = e.getKey();
            if ((k.equals("customToneUri") || k.startsWith("routineToneUri_")) && uriStr.equals(e.getValue())) return;
        }
        // The cache entry is dropped first so toneAccessible cannot report the URI as readable
        // after the grant is gone.
        toneOkUntil.remove(uriStr);
        try { ctx.getContentResolver().releasePersistableUriPermission(Uri.parse(uriStr),
                Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
    }

    /** Batalkan alarm pengingat acara beserta notifikasinya. */
    public static void cancelEvent(Context ctx, String eventId) {
        if (eventId == null) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, EventReceiver.class); i.putExtra("id", eventId);
        // The request code and intent must match those built in scheduleEventsLocked.
        // PendingIntent matching ignores extras, so this also cancels alarms that carry an occ
        // extra.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 600000 + (eventId.hashCode() & 0xFFFFF),
                i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Event notifications reuse the alarm's request code as their notification id.
        nm.cancel(600000 + (eventId.hashCode() & 0xFFFFF));
    }

    /**
     * For example, "r1700000000000" yields 1700000000000, while "abc" or "rX" yields
     * Long.MAX_VALUE, so that routine is never marked missed and never gets the same-day catch-up.
     */
    static long routineCreated(String routineId) { // waktu pembuatan yang termuat di id rutinitas ("r" + epoch ms)
        if (routineId != null && routineId.startsWith("r")) {
            try { return Long.parseLong(routineId.substring(1)); } catch (Exception ignored) {}
        }
        return Long.MAX_VALUE; // id tak dikenal — jangan dianggap terlewat
    }

    /** Id saluran per suara efektif; untuk tone kustom id memuat hash URI-nya. */
    public static String channelId(Context ctx, Store.Routine r) {
        int s = effectiveSound(ctx, r);
        // Ids routine_0..routine_3 cover the fixed sounds; a routine value above 4 gets its own
        // routine_<n> id.
        if (s != 4) return "routine_" + s; // suara non-kustom: id saluran tetap per jenis
        String u = (r != null && r.sound == 4)
                ? Store.p(ctx).getString("routineToneUri_" + r.id, "")
                : Store.p(ctx).getString("customToneUri", "");
        // This matches soundUri's fallback to the default alarm sound, which is sound 0.
        if (!toneAccessible(ctx, u)) return "routine_0"; // tone tak bisa dibuka — pakai saluran default
        u = Tones.normalize(u);
        int reverseHash = 0;
        // A second 31-based hash is taken over the characters in reverse order, so two URIs would
        // have to collide on both hashes to share a channel.
        for (int k = u.length() - 1; k >= 0; k--) { char c = u.charAt(k); reverseHash = 31 * reverseHash + c; }
        // Masking with 0xFFFFFFFFL prints both hashes as unsigned, so the id has no minus signs; a
        // changed tone URI yields a new channel id.
        return "routine_4v3_" + (u.hashCode() & 0xFFFFFFFFL) + "_" + (reverseHash & 0xFFFFFFFFL);
    }

    public static void ensureChannel(Context ctx) { ensureChannel(ctx, null); }

    /** Buat saluran (idempoten) untuk suara efektif rutinitas/global ini. */
    public static void ensureChannel(Context ctx, Store.Routine r) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = channelId(ctx, r);
        // An existing channel is left untouched, so a new sound takes effect only through a new
        // channel id from channelId.
        if (nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(id, "Pengingat TalnoFen", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Alarm rutinitas harian");
        Uri u = soundUri(ctx, r);
        // Alarm usage lets the tone play through the alarm stream instead of the notification
        // stream.
        if (u != null) ch.setSound(u, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        else ch.setSound(null, null);
        ch.enableVibration(true);
        // Vibration pattern: start at once, vibrate 500 ms, pause 250 ms, vibrate 500 ms.
        ch.setVibrationPattern(new long[]{0L, 500L, 250L, 500L});
        nm.createNotificationChannel(ch);
    }

    static PendingIntent pi(Context ctx, String id, long first, int count) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.putExtra("id", id); i.putExtra("first", first); i.putExtra("count", count);
        // The request code depends only on the id, so each routine has one alarm slot and a new
        // schedule replaces the extras of the old one.
        return PendingIntent.getBroadcast(ctx, id.hashCode() & 0x0FFFFFFF, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Pasang alarm tepat waktu; tanpa izin exact-alarm (Android 12+) atau bila gagal, pakai alarm tidak tepat. */
    public static void scheduleAt(Context ctx, String id, long whenMs, long first, int count) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = pi(ctx, id, first, count);
        try {
            // On API 31+ without the exact-alarm permission, an inexact alarm is used; any
            // exception from the exact call also falls back to inexact.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
        } catch (Exception e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi); }
    }

    /** Tunda pengingat selama repeatMin rutinitas; status tunda disimpan agar bisa dipulihkan scheduleAll(). */
    public static void snooze(Context ctx, String id, long first, int count) {
        // For example, a repeatMin of 5 gives now + 300000 ms.
        long when = System.currentTimeMillis() + Store.repeatMin(Store.byId(ctx, id)) * 60_000L;
        // first and count are kept with the snooze so that scheduleAllLocked can re-arm the same
        // occurrence after a reschedule.
        Store.p(ctx).edit().putLong("snooze_until_" + id, when).putLong("snooze_first_" + id, first).putInt("snooze_count_" + id, count).apply();
        scheduleAt(ctx, id, when, first, count);
    }

    /**
     * Removes all three snooze keys together so scheduleAllLocked does not restore a partial
     * snooze.
     */
    public static void clearSnooze(Context ctx, String id) {
        Store.p(ctx).edit().remove("snooze_until_" + id).remove("snooze_first_" + id).remove("snooze_count_" + id).apply();
    }

    /** Jadwalkan ulang semua rutinitas: bersihkan data lama, siapkan saluran, catat yang terlewat,
     *  pulihkan tunda yang masih berjalan, dan pasang alarm berikutnya. */
    public static void scheduleAll(Context ctx) {
        // Java monitors are reentrant, so the nested lock taken by scheduleEvents inside this pass
        // does not block.
        synchronized (Db.LOCK) { scheduleAllLocked(ctx); }
    }

    private static void scheduleAllLocked(Context ctx) {
        Store.migrateLegacy(ctx);
        // buang tanda done_* yang lebih tua dari 400 hari
        String cutoff = Store.dateStr(System.currentTimeMillis() - 400L * 86400000L);
        // The editor is created lazily, so nothing is written when no key is stale.
        SharedPreferences.Editor pe = null;
        for (String k : Store.p(ctx).getAll().keySet()) {
            // kunci berbentuk done_yyyy-MM-dd_id: tanggal ada di indeks 5..15
            if (k.startsWith("done_") && k.length() > 15
                    && k.substring(5, 15).compareTo(cutoff) < 0)
                { if (pe == null) pe = Store.p(ctx).edit(); pe.remove(k); }
        }
        if (pe != null) pe.apply();
        // The global channel is created even when no routine uses it.
        ensureChannel(ctx);
        List<Store.Routine> list = Store.routines(ctx);
        for (Store.Routine rr : list) ensureChannel(ctx, rr);
        // hapus saluran tone kustom "routine_4v3_..." yang tak lagi dipakai
        try {
            Set<String> keep = new HashSet<>();
            // The keep set holds only ids in use now, so a tone that was swapped out loses its
            // routine_4v3_ channel here.
            keep.add(channelId(ctx, null));
            for (Store.Routine rr : list) keep.add(channelId(ctx, rr));
            NotificationManager nmn = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            for (NotificationChannel ch : nmn.getNotificationChannels())
                if (ch.getId().startsWith("routine_4v3_") && !keep.contains(ch.getId()))
                    nmn.deleteNotificationChannel(ch.getId());
        } catch (Exception ignored) {}
        Prayer.scheduleAll(ctx);
        scheduleEvents(ctx);
        // A single now is used for every decision in this pass, so all routines are judged at the
        // same instant.
        long now = System.currentTimeMillis();
        for (Store.Routine r : list) {
            // catat jadwal yang terlewat pada 3 hari sebelumnya
            long snoozeUntil0 = Store.p(ctx).getLong("snooze_until_" + r.id, 0);
            long snoozeFirst0 = Store.p(ctx).getLong("snooze_first_" + r.id, 0);
            // Each of the previous three days is checked only if the routine was due on it, at the
            // routine's hour and minute.
            for (int k = 1; k <= 3; k++) {
                Calendar pd = Calendar.getInstance(); pd.add(Calendar.DATE, -k);
                if (!Store.scheduledOn(r, pd)) continue;
                pd.set(Calendar.HOUR_OF_DAY, r.hour); pd.set(Calendar.MINUTE, r.minute); pd.set(Calendar.SECOND, 0); pd.set(Calendar.MILLISECOND, 0);
                long pt = pd.getTimeInMillis();
                // hari yang masih sedang ditunda jangan ditandai terlewat
                if (snoozeUntil0 > now && Store.dateStr(snoozeFirst0).equals(Store.dateStr(pt))) continue;
                // For example, with repeatMaxMin 30, a slot is not judged until 30 minutes after
                // it has passed.
                if (now - pt < Store.repeatMaxMin(r) * 60_000L) continue; // jendela pengulangan belum habis
                if (routineCreated(r.id) >= pt) continue; // rutinitas belum ada saat jadwal itu
                // A slot is recorded as missed only if no done marker exists for that date.
                if (!Store.doneOn(ctx, Store.dateStr(pt), r.id)) Store.recordMissed(ctx, r.id, pt);
            }
            if (snoozeUntil0 > now) {
                // tunda yang masih berjalan didahulukan atas jadwal biasa
                long snoozeFirst = Store.p(ctx).getLong("snooze_first_" + r.id, now);
                if (!Store.doneOn(ctx, Store.dateStr(snoozeFirst), r.id)) {
                    // The count defaults to 1 when missing; continue skips the normal search, so
                    // the snooze alarm is the only one set.
                    scheduleAt(ctx, r.id, snoozeUntil0, snoozeFirst, Store.p(ctx).getInt("snooze_count_" + r.id, 1));
                    continue;
                }
                // A snooze whose occurrence is already done is dropped, and the routine falls
                // through to normal scheduling.
                clearSnooze(ctx, r.id);
            }
            // Today plus the next seven days are searched, so a routine that runs once a week
            // still finds its next slot; the loop stops at the first alarm set.
            for (int k = 0; k <= 7; k++) {
                Calendar c = Calendar.getInstance(); c.add(Calendar.DATE, k);
                if (!Store.scheduledOn(r, c)) continue;
                c.set(Calendar.HOUR_OF_DAY, r.hour); c.set(Calendar.MINUTE, r.minute); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                long t = c.getTimeInMillis();
                if (Store.doneOn(ctx, Store.dateStr(t), r.id)) {
                    // slot ini sudah selesai: hari ini dilewati, hari berikutnya tetap dijadwalkan
                    if (k != 0) { scheduleAt(ctx, r.id, t, t, 0); break; }
                    continue;
                }
                if (t > now) { scheduleAt(ctx, r.id, t, t, 0); break; }
                // jadwal hari ini sudah lewat tapi masih dalam jendela pengulangan: bunyikan segera
                if (k == 0 && routineCreated(r.id) <= t && now - t < Store.repeatMaxMin(r) * 60_000L) {
                    scheduleAt(ctx, r.id, now + 5000, t, 0); break;
                }
                // jendela pengulangan hari ini sudah habis: catat terlewat
                if (k == 0 && routineCreated(r.id) <= t) Store.recordMissed(ctx, r.id, t);
            }
        }
    }

    /** Tandai kemunculan acara ini sudah diingatkan (sekali per kemunculan). */
    public static void markEventReminded(Context ctx, String eventId, String occ) {
        // The key combines event id and occurrence date; scheduleEventsLocked parses the last 10
        // characters as the date.
        Store.p(ctx).edit().putBoolean("eventReminded_" + eventId + "_" + occ, true).apply();
    }

    /** Jadwalkan pengingat berikutnya untuk setiap acara. */
    public static void scheduleEvents(Context ctx) {
        synchronized (Db.LOCK) { scheduleEventsLocked(ctx); }
    }

    private static void scheduleEventsLocked(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        List<Store.Event> evs = Store.events(ctx);
        // buang tanda eventReminded_* milik acara yang sudah dihapus atau kemunculannya lebih lama dari kemarin
        Set<String> aliveIds = new HashSet<>();
        for (Store.Event ev : evs) aliveIds.add(ev.id);
        // Markers for yesterday's occurrences and later are kept, so a reminder sent just before
        // midnight is not repeated.
        long yesterday = now - 86_400_000L;
        String keepOcc = Store.dateStr(yesterday);
        SharedPreferences.Editor pe = null;
        for (String k : Store.p(ctx).getAll().keySet()) {
            // The 14-character prefix is followed by the id, an underscore and a 10-character
            // date.
            if (!k.startsWith("eventReminded_") || k.length() < 21) continue;
            String tail = k.substring(k.length() - 10); // tanggal kemunculan yyyy-MM-dd
            // The id lies between the prefix and the underscore that comes before the date.
            String rawId = k.substring(14, k.length() - 11); // id acara
            // A marker survives only if its date is not too old and its event still exists.
            if (tail.compareTo(keepOcc) >= 0 && aliveIds.contains(rawId)) continue;
            if (pe == null) pe = Store.p(ctx).edit(); pe.remove(k);
        }
        if (pe != null) pe.apply();
        for (Store.Event ev : evs) {
            // satu alarm per acara: batalkan yang lama dulu
            Intent i = new Intent(ctx, EventReceiver.class); i.putExtra("id", ev.id);
            int base = 600000 + (ev.id.hashCode() & 0xFFFFF);
            // PendingIntent matching ignores extras, so this cancel also removes an alarm set
            // later with the occ extra.
            am.cancel(PendingIntent.getBroadcast(ctx, base, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            if (ev.remindBefore < 0) continue; // tanpa peringatan
            long createdAt; // id acara memuat waktu pembuatan ("e" + epoch ms)
            if (ev.id.startsWith("e")) {
                try { createdAt = Long.parseLong(ev.id.substring(1)); } catch (Exception e) { createdAt = Long.MAX_VALUE; }
            } else {
                createdAt = Long.MAX_VALUE;
            }
            // The search starts at yesterday so that a late-evening occurrence still inside the
            // 3-hour grace is found.
            String day = Store.dateStr(yesterday);
            // At most 8 occurrences are tried per event.
            for (int step = 0; step < 8; step++) {
                String occ = Store.nextOccurrence(ev, day);
                if (occ == null) break;
                String[] p = occ.split("-");
                // The occurrence string is split as yyyy-MM-dd; Calendar months are zero-based,
                // hence the minus one.
                Calendar c = Calendar.getInstance(); c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), ev.hour, ev.minute, 0); c.set(Calendar.MILLISECOND, 0);
                // For example, an event at 10:00 with remindBefore 30 gives a reminder time of
                // 09:30.
                long when = c.getTimeInMillis() - ev.remindBefore * 60_000L;
                if (when <= now) {
                    // waktu pengingat sudah lewat: kirim sekali dalam 5 detik bila acaranya belum lewat
                    // 3 jam, acara dibuat sebelum kemunculan itu, dan belum pernah diingatkan
                    long nextEv = c.getTimeInMillis();
                    boolean already = Store.p(ctx).getBoolean("eventReminded_" + ev.id + "_" + occ, false);
                    boolean graceFresh = nextEv > now - 3 * 3600_000L;
                    // Continuing the example, at 09:45 the reminder fires in 5 seconds once; after
                    // that the eventReminded_ marker sends the search on to the next occurrence.
                    if (graceFresh && createdAt <= nextEv && !already) when = now + 5_000L;
                    else when = -1L;
                }
                // A time of -1 means this occurrence is skipped, and the search moves to the
                // following day.
                if (when > 0) {
                    Intent occIntent = new Intent(ctx, EventReceiver.class); occIntent.putExtra("id", ev.id); occIntent.putExtra("occ", occ);
                    PendingIntent pi = PendingIntent.getBroadcast(ctx, base, occIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    try { if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
                          else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi); }
                    catch (Exception e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi); }
                    break; // satu alarm per acara
                }
                if (ev.repeat == 0) break; // acara sekali yang sudah lewat
                // The next search day is the day after this occurrence, which prevents
                // nextOccurrence from returning the same date again.
                c.add(Calendar.DATE, 1); day = Store.dateStr(c.getTimeInMillis());
            }
        }
    }

    public static void cancelRepeat(Context ctx, String id) {
        // The snooze keys are cleared first so that a later scheduleAll does not re-arm the
        // snooze.
        clearSnooze(ctx, id);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The extras do not matter for matching, so zeros cancel the alarm whatever its first and
        // count were.
        am.cancel(pi(ctx, id, 0, 0));
        // Also cancels broadcasts under request codes id.hashCode() * 10 + 0..9, built with a bare
        // AlarmReceiver intent.
        for (int k = 0; k < 10; k++) {
            Intent i = new Intent(ctx, AlarmReceiver.class);
            am.cancel(PendingIntent.getBroadcast(ctx, id.hashCode() * 10 + k, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Removes a reminder that is already showing under the current id or the raw-hash id.
        cancelRoutineNotif(ctx, id);
    }
}
