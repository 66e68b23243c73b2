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
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of MainActivity's tabs, each started by taps from the tab itself. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
  MainActivity a;

  /** Db keeps its database open across tests, so each test starts from empty tables. */
  @Before public void setUp() {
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
    assertTrue(shows(screen(), "07.00 · Setiap hari"));
    tap(screen(), "Sarapan");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(Store.doneToday(a, Store.routines(a).get(0).id));
    tap(screen(), "Riwayat");
    assertTrue(shows(screen(), "Sarapan"));
    assertTrue(shows(screen(), "1/1"));
  }

  @Test public void calendarShowsHijriDatesAndTheDaysEvents() {
    Store.addEvent(a, "Kajian", Store.today(), 19, 30, "Masjid", 0, 0);
    tap(screen(), "Daily");
    tap(screen(), "Kalender");
    assertTrue(shows(screen(), Store.today() + " · "));
    assertTrue(shows(screen(), " •"));
    assertTrue(shows(screen(), "Kajian"));
    String[] ymd = Store.today().split("-");
    String other = ymd[2].equals("01") ? "2" : "1";
    long day = Khgt.daysFromCivil(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(other));
    find(screen(), TextView.class, other + "\n" + Khgt.ymd(day)[2]).performClick();
    assertTrue(shows(screen(), "-0" + other + " · "));
    assertTrue(shows(screen(), "Tidak ada acara."));
  }

  @Test public void settingsCityPickerMovesTheSchedule() {
    tap(screen(), "Atur");
    tap(screen(), "Jakarta, DKI Jakarta");
    ((EditText) find(dialog(), EditText.class, null)).setText("Makassar");
    tap(dialog(), "Sulawesi Selatan");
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
    a.onBackPressed();
    assertTrue(shows(screen(), "Al-Fatihah"));
  }

  @Test public void qiblaOpensWithTheBearingOfTheChosenCity() {
    tap(screen(), "Arah Kiblat");
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(QiblaActivity.class.getName(), i.getComponent().getClassName());
    QiblaActivity q = Robolectric.buildActivity(QiblaActivity.class, i).setup().get();
    assertTrue(shows(q.getWindow().getDecorView(), "Kiblat 295.2° dari utara"));
  }
}
