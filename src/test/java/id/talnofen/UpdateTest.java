/*
 * Robolectric tests that drive the app's update flow against a local HTTPS StubServer. setUp
 * starts the server, makes HTTPS trust its certificate, resets Update's static flags and points
 * the stored update URL at the stub manifest. checkAndAccept launches MainActivity, waits for the
 * update popup, accepts it, and waits until downloading ends. Each test then checks one result:
 * the installer intent and cached APK, the installed hotfix, or a tampered zip being refused.
 */
package id.talnofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Update check, APK and hotfix downloads against stubs/StubServer on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  static final Path ROOT = Paths.get(".");
  StubServer server;
  MainActivity a;

  @Before public void setUp() throws Exception {
    // Port 0 lets the server pick a free port, which url() then builds into each link.
    server = new StubServer(ROOT, 0);
    // With serve false this context trusts only the stub's own certificate, so the app's HTTPS
    // downloads accept the local server.
    HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.sslContext(ROOT, false).getSocketFactory());
    // These statics are reset before each test so that one test's check, pending result or cached
    // value does not carry into the next.
    Update.checked = false;
    Update.pending = null;
    Update.cachedInstalled = -1;
    MainActivity.namePopupShowing = false;
    // The prompts at open come first: a saved name and the permission popup off leave none.
    Store.p(RuntimeEnvironment.getApplication()).edit().putString("updateUrl", server.url("version.json"))
        .putString("name", "Fatimah").putBoolean("permWarnRemind", false).apply();
  }

  @After public void tearDown() { server.stop(); }

  /** Starts the app, whose onResume checks for updates, and answers "Update Sekarang". */
  void checkAndAccept(boolean apkSnoozed) throws Exception {
    // The hotfix tests pass true, and as their assertions show, the prompt they accept then
    // installs the hotfix instead of the APK.
    if (apkSnoozed) Store.p(RuntimeEnvironment.getApplication()).edit()
        .putInt("updateSnoozeCode", 2).putLong("updateSnoozeAt", System.currentTimeMillis()).apply();
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    a.showTab("pengaturan", false);
    // This waits at most 200 × 25 ms = 5 s, idling the main looper each round so that posted
    // callbacks such as the popup get to run.
    for (int i = 0; i < 200 && !Update.popupShowing; i++) { Thread.sleep(25); ShadowLooper.idleMainLooper(); }
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(MainActivityTest.shows(d.getWindow().getDecorView(), "Update Tersedia"));
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    for (int i = 0; i < 200 && Update.downloading; i++) { Thread.sleep(25); ShadowLooper.idleMainLooper(); }
  }

  @Test public void newerVersionDownloadsAndOpensTheInstaller() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    checkAndAccept(false);
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    // The installer receives a content URI, not a raw cache file path.
    assertEquals("content://id.talnofen.update/talnofen-update.apk", i.getData().toString());
    assertEquals(Files.size(server.site.resolve("talnofen/talnofen.apk")),
        new File(new File(a.getCacheDir(), "update"), "talnofen-update.apk").length());
  }

  @Test public void hotfixPatchesTheReaderData() throws Exception {
    checkAndAccept(true);
    assertEquals("Hotfix terpasang", ShadowToast.getTextOfLatestToast());
    Quran.open(a, 112, 1);
    ShadowLooper.idleMainLooper();
    assertTrue(MainActivityTest.shows(a.getWindow().getDecorView(), "Memurnikan Keesaan Allah"));
  }

  @Test public void badChecksumIsRefused() throws Exception {
    // The manifest was written before this change, so its hotfixSha256 no longer matches the
    // served zip.
    Files.write(server.site.resolve("talnofen/hotfix.zip"), "PK tampered".getBytes("UTF-8"));
    checkAndAccept(true);
    assertTrue(ShadowToast.getTextOfLatestToast().contains("tidak cocok (hash)"));
    assertFalse(new File(a.getFilesDir(), "hotfix/quran/surah.tsv").exists());
  }
}
