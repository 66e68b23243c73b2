/*
 * Runs MainActivity under Robolectric, builds it through its lifecycle, then reads or taps its
 * view tree and checks what the app stored in Store, Backup and static fields. The helper shows
 * looks for a TextView whose text contains a fragment, and dialog returns the decor view of the
 * last recorded dialog, so each dialog step acts on whatever popup opened most recently. Lookups
 * and taps come from QuranTest's find and tap, which skip invisible views and idle the main looper
 * after each click. Flags such as MainActivity.namePopupShowing and Design.dark are read directly
 * to check state that the screen alone does not reveal.
 */
package id.talnofen;

import static id.talnofen.QuranTest.find;
import static id.talnofen.QuranTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Searches depth first and stops at the first match. It uses contains, not equality, and unlike
   * find it does not skip invisible views, so text in a hidden subtree still counts as shown.
   */
  static boolean shows(View v, String text) {
    if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
        if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
    return false;
  }

  /**
   * ShadowDialog.getLatestDialog is the dialog Robolectric recorded last, so calling this right
   * after a tap that opens a dialog reaches that new dialog.
   */
  static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

  @Test public void homeShowsTodaysPrayerTimes() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("sholat", a.tab);
    View root = a.getWindow().getDecorView();
    for (String name : Prayer.NAMES) assertTrue(name, shows(root, name));
    assertTrue(shows(root, " H"));
    int[] stops = Prayer.minutesFor(a, Calendar.getInstance());
    // Minute 1439 is 23*60+59, the last minute of the day, and minute 0 is the first, so equal
    // colors mean the sky gradient joins up across midnight.
    assertArrayEquals(SkyColors.skyColors(stops, 1439, false), SkyColors.skyColors(stops, 0, false));
  }

  @Test public void namePromptThenPermissionPopupAtOpen() {
    // Robolectric starts each test with empty preferences, so no name is stored and setup opens
    // the name prompt.
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(MainActivity.namePopupShowing);
    ((EditText) find(dialog(), EditText.class, null)).setText("Fatimah");
    tap(dialog(), "Simpan");
    assertFalse(MainActivity.namePopupShowing);
    assertEquals("Fatimah", Store.p(a).getString("name", ""));
    // Saving the name closes the prompt and opens a second dialog that lists the permissions not
    // yet active.
    assertTrue(shows(dialog(), "Belum aktif: alarm tepat waktu, notifikasi, layar penuh, baterai tidak dibatasi"));
    tap(dialog(), "Buka Atur");
    assertEquals("pengaturan", a.tab);

    // The warning row is two parents above its label, and its last child is the control that turns
    // the warning off. After that, a newly built activity must open no dialog with the "Belum
    // aktif" text.
    ViewGroup row = (ViewGroup) find(a.getWindow().getDecorView(), TextView.class, "Peringatan izin adzan").getParent().getParent();
    row.getChildAt(row.getChildCount() - 1).performClick();
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (android.app.AlertDialog d : again.openDialogs) assertFalse(shows(d.getWindow().getDecorView(), "Belum aktif"));
  }

  /** The home row of a passed prayer checks it in; the clock is set to 23.xx so most have passed. */
  @Test public void passedPrayerIsCheckedInFromItsRow() {
    TimeZone zone = TimeZone.getDefault();
    int h = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
    // The offset moves local time to 23.xx. For example, at 15 UTC it gives GMT+8 and local 23. At
    // 3 UTC it gives GMT-4 and local 23 of the previous day. Offsets stay within -12 to +11.
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", h >= 12 ? 23 - h : -1 - h)));
    try {
      // A stored name keeps the name prompt from opening over the home rows.
      Store.p(RuntimeEnvironment.getApplication()).edit().putString("name", "Fatimah").apply();
      MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
      for (String id : Prayer.MAIN) {
        View row = (View) find(a.getWindow().getDecorView(), TextView.class, Prayer.nameOf(id)).getParent();
        // Rows of prayers that have not passed are not clickable and are skipped. Only the first
        // clickable row is tested, and the return ends the test there.
        if (!row.isClickable()) continue;
        row.performClick();
        assertTrue(Store.prayerChecked(a, Store.today(), id));
        // The row is looked up again instead of reused, and once the prayer is checked in the row
        // must no longer be clickable.
        assertFalse(((View) find(a.getWindow().getDecorView(), TextView.class, Prayer.nameOf(id)).getParent()).isClickable());
        return;
      }
      throw new AssertionError("no prayer has passed");
    } finally {
      // The default zone is process wide, so it is restored even when an assertion fails.
      TimeZone.setDefault(zone);
    }
  }

  @Test public void themeChangeShowsAtOnce() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    tap(a.getWindow().getDecorView(), "Atur");
    tap(a.getWindow().getDecorView(), "Gelap");
    assertTrue(Design.dark);
    // The same color on the decor view background and the status bar shows that the theme took
    // effect without recreating the activity.
    assertEquals(0xFF10151A, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
    assertEquals(0xFF10151A, a.getWindow().getStatusBarColor());
  }

  @Test public void dailySegmentSurvivesABackup() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    tap(a.getWindow().getDecorView(), "Daily");
    tap(a.getWindow().getDecorView(), "Kalender");
    String json = Backup.exportJson(a);
    // Removing the key and then importing the export must restore the Kalender choice, which the
    // calendar's empty-day text proves after refresh.
    Store.p(a).edit().remove("dailySegment").apply();
    Backup.importJson(a, json);
    a.refresh();
    assertTrue(shows(a.getWindow().getDecorView(), "Tidak ada acara."));
  }
}
