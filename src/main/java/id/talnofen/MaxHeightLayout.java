/*
 * A frame layout that passes width through unchanged but always measures its height as at most
 * maxH pixels, ignoring the parent's height constraint.
 */
package id.talnofen;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

// Caps the measured height at maxH (AT_MOST).
class MaxHeightLayout extends FrameLayout {
    final int maxH;
    MaxHeightLayout(Context c, int maxH) { super(c); this.maxH = maxH; }
    @Override protected void onMeasure(int w, int h) {
        super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST));
    }
}
