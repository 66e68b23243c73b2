/*
 * Keeps a selection array, this listener's index and the label, title and row arrays, and on click
 * passes them with the view to Quran.selectJumpMode. The arrays are held by reference, so
 * writes through them are visible to any other holder.
 */
package id.talnofen;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// Forwards clicks in the jump-to view to Quran.
public final class QuranJumpClickListener implements View.OnClickListener {
    public final int[] selected;
    public final int index;
    public final TextView[] labels;
    public final String[] titles;
    public final LinearLayout[] rows;

    public QuranJumpClickListener(int[] selected, int index, TextView[] labels, String[] titles, LinearLayout[] rows) {
        this.selected = selected;
        this.index = index;
        this.labels = labels;
        this.titles = titles;
        this.rows = rows;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Quran.selectJumpMode(this.selected, this.index, this.labels, this.titles, this.rows, view);
    }
}
