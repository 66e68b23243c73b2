/*
 * Goes through the Daily, settings, Doa, Hadits, Qur'an and Qibla parts of MainActivity by tapping
 * as a user would, then checks the screen together with the Store, Db, AlarmManager and
 * NotificationManager state behind it. Before each test, every table in Db.KEYS is emptied and
 * Quran.openSurah is reset, and only then is a fresh activity built, so setup reads empty data.
 * Dialog steps act on the latest dialog: save clicks its positive button, and pickTime fills a
 * time dialog and saves it. positiveFitsOnScreen checks dialog layout, forEvent picks out alarms
 * aimed at EventReceiver, and rowOf gives positions in the content list for order checks.
 */
package id.talnofen;

import static id.talnofen.MainActivityTest.shows;
import static id.talnofen.QuranTest.find;
import static id.talnofen.QuranTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** What MainActivity's tabs do, each started by taps from the tab itself. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
  MainActivity a;

  /** Db keeps its database open across tests, so each test starts from empty tables. */
  @Before public void setUp() {
    // Tables are cleared before the activity is built, because setup already renders from them.
    Db.clearTables(RuntimeEnvironment.getApplication(), Db.KEYS);
    Quran.openSurah = 0;
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  View screen() { return a.getWindow().getDecorView(); }

  View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

  @Test public void routineIsAddedCheckedOffAndRecordedInHistory() {
    tap(screen(), "Daily");
    assertTrue(shows(screen(), "Belum ada rutinitas."));
    tap(screen(), "Tambah rutinitas");
    ((EditText) find(dialog(), EditText.class, null)).setText("Sarapan");
    tap(dialog(), "Simpan Rutinitas");
    // A routine saved with only a title gets 07.00 and every day by default.
    assertTrue(shows(screen(), "07.00 · Setiap hari"));
    tap(screen(), "Sarapan");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(Store.doneToday(a, Store.routines(a).get(0).id));
    tap(screen(), "Riwayat");
    assertTrue(shows(screen(), "Sarapan"));
    assertTrue(shows(screen(), "1/1"));
  }

  /** Answers the latest pickTime dialog with hour, minute and AM or PM. */
  void pickTime(String hour, String minute, String meridiem) {
    EditText h = (EditText) find(dialog(), EditText.class, null);
    h.setText(hour);
    ((EditText) ((ViewGroup) h.getParent()).getChildAt(2)).setText(minute);
    tap(dialog(), meridiem);
    save();
  }

  void save() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test public void doneRoutineTimeIsCorrectedThenUndone() {
    Store.addRoutine(a, "Sarapan", "", "", 7, 0, 0, 0, 127);
    tap(screen(), "Daily");
    // The routine is stored directly, so the Daily tab must show it on first render with its time
    // and repeat line.
    assertTrue(shows(screen(), "07.00 · Setiap hari · Ikut umum"));
    tap(screen(), "Sarapan");
    save();
    tap(screen(), "Sarapan");
    tap(dialog(), "Ubah jam selesai");
    // 12 AM in 12-hour form is midnight, which history shows as 00.00.
    pickTime("12", "00", "AM");
    tap(screen(), "Riwayat");
    assertTrue(shows(screen(), ", 00.00"));
    assertTrue(shows(screen(), "1/1"));
    String id = Store.routines(a).get(0).id;
    Calendar evening = Calendar.getInstance();
    evening.add(Calendar.DAY_OF_MONTH, -1);
    evening.set(Calendar.HOUR_OF_DAY, 23);
    // A completion time moved to 23.00 of the previous day must still count as done today and must
    // not add a second history entry.
    Store.updateCompletionTime(a, id, evening.getTimeInMillis());
    assertTrue(Store.doneToday(a, id));
    assertEquals(1, Store.history(a).size());
    // The tab button is found by its tag and reopens the Daily list, so the routine row can be
    // tapped again.
    a.tabBar.findViewWithTag("daily").performClick();
    tap(screen(), "Sarapan");
    // Undoing the completion also removes its history entry, so the 00.00 line must disappear.
    tap(dialog(), "Batalkan selesai");
    assertFalse(Store.doneToday(a, Store.routines(a).get(0).id));
    tap(screen(), "Riwayat");
    assertFalse(shows(screen(), ", 00.00"));
  }

  /** The latest dialog's positive button has its full height and lies within the screen. */
  boolean positiveFitsOnScreen() {
    ShadowLooper.idleMainLooper();
    Button b = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    int[] at = new int[2];
    b.getLocationOnScreen(at);
    // The button must be at least 48 dp tall, and its bottom edge, its screen y plus its height,
    // must not pass the display height.
    return b.getHeight() >= a.dp(48) && at[1] + b.getHeight() <= a.getResources().getDisplayMetrics().heightPixels;
  }

  /**
   * The land qualifier gives a wide, short screen, where a tall dialog is most likely to push its
   * button off screen.
   */
  @Config(qualifiers = "land") @Test public void aboutDialogKeepsItsButtonOnAShortScreen() {
    tap(screen(), "Atur");
    tap(screen(), "Tentang TalnoFen");
    assertTrue(shows(dialog(), "Adzan Subuh"));
    assertTrue(positiveFitsOnScreen());
  }

  static boolean forEvent(org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm s) {
    // Robolectric keeps the intent each PendingIntent wraps, so alarms are matched by the class
    // that intent targets.
    return shadowOf(s.operation).getSavedIntent().getComponent().getClassName().equals(EventReceiver.class.getName());
  }

  @Test public void eventIsAddedRemindedChangedAndDeleted() throws Exception {
    Calendar now = Calendar.getInstance();
    // Picks tomorrow's day of month, or today on the last day, so the date stays in the month grid
    // shown. For example, 15 gives 16, and 31 in a 31-day month stays 31.
    int d = now.get(Calendar.DAY_OF_MONTH) < now.getActualMaximum(Calendar.DAY_OF_MONTH) ? now.get(Calendar.DAY_OF_MONTH) + 1 : now.get(Calendar.DAY_OF_MONTH);
    String date = Store.today().substring(0, 8) + String.format("%02d", d);
    // The first eight characters of Store.today() are the year, the month and their dashes. The
    // cell label is the civil day, a newline and the Hijri day, which is index 2 of ymd. The month
    // is raised by one because Calendar.MONTH counts from zero.
    String cell = d + "\n" + Khgt.ymd(Khgt.daysFromCivil(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, d))[2];
    tap(screen(), "Daily");
    tap(screen(), "Kalender");
    find(screen(), TextView.class, cell).performClick();
    tap(screen(), "Tambah acara");
    save();
    // Saving with an empty title only shows this toast and leaves the form open, so the form is
    // kept for the second save.
    assertEquals("Judulnya diisi dulu ya", ShadowToast.getTextOfLatestToast());
    AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) find(dialog(), EditText.class, null)).setText("Kajian");
    // The form's time label opens the time dialog, and 11.59 PM is entered as 23.59.
    tap(dialog(), "9.00 AM");
    pickTime("11", "59", "PM");
    form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // A bullet after the cell label marks a day that has events.
    assertTrue(shows(screen(), cell + " •"));
    Store.Event e = Store.events(a).get(0);
    assertEquals(date, e.date);
    // No reminder was chosen, so 30 is the stored default.
    assertEquals(30, e.remindBefore);

    android.app.AlarmManager am = a.getSystemService(android.app.AlarmManager.class);
    // The event alarm is fired by sending its PendingIntent directly instead of waiting for its
    // time.
    shadowOf(am).getScheduledAlarms().stream().filter(TabsTest::forEvent).findFirst().get().operation.send();
    ShadowLooper.idleMainLooper();
    android.app.Notification n = shadowOf(a.getSystemService(android.app.NotificationManager.class))
        .getNotification(600000 + (e.id.hashCode() & 0xfffff));
    assertEquals("Kajian", n.extras.getString(android.app.Notification.EXTRA_TITLE));

    tap(screen(), "Kajian");
    assertTrue(positiveFitsOnScreen());
    ((EditText) find(dialog(), EditText.class, null)).setText("Kajian Subuh");
    save();
    assertEquals("Kajian Subuh", Store.events(a).get(0).title);
    tap(screen(), "Kajian Subuh");
    // Deleting must remove the event, its bullet row and its alarm.
    tap(dialog(), "Hapus");
    assertTrue(Store.events(a).isEmpty());
    assertTrue(shows(screen(), "Tidak ada acara."));
    assertTrue(shadowOf(am).getScheduledAlarms().stream().noneMatch(TabsTest::forEvent));
  }

  /** The index of the content row that shows text. */
  int rowOf(String text) {
    // This is the child index in a.content, or -1 when no row shows the text.
    for (int i = 0; i < a.content.getChildCount(); i++) if (shows(a.content.getChildAt(i), text)) return i;
    return -1;
  }

  @Test public void notesArePinnedFirstOpenTheirLinkAndSurviveABackup() throws Exception {
    tap(screen(), "Daily");
    tap(screen(), "Catatan");
    for (String title : new String[]{"Hafalan", "Belanja"}) {
      tap(screen(), "Tambah catatan");
      ViewGroup box = (ViewGroup) find(dialog(), EditText.class, null).getParent();
      ((EditText) box.getChildAt(1)).setText(title);
      ((EditText) box.getChildAt(5)).setText("https://example.org/" + title);
      // Box child 1 is the title and child 5 is the link. Only for Hafalan is child 1 of child 6
      // clicked, and Hafalan must then sort above Belanja.
      if (title.equals("Hafalan")) ((ViewGroup) box.getChildAt(6)).getChildAt(1).performClick();
      save();
    }
    assertTrue(rowOf("Hafalan") < rowOf("Belanja"));
    // Tapping a note's link starts ACTION_VIEW with that exact URL.
    tap(screen(), "https://example.org/Belanja");
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/Belanja", view.getDataString());

    String json = Backup.exportJson(a);
    // Only the notes table is emptied, so the import alone must bring both notes back.
    Db.clearTables(a, "notes");
    Backup.importJson(a, json);
    a.refresh();
    // After the restore, Hafalan must stay after child 0 and still sort above Belanja.
    assertTrue(rowOf("Hafalan") > 0 && rowOf("Hafalan") < rowOf("Belanja"));
    ((View) find(screen(), TextView.class, "Belanja").getParent().getParent()).performLongClick();
    tap(dialog(), "Hapus");
    assertEquals(-1, rowOf("Belanja"));
  }

  @Test public void calendarShowsHijriDatesAndTheDaysEvents() {
    Store.addEvent(a, "Kajian", Store.today(), 19, 30, "Masjid", 0, 0);
    tap(screen(), "Daily");
    tap(screen(), "Kalender");
    assertTrue(shows(screen(), Store.today() + " · "));
    assertTrue(shows(screen(), " •"));
    assertTrue(shows(screen(), "Kajian"));
    String[] ymd = Store.today().split("-");
    // Chooses day 2 when today is the 1st and day 1 otherwise, so the clicked cell is never today.
    String other = ymd[2].equals("01") ? "2" : "1";
    long day = Khgt.daysFromCivil(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(other));
    find(screen(), TextView.class, other + "\n" + Khgt.ymd(day)[2]).performClick();
    // The date line of the chosen day ends in a zero-padded day followed by the separator.
    assertTrue(shows(screen(), "-0" + other + " · "));
    assertTrue(shows(screen(), "Tidak ada acara."));
  }

  @Test public void settingsCityPickerMovesTheSchedule() {
    tap(screen(), "Atur");
    // The current city label opens the city picker, and Jakarta is the starting city.
    tap(screen(), "Jakarta, DKI Jakarta");
    ((EditText) find(dialog(), EditText.class, null)).setText("Makassar");
    tap(dialog(), "Sulawesi Selatan");
    // Picking a city from the search turns automatic location off and moves both settings and the
    // Sholat header to that city.
    assertFalse(Prayer.locAuto(a));
    assertTrue(shows(screen(), "Makassar, Sulawesi Selatan"));
    tap(screen(), "Sholat");
    assertTrue(shows(screen(), "Makassar, Sulawesi Selatan"));
  }

  @Test public void doaOpensFromHomeThroughCategoryToItsReading() {
    tap(screen(), "Doa & Dzikir");
    tap(screen(), "Doa Sehari-hari");
    tap(screen(), "Bangun dan Tidur");
    tap(screen(), "Doa bangun tidur");
    assertTrue(shows(screen(), "HR. Bukhari no. 6312"));
    assertTrue(shows(screen(), "Segala puji bagi Allah yang menghidupkan kami"));
    // Three back presses climb from the reading through the category lists to the Doa start. A
    // fourth leaves Doa for the home screen.
    for (int i = 0; i < 3; i++) a.onBackPressed();
    assertTrue(shows(screen(), "Doa Setelah Sholat"));
    a.onBackPressed();
    assertTrue(shows(screen(), "Arah Kiblat"));
  }

  @Test public void haditsShowsArbainAndCategories() {
    tap(screen(), "Qur'an");
    tap(screen(), "Hadits");
    assertTrue(shows(screen(), "HADITS HARI INI"));
    tap(screen(), "Arbain Nawawi");
    assertTrue(shows(screen(), "Larangan marah"));
    a.onBackPressed();
    tap(screen(), "Akhlak");
    assertTrue(shows(screen(), "Menjaga Lisan"));
    assertTrue(shows(screen(), "Senyum adalah sedekah"));
    a.onBackPressed();
    // Two back presses return to the Qur'an tab's surah list.
    a.onBackPressed();
    assertTrue(shows(screen(), "Al-Fatihah"));
  }

  @Test public void qiblaOpensWithTheBearingOfTheChosenCity() {
    tap(screen(), "Arah Kiblat");
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(QiblaActivity.class.getName(), i.getComponent().getClassName());
    // The started intent is replayed into a real QiblaActivity, and for the starting city its
    // bearing must read 295.2°.
    QiblaActivity q = Robolectric.buildActivity(QiblaActivity.class, i).setup().get();
    assertTrue(shows(q.getWindow().getDecorView(), "Kiblat 295.2° dari utara"));
  }
}
