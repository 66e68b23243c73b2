/*
 * Keeps a dialog, a boolean array, the activity, two flags and an int, all captured at
 * construction, and on dismissal passes them with the dismissed interface to
 * Quran._lambda$repeatSettings$70. The array is held by reference, so that call sees any writes
 * made to it after construction.
 */
package id.talnofen;

import android.app.AlertDialog;
import android.content.DialogInterface;

// Forwards the repeat-settings dialog dismissal to Quran.
public final class QuranRepeatDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialog dialog;
    public final boolean[] state;
    public final MainActivity activity;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final int value;

    public QuranRepeatDismissListener(AlertDialog dialog, boolean[] state, MainActivity activity, boolean firstFlag, boolean secondFlag, int value) {
        this.dialog = dialog;
        this.state = state;
        this.activity = activity;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.value = value;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        Quran._lambda$repeatSettings$70(this.dialog, this.state, this.activity, this.firstFlag, this.secondFlag, this.value, dialogInterface);
    }
}
