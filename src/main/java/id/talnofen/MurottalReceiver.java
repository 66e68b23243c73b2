/*
 * A broadcast receiver that forwards the intent's "act" string extra to Quran.mediaControl,
 * passing an empty string when the intent or extra is null.
 */
package id.talnofen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MurottalReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        String act = intent != null ? intent.getStringExtra("act") : "";
        Quran.mediaControl(ctx, act != null ? act : "");
    }
}
