package id.talnofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Modul Hadits. Data dibaca dari aset TSV di assets/hadits/:
 * 1. hadits/hadits.tsv.gz — id, judul, arab, terjemahan, intro, takhrij,
 *    derajat, penjelasan, faedah, daftar kategori
 * 2. hadits/kategori.tsv  — id, parent_id (0=root), judul, jumlah hadits
 * 3. hadits/arbain.tsv    — nomor arbain, id, nama tema
 *
 * Layar: beranda (pencarian, hadits hari ini, Arbain Nawawi, bookmark,
 * kategori), daftar Arbain, daftar kategori, bookmark, dan detail hadits.
 *
 * Bookmark & status »dibaca« disimpan di pref hBookmarks/hRead.
 */
public class Hadits {

    /** Label snapshot data untuk ditampilkan di UI. */
    public static final String SNAPSHOT = "15 Desember 2026";

    static List<Hadith> all;
    static Map<Integer, Hadith> byId;
    static List<Category> cats;
    static Map<Integer, Category> catById;
    static List<ArbainEntry> arbain;
    static Map<Integer, Integer> arbNoOf;   // hadith id → nomor arbain
    static Map<Integer, String> arbThemeOf; // hadith id → nama tema

    // Indeks turunan dari cats/all — dibentuk sekali saat ensure().
    static List<Category> rootsCache;
    static Map<Integer, List<Category>> childrenCache;
    static final Map<Integer, List<Integer>> idsInCatCache = new HashMap<>();

    static boolean active = false;   // user sedang di modul Hadits
    static String screen = "home";   // home | arbain | cat | bookmark | detail
    static String prevScreen = "home";
    static int catId = 0;
    static String listTitle = "", listSub = "";
    static List<Integer> listIds = new ArrayList<>();
    static int shown = 80;
    static int detailId = 0;
    static List<Integer> detailCtx = new ArrayList<>();
    static String query = "";
    static int searchGen = 0;
    static boolean prefetchStarted = false;

    // ===== data loading =====

    static String unesc(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == 'n') sb.append('\n');
                else if (n == 't') sb.append('\t');
                else if (n == 'r') sb.append('\r');
                else sb.append(n); // '\\' dan lainnya → huruf sendiri
                i++;
            } else sb.append(c);
        }
        return sb.toString();
    }

    /** Buka asset lewat Update.openAsset; gzip dipakai bila diminta. */
    static BufferedReader assetReader(Context c, String name, boolean gz) throws Exception {
        InputStream in = Update.openAsset(c, name);
        if (gz) in = new GZIPInputStream(in, 1 << 16);
        return new BufferedReader(new InputStreamReader(in, "UTF-8"), 1 << 16);
    }

    /** Buang semua data yang sudah dimuat supaya dimuat ulang berikutnya. */
    static synchronized void resetData() {
        all = null; byId = null; cats = null; catById = null;
        arbain = null; arbNoOf = null; arbThemeOf = null;
        rootsCache = null; childrenCache = null; idsInCatCache.clear();
        prefetchStarted = false;
    }

    /** Muat data di thread latar. Pemanggil boleh menunggu lewat ensure(). */
    static void prefetch(Context ctx) {
        synchronized (Hadits.class) {
            if (prefetchStarted || all != null) return;
            prefetchStarted = true;
        }
        Context app = ctx.getApplicationContext();
        Thread t = new Thread(() -> ensure(app));
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    /** Sinkron: bangun semua struktur data sekali. */
    static synchronized void ensure(Context c) {
        if (all != null) return;
        try {
            List<Hadith> h = new ArrayList<>(2300);
            Map<Integer, Hadith> m = new HashMap<>(4096);
            try (BufferedReader r = assetReader(c, "hadits/hadits.tsv.gz", true)) {
                for (String ln; (ln = r.readLine()) != null; ) {
                    if (ln.isEmpty()) continue;
                    String[] f = ln.split("\t", -1);
                    if (f.length < 10) continue;
                    Hadith x = new Hadith();
                    x.id = Integer.parseInt(f[0]);
                    x.title = unesc(f[1]);
                    x.arab = unesc(f[2]);
                    x.terjemah = unesc(f[3]);
                    x.intro = unesc(f[4]);
                    x.attribution = unesc(f[5]);
                    x.grade = unesc(f[6]);
                    x.explanation = unesc(f[7]);
                    x.hints = unesc(f[8]);
                    for (String p : f[9].split(","))
                        if (!p.isEmpty()) try { x.cats.add(Integer.parseInt(p)); } catch (Exception ignore) {}
                    h.add(x);
                    m.put(x.id, x);
                }
            }
            if (h.isEmpty()) return;
            List<Category> cs = new ArrayList<>(512);
            Map<Integer, Category> cm = new HashMap<>(1024);
            try (BufferedReader r = assetReader(c, "hadits/kategori.tsv", false)) {
                for (String ln; (ln = r.readLine()) != null; ) {
                    if (ln.isEmpty()) continue;
                    String[] f = ln.split("\t", -1);
                    if (f.length < 4) continue;
                    Category k = new Category();
                    k.id = Integer.parseInt(f[0]);
                    k.parent = Integer.parseInt(f[1]);
                    k.title = unesc(f[2]);
                    k.count = Integer.parseInt(f[3]);
                    cs.add(k);
                    cm.put(k.id, k);
                }
            }
            List<ArbainEntry> ar = new ArrayList<>(42);
            Map<Integer, Integer> an = new HashMap<>(64);
            Map<Integer, String> at = new HashMap<>(64);
            try (BufferedReader r = assetReader(c, "hadits/arbain.tsv", false)) {
                for (String ln; (ln = r.readLine()) != null; ) {
                    if (ln.isEmpty()) continue;
                    String[] f = ln.split("\t", -1);
                    if (f.length < 3) continue;
                    ArbainEntry a = new ArbainEntry();
                    a.no = Integer.parseInt(f[0]);
                    a.id = Integer.parseInt(f[1]);
                    a.theme = unesc(f[2]);
                    ar.add(a);
                    an.put(a.id, a.no);
                    at.put(a.id, a.theme);
                }
            }
            Collections.sort(ar, (a, b) -> a.no - b.no);

            // Indeks turunan: akar (parent 0) dan anak per parent, hanya kategori berisi.
            List<Category> roots = new ArrayList<>();
            Map<Integer, List<Category>> children = new HashMap<>();
            for (Category k : cs) {
                if (k.count <= 0) continue;
                if (k.parent == 0) roots.add(k);
                List<Category> sibs = children.get(k.parent);
                if (sibs == null) children.put(k.parent, sibs = new ArrayList<>());
                sibs.add(k);
            }
            for (List<Category> sibs : children.values())
                Collections.sort(sibs, (a, b) -> b.count - a.count);

            byId = m;
            cats = cs;
            catById = cm;
            arbain = ar;
            arbNoOf = an;
            arbThemeOf = at;
            rootsCache = roots;
            childrenCache = children;
            idsInCatCache.clear();
            all = h; // terakhir = tanda data sudah lengkap
        } catch (Exception e) {}
    }

    // ===== helpers data =====

    static List<Category> roots() {
        return rootsCache;
    }

    static List<Category> children(int parent) {
        List<Category> byParent = childrenCache.get(parent);
        return byParent != null ? byParent : Collections.<Category>emptyList();
    }

    /** Himpunan id kategori = parent + semua turunannya (diulang sampai tak bertambah). */
    static Set<Integer> subtree(int parent) {
        Set<Integer> out = new HashSet<>();
        out.add(parent);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Category k : cats)
                if (out.contains(k.parent) && out.add(k.id)) changed = true;
        }
        return out;
    }

    /** ID hadith dalam suatu kategori beserta semua sub-kategorinya (di-cache). */
    static List<Integer> idsInCat(int id) {
        List<Integer> cached = idsInCatCache.get(id);
        if (cached != null) return cached;
        Set<Integer> sub = subtree(id);
        List<Integer> out = new ArrayList<>();
        for (Hadith h : all)
            for (int ci : h.cats)
                if (sub.contains(ci)) { out.add(h.id); break; }
        idsInCatCache.put(id, out);
        return out;
    }

    static final Pattern MARKS = Pattern.compile("\\p{M}");

    /** Normalisasi untuk pencarian: dekomposisi (NFD), buang tanda gabung
     * (aksen), kecilkan huruf, buang apostrof, ganti tanda hubung dengan spasi. */
    static String norm(String s) {
        String d = Normalizer.normalize(s, Normalizer.Form.NFD);
        return MARKS.matcher(d).replaceAll("").toLowerCase(Locale.US)
                .replace("`", "").replace("'", "").replace("\u2019", "")
                .replace("-", " ");
    }

    /** Pencarian sederhana (semua kata harus muncul) di judul, intro,
     * terjemahan, takhrij, dan teks Arab. */
    static List<Integer> search(String q) {
        String n = norm(q.trim());
        List<Integer> out = new ArrayList<>();
        if (n.isEmpty()) return out;
        String[] words = n.split("\\s+");
        for (Hadith h : all) {
            if (h.searchText == null)
                h.searchText = norm(h.title + " " + h.intro + " " + h.terjemah + " "
                        + h.attribution + " " + h.arab);
            boolean ok = true;
            for (String w : words)
                if (!h.searchText.contains(w)) {
                    ok = false; break;
                }
            if (ok) out.add(h.id);
        }
        return out;
    }

    // ===== bookmark & baca: himpunan int disimpan CSV di pref sendiri =====

    // Memo per pref-key: kunci memo = string mentah pref yang terakhir di-parse;
    // selama string itu sama, himpunan tercache dikembalikan tanpa parsing ulang.
    static final Map<String, String> idSetRaw = new HashMap<>();
    static final Map<String, Set<Integer>> idSetCache = new HashMap<>();

    /** Mengembalikan tampilan TAK-BISA-DIUBAH dari himpunan yang tersimpan. */
    static Set<Integer> idSet(Context c, String key) {
        String raw = Store.p(c).getString(key, "");
        if (raw.equals(idSetRaw.get(key))) return idSetCache.get(key);
        Set<Integer> s = new LinkedHashSet<>();
        for (String p : raw.split(","))
            if (!p.isEmpty()) try { s.add(Integer.parseInt(p)); } catch (Exception ignore) {}
        Set<Integer> view = Collections.unmodifiableSet(s);
        idSetRaw.put(key, raw);
        idSetCache.put(key, view);
        return view;
    }

    static void saveIdSet(Context c, String key, Set<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(i);
        }
        Store.p(c).edit().putString(key, sb.toString()).apply();
    }

    static boolean toggleBookmark(Context c, int id) {
        // Salinan yang bisa diubah — idSet mengembalikan nilai tercache yang tak-bisa-diubah.
        Set<Integer> s = new LinkedHashSet<>(idSet(c, "hBookmarks"));
        boolean on;
        if (s.contains(id)) { s.remove(id); on = false; }
        else { s.add(id); on = true; }
        saveIdSet(c, "hBookmarks", s);
        return on;
    }

    static void markRead(Context c, int id, boolean read) {
        Set<Integer> s = new LinkedHashSet<>(idSet(c, "hRead"));
        if (read) s.add(id); else s.remove(id);
        saveIdSet(c, "hRead", s);
    }

    static int arbainReadCount(Context c) {
        Set<Integer> read = idSet(c, "hRead");
        int n = 0;
        for (ArbainEntry a : arbain) if (read.contains(a.id)) n++;
        return n;
    }

    // ===== navigasi =====

    /** Render ulang konten tab Qur'an — layar hadits dipilih di build(). */
    static void go(MainActivity a) {
        a.resetScroll("quran"); // halaman baru mulai dari atas
        a.showTab("quran", false);
    }

    static void openHome(MainActivity a) {
        screen = "home";
        query = "";
        go(a);
    }

    static void openArbain(MainActivity a) {
        screen = "arbain";
        shown = 80;
        go(a);
    }

    static void openCat(MainActivity a, int id) {
        screen = "cat";
        catId = id;
        shown = 80;
        listIds = idsInCat(id);
        go(a);
    }

    static void openDetail(MainActivity a, int id, List<Integer> ctx) {
        detailId = id;
        detailCtx = ctx != null ? new ArrayList<>(ctx) : new ArrayList<>();
        // Catat nomor Arbain terakhir untuk "Lanjutkan" di beranda.
        Integer no = arbNoOf.get(id);
        if (no != null) Store.p(a).edit().putInt("hLastArbain", no).apply();
        if (!screen.equals("detail")) prevScreen = screen;
        screen = "detail";
        go(a);
    }

    /** Tombol kembali di dalam modul; false bila modul tidak aktif. */
    static boolean onBack(MainActivity a) {
        if (!active) return false;
        if (screen.equals("detail")) {
            screen = prevScreen.equals("detail") ? "home" : prevScreen;
            go(a);
        } else if (screen.equals("cat")) {
            backCat(a);
        } else if (!screen.equals("home")) {
            openHome(a);
        } else {
            active = false; // keluar dari modul
            go(a);
        }
        return true;
    }

    /** Back dari daftar kategori — naik satu tingkat, atau ke beranda dari akar. */
    static void backCat(MainActivity a) {
        Category k = catById != null ? catById.get(catId) : null;
        if (k != null && k.parent != 0) openCat(a, k.parent);
        else openHome(a);
    }

    // ===== widget kecil =====

    /** Label section dengan warna aksen. */
    static TextView sectionLabel(MainActivity a, String s) {
        return a.label(s, Design.ACCENT_TEXT);
    }

    /** Header halaman: tombol kembali (opsional), judul, dan subjudul. */
    static LinearLayout header(MainActivity a, String title, String sub, Runnable back) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = a.hrow();
        if (back != null) bar.addView(a.backButton("Kembali", Design.INK, back));
        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(a.tv(title, 22, true, Design.INK));
        if (sub != null && !sub.isEmpty()) txt.addView(a.tv(sub, 13, false, Design.INK2));
        bar.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        col.addView(bar);
        return col;
    }

    static TextView badge(MainActivity a, String text, boolean primary) {
        TextView b = a.tv(text, 11, true, primary ? Design.ON_ACCENT : Design.ACCENT_TEXT);
        b.setGravity(Gravity.CENTER);
        b.setPadding(a.dp(10), a.dp(4), a.dp(10), a.dp(4));
        b.setBackground(primary
                ? Design.rounded(Design.ACCENT, 20, a)
                : Design.roundedStroke(Design.alpha(Design.ACCENT, Design.dark ? 36 : 26),
                Design.alpha(Design.ACCENT, 120), 20, a));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = a.dp(6);
        b.setLayoutParams(lp);
        return b;
    }

    static String snippet(String s, int max) {
        String t = s.replace("\n", " ").trim();
        if (t.length() <= max) return t;
        int cut = t.lastIndexOf(' ', max);
        return t.substring(0, cut > 20 ? cut : max) + "…";
    }

    static void share(MainActivity a, Hadith h) {
        StringBuilder s = new StringBuilder();
        Integer no = arbNoOf.get(h.id);
        if (no != null) s.append("Hadits Arbain Nawawi ").append(no).append("\n\n");
        s.append(h.terjemah).append("\n\n");
        if (!h.attribution.isEmpty()) s.append(h.attribution);
        if (!h.grade.isEmpty())
            s.append(h.attribution.isEmpty() ? "" : " · ").append(h.grade);
        s.append("\nSumber: HadeethEnc.com");
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, s.toString());
        a.startActivity(Intent.createChooser(i, "Bagikan hadits"));
    }

    /** Satu baris hadits: nomor opsional + judul (tema Arbain atau potongan
     * judul) + potongan terjemahan + takhrij + penanda dibaca/bookmark. */
    static LinearLayout hadithRow(MainActivity a, Hadith h, List<Integer> ctx, String numLabel) {
        Set<Integer> read = idSet(a, "hRead");
        Set<Integer> books = idSet(a, "hBookmarks");
        LinearLayout row = a.hrow();
        row.setPadding(0, a.dp(7), 0, a.dp(7));
        a.ripple(row);
        if (numLabel != null) {
            TextView n = a.tv(numLabel, 12, true,
                    read.contains(h.id) ? Design.ON_ACCENT : Design.ACCENT_TEXT);
            n.setGravity(Gravity.CENTER);
            n.setBackground(read.contains(h.id)
                    ? Design.rounded(Design.ACCENT, 20, a)
                    : Design.roundedStroke(Color.TRANSPARENT,
                    Design.alpha(Design.ACCENT, 140), 20, a));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(38), a.dp(38));
            lp.rightMargin = a.dp(10);
            n.setLayoutParams(lp);
            row.addView(n);
        }
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        String primary = arbThemeOf.get(h.id);
        if (primary == null) primary = snippet(h.title, 70);
        col.addView(a.tv(primary, 14, true, Design.INK));
        col.addView(a.tv(snippet(h.terjemah, 90), 11, false, Design.INK2));
        if (!h.attribution.isEmpty())
            col.addView(a.tv(h.attribution, 11, false, Design.ACCENT_TEXT));
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (read.contains(h.id)) {
            LinearLayout rd = a.hrow();
            rd.addView(a.icon("check", 16, Design.ACCENT_TEXT));
            TextView t = a.tv("Dibaca", 11, true, Design.ACCENT_TEXT);
            t.setPadding(a.dp(2), 0, 0, 0);
            rd.addView(t);
            row.addView(rd);
        }
        if (books.contains(h.id)) {
            Design.Icon b = a.icon("bookmark", 18, Design.ACCENT_TEXT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(18), a.dp(18));
            lp.leftMargin = a.dp(8);
            b.setLayoutParams(lp);
            row.addView(b);
        }
        row.setContentDescription(
                "Hadits" + (numLabel != null ? " " + numLabel : "") + ": "
                        + snippet(h.title, 80)
                        + (read.contains(h.id) ? ", sudah dibaca" : "")
                        + (books.contains(h.id) ? ", tersimpan di bookmark" : "")
                        + ", ketuk untuk membuka");
        row.setOnClickListener(v -> openDetail(a, h.id, ctx));
        return row;
    }

    /** Daftar hadith dengan jumlah awal = shown dan tombol »Muat lagi«. */
    static void addRows(MainActivity a, LinearLayout wrap, List<Integer> ids, boolean arb) {
        addRows(a, wrap, ids, arb, shown, true);
    }

    /** Tampilkan paling banyak startCount baris pertama; pager = tampilkan
     * tombol »Muat lagi« bila masih ada sisa. */
    static void addRows(MainActivity a, LinearLayout wrap, List<Integer> ids, boolean arb,
                        int startCount, boolean pager) {
        addRowsFrom(a, wrap, ids, arb, 0, Math.min(startCount, ids.size()), pager);
    }

    static void addRowsFrom(MainActivity a, LinearLayout wrap, List<Integer> ids, boolean arb,
                            int from, int to, boolean pager) {
        for (int i = from; i < to; i++) {
            Hadith h = byId.get(ids.get(i));
            if (h == null) continue;
            String num = null;
            if (arb) {
                Integer no = arbNoOf.get(h.id);
                num = no != null ? String.valueOf(no) : String.valueOf(i + 1);
            }
            wrap.addView(hadithRow(a, h, ids, num));
            if (i < to - 1) wrap.addView(a.divider());
        }
        if (pager && ids.size() > to) {
            View sp = a.spacer(12);
            wrap.addView(sp);
            Button more = a.btn("Muat lagi (" + (ids.size() - to) + " hadits)");
            more.setOnClickListener(v -> {
                wrap.removeView(sp);
                wrap.removeView(more);
                shown = Math.min(to + 80, ids.size());
                if (to > 0) wrap.addView(a.divider()); // pemisah dari batch sebelumnya
                addRowsFrom(a, wrap, ids, arb, to, shown, true);
            });
            wrap.addView(more);
        }
    }

    // ===== render utama =====

    public static void build(MainActivity a, LinearLayout wrap) {
        ensure(a); // idempoten — hanya memuat bila data belum ada
        if (all == null || all.isEmpty()) {
            wrap.addView(a.tv("Data hadits belum tersedia.", 15, false, Design.INK2));
            return;
        }
        if (screen.equals("detail")) buildDetail(a, wrap);
        else if (screen.equals("arbain")) buildArbain(a, wrap);
        else if (screen.equals("cat")) buildCat(a, wrap);
        else if (screen.equals("bookmark")) buildBookmarks(a, wrap);
        else buildHome(a, wrap);
    }

    /** Header tetap: judul + tab (Al-Qur'an | Hadits); tab Al-Qur'an keluar dari modul. */
    static void segmentedHeader(MainActivity a, LinearLayout wrap) {
        wrap.addView(a.tv("Qur'an & Hadits", 26, true, Design.INK));
        wrap.addView(a.spacer(14));
        wrap.addView(a.segmented(new String[]{"Al-Qur'an", "Hadits"},
                1,
                index -> {
                    if (index == 0) {
                        active = false;
                        screen = "home";
                        go(a);
                    }
                }));
        wrap.addView(a.spacer(14));
    }

    static void buildHome(MainActivity a, LinearLayout wrap) {
        segmentedHeader(a, wrap);
        EditText search = a.searchField(wrap, "Cari hadits, tema, atau perawi...", query, 6);
        LinearLayout hits = new LinearLayout(a);
        hits.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(hits);
        final Runnable[] render = {null};
        render[0] = () -> {
            hits.removeAllViews();
            if (query.trim().isEmpty()) return;
            List<Integer> res = search(query);
            hits.addView(a.spacer(6));
            hits.addView(sectionLabel(a, "HASIL PENCARIAN (" + res.size() + ")"));
            if (res.isEmpty())
                hits.addView(a.tv("Tidak ada hadits yang cocok.", 14, false, Design.INK2));
            addRows(a, hits, res, false, 50, false);
            if (res.size() > 50)
                hits.addView(a.tv("Menampilkan 50 pertama, persempit kata kunci untuk hasil lain.",
                        12, false, Design.INK2));
            hits.addView(a.spacer(10));
            hits.addView(a.divider());
        };
        // Debounce: hasil baru dirender kalau pengetik jeda 250 ms.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a2, int b, int c) {}
            public void onTextChanged(CharSequence s, int a2, int b, int c) {}
            @Override
            public void afterTextChanged(Editable e) {
                query = e.toString();
                final int gen = ++searchGen;
                hits.postDelayed(() -> {
                    if (gen == searchGen) render[0].run();
                }, 250);
            }
        });
        if (!query.trim().isEmpty()) render[0].run(); // pertahankan kueri yang masih ada

        // ── Hadits hari ini: deterministik per hari.
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.YEAR) * 372
                + now.get(Calendar.DAY_OF_YEAR);
        Hadith daily = all.get(Math.floorMod(day, all.size()));
        LinearLayout dc = a.card();
        dc.setBackground(Design.roundedStroke(
                Design.alpha(Design.ACCENT, Design.dark ? 26 : 20),
                Design.alpha(Design.ACCENT, 110), 20, a));
        dc.addView(sectionLabel(a, "HADITS HARI INI"));
        dc.addView(a.spacer(8));
        TextView quote = a.tv("\u201c" + snippet(daily.title, 180) + "\u201d", 14, true,
                Design.INK);
        quote.setLineSpacing(0f, 1.35f);
        dc.addView(quote);
        dc.addView(a.spacer(8));
        LinearLayout dailyRow = a.hrow();
        dailyRow.addView(a.tv(daily.attribution, 13, false, Design.INK2),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView share = a.tv("Bagikan", 13, true, Design.ACCENT_TEXT);
        share.setPadding(a.dp(10), a.dp(6), a.dp(2), a.dp(6));
        share.setContentDescription("Bagikan hadits hari ini");
        a.ripple(share);
        share.setOnClickListener(v -> share(a, daily));
        dailyRow.addView(share);
        dc.addView(dailyRow);
        a.ripple(dc, 20);
        dc.setContentDescription("Hadits hari ini: " + snippet(daily.title, 120)
                + (daily.attribution.isEmpty() ? "" : ", " + daily.attribution)
                + ", ketuk untuk membaca");
        dc.setOnClickListener(v -> openDetail(a, daily.id, null));
        wrap.addView(dc);
        wrap.addView(a.spacer(20));
        LinearLayout kh = a.hrow();
        kh.addView(sectionLabel(a, "KITAB / KOLEKSI HADITS"),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        wrap.addView(kh);
        int readN = arbainReadCount(a);
        LinearLayout ab = a.card();
        LinearLayout abHead = a.hrow();
        TextView n42 = a.tv("42", 16, true, Design.ON_ACCENT);
        n42.setGravity(Gravity.CENTER);
        n42.setBackground(Design.rounded(Design.ACCENT, 24, a));
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(a.dp(48), a.dp(48));
        nl.rightMargin = a.dp(14);
        n42.setLayoutParams(nl);
        abHead.addView(n42);
        LinearLayout abTxt = new LinearLayout(a);
        abTxt.setOrientation(LinearLayout.VERTICAL);
        abTxt.addView(a.tv("Arbain Nawawi", 17, true, Design.INK));
        abTxt.addView(a.tv("42 hadits pokok pilihan", 13, false, Design.INK2));
        abHead.addView(abTxt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        abHead.addView(a.tv(readN + " / 42 dibaca", 13, true, Design.ACCENT_TEXT));
        ab.addView(abHead);
        ab.addView(a.spacer(12));
        ab.addView(progressBar(a, readN, 42));
        int lastNo = Store.p(a).getInt("hLastArbain", 0);
        if (lastNo >= 1 && lastNo <= 42) {
            ab.addView(a.spacer(10));
            ab.addView(a.tv("Terakhir: Hadits " + lastNo + "  •  Lanjutkan ›",
                    13, true, Design.ACCENT_TEXT));
        }
        a.ripple(ab, 20);
        ab.setContentDescription("Arbain Nawawi, 42 hadits, ketuk untuk membuka");
        ab.setOnClickListener(v -> openArbain(a));
        wrap.addView(ab);
        // ── Kartu kitab yang belum tersedia: Shahih Bukhari & Shahih Muslim, berdampingan.
        {
            LinearLayout soonRow = a.hrow();
            LinearLayout.LayoutParams srp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            srp.topMargin = a.dp(12);
            soonRow.setLayoutParams(srp);
            soonRow.addView(soonCard(a, "Shahih Bukhari"),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            View gap = new View(a);
            gap.setLayoutParams(new LinearLayout.LayoutParams(a.dp(12), 1));
            soonRow.addView(gap);
            soonRow.addView(soonCard(a, "Shahih Muslim"),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            wrap.addView(soonRow);
        }
        // ── Hadits Tersimpan: hanya hitung bookmark yang id-nya masih ada di data.
        int bm = 0;
        for (int id : idSet(a, "hBookmarks")) if (byId.containsKey(id)) bm++;
        wrap.addView(a.bookmarkCard(
                "Hadits Tersimpan (Bookmark)",
                "Hadits yang ditandai",
                bm + " hadits", false,
                "Hadits tersimpan, " + bm + " hadits", () -> {
                    screen = "bookmark";
                    shown = 80;
                    go(a);
                }));
        wrap.addView(a.spacer(20));

        LinearLayout th = a.hrow();
        th.addView(sectionLabel(a, "HADITS PILIHAN (TEMA)"),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        th.addView(a.tv(all.size() + " hadits", 12, false, Design.INK2));
        wrap.addView(th);
        wrap.addView(a.spacer(6)); // jarak antara header tema dan kategori pertama
        for (Category k : roots()) {
            LinearLayout row = a.hrow();
            row.setPadding(0, a.dp(7), 0, a.dp(7));
            a.ripple(row);
            row.addView(a.letterBadge(k.title));
            row.addView(a.tv(k.title, 14, false, Design.INK),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(a.tv(String.valueOf(k.count), 11, false, Design.INK2));
            a.rowChevron(row);
            row.setContentDescription("Kategori " + k.title + ", " + k.count + " hadits");
            row.setOnClickListener(v -> openCat(a, k.id));
            wrap.addView(row);
            wrap.addView(a.divider());
        }
    }

    /** Kartu redup »Segera hadir« untuk kitab yang belum tersedia. */
    static LinearLayout soonCard(MainActivity a, String title) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(Design.roundedStroke(Design.SURFACE, Design.LINE, 20, a));
        box.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(14));
        box.setAlpha(0.75f);
        LinearLayout head = a.hrow();
        Design.Icon ic = a.icon("book", 20, Design.INK2);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(a.dp(20), a.dp(20));
        ip.rightMargin = a.dp(8);
        ic.setLayoutParams(ip);
        head.addView(ic);
        head.addView(a.tv(title, 15, true, Design.INK));
        box.addView(head);
        box.addView(a.spacer(6));
        box.addView(a.tv("Segera hadir — dalam persiapan", 12, false, Design.INK2));
        box.setContentDescription(title + ", segera hadir, dalam persiapan");
        return box;
    }

    /** Progress bar: lebar fill dihitung dari lebar track setelah layout pertama. */
    static View progressBar(MainActivity a, int done, int total) {
        FrameLayout track = new FrameLayout(a);
        track.setBackground(Design.rounded(
                Design.alpha(Design.INK, Design.dark ? 36 : 22), 4, a));
        track.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(6)));
        View fill = new View(a);
        fill.setBackground(Design.rounded(Design.ACCENT, 4, a));
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(0, a.dp(6));
        fill.setLayoutParams(fp);
        track.addView(fill);
        track.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int w = track.getWidth();
                        if (w <= 0) return;
                        track.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (total > 0) {
                            // Minimal 6dp saat ada kemajuan supaya tetap terlihat.
                            fp.width = Math.max(done > 0 ? a.dp(6) : 0, w * done / total);
                            fill.setLayoutParams(fp);
                        }
                    }
                });
        return track;
    }

    /** Halaman daftar Arbain Nawawi dengan progres baca. */
    static void buildArbain(MainActivity a, LinearLayout wrap) {
        wrap.addView(header(a, "Arbain Nawawi",
                "42 hadits • Imam An-Nawawi",
                () -> openHome(a)));
        wrap.addView(a.spacer(14));
        int readN = arbainReadCount(a);
        LinearLayout card = a.card();
        card.addView(a.tv("Sudah dibaca " + readN + " dari 42",
                13, true, Design.INK));
        card.addView(a.spacer(10));
        card.addView(progressBar(a, readN, 42));
        wrap.addView(card);
        wrap.addView(a.spacer(8));
        List<Integer> ids = new ArrayList<>();
        for (ArbainEntry r : arbain) ids.add(r.id);
        addRows(a, wrap, ids, true);
    }

    static void buildCat(MainActivity a, LinearLayout wrap) {
        Category k = catById.get(catId);
        if (k == null) {
            buildHome(a, wrap);
            return;
        }
        if (listIds.isEmpty()) listIds = idsInCat(catId);
        wrap.addView(header(a, k.title, k.count + " hadits pilihan", () -> backCat(a)));

        List<Category> ch = children(catId);
        if (!ch.isEmpty()) {
            wrap.addView(a.spacer(14));
            wrap.addView(sectionLabel(a, "SUBTEMA"));
            wrap.addView(a.spacer(4));
            for (Category c : ch) {
                LinearLayout r = a.hrow();
                r.setPadding(0, a.dp(7), 0, a.dp(7));
                r.setMinimumHeight(a.dp(48));
                r.setContentDescription(c.title + ", " + c.count + " hadits, ketuk untuk membuka");
                a.ripple(r);
                r.addView(a.tv(c.title, 14, false, Design.INK),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                r.addView(a.tv(String.valueOf(c.count), 11, false, Design.INK2));
                a.rowChevron(r);
                r.setOnClickListener(v -> openCat(a, c.id));
                wrap.addView(r);
                wrap.addView(a.divider());
            }
        }

        wrap.addView(a.spacer(14));
        wrap.addView(sectionLabel(a, "HADITS"));
        wrap.addView(a.spacer(4));
        addRows(a, wrap, listIds, false);
    }

    static void buildBookmarks(MainActivity a, LinearLayout wrap) {
        // Salin dan bersihkan id yang basi sebelum ditampilkan.
        List<Integer> ids = new ArrayList<>(idSet(a, "hBookmarks"));
        ids.removeIf(id -> !byId.containsKey(id));
        Collections.reverse(ids); // tersimpan terakhir = paling atas
        wrap.addView(header(a, "Bookmark saya",
                ids.size() + " hadits tersimpan", () -> openHome(a)));
        wrap.addView(a.spacer(8));
        if (ids.isEmpty())
            wrap.addView(a.tv("Belum ada bookmark. Ketuk ikon bookmark di detail hadits.",
                    14, false, Design.INK2));
        addRows(a, wrap, ids, false);
    }

    // ===== detail hadits =====

    /** Gaya teks Arab hadits: ukuran huruf dan gaya huruf dari preferensi Qur'an. */
    static void applyHadithArabic(MainActivity a, TextView tv) {
        tv.setTextSize(Quran.fontSizePref(a));
        // IndoPak memakai font Arab Qur'an; selain itu font sistem.
        if (Quran.indopakScript(a))
            Quran.applyArabicFont(a, tv);
        else
            tv.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        Quran.tightenArabic(tv);
        tv.setGravity(Gravity.RIGHT);
        tv.setTextDirection(View.TEXT_DIRECTION_RTL);
        tv.setLineSpacing(0f, 1.5f);         // beri ruang diakritik, terutama saat diperbesar
    }

    static AlertDialog haditsSettingsDialog; // dialog pengaturan tunggal — lihat readingSettings
    static String settingsTitle = "Pengaturan baca Hadits";
    // Catatan pengganti di atas dialog; null = catatan bawaan.
    static String settingsNote = null;
    // Dijalankan sesudah gaya huruf Arab diterapkan; dikosongkan saat dialog ditutup.
    static Runnable arabicApplyHook = null;

    /** Dialog pengaturan baca Hadits: gaya huruf dan ukuran huruf Arab,
     * memakai preferensi yang sama dengan Qur'an. */
    static void readingSettings(MainActivity a, Hadith h, TextView arabicView) {
        if (haditsSettingsDialog != null && haditsSettingsDialog.isShowing()) return;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(4));

        TextView note = a.tv(settingsNote != null ? settingsNote
                : "Pengaturan ini sama dengan Al-Qur'an: sekali atur berlaku di keduanya. " +
                "Isi hadits tidak berubah, hanya gaya huruf Arabnya.", 12, false, Design.INK2);
        note.setLineSpacing(0f, 1.3f);
        box.addView(note);

        LinearLayout sec = Quran.settingsGroup(a, box, "Arabic");
        final Runnable onScriptChange = () -> {
            applyHadithArabic(a, arabicView);
            if (arabicApplyHook != null) arabicApplyHook.run();
        };
        sec.addView(Quran.scriptChoiceRow(a, onScriptChange));
        sec.addView(a.divider());
        // Pratinjau ukuran: 10 kata awal teks Arab hadits.
        sec.addView(Quran.fontSizeChoiceRow(a, () -> {
            String[] words = h.arab.trim().split("\\s+");
            StringBuilder s = new StringBuilder();
            for (int w = 0; w < Math.min(10, words.length); w++) {
                if (s.length() > 0) s.append(' ');
                s.append(words[w]);
            }
            return s.toString();
        }, v -> applyHadithArabic(a, v), onScriptChange));

        ScrollView sv = new ScrollView(a);
        sv.addView(box);
        haditsSettingsDialog = a.dialogBuilder()
                .setTitle(settingsTitle).setView(sv)
                .setPositiveButton("Tutup", null)
                .setOnDismissListener(d -> {
                    Quran.childDialogs.remove(d);
                    arabicApplyHook = null;
                    if (d == haditsSettingsDialog) haditsSettingsDialog = null;
                })
                .show();
        Quran.childDialogs.add(haditsSettingsDialog);
    }

    static LinearLayout detailTopBar(MainActivity a, String subtitle, Runnable back,
                                     boolean initialBookmark, Supplier<Boolean> onToggleBookmark,
                                     String shareLabel, Runnable onShare,
                                     String settingsLabel, Runnable onSettings) {
        LinearLayout row = a.hrow();
        row.addView(a.backButton("Kembali", Design.INK, back));
        row.addView(a.tv(subtitle, 13, false, Design.INK2),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        boolean[] on = {initialBookmark};
        LinearLayout toggle = new LinearLayout(a);
        toggle.setGravity(Gravity.CENTER);
        toggle.setMinimumWidth(a.dp(44));
        toggle.setMinimumHeight(a.dp(44));
        Design.Icon ic = a.icon("bookmark", 20,
                on[0] ? Design.ACCENT_TEXT : Design.INK2);
        toggle.addView(ic);
        toggle.setContentDescription(on[0] ? "Hapus bookmark" : "Tambah bookmark");
        toggle.setSelected(on[0]);
        a.ripple(toggle, 999);
        toggle.setOnClickListener(v -> {
            on[0] = onToggleBookmark.get();
            ic.setKind("bookmark", on[0] ? Design.ACCENT_TEXT : Design.INK2);
            toggle.setContentDescription(on[0] ? "Hapus bookmark" : "Tambah bookmark");
            toggle.setSelected(on[0]);
            Toast.makeText(a, on[0] ? "Bookmark ditambah" : "Bookmark dihapus", Toast.LENGTH_SHORT).show();
        });
        row.addView(toggle);
        LinearLayout share = new LinearLayout(a);
        share.setGravity(Gravity.CENTER);
        share.setMinimumWidth(a.dp(44));
        share.setMinimumHeight(a.dp(44));
        share.addView(a.icon("share", 20, Design.INK2));
        share.setContentDescription(shareLabel);
        a.ripple(share, 999);
        share.setOnClickListener(v -> onShare.run());
        row.addView(share);
        LinearLayout settings = new LinearLayout(a);
        settings.setGravity(Gravity.CENTER);
        settings.setMinimumWidth(a.dp(44));
        settings.setMinimumHeight(a.dp(44));
        settings.addView(a.icon("gear", 20, Design.INK2));
        settings.setContentDescription(settingsLabel);
        a.ripple(settings, 999);
        settings.setOnClickListener(v -> onSettings.run());
        row.addView(settings);
        return row;
    }

    /** Navigasi »Sebelumnya/Berikutnya« dalam konteks daftar yang membuka detail. */
    static LinearLayout prevNextNav(MainActivity a, int pos, int total, Runnable prev, Runnable next) {
        LinearLayout nav = a.hrow();
        Button p = a.btn("‹ Sebelumnya");
        p.setEnabled(pos > 0);
        if (pos <= 0) p.setAlpha(0.4f);
        p.setOnClickListener(v -> {
            if (pos > 0) prev.run();
        });
        nav.addView(p, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View gap = new View(a);
        gap.setLayoutParams(new LinearLayout.LayoutParams(a.dp(12), 1));
        nav.addView(gap);
        Button n = a.btn("Berikutnya ›");
        n.setEnabled(pos < total - 1);
        if (pos >= total - 1) n.setAlpha(0.4f);
        n.setOnClickListener(v -> {
            if (pos < total - 1) next.run();
        });
        nav.addView(n, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return nav;
    }

    /** Halaman detail: bilah atas · judul · lencana · arab · terjemahan ·
     * penjelasan · takhrij · faedah · tombol aksi · navigasi. */
    static void buildDetail(MainActivity a, LinearLayout wrap) {
        Hadith h = byId.get(detailId);
        if (h == null) {
            buildHome(a, wrap);
            return;
        }
        Integer no = arbNoOf.get(h.id);
        String theme = arbThemeOf.get(h.id);

        // --- bilah atas. Teks Arab dibuat dulu supaya tombol pengaturan bisa merujuknya.
        TextView arab = a.tv(h.arab, Quran.fontSizePref(a), false, Design.INK);
        applyHadithArabic(a, arab);
        String bar = no != null ? "Arbain Nawawi • " + no : "Hadits Pilihan";
        wrap.addView(detailTopBar(a, bar, () -> onBack(a),
                idSet(a, "hBookmarks").contains(h.id), () -> toggleBookmark(a, h.id),
                "Bagikan hadits", () -> share(a, h),
                "Pengaturan baca Hadits", () -> {
                    settingsTitle = "Pengaturan baca Hadits";
                    settingsNote = null;
                    arabicApplyHook = null;
                    readingSettings(a, h, arab);
                }));

        // --- judul (tema Arbain jika ada, jika tidak petikan judul hadits)
        wrap.addView(a.spacer(10));
        wrap.addView(a.tv(theme != null ? theme : snippet(h.title, 110), 24, true, Design.INK));

        // --- lencana: derajat + status muttafaq 'alaih
        wrap.addView(a.spacer(10));
        LinearLayout badges = a.hrow();
        boolean longGrade = h.grade.length() > 20;
        if (!h.grade.isEmpty() && !longGrade) badges.addView(badge(a, h.grade, true));
        // Muttafaq 'alaih: disebut langsung, atau takhrij memuat Bukhari dan Muslim.
        String attrLower = h.attribution.toLowerCase(Locale.US);
        if (attrLower.contains("muttafaq")
                || attrLower.contains("bukhari") && attrLower.contains("muslim"))
            badges.addView(badge(a, "Muttafaq 'alaih", false));
        wrap.addView(badges);
        if (longGrade) {
            wrap.addView(a.spacer(8));
            wrap.addView(a.tv("Derajat: " + h.grade, 13, true, Design.ACCENT_TEXT));
        }

        // --- kartu Arab
        LinearLayout card = a.card();
        card.addView(arab);
        if (!h.intro.isEmpty()) {
            card.addView(a.spacer(10));
            card.addView(a.tv(h.intro, 13, false, Design.ACCENT_TEXT));
        }
        wrap.addView(card);

        // --- terjemahan

        wrap.addView(a.spacer(18));
        wrap.addView(sectionLabel(a, "TERJEMAHAN"));
        wrap.addView(a.spacer(8));
        TextView t = a.tv(h.terjemah, 16, false, Design.INK);
        t.setLineSpacing(0f, 1.35f);
        wrap.addView(t);

        // --- penjelasan

        if (!h.explanation.isEmpty()) {
            wrap.addView(a.spacer(18));
            wrap.addView(sectionLabel(a, "PENJELASAN"));
            wrap.addView(a.spacer(8));
            TextView ex = a.tv(h.explanation, 15, false, Design.INK);
            ex.setLineSpacing(0f, 1.35f);
            wrap.addView(ex);
        }

        // --- takhrij

        if (!h.attribution.isEmpty()) {
            wrap.addView(a.spacer(18));
            wrap.addView(sectionLabel(a, "TAKHRIJ"));
            wrap.addView(a.spacer(8));
            wrap.addView(a.tv(h.attribution, 15, false, Design.INK));
        }

        // --- faedah: poin-poin dipisah \u0002, ditampilkan sebagai daftar berbutir.

        if (!h.hints.trim().isEmpty()) {
            wrap.addView(a.spacer(18));
            wrap.addView(sectionLabel(a, "FAEDAH"));
            wrap.addView(a.spacer(8));
            for (String raw : h.hints.split("\u0002")) { // pecah setiap poin
                String p = raw.trim();
                if (p.isEmpty()) continue;
                // buang penomoran di awal poin (mis. "1-", "2.", "3)")
                String pText = p.replaceFirst("^\\d+\\s*[-.)]\\s*", "");
                LinearLayout hr = a.hrow();
                hr.setGravity(Gravity.TOP);
                TextView b = a.tv("•", 15, true, Design.ACCENT_TEXT);
                b.setPadding(0, 0, a.dp(8), 0);
                hr.addView(b);
                TextView hv = a.tv(pText, 15, false, Design.INK);
                hv.setLineSpacing(0f, 1.35f);
                hr.addView(hv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                hr.setPadding(0, a.dp(3), 0, a.dp(3));
                wrap.addView(hr);
            }
        }

        // --- tombol aksi

        wrap.addView(a.spacer(22));
        boolean[] isRead = {idSet(a, "hRead").contains(h.id)};
        LinearLayout acts = a.hrow();
        Button readBtn = a.btn(isRead[0] ? "✓ Sudah Dibaca" : "Tandai Sudah Dibaca");
        readBtn.setTextColor(Design.ACCENT_TEXT);
        readBtn.setBackground(Design.roundedStroke(
                Design.SURFACE, Design.alpha(Design.ACCENT, 150), 12, a));
        readBtn.setOnClickListener(v -> {
            isRead[0] = !isRead[0];
            markRead(a, h.id, isRead[0]);
            readBtn.setText(isRead[0] ? "✓ Sudah Dibaca" : "Tandai Sudah Dibaca");
        });
        acts.addView(readBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View gap = new View(a);
        gap.setLayoutParams(new LinearLayout.LayoutParams(a.dp(12), 1));
        acts.addView(gap);
        Button shareBtn = a.accentBtn("Bagikan Hadits");
        shareBtn.setOnClickListener(v -> share(a, h));
        acts.addView(shareBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        wrap.addView(acts);

        // --- navigasi dalam konteks (hasil pencarian / daftar yang sedang dibuka)
        int pos = detailCtx.indexOf(h.id);
        if (pos >= 0 && detailCtx.size() > 1) {
            wrap.addView(a.spacer(14));
            wrap.addView(prevNextNav(a, pos, detailCtx.size(),
                    () -> openDetail(a, detailCtx.get(pos - 1), detailCtx),
                    () -> openDetail(a, detailCtx.get(pos + 1), detailCtx)));
        }

        wrap.addView(a.spacer(18));
        TextView src = a.tv("Sumber: HadeethEnc.com", 12, false, Design.INK2);
        src.setGravity(Gravity.CENTER);
        wrap.addView(src);
    }

    // ===== model ringan =====

    static class Hadith {
        int id;
        String title, arab, terjemah, intro, attribution, grade, explanation, hints;
        List<Integer> cats = new ArrayList<>();
        String searchText; // teks pencarian ternormalisasi, dibentuk saat pertama dicari
    }

    static class Category {
        int id, parent, count;
        String title;
    }

    static class ArbainEntry {
        int no, id;
        String theme;
    }
}
