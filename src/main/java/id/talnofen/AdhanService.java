/*
 * Plays the adhan as a foreground service and keeps three preference flags (adhanPlaying,
 * adhanPlayingId, adhanStartedAt) that other code reads through isPlaying and clears through stop.
 * onStartCommand stops any Quran audio and posts an ongoing notification on id 701. It then enters
 * the foreground and plays a raw resource on the alarm stream with audio focus and a short
 * vibration. If entering the foreground or playback fails, it posts PrayerReceiver.notifySoft
 * instead and stops. Completion, a playback error, the stop helper or an intent with id "stop"
 * each end the service, and onDestroy clears the flags, notifications, vibration, focus and
 * player.
 */
package id.talnofen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;

public class AdhanService extends Service {
    /**
     * The active player, or null; stopPlayer releases it and sets it back to null.
     */
    MediaPlayer player;
    /**
     * Assigned only after playback has started; the stop intent and onDestroy cancel it when it is
     * non-null.
     */
    Vibrator vib;

    // Supaya AudioFocus diminta & dilepas dengan listener yang sama.
    AudioManager.OnAudioFocusChangeListener focusListener = change -> { };

    /**
     * Binding is not supported, so the service only runs through start commands.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Hentikan adzan. Tanpa id: hentikan apa pun yang playing. Dengan id: hanya
     * jika id tersebut yang sedang diputar.
     */
    public static void stop(Context c) { stop(c, null); }
    /**
     * With an id, nothing happens unless it matches the stored adhanPlayingId, so a stop meant for
     * one prayer cannot cut off another prayer's adhan; e.g. stop(c, "ashar") while "maghrib" is
     * stored returns at once. Otherwise the flags are cleared first, so isPlaying reads false
     * right away, then the service is stopped and notifications 701 and 702 are cancelled, each
     * step guarded so one failure does not skip the rest.
     */
    public static void stop(Context c, String id) {
        if (id != null && !id.equals(Store.p(c).getString("adhanPlayingId", ""))) return;
        Store.p(c).edit().putBoolean("adhanPlaying", false).remove("adhanPlayingId").remove("adhanStartedAt").apply();
        try { c.stopService(new Intent(c, AdhanService.class)); } catch (Exception ignored) {}
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) { nm.cancel(701); nm.cancel(702); }
        } catch (Exception ignored) {}
    }

    /**
     * True jika flag adhanPlaying terpasang. Flag bisa basi (service dibunuh sistem
     * sebelum sempat membersihkan flag), jadi flag yang dipasang lebih dari 10 menit
     * lalu dianggap basi dan dibersihkan.
     */
    public static boolean isPlaying(Context c) {
        if (!Store.p(c).getBoolean("adhanPlaying", false)) return false;
        long started = Store.p(c).getLong("adhanStartedAt", 0);
        // Example: a flag set at T and checked at T+11 min gives 660,000 ms > 600,000, so the
        // flags are cleared and false is returned. A missing start time reads as 0, and the flag
        // is then trusted as it is.
        if (started > 0 && System.currentTimeMillis() - started > 600_000) {
            Store.p(c).edit().putBoolean("adhanPlaying", false)
                .remove("adhanPlayingId").remove("adhanStartedAt").apply();
            return false;
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no id, falls back to "dzuhur", so the service still plays an
        // adhan instead of failing.
        String id = intent != null ? intent.getStringExtra("id") : "dzuhur";
        if (id == null) id = "dzuhur";

        // START_NOT_STICKY: sistem tidak menghidupkan ulang service tanpa Intent.
        if ("stop".equals(id)) { stopPlayer(); if (vib != null) vib.cancel(); Store.p(this).edit().putBoolean("adhanPlaying", false).remove("adhanPlayingId").remove("adhanStartedAt").apply(); stopSelf(); return START_NOT_STICKY; }

        // Hentikan bacaan Quran yang mungkin sedang diputar.
        Quran.appCtx = getApplicationContext();
        Quran.stopAudio();

        // The channel must exist before the notification below is built on channelId();
        // ensureChannel uses the same channelId(), so both pick the same channel.
        ensureChannel();

        // Notifikasi foreground. Kalau startForeground() gagal, jatuh ke
        // PrayerReceiver.notifySoft sebagai gantinya.
        PendingIntent stopPi = PendingIntent.getBroadcast(this, 701,
            new Intent(this, PrayerReceiver.class).putExtra("id", id).putExtra("kind", 5),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tapping the notification opens MainActivity on the "sholat" tab. The Stop Adzan action
        // instead sends a broadcast to PrayerReceiver with kind 5.
        PendingIntent openPi = PendingIntent.getActivity(this, 702,
            new Intent(this, MainActivity.class).putExtra("tab", "sholat"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, channelId())
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Waktu " + Prayer.nameOf(id))
            .setContentText("Adzan " + Prayer.nameOf(id) + " berkumandang")
            .setCategory(Notification.CATEGORY_ALARM).setOngoing(true)
            .setContentIntent(openPi)
            .addAction(android.R.drawable.ic_media_pause, "Stop Adzan", stopPi).build();
        // From API 29 on, the media-playback foreground type is passed explicitly.
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(701, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(701, n);
        } catch (Exception e) {
            // Foreground gagal → beri notifikasi biasa sebagai gantinya.
            try { PrayerReceiver.notifySoft(this, id, "Waktu " + Prayer.nameOf(id), "Sudah masuk waktu " + Prayer.nameOf(id), 1, true); } catch (Exception ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }

        boolean played = false;
        // Releases any earlier player, so a repeated start command replaces the running adhan
        // instead of overlapping it.
        stopPlayer();
        try {
            // Only the "subuh" id gets the fajr recording; every other id, including the "dzuhur"
            // fallback, uses the default one.
            int raw = "subuh".equals(id) ? R.raw.adhan_fajr : R.raw.adhan;
            player = new MediaPlayer();
            // USAGE_ALARM → jalur volume alarm
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // try-with-resources closes the descriptor once the data source has been set.
            try (AssetFileDescriptor afd = getResources().openRawResourceFd(raw)) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            player.setWakeMode(this, android.os.PowerManager.PARTIAL_WAKE_LOCK);

            // prepare runs synchronously; a failure here or later in the block leaves played false
            // and leads to the fallback notification.
            player.prepare();
            if (player == null) { stopSelf(); return START_NOT_STICKY; }
            // A natural end and an error both stop the service, so cleanup always goes through
            // onDestroy.
            player.setOnCompletionListener(mp -> stopSelf());
            player.setOnErrorListener((mp, w, ex) -> { stopSelf(); return true; });
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Transient focus on the alarm stream; onDestroy abandons it with this same
            // focusListener instance.
            if (am != null) am.requestAudioFocus(focusListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            player.start();
            played = true;
        } catch (Exception ignored) {}
        // The flags are written only after start succeeds, so isPlaying does not report an adhan
        // that failed to begin; if writing them throws, the service stops.
        if (played) {
            // Pasang flag + waktu mulai adzan → dibaca isPlaying() dan stop().
            try {
                Store.p(this).edit().putBoolean("adhanPlaying", true)
                    .putString("adhanPlayingId", id).putLong("adhanStartedAt", System.currentTimeMillis()).apply();
            } catch (Exception e) {
                stopSelf();
            }
        } else {
            // Gagal main adzan (file/audio hilang) TANPA crash: pastikan user tetap dapat
            // pemberitahuan sholat.
            try { PrayerReceiver.notifySoft(this, id, "Waktu " + Prayer.nameOf(id), "Sudah masuk waktu " + Prayer.nameOf(id), 1, true); } catch (Exception ignored) {}
            stopSelf();
        }
        if (played) {
            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Pattern: no delay, 500 ms on, 250 ms off, 500 ms on; repeat index -1 plays it once.
            if (vib != null) vib.vibrate(new long[]{0, 500, 250, 500}, -1);
        }
        return START_NOT_STICKY;
    }

    /**
     * A failed access check counts as no access and yields "adzan_v2".
     */
    String channelId() {
        // Channel khusus DnD bila aplikasi punya akses kebijakan notifikasi.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.isNotificationPolicyAccessGranted()) return "adzan_v3_dnd";
        } catch (Exception ignored) {}
        return "adzan_v2";
    }

    void ensureChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(channelId(), "Adzan", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Adzan waktu sholat");
        // The channel stays silent and does not vibrate because the sound comes from the
        // MediaPlayer and the vibration from the Vibrator.
        ch.setSound(null, null); ch.enableVibration(false);
        try {
            // Bypass of Do Not Disturb is set only with policy access, matching the channel that
            // channelId picks in that case.
            if (nm.isNotificationPolicyAccessGranted()) ch.setBypassDnd(true);
        } catch (Exception ignored) {}
        nm.createNotificationChannel(ch);
    }

    void stopPlayer() {
        if (player != null) {
            // Each step is guarded on its own, so a failing stop still lets release run, and the
            // field is cleared either way.
            try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    @Override public void onDestroy() {
        // Bersihkan flag prefs lewat jalur mati apa pun (stop(), sistem).
        Store.p(this).edit().putBoolean("adhanPlaying", false).remove("adhanPlayingId").remove("adhanStartedAt").apply();
        // Lepas notifikasi adzan juga supaya tidak tinggal jejak di drawer.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) { nm.cancel(701); nm.cancel(702); }
        } catch (Exception ignored) {}
        if (vib != null) vib.cancel();
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) am.abandonAudioFocus(focusListener);
        } catch (Exception ignored) {}
        // The player is released before the superclass teardown runs.
        stopPlayer(); super.onDestroy();
    }
}
