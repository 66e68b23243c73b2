/*
 * A frame layout that passes width through unchanged but measures its height as at most maxH
 * pixels, or less when the parent offers less room.
 */
package id.talnofen;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

// Caps the measured height at maxH and at the parent's bound (AT_MOST).
class MaxHeightLayout extends FrameLayout {
    final int maxH;
    MaxHeightLayout(Context c, int maxH) { super(c); this.maxH = maxH; }
    @Override protected void onMeasure(int w, int h) {
        int room = View.MeasureSpec.getMode(h) == View.MeasureSpec.UNSPECIFIED ? maxH
                : Math.min(maxH, View.MeasureSpec.getSize(h));
        super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(room, View.MeasureSpec.AT_MOST));
    }
}
