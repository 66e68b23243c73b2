/*
 * Shows which way to turn to face the Ka'bah from the saved location. onCreate computes a fixed
 * target bearing once, and build lays out the screen. While the activity is resumed, accelerometer
 * and magnetometer events reach onSensorChanged, which turns each usable pair of readings into a
 * smoothed heading. Each heading update redraws CompassView and calls updateTexts, and both treat
 * a heading within 5 degrees of the bearing as aligned. onPause unregisters the sensors and resets
 * heading to -1, the value that every part of this class reads as "no reading yet".
 */
package id.talnofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class QiblaActivity extends BaseActivity implements SensorEventListener {

    /**
     * Ka'bah coordinates in decimal degrees; both static helpers measure from the caller's point
     * to this one.
     */
    static final double KAABA_LAT = 21.4225, KAABA_LNG = 39.8262;

    // Initial great-circle bearing (degrees, 0 = true north) from the given
    // location to the Ka'bah in Makkah.
    public static double qiblaBearing(double lat, double lng) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(KAABA_LAT);
        double dl = Math.toRadians(KAABA_LNG - lng);
        double y = Math.sin(dl) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dl);
        // atan2 returns -180..180 degrees, so adding 360 and taking the remainder maps the result
        // into [0, 360); for example -30 becomes 330.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    // Great-circle distance in kilometres from the given location to the Ka'bah.
    public static double distanceKm(double lat, double lng) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(KAABA_LAT);
        double dla = la2 - la1, dlo = Math.toRadians(KAABA_LNG - lng);
        double s = Math.sin(dla / 2) * Math.sin(dla / 2)
                + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        // Haversine form: s is clamped to [0, 1] because rounding can push it just past 1, and
        // asin of such a value is NaN. 6371 is the mean Earth radius in km.
        return 6371.0 * 2 * Math.asin(Math.sqrt(Math.max(0, Math.min(1, s))));
    }

    SensorManager sm;
    Sensor accel, magnet;
    CompassView compass;
    TextView info, status;
    /**
     * Latest raw readings, copied out of each event so that one sensor's values stay available
     * until the other sensor reports.
     */
    final float[] gravity = new float[3];
    final float[] geomagnetic = new float[3];
    /**
     * Output buffers for getRotationMatrix and getOrientation, allocated once so that no sensor
     * event allocates.
     */
    final float[] rotR = new float[9], rotI = new float[9], orient = new float[3];
    /**
     * Each flag is set once its sensor has reported since the last onPause. A heading is computed
     * only when both are set.
     */
    boolean hasGravity = false, hasGeomagnetic = false;
    // Smoothed compass heading (degrees, 0 = north) and target bearing, in degrees.
    double heading = -1, bearing = -1;
    boolean declOn = true;
    /**
     * Null until the first corrected reading needs it. After that it is kept for the life of the
     * activity, even if the switch is toggled.
     */
    Double declination = null;
    /**
     * Last reported accuracy of the magnetic sensor only. It starts as unreliable, so the
     * low-accuracy hint shows until the sensor reports better.
     */
    int accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
    /**
     * Holds the previous aligned state, so the announcement and vibration fire once on entering
     * the 5 degree window, not on every event.
     */
    boolean wasAligned = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Prayer.updateLocation(this);
        // The bearing is fixed here, after Prayer.updateLocation. No other code in this class
        // assigns it.
        bearing = qiblaBearing(Prayer.lat(this), Prayer.lng(this));
        declOn = Store.p(this).getBoolean("qiblaDeclination", true);
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Either sensor may be null on devices without it. build, updateTexts and onResume each
        // check for null before using it.
        if (sm != null) { accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); magnet = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); }
        build();
    }

    void build() {
        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(32)); root.setBackgroundColor(Design.PAPER); sv.addView(root);

        LinearLayout top = hrow();
        top.addView(backButton("Kembali ke Sholat", Design.INK, () -> finish()));
        TextView back = tv("Sholat", 15, true, Design.PRIMARY);
        back.setMinimumHeight(dp(48)); back.setGravity(Gravity.CENTER_VERTICAL);
        back.setOnClickListener(v -> finish());
        // The text label repeats the back button's action, so it is hidden from accessibility
        // services to avoid announcing the same control twice.
        back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(back); root.addView(top); root.addView(spacer(8));

        root.addView(tv("Arah Kiblat", 26, true, Design.INK));
        root.addView(tv(Prayer.locLabel(this), 14, false, Design.INK2)); root.addView(spacer(16));

        LinearLayout card = card();
        compass = new CompassView(this); compass.setContentDescription("Kompas arah kiblat");
        card.addView(compass);
        info = tv("", 18, true, Design.PRIMARY); info.setGravity(Gravity.CENTER); card.addView(info);
        status = tv("", 13, false, Design.INK2); status.setGravity(Gravity.CENTER); card.addView(status);
        root.addView(card);

        LinearLayout c = card();
        c.addView(tv(String.format(Locale.US,
                        "Arah kiblat dari %s %.1f° dari utara sejati, jarak ke Ka'bah sekitar %.0f km.",
                        Prayer.locLabel(this), bearing, distanceKm(Prayer.lat(this), Prayer.lng(this))),
                15, false, Design.INK));
        c.addView(spacer(8));
        c.addView(tv("Pegang HP mendatar, jauhkan dari logam dan magnet, putar badan sampai panah sejajar penanda di atas; panah dan penanda berubah emas saat sudah menghadap kiblat. Kalau jarum goyang, kalibrasi dengan gerakan angka 8 beberapa kali.",
                14, false, Design.INK2));
        // Shown when either sensor is missing. In that case heading stays -1, the dial stays drawn
        // facing north, and the numeric bearing is the only guide.
        if (accel == null || magnet == null)
            c.addView(tv("HP ini tidak punya sensor kompas lengkap, panah tidak berputar mengikuti HP. Pakai angka arah kiblat di atas dengan kompas lain.", 14, true, Design.DANGER));

        c.addView(spacer(8)); c.addView(divider());
        Switch dec = switchView(declOn); dec.setContentDescription("Koreksi deklinasi magnetik");
        // onSensorChanged reads declOn on every event, so a toggle takes effect on the next
        // reading. The saved preference is what onCreate reads on the next launch.
        dec.setOnCheckedChangeListener((buttonView, isChecked) -> {
            declOn = isChecked; Store.p(this).edit().putBoolean("qiblaDeclination", isChecked).apply();
        });
        c.addView(settingRow("Koreksi deklinasi magnetik", "Selaraskan kompas HP ke utara sejati", dec));
        c.addView(tv("Kalibrasi: jauhkan HP dari logam/magnet, pegang mendatar, gerakkan membentuk angka 8 beberapa kali.", 13, false, Design.INK2));
        root.addView(c);

        // Fills info and status with the waiting text before any sensor data arrives.
        updateTexts();
        setContentView(sv);
    }

    void setTextIfChanged(TextView t, String value) {
        // updateTexts runs on every sensor event, so this skips setText whenever the shown text is
        // already the same.
        if (!value.equals(t.getText().toString())) t.setText(value);
    }

    void updateTexts() {
        // Guards against calls made before build has created the views.
        if (info == null) return;
        if (heading < 0) {
            info.setTextColor(Design.PRIMARY);
            setTextIfChanged(info, String.format(Locale.US, "Kiblat %.1f° dari utara", bearing));
            setTextIfChanged(status, accel != null && magnet != null
                    ? "Menunggu sensor kompas, gerakkan HP perlahan"
                    : "Sensor kompas tidak tersedia di HP ini");
            return;
        }
        // Gives the signed shortest turn in [-180, 180); a positive value means the bearing lies
        // clockwise, so the text says turn right. Example: bearing 295 and heading 10 give
        // ((285+540)%360)-180 = -75, which reads as turn left 75.
        double diff = ((bearing - heading + 540) % 360) - 180;
        boolean ok = Math.abs(diff) <= 5;
        if (ok) {
            info.setTextColor(Design.ACCENT_TEXT);
            setTextIfChanged(info, "Sudah menghadap kiblat");
            if (!wasAligned) {
                if (info != null) info.announceForAccessibility("Sudah menghadap kiblat");
                Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // A single 200 ms pulse at default strength. Because of wasAligned, it happens
                // only on entry into the window.
                if (vib != null) vib.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            wasAligned = true;
        } else {
            wasAligned = false;
            info.setTextColor(Design.PRIMARY);
            setTextIfChanged(info, String.format(Locale.US, "Putar %s %.0f° lagi", diff>0 ? "kanan" : "kiri", Math.abs(diff)));
        }
        setTextIfChanged(status, String.format(Locale.US, "HP menghadap %.0f°  •  kiblat %.1f°%s",
                heading, bearing, accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW ? "  •  akurasi rendah, kalibrasi angka 8" : ""));
    }

    @Override protected void onResume() {
        super.onResume();
        if (sm != null) {
            // Both sensors report to this same listener at UI rate. onPause removes both
            // registrations with a single unregisterListener call.
            if (accel != null) sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
            if (magnet != null) sm.registerListener(this, magnet, SensorManager.SENSOR_DELAY_UI);
        }
        if (compass != null) compass.invalidate();
        updateTexts();
    }

    @Override protected void onPause() {
        super.onPause();
        if (sm != null) sm.unregisterListener(this);
        // Clearing the flags forces fresh readings from both sensors after resume. Setting heading
        // to -1 makes the first new reading become the heading directly, instead of being smoothed
        // toward a stale value.
        hasGravity = hasGeomagnetic = false;
        heading = -1;
        wasAligned = false;
    }

    @Override public void onSensorChanged(SensorEvent e) {
        // Events with fewer than three values are ignored, since three are copied below.
        if (e.values == null || e.values.length < 3) return;
        if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { System.arraycopy(e.values, 0, gravity, 0, 3); hasGravity = true; }
        else if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) { System.arraycopy(e.values, 0, geomagnetic, 0, 3); hasGeomagnetic = true; }
        if (!hasGravity || !hasGeomagnetic) return;
        // getRotationMatrix returns false when the two vectors cannot yield a rotation, and that
        // event is then dropped.
        if (!SensorManager.getRotationMatrix(rotR, rotI, gravity, geomagnetic)) return;
        SensorManager.getOrientation(rotR, orient);
        // orient[0] is the azimuth from magnetic north in radians, -π..π, converted here to
        // degrees in [0, 360).
        double h = ((Math.toDegrees(orient[0])) + 360) % 360;
        if (declOn) {
            if (declination == null) {
                // Declination is taken for the saved location at altitude 0 and the current time.
                // On any exception it falls back to 0.0, which is non-null, so it is not retried.
                try { declination = (double)new GeomagneticField((float)Prayer.lat(this),(float)Prayer.lng(this),0,System.currentTimeMillis()).getDeclination(); }
                catch (Exception ex) { declination = 0.0; }
            }
            // Converts magnetic heading to true heading. Example: magnetic 100 with declination
            // +1.2 gives 101.2.
            h = (h + declination + 360) % 360;
        }
        if (heading < 0) heading = h;
        else { double d = ((h - heading + 540) % 360) - 180; heading = ((heading + d * 0.25) + 360) % 360; }
        if (compass != null) compass.invalidate();
        updateTexts();
    }

    @Override public void onAccuracyChanged(Sensor s, int acc) {
        // Only the magnetic sensor's accuracy is tracked; accelerometer accuracy changes are
        // ignored.
        if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD) { accuracy = acc; updateTexts(); }
    }

    /**
     * Draws a dial rotated so the top of the screen is the phone's heading. Direction labels and
     * the Ka'bah arrow are each placed at their own bearing minus the heading.
     */
    class CompassView extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path arrow = new Path(), tri = new Path();
        /**
         * Eight labels at 45 degree steps clockwise from north; index 0 is drawn red and bold.
         */
        final String[] dirs = {"U", "TL", "T", "TG", "S", "BD", "B", "BL"};

        CompassView(Context c) { super(c); }

        @Override protected void onMeasure(int ws, int hs) {
            // The width takes the full offered size, and the height is that size capped at 330dp.
            // onDraw uses the smaller half-dimension, so the circle still fits.
            int max = dp(330); int w = Math.min(MeasureSpec.getSize(ws), max);
            setMeasuredDimension(MeasureSpec.getSize(ws), w);
        }

        @Override protected void onDraw(Canvas cv) {
            super.onDraw(cv);
            float cx = getWidth()/2f, cy = getHeight()/2f, r = Math.min(cx, cy) - dp(14);
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setStyle(Paint.Style.FILL); p.setColor(Design.SURFACE); cv.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.6f)); p.setColor(Design.LINE); cv.drawCircle(cx, cy, r, p);
            // Before any reading, the dial is drawn as if facing north.
            double h = heading < 0 ? 0 : heading;

            p.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < 8; i++) {
                // Canvas angle 0 points right and y grows downward, so subtracting 90 puts bearing
                // 0 at the top. Subtracting h turns the dial against the phone. Example: east
                // (i=2, 90°) with h=90 gives -90°, which is the top of the dial.
                double a = Math.toRadians(i*45 - h - 90);
                float tx = cx + (float)(Math.cos(a)*(r-dp(24)));
                float ty = cy + (float)(Math.sin(a)*(r-dp(24))) + dp(6);
                p.setStyle(Paint.Style.FILL);
                p.setTextSize(dp(i%2==0 ? 16 : 12));
                p.setColor(i==0 ? Design.DANGER : Design.INK2);
                p.setTypeface(i==0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                cv.drawText(dirs[i], tx, ty, p);
                // Tick marks run from r-4dp to r-11dp along the same angle as the label.
                float tx1 = cx + (float)(Math.cos(a)*(r-dp(4))), ty1 = cy + (float)(Math.sin(a)*(r-dp(4)));
                float tx2 = cx + (float)(Math.cos(a)*(r-dp(11))), ty2 = cy + (float)(Math.sin(a)*(r-dp(11)));
                p.setStrokeWidth(dp(1.8f)); p.setColor(i==0 ? Design.DANGER : Design.INK2);
                cv.drawLine(tx1, ty1, tx2, ty2, p);
            }

            double ka = Math.toRadians(bearing - h - 90);
            float kx = cx + (float)(Math.cos(ka)*(r-dp(46))), ky = cy + (float)(Math.sin(ka)*(r-dp(46)));
            double diff = Math.abs(((bearing - h + 540) % 360) - 180);
            // The gold colour also requires a real heading, because before a reading diff is
            // measured against the placeholder 0.
            boolean ok = heading >= 0 && diff <= 5;
            p.setColor(ok ? Design.ACCENT : Design.INK2);
            p.setStrokeWidth(dp(5)); p.setStrokeCap(Paint.Cap.ROUND);
            cv.drawLine(cx, cy, kx, ky, p);
            arrow.reset();
            float headLen = dp(19), headHalf = dp(10);
            // The arrowhead base sits headLen back along the shaft; offsets of ±headHalf along the
            // perpendicular give the other two corners of the triangle.
            float bx = cx + (float)(Math.cos(ka)*(r-dp(46)-headLen)), by = cy + (float)(Math.sin(ka)*(r-dp(46)-headLen));
            double perp = ka + Math.PI/2;
            float px = (float)Math.cos(perp), py = (float)Math.sin(perp);
            arrow.moveTo(kx, ky); arrow.lineTo(bx+px*headHalf, by+py*headHalf); arrow.lineTo(bx-px*headHalf, by-py*headHalf); arrow.close();
            p.setStyle(Paint.Style.FILL); cv.drawPath(arrow, p);

            p.setTextSize(dp(14)); p.setTypeface(Typeface.DEFAULT_BOLD);
            // The label sits further in, at r-68dp, with +5dp lowering the text baseline toward
            // the arrow line.
            p.setColor(Design.INK); cv.drawText("Ka'bah", cx+(float)(Math.cos(ka)*(r-dp(68))), cy+(float)(Math.sin(ka)*(r-dp(68)))+dp(5), p);

            p.setColor(Design.INK); cv.drawCircle(cx, cy, dp(5), p);
            p.setColor(ok ? Design.ACCENT : Design.INK2);
            // A fixed marker at the top of the dial for the direction the phone faces; the user is
            // aligned when the arrow points at it.
            tri.reset(); tri.moveTo(cx, cy-r+dp(2)); tri.lineTo(cx-dp(8), cy-r+dp(16)); tri.lineTo(cx+dp(8), cy-r+dp(16)); tri.close();
            cv.drawPath(tri, p);
        }
    }
}
