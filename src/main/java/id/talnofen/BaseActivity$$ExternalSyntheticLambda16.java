package id.talnofen;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/*synthetic*/public final class BaseActivity$$ExternalSyntheticLambda16 implements View.OnClickListener {
/*synthetic*/     public final BaseActivity f$0;
/*synthetic*/     public final Runnable f$1;
/*synthetic*/     public final TextView f$2;
/*synthetic*/     public final int f$3;
/*synthetic*/     public final Button f$4;
/*synthetic*/
/*synthetic*/     public BaseActivity$$ExternalSyntheticLambda16(BaseActivity activity, Runnable runnable, TextView view, int i, Button button) {
/*synthetic*/         f$0 = activity;
/*synthetic*/         f$1 = runnable;
/*synthetic*/         f$2 = view;
/*synthetic*/         f$3 = i;
/*synthetic*/         f$4 = button;
/*synthetic*/     }
/*synthetic*/
/*synthetic*/     @Override
/*synthetic*/     public final void onClick(View view) {
/*synthetic*/         f$0._lambda$routineDialog$27$id_talnofen_BaseActivity(f$1, f$2, f$3, f$4, view);
/*synthetic*/     }
/*synthetic*/ }
