/*
 * Checks a remote JSON manifest for a newer APK or a data-only hotfix zip, asks the user,
 * downloads the chosen file into the cache with size and optional SHA-256 checks, then hands the
 * APK to the system installer through Provider or unpacks the hotfix into files/hotfix. Static
 * flags (checked, popupShowing, downloading) and the pending and awaitingInstall slots are shared
 * between the main thread and worker threads, and they gate each step. The path runs check, then
 * tryShow, then startUpdate or downloadHotfix, then download, which runs a validator on its worker
 * thread and onSuccess on the main looper. openAsset serves hotfixed files only while the recorded
 * hotfix base version equals the installed version, so after an APK upgrade the bundled assets are
 * read again. A snooze hides one specific code for 24 hours.
 */
package id.talnofen;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Update {

    /**
     * Manifest location; check re-reads the connection's final URL after the response code, so a
     * redirect to another protocol or host is discarded. The setting "updateUrl" may replace it,
     * e.g. with a port on a machine that answers for site.example.
     */
    static final String VERSION_URL = "https://site.example/talnofen/version.json";
    /**
     * Hard cap on APK download bytes, 64 MiB (67,108,864 bytes), enforced per chunk in download.
     */
    static final long MAX_APK = 64L * 1024L * 1024L;
    /**
     * MAX_HOTFIX caps the compressed zip download at 16 MiB, while MAX_HOTFIX_RAW caps the total
     * decompressed bytes of all zip entries together at 32 MiB.
     */
    static final long MAX_HOTFIX = 16L * 1024L * 1024L;
    static final long MAX_HOTFIX_RAW = 32L * 1024L * 1024L;
    // Allowlist isi hotfix: nama data TSV saja, bukan binary apa pun.
    static final String[] HOTFIX_PATHS = {
        "hadits/hadits.tsv.gz", "hadits/kategori.tsv", "hadits/arbain.tsv",
        "doa/doa.tsv.gz",
        "quran/ayat.tsv.gz", "quran/surah.tsv", "quran/juz.tsv", "quran/halaman.tsv",
        "quran/indopak.tsv.gz",
        "quran/tajwid.tsv.gz", "quran/tajwid-indopak.tsv.gz", "quran/waqf.tsv.gz"};
    /**
     * 24 hours in milliseconds, 86,400,000; a snoozed code stays hidden for this window.
     */
    static final long SNOOZE_MS = 24L * 60L * 60L * 1000L;

    /**
     * Parsed manifest with independent APK and hotfix halves; check sets isHotfix to choose which
     * half the prompt and startUpdate act on.
     */
    public static class Info {
        public int versionCode, hotfixCode, hotfixFor;
        public String versionName = "", apkUrl = "", notes = "", sha256 = "";
        public String hotfixUrl = "", hotfixNotes = "", hotfixSha256 = "";
        public boolean isHotfix;

        /**
         * Each half counts only with a positive code and a URL that passes the host and extension
         * check; parse zeroes whichever half fails this.
         */
        public boolean hasApk() { return versionCode > 0 && validApkUrl(apkUrl); }
        public boolean hasHotfix() { return hotfixCode > 0 && validHotfixUrl(hotfixUrl); }
    }

    static Handler ui;
    /**
     * Lazily creates a Handler on the main looper so worker threads can post UI work; the main
     * looper exists whichever thread calls this.
     */
    static Handler ui() { if (ui == null) ui = new Handler(Looper.getMainLooper()); return ui; }

    // Hanya unduhan dari domain resmi yang boleh diproses (HTTPS).
    static boolean validSiteUrl(String s, String ext) {
        // Null or a string that URL cannot parse yields false rather than an exception.
        if (s == null) return false;
        try {
            URL u = new URL(s);
            String h = u.getHost();
            // Requires https, one of the two allowed host names (bare or www), and a path ending
            // in ext after lowercasing, so a path ending in ".APK" passes for ".apk" but plain
            // http or any other host fails.
            return "https".equals(u.getProtocol())
                && ("site.example".equals(h) || "www.site.example".equals(h))
                && u.getPath().toLowerCase(Locale.US).endsWith(ext);
        } catch (Exception e) { return false; }
    }

    public static boolean validApkUrl(String s) { return validSiteUrl(s, ".apk"); }
    public static boolean validHotfixUrl(String s) { return validSiteUrl(s, ".zip"); }

    /**
     * Exact string match only, with no normalisation, so "Quran/surah.tsv" or "./quran/surah.tsv"
     * are rejected; only these fixed relative names can ever become file paths under the hotfix
     * folders.
     */
    public static boolean validHotfixPath(String p) {
        if (p == null) return false;
        for (String a : HOTFIX_PATHS) if (a.equals(p)) return true;
        return false;
    }

    /**
     * Turns free-text notes into at most eight display lines plus a trailer: split on newlines,
     * strip one leading marker, drop blanks, shorten long lines. Ten non-blank notes give the
     * first eight plus "dan perbaikan lainnya", nine entries in total.
     */
    public static List<String> bulletNotes(String notes) {
        List<String> out = new ArrayList<>();
        if (notes != null) {
            for (String line : notes.split("\n")) {
                String s = line.trim();
                // Only one marker is stripped, so "- - fix" becomes "- fix".
                if (s.startsWith("-") || s.startsWith("*") || s.startsWith("•")) s = s.substring(1).trim();
                if (s.isEmpty()) continue;
                // A 120-character line keeps its first 87 characters, trimmed, plus an ellipsis,
                // so the result has at most 88 characters.
                if (s.length() > 90) s = s.substring(0, 87).trim() + "…";
                out.add(s);
            }
        }
        if (out.size() > 8) {
            out = new ArrayList<>(out.subList(0, 8));
            out.add("dan perbaikan lainnya");
        }
        return out;
    }

    /**
     * Shows only a strictly newer remote code. The snooze applies only to that same code and only
     * while 0 <= now - snoozeAt < 24 h. Example: code 42 snoozed at time T, remote 42 at T + 1 h
     * gives false, while remote 43 at the same moment gives true; a clock set back before T ends
     * the snooze.
     */
    public static boolean shouldShow(int remote, int installed, int snoozedCode, long snoozeAt, long now) {
        if (remote <= installed) return false;
        if (remote == snoozedCode && now - snoozeAt < SNOOZE_MS && now >= snoozeAt) return false;
        return true;
    }

    public static boolean shouldShowHotfix(int hotfix, int applied, int hotfixFor, int installed,
                                           int snoozedCode, long snoozeAt, long now) {
        // Hotfix codes are compared with the last applied hotfix code, not with the app version.
        if (hotfix <= applied) return false;
        // Hotfix hanya untuk versi app yang cocok.
        if (hotfixFor > 0 && hotfixFor != installed) return false;
        if (hotfix == snoozedCode && now - snoozeAt < SNOOZE_MS && now >= snoozeAt) return false;
        return true;
    }

    /**
     * Scans for flat keys with regexes instead of a JSON parser; the first textual match of each
     * key wins wherever it sits. Text over 65,536 chars returns null, and check stops reading just
     * past that length, so an oversized manifest produces no prompt.
     */
    public static Info parse(String json) {
        if (json == null || json.length() > 65536) return null;
        Info i = new Info();
        // At most nine digits, so parseInt cannot overflow: 999,999,999 is below
        // Integer.MAX_VALUE.
        Matcher mv = Pattern.compile("\"versionCode\"\\s*:\\s*(\\d{1,9})").matcher(json);
        if (mv.find()) i.versionCode = Integer.parseInt(mv.group(1));
        i.versionName = str(json, "versionName");
        i.apkUrl = str(json, "apkUrl");
        // Older key names are accepted as fallbacks: "url" for the APK link and "catatan" for the
        // notes.
        if (i.apkUrl.isEmpty()) i.apkUrl = str(json, "url");
        i.notes = str(json, "notes");
        if (i.notes.isEmpty()) i.notes = str(json, "catatan");
        i.sha256 = cleanHash(str(json, "sha256"));
        Matcher mh = Pattern.compile("\"hotfixCode\"\\s*:\\s*(\\d{1,9})").matcher(json);
        if (mh.find()) i.hotfixCode = Integer.parseInt(mh.group(1));
        Matcher mf = Pattern.compile("\"hotfixForVersionCode\"\\s*:\\s*(\\d{1,9})").matcher(json);
        if (mf.find()) i.hotfixFor = Integer.parseInt(mf.group(1));
        i.hotfixUrl = str(json, "hotfixUrl");
        i.hotfixNotes = str(json, "hotfixNotes");
        i.hotfixSha256 = cleanHash(str(json, "hotfixSha256"));
        // Null means nothing usable is offered, which check treats as no update.
        if (!i.hasApk() && !i.hasHotfix()) return null;
        // Zeroing the unusable half keeps a code from being paired with an invalid URL.
        if (!i.hasApk()) { i.versionCode = 0; i.apkUrl = ""; }
        if (!i.hasHotfix()) { i.hotfixCode = 0; i.hotfixUrl = ""; }
        return i;
    }

    /**
     * Lowercases and accepts exactly 64 hex digits; anything else becomes "", and download skips
     * hashing when it receives "".
     */
    static String cleanHash(String s) {
        s = s.toLowerCase(Locale.US);
        return s.matches("[0-9a-f]{64}") ? s : "";
    }

    static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return "";
        String s = m.group(1), out = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == 'n') { out += '\n'; i++; continue; }
                if (n == 't') { out += '\t'; i++; continue; }
                if (n == 'u' && i + 5 < s.length()) {
                    try {
                        out += (char) Integer.parseInt(s.substring(i + 2, i + 6), 16);
                        i += 5;
                        continue;
                    } catch (Exception ignored) {}
                }
                // A lone backslash at the very end fails the i + 1 check and is kept as-is by the
                // line below.
                out += n; i++; continue;
            }
            out += c;
        }
        return out.trim();
    }

    /**
     * -1 means not yet looked up; only successful lookups are cached.
     */
    static int cachedInstalled = -1;
    static int installedCode(Context ctx) {
        if (cachedInstalled > 0) return cachedInstalled;
        // If the lookup fails, the method returns Integer.MAX_VALUE without caching, so no remote
        // APK code looks newer and the next call retries.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // On API 28+ the long version code is narrowed to int.
            cachedInstalled = (int) (Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
            return cachedInstalled;
        } catch (Exception e) { return Integer.MAX_VALUE; }
    }

    /**
     * Allowlisted paths come from files/hotfix only when the recorded base version equals the
     * installed version and the file is non-empty; every other case, including any non-allowlisted
     * path, opens the bundled asset.
     */
    public static InputStream openAsset(Context ctx, String path) throws Exception {
        if (validHotfixPath(path)) {
            SharedPreferences p = Store.p(ctx);
            if (p.getInt("hotfixBaseVersionCode", 0) == installedCode(ctx)) {
                File f = new File(new File(ctx.getFilesDir(), "hotfix"), path);
                if (f.isFile() && f.length() > 0) return new FileInputStream(f);
            }
        }
        return ctx.getAssets().open(path);
    }

    // ====== Cek versi di server ======
    static boolean checked, popupShowing, downloading;
    /**
     * pending holds a found update that has not been answered yet; awaitingInstall parks an APK
     * update until install permission is granted, for maybeResume to pick up.
     */
    static Info pending, awaitingInstall;
    /**
     * Set by the Cancel button on the main thread and polled by the download worker after each
     * read.
     */
    static boolean cancelDownload;

    /**
     * Fetches the manifest at most once per process, because checked stays true even after a
     * failure; later calls only re-offer a pending result.
     */
    public static void check(MainActivity a) {
        if (pending != null) { tryShow(a, 0); return; }
        if (checked || downloading) return;
        checked = true;
        Context app = a.getApplicationContext();
        new Thread(() -> {
            HttpURLConnection c = null;
            Info info = null;
            try {
                c = (HttpURLConnection) new URL(Store.p(app).getString("updateUrl", VERSION_URL)).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setRequestProperty("Cache-Control", "no-cache");
                String host = c.getURL().getHost();
                // A non-200 reply, a non-https final URL or a final host off the allowlist ends
                // the check silently, and no retry happens this process.
                if (c.getResponseCode() != 200 || !"https".equals(c.getURL().getProtocol())
                    || !("site.example".equals(host) || "www.site.example".equals(host))) return;
                StringBuilder sb = new StringBuilder();
                // One reader decodes the whole stream, so a character split between reads stays whole.
                try (java.io.Reader in = new java.io.InputStreamReader(c.getInputStream(), "UTF-8")) {
                    char[] buf = new char[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        // Reading stops once the text passes 65,536 chars, and parse then rejects
                        // it.
                        sb.append(buf, 0, n);
                        if (sb.length() > 65536) break;
                    }
                }
                info = parse(sb.toString());
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
            if (info == null) return;
            SharedPreferences p = Store.p(app);
            long now = System.currentTimeMillis();
            int installed = installedCode(app);
            // An APK update takes precedence; a hotfix is considered only when no APK update
            // qualifies, for example because it is not newer or is snoozed.
            if (info.hasApk() && shouldShow(info.versionCode, installed,
                    p.getInt("updateSnoozeCode", 0), p.getLong("updateSnoozeAt", 0), now)) {
                info.isHotfix = false;
            } else if (info.hasHotfix() && shouldShowHotfix(info.hotfixCode,
                    p.getInt("hotfixAppliedCode", 0), info.hotfixFor, installed,
                    p.getInt("hotfixSnoozeCode", 0), p.getLong("hotfixSnoozeAt", 0), now)) {
                info.isHotfix = true;
            } else return;
            pending = info;
            // Posts to the main thread and looks up the current activity, because the one passed
            // to check may be gone by now.
            ui().post(() -> {
                MainActivity cur = Quran.currentActivity();
                if (cur != null) tryShow(cur, 0);
            });
        }).start();
    }

    /**
     * While another dialog is open this retries every 3 seconds up to 20 times, about 60 seconds,
     * then stops; pending stays set, so a later check call offers it again.
     */
    static void tryShow(MainActivity a, int tries) {
        if (pending == null || popupShowing || downloading) return;
        if (a.isFinishing() || a.isDestroyed()) return;
        // Jangan bentrok dengan dialog lain yang sedang terbuka.
        if (MainActivity.namePopupShowing || !a.openDialogs.isEmpty()) {
            if (tries < 20) ui().postDelayed(() -> {
                MainActivity cur = Quran.currentActivity();
                if (cur != null) tryShow(cur, tries + 1);
            }, 3000);
            return;
        }
        Info i = pending;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(20), a.dp(14), a.dp(20), a.dp(18));
        box.addView(a.tv(i.isHotfix ? "Hotfix"
                : "Versi " + (i.versionName.isEmpty() ? i.versionCode : i.versionName) + " tersedia",
                15, true, Design.INK));
        List<String> notes = bulletNotes(i.isHotfix ? i.hotfixNotes : i.notes);
        // With no usable notes a single default bullet is shown.
        if (notes.isEmpty()) notes.add(i.isHotfix ? "Perbaikan data" : "Perbaikan dan fitur baru");
        StringBuilder body = new StringBuilder();
        for (String n : notes) { if (body.length() > 0) body.append("\n"); body.append("• ").append(n); }
        TextView t = a.tv(body.toString(), 14, false, Design.INK2);
        t.setLineSpacing(0, 1.35f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = a.dp(8);
        t.setLayoutParams(lp);
        box.addView(t);
        ScrollView sv = new ScrollView(a);
        sv.addView(box);
        // Set before show so that re-entrant calls return early; the dismiss listener clears it on
        // every way the dialog closes.
        popupShowing = true;
        a.dialogBuilder()
            .setTitle("Update Tersedia")
            .setView(sv)
            .setMaxHeightFraction(0.55)
            .setNegativeButton("Update Nanti", (d, w) -> snooze(a, i))
            .setPositiveButton("Update Sekarang", (d, w) -> {
                // Clearing pending first means the prompt is not offered again while the update
                // runs.
                pending = null;
                startUpdate(a, i);
            })
            .setOnCancelListener(d -> snooze(a, i))
            .setOnDismissListener(d -> popupShowing = false)
            .show();
    }

    /**
     * APK and hotfix snoozes use separate keys, so snoozing one kind does not hide the other.
     */
    static void snooze(Context ctx, Info i) {
        pending = null;
        if (i.isHotfix) Store.p(ctx).edit()
            .putInt("hotfixSnoozeCode", i.hotfixCode)
            .putLong("hotfixSnoozeAt", System.currentTimeMillis()).apply();
        else Store.p(ctx).edit()
            .putInt("updateSnoozeCode", i.versionCode)
            .putLong("updateSnoozeAt", System.currentTimeMillis()).apply();
    }

    // Lanjutkan pemasangan setelah user kembali dari layar izin "pasang aplikasi".
    public static void maybeResume(MainActivity a) {
        // Continues a parked APK update only when nothing else is downloading or prompting,
        // permission is now granted and no dialogs are open; clearing the slot before restarting
        // prevents a second call from starting it twice.
        if (awaitingInstall == null || downloading || popupShowing) return;
        if (!a.getPackageManager().canRequestPackageInstalls()) return;
        if (!a.openDialogs.isEmpty() || MainActivity.namePopupShowing) return;
        Info i = awaitingInstall;
        awaitingInstall = null;
        startUpdate(a, i);
    }

    // ====== Mengunduh update ke cache (sha256 diverifikasi) ======
    static void startUpdate(MainActivity a, Info info) {
        // Hotfixes need no install permission and go straight to their own download.
        if (downloading) return;
        if (info.isHotfix) { downloadHotfix(a, info); return; }

        if (!a.getPackageManager().canRequestPackageInstalls()) {
            // Parked here so maybeResume can continue; "Update Nanti" clears it and snoozes, while
            // opening settings leaves it parked.
            awaitingInstall = info;
            a.dialogBuilder()
                .setTitle("Izinkan pemasangan")
                .setMessage("Android perlu izin sekali agar TalnoFen bisa memasang update dari website yayasan. Aktifkan \"Izinkan dari sumber ini\", lalu kembali ke aplikasi.")
                .setNegativeButton("Update Nanti", (d, w) -> {
                    awaitingInstall = null;
                    snooze(a, info);
                })
                .setPositiveButton("Buka Pengaturan", (d, w) -> {
                    try {
                        // Opens the per-package unknown-sources screen; if no activity handles
                        // that intent, a toast gives manual directions.
                        a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + a.getPackageName())));
                    } catch (Exception e) {
                        Toast.makeText(a, "Buka Pengaturan HP > Aplikasi > TalnoFen > Pasang aplikasi tidak dikenal", Toast.LENGTH_LONG).show();
                    }
                })
                .show();
            return;
        }

        Context app = a.getApplicationContext();
        download(a, "Mengunduh Update", info.apkUrl, info.sha256, MAX_APK, ".apk",
                apk -> {
                    // Runs on the worker thread: the file needs a PK header, then it is renamed to
                    // the fixed name Provider serves, after deleting any earlier copy so the
                    // rename has a free target.
                    if (!isApk(apk)) return "file hasil unduhan rusak";
                    File dst = new File(apk.getParentFile(), "talnofen-update.apk");
                    dst.delete();
                    return apk.renameTo(dst) ? "" : "file update tidak bisa disimpan";
                },
                () -> {
                    // Activity lama bisa sudah mati selama unduh; pakai activity yang sekarang.
                    MainActivity cur = Quran.currentActivity();
                    // Builds the same fixed path the validator renamed the file to.
                    if (cur != null) install(cur, new File(new File(app.getCacheDir(), "update"),
                        "talnofen-update.apk"));
                });
    }

    /**
     * The validator unpacks and applies the zip on the worker thread. onSuccess runs on the main
     * thread: it calls the four resetData methods, then, if an activity is current, shows a toast
     * and calls showTab with that activity's current tab.
     */
    static void downloadHotfix(MainActivity a, Info info) {
        Context app = a.getApplicationContext();
        download(a, "Mengunduh Hotfix", info.hotfixUrl, info.hotfixSha256, MAX_HOTFIX, ".zip",
                zip -> applyHotfix(app, info, zip),
                () -> {
                    Hadits.resetData(); Doa.resetData();
                    QuranData.resetData(); QuranText.resetData();
                    MainActivity cur = Quran.currentActivity();
                    if (cur != null) {
                        Toast.makeText(cur, "Hotfix terpasang", Toast.LENGTH_SHORT).show();
                        cur.showTab(cur.tab, false);
                    }
                });
    }

    // Unduh + verifikasi + validasi file, lalu jalankan onSuccess saat selesai.
    // validator mengembalikan "" = lolos, atau pesan error.
    static void download(MainActivity a, String title, String url, String sha, long maxBytes,
                         String pathSuffix, Function<File, String> validator, Runnable onSuccess) {
        // Both flags are set on the main thread before the worker starts. The progress dialog
        // cannot be cancelled by back or outside taps, so the only way to stop is the Batal
        // button, which takes effect at the next chunk.
        downloading = true;
        cancelDownload = false;
        TextView pct = new TextView(a);
        pct.setText("Mengunduh... 0%");
        pct.setTextSize(14);
        pct.setTextColor(Design.INK2);
        pct.setPadding(a.dp(20), a.dp(4), a.dp(20), a.dp(8));
        AlertDialog pd = a.dialogBuilder()
            .setTitle(title)
            .setView(pct)
            .setCancelable(false)
            .setNegativeButton("Batal", (d, w) -> cancelDownload = true)
            .show();

        Context app = a.getApplicationContext();
        new Thread(() -> {
            File dir = new File(app.getCacheDir(), "update");
            dir.mkdirs();
            // One fixed temp name per download; it is deleted on the main thread in every outcome,
            // and after a successful APK rename that delete finds nothing.
            File tmp = new File(dir, "talnofen-download.part");
            String err = "";
            long total = 0;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(60000);
                if (c.getResponseCode() != 200) err = "server menjawab " + c.getResponseCode();
                else if (!validSiteUrl(c.getURL().toString(), pathSuffix)) err = "alamat unduhan tidak dikenal";
                else {
                    long len = c.getContentLengthLong();
                    // An empty hash means no digest is computed and the comparison below is
                    // skipped.
                    MessageDigest md = sha.isEmpty() ? null : MessageDigest.getInstance("SHA-256");
                    try (InputStream in = c.getInputStream();
                         OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[16384];
                        int n, shown = -1;
                        while ((n = in.read(buf)) > 0) {
                            if (cancelDownload) { err = "dibatalkan"; break; }
                            total += n;
                            // Stops at the type's byte cap, or past Content-Length when the server
                            // sent one. With len 1000, reading byte 1001 fails; with unknown
                            // length (-1) only maxBytes applies.
                            if (total > maxBytes || (len > 0 && total > len)) {
                                err = "ukuran unduhan tidak wajar";
                                break;
                            }
                            if (md != null) md.update(buf, 0, n);
                            out.write(buf, 0, n);
                            if (len > 0) {
                                // Example: 5,000,000 of 20,000,000 bytes gives 25; a post happens
                                // only when the whole percent changes, so there are at most about
                                // 101 posts.
                                int percent = (int) (total * 100 / len);
                                if (percent != shown) {
                                    shown = percent;
                                    ui().post(() -> pct.setText("Mengunduh... " + percent + "%"));
                                }
                            }
                        }
                    }
                    // A body shorter than the declared Content-Length counts as incomplete.
                    if (err.isEmpty() && len > 0 && total != len) err = "unduhan tidak lengkap";
                    if (err.isEmpty() && md != null) {
                        StringBuilder hex = new StringBuilder();
                        // Lowercase hex, matching the lowercase form that cleanHash produces.
                        for (byte b : md.digest()) hex.append(String.format("%02x", b));
                        if (!hex.toString().equals(sha)) err = "file update tidak cocok (hash)";
                    }
                    // The validator runs only after the size, length and hash checks pass; it
                    // returns "" for success or an error message.
                    if (err.isEmpty()) err = validator.apply(tmp);
                }
            } catch (Exception e) {
                // Any exception here, including a failed connection or read, is reported with the
                // same generic message.
                err = "koneksi gagal";
            } finally {
                if (c != null) c.disconnect();
            }
            // An effectively final copy so the lambda below can capture it.
            String result = err;
            ui().post(() -> {
                // Runs on the main thread: clears the flag, dismisses the dialog (ignoring failure
                // if its window is gone) and deletes the temp file. A cancellation ends silently,
                // other errors show a toast on the current activity, and onSuccess runs only when
                // err is empty.
                downloading = false;
                try { pd.dismiss(); } catch (Exception ignored) {}
                tmp.delete();
                if (!result.isEmpty()) {
                    if (!"dibatalkan".equals(result)) {
                        MainActivity cur = Quran.currentActivity();
                        if (cur != null) Toast.makeText(cur, "Unduhan gagal: " + result + ". Coba lagi nanti.", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                onSuccess.run();
            });
        }).start();
    }

    // Validasi + terapkan zip hotfix. Dipanggil di background thread.
    // Semua nama berkas dicocokkan allowlist, ukuran dibatasi, .gz diverifikasi
    // signature-nya, lalu baru diterapkan. Path traversal mustahil (allowlist).
    static String applyHotfix(Context ctx, Info info, File zip) {
        // Unpacks into a staging folder in the cache that is emptied before use and again in
        // finally, so every early return leaves nothing staged and files/hotfix is touched only
        // after the whole zip has been checked.
        File stage = new File(ctx.getCacheDir(), "hotfix-stage");
        try {
            deleteTree(stage);
            stage.mkdirs();
            HashSet<String> names = new HashSet<>();
            long total = 0;
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    // Backslashes are turned into slashes before the allowlist check; directory
                    // entries are skipped.
                    String name = e.getName().replace('\\', '/');
                    if (e.isDirectory()) continue;
                    if (!validHotfixPath(name)) return "isi hotfix tidak dikenal";
                    // A name seen twice fails; the count is also bounded by the allowlist size, 12
                    // entries.
                    if (!names.add(name) || names.size() > HOTFIX_PATHS.length)
                        return "isi hotfix tidak dikenal"; // tolak duplikat
                    File out = new File(stage, name);
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = zin.read(buf)) > 0) {
                            total += n;
                            // The total runs across all entries, so the combined decompressed
                            // size, not each entry alone, is held to 32 MiB.
                            if (total > MAX_HOTFIX_RAW) return "isi hotfix terlalu besar";
                            os.write(buf, 0, n);
                        }
                    }
                    // Empty entries are rejected, and names ending in .gz must start with the gzip
                    // signature.
                    if (out.length() == 0) return "isi hotfix kosong";
                    if (name.endsWith(".gz") && !isGzip(out)) return "isi hotfix rusak";
                }
            }
            if (names.isEmpty()) return "isi hotfix kosong";

            // Terapkan: simpan versi lama dulu agar bisa dipulihkan bila pindah gagal.
            File target = new File(ctx.getFilesDir(), "hotfix");
            // For each file the existing copy is moved to a .old name, the staged file is moved in
            // by rename or else by copy, the .old copy is restored if both fail, and it is deleted
            // on success.
            for (String name : names) {
                File src = new File(stage, name);
                File dst = new File(target, name);
                dst.getParentFile().mkdirs();
                File old = new File(dst.getParentFile(), dst.getName() + ".old");
                old.delete();
                if (dst.exists() && !dst.renameTo(old)) return "hotfix tidak bisa disimpan";
                if (!src.renameTo(dst) && !copyFile(src, dst)) {
                    old.renameTo(dst);
                    return "hotfix tidak bisa disimpan";
                }
                old.delete();
            }
            // Records the applied hotfix code for shouldShowHotfix and the version it was applied
            // on, which openAsset compares with the installed version.
            Store.p(ctx).edit()
                .putInt("hotfixAppliedCode", info.hotfixCode)
                .putInt("hotfixBaseVersionCode", installedCode(ctx))
                .apply();
            return "";
        } catch (Exception e) {
            return "hotfix tidak bisa diterapkan";
        } finally {
            deleteTree(stage);
        }
    }

    // Data Quran besar disimpan sebagai .tsv.gz di APK; cukup cocokan signature gzip.
    static boolean isGzip(File f) {
        try (InputStream in = new FileInputStream(f)) {
            return f.length() > 18 && in.read() == 0x1f && in.read() == 0x8b;
        } catch (Exception e) { return false; }
    }

    /**
     * Success means the destination ends with the same length as the source; any exception gives
     * false.
     */
    static boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return dst.length() == src.length();
        } catch (Exception e) { return false; }
    }

    /**
     * Deletes children depth-first so each folder is empty before its own delete.
     */
    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    // APK valid diawali signature ZIP "PK".
    static boolean isApk(File f) {
        try (InputStream in = new FileInputStream(f)) {
            return f.length() > 1024 && in.read() == 'P' && in.read() == 'K';
        } catch (Exception e) { return false; }
    }

    // ====== Memasang APK ======
    // Lewat Provider di bawah agar berkas tidak perlu dipublikasikan.
    // Butuh izin "pasang aplikasi" (diminta di startUpdate).
    static void install(MainActivity a, File apk) {
        try {
            Uri uri = Uri.parse("content://id.talnofen.update/" + apk.getName());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(a, "Pemasang Android tidak bisa dibuka. Unduh TalnoFen dari site.example.", Toast.LENGTH_LONG).show();
        }
    }

    // Sajikan SATU berkas dari cache/update/ ke Package Installer secara internal.
    public static class Provider extends ContentProvider {
        /**
         * No setup is needed; every method resolves files on demand.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Only the fixed update file name resolves; any other last segment gives null, so query
         * returns an empty cursor and openFile throws.
         */
        File file(Uri u) {
            String name = u.getLastPathSegment();
            if (!"talnofen-update.apk".equals(name)) return null;
            return new File(new File(getContext().getCacheDir(), "update"), name);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            File f = file(u);
            // Reports size 0 when the name is valid but the file does not exist yet.
            if (f != null) c.addRow(new Object[]{f.getName(), f.isFile() ? f.length() : 0});
            return c;
        }
        @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            File f = file(u);
            // Only read modes are served; any mode containing "w" is refused as not found.
            if (f == null || !f.isFile() || mode == null || mode.contains("w"))
                throw new FileNotFoundException("Update tidak ditemukan");
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The provider is read-only, so insert, update and delete all throw.
         */
        @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    }
}
