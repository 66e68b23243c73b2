/*
 * Drives the Qur'an tab of a real MainActivity and reads Quran's static fields, such as openSurah,
 * player, playing, repFrom, repTo and paused, to check what each tap caused. setUp resets
 * openSurah and the audio validity cache, because building a new activity does not clear static
 * fields. find returns the first visible view of a type, optionally with exact text. tap climbs to
 * the nearest clickable ancestor, clicks it and idles the main looper so posted work runs before
 * the next assertion. The audio tests point the app's audio base at a local HTTPS server, register
 * surah 110's duration with ShadowMediaPlayer, and then poll until a download yields a player.
 */
package id.talnofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Qur'an tab of MainActivity: surah list, reader, jump, repeat and murottal audio. */
@RunWith(RobolectricTestRunner.class)
public class QuranTest {
  MainActivity a;

  @Before public void setUp() {
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    a.showTab("quran", false);
    // Resetting openSurah before go keeps a surah left open by an earlier test out of this one.
    Quran.openSurah = 0;
    Quran.validAudioCache.clear();
    Quran.go(a);
    ShadowLooper.idleMainLooper();
  }

  static View find(View v, Class<?> type, String text) {
    // Skipping a view also skips its whole subtree, so text inside a hidden section or tab is
    // never found.
    if (v.getVisibility() != View.VISIBLE) return null;
    // The text must match exactly. A non-null text requires type to be TextView or a subclass,
    // because the matched view is cast to TextView.
    if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = find(((ViewGroup) v).getChildAt(i), type, text);
        if (f != null) return f;
      }
    return null;
  }

  /** Taps the view showing text, or the nearest clickable view around it. */
  static void tap(View root, String text) {
    View v = find(root, TextView.class, text);
    while (!v.isClickable()) v = (View) v.getParent();
    v.performClick();
    ShadowLooper.idleMainLooper();
  }

  View screen() { return a.getWindow().getDecorView(); }

  View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

  @Test public void surahFromTheListShowsItsAyat() {
    tap(screen(), "Al-Ikhlas");
    assertEquals(112, Quran.openSurah);
    // Al-Ikhlas has four ayat, and each label joins surah and ayah with the juz.
    for (int i = 1; i <= 4; i++) assertTrue(MainActivityTest.shows(screen(), "112:" + i + " · Juz 30"));
  }

  @Test public void jumpOpensByAyahAndByPage() {
    Quran.open(a, 1, 0);
    ShadowLooper.idleMainLooper();
    tap(screen(), "Lompat");
    ((EditText) find(dialog(), EditText.class, null)).setText("9");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Nine is past the seven ayat of Al-Fatihah, opened just before, so the jump is refused with
    // this toast and the dialog stays open.
    assertEquals("Nomor ayat di luar surat ini", ShadowToast.getTextOfLatestToast());

    // Halaman switches the same dialog to page numbers, and page 604 must land on surah 112.
    tap(dialog(), "Halaman");
    ((EditText) find(dialog(), EditText.class, null)).setText("604");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(112, Quran.openSurah);
  }

  /** Starts the stand-in server for the murottal audio, whose 110 lasts ms, and opens An-Nasr. */
  StubServer audioServer(int ms) throws Exception {
    StubServer server = new StubServer(Paths.get("."), 0);
    // Every HttpsURLConnection made after this uses the local server's SSL context, so the app's
    // download connects to it.
    HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.sslContext(Paths.get("."), false).getSocketFactory());
    Store.p(a).edit().putString("qAudioBase", server.url("murottal/")).apply();
    // ShadowMediaPlayer prepares only data sources it has info for. This registers the path of
    // surah 110's file with a duration of ms and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Quran.audioFile(a, 110).getPath()),
        new ShadowMediaPlayer.MediaInfo(ms, 0));
    Quran.open(a, 110, 0);
    ShadowLooper.idleMainLooper();
    return server;
  }

  /** Saves the repeat dialog with the range up to the surah at index to and the sleep choice. */
  void repeat(int to, int sleep) {
    tap(screen(), "Ulang");
    // The spinners share the first spinner's parent. Child 1 sets the range end and child 6 sets
    // the sleep choice. Starting at An-Nasr, end index 2 gives surah 112, as the repeat test
    // asserts.
    ViewGroup box = (ViewGroup) find(dialog(), Spinner.class, null).getParent();
    ((Spinner) box.getChildAt(1)).setSelection(to);
    ((Spinner) box.getChildAt(6)).setSelection(sleep);
    tap(dialog(), "Simpan dan putar");
  }

  @Test public void repeatDownloadsPlaysAndStopsThroughTheNotification() throws Exception {
    StubServer server = audioServer(1000);
    try {
      repeat(2, 0);
      // The download runs off the main thread, so this polls up to 200 times at 25 ms each, about
      // five seconds, idling the looper so the player can be created.
      for (int i = 0; i < 200 && Quran.player == null; i++) { Thread.sleep(25); ShadowLooper.idleMainLooper(); }
      assertEquals(110, Quran.repFrom);
      assertEquals(112, Quran.repTo);
      assertEquals(110, Quran.playing);
      assertTrue(Quran.audioFile(a, 110).length() > 0);
      assertTrue(Quran.player.isPlaying());

      NotificationManager nm = a.getSystemService(NotificationManager.class);
      Notification n = shadowOf(nm).getNotification(Quran.NOTIF_ID);
      // The first notification action pauses playback and the second stops it. Stopping must clear
      // the player and remove the notification.
      n.actions[0].actionIntent.send();
      ShadowLooper.idleMainLooper();
      assertTrue(Quran.paused);
      assertFalse(Quran.player.isPlaying());
      shadowOf(nm).getNotification(Quran.NOTIF_ID).actions[1].actionIntent.send();
      ShadowLooper.idleMainLooper();
      assertNull(Quran.player);
      assertNull(shadowOf(nm).getNotification(Quran.NOTIF_ID));
    } finally {
      server.stop();
    }
  }

  @Test public void sleepTimerEndsWithItsPlaybackAndAFailedDownloadStops() throws Exception {
    // Each surah lasts 40 minutes here, so within the 31 minutes idled below, only a timer could
    // end playback.
    StubServer server = audioServer(40 * 60_000);
    try {
      repeat(2, 2);
      for (int i = 0; i < 200 && Quran.player == null; i++) { Thread.sleep(25); ShadowLooper.idleMainLooper(); }
      // Stop ends the sleep timer together with its playback, so the playback that Putar starts
      // must still be playing after 31 simulated minutes.
      tap(screen(), "Stop");
      tap(screen(), "Putar");
      shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
      assertTrue(Quran.player.isPlaying());

      // 111 is not on the server: after 110 the range stops with the download's failure.
      repeat(2, 0);
      // After 41 simulated minutes, the 40-minute surah 110 has ended and the range moves to 111.
      shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(41));
      // This waits until the failed download has cleared the player, then checks the toast and
      // that the notification is gone.
      for (int i = 0; i < 200 && Quran.player != null; i++) { Thread.sleep(25); ShadowLooper.idleMainLooper(); }
      assertEquals("Audio surat gagal diunduh", ShadowToast.getTextOfLatestToast());
      assertNull(Quran.player);
      assertNull(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(Quran.NOTIF_ID));
    } finally {
      server.stop();
    }
  }
}
