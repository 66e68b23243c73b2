/*
 * Builds two screens: the history tab and the settings tab. The history tab shows a seven-day
 * summary, a segment filter and paged lists of prayer and daily-routine entries, each with a
 * confirmed delete. The settings tab shows permission status, profile, theme, location, reminder
 * tones, offline audio, saved tones, backup and an about dialog. Every method is static and takes
 * the MainActivity plus a container to fill. After most changes the code calls a.showTab(...) so
 * the whole screen is rebuilt from stored preferences. Static fields keep the paging counters, the
 * test tone, the migration-dialog flag and a profile name draft across those rebuilds.
 */
package id.talnofen;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

public class HistorySettings {
    // Ukuran halaman riwayat; sisanya dimuat lewat tombol "Muat lagi".
    static final int PRAYER_PAGE = 20;
    /**
     * Page size for the daily list; the daily paging counter below uses it as its starting value
     * and its step.
     */
    static final int DAILY_PAGE = 30;
    /**
     * Number of prayer rows to show. It is static, so it survives every rebuild of the tab while
     * the process lives, and it only grows through the "Muat lagi" button.
     */
    static int prayerShown = PRAYER_PAGE;
    static int dailyShown = DAILY_PAGE;
    /**
     * Rows to render: at least one page, at most the total, with a negative total treated as 0.
     * Example: shown 20, page 20, total 7 gives min(20, 7) = 7; shown 40, total 55 gives 40.
     */
    static int pageLimit(int shown, int page, int total) {
        return Math.min(Math.max(shown, page), Math.max(total, 0));
    }
    /**
     * Adds one page on top of the current limit, capped at max(total, page) so a small total still
     * keeps one full page. Example with page 20 and total 45: shown 20 becomes 40, then min(60,
     * 45) = 45.
     */
    static int nextShown(int shown, int page, int total) {
        return Math.min(pageLimit(shown, page, total) + page, Math.max(total, page));
    }
    /**
     * The ringtone last started by playTestTone. It is static so a later tap, even after the
     * screen is rebuilt, can stop it; deleting a saved tone also stops it.
     */
    static Ringtone testTone;
    /**
     * URI of the last test request. It is compared on the next tap to decide between stopping only
     * and switching tones, and it becomes null after a vibrate-only test.
     */
    static Uri testToneUri;
    /**
     * Set just before the migration dialog is shown and cleared in its dismiss listener.
     * Rebuilding settings posts the offer again, and this flag stops a second dialog from stacking
     * on the first.
     */
    static boolean migrationShowing = false;
    /**
     * The Runnable only changes a paging counter. The button then rebuilds the history tab, and
     * that rebuild is what renders the extra rows.
     */
    static void addMoreBtn(MainActivity a, LinearLayout box, String label, Runnable more) {
        box.addView(a.spacer(12));
        Button b = a.btn(label);
        b.setOnClickListener(v -> { more.run(); a.showTab("riwayat", false); });
        box.addView(b);
    }
    // Tombol hapus riwayat sebagai aksi sekunder; minta konfirmasi dulu sebelum menghapus.
    static Button historyDeleteBtn(MainActivity a, String label, String desc,
                                   String title, String message, Runnable delete) {
        // Drawn as a ghost button in the danger colour, so it reads as a secondary action next to
        // the row content.
        Button b = a.ghostBtn(label, Design.DANGER);
        b.setTextSize(13f);
        b.setContentDescription(desc);
        // The delete Runnable runs only from the positive button; "Batal" has a null listener and
        // just closes. After deleting, the code shows a toast and rebuilds the tab so the removed
        // rows and the summary disappear.
        b.setOnClickListener(v -> a.dialogBuilder()
            .setTitle(title).setMessage(message)
            .setPositiveButton("Hapus", (d, w) -> {
                delete.run();
                Toast.makeText(a, "Riwayat dihapus", Toast.LENGTH_SHORT).show();
                a.showTab("riwayat", false);
            })
            .setNegativeButton("Batal", null).show());
        return b;
    }

    // ----- Riwayat (ringkasan + segmented semua/sholat/daily) -----
    static void buildRiwayat(MainActivity a, LinearLayout c) {
        // Starts at the current moment and is stepped back one day per loop pass, so the loop
        // visits today and the six days before it.
        Calendar cal = Calendar.getInstance();
        List<String[]> rh = Store.history(a);
        List<String[]> ph = Store.prayerHistory(a);

        // Statistik 7 hari terakhir.
        Set<String> done = new HashSet<>();
        // Keys are "date|prayerId" built from p[0] and p[1], so checking whether a given prayer on
        // a given day was ticked is a single set lookup.
        for (String[] p : ph) done.add(p[0] + "|" + p[1]);
        int prayDone = 0, prayTotal = 0;
        // prayTotal grows by the size of Prayer.MAIN for each of the seven days. For example, five
        // ids give 35 slots, and each ticked slot adds one to prayDone.
        for (int i = 0; i < 7; i++) {
            String ds = Store.dateStr(cal.getTimeInMillis());
            for (String pid : Prayer.MAIN) {
                prayTotal++;
                if (done.contains(ds + "|" + pid)) prayDone++;
            }
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        // The routine count uses a rolling 168-hour window ending now, while the prayer count
        // above uses seven calendar dates. The two numbers can therefore cover slightly different
        // spans.
        long weekAgo = System.currentTimeMillis() - 7L * 86400000L;
        int routDone = 0, routMiss = 0;
        for (String[] r : rh) {
            // Rows without a timestamp field are skipped. A timestamp that does not parse stays 0,
            // lies before weekAgo and is skipped the same way.
            if (r.length < 3) continue;
            long t = 0L;
            try { t = Long.parseLong(r[2]); } catch (Exception ignored) {}
            if (t < weekAgo) continue;
            // A row with fewer than seven fields has no status and counts as done. The status
            // "terlewat" counts as missed, and any other status value is counted in neither total.
            boolean selesai = r.length < 7 || r[6].equals("selesai");
            if (selesai) routDone++;
            else if (r[6].equals("terlewat")) routMiss++;
        }
        // True when something was counted this week or any history exists at all. It decides both
        // whether "Hapus semua" is offered and whether the empty state replaces the rest of the
        // tab.
        boolean riwayatAda = prayDone > 0 || routDone > 0 || routMiss > 0
                || !ph.isEmpty() || !rh.isEmpty();

        LinearLayout head = a.hrow();
        head.addView(a.tv("Riwayat", 26, true, Design.INK),
                new LinearLayout.LayoutParams(0, -2, 1));
        // The delete-all button is only added when there is something to delete.
        if (riwayatAda) {
            // The clear call goes through Store.clearHistory; the dialog text promises that
            // routines, events and notes stay.
            head.addView(historyDeleteBtn(a, "Hapus semua", "Hapus semua riwayat",
                    "Hapus semua riwayat?",
                    "Semua riwayat sholat dan Daily akan dihapus permanen, termasuk centang hari ini. Rutinitas, acara, dan catatan tetap ada.",
                    () -> Store.clearHistory(a)));
        }
        c.addView(head);
        c.addView(a.spacer(12));
        // In the empty state the method returns early, so no stats card, filter or lists are
        // built.
        if (!riwayatAda) {
            LinearLayout empty = a.card();
            empty.addView(a.tv("Belum ada riwayat", 17, true, Design.INK));
            empty.addView(a.tv("Selesaikan sholat atau rutinitas pertama, ringkasannya muncul di sini.", 14, false, Design.INK2));
            c.addView(empty);
            return;
        }

        LinearLayout stats = a.card();
        stats.addView(summaryBar(a, "Sholat dicentang", prayDone, prayTotal, Design.PRIMARY));
        stats.addView(a.spacer(10));
        // The total is at least 1, so a week with no routine entries reads "0/1" rather than
        // "0/0". Example: 4 done and 2 missed gives "4/6" and a bar two-thirds full.
        stats.addView(summaryBar(a, "Daily selesai", routDone, Math.max(routDone + routMiss, 1), Design.ACCENT));

        // Streak di dalam kartu statistik.
        stats.addView(a.spacer(10));
        LinearLayout streaks = a.hrow();
        streaks.setPadding(0, a.dp(10), 0, 0);
        streaks.addView(a.icon("flame", 20, Design.ACCENT));
        // The streak numbers come straight from Store; nothing here recomputes them.
        streaks.addView(a.tv("  Streak sholat " + Store.prayerStreak(a) + " hari  •  daily " + Store.routineStreak(a) + " hari", 13, false, Design.INK2));
        stats.addView(streaks);
        c.addView(stats);
        c.addView(a.spacer(16));

        // The labels and stored values are parallel arrays, so index i in one matches index i in
        // the other.
        String[] segLabels = {"Semua", "Sholat", "Daily"};
        String[] segValues = {"semua", "sholat", "rutinitas"};
        boolean validSegment = false;
        // A missing or unknown historyFilter is reset to "semua" before the selected index is
        // looked up.
        for (String value : segValues) if (value.equals(a.historyFilter)) { validSegment = true; break; }
        if (!validSegment) a.historyFilter = "semua";
        // Example: historyFilter "rutinitas" matches index 2, so "Daily" is drawn as selected.
        int selectedSegment = 0;
        for (int i = 0; i < segValues.length; i++) {
            if (segValues[i].equals(a.historyFilter)) { selectedSegment = i; break; }
        }
        // Picking a segment stores its value and rebuilds the tab. The paging counters are not
        // reset, so rows already loaded stay loaded.
        c.addView(a.segmented(segLabels, selectedSegment, sel -> {
            a.historyFilter = segValues[sel];
            a.showTab("riwayat", false);
        }));
        c.addView(a.spacer(16));

        // The date format uses the Indonesian locale, so a timestamp renders like "5 Mar, 14.30",
        // with a dot between hours and minutes.
        SimpleDateFormat dfmt = new SimpleDateFormat("d MMM, HH.mm", new Locale("id", "ID"));
        String filter = a.historyFilter;
        // "semua" turns on both sections; each other value turns on one.
        boolean adaSholat = filter.equals("semua") || filter.equals("sholat");
        boolean adaDaily = filter.equals("semua") || filter.equals("rutinitas");

        if (adaSholat) {
            c.addView(a.label("Sholat"));
            c.addView(a.spacer(6));
            // Only the empty message changes here. The loop below still runs over an empty list
            // and renders nothing.
            if (ph.isEmpty()) c.addView(a.tv(
                    "Belum ada riwayat sholat. Centang sholat di tab Sholat akan tercatat di sini.",
                    14, false, Design.INK2));
            // Only rows with at least four fields are listed. Counting them first keeps the page
            // limit and the "Muat lagi" remainder in step with what is actually drawn.
            int phValid = 0;
            for (String[] p : ph) if (p.length >= 4) phValid++;
            int phLimit = pageLimit(prayerShown, PRAYER_PAGE, phValid);
            int phCount = 0;
            for (String[] p : ph) {
                // It uses continue rather than break, so rows past the limit and malformed rows
                // are both skipped while order is kept as Store returns it.
                if (p.length < 4 || phCount >= phLimit) continue;
                phCount++;
                String when = p[0];
                // When p[2] is not a millisecond timestamp, the row falls back to showing the raw
                // date string p[0].
                try { when = dfmt.format(new Date(Long.parseLong(p[2]))); } catch (Exception ignored) {}
                LinearLayout row = a.hrow();
                row.setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(10));
                // The circle is always drawn in the checked state, since each prayer-history row
                // stands for a ticked prayer.
                row.addView(a.new CheckCircle(a, true), new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
                LinearLayout info = new LinearLayout(a);
                info.setOrientation(LinearLayout.VERTICAL);
                info.setPadding(a.dp(10), 0, 0, 0);
                info.addView(a.tv(Prayer.nameOf(p[1]), 15, true, Design.INK));
                info.addView(a.tv("Sudah sholat  •  " + when, 13, false, Design.INK2));
                row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                // The date and prayer id are copied into locals so each row's delete lambda keeps
                // its own key.
                String kDate = p[0], kPid = p[1];
                row.addView(historyDeleteBtn(a, "Hapus", "Hapus riwayat sholat " + Prayer.nameOf(p[1]) + " " + when,
                        "Hapus riwayat ini?", "Riwayat sholat " + Prayer.nameOf(p[1]) + " (" + when + ") akan dihapus permanen.",
                        () -> { Store.removePrayerCheckin(a, kDate, kPid); Prayer.scheduleAll(a); }));
                LinearLayout item = new LinearLayout(a);
                item.setOrientation(LinearLayout.VERTICAL);
                item.addView(row); item.addView(a.divider());
                c.addView(item);
            }
            // An effectively final copy, so the paging lambda can use the valid-row count.
            final int phValidTotal = phValid;
            // The button appears only while valid rows remain hidden. Example: 45 valid rows with
            // limit 20 gives "Muat lagi (25 riwayat sholat)".
            if (phLimit < phValid) addMoreBtn(a, c,
                    "Muat lagi (" + (phValid - phLimit) + " riwayat sholat)",
                    () -> prayerShown = nextShown(prayerShown, PRAYER_PAGE, phValidTotal));
            c.addView(a.spacer(18));
        }
        if (adaDaily) {
            c.addView(a.label("Daily"));
            c.addView(a.spacer(6));
            // Daily paging counts every row, whatever its length, so this loop can break as soon
            // as the limit is reached.
            int rhLimit = pageLimit(dailyShown, DAILY_PAGE, rh.size());
            int rhCount = 0;
            boolean ada = false;
            for (String[] r : rh) {
                if (rhCount >= rhLimit) break;
                rhCount++;
                ada = true;
                // A row is drawn as missed only when it has a status field equal to "terlewat";
                // missed rows get an empty circle and a danger-coloured title.
                boolean miss = r.length >= 7 && r[6].equals("terlewat");
                LinearLayout row = a.hrow();
                row.setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(10));
                row.addView(a.new CheckCircle(a, !miss), new LinearLayout.LayoutParams(a.dp(44), a.dp(44)));
                LinearLayout info = new LinearLayout(a);
                info.setOrientation(LinearLayout.VERTICAL);
                info.setPadding(a.dp(10), 0, 0, 0);
                // The title comes from r[5] when present and non-empty. Otherwise the routine is
                // looked up by id r[1], and if it no longer exists the id itself is shown.
                String title = r.length >= 6 ? r[5] : "";
                if (title.isEmpty()) {
                    Store.Routine rr = Store.byId(a, r[1]);
                    title = rr != null ? rr.title : r[1];
                }
                info.addView(a.tv(title, 15, true, miss ? Design.DANGER : Design.INK));
                String when = r[0];
                try { when = dfmt.format(new Date(Long.parseLong(r[2]))); } catch (Exception ignored) {}
                // A non-empty r[4] is added as a second line under the status and time.
                info.addView(a.tv((miss ? "Terlewat  •  " : "Selesai  •  ") + when + (r.length > 4 && !r[4].isEmpty() ? "\n" + r[4] : ""),
                        13, false, Design.INK2));
                row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                // The delete key is date, id, raw timestamp string and status. A row without a
                // status passes "selesai", matching how it was counted as done in the summary.
                String kDate = r[0], kId = r[1], kMillis = r[2];
                String kStatus = r.length >= 7 ? r[6] : "selesai";
                row.addView(historyDeleteBtn(a, "Hapus", "Hapus riwayat " + title + " " + when,
                        "Hapus riwayat ini?", "Riwayat \"" + title + "\" (" + when + ") akan dihapus permanen.",
                        () -> Store.deleteHistoryEntry(a, kDate, kId, kMillis, kStatus)));
                LinearLayout item = new LinearLayout(a);
                item.setOrientation(LinearLayout.VERTICAL);
                item.addView(row); item.addView(a.divider());
                c.addView(item);
            }
            // pageLimit returns 0 only for an empty list, so ada is false exactly when there is no
            // daily history.
            if (!ada) c.addView(a.tv(
                    "Belum ada riwayat. Yang selesai dan yang terlewat akan muncul di sini.",
                    14, false, Design.INK2));
            else if (rhLimit < rh.size()) addMoreBtn(a, c,
                    "Muat lagi (" + (rh.size() - rhLimit) + " riwayat daily)",
                    () -> dailyShown = nextShown(dailyShown, DAILY_PAGE, rh.size()));
        }
    }

    /**
     * Returns a vertical block with a header row (label and "done/total" in the given colour)
     * above an 8dp rounded track. The fill inside the track is drawn by splitting a horizontal
     * LinearLayout with weights.
     */
    static LinearLayout summaryBar(MainActivity a, String label, int done, int total, int color) {
        // Progress bar lebar penuh.
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout head = a.hrow();
        head.addView(a.tv(label, 14, false, Design.INK),
                new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(a.tv(done + "/" + total, 14, true, color));
        box.addView(head);
        box.addView(a.spacer(6));
        FrameLayout track = new FrameLayout(a);
        track.setBackground(Design.rounded(Design.alpha(color, 36), 8, a));
        track.setLayoutParams(new LinearLayout.LayoutParams(-1, a.dp(8)));
        // Rasio dijepit ke 0..1 supaya bobot layout tidak negatif.
        float p = total <= 0 ? 0f : Math.min(1f, (float) done / total);
        LinearLayout fill = new LinearLayout(a);
        fill.setOrientation(LinearLayout.HORIZONTAL);
        View fillBar = new View(a); fillBar.setBackground(Design.rounded(color, 8, a));
        // Both weights have a floor of 0.001, so neither view gets weight 0. At p = 0 the coloured
        // part is only a sliver, and at p = 1 the empty part is a sliver.
        fill.addView(fillBar, new LinearLayout.LayoutParams(0, a.dp(8), Math.max(p, 0.001f)));
        fill.addView(new View(a), new LinearLayout.LayoutParams(0, a.dp(8), Math.max(1f - p, 0.001f)));
        track.addView(fill, new FrameLayout.LayoutParams(-1, -1));
        box.addView(track);
        return box;
    }

    // ----- Pengaturan: grup card + label section -----
    static LinearLayout groupCard(MainActivity a, LinearLayout c, String title) {
        c.addView(a.spacer(18));
        c.addView(a.label(title));
        LinearLayout card = a.card();
        c.addView(card);
        return card;
    }

    /** The warning banner's four checks: exact alarms, notifications, full screen, battery. */
    static boolean[] permChecks(MainActivity a) {
        AlarmManager amStatus = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // Exact-alarm permission is checked only from API 31; on older systems it counts as
        // granted. A null AlarmManager counts as not granted.
        boolean exactOk = Build.VERSION.SDK_INT < 31
                || (amStatus != null && amStatus.canScheduleExactAlarms());
        // The notification permission is a runtime check only from API 33, and full-screen intent
        // access only from API 34.
        boolean notifOk = Build.VERSION.SDK_INT < 33
                || a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        NotificationManager nmStatus = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean fullOk = Build.VERSION.SDK_INT < 34
                || (nmStatus != null && nmStatus.canUseFullScreenIntent());
        PowerManager pmStatus = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        // There is no version check for battery optimisation; a null PowerManager counts as
        // restricted.
        boolean battOk = pmStatus != null && pmStatus.isIgnoringBatteryOptimizations(a.getPackageName());
        return new boolean[]{exactOk, notifOk, fullOk, battOk};
    }

    /** What permChecks finds missing, as the banner names it; empty when all four are granted. */
    static String missingPermissions(boolean[] ok) {
        boolean exactOk = ok[0], notifOk = ok[1], fullOk = ok[2], battOk = ok[3];
        // Missing items are joined with commas. Example: with exact alarms and battery missing,
        // the banner reads "Izin belum lengkap: alarm tepat waktu, baterai tidak dibatasi".
        StringBuilder missing = new StringBuilder();
        if (!exactOk) missing.append("alarm tepat waktu");
        if (!notifOk) missing.append(missing.length() > 0 ? ", " : "").append("notifikasi");
        if (!fullOk) missing.append(missing.length() > 0 ? ", " : "").append("layar penuh");
        if (!battOk) missing.append(missing.length() > 0 ? ", " : "").append("baterai tidak dibatasi");
        return missing.toString();
    }

    /**
     * Builds the whole settings screen top to bottom on each call. Every handler that changes
     * layout-affecting state calls showTab("pengaturan") so this runs again with the new values.
     */
    static void buildPengaturan(MainActivity a, LinearLayout c) {
        c.addView(a.tv("Pengaturan", 26, true, Design.INK));

        // Banner peringatan kalau izin penting belum lengkap.
        boolean[] ok = permChecks(a);
        boolean exactOk = ok[0], notifOk = ok[1], fullOk = ok[2], battOk = ok[3];
        NotificationManager nmStatus = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        String missing = missingPermissions(ok);
        if (!missing.isEmpty()) {
            LinearLayout warn = a.card();
            // The tinted background uses a higher alpha in dark theme so the warning card stays
            // visible.
            warn.setBackground(Design.rounded(Design.alpha(Design.ACCENT, Design.dark ? 44 : 32), 16, a));
            warn.addView(a.tv("Izin belum lengkap: " + missing, 14, true, Design.INK));
            warn.addView(a.tv("Tanpa izin itu adzan dan pengingat bisa telat. Perbaiki di Izin & Baterai di bawah.", 13, false, Design.INK2));
            c.addView(warn);
        }

        // Data diri
        LinearLayout pc = groupCard(a, c, "Data Diri");
        LinearLayout prow = a.hrow();
        prow.setPadding(0, a.dp(12), 0, a.dp(12));
        a.ripple(prow);
        LinearLayout pinfo = new LinearLayout(a);
        pinfo.setOrientation(LinearLayout.VERTICAL);
        // The name is read from the "name" key; an empty value shows the placeholder.
        String name = Store.p(a).getString("name", "");
        pinfo.addView(a.tv(name.isEmpty() ? "Belum diisi" : name, 15, true, Design.INK));
        pinfo.addView(a.tv("Nama saja, ketuk untuk isi atau ubah", 13, false, Design.INK2));
        prow.addView(pinfo, new LinearLayout.LayoutParams(0, -2, 1));
        prow.addView(a.icon("chevron", 20, Design.INK2));
        prow.setContentDescription("Data diri, nama " + (name.isEmpty() ? "belum diisi" : name)
                + ", ketuk untuk ubah");
        prow.setOnClickListener(v -> profileDialog(a));
        pc.addView(prow);

        // Tema tampilan
        LinearLayout tc = groupCard(a, c, "Tampilan");
        // Stored theme values, in the same order as the four labels passed to segmented below.
        String[] seg = {"terang", "gelap", "sistem", "waktu"};
        String curTheme = Store.p(a).getString("theme", "sistem");
        int curSeg = java.util.Arrays.asList(seg).indexOf(curTheme);
        // An unknown stored value falls back to index 2, "sistem", which is also the default when
        // nothing is stored.
        if (curSeg < 0) curSeg = 2;
        tc.addView(a.label("Tema Aplikasi"));
        tc.addView(a.spacer(8));
        tc.addView(a.segmented(new String[]{"Terang", "Gelap", "Perangkat", "Waktu"}, curSeg, s -> {
            // The value is written and the activity refreshed only on a real change, so tapping
            // the current theme does nothing.
            if (!seg[s].equals(Store.p(a).getString("theme", "sistem"))) {
                Store.p(a).edit().putString("theme", seg[s]).apply();
                a.refresh();
            }
        }));
        tc.addView(a.spacer(6));
        tc.addView(a.tv("Perangkat = mengikuti tema HP (bawaan saat pertama dipasang). Waktu = gelap dari Maghrib sampai Subuh.", 13, false, Design.INK2));

        // Lokasi
        LinearLayout lc = groupCard(a, c, "Lokasi");
        int curMode = Prayer.locAuto(a) ? 0 : 1;
        lc.addView(a.segmented(new String[]{"Otomatis", "Pilih kota"}, curMode, s -> {
            // Device UTC offset in whole hours, rounded and clamped to 7..9. Example: UTC+8 gives
            // 8, UTC+0 gives 7, UTC+5:30 rounds to 6 and is raised to 7. It is saved for both
            // modes.
            int tz = Math.max(7, Math.min(9, (int) Math.round(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0)));
            Store.p(a).edit().putString("locMode", s == 0 ? "auto" : "manual")
                    .putInt("locTz", tz).apply();
            if (s == 0) {
                // The permission request is asynchronous; updateLocation and the reschedule below
                // still run right away with whatever access exists now.
                if (a.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                    a.requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                Prayer.updateLocation(a);
            }
            // Rebuilding updates the segment, the city label and its subtitle to the new mode.
            Prayer.scheduleAll(a);
            a.showTab("pengaturan", false);
        }));
        lc.addView(a.spacer(6));
        LinearLayout crow = a.hrow();
        crow.setPadding(0, a.dp(12), 0, a.dp(12));
        crow.addView(a.icon("pin", 22, Design.PRIMARY));
        LinearLayout cinfo = new LinearLayout(a);
        cinfo.setOrientation(LinearLayout.VERTICAL);
        cinfo.setPadding(a.dp(10), 0, 0, 0);
        cinfo.addView(a.tv(Prayer.locLabel(a), 15, true, Design.INK));
        cinfo.addView(a.tv(Prayer.locAuto(a)
                        ? "Kota terdeteksi sendiri, jadwal mengikuti saat kamu bepergian"
                        : "Ketuk untuk ganti kota", 13, false, Design.INK2));
        crow.addView(cinfo, new LinearLayout.LayoutParams(0, -2, 1));
        crow.addView(a.icon("chevron", 20, Design.INK2));
        crow.setContentDescription("Kota jadwal sholat, " + Prayer.locLabel(a) + ", ketuk untuk ganti kota");
        // The picker's callback rebuilds settings so the new city label shows.
        crow.setOnClickListener(v -> cityPicker(a, () -> a.showTab("pengaturan", false)));
        lc.addView(crow);
        lc.addView(a.divider());
        // Spinner index 1 means Muhammadiyah and index 0 means Kemenag, both here and in the
        // listener.
        Spinner mSp = a.spinner(new String[]{"Kemenag RI", "Muhammadiyah"},
                Prayer.muhammadiyah(a) ? 1 : 0);
        LinearLayout mRow = a.settingRow("Metode hitung",
                "Subuh " + (Prayer.muhammadiyah(a) ? "18" : "20") + "°, Isya 18°, Ashar Syafi'i", mSp);
        mSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                String m = pos == 1 ? "muhammadiyah" : "kemenag";
                // Spinner reports the initial selection after the listener is attached. Comparing
                // with the stored value, which defaults to "muhammadiyah", makes that call a no-op
                // when nothing differs.
                if (!m.equals(Store.p(a).getString("prayerMethod", "muhammadiyah"))) {
                    Store.p(a).edit().putString("prayerMethod", m).apply();
                    Prayer.scheduleAll(a);
                    // The subtitle is updated in place instead of rebuilding. The code assumes
                    // settingRow's first child is a LinearLayout whose second child is the
                    // subtitle; if not, the exception is swallowed and the text updates on the
                    // next rebuild.
                    try { ((TextView) ((LinearLayout) mRow.getChildAt(0)).getChildAt(1))
                            .setText("Subuh " + (pos == 1 ? "18" : "20") + "°, Isya 18°, Ashar Syafi'i"); }
                    catch (Exception ignored) {}
                }
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        lc.addView(mRow);

        // Pengingat
        LinearLayout nc = groupCard(a, c, "Rutinitas Harian");
        // Defaults to true when the preference was never written.
        Switch silent = a.switchView(Store.p(a).getBoolean("respectSilent", true));
        silent.setOnCheckedChangeListener((b, v) -> Store.p(a).edit().putBoolean("respectSilent", v).apply());
        nc.addView(a.settingRow("Ikut mode senyap HP", "Adzan jadi getar saat HP senyap", silent));
        nc.addView(a.divider());
        // Interval pengingat ulang bawaan untuk rutinitas baru.
        int interval = Store.interval(a);
        // The spinner offers 5 and 10, plus a third entry only when the stored interval is
        // something else. Example: a stored 15 gives "5 menit", "10 menit", "15 menit" with index
        // 2 selected.
        Spinner intSp = a.spinner(interval == 5 || interval == 10
                        ? new String[]{"5 menit", "10 menit"}
                        : new String[]{"5 menit", "10 menit", interval + " menit"},
                interval == 5 ? 0 : interval == 10 ? 1 : 2);
        intSp.setOnItemSelectedListener(simplePick(pos -> {
            // Simpan sebagai bawaan; jadwal ulang hanya bila nilainya berubah.
            int min = pos == 0 ? 5 : pos == 1 ? 10 : interval;
            // Rescheduling happens only when the stored minutes actually change; an unset key
            // compares as 10.
            if (Store.p(a).getInt("interval", 10) != min) {
                Store.p(a).edit().putInt("interval", min).apply();
                Scheduler.scheduleAll(a);
            }
        }));
        nc.addView(a.settingRow("Pengingat ulang tiap", "Bawaan rutinitas baru; tiap rutinitas bisa diatur sendiri", intSp));
        nc.addView(a.divider());
        // Nada pengingat: preset bawaan, nada tersimpan, lalu pilih file sendiri.
        List<Tones.Entry> toneChoices = Tones.available(a);
        List<String> toneOptions = new ArrayList<>(java.util.Arrays.asList(
                "Alarm HP", "Notifikasi", "Nada dering", "Senyap (getar)"));
        for (Tones.Entry entry : toneChoices) toneOptions.add(entry.display());
        toneOptions.add("Pilih sendiri dari file…");
        int ownTone = toneOptions.size() - 1;
        int preset = Store.p(a).getInt("sound", 0);
        String savedUri = Store.p(a).getString("customToneUri", "");
        // A stored sound of 4 or more starts on the last entry, then moves to a saved tone whose
        // URI matches. Example: two saved tones with the second matching gives currentTone 5,
        // while ownTone is 6.
        int currentTone = preset < 4 ? preset : ownTone;
        // Highlight cocokkan berdasar URI, bukan nama (dua file bisa sama namanya).
        if (preset == 4) for (int i = 0; i < toneChoices.size(); i++)
            if (toneChoices.get(i).uri().equals(savedUri)) currentTone = 4 + i;
        Spinner toneSp = a.spinner(toneOptions.toArray(new String[0]), currentTone);
        // A one-element array, so the lambda can flip the flag the first time it runs.
        boolean[] initialSelection = {true};
        toneSp.setOnItemSelectedListener(simplePick(p -> {
            // Abaikan panggilan saat Spinner pertama kali memasang selection awal.
            if (initialSelection[0]) {
                initialSelection[0] = false;
                return;
            }
            // Choosing "Pilih sendiri dari file…" goes through this branch.
            if (p == ownTone) {
                // Buka pemilih file; kalau gagal dibuka, muat ulang supaya pilihan
                // Spinner kembali sesuai. Bila nada file sendiri (belum disalin)
                // sedang aktif, pemilih tidak dibuka.
                boolean keepOwnFile = Store.p(a).getInt("sound", 0) == 4
                        && !Tones.isSavedUri(Store.p(a).getString("customToneUri", ""));
                // The picker is launched with request code 203. When it cannot be opened, the
                // rebuild puts the spinner back on the stored choice.
                if (!keepOwnFile && !a.openTonePicker(Scheduler.REQ_CUSTOM_TONE)) a.showTab("pengaturan", false);
            } else if (p >= 4) {
                Tones.Entry entry = toneChoices.get(p - 4);
                // Re-picking the saved tone that is already active changes nothing.
                if (Store.p(a).getInt("sound", 0) == 4
                        && entry.uri().equals(Store.p(a).getString("customToneUri", ""))) return;
                // The old URI is read before it is overwritten, so its permission can be released
                // if nothing else still uses it.
                String replacedUri = Store.p(a).getString("customToneUri", "");
                // Pilih dari daftar tersimpan: pakai URI salinan di aplikasi.
                Store.p(a).edit()
                        .putInt("sound", 4)
                        .putString("customToneUri", entry.uri())
                        .putString("customToneName", entry.display())
                        .apply();
                Scheduler.releaseTonePermissionIfUnused(a, replacedUri);
                // ensureChannel runs after every change to the reminder sound, in this branch and
                // for the presets.
                Scheduler.ensureChannel(a);
                // Konfirmasi lalu muat ulang supaya keterangan dan tombol ikut berubah.
                Toast.makeText(a, "Nada pengingat: " + entry.display(),
                        Toast.LENGTH_SHORT).show();
                a.showTab("pengaturan", false);
            } else if (Store.p(a).getInt("sound", 0) != p) {
                // Preset bawaan: refresh supaya keterangan + tombol kembali sesuai.
                Store.p(a).edit().putInt("sound", p).apply();
                Scheduler.ensureChannel(a);
                a.showTab("pengaturan", false);
            }
            // Preset bawaan yang sama dengan nilai tersimpan: tidak ada yang diubah.
        }));
        // There are three subtitles. The first is preset 4 with a saved-authority URI that matched
        // no available entry: the saved file is missing on this device. The second is an own file
        // that was not copied: its name. Otherwise a general hint is shown.
        nc.addView(a.settingRow("Nada pengingat", preset == 4 && Tones.isSavedAuthority(savedUri)
                        && currentTone == ownTone
                        ? "Nada tersimpan “" + Tones.displayNameForUri(a, savedUri,
                        Store.p(a).getString("customToneName", "(belum dipilih)")) + "” file-nya tidak ada di HP ini"
                        : (preset == 4 && !Tones.isSavedUri(savedUri)
                        ? "File sendiri: " + Store.p(a).getString("customToneName", "(belum dipilih)")
                        : "Bisa pilih nada tersimpan atau file audio sendiri"), toneSp));
        // The replace button appears only when the active tone is an own file outside the saved
        // library.
        if (preset == 4 && !Tones.isSavedUri(savedUri)) {
            // Nada dari file sendiri: tombol untuk ganti file.
            Button replaceTone = a.ghostBtn("Ganti file nada…", Design.PRIMARY);
            replaceTone.setTextSize(13f);
            replaceTone.setOnClickListener(v -> a.openTonePicker(Scheduler.REQ_CUSTOM_TONE));
            nc.addView(replaceTone);
        }
        Button testBtn = a.btn("Tes bunyi");
        // A null URI from Scheduler.soundUri leads to the vibrate-only branch of playTestTone.
        testBtn.setOnClickListener(v -> playTestTone(a, Scheduler.soundUri(a)));
        nc.addView(testBtn);

        // Audio surat offline.
        LinearLayout quranStorage = groupCard(a, c, "Penyimpanan");
        // Only ".mp3" files are counted and sized, though the clear action deletes every file in
        // the folder. Example: three files totalling 15,728,640 bytes show "3 surat, 15.0 MB".
        File audioDir = new File(a.getFilesDir(), "quran_audio");
        File[] audioFiles = audioDir.listFiles();
        long audioBytes = 0;
        int audioCount = 0;
        if (audioFiles != null) for (File f : audioFiles)
            if (f.getName().endsWith(".mp3")) { audioBytes += f.length(); audioCount++; }
        quranStorage.addView(a.tv(audioCount == 0
                ? "Belum ada audio surat tersimpan offline."
                : "Audio tersimpan offline: " + audioCount + " surat, "
                + String.format(Locale.US, "%.1f MB", audioBytes / 1048576.0) + ".",
                13, false, Design.INK2));
        if (audioCount > 0) {
            Button clearAudio = a.btn("Hapus semua audio offline");
            clearAudio.setOnClickListener(v -> a.dialogBuilder()
                    .setTitle("Hapus semua audio offline?")
                    .setMessage("Semua audio surat yang terunduh akan dihapus dari HP. Teks Qur'an tetap ada.")
                    .setPositiveButton("Hapus", (d, w) -> {
                        // Playback is stopped before its file can be deleted.
                        Quran.stopAudio();
                        // Tandai unduhan yang sedang berjalan sebagai batal, lalu hapus
                        // semua file di folder audio.
                        synchronized (Quran.downloadFileLock) {
                            Quran.cancelDownloads.addAll(Quran.downloading);
                            File[] remaining = audioDir.listFiles();
                            if (remaining != null) for (File f : remaining) f.delete();
                        }
                        // The audio validity cache is cleared so deleted files are not still
                        // treated as present.
                        Quran.validAudioCache.clear();
                        Toast.makeText(a, "Audio offline dihapus", Toast.LENGTH_SHORT).show();
                        a.showTab("pengaturan", false);
                    }).setNegativeButton("Batal", null).show());
            quranStorage.addView(a.spacer(8));
            quranStorage.addView(clearAudio);
        }
        quranStorage.addView(a.spacer(12));
        quranStorage.addView(a.divider());
        quranStorage.addView(a.spacer(12));
        quranStorage.addView(a.label("Nada Tersimpan"));
        quranStorage.addView(a.spacer(6));
        // The summary line states a 20-tone cap; the same literal limit is checked by "Tambah
        // nada…" and by the migration offer.
        List<Tones.Entry> savedTones = Tones.list(a);
        quranStorage.addView(a.tv(savedTones.isEmpty()
                ? "Belum ada nada tersimpan. Tambah file audio, salinannya disimpan di aplikasi (maks 20 nada, 15 MB per file)."
                : savedTones.size() + " dari 20 nada"
                + " • total " + Tones.formatSize(Tones.totalBytes(a))
                + ". Salinan di aplikasi, tetap bunyi walau file aslinya dihapus.", 13, false, Design.INK2));
        for (Tones.Entry saved : savedTones) {
            // An entry can be listed while its copied file is missing on this device, which
            // changes the meta line.
            boolean fileExists = Tones.fileExists(a, saved.toneId);
            List<String> usedBy = Tones.users(a, saved.uri());
            quranStorage.addView(a.spacer(10));
            LinearLayout toneInfo = new LinearLayout(a);
            toneInfo.setOrientation(LinearLayout.VERTICAL);
            TextView toneName = a.tv(saved.display(), 15, true, Design.INK);
            toneName.setSingleLine(true);
            toneName.setEllipsize(TextUtils.TruncateAt.END);
            toneInfo.addView(toneName);
            // Example: an entry with an existing file shows its original name followed by its size
            // from Tones.formatSize.
            String meta = !fileExists
                    ? saved.orig + " • file tidak ada di HP ini"
                    : saved.orig + " • " + Tones.formatSize(Tones.file(a, saved.toneId).length());
            // Users of the tone are listed on a second line when any exist.
            if (!usedBy.isEmpty()) meta += "\nDipakai: " + String.join(", ", usedBy);
            toneInfo.addView(a.tv(meta, 13, false, Design.INK2));
            quranStorage.addView(toneInfo);
            LinearLayout actionRow = a.hrow();
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, a.dp(48));
            actionParams.topMargin = a.dp(6);
            actionRow.setLayoutParams(actionParams);
            Button play = a.btn("Tes bunyi");
            play.setTextSize(13f);
            play.setSingleLine(true);
            play.setPadding(a.dp(8), a.dp(10), a.dp(8), a.dp(10));
            play.setContentDescription("Tes bunyi nada " + saved.display());
            // The file is checked again at tap time, since it may have gone missing after the
            // screen was built.
            play.setOnClickListener(v -> {
                if (!Tones.fileExists(a, saved.toneId)) {
                    Toast.makeText(a, "File nada ini tidak ada di HP ini", Toast.LENGTH_LONG).show();
                    return;
                }
                // Goes through the shared toggle, so a second tap on the same tone stops it.
                playTestTone(a, Uri.parse(saved.uri()));
            });
            actionRow.addView(play, new LinearLayout.LayoutParams(0, a.dp(48), 1));
            Button rename = a.btn("Ubah nama");
            rename.setTextSize(13f);
            rename.setSingleLine(true);
            rename.setPadding(a.dp(8), a.dp(10), a.dp(8), a.dp(10));
            rename.setContentDescription("Ubah nama nada " + saved.display());
            rename.setOnClickListener(v -> renameToneDialog(a, saved));
            LinearLayout.LayoutParams renameParams = new LinearLayout.LayoutParams(0, a.dp(48), 1);
            renameParams.leftMargin = a.dp(8);
            rename.setLayoutParams(renameParams);
            actionRow.addView(rename);
            Button delete = a.ghostBtn("Hapus", Design.DANGER);
            delete.setTextSize(13f);
            delete.setSingleLine(true);
            delete.setPadding(a.dp(8), a.dp(10), a.dp(8), a.dp(10));
            delete.setContentDescription("Hapus nada " + saved.display());
            delete.setOnClickListener(v -> deleteToneDialog(a, saved));
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(0, a.dp(48), 1);
            deleteParams.leftMargin = a.dp(8);
            delete.setLayoutParams(deleteParams);
            actionRow.addView(delete);
            quranStorage.addView(actionRow);
        }
        Button addTone = a.accentBtn("Tambah nada…");
        addTone.setOnClickListener(v -> {
            // The cap is checked at tap time against the current list, not the list shown on
            // screen.
            if (Tones.list(a).size() >= 20) {
                Toast.makeText(a, "Nada tersimpan sudah penuh (maks 20 nada). Hapus salah satu dulu ya.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Request code 205 is for adding to the library, while 203 sets the reminder tone.
            a.openTonePicker(Tones.REQ_ADD);
        });
        quranStorage.addView(a.spacer(12));
        quranStorage.addView(addTone);

        // Tawaran migrasi nada dicek setelah tampilan Pengaturan terpasang.
        c.post(() -> offerToneMigration(a));

        LinearLayout bc = groupCard(a, c, "Cadangan Data");
        bc.addView(a.tv("Simpan semua rutinitas, riwayat, acara, catatan, dan pengaturan ke satu file JSON pilihanmu. Pulihkan dari file itu kalau ganti HP atau data terhapus. File berisi nama, lokasi, catatan, dan riwayat — simpan di tempat aman.", 13, false, Design.INK2));
        Button exp = a.btn("Ekspor cadangan");
        // Uses the system create-document picker with a suggested file name. The result arrives in
        // the activity's onActivityResult with request code 201.
        exp.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("application/json");
            i.putExtra(Intent.EXTRA_TITLE, "talnofen-cadangan.json");
            try { a.startActivityForResult(i, Backup.REQ_EXPORT); }
            catch (Exception e) { Toast.makeText(a, "Pemilih file tidak tersedia", Toast.LENGTH_LONG).show(); }
        });
        bc.addView(a.spacer(8));
        bc.addView(exp);
        Button imp = a.btn("Impor / pulihkan cadangan");
        // Confirmation comes first, because restoring replaces current data; only then does the
        // open-document picker launch with code 202.
        imp.setOnClickListener(v -> a.dialogBuilder()
                .setTitle("Pulihkan cadangan?")
                .setMessage("Data aplikasi sekarang akan diganti isi file cadangan. Ekspor dulu kalau ragu.")
                .setPositiveButton("Pilih file", (d, w) -> {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any MIME type is accepted, since picked backup files may not report
                    // "application/json".
                    i.setType("*/*");
                    try { a.startActivityForResult(i, Backup.REQ_IMPORT); }
                    catch (Exception e) { Toast.makeText(a, "Pemilih file tidak tersedia", Toast.LENGTH_LONG).show(); }
                })
                .setNegativeButton("Batal", null).show());
        bc.addView(a.spacer(8));
        bc.addView(imp);

        // Izin & baterai
        LinearLayout uc = groupCard(a, c, "Izin & Baterai");
        // From API 31 this opens the exact-alarm screen for this package; older systems get the
        // app details page. A failure to open shows a toast.
        uc.addView(permRow(a, "Alarm tepat waktu", exactOk,
                "Adzan dan pengingat tepat waktu", v -> {
            try {
                a.startActivity(Build.VERSION.SDK_INT >= 31
                        ? new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + a.getPackageName()))
                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName())));
            } catch (Exception e) { Toast.makeText(a, "Tidak tersedia di HP ini", Toast.LENGTH_SHORT).show(); }
        }));
        uc.addView(a.divider());
        uc.addView(permRow(a, "Notifikasi", notifOk,
                "Pengingat sholat dan rutinitas", v -> {
            try {
                Intent n = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                n.putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
                a.startActivity(n);
            } catch (Exception ignored) {}
        }));
        uc.addView(a.divider());
        // Layar penuh: mengizinkan pengingat rutinitas tampil di layar kunci.
        uc.addView(permRow(a, "Layar penuh", fullOk,
                "Pengingat rutinitas tampil di layar kunci", v -> {
            try {
                a.startActivity(Build.VERSION.SDK_INT >= 34
                        ? new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + a.getPackageName()))
                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName())));
            } catch (Exception e) { Toast.makeText(a, "Buka Pengaturan > Aplikasi > TalnoFen > Notifikasi layar penuh", Toast.LENGTH_LONG).show(); }
        }));
        uc.addView(a.divider());
        // Read once and captured, so the click handler acts on the state shown when the screen was
        // built.
        final boolean locGranted = a.checkSelfPermission(
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        uc.addView(permRow(a, "Lokasi", locGranted,
                "Sholat dan kiblat otomatis mengikuti kota", v -> {
            // When access is already granted, the app details page opens; otherwise the runtime
            // request with code 2 is made, the same code the location segment uses.
            if (locGranted) {
                try {
                    a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + a.getPackageName())));
                } catch (Exception ignored) {}
            } else {
                a.requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
            }
        }));
        uc.addView(a.divider());
        uc.addView(permRow(a, "Baterai tidak dibatasi", battOk,
                "Agar alarm tidak ditunda penghemat baterai", v -> a.openBatterySettings()));
        uc.addView(a.divider());
        // The Do Not Disturb row has no entry in the warning banner above, so its missing state
        // shows only on this row.
        uc.addView(permRow(a, "Lewati Jangan Ganggu",
                nmStatus != null && nmStatus.isNotificationPolicyAccessGranted(),
                "Adzan tetap bunyi saat mode Jangan Ganggu aktif", v -> {
            try { a.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)); }
            catch (Exception e) { Toast.makeText(a, "Buka Pengaturan > Jangan Ganggu > Akses aplikasi", Toast.LENGTH_LONG).show(); }
        }));
        uc.addView(a.divider());
        // Defaults to true; it only stores the flag, and MainActivity's popup at open reads it.
        Switch warnOn = a.switchView(Store.p(a).getBoolean("permWarnRemind", true));
        warnOn.setOnCheckedChangeListener((b, v)
                -> Store.p(a).edit().putBoolean("permWarnRemind", v).apply());
        uc.addView(a.settingRow("Peringatan izin adzan",
                "Popup saat aplikasi dibuka bila izin belum lengkap", warnOn));
        uc.addView(a.spacer(6));
        uc.addView(a.tv("Kalau adzan/alarm telat, biasanya izin alarm tepat waktu belum aktif atau penghemat baterai membatasi aplikasi.", 13, false, Design.INK2));

        LinearLayout tentangCard = groupCard(a, c, "Tentang & Kredit");
        LinearLayout tentangTap = a.hrow();
        tentangTap.setPadding(0, a.dp(12), 0, a.dp(12));
        a.ripple(tentangTap);
        LinearLayout tentangInfo = new LinearLayout(a);
        tentangInfo.setOrientation(LinearLayout.VERTICAL);
        tentangInfo.addView(a.tv("Tentang TalnoFen", 15, true, Design.INK));
        tentangInfo.addView(a.tv("Tentang aplikasi, sumber teks, dan kredit", 13, false, Design.INK2));
        tentangTap.addView(tentangInfo, new LinearLayout.LayoutParams(0, -2, 1));
        tentangTap.addView(a.icon("chevron", 20, Design.INK2));
        tentangTap.setContentDescription("Tentang TalnoFen, tentang aplikasi, sumber dan kredit, ketuk untuk membuka");
        tentangTap.setOnClickListener(v -> tentangDialog(a));
        tentangCard.addView(tentangTap);
    }

    /**
     * Tapping the same tone while it plays stops it. A different tone stops the current one and
     * plays the new one. A finished tone is no longer playing, so tapping it again replays it.
     */
    static void playTestTone(MainActivity a, Uri uri) {
        // Putar dengan usage ALARM; mengetuk lagi nada yang sama menghentikannya.
        if (testTone != null && testTone.isPlaying()) {
            testTone.stop();
            if (uri != null && uri.equals(testToneUri)) return;
        }
        testToneUri = uri;
        if (uri == null) {
            Toast.makeText(a, "Mode senyap: hanya getar", Toast.LENGTH_SHORT).show();
            // The vibrate-only path runs a single 500 ms pulse at the default amplitude and leaves
            // testTone untouched.
            Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            // The application context is used so the ringtone is not tied to this activity
            // instance.
            Ringtone r = RingtoneManager.getRingtone(a.getApplicationContext(), uri);
            testTone = r;
            if (r != null) {
                // The alarm usage makes the test follow the alarm stream volume.
                r.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build());
                r.play();
            } else Toast.makeText(a, "Nada tidak bisa diputar", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A bottom-sheet dialog pre-filled with the current display name. Saving passes the raw text
     * to Tones.rename and rebuilds settings; the hint says an empty name goes back to
     * Tones.defaultName(orig).
     */
    static void renameToneDialog(MainActivity a, Tones.Entry entry) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(20), a.dp(8), a.dp(20), a.dp(8));
        EditText input = a.field("Nama tampilan", entry.display(), InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        a.formLabel(box, "Nama tampilan");
        a.formControl(box, input);
        a.formHint(box, "File aslinya (" + entry.orig + ") tidak berubah. Kosongkan untuk kembali ke nama awal: "
                + Tones.defaultName(entry.orig) + ".");
        a.dialogBuilder()
                .setBottomSheet(true)
                .setTitle("Ubah Nama Nada").setView(box).setNegativeButton("Batal", null)
                .setPositiveButton("Simpan", (d, w) -> {
                    Tones.rename(a, entry.toneId, input.getText().toString());
                    Toast.makeText(a, "Nama nada tersimpan", Toast.LENGTH_SHORT).show();
                    a.showTab("pengaturan", false);
                }).show();
    }

    static void deleteToneDialog(MainActivity a, Tones.Entry entry) {
        // Users are gathered before the dialog so the message can warn which of them fall back to
        // "Alarm HP".
        List<String> usedBy = Tones.users(a, entry.uri());
        String message = "Salinan “" + entry.display()
                + "” di aplikasi akan dihapus. File asli di penyimpanan tidak ikut terhapus.";
        if (!usedBy.isEmpty()) message += "\n\nNada ini sedang dipakai oleh "
                + String.join(", ", usedBy) + ". Kalau dihapus, pemakainya turun ke Alarm HP.";
        a.dialogBuilder().setTitle("Hapus nada tersimpan?").setMessage(message)
                .setPositiveButton("Hapus", (d, w) -> {
                    // A playing test tone is stopped before its file is deleted. Reminders are
                    // then rescheduled because users of the tone now have a different sound.
                    if (testTone != null && testTone.isPlaying()) testTone.stop();
                    Tones.delete(a, entry);
                    Scheduler.scheduleAll(a);
                    Toast.makeText(a, "Nada tersimpan dihapus", Toast.LENGTH_SHORT).show();
                    a.showTab("pengaturan", false);
                })
                .setNegativeButton("Batal", null).show();
    }

    // Simpan penawaran migrasi supaya dialog tidak muncul lagi bila ditolak/dibatalkan.
    static void markMigrationOffered(Context a, Map<String, String> copies, List<String> offered) {
        // The offered set is stored as newline-joined URIs. An unset value splits into [""], which
        // retainAll drops, since copies never holds an empty key.
        Set<String> outcomes = new HashSet<>(java.util.Arrays.asList(Store.p(a)
                .getString("savedToneMigrationOffered", "").split("\n")));
        // URIs no longer in use are dropped so the set does not grow forever. Example: stored {a,
        // b}, copies {b, c}, offered [c] gives {b, c}.
        outcomes.retainAll(copies.keySet());
        outcomes.addAll(offered);
        Store.p(a).edit().putString("savedToneMigrationOffered",
                String.join("\n", outcomes)).apply();
    }

    // Cari nada lama yang belum ditawarkan untuk disimpan ke Nada Tersimpan.
    // Penyalinan berjalan di background supaya muat audio besar tidak membekukan UI.
    static void offerToneMigration(MainActivity a) {
        // Jangan tawarkan di Activity yang sudah selesai atau saat dialog masih tampil.
        if (a.isFinishing() || a.isDestroyed() || migrationShowing) return;
        // Maps URI to display name. Insertion order puts the global tone first, then routines. A
        // URI shared by several users appears once, with the name from its last put.
        LinkedHashMap<String, String> copies = new LinkedHashMap<>();
        if (Store.p(a).getInt("sound", 0) == 4) {
            String uri = Store.p(a).getString("customToneUri", "");
            // Only tones outside the saved-tone authority qualify; tones already in the library
            // are never offered.
            if (!uri.isEmpty() && !Tones.isSavedAuthority(uri))
                copies.put(uri, Store.p(a).getString("customToneName", ""));
        }
        // Per-routine tones live in keys suffixed with the routine id and count only when that
        // routine's sound is 4.
        for (Store.Routine rt : Store.routines(a)) if (rt.sound == 4) {
            String uri = Store.p(a).getString("routineToneUri_" + rt.id, "");
            if (!uri.isEmpty() && !Tones.isSavedAuthority(uri))
                copies.put(uri, Store.p(a).getString("routineToneName_" + rt.id, ""));
        }
        if (copies.isEmpty()) return;
        Set<String> offered = new HashSet<>(java.util.Arrays.asList(
                Store.p(a).getString("savedToneMigrationOffered", "").split("\n")));
        List<String> accessible = new ArrayList<>();
        // URIs already offered, or not readable right now, are left out.
        for (String uri : copies.keySet()) if (!offered.contains(uri) && Scheduler.toneAccessible(a, uri))
            accessible.add(uri);
        // No dialog appears when nothing is left or the library already holds 20 tones. Room for
        // every offered tone is not checked here.
        if (accessible.isEmpty() || Tones.list(a).size() >= 20) return;
        StringBuilder names = new StringBuilder();
        for (String uri : accessible) {
            String name = copies.get(uri);
            // A stored name that is empty or missing falls back to the name Scheduler.toneName
            // resolves for the URI.
            if (name == null || name.isEmpty()) name = Scheduler.toneName(a, Uri.parse(uri));
            if (names.length() > 0) names.append("\n");
            names.append("• ").append(name);
        }
        // Set before show and cleared only by the dismiss listener, which covers every way the
        // dialog closes.
        migrationShowing = true;
        a.dialogBuilder()
                .setTitle("Salin nada lama ke Nada Tersimpan?")
                .setMessage("Nada file yang sekarang dipakai:\n" + names
                        + "\n\nKalau disalin, salinannya disimpan di aplikasi (maks 20 nada, 15 MB per file) dan tetap bunyi walau file aslinya dihapus atau dipindah. File aslinya tidak berubah.")
                .setPositiveButton("Salin", (d, w) -> {
                    // The copy thread uses the application context so it does not keep the
                    // activity for file and preference work.
                    Context app = a.getApplicationContext();
                    new Thread(() -> {
                        List<String> succeeded = new ArrayList<>();
                        int copied = 0;
                        String lastError = null;
                        // Each URI has its own try, so one failure records its message and the
                        // loop moves on to the next.
                        for (String uri : accessible) try {
                            Tones.Entry entry = Tones.addFromUri(app, Uri.parse(uri));
                            android.content.SharedPreferences.Editor edit = Store.p(app).edit();
                            // Every preference pointing at the old URI is rewritten to the copy.
                            // The name key comes from substring(15), the length of
                            // "routineToneUri_". Example: "routineToneUri_42" becomes
                            // "routineToneName_42".
                            for (Map.Entry<String, ?> stored : Store.p(app).getAll().entrySet()) {
                                String key = stored.getKey();
                                if ((key.equals("customToneUri") || key.startsWith("routineToneUri_"))
                                        && uri.equals(stored.getValue())) {
                                    edit.putString(key, entry.uri());
                                    edit.putString(key.equals("customToneUri") ? "customToneName"
                                            : "routineToneName_" + key.substring(15), entry.display());
                                }
                            }
                            edit.apply();
                            // Released only after the preferences point at the copy, so the
                            // release check no longer sees the old URI in use.
                            Scheduler.releaseTonePermissionIfUnused(app, uri);
                            copied++;
                            succeeded.add(uri);
                        } catch (Exception e) {
                            lastError = e.getMessage();
                        }
                        // Catat nada yang berhasil disalin supaya tidak ditawarkan lagi.
                        if (!succeeded.isEmpty()) {
                            Set<String> outcomes = new HashSet<>(java.util.Arrays.asList(Store.p(app)
                                    .getString("savedToneMigrationOffered", "").split("\n")));
                            outcomes.retainAll(copies.keySet());
                            outcomes.addAll(succeeded);
                            Store.p(app).edit().putString("savedToneMigrationOffered",
                                    String.join("\n", outcomes)).apply();
                        }
                        // Reminders are rescheduled from the background when at least one tone
                        // moved; the UI block below runs scheduleAll again before rebuilding.
                        if (copied > 0) Scheduler.scheduleAll(app);
                        int finalCopied = copied;
                        String finalError = lastError;
                        a.runOnUiThread(() -> {
                            // Activity bisa sudah ditutup saat penyalinan selesai.
                            if (a.isFinishing() || a.isDestroyed()) return;
                            Scheduler.scheduleAll(a);
                            // Example: two successes and one failure show "2 nada disalin ke Nada
                            // Tersimpan. Sebagian gagal: <message>". Zero successes show only the
                            // failure text.
                            Toast.makeText(a, finalCopied > 0
                                    ? finalCopied + " nada disalin ke Nada Tersimpan"
                                    + (finalError != null ? ". Sebagian gagal: " + finalError : "")
                                    : "Gagal menyalin nada: " + finalError,
                                    Toast.LENGTH_LONG).show();
                            a.showTab("pengaturan", false);
                        });
                    }).start();
                })
                .setNegativeButton("Tidak usah", (d, w) -> markMigrationOffered(a, copies, accessible))
                .setOnCancelListener(d -> markMigrationOffered(a, copies, accessible))
                .setOnDismissListener(d -> migrationShowing = false)
                .show();
    }
    /**
     * A 14dp gap, a label in the accent text colour, then a 6dp gap before the section's rows.
     */
    static void tentangSection(MainActivity a, LinearLayout box, String title) {
        box.addView(a.spacer(14));
        box.addView(a.label(title, Design.ACCENT_TEXT));
        box.addView(a.spacer(6));
    }

    /**
     * Only the name range gets the bold style and INK colour span; the bullet, dash and detail
     * keep the TextView's INK2 colour.
     */
    static void tentangRow(MainActivity a, LinearLayout box, String name, String detail) {
        // Nama dicetak tebal, diikuti keterangannya.
        SpannableStringBuilder row = new SpannableStringBuilder();
        row.append("•  ");
        int nameStart = row.length();
        row.append(name);
        row.setSpan(new StyleSpan(Typeface.BOLD), nameStart, row.length(), 0);
        row.setSpan(new ForegroundColorSpan(Design.INK), nameStart, row.length(), 0);
        row.append(" — ").append(detail);
        TextView text = a.tv("", 13, false, Design.INK2);
        text.setText(row);
        text.setLineSpacing(0f, 1.25f);
        text.setPadding(a.dp(2), a.dp(2), 0, a.dp(2));
        box.addView(text);
    }

    /**
     * A static about-and-credits dialog, made of a centred title, section labels and bullet rows.
     * The ScrollView wrapper lets the long credits scroll inside the dialog.
     */
    static void tentangDialog(MainActivity a) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(20), a.dp(8), a.dp(20), a.dp(16));
        TextView top = a.tv("TalnoFen", 17, true, Design.INK);
        top.setGravity(Gravity.CENTER);
        box.addView(top);
        TextView tagline = a.tv("Aplikasi keluarga gratis, tanpa iklan.", 12, false, Design.INK2);
        tagline.setGravity(Gravity.CENTER);
        box.addView(tagline);

        tentangSection(a, box, "Tentang");
        TextView about = a.tv("TalnoFen menemani ibadah dan rutinitas harian keluarga: jadwal sholat dan adzan, "
                        + "Al-Qur'an, hadits, doa dan dzikir, serta pengingat rutinitas, kalender, dan catatan. "
                        + "Teks Al-Qur'an, hadits, dan doa tersimpan offline di perangkat; audio murottal "
                        + "diputar dan diunduh lewat internet.",
                13, false, Design.INK2);
        about.setLineSpacing(0f, 1.25f);
        about.setPadding(a.dp(2), a.dp(2), 0, a.dp(2));
        box.addView(about);

        tentangSection(a, box, "Kredit");
        TextView creditIntro = a.tv("Data di TalnoFen berasal dari sumber berikut, dipakai sesuai lisensinya masing-masing.",
                13, false, Design.INK2);
        creditIntro.setLineSpacing(0f, 1.25f);
        creditIntro.setPadding(a.dp(2), a.dp(2), 0, a.dp(2));
        box.addView(creditIntro);

        tentangSection(a, box, "Al-Qur'an");
        tentangRow(a, box, "Teks Utsmani", "Tanzil (tanzil.net), CC BY 3.0, apa adanya");
        tentangRow(a, box, "Teks IndoPak", "DigitalKhatt, MIT; font SIL OFL 1.1");
        tentangRow(a, box, "Terjemahan Indonesia",
                "Sabiq Company (di bawah pengawasan Rowwad Translation Center) via QuranEnc.com v1.1.3, apa adanya");
        tentangRow(a, box, "Transliterasi Latin", "Quranics Project (quranics.net), CC BY 4.0");
        tentangRow(a, box, "Tanda waqaf", "Madinah, Tanzil");
        tentangRow(a, box, "Warna tajwid", "cpfair/quran-tajweed, CC BY 4.0");
        tentangRow(a, box, "Halaman mushaf", "Madinah 604, metadata Tanzil via AlQuran Cloud");
        tentangRow(a, box, "Audio murottal", "Mishary Rashid Alafasy");

        tentangSection(a, box, "Hadits");
        tentangRow(a, box, "Arbain Nawawi & Hadits Pilihan",
                "HadeethEnc.com, snapshot 15 Desember 2026; isi tidak diubah dan ditampilkan apa adanya sesuai ketentuan HadeethEnc (teks Arab, terjemahan Indonesia, penjelasan, faedah, takhrij, dan derajat)");
        tentangRow(a, box, "Kitab lengkap", "Shahih Bukhari, Shahih Muslim, dll. belum tersedia, masih dalam persiapan");

        tentangSection(a, box, "Doa dan Dzikir");
        tentangRow(a, box, "Data doa", "OpenDua dataset v0.0.5 (opendua.org), CC BY 4.0, snapshot 16 Desember 2026");
        tentangRow(a, box, "Sumber asal", "Hisn al-Muslim karya Sa'id ibn Ali ibn Wahf al-Qahtani; Arab dan latin dari OpenDua");
        tentangRow(a, box, "Terjemahan Indonesia",
                "terjemahan TalnoFen sendiri dari bahasa Inggris OpenDua, bukan terjemahan resmi Hisn al-Muslim");
        tentangRow(a, box, "Al-Fatihah", "pada Bacaan Sholat dari data Al-Qur'an di atas");
        TextView openDuaLicense = a.tv(
                "Kredit resmi OpenDua: OpenDua dataset v0.0.5 (https://opendua.org), by Ihsan Labs at the Human Development Fund. Based on Hisn al-Muslim by Sa'id ibn Ali ibn Wahf al-Qahtani. OpenDua editorial text, dataset structure and the recitation by Rafi Contoh are licensed CC BY 4.0 (https://creativecommons.org/licenses/by/4.0/). OpenDua makes no ownership claim over the underlying religious texts.",
                11, false, Design.INK2);
        openDuaLicense.setLineSpacing(0f, 1.25f);
        openDuaLicense.setPadding(a.dp(14), a.dp(6), 0, a.dp(2));
        box.addView(openDuaLicense);

        tentangSection(a, box, "Kalender");
        tentangRow(a, box, "Tanggal Hijriah",
                "KHGT (Kalender Hijriah Global Tunggal) Majelis Tarjih dan Tajdid PP Muhammadiyah, khgt.muhammadiyah.or.id; dihitung offline di perangkat");

        tentangSection(a, box, "Audio");
        tentangRow(a, box, "Adzan", "pengunggah-contoh, CC0, Wikimedia Commons");
        tentangRow(a, box, "Adzan Subuh", "Islamic Center Malmö, CC BY 3.0, Wikimedia Commons");

        tentangSection(a, box, "Library");
        tentangRow(a, box, "AndroidX RecyclerView", "Apache License 2.0");

        ScrollView scroll = new ScrollView(a);
        scroll.addView(box);
        a.dialogBuilder().setTitle("Tentang & Kredit").setView(scroll)
                .setPositiveButton("Tutup", null).show();
    }

    /**
     * The title turns accent-coloured and the description gets the "Belum aktif" prefix when not
     * granted. The button opens the given handler in both states.
     */
    static LinearLayout permRow(MainActivity a, String title, boolean granted,
                                String desc, View.OnClickListener open) {
        LinearLayout row = a.hrow();
        row.setPadding(0, a.dp(10), 0, a.dp(10));
        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);
        info.addView(a.tv(title, 15, false, granted ? Design.INK : Design.ACCENT_TEXT));
        info.addView(a.tv(granted ? desc : "Belum aktif — " + desc, 13, false, Design.INK2));
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        Button go = a.btn(granted ? "Diizinkan" : "Atur");
        go.setTextSize(13f);
        go.setContentDescription(title + (granted ? ", sudah diizinkan" : ", belum diizinkan") + ", ketuk untuk mengatur");
        go.setOnClickListener(open);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = a.dp(10);
        go.setLayoutParams(lp);
        row.addView(go);
        return row;
    }

    /**
     * With no callback, saving rebuilds the settings tab.
     */
    static void profileDialog(MainActivity a) {
        profileDialog(a, null);
    }

    // Draf nama yang disimpan saat Activity dibuat ulang karena perubahan konfigurasi.
    static String profileDraft;

    /**
     * With afterSave, the draft fills the field only when no name is saved yet. The dismiss
     * listener then runs afterSave whether the user saved or cancelled.
     */
    static void profileDialog(MainActivity a, Runnable afterSave) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(20), a.dp(8), a.dp(20), a.dp(8));
        String saved = Store.p(a).getString("name", "");
        if (afterSave != null && saved.isEmpty() && profileDraft != null) saved = profileDraft;
        EditText name = a.field("Nama kamu", saved, InputType.TYPE_CLASS_TEXT);
        name.setSingleLine(true);
        a.formLabel(box, "Nama");
        a.formControl(box, name);
        a.dialogBuilder()
                .setBottomSheet(true)
                .setTitle("Data Diri").setView(box).setNegativeButton("Batal", null)
                .setPositiveButton("Simpan", (d, w) -> {
                    // The name is trimmed before storing; an all-space entry saves as empty.
                    Store.p(a).edit().putString("name", name.getText().toString().trim()).apply();
                    Toast.makeText(a, "Nama tersimpan", Toast.LENGTH_SHORT).show();
                    if (afterSave == null) a.showTab("pengaturan", false);
                })
                // Bila Activity sedang dibuat ulang, simpan draf nama; lalu
                // lanjutkan alur pemanggil.
                .setOnDismissListener(d -> {
                    if (afterSave == null) return;
                    // isChangingConfigurations is true only during recreation, so a normal close
                    // clears the draft.
                    if (a.isChangingConfigurations()) profileDraft = name.getText().toString();
                    else profileDraft = null;
                    afterSave.run();
                }).show();
    }

    // Listener Spinner ringkas: hanya meneruskan posisi yang dipilih.
    static AdapterView.OnItemSelectedListener simplePick(IntConsumer pick) {
        return new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { pick.accept(pos); }
            public void onNothingSelected(AdapterView<?> p) {}
        };
    }

    // Pencarian kota + tombol lokasi otomatis. Memilih kota juga mengganti zona waktu ke zona kota itu.
    static void cityPicker(MainActivity a, Runnable afterChoice) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(20), a.dp(8), a.dp(20), a.dp(8));
        EditText search = a.field("Cari nama kota, contoh: Jakarta", "", InputType.TYPE_CLASS_TEXT);
        search.setSingleLine(true);
        a.formControl(box, search, 0);
        Button auto = a.btn("Pakai lokasi otomatis (deteksi kota sendiri)");
        a.formControl(box, auto, 10);
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sc = new ScrollView(a); sc.addView(list);
        sc.setLayoutParams(new LinearLayout.LayoutParams(-1, a.dp(360)));
        a.formControl(box, sc, 10);
        // The dialog is created but not shown yet, so the row and button handlers defined below
        // can dismiss it.
        AlertDialog dlg = a.dialogBuilder()
                .setBottomSheet(true)
                .setTitle("Pilih Kota").setView(box).setNegativeButton("Batal", null).create();
        // Clears and refills the list from Cities.search on the current query. It runs once at
        // start and again after every text change.
        Runnable fill = () -> {
            list.removeAllViews();
            for (Cities.City c : Cities.search(search.getText().toString())) {
                LinearLayout row = a.hrow();
                row.setPadding(a.dp(4), a.dp(12), a.dp(4), a.dp(12));
                row.addView(a.icon("pin", 20, Design.PRIMARY));
                LinearLayout info = new LinearLayout(a);
                info.setOrientation(LinearLayout.VERTICAL);
                info.setPadding(a.dp(10), 0, 0, 0);
                info.addView(a.tv(c.name, 15, true, Design.INK));
                info.addView(a.tv(c.province, 13, false, Design.INK2));
                row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                // The current city is found by comparing "name, province" with Prayer.locLabel, so
                // the match depends on both labels using that exact format.
                boolean current = (c.name + ", " + c.province).equals(Prayer.locLabel(a));
                row.setSelected(current);
                row.setContentDescription(c.name + ", " + c.province
                        + (current ? ", kota saat ini" : "") + ", ketuk untuk memilih");
                row.setOnClickListener(v -> {
                    // Switches to manual mode and stores the city's own time-zone offset in place
                    // of the device-derived one. It then saves coordinates and label, reschedules
                    // prayers, closes the dialog and runs the callback.
                    Store.p(a).edit().putString("locMode", "manual")
                            .putString("locCity", c.name).putInt("locTz", c.tz).apply();
                    Prayer.saveLocation(a, c.lat, c.lng, c.name + ", " + c.province);
                    Prayer.scheduleAll(a);
                    Toast.makeText(a, "Lokasi: " + c.name + ", " + c.province, Toast.LENGTH_SHORT).show();
                    dlg.dismiss(); if (afterChoice != null) afterChoice.run();
                });
                LinearLayout cell = new LinearLayout(a);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.addView(row); cell.addView(a.divider()); list.addView(cell);
            }
            // With no matches, a single hint replaces the list.
            if (list.getChildCount() == 0) list.addView(a.tv("Kota tidak ditemukan. Coba nama lain.", 14, false, Design.INK2));
        };
        fill.run();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each edit reruns the full search and rebuilds every row.
            public void afterTextChanged(Editable s) { fill.run(); }
        });
        auto.setOnClickListener(v -> {
            // Auto mode is stored first; the permission request is asynchronous, so the location
            // update and toast use whatever access exists now.
            Store.p(a).edit().putString("locMode", "auto").apply();
            if (a.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                a.requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
            }
            Prayer.updateLocation(a);
            Prayer.scheduleAll(a);
            Toast.makeText(a, "Lokasi otomatis: " + Prayer.locLabel(a), Toast.LENGTH_LONG).show();
            dlg.dismiss(); if (afterChoice != null) afterChoice.run();
        });
        dlg.show();
    }

}
