/*
 * Base Android activity that every screen extends. It themes the window and supplies factory
 * methods that build the app's styled views and dialogs. It also runs the shared flows for marking
 * a routine done and for adding or editing a routine. Short-lived choices, such as the completion
 * time and the tone picked for a routine, live in the pending fields so they survive the round
 * trip to a system file picker and, through the saved-instance bundle, a recreation of the screen.
 * Results come back through onActivityResult, which fills those fields or starts background backup
 * and tone-copy work, then calls onCompleted so a subclass can redraw.
 */
package id.talnofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

public abstract class BaseActivity extends Activity {

  /**
   * Id of the routine whose completion is in progress. startComplete sets it, finishComplete
   * clears it, and the saved-instance bundle keeps it across recreation.
   */
  protected String pendingId;
  /**
   * Completion time chosen in startCompleteWithTime; zero or less means finishComplete uses the
   * current clock instead.
   */
  protected long pendingActualMillis = 0L;
  /**
   * Scheduled occurrence the completion is credited to; zero means finishComplete credits the
   * occurrence at the completion time itself.
   */
  protected long pendingOccurrenceMillis = 0L;
  // Nada per rutinitas: nilai sementara selama dialog rutinitas terbuka.
  protected String pendingToneUri = null;
  protected String pendingToneName = null;
  protected String pendingTonePrevUri = null;
  protected String pendingTonePrevName = null;
  /**
   * Views of the open routine dialog, kept so an activity result arriving later can update the
   * restore button, the info label and the spinner; they are set to null when the dialog is saved
   * or dismissed.
   */
  protected Button pendingToneRestore = null;
  protected TextView pendingToneLabel = null;
  protected Spinner pendingToneSpinner = null;
  /**
   * Spinner position restored when a file pick is cancelled with no tone chosen; it is only ever
   * one of the five fixed options, below index five.
   */
  protected int pendingTonePrevSel = 0;
  /**
   * Key of the routine the pending tone belongs to: the routine id, or an empty string for a new
   * routine. Reopening the dialog uses it to tell whether the pending choice still applies.
   */
  protected String pendingToneRoutineId = null;
  /**
   * Set just before a programmatic spinner change so the item listener skips its side effects once
   * and clears the flag.
   */
  protected boolean pendingToneSuppress = false;

  /** Dialog terbuka yang harus ditutup ketika layar hilang. */
  final List<AlertDialog> openDialogs = new java.util.ArrayList<>();

  /** Dipanggil setelah suatu aksi selesai supaya layar bisa menyegarkan isinya. */
  protected void onCompleted(String what) {}

  @Override protected void onCreate(Bundle b) {
    // Design.apply runs before the window background and bars are set, since both read Design
    // colours such as PAPER.
    super.onCreate(b); Design.apply(this);
    getWindow().setBackgroundDrawable(new ColorDrawable(Design.PAPER)); applyBars();
    // Adjust-resize shrinks the layout above the soft keyboard so focused form fields stay
    // visible.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }
  /**
   * Reapplied on resume so a theme change made on another screen shows here when the user comes
   * back.
   */
  @Override protected void onResume() { super.onResume(); Design.apply(this); applyBars(); }

  /**
   * Catat dialog yang terbuka; akan ditutup otomatis saat layar ditutup.
   */
  public AlertDialog trackDialog(AlertDialog d) {
    // The contains check keeps a dialog from being listed twice. The dismiss listener removes it
    // again once closed, and it replaces any dismiss listener set earlier on that dialog, since a
    // Dialog holds only one.
    if (d != null && !openDialogs.contains(d)) {
      openDialogs.add(d);
      d.setOnDismissListener(x -> openDialogs.remove(d));
    }
    return d;
  }

  @Override protected void onDestroy() {
    // Iterates over a copy because dismissing a dialog can run its dismiss listener, which removes
    // entries from openDialogs. Each dismiss is wrapped so one failing dialog does not stop the
    // rest from closing.
    for (AlertDialog d : new java.util.ArrayList<>(openDialogs)) {
      try { d.dismiss(); } catch (Exception ignored) {}
    }
    openDialogs.clear();
    // Pilihan file nada yang belum jadi disimpan; pembaca hanya dilepas jika
    // sudah tidak dirujuk rutinitas mana pun (rotasi juga memulihkan pilihan
    // karena kita merekamnya di onSaveInstanceState).
    if (!isChangingConfigurations() && pendingToneSpinner == null) {
      Scheduler.releaseTonePermissionIfUnused(this, pendingToneUri);
      Scheduler.releaseTonePermissionIfUnused(this, pendingTonePrevUri);
      pendingToneUri = null; pendingTonePrevUri = null;
    }
    super.onDestroy();
  }

  /**
   * Keeps both system bars the same colour as the page background.
   */
  public void applyBars() {   // status & navigasi bar senada tema
    getWindow().setStatusBarColor(Design.PAPER);
    getWindow().setNavigationBarColor(Design.PAPER);
    // Reads the current flags and changes only the two light-bar bits, so other system UI flags
    // are kept. The dark theme clears them to get light icons; the light theme sets them to get
    // dark icons on the pale bars.
    int f = getWindow().getDecorView().getSystemUiVisibility();
    f = Design.dark ? (f & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR))
                    : (f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    getWindow().getDecorView().setSystemUiVisibility(f);
  }

  // ---- Builder dialog sadar tema + tersentralisasi ----

  public PopupBuilder dialogBuilder() {
    // Each call returns a fresh PopupBuilder bound to this activity.
    return new PopupBuilder(this);
  }

  /**
   * Converts density-independent pixels to pixels; the int version truncates. Example: at density
   * 2.75, dp(10) gives 27 and dp(10f) gives 27.5.
   */
  public int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
  public float dp(float v) { return v * getResources().getDisplayMetrics().density; }

  // ---- Widget bergaya Material 3 / Material You ----

  public TextView tv(String s, int sp, boolean bold, int color) {
    TextView t = new TextView(this);
    // Text size is in scaled pixels, so it follows the user's font size setting.
    t.setText(s); t.setTextSize(sp); t.setTextColor(color);
    t.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    // Digit rata: jam/menit/hitungan daftar tidak bergeser saat angkanya berganti.
    t.setFontFeatureSettings("tnum");
    // Adds 15 percent to the line height without any fixed extra spacing.
    t.setLineSpacing(0, 1.15f);
    return t;
  }

  /** Label kecil di atas isian — huruf kapital serupa label field papan desain. */
  public TextView label(String s) { return label(s, Design.INK2); }
  public TextView label(String s, int color) {
    TextView t = tv(s.toUpperCase(Locale.US), 11, true, color);
    t.setLetterSpacing(0.14f);
    // Accessibility headings exist only from Android 9, so older versions get a plain label.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) t.setAccessibilityHeading(true);
    return t;
  }

  public TextView formLabel(LinearLayout parent, String text) {
    TextView t = label(text);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    // The first child of the parent gets no top margin so the form starts flush; later labels sit
    // 10dp below whatever is above them.
    lp.topMargin = dp(parent.getChildCount() == 0 ? 0 : 10);
    t.setLayoutParams(lp);
    parent.addView(t);
    return t;
  }

  public <T extends View> T formControl(LinearLayout parent, T child) {
    return formControl(parent, child, 6);
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T formControl(LinearLayout parent, T child, int topMarginDp) {
    // Reuses the child's LinearLayout params when it already has them, so explicit sizes and
    // weights survive. Any other params are replaced by full width and wrap height.
    LinearLayout.LayoutParams lp = child.getLayoutParams() instanceof LinearLayout.LayoutParams
      ? (LinearLayout.LayoutParams) child.getLayoutParams()
      : new LinearLayout.LayoutParams(-1, -2);
    // A wrap-content width (-2) is widened to match parent (-1), while fixed pixel widths are left
    // alone. The bottom margin is zeroed so spacing comes only from the next control's top margin.
    if (lp.width == -2) lp.width = -1;
    lp.topMargin = dp(topMarginDp); lp.bottomMargin = 0;
    child.setLayoutParams(lp);
    parent.addView(child);
    return child;
  }

  public TextView formHint(LinearLayout parent, String text) {
    TextView t = tv(text, 13, false, Design.INK2);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(6); t.setLayoutParams(lp);
    parent.addView(t);
    return t;
  }

  public Button btn(String s) {
    Button b = new Button(this);
    // Turning off all-caps keeps the label as written.
    b.setText(s); b.setAllCaps(false); b.setTextSize(15);
    b.setTextColor(Design.INK);
    b.setBackground(Design.roundedStroke(Design.SURFACE, Design.LINE, 12, this));
    b.setPadding(dp(16), dp(10), dp(16), dp(10));
    // Removing the state list animator drops the elevation change on press, so the flat outlined
    // style stays flat.
    b.setStateListAnimator(null);
    b.setMinimumHeight(dp(48));
    // The ripple is drawn as a foreground so it does not replace the rounded background set above.
    ripple(b, 12);
    return b;
  }

  public Button primaryBtn(String s) {
    Button b = btn(s);
    b.setTextColor(Design.ON_PRIMARY);
    b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    // The primary and accent variants reuse btn for padding, size and ripple, then swap only the
    // colours, the weight and the background.
    b.setBackground(Design.rounded(Design.PRIMARY, 12, this)); return b;
  }

  public Button accentBtn(String s) {
    Button b = btn(s);
    b.setTextColor(Design.ON_ACCENT);
    b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    b.setBackground(Design.rounded(Design.ACCENT, 12, this)); return b;
  }

  public Button ghostBtn(String s, int color) {
    Button b = btn(s); b.setTextColor(color);
    // Colour 0 is fully transparent, so the ghost button shows only its text and its rounded
    // ripple.
    b.setBackground(Design.rounded(0, 12, this)); return b;
  }

  public EditText field(String hint, String value, int inputType) {
    EditText e = new EditText(this);
    e.setHint(hint); e.setText(value); e.setInputType(inputType);
    e.setTextSize(15); e.setTextColor(Design.INK); e.setHintTextColor(Design.INK2);
    e.setBackground(Design.roundedStroke(Design.SURFACE, Design.LINE, 12, this));
    e.setPadding(dp(14), dp(10), dp(14), dp(10));
    e.setMinimumHeight(dp(48));
    // Params are created here so callers that add the field to a LinearLayout get 6dp above and
    // below; formControl and searchField may replace them.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(6); lp.bottomMargin = dp(6); e.setLayoutParams(lp);
    return e;
  }

  public EditText searchField(LinearLayout parent, String hint, String value, int topMargin) {
    EditText e = field(hint, value, InputType.TYPE_CLASS_TEXT);
    e.setSingleLine(true);
    // The 42dp start padding leaves room for the 20dp search icon placed 13dp from the edge, plus
    // a small gap before the text.
    e.setPadding(dp(42), dp(10), dp(14), dp(10));
    FrameLayout slot = new FrameLayout(this);
    LinearLayout.LayoutParams slotLp = new LinearLayout.LayoutParams(-1, -2);
    slotLp.topMargin = dp(topMargin); slotLp.bottomMargin = dp(6); slot.setLayoutParams(slotLp);
    // The field sits in a FrameLayout so the icon can overlap it. Its LinearLayout params are
    // swapped for FrameLayout params, and the outer margins move to the slot.
    e.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
    slot.addView(e);
    Design.Icon searchIcon = new Design.Icon(this, "search", Design.INK2);
    FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(20), dp(20));
    iconLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL; iconLp.leftMargin = dp(13);
    searchIcon.setLayoutParams(iconLp);
    slot.addView(searchIcon);
    // Only the slot is added to the parent; the returned EditText is the child inside it.
    parent.addView(slot);
    return e;
  }

  /** Kartu sekali sentuh membuka setiap bookmark; status terpilih hanya tampilan. */
  public LinearLayout bookmarkCard(String title, String timeRange, String date,
                                   boolean selected, String action, Runnable open) {
    LinearLayout c = card();
    // A selected card gets an accent border whose alpha depends on the theme; an unselected one
    // gets the usual line colour.
    c.setBackground(Design.roundedStroke(Design.SURFACE,
      selected ? Design.alpha(Design.ACCENT, Design.dark ? 130 : 150) : Design.LINE, 20, this));
    c.setPadding(dp(12), dp(9), dp(12), dp(9));
    LinearLayout row = hrow();
    LinearLayout box = new LinearLayout(this);
    box.setGravity(Gravity.CENTER);
    box.setBackground(Design.roundedStroke(
      selected ? Design.alpha(Design.ACCENT, Design.dark ? 30 : 24)
               : Design.alpha(Design.INK, Design.dark ? 28 : 16),
      selected ? Design.alpha(Design.ACCENT, 100) : Design.LINE, 12, this));
    LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(dp(34), dp(34));
    boxLp.rightMargin = dp(9); box.setLayoutParams(boxLp);
    box.addView(icon("bookmark", 17, selected ? Design.ACCENT_TEXT : Design.INK2));
    row.addView(box);
    LinearLayout textBox = new LinearLayout(this); textBox.setOrientation(LinearLayout.VERTICAL);
    TextView primaryText = tv(title, 12, true, selected ? Design.ACCENT_TEXT : Design.INK);
    primaryText.setSingleLine(true); primaryText.setEllipsize(TextUtils.TruncateAt.END); textBox.addView(primaryText);
    TextView secondaryText = tv(timeRange, 11, false, Design.INK2);
    secondaryText.setSingleLine(true); secondaryText.setEllipsize(TextUtils.TruncateAt.END); textBox.addView(secondaryText);
    // Zero width with weight 1 lets the text column take all the space left after the icon box and
    // the date pill, so long titles ellipsize instead of pushing the pill off screen.
    row.addView(textBox, new LinearLayout.LayoutParams(0, -2, 1));
    // The date string is what appears in the pill; the action string only feeds the spoken
    // description.
    TextView actionText = tv(date, 11, true, Design.ACCENT_TEXT);
    actionText.setGravity(Gravity.CENTER);
    actionText.setBackground(Design.rounded(Design.alpha(Design.ACCENT, Design.dark ? 44 : 40), 20, this));
    actionText.setPadding(dp(7), dp(3), dp(7), dp(3)); row.addView(actionText);
    c.addView(row); c.setSelected(selected); ripple(c, 20);
    // Example: action "Open" with selected true gives "Open, terpilih, ketuk untuk membuka".
    c.setContentDescription(action + (selected ? ", terpilih" : "") + ", ketuk untuk membuka");
    // A tap anywhere on the card runs open, whether or not the card is selected.
    c.setOnClickListener(v -> open.run());
    return c;
  }

  public LinearLayout card() {
    LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
    // Rounded surface with a line border; the 12dp top margin separates stacked cards.
    c.setBackground(Design.roundedStroke(Design.SURFACE, Design.LINE, 20, this));
    c.setPadding(dp(18), dp(16), dp(18), dp(16));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(12); c.setLayoutParams(lp);
    return c;
  }

  public View divider() {
    View v = new View(this); v.setBackgroundColor(Design.LINE);
    // Math.max keeps the line at least one pixel tall; on a screen with density below 1, dp(1)
    // truncates to 0.
    v.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, dp(1)))); return v;
  }

  public View spacer(int heightDp) {
    View v = new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(heightDp))); return v;
  }

  public LinearLayout hrow() {
    // Horizontal row with its children centred vertically; most rows in this class start from it.
    LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); return r;
  }

  public Design.Icon icon(String kind, int dpSize, int color) {
    Design.Icon i = new Design.Icon(this, kind, color);
    // The icon view is a square of dpSize on each side.
    i.setLayoutParams(new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize)));
    return i;
  }

  public TextView letterBadge(String letter) {
    // Shows only the first character, so letter must not be empty, or substring throws
    // StringIndexOutOfBoundsException.
    TextView b = tv(letter.substring(0, 1), 12, true, Design.ACCENT_TEXT);
    b.setGravity(Gravity.CENTER);
    b.setBackground(Design.roundedStroke(Design.alpha(Design.ACCENT, Design.dark ? 30 : 22),
        Design.alpha(Design.ACCENT, 100), 20, this));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(38), dp(38));
    lp.rightMargin = dp(10); b.setLayoutParams(lp);
    return b;
  }

  public void rowChevron(LinearLayout row) {
    Design.Icon c = icon("chevron", 18, Design.INK2);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(18), dp(18));
    lp.leftMargin = dp(6); c.setLayoutParams(lp); row.addView(c);
  }

  public LinearLayout backButton(String description, int color, Runnable back) {
    LinearLayout button = new LinearLayout(this);
    button.setGravity(Gravity.CENTER);
    Design.Icon icon = icon("chevron", 20, color);
    // The chevron is rotated half a turn so it points back.
    icon.setRotation(180f);
    button.addView(icon);
    button.setContentDescription(description);
    // A 999dp radius gives a round ripple; the 6dp inset shrinks it inside the 48dp touch target.
    ripple(button, 999, 6);
    button.setOnClickListener(v -> back.run());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48));
    // The negative start margin pulls the 48dp touch target into the parent's padding, so the icon
    // lines up with the content edge while keeping a full-size hit area.
    lp.leftMargin = dp(-16); lp.rightMargin = dp(12);
    button.setLayoutParams(lp);
    return button;
  }

  public LinearLayout settingRow(String title, String subtitle, View control) {
    LinearLayout r = hrow(); r.setPadding(0, dp(12), 0, dp(12));
    ripple(r);
    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    col.addView(tv(title, 15, false, Design.INK));
    if (subtitle != null && !subtitle.isEmpty()) col.addView(tv(subtitle, 13, false, Design.INK2));
    r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
    // Switches and spinners with no description of their own are announced by the row title; other
    // controls, and ones already described, are left as they are.
    if (control != null && (control instanceof Switch || control instanceof Spinner) && control.getContentDescription() == null)
      control.setContentDescription(title);
    // The control is optional; with null the row shows only text.
    if (control != null) r.addView(control); return r;
  }

  public Spinner spinner(String[] items, int selection) {
    Spinner s = new Spinner(this);
    // The anonymous adapter restyles the standard platform rows so both the closed spinner and its
    // dropdown follow the Design colours.
    final ArrayAdapter<String> a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items) {
      @Override public View getView(int position, View convertView, ViewGroup parent) {
        // Restyles the collapsed view each time it is bound, since views are recycled through
        // convertView.
        TextView selectedText = (TextView) super.getView(position, convertView, parent);
        selectedText.setTextColor(Design.INK); selectedText.setTextSize(14); selectedText.setSingleLine(true);
        selectedText.setPadding(dp(4), dp(10), dp(4), dp(10)); return selectedText;
      }

      @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView dropdownText = (TextView) super.getDropDownView(position, convertView, parent);
        dropdownText.setTextColor(Design.INK); dropdownText.setTextSize(15);
        // Each dropdown row gets a surface background so the popup matches the theme.
        dropdownText.setBackgroundColor(Design.SURFACE);
        dropdownText.setPadding(dp(16), dp(14), dp(16), dp(14)); return dropdownText;
      }
    };
    a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    s.setAdapter(a);
    // Clamps the selection into range, so a -1 from a failed indexOf shows the first item.
    // Example: with 10 items, a selection of 12 selects index 9.
    s.setSelection(Math.max(0, Math.min(items.length - 1, selection)));
    s.setBackground(Design.roundedStroke(Design.SURFACE, Design.LINE, 12, this));
    s.setPadding(dp(10), dp(6), dp(10), dp(6));
    s.setMinimumWidth(dp(132)); s.setMinimumHeight(dp(48));
    return s;
  }

  public void ripple(View v) {
    TypedValue tv = new TypedValue();
    // Resolves the theme's selectable-item background and sets it as the foreground, so any
    // existing background stays visible.
    getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
    v.setForeground(getDrawable(tv.resourceId));
  }

  /** Riak lunak bernuansa tinta dengan sudut membulat. */
  public void ripple(View v, int radiusDp) { ripple(v, radiusDp, 0); }

  public void ripple(View v, int radiusDp, int insetDp) {
    // The mask gives the ripple its rounded shape; only its shape matters, not its colour.
    Drawable mask = Design.rounded(Design.PAPER, radiusDp, this);
    // With an inset, the ripple area shrinks by insetDp on every side.
    if (insetDp > 0) mask = new InsetDrawable(mask, dp(insetDp));
    // The ripple tint is the ink colour at low alpha, a little stronger on the dark theme.
    ColorStateList color = ColorStateList.valueOf(Design.alpha(Design.INK, Design.dark ? 56 : 40));
    v.setForeground(new RippleDrawable(color, null, mask));
  }

  /** Switch bertema: trek/lekuk membedakan status. */
  public Switch switchView(boolean checked) {
    // Empty text and no on/off text leave only the track and the thumb.
    Switch s = new Switch(this); s.setChecked(checked); s.setText(""); s.setShowText(false);
    // ColorStateList takes the first matching state set: checked switches match the first entry,
    // and the empty set matches everything else.
    int[][] states = {{android.R.attr.state_checked}, new int[0]};
    s.setTrackTintList(new ColorStateList(states,
        new int[]{Design.SWITCH_TRACK_ON, Design.INK2}));
    s.setThumbTintList(new ColorStateList(states,
        new int[]{Design.SWITCH_THUMB_ON, Design.INK2}));
    s.setMinimumHeight(dp(48));
    return s;
  }

  /**
   * Pemilih segmen (grup Material 3): pill dikelompokkan dalam satu wadah.
   * onSelect menerima indeks yang dipilih.
   */
  public LinearLayout segmented(String[] labels, int selected, IntConsumer onSelect) {
    LinearLayout g = new LinearLayout(this);
    g.setOrientation(LinearLayout.HORIZONTAL);
    g.setBackground(Design.rounded(Design.alpha(Design.INK, Design.dark ? 28 : 16), 16, this));
    g.setPadding(dp(4), dp(4), dp(4), dp(4));
    // One-element array so the click lambdas can read and change the current index.
    final int[] sel = {selected};
    for (int i = 0; i < labels.length; i++) {
      // Only the initially selected pill is bold, with accent text and a filled background; the
      // others get plain ink.
      TextView t = tv(labels[i], 13, i == selected, i == selected ? Design.ON_ACCENT : Design.INK2);
      t.setGravity(Gravity.CENTER);
      t.setPadding(dp(8), dp(11), dp(8), dp(11));
      t.setMinimumHeight(dp(48));
      t.setSelected(i == selected);
      t.setContentDescription(labels[i] + (i == selected ? ", terpilih" : ""));
      if (i == selected) t.setBackground(Design.rounded(Design.ACCENT, 12, this));
      ripple(t, 12);
      final int idx = i;
      t.setOnClickListener(v -> {
        // Tapping the pill that is already selected does nothing and does not call onSelect.
        if (idx == sel[0]) return;
        sel[0] = idx;
        // Restyles every child of the group, which holds only the TextViews added in this loop.
        for (int k = 0; k < g.getChildCount(); k++) {
          TextView c = (TextView) g.getChildAt(k);
          boolean on = k == idx;
          c.setSelected(on);
          c.setTextColor(on ? Design.ON_ACCENT : Design.INK2);
          c.setTypeface(Typeface.create("sans-serif", on ? Typeface.BOLD : Typeface.NORMAL));
          c.setContentDescription(labels[k] + (on ? ", terpilih" : ""));
          c.setBackground(on ? Design.rounded(Design.ACCENT, 12, this) : null);
        }
        // onSelect runs after the visuals are updated and receives the tapped index.
        onSelect.accept(idx);
      });
      // Zero width with weight 1 gives every pill the same share of the group's width.
      g.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
    }
    return g;
  }

  public static String fmt12(int h, int m) {
    // Maps a 24-hour time to 12-hour text. Examples: (0, 5) gives "12.05 AM", (12, 0) gives "12.00
    // PM" and (19, 30) gives "7.30 PM".
    int h12 = (h % 12 == 0) ? 12 : h % 12;
    return String.format(Locale.US, "%d.%02d %s", h12, m, h < 12 ? "AM" : "PM");
  }

  /** Form jam satu layar: waktu baru terlihat sebelum disimpan. */
  public void pickTime(int initialH, int initialM, BiConsumer<Integer,Integer> onSet) {
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(dp(20), dp(8), dp(20), dp(8));

    LinearLayout row = hrow(); row.setGravity(Gravity.CENTER);
    // Shows the hour in 12-hour form, so both 0 and 12 display as 12; AM or PM is held by the
    // segmented picker below.
    EditText hourInput = field("Jam", (initialH % 12) == 0 ? "12" : String.valueOf(initialH % 12), InputType.TYPE_CLASS_NUMBER);
    hourInput.setSingleLine(true); hourInput.setGravity(Gravity.CENTER); hourInput.setTextSize(24);
    hourInput.setSelectAllOnFocus(true);
    // At most two digits can be typed; the numeric range is checked only on save.
    hourInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
    EditText minuteInput = field("Menit", String.format(Locale.US, "%02d", initialM), InputType.TYPE_CLASS_NUMBER);
    minuteInput.setSingleLine(true); minuteInput.setGravity(Gravity.CENTER); minuteInput.setTextSize(24);
    minuteInput.setSelectAllOnFocus(true);
    minuteInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
    row.addView(hourInput, new LinearLayout.LayoutParams(dp(76), dp(64)));
    TextView separator = tv(".", 24, true, Design.INK); separator.setPadding(dp(4), 0, dp(4), 0);
    row.addView(separator);
    row.addView(minuteInput, new LinearLayout.LayoutParams(dp(76), dp(64)));

    // 0 means AM and 1 means PM; the segment callback writes the choice here.
    final int[] meridiem = {initialH < 12 ? 0 : 1};
    LinearLayout meridiemPicker = segmented(new String[]{"AM", "PM"}, meridiem[0], index -> meridiem[0] = index);
    LinearLayout.LayoutParams meridiemLp = new LinearLayout.LayoutParams(dp(124), -2);
    meridiemLp.leftMargin = dp(12); row.addView(meridiemPicker, meridiemLp);
    form.addView(row);

    TextView hint = tv("Ketik jam 1-12 dan menit 0-59, lalu pilih AM atau PM.", 13, false, Design.INK2);
    hint.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(-1, -2);
    hintLp.topMargin = dp(8); form.addView(hint, hintLp);

    AlertDialog d = dialogBuilder().setBottomSheet(true).setTitle("Setel waktu")
      .setView(form).setNegativeButton("Batal", null).setPositiveButton("Simpan", null).show();
    // The positive button exists only after show(). Its listener is replaced so the dialog stays
    // open on invalid input; the default listener would close it at once.
    Button save = d.getButton(DialogInterface.BUTTON_POSITIVE);
    if (save != null) save.setOnClickListener(v -> {
      // Both defaults are out of range, so a number that fails to parse is rejected below. An hour
      // that parses next to a bad minute still fails, because the minute stays -1.
      int hour = 0, minute = -1;
      try {
        hour = Integer.parseInt(hourInput.getText().toString().trim());
        minute = Integer.parseInt(minuteInput.getText().toString().trim());
      } catch (Exception ignored) {}
      if (hour < 1 || hour > 12 || minute < 0 || minute > 59) {
        Toast.makeText(this, "Jam harus 1-12 dan menit 0-59", Toast.LENGTH_SHORT).show();
        return;
      }
      // Converts back to 24-hour form. Examples: 12 AM gives 0, 12 PM gives 12, 7 PM gives 19 and
      // 7 AM gives 7.
      int out = (hour % 12) + (meridiem[0] == 1 ? 12 : 0);
      onSet.accept(out, minute); d.dismiss();
    });
    // Focuses the hour field and asks for the keyboard to show, so the user can type at once.
    hourInput.requestFocus();
    if (d.getWindow() != null)
      d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  /**
   * Menanyakan jam selesai lalu mencatat rutinitas selesai. Nilai awal "sekarang" —
   * mungkin pengguna baru ingat mencentang dan ingin mencatat jam yang sudah lewat.
   * Jadwal kemarin yang belum tercatat dan masih dalam batas pengingat ikut
   * menentukan kejadian mana yang selesai (Store.completeAt()).
   */
  public void startCompleteWithTime(final Store.Routine r) {
    // Hour and minute of the completion time, starting at the current time; an array so the
    // lambdas can update it.
    final int[] hm = new int[2];
    java.util.Calendar now = java.util.Calendar.getInstance();
    hm[0] = now.get(java.util.Calendar.HOUR_OF_DAY); hm[1] = now.get(java.util.Calendar.MINUTE);

    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(20), dp(8), dp(20), dp(8));
    box.addView(tv("Jam berapa “" + r.title + "” selesai? Boleh jam yang sudah lewat kalau baru ingat mencentang.",
      14, false, Design.INK2));
    Button pickBtn = btn("Jam " + fmt12(hm[0], hm[1]) + " (sekarang)");
    // Choosing a time only updates hm and the button label; nothing is recorded until Continue.
    pickBtn.setOnClickListener(v -> pickTime(hm[0], hm[1], (h, min) -> {
      hm[0] = h; hm[1] = min; pickBtn.setText("Jam " + fmt12(h, min));
    }));
    formControl(box, pickBtn, 10);

    dialogBuilder().setBottomSheet(true).setTitle("Selesai jam berapa?").setView(box)
      .setNegativeButton("Batal", null)
      .setPositiveButton("Lanjut", (x, w) -> {
        // The chosen time is placed on today's date with seconds and milliseconds zeroed.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, hm[0]);
        c.set(java.util.Calendar.MINUTE, hm[1]);
        c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0);
        long actual = c.getTimeInMillis();

        long resetNow = System.currentTimeMillis();
        // Builds yesterday's occurrence of the routine at the routine's own hour and minute.
        java.util.Calendar occ = java.util.Calendar.getInstance();
        // kejadian kemarin pada jam rutinitas r
        occ.add(java.util.Calendar.DAY_OF_YEAR, -1);
        occ.set(java.util.Calendar.HOUR_OF_DAY, r.hour);
        occ.set(java.util.Calendar.MINUTE, r.minute);
        occ.set(java.util.Calendar.SECOND, 0);
        occ.set(java.util.Calendar.MILLISECOND, 0);
        long occMillis = occ.getTimeInMillis();
        // Late credit applies only when all of these hold: yesterday was a scheduled day,
        // yesterday's occurrence is not yet marked done, and the occurrence lies in the past and
        // less than repeatMaxMin minutes ago. Example: a routine at 23:00 with a 180-minute limit,
        // checked at 00:30, has an occurrence 90 minutes old, so it qualifies.
        boolean lateCredit = Store.scheduledOn(r, occ)
          && !Store.doneOn(this, Store.dateStr(occMillis), r.id)
          && resetNow - occMillis < Store.repeatMaxMin(r) * 60000L && occMillis < resetNow;

        // Jam yang belum tiba hari ini hanya sah bila yang dimaksud jam kemarin.
        if (actual > resetNow + 60000L && !lateCredit) {
          Toast.makeText(this, "Jamnya belum tiba, tidak bisa dicatat selesai", Toast.LENGTH_LONG).show();
          return;
        }
        // Jam "masa depan" berarti jam kemarin: mundurkan 24 jam.
        if (actual > resetNow + 60000L) actual -= 86400000L;
        pendingActualMillis = actual;
        // Without late credit, pendingOccurrenceMillis is not set here, so finishComplete normally
        // falls back to the completion time.
        if (lateCredit) pendingOccurrenceMillis = occMillis;
        startComplete(r);
      }).show();
  }

  public void startComplete(Store.Routine r, long pendingOccurrenceMillis) {
    // Lets a caller credit a specific scheduled occurrence before the normal completion path runs.
    this.pendingOccurrenceMillis = pendingOccurrenceMillis;
    startComplete(r);
  }

  public void startComplete(Store.Routine r) {
    pendingId = r.id;
    // Completion goes through finishComplete straight away, with the note "Selesai".
    finishComplete(r.id, "Selesai");
  }

  @Override protected void onSaveInstanceState(Bundle b) {
    super.onSaveInstanceState(b);
    // Saves the pending completion and tone choices so a recreated screen can continue. The view
    // references are not saved and stay null after a restore.
    b.putString("pendingId", pendingId);
    b.putLong("pendingActualMillis", pendingActualMillis);
    b.putLong("pendingOccurrenceMillis", pendingOccurrenceMillis);
    b.putString("pendingToneUri", pendingToneUri);
    b.putString("pendingToneName", pendingToneName);
    b.putString("pendingTonePrevUri", pendingTonePrevUri);
    b.putString("pendingTonePrevName", pendingTonePrevName);
    b.putString("pendingToneRoutineId", pendingToneRoutineId);
    b.putInt("pendingTonePrevSel", pendingTonePrevSel);
  }

  @Override protected void onRestoreInstanceState(Bundle b) {
    super.onRestoreInstanceState(b);
    // Missing keys fall back to null or 0, which finishComplete and the tone code treat as no
    // pending value.
    pendingId = b.getString("pendingId");
    pendingActualMillis = b.getLong("pendingActualMillis", 0L);
    pendingOccurrenceMillis = b.getLong("pendingOccurrenceMillis", 0L);
    pendingToneUri = b.getString("pendingToneUri");
    pendingToneName = b.getString("pendingToneName");
    pendingTonePrevUri = b.getString("pendingTonePrevUri");
    pendingTonePrevName = b.getString("pendingTonePrevName");
    pendingToneRoutineId = b.getString("pendingToneRoutineId");
    pendingTonePrevSel = b.getInt("pendingTonePrevSel", 0);
  }

  // Kode permintaan: 201 simpan cadangan, 202 pulihkan cadangan, 203 nada umum,
  // 204 nada per rutinitas, 205 tambah nada tersimpan.
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Backup save and restore run on a background thread; a cancelled picker or a missing URI ends
    // here silently.
    if (requestCode == Backup.REQ_EXPORT || requestCode == Backup.REQ_IMPORT) {
      if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
      final Uri uri = data.getData();
      final boolean writing = requestCode == Backup.REQ_EXPORT;
      // The Backup calls receive the application context rather than the activity.
      final Context app = getApplicationContext();
      Toast.makeText(this, writing ? "Menyimpan cadangan…" : "Memulihkan cadangan…", Toast.LENGTH_SHORT).show();
      new Thread(() -> {
        String error;
        try {
          if (writing) Backup.writeTo(app, uri);
          else Backup.readFrom(app, uri);
          error = null;
        } catch (Exception e) {
          error = e.getMessage();
        }
        // A final copy of the error so the UI lambda can capture it.
        final String failure = error;
        runOnUiThread(() -> {
          // The screen may have closed while the thread ran, so results for a finishing or
          // destroyed screen are dropped.
          if (isFinishing() || isDestroyed()) return;
          Toast.makeText(this, failure != null ? "Gagal: " + failure
            : writing ? "Cadangan tersimpan" : "Cadangan dipulihkan. Jadwal dijadwalkan ulang.",
            Toast.LENGTH_LONG).show();
          // Only a successful restore calls onCompleted, so the screen redraws with the restored
          // data; saving a backup changes nothing shown.
          if (failure == null && !writing) onCompleted("backup");
        });
      }).start();
      return;
    }
    if (requestCode == Tones.REQ_ADD) {
      if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
      final Uri uri = data.getData();
      final Context app = getApplicationContext();
      boolean held = false;
      // Checks whether a persisted read grant for this URI already exists before taking one.
      for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
        if (permission.isReadPermission() && uri.equals(permission.getUri())) held = true;
      }
      if (!held) {
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (Exception ignored) {}
      }
      // Izin yang baru diambil di sini cukup selama salinan nada dibuat.
      final boolean tookPermission = !held;
      new Thread(() -> {
        try {
          // Copying runs off the main thread. Success and failure both report back through
          // runOnUiThread and call onCompleted, so the list refreshes either way.
          Tones.Entry entry = Tones.addFromUri(app, uri);
          runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            Toast.makeText(this, "Nada tersimpan: " + entry.display(), Toast.LENGTH_LONG).show();
            onCompleted("savedTone");
          });
        } catch (Exception e) {
          runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            onCompleted("savedTone");
          });
        } finally {
          if (tookPermission) {
            try { app.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Exception ignored) {}
          }
        }
      }).start();
      return;
    }
    if (requestCode == Scheduler.REQ_CUSTOM_TONE) {
      // General custom tone: the read grant is made persistent, and the choice is stored as sound
      // mode 4 together with the tone's URI and name.
      if (resultCode == RESULT_OK && data != null && data.getData() != null) {
        Uri uri = data.getData();
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (Exception ignored) {}
        // The previous URI is read before it is overwritten, and it is passed to Scheduler only
        // after the new values are written.
        String previous = Store.p(this).getString("customToneUri", "");
        Store.p(this).edit().putInt("sound", 4).putString("customToneUri", uri.toString())
          .putString("customToneName", Scheduler.toneName(this, uri)).apply();
        Scheduler.releaseTonePermissionIfUnused(this, previous);
        // Scheduler.ensureChannel runs after the tone settings change.
        Scheduler.ensureChannel(this);
        // Scheduler.toneAccessible decides which message appears: a confirmation naming the tone,
        // or a warning that the grant did not persist.
        Toast.makeText(this,
          Scheduler.toneAccessible(this, uri.toString())
            ? "Nada sendiri tersimpan: " + Scheduler.toneName(this, uri)
            : "Izin file nada tidak persisten, nada bisa kembali ke alarm HP. Tambahkan lewat Nada Tersimpan agar salinannya aman.",
          Toast.LENGTH_LONG).show();
      }
      // Runs even when the picker was cancelled, so the screen can refresh its own selection.
      onCompleted("customTone");
      return;
    }
    if (requestCode == Scheduler.REQ_ROUTINE_TONE) {
      // Per-routine tone: only the pending fields change here; preferences are written when the
      // routine is saved.
      if (resultCode == RESULT_OK && data != null && data.getData() != null) {
        Uri uri = data.getData();
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (Exception ignored) {}
        // A different file pushes the current choice into the previous slot, which the restore
        // button offers; picking the same file again leaves the previous slot alone.
        if (pendingToneUri != null && !pendingToneUri.equals(uri.toString())) {
          pendingTonePrevUri = pendingToneUri;
          pendingTonePrevName = pendingToneName;
        }
        pendingToneUri = uri.toString();
        pendingToneName = Scheduler.toneName(this, uri);
        if (pendingToneLabel != null) {
          pendingToneLabel.setText(toneInfoText());
          pendingToneLabel.setVisibility(View.VISIBLE);
        }
        // The last spinner entry is the choose-file option; setToneSpinnerSelection moves there
        // without running the listener's side effects.
        if (pendingToneSpinner != null && pendingToneSpinner.getAdapter() != null)
          setToneSpinnerSelection(pendingToneSpinner.getAdapter().getCount() - 1);
        refreshToneRestore();
        Toast.makeText(this, "Nada rutinitas: " + pendingToneName, Toast.LENGTH_SHORT).show();
        if (!Scheduler.toneAccessible(this, pendingToneUri))
          Toast.makeText(this, "Izin file tidak persisten, nada bisa kembali ke alarm HP", Toast.LENGTH_LONG).show();
      } else if (pendingToneUri != null) {
        boolean savedUri = Tones.isSavedUri(pendingToneUri);
        if (pendingToneLabel != null) {
          pendingToneLabel.setText(toneInfoText());
          pendingToneLabel.setVisibility(savedUri && savedTonePos(pendingToneUri) >= 0 ? View.GONE : View.VISIBLE);
        }
        if (savedUri) setToneSpinnerSelection(savedTonePos(pendingToneUri));
        Toast.makeText(this, "Tetap memakai " + (savedUri ? "nada tersimpan: " : "file: ")
          + (pendingToneName == null ? "audio sendiri" : pendingToneName), Toast.LENGTH_SHORT).show();
      } else if (pendingToneSpinner != null) {
        // Cancelled with nothing chosen: the spinner goes back to the last fixed option. This call
        // does not set the suppress flag, so the listener runs, but positions below five open no
        // picker.
        pendingToneSpinner.setSelection(pendingTonePrevSel);
      }
    }
  }

  void finishComplete(String id, String note) {
    // Falls back to now when no time was chosen, and credits the occurrence at the completion time
    // unless a late occurrence was set. The pending values are cleared before the store call so a
    // later completion cannot reuse them.
    long actual = pendingActualMillis <= 0L ? System.currentTimeMillis() : pendingActualMillis;
    long occurrence = pendingOccurrenceMillis > 0L ? pendingOccurrenceMillis : actual;
    pendingActualMillis = 0L;
    pendingOccurrenceMillis = 0L;
    pendingId = null;
    // After recording, any repeat reminder for this routine is cancelled and all alarms are
    // rescheduled from the updated data.
    Store.completeAt(this, id, null, note, actual, occurrence);
    Scheduler.cancelRepeat(this, id);
    Scheduler.scheduleAll(this);
    // The routine is looked up again only for the toast; a missing routine shows a generic word
    // instead.
    Store.Routine r = Store.byId(this, id);
    Toast.makeText(this, "Selesai: " + (r != null ? r.title : "rutinitas"), Toast.LENGTH_SHORT).show();
    onCompleted(id);
  }

  /** Ubah pilihan spinner nada dari kode; listener diminta melewatkan reaksi sekali. */
  void setToneSpinnerSelection(int position) {
    // Skips when the spinner already shows this position, because Spinner does not call its
    // listener for an unchanged selection; the flag would then stay set and swallow the next real
    // choice. A negative position is ignored as well.
    if (pendingToneSpinner != null && position >= 0 && pendingToneSpinner.getSelectedItemPosition() != position) {
      pendingToneSuppress = true;
      pendingToneSpinner.setSelection(position);
    }
  }

  /** Posisi nada tersimpan di spinner (setelah lima opsi tetap), atau -1. */
  int savedTonePos(String uri) {
    // Positions are offset by five for the fixed options. Example: the third saved tone, at index
    // 2, sits at spinner position 7. The order follows Tones.available, which routineDialog also
    // uses to build the spinner.
    List<Tones.Entry> entries = Tones.available(this);
    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i).uri().equals(uri)) return i + 5;
    }
    return -1;
  }

  String toneInfoText() {
    // Three cases: nothing chosen; a saved-tone URI whose entry is not in Tones.available on this
    // device; or a saved tone or file shown by name, with "audio sendiri" when the name is empty.
    if (pendingToneUri == null) return "Belum ada file dipilih untuk rutinitas ini.";
    String name = pendingToneName != null && !pendingToneName.isEmpty() ? pendingToneName : "audio sendiri";
    if (Tones.isSavedAuthority(pendingToneUri) && savedTonePos(pendingToneUri) < 0)
      return "Nada tersimpan “" + name + "” file-nya tidak ada di HP ini";
    return (Tones.isSavedUri(pendingToneUri) ? "Nada tersimpan: " : "File: ") + name;
  }

  void refreshToneRestore() {
    if (pendingToneRestore == null) return;
    // Shown only when there is a previous choice and it differs from the current one; the button
    // label names the previous tone.
    boolean show = pendingTonePrevUri != null && !pendingTonePrevUri.equals(pendingToneUri);
    pendingToneRestore.setVisibility(show ? View.VISIBLE : View.GONE);
    if (show) pendingToneRestore.setText("Kembali ke nada sebelumnya: "
      + (pendingTonePrevName != null && !pendingTonePrevName.isEmpty() ? pendingTonePrevName : "audio sendiri"));
  }

  /**
   * Buka pemilih file nada sistem (SAF). false kalau tidak ada aplikasi
   * pemilih — pemanggil lalu merapikan pilihan masing-masing.
   */
  boolean openTonePicker(int requestCode) {
    // Storage Access Framework picker limited to audio files; the persistable flag lets the result
    // be passed to takePersistableUriPermission.
    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    pick.addCategory(Intent.CATEGORY_OPENABLE);
    pick.setType("audio/*");
    pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try {
      startActivityForResult(pick, requestCode);
      return true;
    } catch (Exception e) {
      Toast.makeText(this, "Pemilih file tidak tersedia", Toast.LENGTH_LONG).show();
      return false;
    }
  }

  public void routineDialog(final Store.Routine existing, final Runnable afterSave) {
    // Holds the dialog so buttons built before the dialog exists can dismiss it.
    final AlertDialog[] ref = new AlertDialog[1];

    // Sheet dengan header bertombol tutup; baris tindakan di akhir formulir.
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(20), dp(12), dp(20), dp(20));

    LinearLayout header = hrow();
    // The title says edit only when the routine passed in is still in the store; otherwise the
    // form adds a routine, and the save handler makes the same check.
    TextView title = tv(existing != null && Store.byId(this, existing.id) != null
        ? "Edit Rutinitas" : "Tambah Rutinitas", 18, true, Design.INK);
    header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout closeBtn = new LinearLayout(this); closeBtn.setGravity(Gravity.CENTER);
    closeBtn.addView(icon("x", 18, Design.INK2));
    closeBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
    closeBtn.setContentDescription("Tutup");
    ripple(closeBtn, 999);
    closeBtn.setOnClickListener(v -> { if (ref[0] != null) ref[0].dismiss(); });
    header.addView(closeBtn);
    LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, dp(48));
    headerLp.bottomMargin = dp(2); header.setLayoutParams(headerLp);
    body.addView(header);

    final EditText titleIn = field("Judul, contoh: Sarapan", existing != null ? existing.title : "", InputType.TYPE_CLASS_TEXT);
    titleIn.setSingleLine(true);
    final EditText descIn = field("Keterangan, contoh: sarapan ringan", existing != null ? existing.desc : "", InputType.TYPE_CLASS_TEXT);
    descIn.setSingleLine(true);

    // Kartu kategori 2x2 menjaga pilihan tetap besar dan aman disentuh.
    final String[] typeKeys = {"ibadah", "kesehatan", "produktivitas", "umum"};
    final String[] typeLabels = {"Ibadah", "Kesehatan", "Produktivitas", "Umum"};
    final String[] typeIcons = {"mosque", "heart", "flame", "daily"};
    final int[] typeSel = {0};
    // Maps the stored type to a cell: "food" and "kesehatan" share the health cell, and a null or
    // unknown type falls to "umum".
    if (existing != null) { String type = existing.type == null ? "" : existing.type;
      if (type.equals("food") || type.equals("kesehatan")) typeSel[0] = 1;
      else if (type.equals("produktivitas")) typeSel[0] = 2;
      else if (type.equals("ibadah")) typeSel[0] = 0;
      else typeSel[0] = 3; }
    LinearLayout typeGrid = new LinearLayout(this); typeGrid.setOrientation(LinearLayout.VERTICAL);
    final LinearLayout[] typeRows = new LinearLayout[2];
    // Two rows of two: cell k goes to row k / 2, and odd k get a left gap. Example: cell 3 lands
    // on the right of row 1.
    for (int row = 0; row < 2; row++) { typeRows[row] = hrow();
      LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, dp(48));
      if (row > 0) rowLp.topMargin = dp(8); typeRows[row].setLayoutParams(rowLp); typeGrid.addView(typeRows[row]); }
    final LinearLayout[] typeCells = new LinearLayout[4];
    final TextView[] typeCellLabels = new TextView[4];
    final Design.Icon[] typeCellIcons = new Design.Icon[4];
    final Runnable[] typeRefresh = new Runnable[1];
    // One refresher restyles all four cells from typeSel; it is held in an array so the cell click
    // handlers created afterwards can call it.
    typeRefresh[0] = () -> { for (int k = 0; k < typeKeys.length; k++) {
        boolean on = k == typeSel[0]; typeCells[k].setBackground(Design.roundedStroke(Design.SURFACE,
          on ? Design.ACCENT : Design.LINE, 999, this));
        typeCellLabels[k].setTextColor(on ? Design.ACCENT_TEXT : Design.INK2);
        typeCellLabels[k].setTypeface(Typeface.create("sans-serif", on ? Typeface.BOLD : Typeface.NORMAL));
        typeCellIcons[k].setKind(typeIcons[k], on ? Design.ACCENT_TEXT : Design.INK2);
        typeCells[k].setContentDescription(typeLabels[k] + (on ? ", terpilih" : ""));
        typeCells[k].setSelected(on); } };
    for (int k = 0; k < 4; k++) { final int index = k; LinearLayout cell = hrow(); cell.setGravity(Gravity.CENTER);
      cell.setPadding(dp(10), dp(8), dp(10), dp(8)); cell.setMinimumHeight(dp(48));
      cell.setFocusable(true); cell.setClickable(true);
      typeCellIcons[k] = icon(typeIcons[k], 16, Design.INK2); cell.addView(typeCellIcons[k]);
      TextView label = tv(typeLabels[k], 13, false, Design.INK2); label.setPadding(dp(6), 0, 0, 0);
      label.setSingleLine(true); typeCellLabels[k] = label; cell.addView(label); ripple(cell, 999);
      cell.setOnClickListener(v -> { typeSel[0] = index; typeRefresh[0].run(); });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(48), 1);
      if (k % 2 == 1) lp.leftMargin = dp(8); cell.setLayoutParams(lp); typeCells[k] = cell;
      typeRows[k / 2].addView(cell); }
    // Runs once so the stored type is highlighted before the dialog shows.
    typeRefresh[0].run();
    // A new routine starts at 7:00.
    final int[] time = {existing != null ? existing.hour : 7, existing != null ? existing.minute : 0};
    LinearLayout timePicker = hrow();
    timePicker.setBackground(Design.roundedStroke(Design.SURFACE, Design.LINE, 12, this));
    timePicker.setPadding(dp(14), dp(8), dp(14), dp(8)); timePicker.setMinimumHeight(dp(48));
    ripple(timePicker, 12);
    timePicker.addView(icon("clock", 18, Design.INK2));
    final TextView timeText = tv(fmt12(time[0], time[1]), 15, true, Design.INK);
    timeText.setPadding(dp(10), 0, 0, 0);
    timePicker.addView(timeText, new LinearLayout.LayoutParams(0, -2, 1));
    timePicker.addView(tv("AM/PM", 12, false, Design.INK2));
    // The content description is rebuilt on each pick so screen readers announce the new time.
    timePicker.setContentDescription("Jam rutinitas " + fmt12(time[0], time[1]) + ", ketuk untuk ubah");
    timePicker.setOnClickListener(v -> pickTime(time[0], time[1], (h, m) -> {
      time[0] = h; time[1] = m; timeText.setText(fmt12(h, m));
      timePicker.setContentDescription("Jam rutinitas " + fmt12(h, m) + ", ketuk untuk ubah"); }));

    // Nada per rutinitas: buang pilihan dialog sebelumnya kalau kunci rutinitasnya
    // beda, tapi pertahankan kalau rutinitas yang sama dibuka ulang — mis. setelah
    // layar rotasi.
    final String toneRoutineKey = existing != null ? existing.id : "";
    // A pending tone is kept only when the dialog reopens for the same routine key, as after a
    // rotation; a new routine uses the empty key.
    boolean keepPending = pendingToneUri != null && toneRoutineKey.equals(pendingToneRoutineId);
    // Older pending URIs go to Scheduler only when no other routine dialog holds the spinner, so
    // an open dialog's choice is not touched.
    if (!keepPending) if (pendingToneSpinner == null) {
      Scheduler.releaseTonePermissionIfUnused(this, pendingToneUri);
      Scheduler.releaseTonePermissionIfUnused(this, pendingTonePrevUri);
    }
    if (!keepPending) {
      // Loads the routine's stored file tone when its sound mode is 4; an empty stored URI counts
      // as none.
      pendingToneUri = (existing != null && existing.sound == 4)
        ? Store.p(this).getString("routineToneUri_" + existing.id, "") : null;
      if (pendingToneUri != null && pendingToneUri.isEmpty()) pendingToneUri = null;
      pendingToneName = (existing != null && existing.sound == 4)
        ? Store.p(this).getString("routineToneName_" + existing.id, "") : null;
    }
    if (!keepPending) { pendingTonePrevUri = null; pendingTonePrevName = null; }
    pendingToneRoutineId = toneRoutineKey;
    final List<Tones.Entry> savedAvail = Tones.available(this);
    // Spinner layout: position 0 follows the general setting; positions 1 to 4 are alarm,
    // notification, ringtone and silent; then come one entry per saved tone, and the last entry
    // opens the file picker.
    List<String> soundLabels = new java.util.ArrayList<>(java.util.Arrays.asList(
        "Ikut pengaturan umum", "Alarm HP", "Notifikasi", "Nada dering", "Senyap (getar)"));
    // Nada tersimpan dijadikan opsi langsung.
    for (Tones.Entry entry : savedAvail) soundLabels.add(entry.display());
    soundLabels.add("Pilih file sendiri…");
    final String[] soundItems = soundLabels.toArray(new String[0]);
    final int fileIdx = soundItems.length - 1;
    int sel;
    // Java binds && before ||, so this branch runs for a stored file tone or for a kept pending
    // tone. It selects the saved tone's entry if listed, and otherwise the choose-file entry.
    if (existing != null && existing.sound == 4 || keepPending) {
      sel = savedTonePos(pendingToneUri);          // nada tersimpan bila terdaftar, lainnya "file"
      if (sel < 0) sel = fileIdx;
    }
    else if (existing != null && existing.sound >= 0) sel = existing.sound + 1;
    else sel = 0;
    // Positions five and above are recorded as 0, so a cancelled pick never returns to a file
    // entry.
    pendingTonePrevSel = (sel < 5) ? sel : 0;      // jangan pernah "kembali ke file" secara diam-diam
    final Spinner soundSp = spinner(soundItems, sel);
    soundSp.setContentDescription("Nada alarm");
    // While this field holds this spinner, onDestroy, a newly opened routine dialog and the
    // dismiss listener all treat the pending tone as belonging to this open dialog.
    pendingToneSpinner = soundSp;                  // menandai dialog nada yang sedang aktif

    // Info nada + tombol di bawah spinner; tampil kalau pilihan saat ini
    // menunjuk file nada sendiri.
    final TextView toneInfo = tv(toneInfoText(), 12, false, Design.INK2);
    pendingToneLabel = toneInfo;
    toneInfo.setSingleLine(true); toneInfo.setEllipsize(TextUtils.TruncateAt.END);
    toneInfo.setMinHeight(dp(20)); toneInfo.setGravity(Gravity.CENTER_VERTICAL);
    // The label and the change button show only for the choose-file entry.
    toneInfo.setVisibility(sel == fileIdx ? View.VISIBLE : View.GONE);

    // Putar contoh nada; ketuk lagi untuk berhenti.
    LinearLayout toneTestRow = hrow();
    Button tonePlay = btn("Test Nada"); tonePlay.setTextSize(14); tonePlay.setSingleLine(true);
    tonePlay.setPadding(dp(8), dp(10), dp(8), dp(10)); ripple(tonePlay, 12);
    toneTestRow.addView(tonePlay, new LinearLayout.LayoutParams(0, dp(48), 1));
    Button toneChange = btn("Ganti file nada…"); toneChange.setTextSize(14); toneChange.setSingleLine(true);
    toneChange.setPadding(dp(8), dp(10), dp(8), dp(10)); ripple(toneChange, 12);
    LinearLayout.LayoutParams changeLp = new LinearLayout.LayoutParams(0, dp(48), 1);
    changeLp.leftMargin = dp(10); toneChange.setLayoutParams(changeLp);
    toneChange.setVisibility(sel == fileIdx ? View.VISIBLE : View.GONE);
    toneTestRow.addView(toneChange);
    // Holds at most one preview player; an array so the lambdas can swap it.
    final MediaPlayer[] tonePlayer = new MediaPlayer[1];
    // Stops and releases the player and resets the button text. When no player exists it only
    // resets the label. It runs before any tone change and on dismiss.
    final Runnable stopTonePlayback = () -> {
      if (tonePlayer[0] != null) {
        try { tonePlayer[0].stop(); } catch (Exception ignored) {}
        tonePlayer[0].release(); tonePlayer[0] = null;
      }
      tonePlay.setText("Test Nada");
    };
    tonePlay.setOnClickListener(v -> {
      // A second tap while playing stops playback instead of starting another player.
      if (tonePlayer[0] != null) { stopTonePlayback.run(); return; }
      int position = soundSp.getSelectedItemPosition();
      Uri preview;
      // Position 0 previews the general tone from Scheduler.soundUri. Positions five and up need a
      // pending URI, and position 4 is silent. Positions 1 to 3 use the system default alarm,
      // notification or ringtone, falling back to the notification default when one is missing.
      if (position == 0) preview = Scheduler.soundUri(this);
      else if (position >= 5) {
        if (pendingToneUri == null) {
          Toast.makeText(this, "Pilih file nadanya dulu ya", Toast.LENGTH_SHORT).show(); return;
        }
        preview = Uri.parse(pendingToneUri);
      } else if (position == 4) preview = null;
      else {
        preview = RingtoneManager.getDefaultUri(position == 2 ? RingtoneManager.TYPE_NOTIFICATION
          : position == 3 ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_ALARM);
        if (preview == null) preview = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      }
      // A null preview means silent mode, so the phone vibrates for half a second instead.
      if (preview == null) { Toast.makeText(this, "Mode senyap: hanya getar", Toast.LENGTH_SHORT).show();
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(500L); return;
      }
      try {
        MediaPlayer player = new MediaPlayer();
        // The player is stored at once, so a failed setDataSource releases it in the catch below
        // and a second tap can stop it while it loads.
        tonePlayer[0] = player;
        // Alarm usage plays the preview on the alarm stream.
        player.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        player.setDataSource(this, preview);
        // prepareAsync keeps the main thread free, and playback and the button text change only
        // once the player is ready.
        player.setOnPreparedListener(ready -> { ready.start(); tonePlay.setText("Stop Nada"); });
        player.setOnCompletionListener(done -> stopTonePlayback.run());
        // Returning true marks the error as handled, so the completion listener is not also
        // called.
        player.setOnErrorListener((x, a, b2) -> { stopTonePlayback.run();
          Toast.makeText(this, "Nada tidak bisa diputar", Toast.LENGTH_SHORT).show(); return true; });
        player.prepareAsync();
      } catch (Exception e) {
        stopTonePlayback.run(); Toast.makeText(this, "Nada tidak bisa diputar", Toast.LENGTH_SHORT).show();
      }
    });
    final Runnable pickToneFile = () -> openTonePicker(Scheduler.REQ_ROUTINE_TONE);
    toneChange.setOnClickListener(v -> {
      stopTonePlayback.run();
      // With no file chosen, the picker opens at once. Otherwise a confirmation comes first, since
      // the current file stays until a new one is picked and the routine is saved.
      if (pendingToneUri == null) { pickToneFile.run(); return; }
      dialogBuilder().setTitle("Ganti file nada?")
        .setMessage("File sekarang: " + (pendingToneName != null && !pendingToneName.isEmpty()
          ? pendingToneName : "audio sendiri") + "\nFile ini tetap tersimpan sampai file baru benar-benar dipilih dan rutinitas disimpan.")
        .setNegativeButton("Batal", null)
        .setPositiveButton("Pilih file lain", (x, w) -> pickToneFile.run())
        .show();
    });
    // Tukar nada sekarang dengan nada sebelumnya.
    Button toneRestore = btn("Kembali ke file sebelumnya");
    toneRestore.setTextSize(13); toneRestore.setSingleLine(true);
    toneRestore.setEllipsize(TextUtils.TruncateAt.END);
    toneRestore.setPadding(dp(8), dp(10), dp(8), dp(10));
    ripple(toneRestore, 12);
    pendingToneRestore = toneRestore;
    toneRestore.setOnClickListener(v -> {
      stopTonePlayback.run();
      // Swaps the current and previous tones, so a second tap goes back again. Example: current A
      // with previous B becomes current B with previous A.
      String previousUri = pendingTonePrevUri; if (previousUri == null) return;
      String currentUri = pendingToneUri; String currentName = pendingToneName;
      pendingToneUri = previousUri; pendingToneName = pendingTonePrevName;
      pendingTonePrevUri = currentUri; pendingTonePrevName = currentName;
      boolean savedUri = Tones.isSavedUri(previousUri);
      toneInfo.setText(toneInfoText());
      // A listed saved tone selects its own entry and hides the file controls; anything else
      // selects the choose-file entry and shows them.
      int pos = savedUri ? savedTonePos(pendingToneUri) : -1;
      setToneSpinnerSelection(pos >= 0 ? pos : fileIdx);
      toneInfo.setVisibility(pos >= 0 ? View.GONE : View.VISIBLE);
      toneChange.setVisibility(pos >= 0 ? View.GONE : View.VISIBLE);
      refreshToneRestore();
      Toast.makeText(this, "Kembali ke " + (savedUri ? "nada tersimpan: " : "file: ")
        + (pendingToneName != null ? pendingToneName : "audio sendiri"), Toast.LENGTH_SHORT).show();
    });
    refreshToneRestore();

    // The first onItemSelected comes from the initial selection when the spinner is laid out, not
    // from the user, so its side effects are skipped once.
    final boolean[] soundInit = {true};
    soundSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        stopTonePlayback.run();
        // Visibility updates and pendingTonePrevSel run before the skip checks, so even skipped
        // calls keep the UI in step with the selection.
        toneInfo.setVisibility(position == fileIdx ? View.VISIBLE : View.GONE);
        toneChange.setVisibility(position == fileIdx ? View.VISIBLE : View.GONE);
        if (position >= 5) refreshToneRestore();     // pernah dipilih -> "kembali" bisa balik lagi
        else if (pendingToneRestore != null) pendingToneRestore.setVisibility(View.GONE);
        if (position < 5) pendingTonePrevSel = position;   // jangan pernah tercatat "pilih file sendiri…"
        if (soundInit[0]) { soundInit[0] = false; return; }
        if (pendingToneSuppress) { pendingToneSuppress = false; return; }
        // For a saved tone, the entry is taken from the same list that built the labels, at
        // position minus five. A different tone pushes the current one into the previous slot.
        if (position >= 5 && position < fileIdx) {
          Tones.Entry entry = savedAvail.get(position - 5);
          if (!entry.uri().equals(pendingToneUri)) {
            if (pendingToneUri != null) { pendingTonePrevUri = pendingToneUri; pendingTonePrevName = pendingToneName; }
            pendingToneUri = entry.uri(); pendingToneName = entry.display();
          }
          refreshToneRestore();
        }
        else if (position == fileIdx) {
          // Choose-file opens the picker only when no file is pending or the pending one is a
          // saved tone. An already chosen file is kept, and the change button replaces it.
          if (pendingToneUri == null || Tones.isSavedUri(pendingToneUri)) {
            // When no picker app exists, the spinner goes back: to the last fixed option if
            // nothing is chosen, or quietly to the saved tone's entry.
            if (!openTonePicker(Scheduler.REQ_ROUTINE_TONE)) {
              if (pendingToneUri == null) soundSp.setSelection(pendingTonePrevSel);
              else setToneSpinnerSelection(savedTonePos(pendingToneUri));
            }
          }
        }
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });

    final boolean[] dayOn = new boolean[7];
    final String[] dayShort = {"Sen","Sel","Rab","Kam","Jum","Sab","Min"};
    final String[] dayLong = {"Senin","Selasa","Rabu","Kamis","Jumat","Sabtu","Minggu"};
    LinearLayout daysRow = new LinearLayout(this); daysRow.setOrientation(LinearLayout.HORIZONTAL);
    daysRow.setGravity(Gravity.CENTER_VERTICAL);
    for (int i = 0; i < 7; i++) {
      // Bit i stands for the day at index i, with Monday first. A new routine starts with every
      // day on. Example: days 17 (bits 0 and 4) turns on Monday and Friday.
      dayOn[i] = existing == null || (existing.days & (1 << i)) != 0;
      final int index = i;
      final TextView dayText = tv(dayShort[index], 13, dayOn[index],
        dayOn[index] ? Design.ON_ACCENT : Design.INK2);
      dayText.setGravity(Gravity.CENTER); dayText.setPadding(0, 0, 0, 0);
      dayText.setIncludeFontPadding(false);
      dayText.setMinHeight(dp(48)); dayText.setSingleLine(true);
      dayText.setFocusable(true); dayText.setClickable(true);
      dayText.setContentDescription(dayLong[index] + (dayOn[index] ? ", terpilih" : ", tidak terpilih"));
      final Runnable refreshDay = () -> {
        dayText.setTextColor(dayOn[index] ? Design.ON_ACCENT : Design.INK2);
        dayText.setTypeface(Typeface.create("sans-serif", dayOn[index] ? Typeface.BOLD : Typeface.NORMAL));
        dayText.setBackground(dayOn[index] ? Design.rounded(Design.ACCENT, 999, this)
          : Design.roundedStroke(Design.SURFACE, Design.LINE, 999, this));
        dayText.setSelected(dayOn[index]);
        dayText.setContentDescription(dayLong[index] + (dayOn[index] ? ", terpilih" : ", tidak terpilih")); };
      refreshDay.run();
      ripple(dayText, 999);
      dayText.setOnClickListener(v -> { dayOn[index] = !dayOn[index]; refreshDay.run(); });
      LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(0, dp(48), 1);
      if (index > 0) dayParams.leftMargin = dp(6);
      daysRow.addView(dayText, dayParams);
    }

    final int[] repeatChoices = {1, 2, 3, 5, 10, 15, 20, 30, 45, 60};
    final int[] durationChoices = {30, 60, 120, 180, 240, 300, 360, 480, 720};
    // New routines start from the general interval setting and a 180-minute limit.
    int existingStep = existing != null ? Store.repeatMin(existing) : Store.interval(this);
    int existingMax = existing != null ? Store.repeatMaxMin(existing) : 180;
    List<Integer> repeatValues = new java.util.ArrayList<>();
    for (int choice : repeatChoices) repeatValues.add(choice);
    // A stored value not among the presets is added and the list re-sorted, so indexOf always
    // finds it. Example: a step of 7 gives 1, 2, 3, 5, 7, 10 and so on, and selects index 4.
    if (!repeatValues.contains(existingStep)) {
      repeatValues.add(existingStep);
      java.util.Collections.sort(repeatValues);
    }
    List<Integer> durationValues = new java.util.ArrayList<>();
    for (int choice : durationChoices) durationValues.add(choice);
    if (!durationValues.contains(existingMax)) {
      durationValues.add(existingMax);
      java.util.Collections.sort(durationValues);
    }
    String[] repeatLabels = new String[repeatValues.size()];
    for (int i = 0; i < repeatValues.size(); i++) repeatLabels[i] = "tiap " + repeatValues.get(i) + " menit";
    String[] durationLabels = new String[durationValues.size()];
    for (int i = 0; i < durationValues.size(); i++)
      durationLabels[i] = "selama " + Store.durationLabel(durationValues.get(i));
    Spinner repeatSpinner = spinner(repeatLabels, repeatValues.indexOf(existingStep));
    Spinner durationSpinner = spinner(durationLabels, durationValues.indexOf(existingMax));
    // The minimum width is removed so the two spinners can share the row by weight.
    repeatSpinner.setMinimumWidth(0);
    durationSpinner.setMinimumWidth(0);
    repeatSpinner.setContentDescription("Pengingat diulang tiap berapa menit");
    durationSpinner.setContentDescription("Pengingat diulang maksimal berapa lama");
    LinearLayout repeatRow = hrow();
    repeatRow.addView(repeatSpinner, new LinearLayout.LayoutParams(0, dp(48), 1));
    LinearLayout.LayoutParams durationSpinnerLp = new LinearLayout.LayoutParams(0, dp(48), 1);
    durationSpinnerLp.leftMargin = dp(10);
    durationSpinner.setLayoutParams(durationSpinnerLp);
    repeatRow.addView(durationSpinner);

    // Beri nama tiap pengisian supaya pembaca layar tahu apa yang diisi tanpa menyelidiki
    // hierarki visual di sekitar field.
    String[] formTitles = {"Judul", "Keterangan", "Jenis", "Jam", "Nada alarm",
      "Hari pengulangan", "Pengingat ulang"};
    TextView[] formTitleViews = new TextView[formTitles.length];
    for (int i = 0; i < formTitleViews.length; i++) {
      formTitleViews[i] = label(formTitles[i]);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
      // The first label sits 4dp below the header, and the rest sit 10dp below the control above
      // them.
      lp.topMargin = dp(i == 0 ? 4 : 10); formTitleViews[i].setLayoutParams(lp);
    }
    LinearLayout.LayoutParams titleLp = (LinearLayout.LayoutParams) titleIn.getLayoutParams();
    // Field margins are tightened to 6dp above and none below, so label-to-control spacing matches
    // across the form.
    titleLp.topMargin = dp(6); titleLp.bottomMargin = 0;
    LinearLayout.LayoutParams descriptionLp = (LinearLayout.LayoutParams) descIn.getLayoutParams();
    descriptionLp.topMargin = dp(6); descriptionLp.bottomMargin = 0;
    body.addView(formTitleViews[0]); body.addView(titleIn);
    body.addView(formTitleViews[1]); body.addView(descIn);
    body.addView(formTitleViews[2]);
    LinearLayout.LayoutParams typeGridLp = new LinearLayout.LayoutParams(-1, -2);
    typeGridLp.topMargin = dp(6); typeGrid.setLayoutParams(typeGridLp); body.addView(typeGrid);
    body.addView(formTitleViews[3]);
    LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(-1, dp(48));
    timeLp.topMargin = dp(6); timePicker.setLayoutParams(timeLp); body.addView(timePicker);
    body.addView(formTitleViews[4]);
    LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(-1, dp(48));
    spinnerLp.topMargin = dp(6); soundSp.setLayoutParams(spinnerLp); body.addView(soundSp);
    LinearLayout.LayoutParams toneInfoLp = new LinearLayout.LayoutParams(-1, dp(20));
    toneInfoLp.topMargin = dp(4); toneInfo.setLayoutParams(toneInfoLp); body.addView(toneInfo);
    LinearLayout.LayoutParams playButtonLp = new LinearLayout.LayoutParams(-1, dp(48));
    playButtonLp.topMargin = dp(6); toneTestRow.setLayoutParams(playButtonLp); body.addView(toneTestRow);
    LinearLayout.LayoutParams restoreLp = new LinearLayout.LayoutParams(-1, dp(48));
    restoreLp.topMargin = dp(6); toneRestore.setLayoutParams(restoreLp); body.addView(toneRestore);
    body.addView(formTitleViews[5]);
    LinearLayout.LayoutParams daysLp = new LinearLayout.LayoutParams(-1, dp(48));
    daysLp.topMargin = dp(6); daysRow.setLayoutParams(daysLp); body.addView(daysRow);
    body.addView(formTitleViews[6]);
    LinearLayout.LayoutParams repeatRowLp = new LinearLayout.LayoutParams(-1, dp(48));
    repeatRowLp.topMargin = dp(6); repeatRow.setLayoutParams(repeatRowLp); body.addView(repeatRow);

    // Baris tindakan: Batal dan Simpan.
    LinearLayout actions = hrow(); actions.setPadding(0, dp(16), 0, 0);
    Button cancelBtn = btn("Batal");
    cancelBtn.setSingleLine(true); cancelBtn.setPadding(dp(8), dp(10), dp(8), dp(10));
    cancelBtn.setOnClickListener(v -> { if (ref[0] != null) ref[0].dismiss(); });
    actions.addView(cancelBtn, new LinearLayout.LayoutParams(0, dp(48), 1));

    Button saveBtn = accentBtn("Simpan Rutinitas");
    saveBtn.setSingleLine(true); saveBtn.setPadding(dp(8), dp(10), dp(8), dp(10));
    // A weight of 1.3 against 1 makes Save wider than Cancel.
    LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(0, dp(48), 1.3f);
    saveLp.leftMargin = dp(10); saveBtn.setLayoutParams(saveLp); actions.addView(saveBtn);
    body.addView(actions);

    // The whole form scrolls so it fits under the 94 percent height cap on small screens.
    ScrollView scroller = new ScrollView(this);
    scroller.addView(body);
    final AlertDialog dlg = dialogBuilder().setBottomSheet(true).setMaxHeightFraction(0.94)
      .setView(scroller)
      .create();
    ref[0] = dlg;
    // Pilihan yang dibuang harus keluar dari izin persisten + helper bersih.
    dlg.setOnDismissListener(x -> {
      // Closing stops any preview. Pending tone state is cleared only if this dialog still owns
      // the spinner; after a save it does not, because the save handler clears it first.
      stopTonePlayback.run();
      if (pendingToneSpinner == soundSp) {
        String orphan = pendingToneUri, orphanPrev = pendingTonePrevUri;
        pendingToneUri = null; pendingToneName = null;
        pendingTonePrevUri = null; pendingTonePrevName = null;
        pendingToneRestore = null; pendingToneLabel = null; pendingToneSpinner = null;
        pendingToneRoutineId = null; pendingToneSuppress = false;
        // On a rotation the grants are not released, so the choice can be restored from the saved
        // bundle.
        if (!isChangingConfigurations()) {
          Scheduler.releaseTonePermissionIfUnused(this, orphan);
          Scheduler.releaseTonePermissionIfUnused(this, orphanPrev);
        }
      }
    });
    saveBtn.setOnClickListener(v -> {
      Store.Routine target = existing; String t = titleIn.getText().toString().trim();
      // A title and at least one day are required; if either is missing, the dialog stays open.
      if (t.isEmpty()) { Toast.makeText(this, "Judulnya diisi dulu ya", Toast.LENGTH_SHORT).show(); return; }
      // Example: Monday and Friday on gives a mask of 1 | 16 = 17.
      int mask = 0; for (int i = 0; i < 7; i++) if (dayOn[i]) mask |= (1 << i);
      if (mask == 0) { Toast.makeText(this, "Pilih minimal satu hari ya", Toast.LENGTH_SHORT).show(); return; }
      int s = soundSp.getSelectedItemPosition();
      // Maps the spinner position to a sound mode. Saved tones and the file entry become 4, with
      // the URI stored separately; other positions shift down by one, so position 0 becomes -1 and
      // position 4 becomes 3.
      if (s >= 5) s = 4;                              // nada tersimpan/file = 4; URI disimpan terpisah
      else s = s - 1;
      // Nada file tanpa URI tidak boleh tersimpan.
      if (s == 4 && pendingToneUri == null) {
        Toast.makeText(this, "Pilih file nadanya dulu ya", Toast.LENGTH_SHORT).show(); return;
      }
      int repeatMin = repeatValues.get(repeatSpinner.getSelectedItemPosition());
      // The total duration is never below the interval. Example: every 60 minutes with a 30-minute
      // limit saves 60.
      int repeatMax = Math.max(repeatMin, durationValues.get(durationSpinner.getSelectedItemPosition()));
      // Updates in place when the routine is still stored; otherwise adds a new one.
      if (target != null && Store.byId(this, target.id) != null) {
        // Snoozes are cleared only when the hour, minute or days change; editing the title, tone
        // or repeat keeps them.
        boolean scheduleChanged =
          target.hour != time[0] || target.minute != time[1] || target.days != mask;
        target.title = t; target.desc = descIn.getText().toString().trim();
        target.type = typeKeys[typeSel[0]]; target.hour = time[0];
        target.minute = time[1]; target.photo = 2; target.strict = 0; target.days = mask;
        target.sound = s; target.repeatMin = repeatMin; target.repeatMaxMin = repeatMax;
        Store.updateRoutine(this, target);
        if (scheduleChanged) Scheduler.clearSnooze(this, target.id);
      } else {
        // addRoutine takes the core fields; sound and repeat settings are set afterwards and
        // written with a second update.
        target = Store.addRoutine(this, t, descIn.getText().toString(), typeKeys[typeSel[0]],
          time[0], time[1], 2, 0, mask);
        target.sound = s; target.repeatMin = repeatMin; target.repeatMaxMin = repeatMax;
        Store.updateRoutine(this, target);
      }
      // URI nada per rutinitas disimpan di preferensi. File lama baru dilepas
      // setelah rutinitas tersimpan.
      Store.Routine savedRoutine = target;
      // Reads the routine's old tone URI before replacing it; it is empty when there was none.
      String previousToneUri = Store.p(this).getString("routineToneUri_" + savedRoutine.id, "");
      String fallbackToneUri = pendingTonePrevUri;
      // Mode 4 stores the URI and name under keys built from the routine id; any other mode
      // removes both keys.
      if (s == 4) Store.p(this).edit()
        .putString("routineToneUri_" + savedRoutine.id, pendingToneUri)
        .putString("routineToneName_" + savedRoutine.id, pendingToneName != null ? pendingToneName : "")
        .apply();
      else Store.p(this).edit().remove("routineToneUri_" + savedRoutine.id)
        .remove("routineToneName_" + savedRoutine.id).apply();
      // The old, previous and current URIs go to Scheduler after the preferences are written, so
      // each check sees the routine's new tone.
      Scheduler.releaseTonePermissionIfUnused(this, previousToneUri);
      Scheduler.releaseTonePermissionIfUnused(this, fallbackToneUri);
      Scheduler.releaseTonePermissionIfUnused(this, pendingToneUri);
      pendingToneUri = null; pendingToneName = null;
      pendingTonePrevUri = null; pendingTonePrevName = null;
      // Clearing pendingToneSpinner before dismissing stops the dismiss listener from treating the
      // tone as abandoned and releasing it again.
      pendingToneRestore = null; pendingToneLabel = null; pendingToneSpinner = null;
      pendingToneSuppress = false;
      // Alarms are rebuilt from the saved data before the dialog closes and afterSave runs.
      Scheduler.scheduleAll(this);
      Toast.makeText(this, "Rutinitas tersimpan", Toast.LENGTH_SHORT).show();
      dlg.dismiss(); if (afterSave != null) afterSave.run();
    });
    dlg.show();
  }

  public void deleteRoutineDialog(final Store.Routine r, final Runnable afterDelete) {
    dialogBuilder().setTitle("Hapus rutinitas?")
      .setMessage("\"" + r.title + "\" jam " + Store.timeStr(r) + " akan dihapus dari jadwal. Riwayat tetap ada.")
      .setPositiveButton("Hapus", (x, w) -> {
        // Any repeat reminder is cancelled before the routine is removed, then all remaining
        // alarms are rescheduled. The confirmation message tells the user the history is kept.
        Scheduler.cancelRepeat(this, r.id);
        Store.deleteRoutine(this, r.id);
        Scheduler.scheduleAll(this);
        Toast.makeText(this, "Rutinitas dihapus", Toast.LENGTH_SHORT).show();
        if (afterDelete != null) afterDelete.run();
      }).setNegativeButton("Batal", null).show();
  }
}
