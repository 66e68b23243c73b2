package id.talnofen;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bacaan Sholat, Doa, dan Dzikir.
 * Data: assets/doa/doa.tsv.gz dari OpenDua (Hisn al-Muslim).
 */
public class Doa {

    public static final String SNAPSHOT = "16 Desember 2026";

    // ------------------------------------------------------------- data --

    static class Item {
        String label, arab, arabIndo, latin, arti;
        int times;
    }

    static class DoaEntry {
        String id;
        int chapter;
        String chapterTitle, title, step, sourceRef, notes;
        List<Item> items = new ArrayList<>();
        String searchText = null;   // lazy, teks ternormalisasi untuk pencarian

        int maxTimes() {
            int m = 0;
            for (Item it : items) m = Math.max(m, it.times);
            return m;
        }
    }

    static class Group {
        String title, sub;
        int[] chapters;
        Group[] subs;
        List<String> fixedIds;
        List<String> idsCache = null;

        Group(String title, String sub, int... chapters) {
            this.title = title; this.sub = sub; this.chapters = chapters;
        }

        List<String> ids() {
            if (idsCache == null) {
                idsCache = fixedIds != null ? fixedIds : idsOf(inChapters(chapters));
            }
            return idsCache;
        }
    }

    static List<DoaEntry> all = null;
    static Map<String, DoaEntry> byId = null;

    static String unesc(String s) { return Hadits.unesc(s); }

    static synchronized void resetData() {
        all = null;
        byId = null;
        groupsCache[0] = null; groupsCache[1] = null;
        prefetchStarted = false;
    }

    // ---------------------------------------------------------- prefetch --

    static boolean prefetchStarted = false;

    /** Pemanasan data Doa di thread latar. */
    static void prefetch(Context ctx) {
        synchronized (Doa.class) {
            if (prefetchStarted || all != null) return;
            prefetchStarted = true;
        }
        final Context app = ctx.getApplicationContext();
        Thread th = new Thread(() -> ensure(app));
        th.setPriority(Thread.NORM_PRIORITY - 1);
        th.start();
    }

    static synchronized void ensure(Context ctx) {
        if (all != null) return;
        final List<DoaEntry> list = new ArrayList<>(256);
        final Map<String, DoaEntry> map = new HashMap<>(512);
        try (BufferedReader br = Hadits.assetReader(ctx, "doa/doa.tsv.gz", true)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.isEmpty()) continue;
                String[] c = line.split("\t", -1);
                if (c.length < 9) continue;
                DoaEntry d = new DoaEntry();
                d.id = c[0];
                try { d.chapter = Integer.parseInt(c[1]); } catch (Exception ignored) {}
                d.chapterTitle = unesc(c[2]);
                d.title = unesc(c[3]);
                d.step = unesc(c[4]);
                d.sourceRef = unesc(c[5]);
                d.notes = unesc(c[6]);
                for (String itRaw : unesc(c[7]).split("\u0002", -1)) {
                    if (itRaw.isEmpty()) continue;
                    String[] f = itRaw.split("\u0003", -1);
                    if (f.length < 6) continue;
                    Item it = new Item();
                    it.label = f[0]; it.arab = f[1]; it.arabIndo = f[2]; it.latin = f[3]; it.arti = f[4];
                    try { it.times = Integer.parseInt(f[5]); } catch (Exception ignored) {}
                    d.items.add(it);
                }
                if (d.items.isEmpty()) continue;
                list.add(d);
                map.put(d.id, d);
            }
        } catch (Exception ignored) { return; }
        if (list.isEmpty()) return;
        byId = map;
        all = list;
    }

    // ------------------------------------------------------- taksonomi --

    static List<DoaEntry> inChapters(int... chapters) {
        Set<Integer> f = new HashSet<>();
        for (int c : chapters) f.add(c);
        List<DoaEntry> r = new ArrayList<>();
        for (DoaEntry d : all) if (f.contains(d.chapter)) r.add(d);
        return r;
    }

    static List<String> idsOf(List<DoaEntry> entries) {
        List<String> r = new ArrayList<>();
        for (DoaEntry e : entries) r.add(e.id);
        return r;
    }

    /** Urutan bacaan sholat dari takbir sampai salam. */
    static List<String> bacaanSholatIds() {
        List<String> r = new ArrayList<>();
        if (byId.containsKey("talnofen-takbir")) r.add("talnofen-takbir");
        r.addAll(idsOf(inChapters(16)));
        if (byId.containsKey("talnofen-alfatihah")) r.add("talnofen-alfatihah");
        r.addAll(idsOf(inChapters(17, 18, 19, 20, 21, 22, 23, 24)));
        if (byId.containsKey("talnofen-salam")) r.add("talnofen-salam");
        r.addAll(idsOf(inChapters(32, 33)));
        return r;
    }

    // ------------------------------------------------------ pengelompokan --

    @SuppressWarnings("unchecked")
    static final List<Group>[] groupsCache = new List[2];

    static List<Group> groups(int tab) {
        List<Group> cached = groupsCache[tab];
        if (cached != null) return cached;
        return groupsCache[tab] = buildGroups(tab);
    }

    static List<Group> buildGroups(int tab) {
        List<Group> g = new ArrayList<>();
        if (tab == 0) {
            Group bacaanSholat = new Group("Bacaan Sholat", "Berurutan dari takbir sampai salam");
            bacaanSholat.fixedIds = bacaanSholatIds();
            g.add(bacaanSholat);
            g.add(new Group("Doa Setelah Sholat", "Dzikir dan doa usai salam", 25));

            Group daily = new Group("Doa Sehari-hari", "Doa keseharian berkategori");
            daily.subs = new Group[]{
                new Group("Bangun dan Tidur", "Bangun, sebelum tidur, mimpi", 1, 28, 29, 30, 31),
                new Group("Pakaian dan Rumah", "Berpakaian, keluar dan masuk rumah", 2, 3, 4, 5, 10, 11),
                new Group("Wudu, Masjid, dan Adzan", "Bersuci, masjid, menjawab adzan", 6, 7, 8, 9, 12, 13, 14, 15),
                new Group("Kesulitan dan Perlindungan", "Cemas, utang, gangguan setan, istikharah",
                    26, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 88, 92, 94, 128),
                new Group("Keluarga, Sakit, dan Jenazah", "Anak, menjenguk sakit, kematian",
                    47, 48, 49, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60),
                new Group("Alam dan Cuaca", "Angin, hujan, hilal, suara hewan", 61, 62, 63, 64, 65, 66, 67, 110, 111),
                new Group("Puasa dan Makan", "Berbuka, makan, bersin, menyembelih", 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 127),
                new Group("Pernikahan", "Pengantin dan hubungan suami istri", 79, 80, 81),
                new Group("Akhlak dan Pergaulan", "Marah, majelis, salam, pujian, kebaikan",
                    82, 83, 84, 85, 86, 87, 89, 90, 91, 93, 106, 108, 109, 112, 113, 114, 122, 123),
                new Group("Kesehatan dan Ketakutan", "Nyeri, 'ain, rasa takut", 124, 125, 126),
                new Group("Perjalanan", "Naik kendaraan, safar, pulang", 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105),
                new Group("Haji dan Umrah", "Talbiyah, Safa-Marwah, Arafah, Mina", 115, 116, 117, 118, 119, 120, 121)
            };
            List<String> flat = new ArrayList<>();
            for (Group s : daily.subs) flat.addAll(s.ids());
            daily.fixedIds = flat;
            g.add(daily);
        } else {
            g.add(new Group("Dzikir Pagi dan Petang", "Dibaca setelah Subuh dan Ashar", 27));
            g.add(new Group("Dzikir Setelah Sholat", "Dzikir usai sholat fardhu", 25));
            g.add(new Group("Istigfar dan Taubat", "Memohon ampun kepada Allah", 129));
            g.add(new Group("Keutamaan Dzikir", "Bacaan dzikir dan keutamaannya", 130));
        }
        return g;
    }

    // -------------------------------------------------------- bookmark --

    static String bookmarkRaw = null;
    static Set<String> bookmarkCache = null;

    /** Read-only. Jangan dimodifikasi, caller wajib copy-on-write. */
    static Set<String> bookmarkSet(Context ctx) {
        String raw = Store.p(ctx).getString("dBookmarks", "");
        if (raw.equals(bookmarkRaw)) return bookmarkCache;
        Set<String> s = new LinkedHashSet<>();
        for (String part : raw.split(","))
            if (!part.isEmpty()) s.add(part);
        bookmarkRaw = raw;
        return bookmarkCache = Collections.unmodifiableSet(s);
    }

    static boolean toggleBookmark(Context ctx, String id) {
        Set<String> s = new LinkedHashSet<>(bookmarkSet(ctx));
        boolean added = !s.contains(id);
        if (added) s.add(id); else s.remove(id);
        StringBuilder sb = new StringBuilder();
        for (String part : s) {
            if (sb.length() > 0) sb.append(',');
            sb.append(part);
        }
        Store.p(ctx).edit().putString("dBookmarks", sb.toString()).apply();
        return added;
    }

    // ------------------------------------------------------- navigasi --

    /** Tampilkan ulang tab induk, agar chrome bawah menyorot Sholat. */
    static void go(MainActivity a) {
        a.resetScroll("sholat");
        a.showTab("sholat", false);
    }

    /** Masuk: muat data, tampilkan landing (daftar kelompok). */
    static void open(MainActivity a) {
        ensure(a);
        active = true; screen = "home"; query = "";
        go(a);
    }

    /** Buka layar daftar doa, mulai pager paginate dari awal. */
    static void openList(MainActivity a, String title, String sub, List<String> ids) {
        listTitle = title; listSub = sub; listIds = ids; shown = 80;
        detailCtxTitle = title;     // dibaca oleh detail yang dibuka dari daftar ini
        if (!screen.equals("list")) listFrom     = screen;  // daftarnya berasal dari mana
        prevScreen = listFrom;
        screen = "list"; go(a);
    }

    /** Buka detail doa; ctx = id berurutan yang mendasari prev/next. */
    static void openDetail(MainActivity a, String id, List<String> ctx) {
        // Dari luar daftar dan detail (misalnya bookmark), tidak ada judul daftar.
        if (!screen.equals("list") && !screen.equals("detail")) detailCtxTitle = "";
        counterCounts.clear();
        detailId = id;
        detailCtx = ctx != null ? new ArrayList<>(ctx) : new ArrayList<>();
        if (!screen.equals("detail")) prevScreen = screen;   // rantai prev/next adalah satu sesi
        screen = "detail"; go(a);
    }

    /** Back sistem dan tombol kembali. Return false kalau Doa belum aktif. */
    static boolean onBack(MainActivity a) {
        if (!active) return false;
        if (screen.equals("detail")) {
            screen = !prevScreen.equals("detail") ? prevScreen : "home";
            go(a); return true;
        }
        if (screen.equals("list")) {
            // Kembali ke asal daftar (listFrom).
            screen = !listFrom.equals("groups") ? "home" : "groups";
            prevScreen = "home"; listFrom = "home";
            go(a); return true;
        }
        if (screen.equals("groups") || screen.equals("bookmark")) {
            screen = "home"; go(a); return true;
        }
        active = false; go(a); return true;  // dari landing, tutup Doa
    }

    static String screen = "home", prevScreen = "home";
    static int tab = 0;     // 0=Doa, 1=Dzikir
    static boolean active = false; // layar Doa sedang dibuka

    // Sumber daftar saat ini.
    static String listTitle = "", listSub = "";
    static List<String> listIds = new ArrayList<>();
    // Asal daftar. Lihat openList.
    static String listFrom = "home";

    static String detailId = "";
    static List<String> detailCtx = new ArrayList<>();
    // Judul daftar tempat doa aktif dibuka: tampil di bilah atas detail,
    // supaya user tahu sedang di bagian mana. Kosong dari bookmark.
    static String detailCtxTitle = "";

    // ------------------------------------------------------------ layar --

    static String query = "";
    static int searchGen = 0;   // gerbang untuk debounce 250ms
    static int shown = 80;

    // -------------------------------------------------------- pencarian --

    static List<String> search(String q) {
        String nq = Hadits.norm(q.trim());
        List<String> r = new ArrayList<>();
        if (nq.isEmpty()) return r;
        String[] terms = nq.split("\\s+");
        for (DoaEntry d : all) {
            if (d.searchText == null) {
                StringBuilder sb = new StringBuilder();
                sb.append(d.title).append(' ').append(d.chapterTitle).append(' ').append(d.step);
                for (Item it : d.items)
                    sb.append(' ').append(it.latin).append(' ').append(it.arti).append(' ').append(it.arab);
                d.searchText = Hadits.norm(sb.toString());
            }
            boolean ok = true;
            for (String t : terms) if (!d.searchText.contains(t)) { ok = false; break; }
            if (ok) r.add(d.id);
        }
        return r;
    }

    /** Satu baris doa: nomor bulat aksen, judul, kutipan, badge x bila berulang. */
    static LinearLayout doaRow(MainActivity a, DoaEntry d, List<String> ctx, String num) {
        LinearLayout row = a.hrow();
        row.setPadding(0, a.dp(7), 0, a.dp(7));
        a.ripple(row);
        if (num != null) {
            TextView n = a.tv(num, 12, true, Design.ACCENT_TEXT);
            n.setGravity(Gravity.CENTER);
            n.setBackground(Design.roundedStroke(0, Design.alpha(Design.ACCENT, 140), 20, a));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(a.dp(38), a.dp(38));
            p.rightMargin = a.dp(10);
            n.setLayoutParams(p);
            row.addView(n);
        }
        LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
        col.addView(a.tv(d.title, 14, true, Design.INK));
        String qq = d.items.isEmpty() ? "" : Hadits.snippet(d.items.get(0).arti, 90);
        String sub = d.step.isEmpty() ? qq : d.step + " \u2022 " + qq;
        col.addView(a.tv(sub, 11, false, Design.INK2));
        row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (d.maxTimes() > 1) {
            TextView tm = a.tv(d.maxTimes() + "x", 11, true, Design.ACCENT_TEXT);
            tm.setGravity(Gravity.CENTER);
            tm.setBackground(Design.rounded(Design.alpha(Design.ACCENT, Design.dark ? 44 : 40), 20, a));
            tm.setPadding(a.dp(7), a.dp(3), a.dp(7), a.dp(3));
            row.addView(tm);
        }
        if (bookmarkSet(a).contains(d.id)) {
            Design.Icon bm = a.icon("bookmark", 18, Design.ACCENT_TEXT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(18), a.dp(18));
            lp.leftMargin = a.dp(8); bm.setLayoutParams(lp);
            row.addView(bm);
        }
        row.setContentDescription("Doa" + (num != null ? " " + num : "") + ": " + d.title
            + (d.maxTimes() > 1 ? ", dibaca " + d.maxTimes() + " kali" : "")
            + (bookmarkSet(a).contains(d.id) ? ", tersimpan di bookmark" : "")
            + ", ketuk untuk membuka");
        row.setOnClickListener(v -> openDetail(a, d.id, ctx));
        return row;
    }

    /** Tambah baris dari {@code ctx}; bar "Muat lagi" mengembang di tempat
        dan me-relayout tepat di bawah. */
    static void addRows(MainActivity a, LinearLayout col, List<String> ctx, boolean numbered) {
        addRowsFrom(a, col, ctx, numbered, 0, Math.min(shown, ctx.size()));
    }

    static void addRowsFrom(MainActivity a, LinearLayout col, List<String> ctx, boolean numbered, int from, int to) {
        for (int i = from; i < to; i++) {
            DoaEntry d = byId.get(ctx.get(i));
            if (d == null) continue;
            col.addView(doaRow(a, d, ctx, numbered ? String.valueOf(i + 1) : null));
            if (i < to - 1) col.addView(a.divider());
        }
        if (ctx.size() > to) {
            View sp = a.spacer(12); col.addView(sp);
            Button more = a.btn("Muat lagi (" + (ctx.size() - to) + " doa)");
            more.setOnClickListener(v -> {
                col.removeView(sp); col.removeView(more);
                int nxt = Math.min(to + 80, ctx.size()); shown = nxt;
                if (to > 0) col.addView(a.divider());
                addRowsFrom(a, col, ctx, numbered, to, nxt);
            });
            col.addView(more);
        }
    }

    /** Kartu kelompok: huruf bulat aksen + judul + sub + chevron dengan jumlah. */
    static LinearLayout groupRow(MainActivity a, Group g) {
        List<String> ids = g.ids();
        LinearLayout row = a.hrow();
        row.setPadding(0, a.dp(7), 0, a.dp(7));
        a.ripple(row);
        row.addView(a.letterBadge(g.title));
        LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
        col.addView(a.tv(g.title, 14, false, Design.INK));
        col.addView(a.tv(g.sub, 11, false, Design.INK2));
        row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(a.tv(ids.size() + " doa", 11, false, Design.INK2));
        a.rowChevron(row);
        row.setContentDescription(g.title + ", " + ids.size() + " doa, ketuk untuk membuka");
        row.setOnClickListener(v -> {
            if (g.subs != null) {
                groupsTitle = g.title; groupsSub = ids.size() + " doa berkategori";
                prevScreen = "home"; screen = "groups"; go(a);
            } else {
                openList(a, g.title, ids.size() + " doa", ids);
            }
        });
        return row;
    }

    static String groupsTitle = "", groupsSub = "";

    /** Bangun layar Doa sesuai screen aktif. */
    public static void build(MainActivity a, LinearLayout col) {
        ensure(a);   // synchronized; biasanya sudah dimuat oleh prefetch
        if (all == null || all.isEmpty()) {
            col.addView(a.tv("Data doa belum tersedia.", 15, false, Design.INK2));
            return;
        }
        if (screen.equals("detail")) { buildDetail(a, col); return; }
        if (screen.equals("list")) {
            boolean sholat = listTitle.equals("Bacaan Sholat");
            col.addView(Hadits.header(a, listTitle, listSub, () -> onBack(a)));
            col.addView(a.spacer(8));
            if (listIds.isEmpty())
                col.addView(a.tv("Belum ada doa di sini.", 14, false, Design.INK2));
            addRows(a, col, listIds, sholat);
            return;
        }
        if (screen.equals("groups")) {
            col.addView(Hadits.header(a, groupsTitle, groupsSub, () -> onBack(a)));
            col.addView(a.spacer(8));
            // Hanya subkelompok yang berisi doa.
            for (Group g : groups(tab)) {
                if (g.subs == null) continue;
                for (Group s : g.subs) {
                    if (s.ids().isEmpty()) continue;
                    col.addView(groupRow(a, s)); col.addView(a.divider());
                }
            }
            return;
        }
        if (screen.equals("bookmark")) {
            List<String> bm = new ArrayList<>(bookmarkSet(a)); Collections.reverse(bm);
            bm.removeIf(id -> !byId.containsKey(id));
            col.addView(Hadits.header(a, "Doa Tersimpan", bm.size() + " doa tersimpan", () -> onBack(a)));
            col.addView(a.spacer(8));
            if (bm.isEmpty())
                col.addView(a.tv("Belum ada bookmark. Ketuk ikon bookmark di detail doa.", 14, false, Design.INK2));
            addRows(a, col, bm, false);
            return;
        }
        // Landing: header, segmented Doa/Dzikir, kartu bookmark, pencarian, daftar kelompok.
        col.addView(Hadits.header(a, "Doa dan Dzikir", "Bacaan sholat, doa, dan dzikir Arab, latin, dan artinya", () -> onBack(a)));
        col.addView(a.spacer(14));
        col.addView(a.segmented(new String[]{"Doa","Dzikir"}, tab, i -> {
            tab = i; query = ""; go(a);
        }));
        col.addView(a.spacer(10));
        int bmCount = 0;
        for (String id : bookmarkSet(a)) if (byId.containsKey(id)) bmCount++;
        LinearLayout bmCard = a.bookmarkCard("Doa Tersimpan (Bookmark)", "Doa yang ditandai",
            bmCount + " doa", false, "Doa tersimpan, " + bmCount + " doa",
            () -> { screen = "bookmark"; shown = 80; go(a); });
        ((LinearLayout.LayoutParams) bmCard.getLayoutParams()).topMargin = 0;
        col.addView(bmCard);
        col.addView(a.spacer(10));
        EditText searchBox = a.searchField(col,
            "Cari doa, misalnya: tidur, utang, hujan...",
            query, 0);
        // Hasil pencarian digambar di kolom ini, dengan debounce 250ms.
        LinearLayout search = new LinearLayout(a); search.setOrientation(LinearLayout.VERTICAL);
        col.addView(search);
        Runnable[] renderSearch = {null};
        renderSearch[0] = () -> {
            search.removeAllViews();
            String q = query.trim();
            if (q.isEmpty()) return;
            List<String> res = search(query);
            search.addView(a.spacer(6));
            search.addView(Hadits.sectionLabel(a, "HASIL PENCARIAN (" + res.size() + ")"));
            if (res.isEmpty())
                search.addView(a.tv("Tidak ada doa yang cocok.", 14, false, Design.INK2));
            // Batas 100 hasil, terpisah dari paginate "shown" daftar biasa
            int was = shown; shown = 100;
            addRows(a, search, res.subList(0, Math.min(100, res.size())), false);
            shown = was;
            if (res.size() > 100)
                search.addView(a.tv("Menampilkan 100 pertama, persempit kata kunci untuk hasil lain.", 12, false, Design.INK2));
            search.addView(a.spacer(10)); search.addView(a.divider());
        };
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int b, int c, int af) {}
            @Override
            public void onTextChanged(CharSequence s, int b, int c, int af) {}
            @Override
            public void afterTextChanged(Editable s) {
                query = s.toString();
                final int gen = ++searchGen;
                search.postDelayed(() -> {
                    if (gen == searchGen) renderSearch[0].run();
                }, 250L);
            }
        });
        if (!query.trim().isEmpty()) renderSearch[0].run();

        for (Group g : groups(tab)) {
            if (g.ids().isEmpty()) continue;
            col.addView(groupRow(a, g)); col.addView(a.divider());
        }
    }

    // -------------------------------------------------------- detail --

    /** Bagikan teks doa ke aplikasi lain. */
    static void share(MainActivity a, DoaEntry d) {
        StringBuilder text = new StringBuilder();
        text.append(d.title).append("\n\n");
        for (Item it : d.items) {
            if (!it.label.isEmpty()) text.append(it.label).append("\n");
            text.append(it.arab).append("\n\n");
            if (!it.latin.isEmpty()) text.append(it.latin).append("\n\n");
            text.append(it.arti);
            if (it.times > 1) text.append(" (dibaca ").append(it.times).append("x)");
            text.append("\n\n");
        }
        if (!d.sourceRef.isEmpty()) text.append("Sumber: ").append(d.sourceRef).append("\n");
        text.append("Arab dan latin: OpenDua (Hisn al-Muslim), terjemahan: SahabatDoa");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        a.startActivity(Intent.createChooser(intent, "Bagikan doa"));
    }

    static void buildDetail(MainActivity a, LinearLayout col) {
        DoaEntry d = byId.get(detailId);
        if (d == null) { screen = "home"; build(a, col); return; }
        // View Arab dan item-nya, untuk diterapkan ulang saat setelan baca berubah.
        List<TextView> arabViews = new ArrayList<>();
        List<Item> arabItems = new ArrayList<>();
        col.addView(Hadits.detailTopBar(a,
            detailCtxTitle.isEmpty() ? "Doa dan Dzikir" : detailCtxTitle,
            () -> onBack(a), bookmarkSet(a).contains(d.id),
            () -> toggleBookmark(a, d.id), "Bagikan doa", () -> share(a, d),
            "Pengaturan baca Doa",
            () -> {
                if (arabViews.isEmpty()) return;
                Hadits.Hadith h = new Hadits.Hadith();
                Item first = arabItems.get(0);
                h.arab = Quran.indopakScript(a) && !first.arabIndo.isEmpty()
                    ? first.arabIndo : first.arab;
                // Setelan teks Arab yang sama dengan Al-Qur'an.
                Hadits.settingsTitle = "Pengaturan baca Doa";
                Hadits.settingsNote = "Pengaturan ini sama dengan Al-Qur'an: sekali atur berlaku di keduanya. Isi doa tidak berubah, hanya gaya huruf Arabnya.";
                Hadits.arabicApplyHook = () -> {
                    // Multi-item: refresh semua view Arab saat setelan berubah (bukan hanya
                    // yang pertama); indo-pak per item, bukan h.arab satu-untuk-semua.
                    for (int i = 0; i < arabViews.size(); i++) {
                        Item it = arabItems.get(i);
                        arabViews.get(i).setText(
                            Quran.indopakScript(a) && !it.arabIndo.isEmpty() ? it.arabIndo : it.arab);
                        Hadits.applyHadithArabic(a, arabViews.get(i));
                    }
                };
                // Item pertama sebagai contoh tampilan huruf.
                Hadits.readingSettings(a, h, arabViews.get(0));
            }));
        col.addView(a.spacer(10));
        // Langkah, sekali saja pada doa multi-item.
        if (!d.step.isEmpty()) {
            col.addView(Hadits.sectionLabel(a, d.step.toUpperCase(Locale.US)));
            col.addView(a.spacer(6));
        }
        col.addView(a.tv(d.title, 24, true, Design.INK));
        if (!d.chapterTitle.isEmpty() && !d.chapterTitle.equals(d.title)) {
            col.addView(a.spacer(4));
            col.addView(a.tv(d.chapterTitle, 13, false, Design.INK2));
        }
        int idx = 0;
        for (Item it : d.items) {
            final int thisIdx = idx++;
            col.addView(a.spacer(16));
            if (!it.label.isEmpty()) {
                col.addView(Hadits.badge(a, it.label, false));
                col.addView(a.spacer(8));
            }
            LinearLayout ayah = a.card();
            // Semua kartu Arab didaftarkan untuk hook setelan, bukan hanya item pertama.
            TextView tvArab = a.tv(Quran.indopakScript(a) && !it.arabIndo.isEmpty()
                ? it.arabIndo : it.arab, Quran.fontSizePref(a), false, Design.INK);
            Hadits.applyHadithArabic(a, tvArab);
            ayah.addView(tvArab);
            arabViews.add(tvArab);
            arabItems.add(it);
            col.addView(ayah);
            if (!it.latin.isEmpty()) {
                col.addView(a.spacer(12));
                TextView lat = a.tv(it.latin, 15, false, Design.INK);
                lat.setLineSpacing(0, 1.35f);
                col.addView(lat);
            }
            col.addView(a.spacer(10));
            col.addView(Hadits.sectionLabel(a, "ARTINYA"));
            col.addView(a.spacer(6));
            TextView ar = a.tv(it.arti, 16, false, Design.INK);
            ar.setLineSpacing(0, 1.35f);
            col.addView(ar);
            if (it.times > 1) {
                col.addView(a.spacer(14));
                col.addView(counter(a, d.id + "#" + thisIdx, it.times));
            }
        }
        if (!d.notes.trim().isEmpty()) {
            col.addView(a.spacer(18));
            col.addView(Hadits.sectionLabel(a, "CATATAN"));
            col.addView(a.spacer(8));
            for (String n : d.notes.split("\u0002")) {
                if (n.trim().isEmpty()) continue;
                TextView nv = a.tv(n.trim(), 14, false, Design.INK2);
                nv.setLineSpacing(0, 1.35f);
                nv.setPadding(0, a.dp(2), 0, a.dp(2));
                col.addView(nv);
            }
        }
        if (!d.sourceRef.isEmpty()) {
            col.addView(a.spacer(18));
            col.addView(Hadits.sectionLabel(a, "SUMBER"));
            col.addView(a.spacer(8));
            col.addView(a.tv(d.sourceRef, 14, false, Design.INK));
        }
        // prev/next doa
        col.addView(a.spacer(22));
        int ci = detailCtx.indexOf(d.id);
        if (ci >= 0 && detailCtx.size() > 1)
            col.addView(Hadits.prevNextNav(a, ci, detailCtx.size(),
                () -> openDetail(a, detailCtx.get(ci - 1), detailCtx),
                () -> openDetail(a, detailCtx.get(ci + 1), detailCtx)));
        col.addView(a.spacer(18));
        TextView src = a.tv("Sumber: OpenDua \u2022 Hisn al-Muslim", 12, false, Design.INK2);
        src.setGravity(Gravity.CENTER); col.addView(src);
    }

    static final Map<String, Integer> counterCounts = new HashMap<>();

    static LinearLayout counter(MainActivity a, String key, int times) {
        LinearLayout card = a.card();
        card.setBackground(Design.roundedStroke(Design.alpha(Design.ACCENT, Design.dark ? 26 : 20),
            Design.alpha(Design.ACCENT, 110), 20, a));
        int[] count = {Math.min(times,
            counterCounts.containsKey(key) ? counterCounts.get(key) : 0)};
        TextView line = a.tv(count[0] >= times ? "Selesai " + times + "x \u2713"
            : "Dibaca " + count[0] + " / " + times + "x", 15, true, Design.ACCENT_TEXT);
        line.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        card.addView(line);
        card.addView(a.spacer(10));
        LinearLayout row = a.hrow();
        Button reset = a.btn("Ulangi Dzikir");
        reset.setContentDescription("Ulangi dzikir dari awal");
        reset.setOnClickListener(v -> {
            count[0] = 0; counterCounts.put(key, 0);
            line.setText("Dibaca 0 / " + times + "x");
        });
        row.addView(reset, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        View gap = new View(a);
        gap.setLayoutParams(new LinearLayout.LayoutParams(a.dp(12), 1));
        row.addView(gap);
        Button plus = a.accentBtn("Ketuk +1");
        plus.setContentDescription("Ketuk untuk menambah hitungan dzikir");
        plus.setOnClickListener(v -> {
            if (count[0] < times) count[0]++;
            counterCounts.put(key, count[0]);
            line.setText(count[0] >= times ? "Selesai " + times + "x \u2713"
                : "Dibaca " + count[0] + " / " + times + "x");
        });
        row.addView(plus, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.38f));
        card.addView(row);
        return card;
    }
}
