/*
 * Shows a PopupBuilder layout as an AlertDialog with a transparent window background. PopupBuilder
 * fills rootView, owner and the button fields before the dialog is shown. onCreate installs
 * rootView and sizes the window, and dismiss unregisters the dialog from owner.openDialogs.
 */
package id.talnofen;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

class PopupDialog extends AlertDialog {
    View rootView; BaseActivity owner; Button neuBtn,negBtn,posBtn; boolean bottomSheet=false;
    /**
     * The light or dark dialog theme is chosen from Design.dark when the dialog is constructed.
     */
    PopupDialog(Context c) { super(c, Design.dark ? android.R.style.Theme_Material_Dialog_NoActionBar : android.R.style.Theme_Material_Light_Dialog_NoActionBar); }
    @Override public void dismiss(){if(owner!=null)owner.openDialogs.remove(this);super.dismiss();}
    @Override protected void onCreate(Bundle b) { if (getWindow() != null) { getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); } setContentView(rootView);
        // Width is 92% of the screen, or 96% for bottom sheets, capped at 560dp. For example,
        // 1080px wide at density 2.75 gives min(993, 1540) = 993. Bottom sheets sit at the bottom,
        // lifted 12dp.
        if(getWindow()!=null){int w=getContext().getResources().getDisplayMetrics().widthPixels;int maxW=(int)(560*getContext().getResources().getDisplayMetrics().density);getWindow().setLayout(Math.min((int)(w*(bottomSheet?.96:.92)),maxW),WindowManager.LayoutParams.WRAP_CONTENT);if(bottomSheet){WindowManager.LayoutParams lp=getWindow().getAttributes();lp.gravity=Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;lp.y=(int)(12*getContext().getResources().getDisplayMetrics().density);getWindow().setAttributes(lp);}} }
    /**
     * Returns the builder's own buttons instead of AlertDialog's, and null for any button that was
     * never set.
     */
    @Override public Button getButton(int w){if(w==BUTTON_POSITIVE)return posBtn;if(w==BUTTON_NEGATIVE)return negBtn;if(w==BUTTON_NEUTRAL)return neuBtn;return super.getButton(w);}
}
