/*
 * Keeps the app's routines, completion and missed history, prayer check-ins, one-off and repeating
 * events, and notes as pipe-separated text rows, with per-day flags and other settings in a
 * private SharedPreferences file. Every public change method synchronizes on one shared monitor
 * and then runs a private "Locked" helper. Each helper re-reads the whole table, changes it in
 * memory and writes every row back, so concurrent calls through these methods cannot interleave. A
 * routine's completion is recorded twice, as a history row and as a "done_<date>_<id>" boolean.
 * The history methods update both together, and a guard list stops a deleted day from being logged
 * as missed again. Readers skip malformed rows without reporting them.
 */
package id.talnofen;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Penyimpanan rutinitas, histori, salat, acara, dan catatan. */
public class Store {
    /**
     * All flags, tone URIs, deletion guards, the global interval and the migration marker live in
     * this one private preferences file named "talnofen".
     */
    public static SharedPreferences p(Context c) {
        return c.getSharedPreferences("talnofen", Context.MODE_PRIVATE);
    }

    /**
     * Produces the current calendar date in the device's default time zone, in the same yyyy-MM-dd
     * form used for every stored date key.
     */
    public static String today() { return dateStr(System.currentTimeMillis()); }

    public static String dateStr(long millis) {
        // Locale.US keeps the digits ASCII, and the zero-padded yyyy-MM-dd pattern makes string
        // order match calendar order. The cutoff check, the event sort and the eventOnDate start
        // check compare dates as strings and depend on this. A new formatter is built on each call
        // because SimpleDateFormat instances are not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    // ---------- Rutinitas ----------

    /** Format simpan: id|judul|instruksi|tipe|jam|menit|foto|ketat|hari(bitmask 127)|nada(-1=umum)|ulangiMin|ulangiMaksMin */
    static String clean(String value) {
        // A pipe would add a column and a newline would add a row, so both are replaced before a
        // value is stored. For example, "Baca|Quran\n" becomes "Baca/Quran". Null becomes the
        // empty string. Trimming happens last, so a trailing newline that became a space is
        // removed too.
        return value == null ? "" : value.replace("|", "/").replace("\n", " ").trim();
    }

    public static List<Routine> routines(Context c) {
        List<Routine> items = new ArrayList<>();
        String raw = Db.blob(c, "routines_v2");
        if (!raw.isEmpty()) {
            for (String part : raw.split("\n")) {
                // The limit of -1 keeps trailing empty columns, so a row whose last fields are
                // blank still has its full column count.
                String[] p = part.split("\\|", -1);
                // A row needs at least id, title, description, type, hour and minute. Shorter rows
                // are dropped.
                if (p.length < 6) continue;
                try {
                    // Older rows have fewer columns, and each missing column gets a default. A
                    // nine-column row, for example, gets sound -1, the global interval as
                    // repeatMin and 180 as repeatMaxMin.
                    int photo = p.length >= 7 ? Integer.parseInt(p[6]) : -1;
                    int strict = p.length >= 8 ? Integer.parseInt(p[7]) : -1;
                    int days = p.length >= 9 ? Integer.parseInt(p[8]) : 127;
                    int sound = p.length >= 10 ? Integer.parseInt(p[9]) : -1;
                    int repeatMin = p.length >= 11 ? Integer.parseInt(p[10]) : interval(c);
                    int repeatMaxMin = p.length >= 12 ? Integer.parseInt(p[11]) : 180;
                    // The stored types "weight" and "exercise" are read back as "other". The next
                    // saveAll writes them out that way.
                    String type = "weight".equals(p[3]) || "exercise".equals(p[3]) ? "other" : p[3];
                    Routine r = new Routine(p[0], p[1], p[2], type,
                            Integer.parseInt(p[4]), Integer.parseInt(p[5]), photo, strict, days, sound);
                    // repeatMin is kept within 1..240, and repeatMaxMin within repeatMin..1440. A
                    // stored pair of 300 and 100 therefore becomes 240 and 240, and a stored 0
                    // becomes 1.
                    r.repeatMin = Math.max(1, Math.min(240, repeatMin));
                    r.repeatMaxMin = Math.max(r.repeatMin, Math.min(1440, repeatMaxMin));
                    // Any non-numeric value in the integer columns throws before this line, and
                    // the catch below drops the whole row.
                    items.add(r);
                } catch (Exception ignored) {}
            }
        }
        // Sorts by hour, then minute. Collections.sort is stable, so routines at the same time
        // keep their stored order.
        Collections.sort(items, (a, b) -> a.hour != b.hour ? a.hour - b.hour : a.minute - b.minute);
        return items;
    }

    /**
     * Gabungkan baris baru dengan data tambahan dari baris yang sudah tersimpan:
     * baris yang kolom terakhirnya terisi dipertahankan apa adanya, sedangkan
     * nilai kolom kedua terakhir ditempelkan ke baris baru dengan id yang sama.
     */
    static List<String> preserveLines(String key, List<String> existingLines, List<String> updatedItemLines) {
        // Maps an item id to the second-to-last value of its stored row. putIfAbsent keeps the
        // first stored row when an id occurs more than once. Stored rows whose last value is
        // non-null go into standaloneRows and are written back unchanged after the new rows.
        Map<String, String> extraByItem = new HashMap<>();
        List<String> standaloneRows = new ArrayList<>();
        for (String line : existingLines) {
            Object[] existing = Db.parseRow(key, line);
            if (existing[existing.length - 1] != null) {
                standaloneRows.add(line);
                continue;
            }
            Object extraValue = existing[existing.length - 2];
            if (extraValue != null && existing[0] != null)
                extraByItem.putIfAbsent(existing[0].toString(), extraValue.toString());
        }
        // With nothing to merge, the caller's list is returned as is instead of a copy.
        if (extraByItem.isEmpty() && standaloneRows.isEmpty()) return updatedItemLines;
        List<String> merged = new ArrayList<>(updatedItemLines.size() + standaloneRows.size());
        for (String updated : updatedItemLines) {
            // The id is the text before the first pipe. A matching extra value is added as one
            // more column. routines(), events() and notes() read only their fixed leading columns,
            // so that column does not change parsing.
            String extra = extraByItem.get(updated.split("\\|", -1)[0]);
            merged.add(extra == null ? updated : updated + "|" + extra);
        }
        merged.addAll(standaloneRows);
        return merged;
    }

    static List<String> existingLines(Context c, String key) {
        String raw = Db.blob(c, key);
        // Gives an empty list for an empty table. A trailing newline in the stored text yields a
        // trailing empty line, because of the -1 limit. Arrays.asList returns a fixed-size list,
        // which is enough because callers only iterate it.
        return raw.isEmpty() ? new ArrayList<>() : Arrays.asList(raw.split("\n", -1));
    }

    static void saveAll(Context c, List<Routine> items) {
        List<String> updated = new ArrayList<>();
        for (Routine r : items) {
            // The column order must match the indexes read in routines(). Title and description
            // pass through clean() so they cannot add columns or rows.
            updated.add(r.id + "|" + clean(r.title) + "|" + clean(r.desc) + "|" + r.type
                    + "|" + r.hour + "|" + r.minute
                    + "|" + r.photo + "|" + r.strict
                    + "|" + r.days + "|" + r.sound
                    + "|" + r.repeatMin + "|" + r.repeatMaxMin);
        }
        // The rows being replaced are read before the write, so preserveLines can carry their
        // extra values into the new rows.
        Db.writeLines(c, "routines_v2",
                preserveLines("routines", existingLines(c, "routines_v2"), updated));
    }

    static String uniqueId(String prefix, Collection<String> existing) {
        // Starts from the current time in milliseconds and counts up until the candidate is
        // unused. If "r" plus that number is taken, it tries plus one, then plus two, and so on.
        // The result is unique only against the given collection.
        long number = System.currentTimeMillis();
        while (existing.contains(prefix + number)) number++;
        return prefix + number;
    }

    public static Routine addRoutine(Context c, String title, String desc, String type, int hour, int minute,
                                     int photo, int strict, int days) {
        // Reads, appends and saves while holding the shared monitor, so a parallel add cannot save
        // a list that lacks this routine.
        synchronized (Db.LOCK) { return addRoutineLocked(c, title, desc, type, hour, minute, photo, strict, days); }
    }

    private static Routine addRoutineLocked(Context c, String title, String desc, String type, int hour, int minute,
                                            int photo, int strict, int days) {
        List<Routine> items = routines(c);
        Set<String> existing = new HashSet<>();
        for (Routine r : items) existing.add(r.id);
        // The nine-argument constructor sets sound to -1, and the field initializers give
        // repeatMin 10 and repeatMaxMin 180. Title and description are cleaned here as well as in
        // saveAll.
        Routine r = new Routine(uniqueId("r", existing), clean(title), clean(desc), type, hour, minute,
                photo, strict, days);
        items.add(r);
        saveAll(c, items);
        return r;
    }

    public static void updateRoutine(Context c, Routine updated) {
        synchronized (Db.LOCK) { updateRoutineLocked(c, updated); }
    }

    private static void updateRoutineLocked(Context c, Routine updated) {
        List<Routine> items = routines(c);
        for (int i = 0; i < items.size(); i++) {
            // Only the first routine with the same id is replaced. If no id matches, the list is
            // still rewritten but gains nothing.
            if (items.get(i).id.equals(updated.id)) { items.set(i, updated); break; }
        }
        saveAll(c, items);
    }

    public static void deleteRoutine(Context c, String id) {
        synchronized (Db.LOCK) { deleteRoutineLocked(c, id); }
    }

    private static void deleteRoutineLocked(Context c, String id) {
        List<Routine> items = routines(c);
        // The loop runs backwards so that removing an element does not shift indexes it has yet to
        // visit. Every routine with that id is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).id.equals(id)) items.remove(i);
        }
        saveAll(c, items);
        // The custom tone URI is read before its preference keys are removed, because it cannot be
        // looked up afterwards.
        String oldUri = p(c).getString("routineToneUri_" + id, "");
        p(c).edit()
                .remove("routineToneUri_" + id)
                .remove("routineToneName_" + id)
                .apply();
        Scheduler.releaseTonePermissionIfUnused(c, oldUri);
    }

    /**
     * Migrasi satu kali: tulis ulang semua rutinitas dalam format terbaru
     * dan hapus setelan "strictMode" lama.
     */
    public static void migrateLegacy(Context c) {
        synchronized (Db.LOCK) { migrateLegacyLocked(c); }
    }

    private static void migrateLegacyLocked(Context c) {
        SharedPreferences prefs = p(c);
        // The marker stops the rewrite from running again. It is set only after saveAll has
        // written the routines.
        if (prefs.getBoolean("legacyPhotoStrictRemoved", false)) return;
        // Reading and then saving all routines writes every parsed row in the full twelve-column
        // form, with defaults filled in and the old types mapped.
        saveAll(c, routines(c));
        prefs.edit()
                .remove("strictMode")
                .putBoolean("legacyPhotoStrictRemoved", true)
                .apply();
    }

    /** Label nada untuk ditampilkan di layar. */
    public static String soundLabel(Context c, Routine r) {
        // Sound -1, or a null routine, means the routine follows the general setting. Values 0 to
        // 3 index the fixed names below, and 4 marks a routine-specific tone.
        if (r == null || r.sound < 0) return "Ikut umum";
        if (r.sound == 4) {
            String uri = p(c).getString("routineToneUri_" + r.id, "");
            // A saved URI takes precedence over a stored file name. Either name is cut to its
            // first 40 characters plus an ellipsis, so a 45-character name shows 40 characters and
            // "…".
            if (Tones.isSavedUri(uri)) {
                String name = Tones.displayNameForUri(c, uri, "");
                if (name.isEmpty()) return "Nada tersimpan";
                if (name.length() > 40) name = name.substring(0, 40) + "…";
                return "Nada: " + name;
            }
            String fileName = p(c).getString("routineToneName_" + r.id, "");
            if (fileName.isEmpty()) return "File sendiri";
            if (fileName.length() > 40) fileName = fileName.substring(0, 40) + "…";
            return "File: " + fileName;
        }
        String[] names = {"Alarm HP", "Notifikasi", "Nada dering", "Senyap (getar)"};
        return names[r.sound];
    }

    /**
     * Re-parses the whole routine table on each call. A null id returns null without reading
     * anything.
     */
    public static Routine byId(Context c, String id) {
        if (id == null) return null;
        for (Routine r : routines(c)) if (r.id.equals(id)) return r;
        return null;
    }

    public static String timeStr(Routine r) {
        // Zero-padded, with a dot between hour and minute: hour 7 and minute 5 give "07.05".
        return String.format(Locale.US, "%02d.%02d", r.hour, r.minute);
    }

    // ---------- Selesai ----------

    public static boolean doneToday(Context c, String routineId) {
        // The flag key is "done_" plus the yyyy-MM-dd date, an underscore and the routine id.
        // Nothing here consults the history rows.
        return doneOn(c, today(), routineId);
    }

    public static boolean doneOn(Context c, String date, String routineId) {
        return p(c).getBoolean("done_" + date + "_" + routineId, false);
    }

    public static void completeAt(Context c, String routineId, String mode, String detail, long millis) {
        // The completion time also decides which date the entry belongs to.
        completeAt(c, routineId, mode, detail, millis, millis);
    }

    /** millis = waktu selesai; recordedAtMillis menentukan tanggal entri (bila > 0). */
    public static void completeAt(Context c, String routineId, String mode, String detail, long millis,
                                  long recordedAtMillis) {
        // The shared monitor is reentrant, so the call from updateCompletionTimeLocked, which
        // already holds it, still gets through.
        synchronized (Db.LOCK) { completeAtLocked(c, routineId, mode, detail, millis, recordedAtMillis); }
    }

    private static void completeAtLocked(Context c, String routineId, String mode, String detail, long millis,
                                         long recordedAtMillis) {
        long now = System.currentTimeMillis();
        // Waktu tidak valid atau di masa depan diganti dengan waktu sekarang.
        if (millis <= 0L || millis > now + 60_000L) millis = now;
        // The entry date comes from recordedAtMillis when that is positive, and otherwise from the
        // completion time after the correction above. This lets a completion made after midnight
        // be filed under the previous day when the caller passes a time from that day.
        String date = dateStr(recordedAtMillis > 0 ? recordedAtMillis : millis);
        Routine r = byId(c, routineId);
        // If the routine no longer exists, its id stands in for the title.
        String title = r != null ? r.title : routineId;
        // Satu kegiatan dalam satu hari cukup satu entri: entri "terlewat" atau
        // "selesai" hari yang sama diganti dengan entri baru.
        List<String> rows = new ArrayList<>();
        String previous = Db.blob(c, "history");
        if (!previous.isEmpty()) {
            for (String line : previous.split("\n")) {
                String[] p = line.split("\\|", -1);
                // Both checks use the entry date, not today's date. Rows with fewer than seven
                // columns have no status and are always kept.
                boolean missed = p.length >= 7 && p[0].equals(date) && p[1].equals(routineId)
                        && p[6].equals("terlewat");
                boolean alreadyDone = p.length >= 7 && p[0].equals(date) && p[1].equals(routineId)
                        && p[6].equals("selesai");
                if (!missed && !alreadyDone) rows.add(line);
            }
        }
        // History row layout: date|routineId|millis|mode|detail|title|status. The detail and the
        // title are cleaned. A null mode is written as an empty column.
        rows.add(date + "|" + routineId + "|" + millis + "|" + (mode == null ? "" : mode)
                + "|" + clean(detail) + "|" + clean(title) + "|selesai");
        // The history is written first, and then the flag is set for the same entry date. commit()
        // writes synchronously, so the flag is saved before the method returns.
        Db.writeLines(c, "history", rows);
        // Tandai selesai untuk tanggal entri, bukan selalu hari ini.
        p(c).edit().putBoolean("done_" + date + "_" + routineId, true).commit();
    }

    /** Catat bahwa waktu rutinitas lewat tanpa ditunaikan. */
    public static void recordMissed(Context c, String routineId, long millis) {
        synchronized (Db.LOCK) { recordMissedLocked(c, routineId, millis); }
    }

    private static void recordMissedLocked(Context c, String routineId, long millis) {
        String date = dateStr(millis);
        // This checks the date of the given time, so a routine finished on that day is never
        // marked as missed.
        if (doneOn(c, date, routineId)) return; // sudah dikerjakan
        // Days the user deleted by hand stay empty, even after their history rows are gone.
        if (historyDeleted(c).contains(date + "|" + routineId)) return;
        // Satu entri per hari: jangan catat bila sudah ada entri "terlewat"
        // atau "selesai" untuk hari itu.
        String previous = Db.blob(c, "history");
        if (!previous.isEmpty()) {
            for (String line : previous.split("\n")) {
                String[] p = line.split("\\|", -1);
                // Any existing "terlewat" or "selesai" row for that day and routine ends the
                // method, which keeps at most one status row per day.
                if (p.length >= 7 && p[0].equals(date) && p[1].equals(routineId)
                        && (p[6].equals("terlewat") || p[6].equals("selesai"))) return;
            }
        }
        Routine r = byId(c, routineId);
        String title = r != null ? r.title : routineId;
        String time = r != null ? String.format(Locale.US, "%02d.%02d", r.hour, r.minute) : "";
        // This is appended instead of rewriting the table, because nothing is replaced. The mode
        // column is left empty. When the routine exists, the detail names the scheduled time, for
        // example "Tidak dikerjakan (jadwal 07.05)". The time passed in is stored as given, with
        // no future-time correction.
        Db.appendLine(c, "history", date + "|" + routineId + "|" + millis + "||"
                + clean("Tidak dikerjakan" + (time.isEmpty() ? "" : " (jadwal " + time + ")"))
                + "|" + clean(title) + "|terlewat");
    }

    /** Semua entri histori, terbaru dulu. */
    public static List<String[]> history(Context c) {
        // Keeps rows with at least date, id and time. Sorting is by the time column, newest first,
        // and a row whose time cannot be parsed counts as 0 and goes last.
        List<String[]> rows = new ArrayList<>();
        String raw = Db.blob(c, "history");
        if (!raw.isEmpty()) {
            for (String line : raw.split("\n")) {
                String[] p = line.split("\\|", -1);
                if (p.length >= 3) rows.add(p);
            }
        }
        Collections.sort(rows, (a, b) -> Long.compare(millisOf(b), millisOf(a)));
        return rows;
    }

    static long millisOf(String[] p) {
        // A short row or a non-numeric time gives 0 instead of throwing.
        try { return p.length >= 3 ? Long.parseLong(p[2]) : 0; } catch (Exception e) { return 0; }
    }

    /** Koreksi waktu hari ini tanpa membuat entri penyelesaian baru atau ganda. */
    public static void updateCompletionTime(Context c, String routineId, long millis) {
        synchronized (Db.LOCK) { updateCompletionTimeLocked(c, routineId, millis); }
    }

    private static void updateCompletionTimeLocked(Context c, String routineId, long millis) {
        String date = null, mode = "", detail = "";
        // history() is sorted newest first, so this finds the latest "selesai" row for this
        // routine dated today. Its mode and detail are carried over to the corrected entry.
        for (String[] p : history(c)) {
            if (p.length < 7 || !p[1].equals(routineId) || !p[6].equals("selesai")) continue;
            if (!p[0].equals(today())) continue;
            date = p[0];
            mode = p[3];
            detail = p[4];
            break;
        }
        if (date != null) {
            // Clears today's flag; completeAt sets it again for today's corrected entry.
            p(c).edit().remove("done_" + date + "_" + routineId).apply();
        }
        // A completion found today stays filed under today, even when the corrected time falls on
        // another day, so completeAt replaces today's row instead of adding one. If no completion
        // was found today, this still records a fresh completion with an empty mode and detail,
        // filed under the date of its time.
        completeAt(c, routineId, mode, detail, millis, date != null ? System.currentTimeMillis() : millis);
    }

    public static void removeCompletion(Context c, String routineId) {
        synchronized (Db.LOCK) { removeCompletionLocked(c, routineId); }
    }

    private static void removeCompletionLocked(Context c, String routineId) {
        List<String> rows = new ArrayList<>();
        String previous = Db.blob(c, "history");
        if (!previous.isEmpty()) {
            for (String line : previous.split("\n")) {
                String[] p = line.split("\\|", -1);
                // Removes only today's "selesai" rows for this routine. "terlewat" rows and other
                // days are left alone.
                boolean today = p.length >= 7 && p[0].equals(today())
                        && p[1].equals(routineId) && p[6].equals("selesai");
                if (!today) rows.add(line);
            }
        }
        Db.writeLines(c, "history", rows);
        // The flag for today is removed with a synchronous commit after the rows are written.
        p(c).edit().remove("done_" + today() + "_" + routineId).commit();
    }

    /**
     * Entri yang dihapus manual dicatat (tanggal|id) supaya recordMissed tidak
     * mencatat kembali "terlewat" untuk hari yang sama. Catatan yang lebih tua
     * dari tujuh hari dibuang saat ditulis ulang.
     */
    static Set<String> historyDeleted(Context c) {
        // Guards are stored as "date|routineId" strings joined by newlines under
        // "history_deleted". Empty segments are skipped.
        Set<String> result = new HashSet<>();
        String raw = p(c).getString("history_deleted", "");
        if (raw.isEmpty()) return result;
        for (String key : raw.split("\n")) if (!key.isEmpty()) result.add(key);
        return result;
    }

    static Set<String> prunedHistoryDeleted(Context c) {
        // The cutoff is seven days of milliseconds before now. A guard is kept when its first ten
        // characters, the date, sort at or after the cutoff string. A guard dated eight days ago
        // is dropped, one dated seven days ago is kept, and any key of ten characters or fewer is
        // dropped.
        String cutoff = dateStr(System.currentTimeMillis() - 7 * 86_400_000L);
        Set<String> result = new HashSet<>();
        for (String key : historyDeleted(c)) {
            if (key.length() > 10 && key.substring(0, 10).compareTo(cutoff) >= 0) result.add(key);
        }
        return result;
    }

    static void markHistoryDeleted(Context c, SharedPreferences.Editor editor, String date, String routineId) {
        // Old guards are pruned only when a new set is written, here or in clearHistory.
        // historyDeleted() itself returns every stored key.
        Set<String> deleted = prunedHistoryDeleted(c);
        deleted.add(date + "|" + routineId);
        // Only stages the change in the caller's editor. It takes effect when the caller commits
        // or applies.
        editor.putString("history_deleted", String.join("\n", deleted));
    }

    /** Hapus satu entri histori; tanda selesai hari itu ikut dihapus bila tak ada entri selesai lain. */
    public static void deleteHistoryEntry(Context c, String date, String routineId, String millis, String status) {
        synchronized (Db.LOCK) { deleteHistoryEntryLocked(c, date, routineId, millis, status); }
    }

    private static void deleteHistoryEntryLocked(Context c, String date, String routineId, String millis, String status) {
        List<String> rows = new ArrayList<>();
        boolean deleted = false;
        boolean dayHasDone = false;
        String raw = Db.blob(c, "history");
        if (!raw.isEmpty()) {
            for (String line : raw.split("\n")) {
                // The row that is removed must match the date, the routine id and the stored time
                // string exactly. The status is compared only when the row has seven or more
                // columns, so a shorter row matches whatever status is passed.
                String[] p = line.split("\\|", -1);
                // Hanya baris pertama yang cocok yang dihapus.
                boolean target = !deleted && p.length >= 3 && p[0].equals(date)
                        && p[1].equals(routineId) && p[2].equals(millis)
                        && (p.length < 7 || p[6].equals(status));
                // The deleted flag stops later identical rows from matching, so one call removes
                // one row.
                if (target) { deleted = true; continue; }
                // Rows on either side of the deleted one are checked. A second "selesai" row for
                // the same day keeps the day marked done.
                if (p.length >= 7 && p[0].equals(date) && p[1].equals(routineId)
                        && p[6].equals("selesai")) dayHasDone = true;
                rows.add(line);
            }
        }
        // Tidak ada baris yang cocok: jangan ubah apa pun.
        if (!deleted) return;
        Db.writeLines(c, "history", rows);
        SharedPreferences.Editor editor = p(c).edit();
        // If another completion for that day remains, the done flag stays.
        if (!dayHasDone) editor.remove("done_" + date + "_" + routineId);
        // A guard is added for every deletion, whether the row was a completion or a missed entry.
        // recordMissed then skips that day for this routine.
        markHistoryDeleted(c, editor, date, routineId);
        // Removing the flag and adding the guard go through one editor and one synchronous commit,
        // so both are saved together.
        editor.commit();
    }

    public static void clearHistory(Context c) {
        synchronized (Db.LOCK) { clearHistoryLocked(c); }
    }

    private static void clearHistoryLocked(Context c) {
        // Routine history and prayer history are cleared in one call. Routines, events and notes
        // are not touched.
        Db.clearTables(c, "history", "prayer_history");
        SharedPreferences.Editor editor = p(c).edit();
        // Loops over a snapshot of all preference keys and removes every done flag, for all dates.
        for (String key : p(c).getAll().keySet()) if (key.startsWith("done_")) editor.remove(key);
        // Catatan penghapusan tetap dipertahankan agar "terlewat" tidak
        // tercatat kembali. Semua rutinitas ditandai untuk empat hari
        // terakhir, bukan hanya hari ini.
        Set<String> guards = prunedHistoryDeleted(c);
        // Calendar.getInstance() uses the default time zone, the same one dateStr formats with, so
        // each step back lands on the previous calendar date.
        Calendar cal = Calendar.getInstance();
        // Four passes, from today back three days, add a guard for every current routine on each
        // of those dates. recordMissed therefore cannot refill those recent days right after the
        // history is cleared. The routines are re-parsed on each pass.
        for (int back = 0; back <= 3; back++) {
            String date = dateStr(cal.getTimeInMillis());
            for (Routine routine : routines(c))
                guards.add(date + "|" + routine.id);
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        editor.putString("history_deleted", String.join("\n", guards));
        editor.commit();
    }

    // ---------- Hari & ulang ----------

    public static boolean scheduledOn(Routine r, Calendar cal) {
        // Calendar numbers Sunday 1 through Saturday 7. Adding 5 modulo 7 maps Monday 2 to 0,
        // Saturday 7 to 5 and Sunday 1 to 6. Bit n of days is then that weekday.
        int dow = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 = Senin … 6 = Minggu
        return (r.days & (1 << dow)) != 0;
    }

    public static String daysLabel(Routine r) {
        // With all seven bits set the label is the every-day text. Otherwise the short names are
        // listed Monday first: days 5, bits 0 and 2, gives "Sen, Rab".
        if (r.days == 127) return "Setiap hari";
        String[] names = {"Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min"};
        List<String> on = new ArrayList<>();
        for (int i = 0; i < 7; i++) if ((r.days & (1 << i)) != 0) on.add(names[i]);
        return String.join(", ", on);
    }

    // ---------- Salat ----------

    public static void recordPrayer(Context c, String prayer, String mode) {
        // Records the check with the current time.
        recordPrayerAt(c, prayer, mode, System.currentTimeMillis());
    }

    /** Catat salat pada waktu tertentu; tanggal entri diambil dari waktu itu. */
    public static void recordPrayerAt(Context c, String prayer, String mode, long checkedAt) {
        synchronized (Db.LOCK) { recordPrayerAtLocked(c, prayer, mode, checkedAt); }
    }

    private static void recordPrayerAtLocked(Context c, String prayer, String mode, long checkedAt) {
        long now = System.currentTimeMillis();
        // Same correction as for completions: a non-positive time, or one more than a minute
        // ahead, becomes now. The entry date comes from the corrected time.
        if (checkedAt <= 0L || checkedAt > now + 60_000L) checkedAt = now;
        String date = dateStr(checkedAt);
        List<String> rows = new ArrayList<>();
        String raw = Db.blob(c, "prayer_history");
        if (!raw.isEmpty()) {
            for (String line : raw.split("\n")) {
                String[] p = line.split("\\|", -1);
                // An older row with the same date, prayer and mode is dropped and a fresh one is
                // added below. Each mode therefore keeps at most one row per prayer per day, and
                // the stored time is the latest one.
                if (p.length >= 4 && p[0].equals(date) && p[1].equals(prayer)
                        && p[3].equals(mode)) continue; // satu entri per salat dan mode per hari
                rows.add(line);
            }
        }
        // Prayer row layout: date|prayer|millis|mode.
        rows.add(date + "|" + prayer + "|" + checkedAt + "|" + mode);
        Db.writeLines(c, "prayer_history", rows);
    }

    /**
     * Returns the time of the first matching "checkin" row in stored order. If that value cannot
     * be parsed, the scan continues, and 0 means no usable check-in.
     */
    public static long prayerCheckedMillis(Context c, String date, String prayer) {
        String raw = Db.blob(c, "prayer_history");
        if (raw.isEmpty()) return 0L;
        for (String line : raw.split("\n")) {
            String[] p = line.split("\\|", -1);
            if (p.length >= 4 && p[0].equals(date) && p[1].equals(prayer)
                    && p[3].equals("checkin")) {
                try { return Long.parseLong(p[2]); }
                catch (Exception ignored) {}
            }
        }
        return 0L;
    }

    /** Hapus centang salat pada tanggal itu. */
    public static void removePrayerCheckin(Context c, String date, String prayer) {
        synchronized (Db.LOCK) { removePrayerCheckinLocked(c, date, prayer); }
    }

    /**
     * Removes every "checkin" row for that date and prayer. Rows with other modes stay, and the
     * table is rewritten even when nothing matched.
     */
    private static void removePrayerCheckinLocked(Context c, String date, String prayer) {
        List<String> rows = new ArrayList<>();
        String raw = Db.blob(c, "prayer_history");
        if (!raw.isEmpty()) {
            for (String line : raw.split("\n")) {
                String[] p = line.split("\\|", -1);
                if (p.length >= 4 && p[0].equals(date) && p[1].equals(prayer)
                        && p[3].equals("checkin")) continue;
                rows.add(line);
            }
        }
        Db.writeLines(c, "prayer_history", rows);
    }

    /** Untuk tampilan: apakah salat ini sudah pernah dicentang pada tanggal itu? */
    public static boolean prayerChecked(Context c, String date, String prayer) {
        // Only rows whose mode is "checkin" count.
        String raw = Db.blob(c, "prayer_history");
        if (raw.isEmpty()) return false;
        for (String line : raw.split("\n")) {
            String[] p = line.split("\\|", -1);
            if (p.length >= 4 && p[0].equals(date) && p[1].equals(prayer) && p[3].equals("checkin")) return true;
        }
        return false;
    }

    /** Daftar salat yang dicentang, terbaru dulu. */
    public static List<String[]> prayerHistory(Context c) {
        // Keeps only "checkin" rows. The sort is newest first by the time column, and a time that
        // cannot be parsed counts as 0.
        List<String[]> rows = new ArrayList<>();
        String raw = Db.blob(c, "prayer_history");
        if (!raw.isEmpty()) {
            for (String line : raw.split("\n")) {
                String[] p = line.split("\\|", -1);
                if (p.length >= 4 && p[3].equals("checkin")) rows.add(p);
            }
        }
        Collections.sort(rows, (a, b) -> {
            long ma = 0, mb = 0;
            try { ma = Long.parseLong(a[2]); } catch (Exception ignored) {}
            try { mb = Long.parseLong(b[2]); } catch (Exception ignored) {}
            return Long.compare(mb, ma);
        });
        return rows;
    }

    /**
     * Returns the names of the prayers checked on that date. Duplicate rows collapse into one
     * entry.
     */
    public static Set<String> prayerCheckedSet(Context c, String date) {
        Set<String> set = new HashSet<>();
        String raw = Db.blob(c, "prayer_history");
        if (!raw.isEmpty()) {
            for (String line : raw.split("\n")) {
                String[] p = line.split("\\|", -1);
                if (p.length >= 4 && p[0].equals(date) && p[3].equals("checkin")) set.add(p[1]);
            }
        }
        return set;
    }

    /** Hitung hari berturut: setiap harinya semua salat wajib sudah dicentang. */
    public static int prayerStreak(Context c) {
        // Collects "date|prayer" pairs for every check-in so that each day can be tested with a
        // few set lookups.
        Set<String> checked = new HashSet<>();
        String raw = Db.blob(c, "prayer_history");
        if (!raw.isEmpty()) {
            for (String line : raw.split("\n")) {
                String[] p = line.split("\\|", -1);
                if (p.length >= 4 && p[3].equals("checkin")) checked.add(p[0] + "|" + p[1]);
            }
        }
        Predicate<String> allDone = day -> {
            for (String prayer : Prayer.MAIN) {
                if (!checked.contains(day + "|" + prayer)) return false;
            }
            return true;
        };
        int streak = 0;
        Calendar cal = Calendar.getInstance();
        // An unfinished today does not break the streak. If yesterday and the day before are
        // complete and today is partly checked, the result is 2.
        if (!allDone.test(dateStr(cal.getTimeInMillis()))) {
            // Hari ini belum selesai? Jangan putus dulu, cek dari kemarin.
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        while (allDone.test(dateStr(cal.getTimeInMillis()))) {
            streak++;
            cal.add(Calendar.DAY_OF_YEAR, -1);
            // The cap stops the loop, so the result is at most 3651.
            if (streak > 3650) break;
        }
        return streak;
    }

    /** Hari berturut dengan entri selesai dan tanpa entri terlewat. */
    public static int routineStreak(Context c) {
        // A day counts when it has at least one completion and no missed entry. Older rows without
        // a status column count as completions.
        Set<String> done = new HashSet<>();
        Set<String> missed = new HashSet<>();
        for (String[] row : history(c)) {
            if (row.length < 3) continue;
            if (row.length >= 7 && row[6].equals("terlewat")) missed.add(row[0]);
            else if (row.length < 7 || row[6].equals("selesai")) done.add(row[0]);
        }
        Calendar cal = Calendar.getInstance();
        Predicate<String> ok = day -> done.contains(day) && !missed.contains(day);
        // As with prayers, counting starts from yesterday when today does not yet qualify.
        if (!ok.test(dateStr(cal.getTimeInMillis()))) cal.add(Calendar.DAY_OF_YEAR, -1);
        int streak = 0;
        while (ok.test(dateStr(cal.getTimeInMillis()))) {
            streak++;
            cal.add(Calendar.DAY_OF_YEAR, -1);
            if (streak > 3650) break;
        }
        return streak;
    }

    // ---------- Ulang pengingat ----------

    public static int interval(Context c) {
        // Reads the global reminder interval with a default of 10, kept within 1..120. routines()
        // uses it as repeatMin for rows stored before that column existed.
        return Math.max(1, Math.min(120, p(c).getInt("interval", 10)));
    }

    public static int repeatMin(Routine r) {
        // A null routine gets the defaults 10 and 180. Otherwise the stored values are clamped to
        // the same ranges routines() applies.
        return r == null ? 10 : Math.max(1, Math.min(240, r.repeatMin));
    }

    public static int repeatMaxMin(Routine r) {
        return r == null ? 180 : Math.max(repeatMin(r), Math.min(1440, r.repeatMaxMin));
    }

    public static String durationLabel(int minutes) {
        // 45 gives "45 menit", 120 gives "2 jam", and 135 gives "2 jam 15 menit". Negative values
        // take the minutes branch.
        if (minutes < 60) return minutes + " menit";
        int hours = minutes / 60;
        int left = minutes % 60;
        return left == 0 ? hours + " jam" : hours + " jam " + left + " menit";
    }

    // ---------- Acara (1x) dan pengingat berulang ----------

    public static List<Event> events(Context c) {
        List<Event> list = new ArrayList<>();
        String raw = Db.blob(c, "events");
        if (!raw.isEmpty()) {
            for (String line : raw.split("\n")) {
                String[] p = line.split("\\|", -1);
                // An event row needs all eight columns.
                if (p.length < 8) continue;
                try {
                    // Lewati baris dengan tanggal yang tidak valid.
                    String[] parts = p[2].split("-");
                    // The date needs three numeric parts, a month of 1 to 12 and a day that exists
                    // in that month. The year is not range-checked. A NumberFormatException is
                    // caught below and also drops the row.
                    if (parts.length != 3) continue;
                    int year = Integer.parseInt(parts[0]);
                    int month = Integer.parseInt(parts[1]);
                    int day = Integer.parseInt(parts[2]);
                    if (month < 1 || month > 12 || day < 1
                            || day > daysInMonth(year, month)) continue;
                    // Hour is clamped to 0..23, minute to 0..59, the reminder offset to -1..10080
                    // and repeat to 0..2. Out-of-range stored values are corrected instead of
                    // rejected.
                    list.add(new Event(p[0], p[1], p[2],
                            Math.max(0, Math.min(23, Integer.parseInt(p[3]))),
                            Math.max(0, Math.min(59, Integer.parseInt(p[4]))), p[5],
                            Math.max(-1, Math.min(10080, Integer.parseInt(p[6]))),
                            Math.max(0, Math.min(2, Integer.parseInt(p[7])))));
                } catch (Exception ignored) {}
            }
        }
        // Sorts by the date string followed by zero-padded HHmm. With yyyy-MM-dd dates this string
        // order is chronological.
        Collections.sort(list, (a, b) -> (a.date + String.format(Locale.US, "%02d%02d", a.hour, a.minute))
                .compareTo(b.date + String.format(Locale.US, "%02d%02d", b.hour, b.minute)));
        return list;
    }

    static void saveEvents(Context c, List<Event> list) {
        List<String> updated = new ArrayList<>();
        for (Event e : list) {
            // Column order must match events(). Title and notes are cleaned, and the date is
            // written as it is held.
            updated.add(e.id + "|" + clean(e.title) + "|" + e.date + "|" + e.hour + "|" + e.minute
                    + "|" + clean(e.notes) + "|" + e.remindBefore + "|" + e.repeat);
        }
        Db.writeLines(c, "events",
                preserveLines("events", existingLines(c, "events"), updated));
    }

    public static Event addEvent(Context c, String title, String date, int hour, int minute,
                                 String notes, int remindBefore, int repeat) {
        synchronized (Db.LOCK) { return addEventLocked(c, title, date, hour, minute, notes, remindBefore, repeat); }
    }

    private static Event addEventLocked(Context c, String title, String date, int hour, int minute,
                                        String notes, int remindBefore, int repeat) {
        List<Event> list = events(c);
        Set<String> existing = new HashSet<>();
        for (Event e : list) existing.add(e.id);
        // The date is not checked here. events() skips the row on read if the date is invalid.
        Event e = new Event(uniqueId("e", existing), clean(title), date, hour, minute,
                clean(notes), remindBefore, repeat);
        list.add(e);
        saveEvents(c, list);
        return e;
    }

    public static void updateEvent(Context c, Event updated) {
        synchronized (Db.LOCK) { updateEventLocked(c, updated); }
    }

    private static void updateEventLocked(Context c, Event updated) {
        List<Event> list = events(c);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(updated.id)) {
                // The old copy is compared with the new one before it is replaced.
                Event previous = list.get(i);
                // Waktu acara atau pengaturan pengingat berubah: hapus semua
                // tanda "sudah diingatkan" milik acara ini.
                if (!previous.date.equals(updated.date)
                        || previous.hour != updated.hour || previous.minute != updated.minute
                        || previous.remindBefore != updated.remindBefore
                        || previous.repeat != updated.repeat) {
                    // A change to the date, time, reminder offset or repeat removes every
                    // "eventReminded_<id>_" key, so no reminded mark carries over to the new
                    // schedule. A change to the title or notes only keeps them.
                    SharedPreferences.Editor editor = p(c).edit();
                    for (String key : p(c).getAll().keySet()) {
                        if (key.startsWith("eventReminded_" + updated.id + "_"))
                            editor.remove(key);
                    }
                    editor.apply();
                }
                list.set(i, updated);
                break;
            }
        }
        saveEvents(c, list);
    }

    public static void deleteEvent(Context c, String id) {
        synchronized (Db.LOCK) { deleteEventLocked(c, id); }
    }

    private static void deleteEventLocked(Context c, String id) {
        List<Event> list = events(c);
        // The loop runs backwards so that removing an element does not skip the one after it.
        // Every event with that id is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id.equals(id)) list.remove(i);
        }
        saveEvents(c, list);
    }

    public static Event eventById(Context c, String id) {
        if (id == null) return null;
        // Re-parses all events. A null id returns null.
        for (Event e : events(c)) if (e.id.equals(id)) return e;
        return null;
    }

    static int daysInMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        // month is 1-based, while Calendar months are 0-based. The day is set to 1 so the calendar
        // cannot roll into the next month before the maximum is read. February of a leap year
        // gives 29.
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Tanggal kemunculan berikutnya (>= yang diberikan), atau null bila sudah lewat total. */
    public static String nextOccurrence(Event e, String from) {
        // A one-off event returns its own date when it is on or after "from". Otherwise it returns
        // null.
        if (e.repeat == 0) return e.date.compareTo(from) >= 0 ? e.date : null;
        String[] ed = e.date.split("-"), fd = from.split("-");
        int ey = Integer.parseInt(ed[0]), em = Integer.parseInt(ed[1]), edd = Integer.parseInt(ed[2]);
        int fy = Integer.parseInt(fd[0]), fm = Integer.parseInt(fd[1]), fdd = Integer.parseInt(fd[2]);
        if (e.repeat == 2) { // setiap tahun
            // Yearly events look at the later of the start year and the "from" year. The day is
            // clamped, so a day-29 February event falls on the 28th in other years.
            int year = Math.max(fy, ey);
            int day = Math.min(edd, daysInMonth(year, em));
            // If this year's date is already before "from", the occurrence moves to the next year,
            // and the day is clamped again for that year.
            if (year == fy && (fm > em || (fm == em && fdd > day))) {
                year++;
                day = Math.min(edd, daysInMonth(year, em));
            }
            return String.format(Locale.US, "%04d-%02d-%02d", year, em, day);
        }
        // setiap bulan
        int year = fy, month = fm;
        // Monthly events that have not started yet return their first month. That month differs
        // from the "from" month, so the check below does not move it.
        if (fy < ey || (fy == ey && fm < em)) { year = ey; month = em; }
        int day = Math.min(edd, daysInMonth(year, month));
        // If the clamped day has already passed in the "from" month, it moves on one month,
        // wrapping December into January of the next year. For a day-31 event and "from" on 15
        // April, the result is 30 April. From 1 May it is 31 May.
        if (year == fy && month == fm && fdd > day) {
            month++;
            if (month > 12) { month = 1; year++; }
            day = Math.min(edd, daysInMonth(year, month));
        }
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /** Apakah acara berulang ini jatuh pada tanggal tertentu? */
    public static boolean eventOnDate(Event e, String date) {
        if (e.repeat == 0) return e.date.equals(date);
        String[] ed = e.date.split("-"), dd = date.split("-");
        // No occurrence falls before the start date. The string comparison is valid because both
        // dates are yyyy-MM-dd.
        if (date.compareTo(e.date) < 0) return false;
        int day = Integer.parseInt(ed[2]);
        int dy = Integer.parseInt(dd[0]), dm = Integer.parseInt(dd[1]), dday = Integer.parseInt(dd[2]);
        // The event's day is clamped to the target month's length, so a day-31 monthly event falls
        // on the 30th in 30-day months and on the last day of February.
        int lastDay = Math.min(day, daysInMonth(dy, dm));
        // Yearly events also need the same two-digit month text.
        if (e.repeat == 2) return ed[1].equals(dd[1]) && dday == lastDay;
        return dday == lastDay;
    }

    static String enc(String s) {
        // Backslashes are doubled first, so the later escapes stay unambiguous. A pipe becomes
        // backslash-p and a newline becomes backslash-n, so stored notes hold neither separator.
        // For example, a|b\c becomes a\pb\\c.
        return s == null ? "" : s.replace("\\", "\\\\").replace("|", "\\p").replace("\n", "\\n");
    }

    static String dec(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Undoes enc: backslash-n gives a newline, backslash-p gives a pipe, and a backslash
            // followed by any other character gives that character, so a doubled backslash gives
            // one. A lone trailing backslash is copied as is. dec(enc(s)) returns s.
            if (ch == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'p' ? '|' : n);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    // ---------- Catatan ----------

    public static List<Note> notes(Context c) {
        List<Note> list = new ArrayList<>();
        String raw = Db.blob(c, "notes");
        if (!raw.isEmpty()) {
            for (String line : raw.split("\n")) {
                String[] p = line.split("\\|", -1);
                // A note row needs six columns. Title, body and link are unescaped, while the id
                // and the time are read as stored. "1" means pinned.
                if (p.length < 6) continue;
                try {
                    list.add(new Note(p[0], dec(p[1]), dec(p[2]),
                            p[3].equals("1"), Long.parseLong(p[4]), dec(p[5])));
                } catch (Exception ignored) {}
            }
        }
        // Pinned notes come first, and within each group the newest time comes first.
        Collections.sort(list, (a, b) -> a.pin != b.pin ? (a.pin ? -1 : 1)
                : Long.compare(b.millis, a.millis));
        return list;
    }

    static void saveNotes(Context c, List<Note> list) {
        List<String> updated = new ArrayList<>();
        for (Note n : list) {
            // Unlike routines and events, notes are escaped instead of cleaned, so pipes and line
            // breaks in their text survive storage.
            updated.add(n.id + "|" + enc(n.title) + "|" + enc(n.body) + "|"
                    + (n.pin ? "1" : "0") + "|" + n.millis + "|" + enc(n.link));
        }
        Db.writeLines(c, "notes",
                preserveLines("notes", existingLines(c, "notes"), updated));
    }

    /** Tautan disimpan apa adanya (hanya dipangkas spasinya). */
    public static Note addNote(Context c, String title, String body, boolean pin, String link) {
        synchronized (Db.LOCK) {
            List<Note> list = notes(c);
            Set<String> existing = new HashSet<>();
            for (Note n : list) existing.add(n.id);
            // Title and body are trimmed here and escaped only when saved. A null link becomes
            // empty. The time stored is the creation time.
            Note n = new Note(uniqueId("n", existing), title.trim(), body.trim(),
                    pin, System.currentTimeMillis(), link == null ? "" : link.trim());
            list.add(n);
            saveNotes(c, list);
            return n;
        }
    }

    public static void updateNote(Context c, Note updated) {
        synchronized (Db.LOCK) { updateNoteLocked(c, updated); }
    }

    private static void updateNoteLocked(Context c, Note updated) {
        List<Note> list = notes(c);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(updated.id)) {
                // Replaces the first note with that id, keeping whatever time the caller put in
                // it, which decides the sort order. No match leaves the list unchanged, though it
                // is still rewritten.
                list.set(i, updated);
                break;
            }
        }
        saveNotes(c, list);
    }

    public static void deleteNote(Context c, String id) {
        synchronized (Db.LOCK) { deleteNoteLocked(c, id); }
    }

    private static void deleteNoteLocked(Context c, String id) {
        List<Note> list = notes(c);
        for (int i = list.size() - 1; i >= 0; i--) {
            // The loop runs backwards, so every note with that id is removed without skipping
            // elements.
            if (list.get(i).id.equals(id)) list.remove(i);
        }
        saveNotes(c, list);
    }

    /**
     * Field defaults: photo 2, strict 0, all seven days, sound -1, repetition 10 and 180. The
     * six-argument constructor keeps them and does no clamping.
     */
    public static class Routine {
        public String id, title, desc, type;
        public int hour, minute;
        public int photo = 2, strict = 0, days = 127, sound = -1;
        public int repeatMin = 10, repeatMaxMin = 180;

        Routine(String id, String title, String desc, String type, int hour, int minute) {
            this.id = id; this.title = title; this.desc = desc; this.type = type;
            this.hour = hour; this.minute = minute;
        }

        Routine(String id, String title, String desc, String type, int hour, int minute,
                int photo, int strict, int days, int sound) {
            this.id = id; this.title = title; this.desc = desc; this.type = type;
            this.hour = Math.max(0, Math.min(23, hour));
            this.minute = Math.max(0, Math.min(59, minute));
            this.photo = 2; // nilai foto/ketat dari parameter diabaikan
            this.strict = 0;
            // Only the low seven weekday bits are kept. A value of 128 masks to 0 and so becomes
            // every day.
            int d = days & 127;
            this.days = d != 0 ? d : 127; // tanpa hari terpilih berarti setiap hari
            // The sound stays within -1..4, which keeps soundLabel's index within its name array
            // for 0..3.
            this.sound = (sound < -1 || sound > 4) ? -1 : sound;
        }

        Routine(String id, String title, String desc, String type, int hour, int minute,
                int photo, int strict, int days) {
            this(id, title, desc, type, hour, minute, photo, strict, days, -1);
        }
    }

    /**
     * date is yyyy-MM-dd. repeat 0 is once, 2 is yearly, and nextOccurrence and eventOnDate treat
     * any other value as monthly. The constructor stores its values without clamping, unlike
     * events().
     */
    public static class Event {
        public String id, title, date, notes;
        public int hour, minute, remindBefore, repeat;

        Event(String id, String title, String date, int hour, int minute,
              String notes, int remindBefore, int repeat) {
            this.id = id; this.title = title; this.date = date;
            this.hour = hour; this.minute = minute; this.notes = notes;
            this.remindBefore = remindBefore; this.repeat = repeat;
        }
    }

    /**
     * millis is the creation time, set by addNote and changed only by callers of updateNote.
     * Together with pin it decides the display order.
     */
    public static class Note {
        public String id, title, body, link;
        public boolean pin;
        public long millis;

        Note(String id, String title, String body, boolean pin, long millis, String link) {
            this.id = id; this.title = title; this.body = body;
            this.pin = pin; this.millis = millis; this.link = link;
        }
    }
}
