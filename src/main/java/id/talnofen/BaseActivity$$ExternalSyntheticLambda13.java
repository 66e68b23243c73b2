package id.talnofen;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

/*synthetic*/public final class BaseActivity$$ExternalSyntheticLambda13 implements View.OnClickListener {
/*synthetic*/     public final BaseActivity f$0;
/*synthetic*/     public final MediaPlayer[] f$1;
/*synthetic*/     public final Runnable f$2;
/*synthetic*/     public final Spinner f$3;
/*synthetic*/     public final Button f$4;
/*synthetic*/
/*synthetic*/     public BaseActivity$$ExternalSyntheticLambda13(BaseActivity activity, MediaPlayer[] players, Runnable runnable, Spinner spinner, Button button) {
/*synthetic*/         f$0 = activity;
/*synthetic*/         f$1 = players;
/*synthetic*/         f$2 = runnable;
/*synthetic*/         f$3 = spinner;
/*synthetic*/         f$4 = button;
/*synthetic*/     }
/*synthetic*/
/*synthetic*/     @Override
/*synthetic*/     public final void onClick(View view) {
/*synthetic*/         f$0._lambda$routineDialog$23$id_talnofen_BaseActivity(f$1, f$2, f$3, f$4, view);
/*synthetic*/     }
/*synthetic*/ }
