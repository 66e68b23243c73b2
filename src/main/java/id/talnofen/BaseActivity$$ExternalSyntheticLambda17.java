package id.talnofen;

import android.widget.TextView;

/*synthetic*/public final class BaseActivity$$ExternalSyntheticLambda17 implements Runnable {
/*synthetic*/     public final BaseActivity f$0;
/*synthetic*/     public final TextView f$1;
/*synthetic*/     public final boolean[] f$2;
/*synthetic*/     public final int f$3;
/*synthetic*/     public final String[] f$4;
/*synthetic*/
/*synthetic*/     public BaseActivity$$ExternalSyntheticLambda17(BaseActivity activity, TextView view, boolean[] zs, int i, String[] ss) {
/*synthetic*/         f$0 = activity;
/*synthetic*/         f$1 = view;
/*synthetic*/         f$2 = zs;
/*synthetic*/         f$3 = i;
/*synthetic*/         f$4 = ss;
/*synthetic*/     }
/*synthetic*/
/*synthetic*/     @Override
/*synthetic*/     public final void run() {
/*synthetic*/         f$0._lambda$routineDialog$28$id_talnofen_BaseActivity(f$1, f$2, f$3, f$4);
/*synthetic*/     }
/*synthetic*/ }
