/*
 * Loads Qur'an data from bundled TSV assets, some of them gzip-compressed, into static caches that
 * are filled on first use and kept only when non-empty. The surah list and the juz and page start
 * tables let surah:ayah positions be mapped to juz and page numbers by binary search. Ayahs are
 * streamed from one sorted file per request and cached for up to six surahs, with IndoPak text
 * merged in when that script is chosen. planReaderItems and readerIndexOfAyah build and search
 * reader rows, and bookmarks round-trip through a comma-joined preference string. resetData drops
 * the loaded tables so the next accessor rereads them.
 */
package id.talnofen;

import android.content.Context;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

final class QuranData {
    // ===== Al-Qur'an offline (TSV) =====
    static List<Quran.Surah> surahs = null;
    /**
     * juzOf binary-searches this list, so rows must come from the file already ascending by surah
     * and then by ayah.
     */
    static List<int[]> juzStarts = null; // [juz, surahNo, ayat]
    /**
     * Keyed by surah number; ayahsOf keeps at most six entries here.
     */
    static final Map<Integer, List<Quran.Ayah>> cache = new HashMap<>();

    /**
     * Leaves indopakTypeface and the bookmark caches untouched; only the asset-backed tables are
     * reloaded on next access.
     */
    static synchronized void resetData() {
        surahs = null;
        juzStarts = null;
        cache.clear();
        indopakCache = null;
        pageStarts = null;
    }

    static synchronized List<Quran.Surah> surahs(Context c) {
        if (surahs != null) return surahs;
        List<Quran.Surah> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(Update.openAsset(c, "quran/surah.tsv"), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The -1 limit keeps trailing empty fields, so a row whose last column is empty
                // still counts six fields.
                String[] p = line.split("\\|", -1);
                if (p.length < 6) continue;
                Quran.Surah s = new Quran.Surah();
                s.no = Integer.parseInt(p[0].trim());
                s.latin = p[1];
                s.arti = p[2];
                s.ayat = Integer.parseInt(p[3].trim());
                s.tempat = p[4];
                s.arab = p[5];
                out.add(s);
            }
        } catch (Exception ignored) {}
        // Any exception, including a non-numeric field, ends the read and keeps the rows parsed so
        // far; an empty result is not cached, so the next call tries again.
        if (!out.isEmpty()) surahs = out;
        return out;
    }

    static synchronized List<int[]> juzStarts(Context c) {
        if (juzStarts != null) return juzStarts;
        List<int[]> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(Update.openAsset(c, "quran/juz.tsv"), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] p = line.split("\\|", -1);
                if (p.length < 3) continue;
                out.add(new int[]{Integer.parseInt(p[0].trim()),
                        Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim())});
            }
        } catch (Exception ignored) {}
        if (!out.isEmpty()) juzStarts = out;
        return out;
    }

    static Quran.Surah surahOf(Context c, int no) {
        List<Quran.Surah> s = surahs(c);
        // Fast path when list position no-1 holds surah no; otherwise a linear scan, and null when
        // no surah matches.
        if (no >= 1 && no <= s.size() && s.get(no - 1).no == no) return s.get(no - 1);
        for (Quran.Surah x : s) if (x.no == no) return x;
        return null;
    }

    /** Ayat 1 surat, di-cache surat per surat (maks. 6 surat). Nomor surat diurai
     *  langsung dari awal baris agar baris surat lain tidak perlu di-split. */
    static synchronized List<Quran.Ayah> ayahsOf(Context c, int surahNo) {
        if (cache.containsKey(surahNo)) return cache.get(surahNo);
        List<Quran.Ayah> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(Update.openAsset(c, "quran/ayat.tsv.gz"), 1 << 16),
                "UTF-8"), 1 << 16)) {
            String line;
            while ((line = r.readLine()) != null) {
                // The surah number is read from the digits before the first bar, skipping any
                // non-digit characters; for a line "12|5|..." sn becomes 12.
                int bar = line.indexOf('|');
                if (bar < 0) continue;
                int sn = 0; boolean any = false;
                for (int i = 0; i < bar; i++) {
                    char ch = line.charAt(i);
                    if (ch >= '0' && ch <= '9') { sn = sn * 10 + (ch - '0'); any = true; }
                }
                if (!any || sn < surahNo) continue;
                // Relies on the file being grouped by ascending surah. For surahNo 2, rows of
                // surah 1 are skipped, rows of 2 are read, and the first row of 3 ends the loop.
                if (sn > surahNo) break; // sudah melewati surat ini
                String[] p = line.split("\\|", -1);
                if (p.length < 5) continue;
                Quran.Ayah a = new Quran.Ayah();
                a.surah = sn;
                a.ayat = Integer.parseInt(p[1].trim());
                a.arab = p[2];
                a.latin = p[3];
                a.terjemah = p[4];
                out.add(a);
            }
        } catch (Exception ignored) {}
        // Teks IndoPak bila skrip IndoPak dipakai (arab standar tetap utuh di a.arab
        // dan jadi cadangan bila ayat tidak ada di indopak.tsv).
        if (indopakScript(c)) {
            // Keys are built as "surah:ayat", for example "2:255", to match the keys indopak()
            // makes from a row's first two fields.
            Map<String, String> map = indopak(c);
            for (Quran.Ayah a : out)
                a.arabIndopak = map.getOrDefault(a.surah + ":" + a.ayat, a.arab);
        }
        // When six surahs are held, the whole cache is cleared before adding. arabIndopak is set
        // only at load time, so a cached list keeps the script setting from then until it is
        // evicted or resetData runs.
        if (!out.isEmpty()) { if (cache.size() >= 6) cache.clear(); cache.put(surahNo, out); }
        return out;
    }

    static Map<String, String> indopakCache = null;
    static synchronized Map<String, String> indopak(Context c) {
        if (indopakCache != null) return indopakCache;
        Map<String, String> out = new HashMap<>(8192);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(Update.openAsset(c, "quran/indopak.tsv.gz"), 1 << 16),
                "UTF-8"), 1 << 16)) {
            String line;
            while ((line = r.readLine()) != null) {
                // Limit 3 keeps any further bars inside the text field.
                String[] p = line.split("\\|", 3);
                if (p.length == 3) out.put(p[0] + ":" + p[1], p[2]);
            }
        } catch (Exception ignored) {}
        if (!out.isEmpty()) indopakCache = out;
        return out;
    }

    /** Ukuran font Arab dari prefs qFont (default 28), dibulatkan ke bilangan genap
     *  dan dijepit 20–50. */
    static int fontSizePref(Context c) {
        int s = Store.p(c).getInt("qFont", 28);
        // Halving and doubling drops an odd value to the even one below, then the result is
        // clamped: 33 gives 32, 15 gives 14 and then 20, and 61 gives 60 and then 50.
        s = Math.max(20, Math.min(50, (s / 2) * 2));
        return s;
    }

    /** Skrip Arab: true = IndoPak. */
    static boolean indopakScript(Context c) {
        // A missing preference counts as IndoPak because the default is "indopak".
        return "indopak".equals(Store.p(c).getString("qScript", "indopak"));
    }

    static Typeface indopakTypeface = null;
    /** Terapkan font Arab IndoPak (fonts/indopak.otf, cadangan SERIF bila aset gagal
     *  dimuat). No-op bila skrip bukan IndoPak. */
    static void applyArabicFont(Context c, android.widget.TextView tv) {
        if (!indopakScript(c)) return;
        // Loaded once and shared, and resetData does not clear it.
        if (indopakTypeface == null) {
            try {
                indopakTypeface = Typeface.createFromAsset(
                        c.getAssets(), "fonts/indopak.otf");
            } catch (Exception e) {
                // The SERIF fallback is cached too, so the asset load is not retried.
                indopakTypeface = Typeface.SERIF;
            }
        }
        tv.setTypeface(indopakTypeface);
    }

    /** Nomor juz dari surat+ayat — pencarian biner di juz.tsv. */
    static int juzOf(Context c, int surah, int ayat) {
        List<int[]> js = juzStarts(c);
        // Finds the last row whose start is at or before (surah, ayat). With rows [1,1,1] and
        // [2,2,142], 2:141 gives 1 and 2:142 gives 2. An empty table or a position before the
        // first row gives 1.
        int lo = 0, hi = js.size() - 1, ans = 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1, j = js.get(mid)[0];
            int s = js.get(mid)[1], a = js.get(mid)[2];
            if (surah > s || (surah == s && ayat >= a)) { ans = j; lo = mid + 1; }
            else hi = mid - 1;
        }
        return ans;
    }

    // ===== Halaman mushaf (quran/halaman.tsv: halaman|surat|ayat awal halaman). =====
    static List<int[]> pageStarts = null;
    static synchronized List<int[]> pageStarts(Context c) {
        if (pageStarts != null) return pageStarts;
        List<int[]> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                Update.openAsset(c, "quran/halaman.tsv"), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] p = line.split("\\|", -1);
                // Each row needs at least three integer fields; a non-numeric field throws and
                // ends the read.
                if (p.length < 3) continue;
                out.add(new int[]{Integer.parseInt(p[0].trim()),
                        Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim())});
            }
        } catch (Exception ignored) {}
        if (!out.isEmpty()) pageStarts = out;
        return out;
    }

    /** Nomor halaman mushaf dari surat+ayat — biner di halaman.tsv. */
    static int pageOf(Context c, int surah, int ayat) {
        List<int[]> ps = pageStarts(c);
        // Works the same way as juzOf, but returns the page number from field 0 of the matched
        // row.
        int lo = 0, hi = ps.size() - 1, ans = 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1, s = ps.get(mid)[1], a = ps.get(mid)[2];
            if (surah > s || (surah == s && ayat >= a)) { ans = ps.get(mid)[0]; lo = mid + 1; }
            else hi = mid - 1;
        }
        return ans;
    }

    /**
     * Susun baris-baris pembaca Al-Qur'an untuk satu surat. Ayat memakai rentang
     * 0-basis [fromIdx, toIdx). Dengan [checkpoints], ayat yang nilai
     * [juzBoundariesAt]-nya sama dikelompokkan jadi satu item, dan batas tampil
     * digeser ke akhir grup agar grup tidak terpotong.
     */
    static List<Quran.ReaderItem> planReaderItems(int surahNo, int ayahCount,
                                                  int shown, boolean checkpoints,
                                                  int[] juzBoundariesAt) {
        // Item type 0 always comes first; a surah with no ayahs gets only it and type 5.
        List<Quran.ReaderItem> out = new ArrayList<>();
        out.add(new Quran.ReaderItem(0, 0, 0));
        if (ayahCount <= 0) {
            out.add(new Quran.ReaderItem(5, 0, 0));
            return out;
        }
        // al-Fatihah (1) dan at-Taubah (9) tanpa item ini
        if (surahNo != 1 && surahNo != 9)
            out.add(new Quran.ReaderItem(1, 0, 0));
        // With checkpoints, the loop reads juzBoundariesAt[vis - 1], so shown must be at least 1
        // and the array must cover ayahCount entries.
        int vis = Math.min(ayahCount, shown);
        if (checkpoints) {
            // Extends the shown range until the group changes. With {1,1,2,2,2}, shown 3 and count
            // 5, vis grows to 5; the items are then (3,0,2) and (3,2,5), and because vis reaches
            // the count, type 4 is added.
            while (vis < ayahCount && juzBoundariesAt != null
                    && juzBoundariesAt[vis] == juzBoundariesAt[vis - 1]) vis++;
            for (int i = 0; i < vis;) {
                int j = i + 1;
                // With a null array, each group is a single ayah and vis is not extended.
                while (j < vis && juzBoundariesAt != null
                        && juzBoundariesAt[j] == juzBoundariesAt[i]) j++;
                out.add(new Quran.ReaderItem(3, i, j));
                i = j;
            }
        } else {
            for (int i = 0; i < vis; i++)
                out.add(new Quran.ReaderItem(2, i, i + 1));
        }
        // The closing item is added only when every ayah is included.
        if (vis >= ayahCount)
            out.add(new Quran.ReaderItem(4, 0, 0));
        return out;
    }

    /** Indeks item yang memuat ayat ke-[a] (1-basis dalam surat); -1 bila belum. */
    static int readerIndexOfAyah(List<Quran.ReaderItem> items, int a) {
        for (int k = 0; k < items.size(); k++) {
            Quran.ReaderItem it = items.get(k);
            // a is 1-based and items hold 0-based [fromIdx, toIdx), so ayah a lies in an item when
            // fromIdx < a <= toIdx; item (3,2,5) holds ayat 3 to 5.
            if ((it.type == 2
                    || it.type == 3)
                    && a > it.fromIdx && a <= it.toIdx) return k;
        }
        return -1;
    }

    // ===== Bookmark ayat (prefs qBookmarks, format "surat:ayat,surat:ayat,..").
    static String bookmarksRaw = null;
    static Set<String> bookmarksCache = null;
    static Set<String> bookmarks(Context c) {
        String raw = Store.p(c).getString("qBookmarks", "");
        if (raw.equals(bookmarksRaw)) return bookmarksCache;
        Set<String> s = new HashSet<>();
        // The empty check keeps the set empty, because splitting "" would yield one empty entry.
        if (!raw.isEmpty()) s.addAll(Arrays.asList(raw.split(",")));
        bookmarksRaw = raw;
        // Made unmodifiable because the same set is handed to every caller.
        return bookmarksCache = java.util.Collections.unmodifiableSet(s);
    }
    static void toggleBookmark(Context c, int surahNo, int ayat) {
        // Copied because the cached set cannot be modified.
        Set<String> s = new HashSet<>(bookmarks(c));
        String key = surahNo + ":" + ayat;
        if (s.contains(key)) s.remove(key); else s.add(key);
        // Joined in HashSet iteration order, so the stored order of entries is not preserved.
        Store.p(c).edit().putString("qBookmarks", String.join(",", s)).apply();
    }

}
