/*
 * Builds the styled Arabic text for each ayah and supplies the text normalizers used by search.
 * buildArabText starts from the display string from displayArab. It inserts waqf glyphs from the
 * gzipped waqf asset, shifts tajwid spans from the per-script tajwid asset past those glyphs,
 * colors them, and can append a drawn end-of-ayah marker. The asset maps and the built spannables
 * are held in static caches that resetData empties together. arabText is the cached entry point,
 * and it hands out copies of the built text.
 */
package id.talnofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/** Tajwid coloring, waqf marks, text normalization and Arabic display helpers. */
final class QuranText {
    // Harakat, tanwin, tatweel and Quranic annotation signs.
    static final Pattern ARABIC_MARKS = Pattern.compile("[\u064b-\u065f\u0640\u06d6-\u06ed]");

    // Tajwid rules: {code, name, explanation}. The code is the last character of each span in the tajwid data.
    static final String[][] TAJWID_RULES = {
            {"G", "Ghunnah",
                    "Terjadi pada nun bertasydid (\u0646\u0651) dan mim bertasydid (\u0645\u0651).\nCara baca: bunyi nun/mim didengungkan dari rongga hidung dan ditahan kira-kira dua harakat, lalu lanjut ke huruf berikutnya dengan jelas.\nContoh: \u0625\u0650\u0646\u064e\u0651, \u062b\u064f\u0645\u064e\u0651. Dengungnya jangan dipanjangkan berlebihan dan jangan sampai bunyi hurufnya hilang."},
            {"B", "Idgham Bighunnah",
                    "Terjadi bila nun mati (\u0646\u0652) atau tanwin (\u064b \u064d \u064c) bertemu salah satu dari empat huruf: ya (\u064a), nun (\u0646), mim (\u0645), wau (\u0648) \u2014 dihafal \"yanmu\".\nCara baca: bunyi nun dilebur masuk ke huruf berikutnya sambil tetap berdengung kira-kira dua harakat.\nPengecualian: bila nun mati dan huruf ya/wau berada dalam satu kata (seperti \u062f\u064f\u0646\u0652\u064a\u064e\u0627 dan \u0635\u0650\u0646\u0652\u0648\u064e\u0627\u0646), dibaca jelas (izhar wajib), tidak dilebur."},
            {"d", "Idgham Bilaghunnah",
                    "Terjadi bila nun mati (\u0646\u0652) atau tanwin bertemu lam (\u0644) atau ra (\u0631).\nCara baca: bunyi nun dilebur penuh ke lam/ra berikutnya tanpa dengung sama sekali, seolah langsung membaca huruf berikutnya bertasydid.\nContoh: \u0645\u0650\u0646\u0652 \u0631\u064e\u0628\u0650\u0651\u0647\u0650\u0645\u0652 dibaca mir-rabbihim."},
            {"S", "Idgham Mitslain (Mimi)",
                    "Terjadi bila mim mati (\u0645\u0652) bertemu mim hidup (\u0645). Disebut juga idgham syafawi karena kedua huruf keluar dari bibir.\nCara baca: mim pertama dilebur ke mim kedua sambil berdengung kira-kira dua harakat.\nContoh: \u0644\u064e\u0647\u064f\u0645\u0652 \u0645\u064e\u0627 dibaca lahum-maa dengan dengung."},
            {"J", "Idgham Mutajanisain / Mutaqaribain",
                    "Mutajanisain: dua huruf yang makhrajnya sama tetapi sifatnya berbeda bertemu, misalnya ta mati bertemu tha (\u0642\u064e\u0627\u0644\u064e\u062a\u0652 \u0637\u064e\u0627\u0626\u0650\u0641\u064e\u0629\u064c), dal bertemu ta, dzal bertemu zha, dan tsa bertemu dzal.\nMutaqaribain: dua huruf yang makhraj dan sifatnya berdekatan, misalnya lam bertemu ra (\u0642\u064f\u0644\u0652 \u0631\u064e\u0628\u0650\u0651) dan qaf bertemu kaf (\u0623\u064e\u0644\u064e\u0645\u0652 \u0646\u064e\u062e\u0652\u0644\u064f\u0642\u0652\u0643\u064f\u0645\u0652).\nCara baca: huruf pertama dilebur ke huruf kedua; pada sebagian contoh peleburan tidak sempurna (sifat huruf pertama masih terasa), mengikuti riwayat Hafs."},
            {"i", "Iqlab",
                    "Terjadi bila nun mati (\u0646\u0652) atau tanwin bertemu ba (\u0628).\nCara baca: bunyi nun diganti menjadi mim samar: bibir dirapatkan ringan tanpa ditekan keras, sambil berdengung kira-kira dua harakat, lalu masuk ke ba.\nDi mushaf biasanya ditandai mim kecil di atas nun/tanwin. Contoh: \u0645\u0650\u0646\u0652 \u0628\u064e\u0639\u0652\u062f\u0650 dibaca mim-ba'di dengan dengung samar."},
            {"k", "Ikhfa",
                    "Terjadi bila nun mati (\u0646\u0652) atau tanwin bertemu salah satu dari 15 huruf: ta (\u062a), tsa (\u062b), jim (\u062c), dal (\u062f), dzal (\u0630), zai (\u0632), sin (\u0633), syin (\u0634), shad (\u0635), dhad (\u0636), tha (\u0637), zha (\u0638), fa (\u0641), qaf (\u0642), kaf (\u0643).\nCara baca: bunyi nun disamarkan \u2014 tidak jelas seperti izhar dan tidak dilebur seperti idgham \u2014 sambil berdengung kira-kira dua harakat; lidah bersiap ke makhraj huruf berikutnya.\nTingkat samarannya mengikuti jauh-dekat makhraj huruf berikutnya: dekat (aqrab, misalnya ta/dal/tha) dengungnya lebih samar, pertengahan (ausath), dan jauh (ab'ad, misalnya qaf/kaf) dengungnya lebih jelas."},
            {"f", "Ikhfa Syafawi",
                    "Terjadi bila mim mati (\u0645\u0652) bertemu ba (\u0628).\nCara baca: bunyi mim disamarkan di bibir sambil berdengung ringan kira-kira dua harakat; bibir dirapatkan lembut, jangan ditekan seperti membaca mim jelas.\nContoh: \u062a\u064e\u0631\u0652\u0645\u0650\u064a\u0647\u0650\u0645\u0652 \u0628\u0650\u062d\u0650\u062c\u064e\u0627\u0631\u064e\u0629\u064d. Bila mim mati bertemu selain ba dan mim, dibaca jelas (izhar syafawi), terutama hati-hati sebelum wau dan fa."},
            {"q", "Qalqalah",
                    "Hurufnya lima: qaf (\u0642), tha (\u0637), ba (\u0628), jim (\u062c), dal (\u062f) \u2014 dihafal \"quthbu jadin\". Terjadi bila huruf itu mati (sukun).\nQalqalah sughra: huruf mati di tengah kata/kalimat, pantulannya ringan. Contoh: \u064a\u064e\u062c\u0652\u0639\u064e\u0644\u0652.\nQalqalah kubra: huruf mati karena berhenti (waqaf) di akhir ayat/kata, pantulannya lebih kuat dan jelas. Contoh berhenti pada \u0623\u064e\u062d\u064e\u062f\u0652. Pantulan tidak boleh berubah menjadi harakat tambahan."},
            {"m", "Madd Thabi'i",
                    "Bacaan panjang alami dua harakat. Hurufnya: alif sesudah fathah (\u0628\u064e\u0627), wau mati sesudah dhammah (\u0628\u064f\u0648), ya mati sesudah kasrah (\u0628\u0650\u064a).\nKadang ditulis tanda kecil: alif kecil (\u0670), dan wau/ya kecil sesudah ha dhamir (\u06e5 \u06e6 di Utsmani, \u0657 \u0656 di IndoPak) sebagai madd silah, tetap dibaca panjang dua harakat.\nTidak dipanjangkan lebih dari dua harakat selama tidak bertemu hamzah atau sukun sesudahnya."},
            {"n", "Madd 'Arid Lissukun / Lin",
                    "Madd 'arid lissukun: huruf madd bertemu huruf terakhir yang dimatikan karena berhenti (waqaf). Boleh dibaca dua, empat, atau enam harakat; pilih satu dan konsisten. Contoh berhenti pada \u0627\u0644\u0652\u0639\u064e\u0627\u0644\u064e\u0645\u0650\u064a\u0646\u0652.\nMadd lin: wau atau ya mati yang didahului fathah lalu berhenti sesudahnya, misalnya \u062e\u064e\u0648\u0652\u0641\u0652 dan \u0628\u064e\u064a\u0652\u062a\u0652 saat waqaf; boleh dua, empat, atau enam harakat.\nBila disambung (washal), 'arid kembali dua harakat seperti madd thabi'i dan lin dibaca pendek alami."},
            {"M", "Madd Wajib / Jaiz / Lazim",
                    "Madd wajib muttashil: huruf madd bertemu hamzah dalam satu kata (\u062c\u064e\u0627\u0621\u064e), dibaca empat atau lima harakat.\nMadd jaiz munfashil: huruf madd di akhir kata bertemu hamzah di awal kata berikutnya (\u0628\u0650\u0645\u064e\u0627 \u0623\u064f\u0646\u0652\u0632\u0650\u0644\u064e), boleh dua, empat, atau lima harakat.\nMadd lazim: huruf madd bertemu sukun asli/tasydid dalam satu kata (\u0627\u0644\u0636\u064e\u0651\u0627\u0644\u0650\u0651\u064a\u0646\u064e), wajib enam harakat. Pada huruf pembuka surat seperti \u0627\u0644\u0653\u0645\u0653, lam dan mim dibaca enam harakat sedangkan alif dua harakat.\nKetiganya satu warna di aplikasi karena data sumber mengelompokkannya; panjangnya mengikuti jenisnya di atas."},
            {"s", "Tidak Dibaca",
                    "Huruf yang tertulis tetapi tidak dibunyikan saat bacaan disambung:\n\u2022 Hamzat wasal (\u0671): dibaca bila memulai dari kata itu, gugur bila disambung dari kata sebelumnya.\n\u2022 Lam syamsiyah: lam pada \u0627\u0644 sebelum huruf syamsiyah tidak dibaca, huruf sesudahnya bertasydid (\u0627\u0644\u0634\u064e\u0651\u0645\u0652\u0633\u064f dibaca asy-syamsu).\n\u2022 Huruf ziyadah/silent: alif dan huruf lain yang ditulis mengikuti rasm mushaf tetapi tidak dibunyikan, misalnya alif sesudah wau jamak (\u0642\u064e\u0627\u0644\u064f\u0648\u0627).\nWarna ini penanda tulisan, bukan hukum dengung; hanya hamzat wasal yang dibaca bila memulai, lam syamsiyah dan huruf ziyadah tidak pernah dibunyikan."}};

    /**
     * Lowercases with Locale.US so the result does not depend on the device locale, then removes
     * hyphens, straight and curly apostrophes and spaces, so "Al-Baqarah" and "al baqarah" both
     * become "albaqarah".
     */
    static String norm(String s) {
        return s.toLowerCase(Locale.US).replace("-", "").replace("'", "").replace("’", "").replace(" ", "");
    }

    /**
     * Loose form that drops the dagger alef, the same as normArabic(s, false).
     */
    static String normArabic(String s) {
        return normArabic(s, false);
    }

    /** Strip tashkil/marks for tolerant Arabic search. Normalizes alif/hamzah/ta marbuta/alif
     * maqsura spelling; the alif khanjariyah (dagger alef, U+0670) is either mapped to alif
     * or dropped. */
    static String normArabic(String s, boolean daggerAlifAsAlif) {
        // Marks are stripped before the letter mapping, so hamzah seats, alif wasla and madda alif
        // all collapse to bare alif and spacing is removed; for example a vowelled ahad reduces to
        // the three bare letters alif, ha, dal.
        String normalized = ARABIC_MARKS.matcher(s).replaceAll("")
                .replace('\u0671', '\u0627')
                .replace('\u0623', '\u0627')
                .replace('\u0625', '\u0627')
                .replace('\u0622', '\u0627')
                .replace('\u0624', '\u0648')
                .replace('\u0626', '\u064a')
                .replace('\u0629', '\u0647')
                .replace('\u0649', '\u064a')
                .replace(" ", "");
        // Choosing between the two forms lets the same word match whether or not the query spells
        // the long vowel written with a dagger alef.
        return daggerAlifAsAlif ? normalized.replace('\u0670', '\u0627') : normalized.replace("\u0670", "");
    }

    /**
     * A match in either form is enough; each needle takes part only when non-empty, since
     * contains("") would otherwise match every ayah; the loose needle is compared against the
     * dagger-dropped form and the strict needle against the dagger-as-alif form.
     */
    static boolean arabicMatch(String arab, String needle, String strictNeedle) {
        return (!needle.isEmpty() && normArabic(arab).contains(needle))
                || (!strictNeedle.isEmpty() && normArabic(arab, true).contains(strictNeedle));
    }

    /**
     * NFD splits accented Latin letters into base letter plus combining marks so the Hadits.MARKS
     * pattern can remove them, then norm and the extra replacements drop case, hyphens,
     * apostrophes, spaces, parentheses, periods and commas.
     */
    static String normSearch(String s) {
        return norm(Hadits.MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFD)).replaceAll(""))
                .replace("(", "").replace(")", "").replace(".", "").replace(",", "");
    }

    /**
     * Returns the Arabic string to show for one ayah under the current script setting; the tajwid
     * and waqf offsets later used by buildArabText are relative to a.arab, which is why that
     * method re-aligns them against whatever this returns.
     */
    static String displayArab(Context c, int surat, Quran.Ayah a) {
        if (QuranData.indopakScript(c)) {
            if (a.arabIndopak == null) {
                // Loaded once per Ayah object and stored on it; an ayah missing from the Indo-Pak
                // map falls back to its standard text.
                a.arabIndopak = QuranData.indopak(c).getOrDefault(a.surah + ":" + a.ayat, a.arab);
            }
            return a.arabIndopak;
        }
        // Only the first ayah of surahs other than 1 and 9 can carry a leading basmalah, so every
        // other ayah is returned unchanged.
        if (a.ayat != 1 || surat == 1 || surat == 9) return a.arab;
        // The basmalah text is taken from ayah 1 of surah 1; if that surah cannot be loaded the
        // ayah is shown unchanged.
        List<Quran.Ayah> al = QuranData.ayahsOf(c, 1);
        if (al.isEmpty()) return a.arab;
        String basmalah = al.get(0).arab;
        if (a.arab.startsWith(basmalah)) return a.arab.substring(basmalah.length()).trim();
        // Second spelling of the basmalah with a shadda after its first letter, for ayahs whose
        // leading basmalah is written that way.
        String shadda = basmalah.charAt(0) + "\u0651" + basmalah.substring(1);
        if (a.arab.startsWith(shadda)) return a.arab.substring(shadda.length()).trim();
        return a.arab;
    }

    /**
     * Clears all three data caches under the class lock so the next calls reload from assets; the
     * waqf typeface is kept.
     */
    static synchronized void resetData() {
        tajwidCaches.clear();
        waqfCaches.clear();
        arabTextCache.clear();
    }

    // Per-script cache: "surah:ayat" -> comma-separated "start-end" spans, each ending in a rule code.
    static final Map<String, Map<String, String>> tajwidCaches = new HashMap<>();
    /**
     * The map is built once per script, keyed "indopak" or "utsmani", and later calls return the
     * same map instance.
     */
    static synchronized Map<String, String> tajwid(Context c) {
        String key = QuranData.indopakScript(c) ? "indopak" : "utsmani";
        Map<String, String> cached = tajwidCaches.get(key);
        if (cached != null) return cached;
        Map<String, String> m = new HashMap<>(8192);
        // Each asset line is "surah|ayat|spans"; a 64 KiB buffer is used for both the gzip stream
        // and the reader.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(
                Update.openAsset(c, QuranData.indopakScript(c) ? "quran/tajwid-indopak.tsv.gz"
                        : "quran/tajwid.tsv.gz"), 65536), "UTF-8"), 65536)) {
            for (String ln; (ln = r.readLine()) != null; ) {
                // A limit of 3 keeps any further pipes inside the span field; lines with fewer
                // than three fields are skipped.
                String[] p = ln.split("\\|", 3);
                if (p.length == 3) m.put(p[0] + ":" + p[1], p[2]);
            }
        } catch (Exception ignored) {
            // A failed read returns what it got without caching it, so the next call loads again.
            return m;
        }
        // An empty result is not cached either, so the next call tries to load again.
        if (!m.isEmpty()) tajwidCaches.put(key, m);
        return m;
    }

    // Each rule toggles independently; qTajwid acts as the default only when no per-rule
    // value has been saved yet.
    static boolean tajwidRuleOn(Context c, char code) {
        // Reading per-rule key "qTajwid_k" for Ikhfa falls back to the global "qTajwid" flag,
        // which itself defaults to on.
        return Store.p(c).getBoolean("qTajwid_" + code, Store.p(c).getBoolean("qTajwid", true));
    }

    /**
     * One '1' or '0' per TAJWID_RULES entry, in table order, so with all 13 rules on the mask is
     * thirteen '1' characters; it goes into the arabText cache key so toggling any rule misses the
     * cache.
     */
    static String tajwidMask(Context c) {
        StringBuilder out = new StringBuilder();
        for (String[] r : TAJWID_RULES) out.append(tajwidRuleOn(c, r[0].charAt(0)) ? '1' : '0');
        return out.toString();
    }

    /**
     * Maps a rule code to its palette color, picking the dark or light palette from Design.dark;
     * 's' (silent letters) and any unknown code take the muted default.
     */
    static int tajwidColor(char code) {
        if (Design.dark) switch (code) {
            case 'G': return Color.rgb(255,190,80);   // Ghunnah — gold
            case 'i': return Color.rgb(110,200,255);  // Iqlab — cyan
            case 'k': return Color.rgb(255,130,150);  // Ikhfa — rose
            case 'f': return Color.rgb(255,160,200);  // Ikhfa syafawi — pink
            case 'S': return Color.rgb(230,230,120);  // Idgham mimi — lemon
            case 'n': return Color.rgb(255,120,90);   // Madd 'arid / lin — red-orange
            case 'm': return Color.rgb(255,150,110);  // Madd thabi'i — coral
            case 'q': return Color.rgb(110,230,150);  // Qalqalah — green
            case 'B': return Color.rgb(190,140,255);  // Idgham bighunnah — violet
            case 'd': return Color.rgb(150,170,190);  // Idgham bilaghunnah — desaturated slate
            case 'J': return Color.rgb(170,220,160);  // Idgham Mutajanisain/Mutaqaribain — sage
            case 'M': return Color.rgb(255,90,90);    // Mad wajib muttasil/lazim — brighter red
            default: return Color.rgb(150,160,150);   // Silent letters and anything else — muted
        } else switch (code) {
            case 'G': return Color.rgb(160,88,0);
            case 'i': return Color.rgb(0,105,190);
            case 'k': return Color.rgb(195,40,70);
            case 'f': return Color.rgb(180,62,122);
            case 'S': return Color.rgb(112,112,0);
            case 'n': return Color.rgb(190,55,20);
            case 'm': return Color.rgb(188,68,20);
            case 'q': return Color.rgb(0,122,54);
            case 'B': return Color.rgb(125,55,180);
            case 'd': return Color.rgb(85,105,125);   // desaturated slate
            case 'J': return Color.rgb(62,118,54);    // forest green (readable on light bg)
            case 'M': return Color.rgb(175,0,0);      // darker red vs n
            default: return Color.rgb(105,107,103);   // dim/muted gray
        }
    }

    /**
     * Loaded lazily by waqfTypeface(Context) and kept for the life of the class, since resetData
     * does not clear it.
     */
    static Typeface waqfTypeface = null;
    // Waqf marks per ayah: "surah:ayat" -> comma-separated "offset:hexCodepoint" entries.
    static final Map<String, Map<String, String>> waqfCaches = new HashMap<>();
    /**
     * All waqf data lives under the single key "madinah"; buildArabText reads it only for the
     * Utsmani script.
     */
    static synchronized Map<String, String> waqf(Context c) {
        Map<String, String> cached = waqfCaches.get("madinah");
        if (cached != null) return cached;
        Map<String, String> out = new HashMap<>(8192);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(
                Update.openAsset(c, "quran/waqf.tsv.gz"), 65536), "UTF-8"), 65536)) {
            for (String ln; (ln = r.readLine()) != null; ) {
                String[] p = ln.split("\\|", 3);
                if (p.length == 3) out.put(p[0] + ":" + p[1], p[2]);
            }
        } catch (Exception ignored) {
            // On a read failure the partial map is returned without being cached, so a later call
            // retries the asset.
            return out;
        }
        if (!out.isEmpty()) waqfCaches.put("madinah", out);
        return out;
    }
    /**
     * Falls back to Typeface.SERIF when the bundled font cannot be created, so WaqfSpan always
     * receives a typeface.
     */
    static Typeface waqfTypeface(Context c) {
        if (waqfTypeface == null) {
            try {
                waqfTypeface = Typeface.createFromAsset(c.getAssets(), "fonts/waqf.ttf");
            } catch (Exception e) {
                waqfTypeface = Typeface.SERIF;
            }
        }
        return waqfTypeface;
    }

    static void tightenArabic(TextView t) {
        // Negative word spacing narrows gaps between Arabic words; on API levels below 29 the
        // paint is left untouched.
        if (Build.VERSION.SDK_INT >= 29) t.getPaint().setWordSpacing(-0.12f); // setWordSpacing needs API 29
    }

    // Per-ayah span building (waqf + tajwid) is the expensive part; cache by key and serve
    // a SpannableString copy, so scrolling doesn't rebuild every ayah's spans.
    static final Map<String, SpannableString> arabTextCache = new HashMap<>();
    /**
     * Same as the full overload with the ayah treated as not bookmarked.
     */
    static CharSequence arabText(Context c, int surat, Quran.Ayah a, String text, boolean tajwid, boolean withEnd) {
        return arabText(c, surat, a, text, tajwid, withEnd, false);
    }

    static CharSequence arabText(Context c, int surat, Quran.Ayah a, String text, boolean tajwid, boolean withEnd, boolean ayatBookmarked) {
        // Every input that changes the spans goes into the key, so a keyed entry is reused across
        // scroll passes; for example "2:255:1:0:1:0:uts:1111111111111" is surah 2 ayah 255 with
        // tajwid on, light theme, end marker shown, not bookmarked, Utsmani script and all rules
        // on.
        String key = surat + ":" + a.ayat + ":" + (tajwid ? 1 : 0) + ":" + (Design.dark ? 1 : 0)
                + ":" + (withEnd ? 1 : 0) + ":" + (ayatBookmarked ? 1 : 0)
                + ":" + (QuranData.indopakScript(c) ? "indo" : "uts") + ":" + (tajwid ? tajwidMask(c) : "");
        SpannableString cached = arabTextCache.get(key);
        if (cached == null) {
            CharSequence built = buildArabText(c, surat, a, text, tajwid, withEnd, ayatBookmarked);
            // When the cache reaches 700 entries it is emptied entirely before the new entry is
            // stored, which keeps its size bounded at the cost of rebuilding visible ayahs.
            if (arabTextCache.size() >= 700) arabTextCache.clear(); // bounded; rebuilds cheaply
            cached = new SpannableString(built);
            arabTextCache.put(key, cached);
        }
        return new SpannableString(cached); // copy so callers can't mutate the cache
    }

    /**
     * Order matters here: waqf glyphs are inserted first, then tajwid spans are shifted past them,
     * then the glyphs get their own spans, and the end marker is appended last, so its position
     * never disturbs the earlier offsets.
     */
    static CharSequence buildArabText(Context c, int surat, Quran.Ayah a, String text, boolean tajwid, boolean withEnd, boolean ayatBookmarked) {
        // Tajwid and waqf offsets are relative to a.arab; text may lack a leading part of it
        // (e.g. the basmalah), so find where a.arab's tail matches text (0 for Indo-Pak).
        int off = QuranData.indopakScript(c) ? 0 : a.arab.length() - text.length();
        while (off > 0 && off < a.arab.length() && !a.arab.substring(off).trim().equals(text)) off++;
        // waqf entries inject a glyph into `text`; collect inserts (pos, len, pos, codepoint) and
        // shift tajwid spans accordingly. Positions are input-text offsets.
        List<int[]> inserts = new ArrayList<>();
        // For example, if a.arab is 50 chars and text is 38 after a basmalah strip, off starts at
        // 12 and moves forward until the trimmed tail of a.arab equals text.
        SpannableStringBuilder s = new SpannableStringBuilder(text);
        // Indo-Pak text gets no waqf glyphs, so inserts stays empty and tajwid offsets are used
        // unshifted.
        String wq = QuranData.indopakScript(c) ? null : waqf(c).get(surat + ":" + a.ayat);
        if (wq != null && !wq.isEmpty()) {
            List<int[]> wk = new ArrayList<>();          // {pos, code} parsed, pre-shift
            for (String ent : wq.split(",")) {
                String[] p = ent.split(":");
                try {
                    // Entries look like "offset:hexCodepoint"; "12:6d8" with off 3 gives pos 9 and
                    // code 0x6D8, and a malformed entry throws and is skipped by the catch below.
                    int pos = Integer.parseInt(p[0]) - off;
                    int code = Integer.parseInt(p[1], 16);
                    // Walk forward past combining marks (and U+06E5/U+06E6) so the mark is
                    // inserted after the letter's diacritics.
                    while (pos >= 0 && pos < text.length()) {
                        char nc = text.charAt(pos);
                        if (nc != '\u06e5' && nc != '\u06e6' && Character.getType(nc) != Character.NON_SPACING_MARK) break;
                        pos++;
                    }
                    // pos equal to text.length() is allowed so a mark can follow the last letter;
                    // positions outside the text are dropped.
                    if (pos >= 0 && pos <= text.length()) wk.add(new int[]{pos, code});
                } catch (Exception ignored) {}
            }
            // Inserting from the highest position downward means each insert leaves the indices of
            // the still-pending earlier entries unchanged.
            for (int i = wk.size() - 1; i >= 0; i--) {   // back-to-front keeps earlier positions valid
                int[] w = wk.get(i);
                String glyph = String.valueOf((char) w[1]);
                s.insert(w[0], glyph);
                // The glyph is a single char, so len is 1; the position is stored twice, and the
                // third slot is what the waqf coloring pass reads as the original position.
                inserts.add(new int[]{w[0], glyph.length(), w[0], w[1]}); // pos, len, pos, code
            }
        }
        if (tajwid) {
            String rules = tajwid(c).get(surat + ":" + a.ayat);
            if (rules != null && !rules.isEmpty()) {
                // Indexed by rule code, so codes must be ASCII; codes without a TAJWID_RULES entry
                // inherit the global qTajwid flag.
                boolean[] has = new boolean[128];
                Arrays.fill(has, Store.p(c).getBoolean("qTajwid", true));
                for (String[] r : TAJWID_RULES) has[r[0].charAt(0)] = tajwidRuleOn(c, r[0].charAt(0));
                for (String seg : rules.split(",")) {
                    // The shortest usable segment is like "0-1k", four chars: start, dash, end and
                    // the rule code.
                    if (seg.length() < 4) continue;
                    char code = seg.charAt(seg.length() - 1);
                    if (code >= 128 || !has[code]) continue;
                    // Dropping the trailing code leaves "start-end"; a missing or non-numeric part
                    // throws and that segment is skipped.
                    String[] ab = seg.substring(0, seg.length() - 1).split("-");
                    try {
                        int start0 = Integer.parseInt(ab[0]) - off;
                        int end0 = Integer.parseInt(ab[1]) - off;
                        // Worked case: segment "10-14k" with off 0 and one glyph inserted at 12
                        // gives sh 0 and eh 1, so the Ikhfa color covers 10 to 15 and the glyph
                        // inside the span is colored too.
                        int sh = 0, eh = 0; // inserted-glyph chars before span start / before span end (exclusive)
                        for (int[] w : inserts) {
                            if (w[0] < start0) sh += w[1];
                            if (w[0] < end0) eh += w[1];
                        }
                        // Clamping keeps spans from offsets before the text start or past its end
                        // inside the builder; empty or inverted ranges are not set.
                        int s2 = Math.max(0, start0 + sh), e2 = Math.min(s.length(), end0 + eh);
                        if (e2 > s2) s.setSpan(new ForegroundColorSpan(tajwidColor(code)), s2, e2,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception ignored) {}
                }
            }
        }
        // Mark waqf glyphs with their own coloring, distinct from the tajwid letter palette.
        for (int i = 0; i < inserts.size(); i++) {
            int[] w = inserts.get(i);
            // w[2] equals w[0], the position in the text before any glyph was inserted.
            int start = w[2]; // original position
            // shift by chars inserted at earlier positions, or at the same position but inserted later
            int shift = 0;
            // Glyphs sharing a position end up in table order, because the later-inserted one is
            // pushed right; for two entries A then B at position 5, inserts holds B then A, so A
            // stays at 5 and B lands at 6.
            for (int j = 0; j < inserts.size(); j++) { if (inserts.get(j)[0] < inserts.get(i)[0] || (inserts.get(j)[0] == inserts.get(i)[0] && j > i)) shift += inserts.get(j)[1]; }
            // at is the glyph's final index in the builder, and its span covers exactly that one
            // char.
            int at = start + shift;
            // Bundled waqf font, drawn in the accent color.
            s.setSpan(new WaqfSpan(String.valueOf((char) w[3]), Design.ACCENT_TEXT, waqfTypeface(c)), at, at + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Appended after all other spans so the tajwid and waqf offsets computed above are
        // unaffected.
        if (withEnd) {
            String num = Quran.arabicDigits(a.ayat);
            // Start of the appended run; the span below covers the end-of-ayah sign plus every
            // digit, which the ReplacementSpan draws in place of those chars.
            int s0 = s.length();
            // U+06DD (end-of-ayah) + Arabic-Indic numeral as ONE run styled as a mushaf marker.
            s.append("\u06dd").append(num);
            s.setSpan(new AyahMarkerSpan(num, Design.INK, ayatBookmarked), s0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    // Draws the end-of-ayah marker: a ring around the Arabic-Indic numeral, filled with the
    // accent color when the ayah is bookmarked.
    static class AyahMarkerSpan extends ReplacementSpan {
        /**
         * Both paints are static and shared by every marker, so draw sets style, color, width,
         * alignment and size each time before using them.
         */
        static final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG), num = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String d; final int c; final boolean mark;
        AyahMarkerSpan(String digits, int color) { this(digits, color, false); }
        AyahMarkerSpan(String digits, int color, boolean bookmarked) { d = digits; c = color; mark = bookmarked; }
        /**
         * Reserves 0.96 of the text size, the ring diameter plus a small margin; at text size 40
         * that is ceil(38.4) = 39 px.
         */
        @Override public int getSize(Paint p, CharSequence t, int st, int en, Paint.FontMetricsInt fm) {
            float ts = p.getTextSize(); return (int) Math.ceil(ts * 0.92f + ts * 0.04f); }
        @Override public void draw(Canvas can, CharSequence t, int st, int en, float x, int top, int y, int bot, Paint p) {
            // At text size 40 the ring has diameter 36.8 and radius 18.4, is centered 19.2 px
            // right of x, and is raised 13.6 px above the baseline to sit mid-line.
            float ts = p.getTextSize(), dia = ts * 0.92f, r = dia / 2, cx = x + (dia + ts * 0.04f) / 2f, cy = y - ts * 0.34f;
            // The fill is drawn first so the stroke drawn after it stays visible on top; the style
            // is reset to STROKE below because the paint is shared.
            if (mark) { ring.setStyle(Paint.Style.FILL); ring.setColor(Design.ACCENT); can.drawCircle(cx, cy, r, ring); }
            ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(Math.max(1, ts * 0.045f)); ring.setColor(c);
            can.drawCircle(cx, cy, r, ring);
            num.setColor(mark ? Design.ON_ACCENT : c); num.setTextAlign(Paint.Align.CENTER);
            // Numbers with three or more digits use a smaller size so they fit inside the ring.
            num.setTextSize(ts * (d.length() > 2 ? 0.30f : 0.40f));
            can.drawText(d, cx, cy + num.getTextSize() * 0.36f, num);
        }
    }

    // Draws a waqf mark enlarged so the small sign is legible, raised and shifted left
    // over the preceding letter.
    static class WaqfSpan extends ReplacementSpan {
        /**
         * Shared by all waqf spans, and reconfigured on each draw.
         */
        static final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String s; final int c; final Typeface tf;
        WaqfSpan(String text, int color, Typeface typeface) { s = text; c = color; tf = typeface; }
        @Override public int getSize(Paint paint, CharSequence t, int st, int en, Paint.FontMetricsInt fm) {
            // Reserves a narrow 0.42 of the text size, 17 px at size 40, so the inserted glyph
            // barely widens the line.
            return (int) Math.ceil(paint.getTextSize() * 0.42f); }
        @Override public void draw(Canvas can, CharSequence t, int st, int en, float x, int top, int y, int bot, Paint paint) {
            float ts = paint.getTextSize();
            p.setColor(c); p.setTypeface(tf); p.setTextAlign(Paint.Align.CENTER);
            // 1.55x makes waqf legible without widening Arabic lines.
            p.setTextSize(ts * 1.55f);
            // Lean LEFT and slightly high over the preceding letter.
            can.drawText(s, x + ts * 0.21f, y - ts * 0.42f, p);
        }
    }

}
