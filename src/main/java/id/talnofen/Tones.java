/*
 * Keeps up to 20 audio tones copied into app-private storage and serves them read-only to the
 * system through a content provider. The tone list is stored in shared preferences under KEY as
 * newline-separated lines; parse and format convert between that text and Entry objects.
 * addFromUri copies and checks a picked file, adds its entry and grants the system read access.
 * rename and delete change the list and also rewrite the preference keys that point at the tone's
 * uri. Uri helpers accept both the current and the legacy prefix, and normalize maps the legacy
 * one to the current one. Methods that change the list are synchronized on the class, and each
 * reads the whole list, edits it and writes it back.
 */
package id.talnofen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Nada tersimpan app-private (maks 20), disajikan ke sistem lewat satu content
 * provider ter-grant. Provider menyerahkan descriptor file milik app (disalin saat
 * ditambah).
 */
public class Tones {

    /**
     * Entry.uri always builds uris from this prefix; the legacy prefix is only recognised on input
     * and is mapped to this one by normalize.
     */
    static final String PREFIX = "content://id.talnofen.tones/";
    static final String LEGACY_PREFIX = "content://id.rafiq.talnofen.tones/";
    static final String KEY = "savedTones";                  // baris "id|orig|custom|mime" (lewat Store.enc), dipisah newline
    /** Uri yang sudah di-grant ke sistem selama proses hidup. */
    static final java.util.Set<String> granted = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    /**
     * 15 MiB, that is 15,728,640 bytes, checked while copying in addFromUri.
     */
    public static final long MAX_BYTES = 15L * 1024 * 1024;
    /**
     * Enforced by addFromUri before copying, and by parse, which drops any line after the first 20
     * valid ones.
     */
    public static final int MAX_COUNT = 20;
    /** Request code picker untuk menambah nada. */
    public static final int REQ_ADD = 205;

    /**
     * Id nada: 1-32 karakter alfanumerik. Uri yang skemanya cocok namun idnya tidak
     * valid TIDAK pernah dianggap lokal.
     */
    public static boolean validId(String id) {
        // The id is used directly as a file name under the tones folder, so it can never hold '/',
        // '.' or any other separator. For example, "t1a" passes, while "t-1", "" and a
        // 33-character id fail.
        return id != null && id.matches("[A-Za-z0-9]{1,32}");
    }

    private static String prefixOf(String s) {
        if (s == null) return null;
        if (s.startsWith(PREFIX)) return PREFIX;
        if (s.startsWith(LEGACY_PREFIX)) return LEGACY_PREFIX;
        return null;
    }

    public static boolean isSavedUri(String s) {
        String p = prefixOf(s);
        // For example, ".../t1" with the current prefix is true, the bare prefix gives an empty id
        // and is false, and ".../a/b" is false because '/' is not alphanumeric.
        return p != null && validId(s.substring(p.length()));
    }

    /**
     * This checks only the prefix, so a string can pass here and still fail isSavedUri when its id
     * is invalid.
     */
    public static boolean isSavedAuthority(String s) { return prefixOf(s) != null; }

    public static String idOf(String s) {
        return isSavedUri(s) ? s.substring(prefixOf(s).length()) : null;
    }

    /**
     * Uri tersimpan berprefix lama (id.rafiq) dipetakan ke prefix sekarang; uri lain
     * dikembalikan apa adanya.
     */
    public static String normalize(String uri) {
        String id = idOf(uri);
        return id != null ? PREFIX + id : uri;
    }

    /**
     * Nama tampilan bawaan dari nama file: tanpa folder dan ekstensi, '-' dan '_'
     * menjadi spasi.
     */
    public static String defaultName(String filename) {
        String s = filename == null ? "" : filename.trim();
        // Both '/' and '\' count as folder separators, and whichever appears last wins.
        int sep = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        if (sep >= 0) s = s.substring(sep + 1);
        int dot = s.lastIndexOf('.');
        // For example, "My_Song-01.mp3" becomes "My_Song-01" here and "My Song 01" after the next
        // line, while ".ringtone" becomes "ringtone".
        if (dot > 0) s = s.substring(0, dot);
        else if (dot == 0) s = s.substring(1);   // dotfile tanpa ekstensi lain
        s = s.replaceAll("[-_]+", " ").replaceAll("\\s+", " ").trim();
        // Used when nothing is left, for example when the filename is null or is only "--.mp3".
        return s.isEmpty() ? "Nada tersimpan" : s;
    }

    public static String displayName(String orig, String custom) {
        String c = custom == null ? "" : custom.trim();
        return c.isEmpty() ? defaultName(orig) : c;
    }

    public static String formatSize(long bytes) {
        // Examples: 1023 gives "1023 B", 2048 gives "2 KB", and 1,572,864 gives "1.5 MB".
        // Locale.US keeps the decimal point a '.'.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(java.util.Locale.US, "%.0f KB", bytes / 1024.0);
        return String.format(java.util.Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    public static List<Entry> parse(String m) {
        List<Entry> out = new ArrayList<>();
        if (m == null || m.isEmpty()) return out;
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (String line : m.split("\n")) {
            // The loop uses continue, not break, so lines past MAX_COUNT are skipped one by one
            // rather than ending the loop.
            if (line.isEmpty() || out.size() >= MAX_COUNT) continue;
            // A limit of -1 keeps trailing empty fields, so a line with an empty custom name still
            // splits into four parts.
            String[] p = line.split("\\|", -1);
            // When an id repeats, seen.add returns false, so the first line with that id wins and
            // later ones are dropped.
            if (p.length < 3 || !validId(p[0]) || !seen.add(p[0])) continue;
            out.add(new Entry(p[0], Store.dec(p[1]), Store.dec(p[2]),
                    p.length >= 4 ? Store.dec(p[3]) : "audio/*"));
        }
        return out;
    }

    public static String format(List<Entry> es) {
        // Ids are written without encoding. Every Entry built from a parse or by addFromUri
        // carries an id that parse will accept again.
        List<String> lines = new ArrayList<>();
        for (Entry e : es) lines.add(e.toneId + "|" + Store.enc(e.orig) + "|" + Store.enc(e.custom)
                + "|" + Store.enc(e.mime));
        return String.join("\n", lines);
    }

    // ============================ penyimpanan ============================

    public static File dir(Context c) { return new File(c.getFilesDir(), "tones"); }
    /**
     * The file has no extension; the content type comes from the stored mime instead.
     */
    public static File file(Context c, String id) { return new File(dir(c), id); }

    public static List<Entry> list(Context c) {
        // There is no cache: every call re-reads the preference and parses it again.
        return parse(Store.p(c).getString(KEY, ""));
    }

    static void saveList(Context c, List<Entry> es) {
        // SharedPreferences.apply updates the in-memory values at once and writes to disk in the
        // background, so a list call right after this already sees the change.
        Store.p(c).edit().putString(KEY, format(es)).apply();
    }

    public static Entry byId(Context c, String id) {
        if (id == null) return null;
        for (Entry e : list(c)) if (e.toneId.equals(id)) return e;
        return null;
    }

    /** Berkas nada masih ada dan tidak kosong? */
    public static boolean fileExists(Context c, String id) {
        // A zero-length file counts as missing.
        return validId(id) && file(c, id).isFile() && file(c, id).length() > 0;
    }

    public static List<Entry> available(Context c) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : list(c)) if (fileExists(c, e.toneId)) out.add(e);
        return out;
    }

    /** Nama dari daftar kalau id cocok, selain itu fallback. */
    public static String displayNameForUri(Context c, String uri, String fallback) {
        // idOf returns null for any uri that is not saved, and byId returns null for a null id, so
        // such uris get the fallback.
        Entry e = byId(c, idOf(uri));
        return e != null ? e.display() : (fallback == null ? "" : fallback);
    }

    public static long totalBytes(Context c) {
        long sum = 0;
        // Only listed entries are counted, so leftover ".tmp" files or unlisted files in the
        // folder are not included.
        for (Entry e : list(c)) { File f = file(c, e.toneId); if (f.isFile()) sum += f.length(); }
        return sum;
    }

    // ============================ CRUD + guna ============================

    /**
     * Tambahkan nada yang dipilih: salin uri ke file app-private, pastikan terbaca
     * sebagai audio (durasi > 0), simpan nama asli. Saat gagal melempar Exception
     * berpesan untuk pengguna dan berkas yang disalin dihapus.
     */
    public static synchronized Entry addFromUri(Context c, Uri uri) throws Exception {
        List<Entry> all = list(c);
        // The count is checked before any copying, so a full list costs no I/O.
        if (all.size() >= MAX_COUNT)
            throw new Exception("Nada tersimpan sudah penuh (maks " + MAX_COUNT + " nada). Hapus salah satu dulu ya.");
        String orig = Scheduler.toneName(c, uri);
        String mime = c.getContentResolver().getType(uri);
        if (mime == null || !mime.startsWith("audio/")) mime = "audio/*";
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (Entry e : all) taken.add(e.toneId);
        String id = Store.uniqueId("t", taken);
        File d = dir(c);
        if (!d.isDirectory() && !d.mkdirs())
            throw new Exception("Penyimpanan aplikasi tidak bisa ditulis");
        // Copying goes to "<id>.tmp" first. That name contains a '.', which fails validId, so the
        // provider can never serve a partly written file.
        File tmp = new File(d, id + ".tmp");
        File dst = file(c, id);
        try {
            long n;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new Exception("File nada tidak bisa dibaca");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[64 * 1024];
                    n = 0;
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        n += r;
                        // The size check runs before the chunk is written, so the temp file never
                        // grows past MAX_BYTES. The outer catch then deletes it.
                        if (n > MAX_BYTES)
                            throw new Exception("File terlalu besar: maks " + (MAX_BYTES / (1024 * 1024)) + " MB per nada tersimpan");
                        out.write(buf, 0, r);
                    }
                }
            }
            if (n == 0) throw new Exception("File nada kosong, tidak bisa disimpan");
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(tmp.getAbsolutePath());
                String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Long.parseLong can throw NumberFormatException on a non-numeric duration. The
                // catch below turns that into the same user message.
                if (dur == null || Long.parseLong(dur) <= 0)
                    throw new Exception("File itu tidak terbaca sebagai audio");
            } catch (Exception e) {
                // Our own "File itu" message is rethrown unchanged. Any other failure, such as
                // setDataSource rejecting the file, is replaced by that message.
                if (e.getMessage() != null && e.getMessage().startsWith("File itu")) throw e;
                throw new Exception("File itu tidak terbaca sebagai audio");
            } finally {
                // release runs in finally so the retriever is freed on both success and failure.
                try { mmr.release(); } catch (Exception ignored) { }
            }
            if (!tmp.renameTo(dst))
                throw new Exception("Nada gagal disalin ke aplikasi");
        } catch (Exception e) {
            // Both paths are removed so that a failed add leaves no file under either name.
            tmp.delete();
            dst.delete();
            throw e;
        }
        // The entry is saved only after the file has its final name. It starts with an empty
        // custom name, so display falls back to defaultName(orig).
        Entry e = new Entry(id, orig, "", mime);
        all.add(e);
        saveList(c, all);
        grantSystem(c, e.uri());
        return e;
    }

    /** Ganti nama tampilan hanya pada satu entri; nama file asli tidak pernah berubah. */
    public static synchronized void rename(Context c, String id, String newName) {
        List<Entry> all = list(c);
        String nn = newName == null ? "" : newName.trim();
        // The name is trimmed, then cut to at most 120 characters. An empty result makes display
        // fall back to the original filename.
        if (nn.length() > 120) nn = nn.substring(0, 120);
        Entry target = null;
        for (Entry e : all) if (e.toneId.equals(id)) { e.custom = nn; target = e; }
        // For an unknown id nothing is written, neither the list nor the preferences.
        if (target == null) return;
        saveList(c, all);
        // nama nada di pengaturan ikut diperbarui, juga untuk uri berprefix lama
        android.content.SharedPreferences.Editor ed = Store.p(c).edit();
        boolean any = false;
        for (Map.Entry<String, ?> x : Store.p(c).getAll().entrySet()) {
            String k = x.getKey();
            if (!k.equals("customToneUri") && !k.startsWith("routineToneUri_")) continue;
            // The stored value is normalized, so a slot still holding a legacy-prefix uri also
            // matches target.uri().
            if (!target.uri().equals(normalize(String.valueOf(x.getValue())))) continue;
            // 15 is the length of "routineToneUri_", so "routineToneUri_7" maps to
            // "routineToneName_7".
            ed.putString(k.equals("customToneUri") ? "customToneName" : "routineToneName_" + k.substring(15),
                    target.display());
            any = true;
        }
        if (any) ed.apply();
    }

    /**
     * Bagian yang sedang memakai nada ini sebagai bunyi (nada umum, rutinitas).
     * Baca-saja: tanpa penulisan.
     */
    public static List<String> users(Context c, String uri) {
        List<String> out = new ArrayList<>();
        // Only a slot whose sound setting is 4 counts as a user. Both uris are normalized, so
        // legacy and current forms compare equal.
        if (Store.p(c).getInt("sound", 0) == 4
                && normalize(uri).equals(normalize(Store.p(c).getString("customToneUri", ""))))
            out.add("nada umum");
        for (Store.Routine r : Store.routines(c))
            if (r.sound == 4
                    && normalize(uri).equals(normalize(Store.p(c).getString("routineToneUri_" + r.id, ""))))
                out.add("rutinitas “" + r.title + "”");
        return out;
    }

    /**
     * Hapus nada. Referensinya dibersihkan dari slot umum dan rutinitas (bunyi yang
     * memakainya dikembalikan ke 0), lalu berkas, cache toneOkUntil, dan grant.
     */
    public static synchronized void delete(Context c, Entry e) {
        String u = e.uri();
        android.content.SharedPreferences.Editor ed = Store.p(c).edit();
        if (normalize(u).equals(normalize(Store.p(c).getString("customToneUri", "")))) {
            // sound is reset to 0 only if it was 4, but the uri and name keys are removed whenever
            // the uri matches.
            if (Store.p(c).getInt("sound", 0) == 4) ed.putInt("sound", 0);
            ed.remove("customToneUri").remove("customToneName");
        }
        for (Store.Routine r : Store.routines(c)) {
            if (!normalize(u).equals(normalize(Store.p(c).getString("routineToneUri_" + r.id, ""))))
                continue;
            // The routine's own sound field is saved through Store.updateRoutine, separately from
            // the preference editor.
            if (r.sound == 4) { r.sound = 0; Store.updateRoutine(c, r); }
            ed.remove("routineToneUri_" + r.id).remove("routineToneName_" + r.id);
        }
        // Preference references are written before the list entry and file are removed.
        ed.apply();
        List<Entry> all = list(c);
        // The loop walks backwards so that removing an element does not shift the indexes still to
        // be visited, and every entry with that id is removed.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).toneId.equals(e.toneId)) all.remove(i);
        saveList(c, all);
        file(c, e.toneId).delete();
        Scheduler.toneOkUntil.remove(u);
        granted.remove(u);   // grant ditarik bersama berkas
        try { c.revokeUriPermission(Uri.parse(u), Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (Exception ignored) { }
    }

    /**
     * Beri izin baca uri tersimpan ke SystemUI dan sistem, sekali per uri selama
     * proses hidup.
     */
    public static void grantSystem(Context c, String uri) {
        uri = normalize(uri);
        // Normalizing first means legacy and current forms share one entry in granted. A uri is
        // marked granted even if both grant calls threw, so it is not retried during this process.
        if (!isSavedUri(uri) || granted.contains(uri)) return;
        Uri u = Uri.parse(uri);
        for (String sys : new String[]{"com.android.systemui", "android"}) {
            try { c.grantUriPermission(sys, u, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Exception ignored) { }
        }
        granted.add(uri);
    }

    /** Satu nada tersimpan. */
    public static class Entry {
        public String toneId;
        public String orig;
        public String custom;
        public String mime;
        Entry(String toneId, String orig, String custom, String mime) {
            this.toneId = toneId; this.orig = orig == null ? "" : orig;
            this.custom = custom == null ? "" : custom; this.mime = mime == null || mime.isEmpty() ? "audio/*" : mime;
        }
        public String display() { return displayName(orig, custom); }
        public String uri() { return PREFIX + toneId; }
    }

    // ============================ provider ============================

    /** Menyajikan nada tersimpan secara baca-saja. */
    public static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Hanya segmen path terakhir yang dipakai; authority tidak dibandingkan.
         * Path harus id yang valid.
         */
        String toneId(Uri u) {
            String id = u.getLastPathSegment();
            return validId(id) ? id : null;
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor mc = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            String id = toneId(u);
            if (id != null) {
                Entry e = byId(getContext(), id);
                File f = file(getContext(), id);
                // A row is added even when the tone is not in the list: the name falls back to the
                // id, and the size is 0 if the file is missing. An invalid id gives an empty
                // cursor.
                mc.addRow(new Object[]{e != null ? e.display() : id, f.isFile() ? f.length() : 0});
            }
            return mc;
        }
        @Override public String getType(Uri u) {
            Entry e = byId(getContext(), toneId(u));
            return e != null && e.mime.startsWith("audio/") ? e.mime : "audio/*";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            String id = toneId(u);
            // Any mode containing 'w', such as "w", "rw" or "wt", is refused, as is a null mode.
            if (id == null || mode == null || mode.contains("w"))
                throw new java.io.FileNotFoundException("Nada tidak ditemukan");
            File f = file(getContext(), id);
            if (!f.isFile()) throw new java.io.FileNotFoundException("Nada tidak ditemukan");
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The provider only reads; insert, update and delete all throw.
         */
        @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    }
}
