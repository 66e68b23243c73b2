/*
 * Backs up and restores the app's settings and stored lists as one JSON document. Export reads
 * every shared preference and each database blob under Db.LOCK and writes them as typed entries;
 * import parses that document, rejects it outright on structural errors, silently drops or clamps
 * individual values that fail type or range checks, and only then replaces the database and
 * preferences. Import needs a fixed order: validation first, then stopping playback and cancelling
 * alarms for the old data, then the swap under the same lock, then rescheduling and releasing tone
 * permissions. writeTo and readFrom move the text through a content URI.
 */
package id.talnofen;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Backup {
    public static final int REQ_EXPORT = 201, REQ_IMPORT = 202;

    /**
     * Runs entirely under Db.LOCK so the preferences and database blobs are read as one consistent
     * snapshot. Each value becomes an object {"t": type code, "v": value}, with codes s, b, i, l
     * and f; toString(2) pretty-prints with a two-space indent.
     */
    public static String exportJson(Context ctx) throws Exception {
        synchronized (Db.LOCK) {
            JSONObject root = new JSONObject();
            root.put("app", "talnofen");
            root.put("schema", 1);
            root.put("exportedAt", System.currentTimeMillis());
            JSONObject prefs = new JSONObject();
            for (Map.Entry<String, ?> e : Store.p(ctx).getAll().entrySet()) {
                // Db.KEYS entries are skipped here because the loop at the end writes them from
                // Db.blob, so each key appears once and holds the database copy.
                if (java.util.Arrays.asList(Db.KEYS).contains(e.getKey())) continue;
                // These keys hold device or session state and are left out of the backup.
                if (e.getKey().equals("fsiWasGranted")) continue;
                if (e.getKey().equals("profileNameAsked")) continue;
                if (e.getKey().equals("strictMode")) continue;
                if (e.getKey().equals("adhanPlaying")) continue;
                if (e.getKey().equals("adhanPlayingId")) continue;
                if (e.getKey().equals("adhanStartedAt")) continue;
                if (e.getKey().equals("savedToneMigrationOffered")) continue;
                if (e.getKey().equals("locChangedNotice")) continue;
                Object v = e.getValue();
                JSONObject entry = new JSONObject();
                if (v instanceof String) { entry.put("t", "s"); entry.put("v", v); }
                else if (v instanceof Boolean) { entry.put("t", "b"); entry.put("v", v); }
                else if (v instanceof Integer) { entry.put("t", "i"); entry.put("v", v); }
                else if (v instanceof Long) { entry.put("t", "l"); entry.put("v", v); }
                else if (v instanceof Float) { entry.put("t", "f"); entry.put("v", (double) (Float) v); }
                else continue;
                prefs.put(e.getKey(), entry);
            }
            // Every database key is written as a string entry, even when its stored blob is empty.
            for (String key : Db.KEYS) {
                JSONObject entry = new JSONObject();
                entry.put("t", "s"); entry.put("v", Db.blob(ctx, key));
                prefs.put(key, entry);
            }
            root.put("prefs", prefs);
            return root.toString(2);
        }
    }

    /**
     * Every check that can reject the file runs before anything is stopped or written, so a thrown
     * exception leaves the current data untouched. Values that only fail a type or range test are
     * dropped or clamped instead of aborting.
     */
    public static void importJson(Context ctx, String json) throws Exception {
        // The limit counts characters, not bytes; readFrom applies its own byte limit before this.
        if (json == null || json.length() > 5_000_000)
            throw new Exception("File cadangan terlalu besar");
        JSONObject root = new JSONObject(json);
        String app = root.optString("app");
        // Two app markers are accepted; any other value, including a missing one, rejects the
        // file.
        if (!"talnofen".equals(app) && !"daily-routine".equals(app))
            throw new Exception("Bukan file cadangan TalnoFen");
        // A missing schema counts as 1, so only a newer schema number is refused.
        if (root.optInt("schema", 1) > 1)
            throw new Exception("Versi cadangan lebih baru dari aplikasi");
        // getJSONObject throws when "prefs" is missing or not an object, which aborts the import.
        JSONObject prefs = root.getJSONObject("prefs");
        if (prefs.length() > 2000) throw new Exception("Isi cadangan tidak wajar");
        Map<String, Object> values = new java.util.HashMap<>();
        Iterator<String> it = prefs.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Keys are 1 to 80 letters, digits, underscores or hyphens; a single bad key rejects
            // the whole file rather than just that entry.
            if (!key.matches("[A-Za-z0-9_\\-]{1,80}"))
                throw new Exception("Kunci cadangan tidak valid: " + key);
            JSONObject entry = prefs.getJSONObject(key);
            String t = entry.getString("t");
            if (t.equals("s")) {
                String stringValue = entry.getString("v");
                if (stringValue.length() > 2_000_000)
                    throw new Exception("Data cadangan terlalu panjang");
                values.put(key, stringValue);
            } else if (t.equals("b")) values.put(key, entry.getBoolean("v"));
            else if (t.equals("i")) {
                int intValue = entry.getInt("v");
                // The int clamps below force known keys into range instead of rejecting them, e.g.
                // an interval of 0 becomes 1 and 500 becomes 120.
                if (key.equals("interval")) intValue = Math.max(1, Math.min(120, intValue));
                if (key.startsWith("prayer_mode_")) intValue = Math.max(0, Math.min(3, intValue));
                if (key.startsWith("prayer_before_") || key.startsWith("prayer_after_"))
                    intValue = Math.max(0, Math.min(120, intValue));
                // Integer division rounds toward zero to an even number before clamping: 33
                // becomes 32, 51 becomes 50, and 19 becomes 18 and then 20.
                if (key.equals("qFont")) intValue = Math.max(20, Math.min(50, (intValue / 2) * 2));
                if (key.equals("sound")) intValue = Math.max(0, Math.min(4, intValue));
                if (key.equals("locTz")) intValue = Math.max(7, Math.min(9, intValue));
                if (key.equals("qLastSurah")) intValue = Math.max(0, Math.min(114, intValue));
                if (key.equals("qLastAyah")) intValue = Math.max(1, Math.min(286, intValue));
                if (key.equals("qOpenJuz")) intValue = Math.max(0, Math.min(30, intValue));
                if (key.equals("hLastArbain")) intValue = Math.max(0, Math.min(42, intValue));
                values.put(key, intValue);
            } else if (t.equals("l")) values.put(key, entry.getLong("v"));
            else if (t.equals("f")) {
                double doubleValue = entry.getDouble("v");
                // NaN and infinity are rejected before the value is narrowed to float.
                if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue))
                    throw new Exception("Angka cadangan tidak valid");
                values.put(key, (float) doubleValue);
            } else throw new Exception("Tipe cadangan tidak dikenal");
        }
        // Whitelist of exact keys; any key that is neither here nor under one of okPrefixes is
        // dropped below.
        java.util.Set<String> okKeys = new java.util.HashSet<>(java.util.Arrays.asList(
                "prayerOn", "respectSilent", "qLatin", "qTrans", "qTajwid",
                "qiblaDeclination", "legacyPhotoStrictRemoved", "permWarnRemind",
                "interval", "qFont", "sound", "locTz", "qLastSurah", "qLastAyah",
                "qOpenJuz", "hLastArbain",
                "qMode", "qScript", "locMode", "locCity", "customToneUri", "customToneName",
                "savedTones",
                "name", "theme", "prayerMethod", "locLabel", "lat", "lng",
                "qBookmarks", "hBookmarks", "hRead", "dBookmarks",
                "routines_v2", "events", "history", "prayer_history", "notes", "history_deleted",
                "tab", "qSegment", "dailySegment", "historyFilter", "calSelected",
                "qLastDismissed"));
        String[] okPrefixes = {"done_", "eventReminded_", "snooze_until_", "snooze_first_",
                "snooze_count_", "prayer_before_", "prayer_after_", "prayer_mode_",
                "qTajwid_", "routineToneUri_", "routineToneName_"};
        // Each removal loop iterates over a copy of the key set, because removing from the map
        // while iterating its own key set would throw ConcurrentModificationException.
        for (String key : new java.util.ArrayList<>(values.keySet())) {
            if (okKeys.contains(key)) continue;
            boolean okPrefix = false;
            for (String prefix : okPrefixes) if (key.startsWith(prefix)) { okPrefix = true; break; }
            if (!okPrefix) values.remove(key);
        }
        // Only content:// tone URIs are kept; anything else is dropped.
        for (String key : new java.util.ArrayList<>(values.keySet())) {
            if ((key.equals("customToneUri") || key.startsWith("routineToneUri_")) && values.get(key) instanceof String && !((String) values.get(key)).startsWith("content://"))
                values.remove(key);
            else if ((key.equals("customToneUri") || key.startsWith("routineToneUri_")) && values.get(key) instanceof String)
                values.put(key, Tones.normalize((String) values.get(key)));
        }
        // Checks line count, field count and, for routines and events, numeric fields. Missing or
        // non-string values are skipped here and removed later by the type checks.
        validateLines(values.get("routines_v2"), 6, true, 1000);
        validateLines(values.get("events"), 8, true, 1000);
        validateLines(values.get("history"), 3, false, 30000);
        validateLines(values.get("notes"), 6, false, 1000);
        validateLines(values.get("prayer_history"), 4, false, 30000);
        validateLines(values.get("history_deleted"), 2, false, 1000);

        Object routineText = values.get("routines_v2");
        if (routineText instanceof String && !((String) routineText).isEmpty()) {
            for (String line : ((String) routineText).split("\n")) {
                // The -1 limit keeps trailing empty fields, so "a|b|" yields three fields and the
                // count stays accurate.
                String[] field = line.split("\\|", -1);
                int count = field.length;
                try {
                    if (count >= 6) {
                        int hour = Integer.parseInt(field[4]);
                        int minute = Integer.parseInt(field[5]);
                        // Fields 6 to 11 are optional, and shorter lines take the defaults shown;
                        // a six-field line gets repeatMin 10 and repeatMaxMin 180, which passes
                        // the repeatMaxMin-versus-repeatMin test.
                        int photo = field.length >= 7 ? Integer.parseInt(field[6]) : -1;
                        int strict = field.length >= 8 ? Integer.parseInt(field[7]) : -1;
                        int days = field.length >= 9 ? Integer.parseInt(field[8]) : 0b1111111;
                        int sound = field.length >= 10 ? Integer.parseInt(field[9]) : -1;
                        int repeatMin = field.length >= 11 ? Integer.parseInt(field[10]) : 10;
                        int repeatMaxMin = field.length >= 12 ? Integer.parseInt(field[11]) : 180;
                        // repeatMaxMin may not be shorter than repeatMin, e.g. repeatMin 30 with
                        // repeatMaxMin 20 rejects the file.
                        if (hour < 0 || hour > 23 || minute < 0 || minute > 59
                                || photo < -1 || photo > 2 || strict < -1 || strict > 1
                                || days < 0 || days > 127 || sound < -1 || sound > 4
                                || repeatMin < 1 || repeatMin > 240
                                || repeatMaxMin < repeatMin || repeatMaxMin > 1440)
                            throw new Exception("Nilai rutinitas di cadangan rusak");
                    }
                } catch (NumberFormatException exception) {
                    throw new Exception("Angka rutinitas di cadangan rusak");
                }
            }
        }
        Object eventText = values.get("events");
        if (eventText instanceof String && !((String) eventText).isEmpty()) {
            for (String line : ((String) eventText).split("\n")) {
                String[] field = line.split("\\|", -1);
                try {
                    // Lines with fewer than eight fields have already been rejected by
                    // validateLines, so this check applies to every non-empty event line.
                    if (field.length >= 8) {
                        if (!field[2].matches("\\d{4}-\\d{2}-\\d{2}"))
                            throw new Exception("Tanggal acara di cadangan rusak");
                        String[] parts = field[2].split("-");
                        int year = Integer.parseInt(parts[0]), month = Integer.parseInt(parts[1]), day = Integer.parseInt(parts[2]);
                        Calendar calendar = Calendar.getInstance();
                        // A non-lenient Calendar throws from getTime for impossible dates such as
                        // day 31 in month 04, which the pattern alone would accept.
                        calendar.setLenient(false);
                        calendar.set(year, month - 1, day);
                        try { calendar.getTime(); } catch (Exception exception) { throw new Exception("Tanggal acara di cadangan rusak"); }
                        int hour = Integer.parseInt(field[3]), minute = Integer.parseInt(field[4]), remindBefore = Integer.parseInt(field[6]), repeat = Integer.parseInt(field[7]);
                        if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || remindBefore < -1 || remindBefore > 10080 || repeat < 0 || repeat > 2)
                            throw new Exception("Nilai acara di cadangan rusak");
                    }
                } catch (NumberFormatException exception) { throw new Exception("Angka acara di cadangan rusak"); }
            }
        }
        Object noteText = values.get("notes");
        if (noteText instanceof String && !((String) noteText).isEmpty()) {
            for (String line : ((String) noteText).split("\n")) {
                // Empty lines are skipped because splitting "" still yields one empty field.
                if (line.isEmpty()) continue;
                String[] field = line.split("\\|", -1);
                try {
                    if (field.length >= 6) {
                        long createdAt = Long.parseLong(field[4]);
                        // Field 3 must be exactly "0" or "1", and field 4 a non-negative long.
                        if ((!field[3].equals("0") && !field[3].equals("1")) || createdAt < 0)
                            throw new Exception("Catatan di cadangan rusak");
                    }
                } catch (NumberFormatException exception) { throw new Exception("Catatan di cadangan rusak"); }
            }
        }
        for (String key : new String[]{"weights", "weight", "height", "target", "profileDone"}) values.remove(key);
        // From here on, whitelisted values with the wrong JSON type are removed silently rather
        // than rejecting the file.
        for (String key : new String[]{"prayerOn", "respectSilent", "qLatin", "qTrans", "qTajwid", "qiblaDeclination", "legacyPhotoStrictRemoved", "permWarnRemind"}) {
            if (values.containsKey(key) && !(values.get(key) instanceof Boolean)) values.remove(key);
        }
        for (String key : new java.util.ArrayList<>(values.keySet())) if (key.startsWith("qTajwid_") && !(values.get(key) instanceof Boolean)) values.remove(key);
        for (String key : new java.util.ArrayList<>(values.keySet())) {
            if ((key.startsWith("routineToneUri_") || key.startsWith("routineToneName_")) && !(values.get(key) instanceof String)) values.remove(key);
        }
        long validNow = System.currentTimeMillis();
        for (String key : new java.util.ArrayList<>(values.keySet())) {
            Object value = values.get(key);
            // Each prefix family has one required type; a type mismatch marks the entry bad before
            // the range checks run.
            boolean bad = (key.startsWith("done_") || key.startsWith("eventReminded_")) && !(value instanceof Boolean);
            bad |= (key.startsWith("snooze_until_") || key.startsWith("snooze_first_")) && !(value instanceof Long);
            bad |= (key.startsWith("snooze_count_") || key.startsWith("prayer_before_") || key.startsWith("prayer_after_") || key.startsWith("prayer_mode_")) && !(value instanceof Integer);
            // Snooze times must lie from seven days before now to 48 hours after; snooze_first_
            // allows only 24 hours ahead, measured against the single validNow read above.
            if (!bad && key.startsWith("snooze_until_")) {
                long millis = (Long) value;
                bad = millis < validNow - 7L * 24 * 60 * 60 * 1000L || millis > validNow + 48L * 60 * 60 * 1000L;
            }
            if (!bad && key.startsWith("snooze_first_")) {
                long millis = (Long) value;
                bad = millis < validNow - 7L * 24 * 60 * 60 * 1000L || millis > validNow + 24L * 60 * 60 * 1000L;
            }
            if (!bad && key.startsWith("snooze_count_")) {
                int count = (Integer) value;
                bad = count < 0 || count > 10000;
            }
            if (bad) values.remove(key);
        }
        for (String key : new String[]{"lat", "lng", "notes", "customToneName"}) if (values.containsKey(key) && !(values.get(key) instanceof String)) values.remove(key);
        // Latitude and longitude must arrive together; if either is missing, unparsable or out of
        // range (±90 for lat, ±180 for lng), both are dropped along with the location label and
        // city.
        boolean locationBad = values.containsKey("lat") != values.containsKey("lng");
        for (String key : new String[]{"lat", "lng"}) {
            Object value = values.get(key);
            if (value instanceof String) {
                try { double d = Double.parseDouble((String) value); double limit = key.equals("lat") ? 90 : 180; if (Double.isNaN(d) || d < -limit || d > limit) locationBad = true; } catch (Exception exception) { locationBad = true; }
            } else if (value != null) locationBad = true;
        }
        if (locationBad) { values.remove("lat"); values.remove("lng"); values.remove("locLabel"); values.remove("locCity"); }
        for (String key : new String[]{"interval", "qFont", "sound", "locTz", "qLastSurah", "qLastAyah", "qOpenJuz", "hLastArbain"}) {
            if (values.containsKey(key) && !(values.get(key) instanceof Integer)) values.remove(key);
        }
        for (String key : new String[]{"qMode", "qScript", "locMode", "locCity", "customToneUri", "savedTones", "name", "theme", "prayerMethod", "locLabel", "qBookmarks", "hBookmarks", "hRead", "dBookmarks", "routines_v2", "events", "history", "prayer_history", "notes", "tab", "qSegment", "dailySegment", "historyFilter", "calSelected", "qLastDismissed"}) {
            if (values.containsKey(key) && !(values.get(key) instanceof String)) values.remove(key);
        }
        values.remove("strictMode");
        // Enumerated settings are kept only when they match one of the listed strings exactly; any
        // other value is removed, which leaves the setting unset.
        Map<String, String[]> enums = new java.util.HashMap<>();
        enums.put("theme", new String[]{"terang", "gelap", "sistem", "waktu"});
        enums.put("prayerMethod", new String[]{"muhammadiyah", "kemenag"});
        enums.put("qMode", new String[]{"arti", "fokus"});
        enums.put("qScript", new String[]{"utsmani", "indopak"});
        enums.put("locMode", new String[]{"auto", "manual"});
        for (Map.Entry<String, String[]> e : enums.entrySet()) {
            Object v = values.get(e.getKey());
            if (v instanceof String && !java.util.Arrays.asList(e.getValue()).contains(v))
                values.remove(e.getKey());
        }
        // The first field of each routine, event and note line is its id: 1 to 64 characters, and
        // unique within its own list. A repeated id rejects the file.
        for (String key : new String[]{"routines_v2", "events", "notes"}) {
            Object v = values.get(key);
            if (!(v instanceof String)) continue;
            String text = (String) v;
            if (text.isEmpty()) continue;
            java.util.Set<String> ids = new java.util.HashSet<>();
            for (String line : text.split("\n")) {
                if (line.isEmpty()) continue;
                String id = line.split("\\|", -1)[0];
                if (!id.matches("[A-Za-z0-9._-]{1,64}"))
                    throw new Exception("ID tidak valid di cadangan: " + key);
                if (!ids.add(id))
                    throw new Exception("ID duplikat di cadangan: " + key);
            }
        }
        java.util.List<Tones.Entry> importedTones = new java.util.ArrayList<>();
        Object toneText = values.get("savedTones");
        if (toneText instanceof String && !((String) toneText).isEmpty()) {
            String[] lines = ((String) toneText).split("\n");
            if (lines.length > 20) throw new Exception("Daftar nada tersimpan di cadangan tidak wajar");
            java.util.Set<String> ids = new java.util.HashSet<>();
            for (String line : lines) {
                if (line.isEmpty()) continue;
                String[] field = line.split("\\|", -1);
                if (field.length < 3 || field.length > 4 || !Tones.validId(field[0]) || !ids.add(field[0]))
                    throw new Exception("Daftar nada tersimpan di cadangan rusak");
                String orig = Store.dec(field[1]);
                String custom = Store.dec(field[2]);
                if (orig.length() > 120) orig = orig.substring(0, 120);
                if (custom.length() > 120) custom = custom.substring(0, 120);
                String mimeType = field.length >= 4 ? Store.dec(field[3]) : "audio/*";
                if (!mimeType.matches("audio/[A-Za-z0-9.+\\-]{1,50}")) mimeType = "audio/*";
                importedTones.add(new Tones.Entry(field[0], orig, custom, mimeType));
            }
            // The list is re-serialized from the parsed entries, so only the normalized fields
            // reach storage.
            values.put("savedTones", Tones.format(importedTones));
        } else {
            values.remove("savedTones");
        }
        // Collects the saved-tone ids still referenced after import, so missing catalogue entries
        // can be added below.
        Map<String, String> retainedSavedTones = new java.util.HashMap<>();
        java.util.Set<String> usedRoutineTones = new java.util.HashSet<>();
        Object savedRoutineText = values.get("routines_v2");
        if (savedRoutineText instanceof String && !((String) savedRoutineText).isEmpty()) {
            java.util.List<String> cleanedRoutines = new java.util.ArrayList<>();
            for (String line : ((String) savedRoutineText).split("\n")) {
                String[] field = line.split("\\|", -1);
                // For routines whose field 9 is "4", the tone URI stored under routineToneUri_
                // plus the routine id decides the result: no URI sets the field to "-1", an
                // unreachable one sets it to "0", and a reachable one is kept and recorded.
                if (field.length >= 10 && field[9].equals("4")) {
                    Object uri = values.get("routineToneUri_" + field[0]);
                    if (!(uri instanceof String) || ((String) uri).isEmpty()) {
                        field[9] = "-1";
                    } else if ((Tones.isSavedAuthority((String) uri) && !Tones.fileExists(ctx, Tones.idOf((String) uri)))
                            || (!Tones.isSavedAuthority((String) uri) && !Scheduler.toneAccessible(ctx, (String) uri))) {
                        field[9] = "0";
                    } else {
                        usedRoutineTones.add(field[0]);
                        if (Tones.isSavedUri((String) uri)) {
                            Object name = values.get("routineToneName_" + field[0]);
                            retainedSavedTones.put(Tones.idOf((String) uri), name instanceof String ? (String) name : "");
                        }
                    }
                }
                // The fields are rejoined with the split limit kept, so trailing empty fields
                // survive the rewrite.
                cleanedRoutines.add(String.join("|", field));
            }
            values.put("routines_v2", String.join("\n", cleanedRoutines));
        }
        for (String key : new java.util.ArrayList<>(values.keySet())) {
            if (key.startsWith("routineToneUri_") && !usedRoutineTones.contains(key.substring("routineToneUri_".length()))) {
                values.remove(key);
            } else if (key.startsWith("routineToneName_")) {
                if (!usedRoutineTones.contains(key.substring("routineToneName_".length()))) values.remove(key);
                else {
                    String name = (String) values.get(key);
                    if (name.length() > 120) values.put(key, name.substring(0, 120));
                }
            }
        }
        // When sound is 4, the global custom tone must be present and reachable. Otherwise sound
        // falls back to 0 and the URI and name are removed, so the setting never points at a
        // missing tone.
        if (Integer.valueOf(4).equals(values.get("sound"))) {
            Object uri = values.get("customToneUri");
            if (!(uri instanceof String) || ((String) uri).isEmpty()
                    || (Tones.isSavedAuthority((String) uri) && !Tones.fileExists(ctx, Tones.idOf((String) uri)))
                    || (!Tones.isSavedAuthority((String) uri) && !Scheduler.toneAccessible(ctx, (String) uri))) {
                values.put("sound", 0); values.remove("customToneUri"); values.remove("customToneName");
            } else if (Tones.isSavedUri((String) uri)) {
                Object name = values.get("customToneName");
                retainedSavedTones.put(Tones.idOf((String) uri), name instanceof String ? (String) name : "");
            }
        }
        // A saved-authority URI with no local file is dropped even when sound is not 4.
        Object customToneUri = values.get("customToneUri");
        if (customToneUri instanceof String && Tones.isSavedAuthority((String) customToneUri)
                && !Tones.fileExists(ctx, Tones.idOf((String) customToneUri))) {
            values.remove("customToneUri"); values.remove("customToneName");
        }
        if (!retainedSavedTones.isEmpty()) {
            java.util.Set<String> knownIds = new java.util.HashSet<>();
            for (Tones.Entry entry : importedTones) knownIds.add(entry.toneId);
            boolean changed = false;
            for (Map.Entry<String, String> entry : retainedSavedTones.entrySet()) {
                if (knownIds.contains(entry.getKey()) || importedTones.size() >= 20) continue;
                String name = entry.getValue();
                if (name.length() > 120) name = name.substring(0, 120);
                importedTones.add(new Tones.Entry(entry.getKey(), "Nada tersimpan", name, "audio/*"));
                changed = true;
            }
            if (changed) values.put("savedTones", Tones.format(importedTones));
        }
        Object customToneName = values.get("customToneName");
        if (customToneName instanceof String && ((String) customToneName).length() > 120)
            values.put("customToneName", ((String) customToneName).substring(0, 120));
        Object profileName = values.get("name");
        if (profileName instanceof String && ((String) profileName).length() > 120)
            values.put("name", ((String) profileName).substring(0, 120));
        if (values.containsKey("calMonth") && !(values.get("calMonth") instanceof Long))
            values.remove("calMonth");
        // Runtime-only flags are not restored.
        values.remove("adhanPlaying");
        values.remove("adhanPlayingId");
        values.remove("adhanStartedAt");
        values.remove("locChangedNotice");
        // Playback is stopped before the preferences that track it are cleared below.
        AdhanService.stop(ctx);

        java.util.List<String> oldToneUris = new java.util.ArrayList<>();
        synchronized (Db.LOCK) {
            // Alarms are cancelled using the routines and events still stored, since their ids are
            // no longer reachable once the data is replaced.
            for (Store.Routine routine : Store.routines(ctx)) Scheduler.cancelRepeat(ctx, routine.id);
            for (Store.Event event : Store.events(ctx)) Scheduler.cancelEvent(ctx, event.id);
            // Old tone URIs are captured before the swap so their permissions can be released once
            // the new references are in place.
            for (Map.Entry<String, ?> entry : Store.p(ctx).getAll().entrySet())
                if ((entry.getKey().equals("customToneUri") || entry.getKey().startsWith("routineToneUri_"))
                        && entry.getValue() instanceof String) oldToneUris.add((String) entry.getValue());
            Map<String, String> dbBlobs = new java.util.HashMap<>();
            for (String key : Db.KEYS) {
                // Removing each Db key from values moves it into the database write and keeps it
                // out of preferences; a missing key is stored as an empty string.
                Object value = values.remove(key);
                dbBlobs.put(key, value instanceof String ? (String) value : "");
            }
            Db.replaceAll(ctx, dbBlobs);
            android.content.SharedPreferences.Editor editor = Store.p(ctx).edit();
            // Clearing first means any preference not present in the backup is gone after import,
            // not merely overwritten.
            editor.clear();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) editor.putString(entry.getKey(), (String) value);
                else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
                else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
                else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
            }
            // commit writes synchronously, so the new values are persisted before rescheduling
            // starts.
            editor.commit();
        }
        // Alarms are rebuilt from the imported data outside the lock.
        Scheduler.scheduleAll(ctx); Prayer.scheduleAll(ctx);
        // Each URI held before the import is passed on only after the new values are stored, so
        // the check sees the imported references.
        for (String uri : oldToneUris) Scheduler.releaseTonePermissionIfUnused(ctx, uri);
    }

    /**
     * Rejects a list whose line count exceeds maximumLines, or any non-empty line with fewer than
     * minimumFields fields. With allDigits, fields 4 to 8 must parse as int; a seven-field routine
     * line checks fields 4, 5 and 6.
     */
    static void validateLines(Object value, int minimumFields, boolean allDigits, int maximumLines) throws Exception {
        if (!(value instanceof String) || ((String) value).isEmpty()) return;
        String[] lines = ((String) value).split("\n");
        if (lines.length > maximumLines) throw new Exception("Isi cadangan tidak wajar");
        for (String line : lines) {
            if (line.isEmpty()) continue;
            String[] field = line.split("\\|", -1);
            if (field.length < minimumFields) throw new Exception("Baris data cadangan rusak");
            if (allDigits) for (int i = 4; i < Math.min(field.length, 9); i++) {
                // Event lines (eight fields) skip index 5 and tolerate
                // non-numeric values after it.
                if (i == 5 && minimumFields == 8) continue;
                // For event lines (minimumFields 8), only field 4 actually has to be numeric:
                // field 5 is skipped and failures after it are ignored.
                try { Integer.parseInt(field[i]); }
                catch (Exception e) {
                    if (minimumFields != 8 || i <= 5)
                        throw new Exception("Angka data cadangan rusak");
                }
            }
        }
    }

    public static void writeTo(Context ctx, Uri uri) throws Exception {
        // The export is built before the output stream is opened, so a failed export never opens
        // the target.
        String json = exportJson(ctx);
        // "wt" truncates, so no bytes of a longer earlier file are left after the new JSON.
        try (OutputStream os = ctx.getContentResolver().openOutputStream(uri, "wt")) {
            if (os == null) throw new Exception("File tidak bisa ditulis");
            os.write(json.getBytes("UTF-8"));
        }
    }

    public static void readFrom(Context ctx, Uri uri) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Reads in 8 KB chunks and stops with an error once more than 5,000,000 bytes are
        // buffered, so at most about one extra chunk is held in memory.
        try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
            if (is == null) throw new Exception("File tidak bisa dibaca");
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > 5_000_000) throw new Exception("File cadangan terlalu besar (maks 5 MB)");
            }
        }
        // The bytes are decoded as UTF-8, the same encoding writeTo uses.
        importJson(ctx, new String(out.toByteArray(), "UTF-8"));
    }
}
