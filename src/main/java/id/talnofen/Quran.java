/*
 * The Qur'an tab: surah list with search, the reader (Arabic in the chosen script and size with
 * tajwid and waqf from QuranText, latin and translation from QuranData), jump and repeat dialogs,
 * reading settings shared with Hadits, and murottal audio: one mp3 per surah downloaded into
 * files/quran_audio from the audio source (pref "qAudioBase") and played with a media
 * notification whose actions MurottalReceiver hands back to mediaControl.
 */
package id.talnofen;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Quran {
  private Quran() {}

  public static class Surah {
    public int no, ayat;
    public String latin = "", arti = "", tempat = "", arab = "";
  }

  public static class Ayah {
    public int surah, ayat;
    public String arab = "", latin = "", terjemah = "", arabIndopak;
  }

  /** One reader row: 0 title, 1 basmalah, 2 one ayah, 3 ayah group, 4 surah end, 5 no data. */
  public static class ReaderItem {
    public final int type, fromIdx, toIdx;
    public ReaderItem(int type, int fromIdx, int toIdx) {
      this.type = type; this.fromIdx = fromIdx; this.toIdx = toIdx;
    }
  }

  static final String AUDIO_BASE = "https://site.example/talnofen/murottal/";
  static final String CHANNEL = "murottal";
  static final int NOTIF_ID = 801;

  /** Application context for audio and notifications outside an activity. */
  static Context appCtx;
  static MediaPlayer player;
  static WeakReference<MainActivity> current = new WeakReference<>(null);
  /** Dialogs opened over the reader (its own and Hadits'), closed when the reader closes. */
  static final List<DialogInterface> childDialogs = new ArrayList<>();
  /** Surahs whose audio is being fetched, and those whose fetch was cancelled meanwhile. */
  static final Set<Integer> downloading = Collections.synchronizedSet(new HashSet<>());
  static final Set<Integer> cancelDownloads = Collections.synchronizedSet(new HashSet<>());
  static final Object downloadFileLock = new Object();
  /** Surahs whose audio file was checked complete on disk. */
  static final Set<Integer> validAudioCache = Collections.synchronizedSet(new HashSet<>());

  static int openSurah = 0, jumpAyah = 0, shown = 40;
  static String query = "";
  /** Playback: surah playing, range, repeats left, and the repeat settings. */
  static int playing, repFrom = 1, repTo = 1, repEach = 1, repRange = 1, eachLeft, rangeLeft;
  static int repPause = 0, repSleep = 0;
  static float repSpeed = 1f;
  /** The sleep timer's pending stop, removed by stopAudio and by a new timer. */
  static Runnable sleepStop;
  static boolean paused;
  static final Handler ui = new Handler(Looper.getMainLooper());

  static final String[] PAUSES = {"Tanpa jeda", "2 detik", "5 detik", "10 detik"};
  static final int[] PAUSE_S = {0, 2, 5, 10};
  static final String[] SPEEDS = {"0.75x", "1x", "1.25x", "1.5x"};
  static final float[] SPEED_V = {0.75f, 1f, 1.25f, 1.5f};
  static final String[] SLEEPS = {"Tidak", "15 menit", "30 menit", "60 menit"};
  static final int[] SLEEP_M = {0, 15, 30, 60};

  static MainActivity currentActivity() {
    MainActivity a = current.get();
    return a == null || a.isFinishing() || a.isDestroyed() ? null : a;
  }

  static boolean indopakScript(Context c) { return QuranData.indopakScript(c); }
  static int fontSizePref(Context c) { return QuranData.fontSizePref(c); }
  static void applyArabicFont(Context c, TextView tv) { QuranData.applyArabicFont(c, tv); }
  static void tightenArabic(TextView t) { QuranText.tightenArabic(t); }

  static String arabicDigits(int n) {
    StringBuilder s = new StringBuilder();
    for (char ch : String.valueOf(n).toCharArray()) s.append((char) ('\u0660' + (ch - '0')));
    return s.toString();
  }

  // ===== navigation =====

  static void go(MainActivity a) { a.resetScroll("quran"); a.showTab("quran", false); }

  static void open(MainActivity a, int surah, int ayah) {
    openSurah = surah; jumpAyah = ayah;
    shown = Math.max(40, ayah);
    Store.p(a).edit().putInt("qLastSurah", surah).putInt("qLastAyah", Math.max(1, ayah)).apply();
    go(a);
  }

  /** Back inside the tab; false when the surah list already shows. */
  static boolean onBack(MainActivity a) {
    if (openSurah == 0) return false;
    for (DialogInterface d : new ArrayList<>(childDialogs)) d.dismiss();
    childDialogs.clear();
    openSurah = 0;
    go(a);
    return true;
  }

  public static void build(MainActivity a, LinearLayout col) {
    if (Hadits.active) { Hadits.build(a, col); return; }
    if (openSurah > 0) buildReader(a, col); else buildList(a, col);
  }

  static void buildList(MainActivity a, LinearLayout col) {
    col.addView(a.tv("Qur'an & Hadits", 26, true, Design.INK));
    col.addView(a.spacer(14));
    col.addView(a.segmented(new String[]{"Al-Qur'an", "Hadits"}, 0, i -> {
      if (i == 1) { Hadits.active = true; Hadits.screen = "home"; Hadits.go(a); }
    }));
    col.addView(a.spacer(8));
    List<Quran.Surah> all = QuranData.surahs(a);
    if (all.isEmpty()) {
      col.addView(a.tv("Data Al-Qur'an belum tersedia.", 15, false, Design.INK2));
      return;
    }
    int last = Store.p(a).getInt("qLastSurah", 0);
    Quran.Surah ls = last > 0 ? QuranData.surahOf(a, last) : null;
    if (ls != null) {
      int ayah = Store.p(a).getInt("qLastAyah", 1);
      LinearLayout cont = a.card();
      cont.addView(Hadits.sectionLabel(a, "LANJUTKAN MEMBACA"));
      cont.addView(a.tv(ls.latin + " · ayat " + ayah, 16, true, Design.INK));
      a.ripple(cont);
      cont.setOnClickListener(v -> open(a, ls.no, ayah));
      col.addView(cont);
    }
    EditText search = a.searchField(col, "Cari surat atau ayat...", query, 12);
    LinearLayout list = new LinearLayout(a);
    list.setOrientation(LinearLayout.VERTICAL);
    col.addView(list);
    Runnable render = () -> {
      list.removeAllViews();
      String q = query.trim();
      if (!q.isEmpty() && !surahHits(a, q, list)) ayahHits(a, q, list);
      if (q.isEmpty()) for (Quran.Surah s : all) list.addView(surahRow(a, s));
    };
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int x, int y, int z) {}
      public void onTextChanged(CharSequence s, int x, int y, int z) {}
      public void afterTextChanged(Editable e) { query = e.toString(); render.run(); }
    });
    render.run();
  }

  /** Surahs whose name or number matches; false when none do. */
  static boolean surahHits(MainActivity a, String q, LinearLayout list) {
    String n = QuranText.norm(q);
    boolean any = false;
    for (Quran.Surah s : QuranData.surahs(a)) {
      if (n.isEmpty() || !(QuranText.norm(s.latin).contains(n)
          || QuranText.norm(s.arti).contains(n) || String.valueOf(s.no).equals(n))) continue;
      list.addView(surahRow(a, s));
      any = true;
    }
    return any;
  }

  /** Ayahs whose Arabic, latin or translation holds the query, at most 50. */
  static void ayahHits(MainActivity a, String q, LinearLayout list) {
    String loose = QuranText.normArabic(q), strict = QuranText.normArabic(q, true);
    String latin = QuranText.normSearch(q);
    int n = 0;
    for (Quran.Surah s : QuranData.surahs(a)) {
      for (Quran.Ayah ay : QuranData.ayahsOf(a, s.no)) {
        if (n >= 50) return;
        if (!QuranText.arabicMatch(ay.arab, loose, strict)
            && !QuranText.normSearch(ay.terjemah).contains(latin)
            && !QuranText.normSearch(ay.latin).contains(latin)) continue;
        n++;
        LinearLayout row = a.card();
        row.addView(a.tv(s.latin + " " + s.no + ":" + ay.ayat, 13, true, Design.ACCENT_TEXT));
        row.addView(a.tv(Hadits.snippet(ay.terjemah, 140), 14, false, Design.INK));
        a.ripple(row);
        row.setOnClickListener(v -> open(a, s.no, ay.ayat));
        list.addView(row);
      }
    }
    if (n == 0) list.addView(a.tv("Tidak ada surat atau ayat yang cocok.", 14, false, Design.INK2));
  }

  static LinearLayout surahRow(MainActivity a, Quran.Surah s) {
    LinearLayout row = a.hrow();
    row.setPadding(0, a.dp(10), 0, a.dp(10));
    TextView no = a.letterBadge(String.valueOf(s.no));
    no.setText(String.valueOf(s.no));
    row.addView(no);
    LinearLayout txt = new LinearLayout(a);
    txt.setOrientation(LinearLayout.VERTICAL);
    txt.addView(a.tv(s.latin, 16, true, Design.INK));
    txt.addView(a.tv(s.arti + " · " + s.ayat + " ayat · " + s.tempat, 12, false, Design.INK2));
    row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
    row.addView(a.tv(s.arab, 20, false, Design.INK));
    a.ripple(row);
    row.setContentDescription("Surat " + s.latin);
    row.setOnClickListener(v -> open(a, s.no, 0));
    return row;
  }

  static void buildReader(MainActivity a, LinearLayout col) {
    Quran.Surah s = QuranData.surahOf(a, openSurah);
    List<Quran.Ayah> ayahs = QuranData.ayahsOf(a, openSurah);
    String sub = s == null ? "" : s.arti + " · " + s.ayat + " ayat · " + s.tempat;
    col.addView(Hadits.header(a, s == null ? "Surat " + openSurah : s.no + ". " + s.latin, sub,
        () -> onBack(a)));
    LinearLayout tools = a.hrow();
    boolean on = player != null && playing == openSurah;
    String[] labels = {on ? "Stop" : "Putar", "Lompat", "Ulang", "Atur"};
    Runnable[] acts = {
        () -> { if (on) mediaControl(a, "stop"); else { setRange(openSurah, openSurah); play(a, openSurah); } go(a); },
        () -> jumpTo(a, ayahs.size()),
        () -> repeatSettings(a, openSurah),
        () -> readingSettings(a)};
    for (int i = 0; i < labels.length; i++) {
      final Runnable r = acts[i];
      android.widget.Button b = a.btn(labels[i]);
      b.setOnClickListener(v -> r.run());
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
      lp.rightMargin = a.dp(6);
      tools.addView(b, lp);
    }
    col.addView(a.spacer(8));
    col.addView(tools);
    if (downloading.contains(openSurah))
      col.addView(a.tv("Mengunduh audio surat...", 13, false, Design.INK2));
    boolean latin = Store.p(a).getBoolean("qLatin", true), trans = Store.p(a).getBoolean("qTrans", true);
    boolean tajwid = Store.p(a).getBoolean("qTajwid", true);
    Set<String> marks = QuranData.bookmarks(a);
    List<Quran.ReaderItem> items = QuranData.planReaderItems(openSurah, ayahs.size(), shown, false, null);
    View target = null;
    int targetIdx = jumpAyah > 0 ? QuranData.readerIndexOfAyah(items, jumpAyah) : -1;
    for (int k = 0; k < items.size(); k++) {
      Quran.ReaderItem it = items.get(k);
      if (it.type == 0) continue;
      if (it.type == 1) {
        List<Quran.Ayah> first = QuranData.ayahsOf(a, 1);
        if (!first.isEmpty()) {
          TextView b = arabView(a, QuranText.displayArab(a, 1, first.get(0)));
          b.setGravity(Gravity.CENTER);
          col.addView(b);
        }
        continue;
      }
      if (it.type == 5) { col.addView(a.tv("Ayat surat ini belum tersedia.", 15, false, Design.INK2)); continue; }
      if (it.type == 4) {
        col.addView(a.spacer(12));
        Quran.Surah next = QuranData.surahOf(a, openSurah + 1);
        if (next != null) {
          android.widget.Button nb = a.btn("Surat berikutnya: " + next.latin);
          nb.setOnClickListener(v -> open(a, next.no, 0));
          col.addView(nb);
        }
        continue;
      }
      for (int i = it.fromIdx; i < it.toIdx; i++) {
        Quran.Ayah ay = ayahs.get(i);
        LinearLayout card = a.card();
        boolean marked = marks.contains(openSurah + ":" + ay.ayat);
        card.addView(a.tv(openSurah + ":" + ay.ayat + " · Juz " + QuranData.juzOf(a, openSurah, ay.ayat)
            + " · Hal " + QuranData.pageOf(a, openSurah, ay.ayat) + (marked ? " · Ditandai" : ""),
            12, false, Design.INK2));
        TextView ar = arabView(a, "");
        ar.setText(QuranText.arabText(a, openSurah, ay, QuranText.displayArab(a, openSurah, ay),
            tajwid, true, marked));
        card.addView(ar);
        if (latin) card.addView(a.tv(ay.latin, 14, false, Design.ACCENT_TEXT));
        if (trans) card.addView(a.tv(ay.terjemah, 15, false, Design.INK));
        card.setOnLongClickListener(v -> {
          QuranData.toggleBookmark(a, openSurah, ay.ayat);
          Toast.makeText(a, marked ? "Tanda ayat dihapus" : "Ayat ditandai", Toast.LENGTH_SHORT).show();
          jumpAyah = ay.ayat;
          a.showTab("quran", false);
          return true;
        });
        col.addView(card);
        if (k == targetIdx) target = card;
      }
    }
    if (shown < ayahs.size()) {
      android.widget.Button more = a.btn("Tampilkan ayat berikutnya");
      more.setOnClickListener(v -> { shown += 40; a.showTab("quran", false); });
      col.addView(more);
    }
    if (target != null) {
      final View t = target;
      jumpAyah = 0;
      a.resetScroll("quran");
      col.post(() -> { if (a.scroll != null) a.scroll.scrollTo(0, t.getTop()); });
    }
  }

  static TextView arabView(MainActivity a, String text) {
    TextView t = a.tv(text, fontSizePref(a), false, Design.INK);
    Hadits.applyHadithArabic(a, t);
    return t;
  }

  // ===== settings shared with Hadits =====

  /** Adds a titled group to box and returns the card its rows go into. */
  static LinearLayout settingsGroup(MainActivity a, LinearLayout box, String title) {
    return HistorySettings.groupCard(a, box, title);
  }

  static View scriptChoiceRow(MainActivity a, Runnable onChange) {
    boolean indo = indopakScript(a);
    return a.settingRow("Gaya huruf", null, a.segmented(new String[]{"IndoPak", "Utsmani"},
        indo ? 0 : 1, i -> {
          Store.p(a).edit().putString("qScript", i == 0 ? "indopak" : "utsmani").apply();
          QuranData.cache.clear();
          if (onChange != null) onChange.run();
        }));
  }

  /** Size buttons with a preview of preview's text styled by style. */
  static View fontSizeChoiceRow(MainActivity a, Supplier<String> preview, Consumer<TextView> style,
                                Runnable onChange) {
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    TextView size = a.tv("", 14, false, Design.INK);
    TextView sample = a.tv(preview.get(), fontSizePref(a), false, Design.INK);
    Runnable show = () -> { size.setText("Ukuran huruf Arab: " + fontSizePref(a)); style.accept(sample); };
    LinearLayout row = a.hrow();
    row.addView(size, new LinearLayout.LayoutParams(0, -2, 1));
    for (int d : new int[]{-2, 2}) {
      android.widget.Button b = a.btn(d < 0 ? "A-" : "A+");
      b.setOnClickListener(v -> {
        Store.p(a).edit().putInt("qFont", fontSizePref(a) + d).apply();
        show.run();
        if (onChange != null) onChange.run();
      });
      row.addView(b);
    }
    col.addView(row);
    col.addView(sample);
    show.run();
    return col;
  }

  static void readingSettings(MainActivity a) {
    LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(4));
    Runnable redraw = () -> a.showTab("quran", false);
    LinearLayout sec = settingsGroup(a, box, "Arabic");
    sec.addView(scriptChoiceRow(a, redraw));
    sec.addView(a.divider());
    sec.addView(fontSizeChoiceRow(a, () -> {
      List<Quran.Ayah> f = QuranData.ayahsOf(a, 1);
      return f.isEmpty() ? "" : f.get(0).arab;
    }, t -> Hadits.applyHadithArabic(a, t), redraw));
    LinearLayout show = settingsGroup(a, box, "Tampilan");
    String[][] opts = {{"qLatin", "Latin"}, {"qTrans", "Terjemahan"}, {"qTajwid", "Warna tajwid"}};
    for (String[] o : opts) show.addView(switchRow(a, o[0], o[1], true, redraw));
    LinearLayout rules = settingsGroup(a, box, "Hukum tajwid");
    for (String[] r : QuranText.TAJWID_RULES) {
      TextView name = a.tv(r[1], 15, true, QuranText.tajwidColor(r[0].charAt(0)));
      name.setOnClickListener(v -> a.dialogBuilder().setTitle(r[1]).setMessage(r[2])
          .setPositiveButton("Tutup", null).show());
      LinearLayout row = a.hrow();
      row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
      Switch sw = a.switchView(QuranText.tajwidRuleOn(a, r[0].charAt(0)));
      sw.setContentDescription(r[1]);
      sw.setOnCheckedChangeListener((v, c) -> {
        Store.p(a).edit().putBoolean("qTajwid_" + r[0], c).apply();
        redraw.run();
      });
      row.addView(sw);
      rules.addView(row);
    }
    android.widget.ScrollView sv = new android.widget.ScrollView(a);
    sv.addView(box);
    AlertDialog d = a.dialogBuilder().setTitle("Pengaturan baca Al-Qur'an").setView(sv)
        .setPositiveButton("Tutup", null).setOnDismissListener(childDialogs::remove).show();
    childDialogs.add(d);
  }

  static View switchRow(MainActivity a, String key, String title, boolean def, Runnable after) {
    Switch sw = a.switchView(Store.p(a).getBoolean(key, def));
    sw.setOnCheckedChangeListener((v, c) -> { Store.p(a).edit().putBoolean(key, c).apply(); after.run(); });
    return a.settingRow(title, null, sw);
  }

  // ===== jump =====

  static final String[] JUMP_TITLES = {"Ayat", "Juz", "Halaman"};

  /** Jump by ayah of the open surah, by juz, or by mushaf page. */
  static void jumpTo(MainActivity a, int ayahCount) {
    LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(4));
    int[] selected = {0};
    TextView[] labels = new TextView[3];
    LinearLayout[] rows = new LinearLayout[3];
    EditText[] fields = new EditText[3];
    String[] hints = {"Ayat 1–" + ayahCount, "Juz 1–30", "Halaman 1–604"};
    LinearLayout tabs = a.hrow();
    for (int i = 0; i < 3; i++) {
      labels[i] = a.tv(JUMP_TITLES[i], 15, i == 0, i == 0 ? Design.ACCENT_TEXT : Design.INK2);
      labels[i].setGravity(Gravity.CENTER);
      labels[i].setPadding(0, a.dp(10), 0, a.dp(10));
      labels[i].setOnClickListener(new QuranJumpClickListener(selected, i, labels, JUMP_TITLES, rows));
      tabs.addView(labels[i], new LinearLayout.LayoutParams(0, -2, 1));
      rows[i] = new LinearLayout(a);
      fields[i] = a.field(hints[i], "", InputType.TYPE_CLASS_NUMBER);
      rows[i].addView(fields[i], new LinearLayout.LayoutParams(-1, -2));
      rows[i].setVisibility(i == 0 ? View.VISIBLE : View.GONE);
    }
    box.addView(tabs);
    for (LinearLayout r : rows) box.addView(r);
    AlertDialog d = a.dialogBuilder().setTitle("Lompat ke").setView(box)
        .setPositiveButton("Buka", (x, w) -> {
          int n;
          try { n = Integer.parseInt(fields[selected[0]].getText().toString().trim()); }
          catch (NumberFormatException e) { return; }
          if (selected[0] == 0) {
            if (n >= 1 && n <= ayahCount) open(a, openSurah, n);
            else Toast.makeText(a, "Nomor ayat di luar surat ini", Toast.LENGTH_SHORT).show();
            return;
          }
          List<int[]> starts = selected[0] == 1 ? QuranData.juzStarts(a) : QuranData.pageStarts(a);
          for (int[] st : starts) if (st[0] == n) { open(a, st[1], st[2]); return; }
          Toast.makeText(a, JUMP_TITLES[selected[0]] + " " + n + " tidak ada", Toast.LENGTH_SHORT).show();
        })
        .setNegativeButton("Batal", null).setOnDismissListener(childDialogs::remove).show();
    childDialogs.add(d);
  }

  /** A jump mode was tapped: mark its label and show only its input row. */
  static void selectJumpMode(int[] selected, int index, TextView[] labels, String[] titles,
                                LinearLayout[] rows, View v) {
    selected[0] = index;
    for (int i = 0; i < labels.length; i++) {
      boolean on = i == index;
      labels[i].setText(titles[i]);
      labels[i].setTextColor(on ? Design.ACCENT_TEXT : Design.INK2);
      labels[i].setTypeface(android.graphics.Typeface.create("sans-serif",
          on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL));
      rows[i].setVisibility(on ? View.VISIBLE : View.GONE);
    }
  }

  // ===== repeat =====

  static String[] counts(int max, String unit) {
    String[] s = new String[max];
    for (int i = 0; i < max; i++) s[i] = (i + 1) + unit;
    return s;
  }

  static int indexOf(int[] vals, int v) {
    for (int i = 0; i < vals.length; i++) if (vals[i] == v) return i;
    return 0;
  }

  /** Repeat settings: surah range, repeats of each surah and of the range, pause, speed, sleep. */
  static void repeatSettings(MainActivity a, int surah) {
    List<Quran.Surah> all = QuranData.surahs(a);
    String[] names = new String[all.size()];
    int at = 0;
    for (int i = 0; i < names.length; i++) {
      names[i] = all.get(i).no + ". " + all.get(i).latin;
      if (all.get(i).no == surah) at = i;
    }
    LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(4));
    Spinner from = a.formControl(box, a.spinner(names, at));
    Spinner to = a.formControl(box, a.spinner(names, at));
    Spinner each = a.formControl(box, a.spinner(counts(10, "x tiap surat"), repEach - 1));
    Spinner range = a.formControl(box, a.spinner(counts(10, "x seluruh rentang"), repRange - 1));
    Spinner pause = a.formControl(box, a.spinner(PAUSES, indexOf(PAUSE_S, repPause)));
    Spinner speed = a.formControl(box, a.spinner(SPEEDS, Math.max(0, java.util.Arrays.binarySearch(SPEED_V, repSpeed))));
    Spinner sleep = a.formControl(box, a.spinner(SLEEPS, indexOf(SLEEP_M, repSleep)));
    android.widget.Button ok = a.primaryBtn("Simpan dan putar");
    box.addView(ok);
    boolean[] saved = {false};
    boolean wasPlaying = player != null;
    AlertDialog d = a.dialogBuilder().setTitle("Ulangi bacaan").setView(box)
        .setNegativeButton("Batal", null).create();
    d.setOnDismissListener(new QuranRepeatDismissListener(d, saved, a, wasPlaying, true, surah));
    ok.setOnClickListener(new QuranRepeatClickListener(from, to, each, range, a, saved, pause, speed, sleep, d));
    d.show();
    childDialogs.add(d);
  }

  /** Save was tapped: check the range, keep the settings and close. */
  static void saveRepeatSettings(Spinner from, Spinner to, Spinner each, Spinner range,
                                        MainActivity a, boolean[] saved, Spinner pause,
                                        Spinner speed, Spinner sleep, AlertDialog d, View v) {
    List<Quran.Surah> all = QuranData.surahs(a);
    int f = all.get(from.getSelectedItemPosition()).no, t = all.get(to.getSelectedItemPosition()).no;
    if (t < f) {
      Toast.makeText(a, "Surat akhir tidak boleh sebelum surat awal", Toast.LENGTH_SHORT).show();
      return;
    }
    repEach = each.getSelectedItemPosition() + 1;
    repRange = range.getSelectedItemPosition() + 1;
    repPause = PAUSE_S[pause.getSelectedItemPosition()];
    repSpeed = SPEED_V[speed.getSelectedItemPosition()];
    repSleep = SLEEP_M[sleep.getSelectedItemPosition()];
    setRange(f, t);
    saved[0] = true;
    d.dismiss();
  }

  /** The dialog closed: when saved and playing or asked to start, play the new range. */
  static void repeatSettingsClosed(AlertDialog d, boolean[] saved, MainActivity a,
                                        boolean wasPlaying, boolean start, int surah,
                                        DialogInterface di) {
    childDialogs.remove(di);
    if (!saved[0] || !(wasPlaying || start)) return;
    play(a, repFrom);
    ui.removeCallbacks(sleepStop);
    sleepStop = () -> mediaControl(a, "stop");
    if (repSleep > 0) ui.postDelayed(sleepStop, repSleep * 60000L);
    if (openSurah == surah) a.showTab("quran", false);
  }

  static void setRange(int from, int to) {
    repFrom = from; repTo = to; eachLeft = repEach; rangeLeft = repRange;
  }

  // ===== murottal audio =====

  static String audioBase(Context c) { return Store.p(c).getString("qAudioBase", AUDIO_BASE); }

  static File audioFile(Context c, int surah) {
    return new File(new File(c.getFilesDir(), "quran_audio"), String.format(Locale.US, "%03d.mp3", surah));
  }

  /** Plays the surah, downloading its audio first when it is not on disk yet. */
  static void play(Context c, int surah) {
    Context app = c.getApplicationContext();
    appCtx = app;
    File f = audioFile(app, surah);
    if (validAudioCache.contains(surah) || f.length() > 0) { start(app, surah, f); return; }
    if (!downloading.add(surah)) return;
    cancelDownloads.remove(surah);
    new Thread(() -> {
      boolean ok = download(app, surah, f);
      downloading.remove(surah);
      ui.post(() -> {
        if (ok) start(app, surah, f);
        else {
          stopAudio();
          Toast.makeText(app, "Audio surat gagal diunduh", Toast.LENGTH_LONG).show();
        }
        MainActivity cur = currentActivity();
        if (cur != null && "quran".equals(cur.tab)) cur.showTab("quran", false);
      });
    }).start();
  }

  static boolean download(Context c, int surah, File f) {
    File part = new File(f.getPath() + ".part");
    try {
      f.getParentFile().mkdirs();
      HttpURLConnection con = (HttpURLConnection) new URL(audioBase(c) + f.getName()).openConnection();
      con.setConnectTimeout(15000);
      con.setReadTimeout(30000);
      if (con.getResponseCode() != 200) return false;
      long len = con.getContentLengthLong();
      try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
          if (cancelDownloads.contains(surah)) break;
          out.write(buf, 0, n);
        }
      }
      synchronized (downloadFileLock) {
        if (cancelDownloads.remove(surah) || part.length() == 0 || (len > 0 && part.length() != len)) {
          part.delete();
          return false;
        }
        if (!part.renameTo(f)) return false;
      }
      validAudioCache.add(surah);
      return true;
    } catch (Exception e) {
      part.delete();
      return false;
    }
  }

  static synchronized void start(Context c, int surah, File f) {
    releasePlayer();
    MediaPlayer p = new MediaPlayer();
    try {
      p.setDataSource(f.getPath());
      p.prepare();
      try { p.setPlaybackParams(p.getPlaybackParams().setSpeed(repSpeed)); } catch (Exception ignored) {}
      p.setOnCompletionListener(x -> ui.postDelayed(() -> next(c), repPause * 1000L));
      p.start();
      player = p;
      playing = surah;
      paused = false;
      notifyPlaying(c);
    } catch (Exception e) {
      if (player != p) p.release();
      Toast.makeText(c, "Audio surat tidak dapat diputar", Toast.LENGTH_SHORT).show();
    }
  }

  /** After a surah ends: repeat it, go on through the range, or repeat the range. */
  static void next(Context c) {
    if (player == null) return;
    if (eachLeft > 1) { eachLeft--; play(c, playing); return; }
    eachLeft = repEach;
    if (playing < repTo) { play(c, playing + 1); return; }
    if (rangeLeft > 1) { rangeLeft--; play(c, repFrom); return; }
    mediaControl(c, "stop");
  }

  /** Notification actions: "pause", "play" (resume) and "stop". */
  static synchronized void mediaControl(Context c, String act) {
    if ("stop".equals(act)) {
      stopAudio();
      MainActivity cur = currentActivity();
      if (cur != null && "quran".equals(cur.tab)) cur.showTab("quran", false);
      return;
    }
    if (player == null) return;
    if ("pause".equals(act) && player.isPlaying()) { player.pause(); paused = true; }
    else if ("play".equals(act) && paused) { player.start(); paused = false; }
    else return;
    notifyPlaying(c);
  }

  static void notifyPlaying(Context c) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Murottal", NotificationManager.IMPORTANCE_LOW));
    Quran.Surah s = QuranData.surahOf(c, playing);
    String act = paused ? "play" : "pause";
    Notification n = new Notification.Builder(c, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle("Murottal " + (s != null ? s.latin : "surat " + playing))
        .setContentText(paused ? "Dijeda" : "Sedang diputar")
        .setOngoing(!paused)
        .setContentIntent(PendingIntent.getActivity(c, 802,
            new Intent(c, MainActivity.class).putExtra("tab", "quran"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
        .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
            paused ? "Lanjut" : "Jeda", control(c, act, 803))
        .addAction(android.R.drawable.ic_delete, "Stop", control(c, "stop", 804))
        .build();
    nm.notify(NOTIF_ID, n);
  }

  static PendingIntent control(Context c, String act, int code) {
    return PendingIntent.getBroadcast(c, code, new Intent(c, MurottalReceiver.class).putExtra("act", act),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Stops the murottal and its sleep timer. */
  static synchronized void stopAudio() {
    ui.removeCallbacks(sleepStop);
    releasePlayer();
  }

  /** Stops and releases the murottal player, if one plays, and takes its notification away. */
  static synchronized void releasePlayer() {
    if (player == null) return;
    try { player.stop(); } catch (Exception ignored) {}
    player.release();
    player = null;
    if (appCtx != null) appCtx.getSystemService(NotificationManager.class).cancel(NOTIF_ID);
  }
}
