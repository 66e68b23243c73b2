/*
 * Shows a full-screen reminder for one routine, opened from AlarmReceiver with the routine id, the
 * time of the first alert and the alert count. Each launch or new intent rereads those extras and
 * rebuilds the view, and the screen closes if the routine no longer exists. Selesai passes first
 * to startComplete. The snooze button schedules the next alert with count + 1 and clears the
 * routine notification before closing.
 */
package id.talnofen;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

public class AlarmActivity extends BaseActivity {
    /**
     * Extras of the current intent: routine id, epoch millis of the chain's first alert, and the
     * number of alerts before this one.
     */
    String rid; long first; int count;

    @Override protected void onCreate(Bundle sav) {
        super.onCreate(sav);
        readIntent();
        if (rid == null || Store.byId(this, rid) == null) { finish(); return; }
        build();
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because readIntent reads getIntent(); without it the extras from the
        // first launch would be reused.
        setIntent(intent); readIntent();
        if (rid == null || Store.byId(this, rid) == null) { finish(); return; }
        build();
    }
    void readIntent() {
        // A missing first defaults to now and a missing count to 0, which treats this as the first
        // alert of a new chain.
        if (getIntent() != null) { rid = getIntent().getStringExtra("id"); first = getIntent().getLongExtra("first", System.currentTimeMillis()); count = getIntent().getIntExtra("count", 0); }
    }
    /**
     * The screen closes whenever the completion callback fires.
     */
    @Override protected void onCompleted(String what) { finish(); }

    void build() {
        Store.Routine r = Store.byId(this, rid);
        if (r == null) { finish(); return; }
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(56), dp(24), dp(24));
        root.setBackgroundColor(Design.PAPER);
        scroll.addView(root);

        int inkC = Design.INK, mutedC = Design.INK2;

        root.addView(label("Pengingat"));
        root.addView(tv(r.title, 34, true, inkC));
        // The description line appears only when it is non-empty; an empty desc leaves just the
        // time and days line.
        String sub = (r.desc.isEmpty() ? "" : r.desc + "\n") + "Jam " + Store.timeStr(r) + "  •  " + Store.daysLabel(r);
        root.addView(tv(sub, 16, false, mutedC));
        root.addView(spacer(36));

        Button done = primaryBtn("Selesai"); done.setTextSize(18);
        // -1 is MATCH_PARENT: full width, 60 dp tall.
        done.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(60)));
        done.setOnClickListener(v -> startComplete(r, first));
        root.addView(done);
        root.addView(spacer(12));

        Button snooze = btn("Ingatkan lagi " + Store.repeatMin(r) + " menit lagi");
        snooze.setOnClickListener(v -> {
            // first stays unchanged and count goes up by one, so the receiver still measures the
            // repeat limit from the original alert.
            Scheduler.snooze(this, rid, first, count + 1);
            Scheduler.cancelRoutineNotif(this, rid);
            Toast.makeText(this, "Diingatkan lagi " + Store.repeatMin(r) + " menit lagi", Toast.LENGTH_SHORT).show();
            finish();
        });
        root.addView(snooze);
        root.addView(spacer(12));
        root.addView(tv("Kalau diabaikan, pengingat muncul lagi tiap " + Store.repeatMin(r)
            + " menit, maksimal " + Store.durationLabel(Store.repeatMaxMin(r)) + ". Lewat dari itu tercatat terlewat di Riwayat.", 14, false, mutedC));
        setContentView(scroll);
    }
}
