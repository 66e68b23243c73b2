package id.talnofen;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

/*synthetic*/public final class BaseActivity$$ExternalSyntheticLambda8 implements View.OnClickListener {
/*synthetic*/     public final BaseActivity f$0;
/*synthetic*/     public final EditText f$1;
/*synthetic*/     public final boolean[] f$2;
/*synthetic*/     public final Spinner f$3;
/*synthetic*/     public final List f$4;
/*synthetic*/     public final Spinner f$5;
/*synthetic*/     public final List f$6;
/*synthetic*/     public final Spinner f$7;
/*synthetic*/     public final Store.Routine f$8;
/*synthetic*/     public final EditText f$9;
/*synthetic*/     public final String[] f$10;
/*synthetic*/     public final int[] f$11;
/*synthetic*/     public final int[] f$12;
/*synthetic*/     public final AlertDialog f$13;
/*synthetic*/     public final Runnable f$14;
/*synthetic*/
/*synthetic*/     public BaseActivity$$ExternalSyntheticLambda8(BaseActivity activity, EditText text, boolean[] zs, Spinner spinner, List list, Spinner spinner1, List list1, Spinner spinner2, Store.Routine routine, EditText text1, String[] ss, int[] is, int[] is1, AlertDialog dialog, Runnable runnable) {
/*synthetic*/         f$0 = activity;
/*synthetic*/         f$1 = text;
/*synthetic*/         f$2 = zs;
/*synthetic*/         f$3 = spinner;
/*synthetic*/         f$4 = list;
/*synthetic*/         f$5 = spinner1;
/*synthetic*/         f$6 = list1;
/*synthetic*/         f$7 = spinner2;
/*synthetic*/         f$8 = routine;
/*synthetic*/         f$9 = text1;
/*synthetic*/         f$10 = ss;
/*synthetic*/         f$11 = is;
/*synthetic*/         f$12 = is1;
/*synthetic*/         f$13 = dialog;
/*synthetic*/         f$14 = runnable;
/*synthetic*/     }
/*synthetic*/
/*synthetic*/     @Override
/*synthetic*/     public final void onClick(View view) {
/*synthetic*/         f$0._lambda$routineDialog$32$id_talnofen_BaseActivity(f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8, f$9, f$10, f$11, f$12, f$13, f$14, view);
/*synthetic*/     }
/*synthetic*/ }
