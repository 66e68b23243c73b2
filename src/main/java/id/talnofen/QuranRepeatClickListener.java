/*
 * Keeps seven spinners, the activity, a boolean array and a dialog, and on each click passes them
 * with the clicked view to Quran._lambda$repeatSettings$71. The spinners are read at click time,
 * not at construction.
 */
package id.talnofen;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

// Forwards clicks in the repeat-settings dialog to Quran.
public final class QuranRepeatClickListener implements View.OnClickListener {
    public final Spinner spinner1;
    public final Spinner spinner2;
    public final Spinner spinner3;
    public final Spinner spinner4;
    public final MainActivity activity;
    public final boolean[] state;
    public final Spinner spinner5;
    public final Spinner spinner6;
    public final Spinner spinner7;
    public final AlertDialog dialog;

    public QuranRepeatClickListener(Spinner spinner1, Spinner spinner2, Spinner spinner3, Spinner spinner4, MainActivity activity, boolean[] state, Spinner spinner5, Spinner spinner6, Spinner spinner7, AlertDialog dialog) {
        this.spinner1 = spinner1;
        this.spinner2 = spinner2;
        this.spinner3 = spinner3;
        this.spinner4 = spinner4;
        this.activity = activity;
        this.state = state;
        this.spinner5 = spinner5;
        this.spinner6 = spinner6;
        this.spinner7 = spinner7;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The argument order is spinners 1 to 4, activity, state, spinners 5 to 7, dialog.
        // Swapping two spinners would still compile but would hand the wrong spinner to each
        // parameter.
        Quran._lambda$repeatSettings$71(this.spinner1, this.spinner2, this.spinner3, this.spinner4, this.activity, this.state, this.spinner5, this.spinner6, this.spinner7, this.dialog, view);
    }
}
