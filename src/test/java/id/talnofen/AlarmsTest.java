/*
 * Robolectric tests that drive MainActivity and its alarm receivers, services and screens end to
 * end. setUp clears the stored tables, resets a static Quran field and builds a fresh activity
 * before each test, so no test sees another's routines, settings or alarms. The helpers find an
 * alarm in the shadow AlarmManager by receiver class and intent extras, fire its PendingIntent,
 * and drain the main looper so the receiver's work is done before the assertions. Each test then
 * checks what a fired alarm leaves behind: started or stopped services, active notifications and
 * their actions, follow-up alarms, stored records and toasts. The tone and backup tests feed
 * picker results back through receiveResult and poll for the toast that reports the saved outcome.
 */
package id.talnofen;

import static id.talnofen.MainActivityTest.shows;
import static id.talnofen.QuranTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Alarms set from MainActivity and delivered to their receivers; tones and backup in settings. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
  /**
   * Reassigned by setUp before every test; am and nm come from this activity, so scheduled alarms
   * and notifications are read through the same context the app code uses.
   */
  MainActivity a;
  AlarmManager am;
  NotificationManager nm;

  @Before public void setUp() {
    // Runs before the activity is built, so state written by an earlier test in the same JVM
    // cannot carry into this one.
    Db.clearTables(RuntimeEnvironment.getApplication(), Db.KEYS);
    // The field is static and would otherwise keep the value an earlier test left in it.
    Quran.openSurah = 0;
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
    nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** The alarm set for receiver with the given extras, e.g. "id", "subuh", "kind", 0. */
  ScheduledAlarm alarm(Class<?> receiver, Object... extras) {
    // Extras come as key, value pairs. A mismatch on any pair jumps to the next alarm, and the
    // first full match in the shadow's order is returned. The match uses equals, so the boxed type
    // must agree: 0 matches an int extra but not a long extra. A missing key gives null and simply
    // fails the match.
    next:
    for (ScheduledAlarm s : shadowOf(am).getScheduledAlarms()) {
      // The Intent wrapped by the PendingIntent, whose component and extras identify the alarm.
      Intent i = shadowOf(s.operation).getSavedIntent();
      if (!i.getComponent().getClassName().equals(receiver.getName())) continue;
      for (int k = 0; k < extras.length; k += 2)
        if (!extras[k + 1].equals(i.getExtras().get((String) extras[k]))) continue next;
      return s;
    }
    return null;
  }

  /**
   * send only queues delivery; idling the main looper runs the receiver and anything it posts
   * before the caller asserts.
   */
  static void fire(android.app.PendingIntent pi) throws Exception {
    pi.send();
    ShadowLooper.idleMainLooper();
  }

  /**
   * Returns null when no active notification has this id, so it can assert both that a
   * notification appeared and that it was cancelled.
   */
  Notification shown(int id) {
    for (StatusBarNotification n : nm.getActiveNotifications()) if (n.getId() == id) return n.getNotification();
    return null;
  }

  void waitFor(String toast) throws Exception {
    // Polls at most 400 times at 25 ms, about 10 s, and idles the looper each round so results
    // posted back to the main thread can run. If the toast never appears, the final assert fails
    // and shows the latest toast text.
    for (int i = 0; i < 400 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
      Thread.sleep(25);
      ShadowLooper.idleMainLooper();
    }
    assertEquals(toast, ShadowToast.getTextOfLatestToast());
  }

  /**
   * Each raw resource starts at its own offset in the package, so together with the transform at
   * 107 the offset tells which sound the player was given.
   */
  long rawOffset(int raw) throws Exception {
    try (AssetFileDescriptor f = a.getResources().openRawResourceFd(raw)) { return f.getStartOffset(); }
  }

  /**
   * Robolectric only records a started service, so the test builds the service from the recorded
   * intent and runs create and startCommand itself to get at its player.
   */
  AdhanService adhanFor(String prayer) throws Exception {
    fire(alarm(PrayerReceiver.class, "id", prayer, "kind", 0).operation);
    Intent svc = shadowOf(a.getApplication()).getNextStartedService();
    assertEquals(prayer, svc.getStringExtra("id"));
    return Robolectric.buildService(AdhanService.class, svc).create().startCommand(0, 1).get();
  }

  @Test public void prayerAlarmsPlayTheAdhanUntilStopped() throws Exception {
    // Every main prayer must have an alarm of each kind 0, 1 and 2 as soon as the activity is set
    // up.
    for (String prayer : Prayer.MAIN)
      for (int kind = 0; kind < 3; kind++) assertNotNull(prayer + kind, alarm(PrayerReceiver.class, "id", prayer, "kind", kind));
    // Maps each file descriptor data source to "raw@" plus its start offset, so the expected
    // values at 110 and 112 can be built from rawOffset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
    // Gives every source a 60 s duration and no preparation delay, so the shadow player can
    // prepare and play whichever source the service sets.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    AdhanService dzuhur = adhanFor("dzuhur");
    assertEquals(DataSource.toDataSource("raw@" + rawOffset(R.raw.adhan)), shadowOf(dzuhur.player).getDataSource());
    AdhanService subuh = adhanFor("subuh");
    assertEquals(DataSource.toDataSource("raw@" + rawOffset(R.raw.adhan_fajr)), shadowOf(subuh.player).getDataSource());
    assertTrue(subuh.player.isPlaying());
    assertTrue(AdhanService.isPlaying(a));
    // Notification 701 carries the stop action; firing it must end playback and record a stop of
    // AdhanService.
    Notification n = shown(701);
    assertEquals("Waktu Subuh", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Stop Adzan", n.actions[0].title);
    fire(n.actions[0].actionIntent);
    assertFalse(AdhanService.isPlaying(a));
    assertEquals(AdhanService.class.getName(),
        shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
  }

  /** Opens a prayer's alarm dialog by the gear on its home row and saves mode, before and after. */
  void prayerAlarm(String name, int... choice) {
    // The gear is found by the content description "Alarm " plus the prayer name, and the first
    // match is clicked.
    java.util.ArrayList<android.view.View> gear = new java.util.ArrayList<>();
    a.getWindow().getDecorView().findViewsWithText(gear, "Alarm " + name, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    gear.get(0).performClick();
    android.view.View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    // The first spinner's grandparent holds three rows; child 1 of each row is a spinner, set in
    // order from choice, so choice needs three values.
    android.view.ViewGroup box = (android.view.ViewGroup) QuranTest.find(dialog, Spinner.class, null).getParent().getParent();
    for (int k = 0; k < 3; k++) ((Spinner) ((android.view.ViewGroup) box.getChildAt(k)).getChildAt(1)).setSelection(choice[k]);
    tap(dialog, "Simpan");
  }

  @Test public void prayerAlarmSettingsFromHome() throws Exception {
    // With mode index 3, the kind 0 Isya alarm starts no adhan service and posts notification 905
    // on the channel asserted next.
    prayerAlarm("Isya", 3, 10, 5);
    fire(alarm(PrayerReceiver.class, "id", "isya", "kind", 0).operation);
    assertNull(shadowOf(a.getApplication()).getNextStartedService());
    assertEquals("sholat_v2_senyap", shown(905).getChannelId());

    // Index 0 on the second spinner leaves no kind 1 alarm; index 20 is expected to set it 20
    // minutes before Maghrib.
    prayerAlarm("Maghrib", 0, 0, 5);
    assertNull(alarm(PrayerReceiver.class, "id", "maghrib", "kind", 1));
    prayerAlarm("Maghrib", 0, 20, 5);
    ScheduledAlarm before = alarm(PrayerReceiver.class, "id", "maghrib", "kind", 1);
    // The date extra is year-month-day; Calendar months start at 0, hence the minus one.
    String[] ymd = shadowOf(before.operation).getSavedIntent().getStringExtra("date").split("-");
    java.util.Calendar day = java.util.Calendar.getInstance();
    day.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
    assertEquals(Prayer.millisFor(a, day, "maghrib") - 20 * 60_000L, before.getTriggerAtMs());

    // The toggle sits as child 1 of the row labelled "Bunyikan". The first click must clear every
    // PrayerReceiver alarm and the second must bring them back.
    android.view.ViewGroup row = (android.view.ViewGroup) QuranTest.find(a.getWindow().getDecorView(),
        android.widget.TextView.class, "Bunyikan").getParent().getParent();
    row.getChildAt(1).performClick();
    for (ScheduledAlarm s : shadowOf(am).getScheduledAlarms())
      assertNotEquals(PrayerReceiver.class.getName(), shadowOf(s.operation).getSavedIntent().getComponent().getClassName());
    row.getChildAt(1).performClick();
    assertNotNull(alarm(PrayerReceiver.class, "id", "subuh", "kind", 0));
  }

  @Test public void reminderAfterThePrayerSnoozesAndRecords() throws Exception {
    // The kind 2 reminder is delivered directly rather than through a scheduled alarm.
    a.sendBroadcast(new Intent(a, PrayerReceiver.class).putExtra("id", "ashar").putExtra("kind", 2));
    ShadowLooper.idleMainLooper();
    Notification n = shown(903);
    assertEquals("Sudah sholat Ashar?", n.extras.getString(Notification.EXTRA_TEXT));
    // Taken before the snooze fires, so the expected lower bound of five minutes ahead holds
    // however long the firing takes.
    long before = System.currentTimeMillis();
    fire(n.actions[1].actionIntent);
    assertNull(shown(903));
    ScheduledAlarm snooze = alarm(PrayerReceiver.class, "id", "ashar", "kind", 2, "date", Store.today());
    assertTrue(snooze.getTriggerAtMs() >= before + 5 * 60_000L);
    // The PendingIntents of the dismissed notification stay usable, so the record action is fired
    // after the snooze has removed it.
    fire(n.actions[0].actionIntent);
    assertTrue(Store.prayerChecked(a, Store.today(), "ashar"));
    assertEquals("Ashar tercatat sudah sholat", ShadowToast.getTextOfLatestToast());
  }

  @Test public void routineAlarmOpensTheAlarmScreenToSnoozeAndFinish() throws Exception {
    Store.Routine r = Store.addRoutine(a, "Olahraga", "", "", 6, 30, 0, 0, 127);
    Scheduler.scheduleAll(a);
    // Firing count 0 must post a full-screen notification, start AlarmActivity and schedule the
    // count 1 repeat.
    fire(alarm(AlarmReceiver.class, "id", r.id, "count", 0).operation);
    Notification n = shown(Scheduler.notifId(r.id));
    assertEquals("Waktunya: Olahraga", n.extras.getString(Notification.EXTRA_TITLE));
    assertNotNull(n.fullScreenIntent);
    Intent open = shadowOf(a.getApplication()).getNextStartedActivity();
    assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());
    assertNotNull(alarm(AlarmReceiver.class, "id", r.id, "count", 1));

    AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
    assertTrue(shows(screen.getWindow().getDecorView(), "Olahraga"));
    // Snoozing finishes the screen and cancels the notification, and the count 1 alarm stays set.
    tap(screen.getWindow().getDecorView(), "Ingatkan lagi 10 menit lagi");
    assertTrue(screen.isFinishing());
    assertNull(shown(Scheduler.notifId(r.id)));
    assertNotNull(alarm(AlarmReceiver.class, "id", r.id, "count", 1));

    // A new screen from the same intent; "Selesai" marks the routine done on the date taken from
    // the "first" extra.
    screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
    tap(screen.getWindow().getDecorView(), "Selesai");
    assertTrue(screen.isFinishing());
    assertTrue(Store.doneOn(a, Store.dateStr(open.getLongExtra("first", 0)), r.id));
  }

  @Test public void eventReminderIsSetAndNotified() throws Exception {
    // Tomorrow keeps the 19:30 event and its reminder in the future whatever time the test runs.
    java.util.Calendar tomorrow = java.util.Calendar.getInstance();
    tomorrow.add(java.util.Calendar.DATE, 1);
    String date = Store.dateStr(tomorrow.getTimeInMillis());
    Store.Event e = Store.addEvent(a, "Kajian", date, 19, 30, "Masjid", 30, 0);
    Scheduler.scheduleEvents(a);
    ScheduledAlarm s = alarm(EventReceiver.class, "id", e.id, "occ", date);
    tomorrow.set(java.util.Calendar.HOUR_OF_DAY, 19);
    tomorrow.set(java.util.Calendar.MINUTE, 0);
    tomorrow.set(java.util.Calendar.SECOND, 0);
    tomorrow.set(java.util.Calendar.MILLISECOND, 0);
    // With a 30-minute lead, the 19:30 start gives a trigger at 19:00, to the millisecond.
    assertEquals(tomorrow.getTimeInMillis(), s.getTriggerAtMs());
    fire(s.operation);
    // The mask keeps the low 20 bits of the id's hash, 0 to 1048575, so the id falls in 600000 to
    // 1648575 even when the hash is negative.
    Notification n = shown(600000 + (e.id.hashCode() & 0xfffff));
    assertEquals("Kajian", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Pengingat acara jam 19.30 — Masjid", n.extras.getString(Notification.EXTRA_TEXT));
    // The reminded flag is stored per event and per occurrence date.
    assertTrue(Store.p(a).getBoolean("eventReminded_" + e.id + "_" + date, false));
  }

  @Test public void savedToneIsAddedAndChosenForARoutine() throws Exception {
    File picked = new File(a.getCacheDir(), "Suara_Ayam.wav");
    Files.copy(Paths.get("src/main/res/raw/adhan.wav"), picked.toPath());
    // Robolectric's retriever reads no audio: give a duration to each name the copy may take,
    // "t" + the time in ms + ".tmp" (Store.uniqueId), for the next 30 s.
    long now = System.currentTimeMillis();
    for (long t = now; t < now + 30_000; t++)
      ShadowMediaMetadataRetriever.addMetadata(new File(Tones.dir(a), "t" + t + ".tmp").getPath(),
          MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
    tap(a.getWindow().getDecorView(), "Atur");
    tap(a.getWindow().getDecorView(), "Tambah nada…");
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    // Simulates the picker returning the copied file.
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    // The save completes only after the looper is drained, hence the polling wait.
    waitFor("Nada tersimpan: Suara Ayam");
    String uri = Tones.list(a).get(0).uri();
    assertTrue(uri.startsWith("content://id.talnofen.tones/t"));

    tap(a.getWindow().getDecorView(), "Daily");
    tap(a.getWindow().getDecorView(), "Tambah rutinitas");
    android.view.View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    ((EditText) QuranTest.find(dialog, EditText.class, null)).setText("Tahajud");
    Spinner tone = (Spinner) QuranTest.find(dialog, Spinner.class, null);
    assertEquals("Nada alarm", tone.getContentDescription());
    // Position 5 must store sound 4 together with the saved tone's uri, so spinner positions and
    // stored sound values differ by one here.
    tone.setSelection(5);
    ShadowLooper.idleMainLooper();
    tap(dialog, "Simpan Rutinitas");
    Store.Routine r = Store.routines(a).get(0);
    assertEquals(4, r.sound);
    assertEquals(uri, Store.p(a).getString("routineToneUri_" + r.id, ""));
    // The routine's notification channel must play the saved tone, and reading the uri back must
    // yield the picked file's exact bytes.
    assertEquals(Uri.parse(uri), nm.getNotificationChannel(Scheduler.channelId(a, r)).getSound());
    try (java.io.InputStream in = a.getContentResolver().openInputStream(Uri.parse(uri))) {
      assertTrue(java.util.Arrays.equals(Files.readAllBytes(picked.toPath()), in.readAllBytes()));
    }
  }

  /**
   * The routine gives the backup content that can be checked after it has been deleted and
   * restored.
   */
  @Test public void backupIsWrittenAndRestored() throws Exception {
    Store.addRoutine(a, "Murajaah", "", "", 20, 0, 0, 0, 127);
    File file = new File(a.getCacheDir(), "talnofen-cadangan.json");
    tap(a.getWindow().getDecorView(), "Atur");
    tap(a.getWindow().getDecorView(), "Ekspor cadangan");
    Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals("talnofen-cadangan.json", create.getStringExtra(Intent.EXTRA_TITLE));
    // Robolectric's resolver writes file: uris nowhere; a document provider would write the file.
    shadowOf(a.getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(file), () -> {
      try { return new java.io.FileOutputStream(file); } catch (Exception e) { throw new RuntimeException(e); }
    });
    shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    waitFor("Cadangan tersimpan");
    assertTrue(file.length() > 0);

    Store.deleteRoutine(a, Store.routines(a).get(0).id);
    assertTrue(Store.routines(a).isEmpty());
    tap(a.getWindow().getDecorView(), "Impor / pulihkan cadangan");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    // The restore reschedules alarms as well as reloading the data, as the toast reports.
    waitFor("Cadangan dipulihkan. Jadwal dijadwalkan ulang.");
    assertEquals("Murajaah", Store.routines(a).get(0).title);
  }
}
