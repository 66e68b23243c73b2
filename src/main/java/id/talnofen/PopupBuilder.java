/*
 * Collects dialog settings through chained setters and turns them into a PopupDialog whose whole
 * content is a hand-built vertical layout: an optional title, message, custom view, tappable item
 * rows and a button bar. create() reads the fields when it runs, so setters must be called before
 * it. show() is create() followed by showing the dialog. Each created dialog is registered in the
 * activity's openDialogs list, and PopupDialog.dismiss removes it again.
 */
package id.talnofen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Builds {@link PopupDialog}s styled with {@link Design}. */
public class PopupBuilder {
    final BaseActivity activity;
    String title, message;
    View view;
    /**
     * A checkedItem of -1 means no row starts selected. It is only read when singleChoice is true,
     * and only setSingleChoiceItems turns that on.
     */
    CharSequence[] items; boolean singleChoice = false; int checkedItem = -1;
    DialogInterface.OnClickListener itemClick;
    String posLabel, negLabel, neuLabel; DialogInterface.OnClickListener posClick, negClick, neuClick;
    /**
     * maxHeightFraction is a share of the screen height and only limits a custom view that is a
     * ScrollView. cancelable governs both back-press cancelling and touch-outside cancelling.
     */
    boolean cancelable = true; boolean bottomSheet=false; double maxHeightFraction=.72; DialogInterface.OnDismissListener dismissListener; DialogInterface.OnCancelListener cancelListener;

    PopupBuilder(BaseActivity a) { activity = a; }
    public PopupBuilder setBottomSheet(boolean b){ bottomSheet=b; return this; }
    public PopupBuilder setMaxHeightFraction(double f){ maxHeightFraction=f; return this; }
    public PopupBuilder setTitle(String s) { title = s; return this; }
    public PopupBuilder setMessage(String s) { message = s; return this; }
    public PopupBuilder setView(View v) { view = v; return this; }
    public PopupBuilder setItems(CharSequence[] i, DialogInterface.OnClickListener l) { items = i; itemClick = l; return this; }
    public PopupBuilder setSingleChoiceItems(CharSequence[] i, int checked, DialogInterface.OnClickListener l) {
        items = i; checkedItem = checked; itemClick = l; singleChoice = true; return this; }
    public PopupBuilder setPositiveButton(String t, DialogInterface.OnClickListener l) { posLabel = t; posClick = l; return this; }
    public PopupBuilder setNegativeButton(String t, DialogInterface.OnClickListener l) { negLabel = t; negClick = l; return this; }
    public PopupBuilder setNeutralButton(String t, DialogInterface.OnClickListener l) { neuLabel = t; neuClick = l; return this; }
    public PopupBuilder setCancelable(boolean c) { cancelable = c; return this; }
    public PopupBuilder setOnDismissListener(DialogInterface.OnDismissListener l) { dismissListener=l; return this; }
    public PopupBuilder setOnCancelListener(DialogInterface.OnCancelListener l) { cancelListener=l; return this; }

    /**
     * Builds a flat text button for the ordinary button bar. A label equal to "Hapus" in any case,
     * or starting with "batalkan", gets Design.DANGER, which overrides the accent colour. On click
     * the listener, if set, is called with which set to 0 rather than a BUTTON_* constant. The
     * dialog is then dismissed, so a listener cannot keep it open.
     */
    Button popupBtn(PopupDialog d, String label, DialogInterface.OnClickListener l, boolean accent){
        Button b = new Button(activity); b.setText(label); b.setAllCaps(true); b.setTextSize(14); b.setStateListAnimator(null);
        b.setTextColor(label != null && (label.equalsIgnoreCase("Hapus") || label.toLowerCase(Locale.US).startsWith("batalkan")) ? Design.DANGER : accent ? Design.ACCENT_TEXT : Design.INK2);
        if(accent) b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); b.setBackground(Design.rounded(0,12,activity)); b.setPadding(activity.dp(12),activity.dp(10),activity.dp(12),activity.dp(10));
        b.setMinimumHeight(activity.dp(48)); activity.ripple(b,12); b.setOnClickListener(v->{ if(l!=null)l.onClick(d,0); d.dismiss(); }); return b;
    }
    /**
     * Builds a button for the bottom-sheet bar from the activity's accent or plain button helper
     * and forces a single line. It follows the same rule as popupBtn: call the listener with which
     * fixed at 0, then dismiss.
     */
    Button sheetBtn(PopupDialog d,String label,DialogInterface.OnClickListener l,boolean primary){
        Button b=primary?activity.accentBtn(label):activity.btn(label); b.setSingleLine(true); b.setPadding(activity.dp(8),activity.dp(10),activity.dp(8),activity.dp(10));
        b.setOnClickListener(v->{if(l!=null)l.onClick(d,0); d.dismiss();}); return b;
    }

    /**
     * Adds the blocks top to bottom in a fixed order, and each block only when its field is set. A
     * builder with nothing set therefore yields an empty rounded card.
     */
    public AlertDialog create() {
        PopupDialog dialog = new PopupDialog(activity);
        dialog.bottomSheet=bottomSheet;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Design.roundedStroke(Design.SURFACE, Design.LINE, 20, activity));
        if (title != null) {
            // In bottom-sheet mode the title shares a row with a 48dp close target. That target
            // calls dismiss, not cancel, so a set cancel listener is not invoked from it.
            if(bottomSheet){ LinearLayout head=activity.hrow(); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(activity.dp(20),activity.dp(12),activity.dp(20),activity.dp(2)); head.addView(activity.tv(title,18,true,Design.INK),new LinearLayout.LayoutParams(0,-2,1f)); LinearLayout close=new LinearLayout(activity); close.setGravity(Gravity.CENTER); close.addView(activity.icon("x",18,Design.INK2)); close.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48))); close.setContentDescription("Tutup"); activity.ripple(close,999); close.setOnClickListener(v->dialog.dismiss()); head.addView(close); root.addView(head); }
            else{ TextView title = activity.tv(this.title, 18, true, Design.INK); title.setPadding(activity.dp(20),activity.dp(18),activity.dp(20),activity.dp(4)); root.addView(title); }
        }
        if (message != null) { TextView msg=activity.tv(message,14,false,Design.INK2); msg.setLineSpacing(0,1.3f); msg.setPadding(activity.dp(20),activity.dp(4),activity.dp(20),activity.dp(8)); root.addView(msg); }
        if (view != null) {
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only a ScrollView is capped. For example, a screen 2000px tall with the default 0.72
            // gives maxH 1440, which is handed to MaxHeightLayout; its weight lets it shrink below
            // that when the window is shorter, so the buttons keep their room. Any other view is
            // added at its natural height.
            if(view instanceof ScrollView){
                int maxH=(int)(activity.getResources().getDisplayMetrics().heightPixels*maxHeightFraction);
                MaxHeightLayout wrap=new MaxHeightLayout(activity,maxH);
                wrap.addView(view,new FrameLayout.LayoutParams(-1,-2));
                vlp.weight=1; root.addView(wrap,vlp);
            } else root.addView(view, vlp);
        }
        if (items != null) {
            // A one-element array, so the click lambdas can share and change the selected index.
            final int[] checked = { checkedItem };
            // Filled only in single-choice mode, with one dot per item, so index k in radios
            // matches item k.
            final List<TextView> radios = new ArrayList<>();
            for (int i = 0; i < items.length; i++) {
                final int idx = i;
                LinearLayout row = activity.hrow();
                row.setPadding(activity.dp(20),activity.dp(6),activity.dp(20),activity.dp(6));
                row.setMinimumHeight(activity.dp(48)); activity.ripple(row);
                if (singleChoice) {
                    TextView dot = activity.tv(checked[0] == i ? "\u25CF" : "\u25CB", 16, checked[0]==i, checked[0]==i ? Design.ACCENT_TEXT : Design.INK2);
                    dot.setPadding(0,0,activity.dp(12),0); dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); radios.add(dot); row.addView(dot);
                }
                row.addView(activity.tv(String.valueOf(items[i]), 15, false, Design.INK), new LinearLayout.LayoutParams(0,-2,1f));
                // The selected state and the ", terpilih" description suffix mirror the dot, so
                // accessibility services report the same choice the dot shows.
                row.setSelected(singleChoice && checked[0]==i); row.setContentDescription(items[i]+(singleChoice&&checked[0]==i?", terpilih":""));
                row.setOnClickListener(v -> {
                    if (singleChoice) {
                        // A single-choice tap redraws every row, not just the old and new ones,
                        // and leaves the dialog open. Each dot's parent is the row built above, so
                        // the cast to View holds.
                        checked[0] = idx;
                        for(int k=0;k<radios.size();k++){radios.get(k).setText(k==idx?"\u25CF":"\u25CB");radios.get(k).setTextColor(k==idx?Design.ACCENT_TEXT:Design.INK2);View parent=(View)radios.get(k).getParent();parent.setSelected(k==idx);parent.setContentDescription(items[k]+(k==idx?", terpilih":""));}
                        if (itemClick != null) itemClick.onClick(dialog, idx);
                    } else {
                        // A plain list reports the tapped index and then closes.
                        if (itemClick != null) itemClick.onClick(dialog, idx);
                        dialog.dismiss();
                    }
                });
                root.addView(row);
            }
        }
        // A bottom-sheet bar puts a full-width neutral button above a row where negative has
        // weight 1 and positive 1.3. With both present, positive gets about 57% of the row. The
        // built buttons are stored on the dialog so getButton can return them.
        if(bottomSheet&&(posLabel!=null||negLabel!=null||neuLabel!=null)){ LinearLayout bar=new LinearLayout(activity); bar.setOrientation(LinearLayout.VERTICAL); bar.setPadding(activity.dp(20),activity.dp(8),activity.dp(20),activity.dp(20)); if(neuLabel!=null){ dialog.neuBtn=sheetBtn(dialog,neuLabel,neuClick,false); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,activity.dp(48)); lp.bottomMargin=activity.dp(10); bar.addView(dialog.neuBtn,lp);} LinearLayout row=activity.hrow(); if(negLabel!=null){ dialog.negBtn=sheetBtn(dialog,negLabel,negClick,false); row.addView(dialog.negBtn,new LinearLayout.LayoutParams(0,activity.dp(48),1f)); } if(posLabel!=null){ dialog.posBtn=sheetBtn(dialog,posLabel,posClick,true); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,activity.dp(48),1.3f); if(negLabel!=null)lp.leftMargin=activity.dp(10); row.addView(dialog.posBtn,lp); } bar.addView(row); root.addView(bar); }
        else if (posLabel != null || negLabel != null || neuLabel != null) {
            LinearLayout buttons = activity.hrow();
            // Buttons are added in the order negative, neutral, positive. The weighted empty view,
            // added only when both negative and neutral exist, pushes negative to the start of the
            // bar.
            buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            buttons.setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(8));
            if (negLabel != null) { dialog.negBtn = popupBtn(dialog, negLabel, negClick, false); buttons.addView(dialog.negBtn); }
            if (negLabel != null && neuLabel != null) buttons.addView(new View(activity), new LinearLayout.LayoutParams(0,1,1f));
            // Here the neutral button uses the accent style, just like positive.
            if (neuLabel != null) { dialog.neuBtn = popupBtn(dialog, neuLabel, neuClick, true); buttons.addView(dialog.neuBtn); }
            if (posLabel != null) { dialog.posBtn = popupBtn(dialog, posLabel, posClick, true); buttons.addView(dialog.posBtn); }
            root.addView(buttons);
        }
        // The dialog enters openDialogs at creation, before it is shown, and only
        // PopupDialog.dismiss takes it out. Touch-outside cancelling follows the same cancelable
        // flag as back-press cancelling.
        dialog.rootView = root; dialog.owner=activity; activity.openDialogs.add(dialog); dialog.setCancelable(cancelable); dialog.setCanceledOnTouchOutside(cancelable);
        if(dismissListener!=null) dialog.setOnDismissListener(dismissListener);
        if(cancelListener!=null) dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    /**
     * Each call builds and registers a new dialog.
     */
    public AlertDialog show() { AlertDialog d = create(); d.show(); return d; }
}
