/*
 * Keeps the seven setting spinners, the activity, the saved flag and the dialog, and on each click
 * passes them with the clicked view to Quran.saveRepeatSettings. The spinners are read at click
 * time, not at construction.
 */
package id.talnofen;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

// Forwards clicks in the repeat-settings dialog to Quran.
public final class QuranRepeatClickListener implements View.OnClickListener {
    public final Spinner from;
    public final Spinner to;
    public final Spinner each;
    public final Spinner range;
    public final MainActivity activity;
    public final boolean[] saved;
    public final Spinner pause;
    public final Spinner speed;
    public final Spinner sleep;
    public final AlertDialog dialog;

    public QuranRepeatClickListener(Spinner from, Spinner to, Spinner each, Spinner range, MainActivity activity, boolean[] saved, Spinner pause, Spinner speed, Spinner sleep, AlertDialog dialog) {
        this.from = from;
        this.to = to;
        this.each = each;
        this.range = range;
        this.activity = activity;
        this.saved = saved;
        this.pause = pause;
        this.speed = speed;
        this.sleep = sleep;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The argument order is from, to, each, range, activity, saved, pause, speed, sleep,
        // dialog. Swapping two spinners would still compile but would hand the wrong spinner to
        // each parameter.
        Quran.saveRepeatSettings(this.from, this.to, this.each, this.range, this.activity, this.saved, this.pause, this.speed, this.sleep, this.dialog, view);
    }
}
