/*
 * Keeps the dialog, the saved flag, the activity, the playing and start flags and the surah, all
 * captured at construction, and on dismissal passes them with the dismissed interface to
 * Quran.repeatSettingsClosed. The saved array is held by reference, so that call sees any writes
 * made to it after construction.
 */
package id.talnofen;

import android.app.AlertDialog;
import android.content.DialogInterface;

// Forwards the repeat-settings dialog dismissal to Quran.
public final class QuranRepeatDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialog dialog;
    public final boolean[] saved;
    public final MainActivity activity;
    public final boolean wasPlaying;
    public final boolean start;
    public final int surah;

    public QuranRepeatDismissListener(AlertDialog dialog, boolean[] saved, MainActivity activity, boolean wasPlaying, boolean start, int surah) {
        this.dialog = dialog;
        this.saved = saved;
        this.activity = activity;
        this.wasPlaying = wasPlaying;
        this.start = start;
        this.surah = surah;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        Quran.repeatSettingsClosed(this.dialog, this.saved, this.activity, this.wasPlaying, this.start, this.surah, dialogInterface);
    }
}
