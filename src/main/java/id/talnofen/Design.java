package id.talnofen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.util.Calendar;

/**
 * Warna tema aplikasi dan ikon garis sederhana. apply() memilih palet terang atau gelap dari
 * pengaturan "theme": terang, gelap, sistem (mengikuti HP) atau waktu (gelap dari Maghrib
 * sampai Subuh).
 */
public final class Design {
    private Design() {}

    public static boolean dark;
    public static int PAPER, SURFACE, INK, INK2, LINE, ACCENT, ACCENT_TEXT, ON_ACCENT,
            PRIMARY, ON_PRIMARY, DANGER, SWITCH_TRACK_ON, SWITCH_THUMB_ON;

    static { palette(false); }

    public static void apply(BaseActivity a) {
        String theme = Store.p(a).getString("theme", "sistem");
        boolean d;
        if ("gelap".equals(theme)) d = true;
        else if ("terang".equals(theme)) d = false;
        else if ("waktu".equals(theme)) {
            Calendar now = Calendar.getInstance();
            int[] t = Prayer.minutesFor(a, now);
            int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            d = m >= t[4] || m < t[0];
        } else {
            d = (a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
        }
        palette(d);
    }

    static void palette(boolean d) {
        dark = d;
        PAPER = d ? 0xFF10151A : 0xFFF6F4EE;
        SURFACE = d ? 0xFF1A2128 : 0xFFFFFFFF;
        INK = d ? 0xFFECEFF1 : 0xFF1B2329;
        INK2 = d ? 0xFFA3AEB6 : 0xFF5C6770;
        LINE = d ? 0xFF2C363F : 0xFFE0DDD3;
        ACCENT = d ? 0xFF4DB6A0 : 0xFF1F8A70;
        ACCENT_TEXT = d ? 0xFF7FD4C0 : 0xFF17684F;
        ON_ACCENT = d ? 0xFF08201A : 0xFFFFFFFF;
        PRIMARY = d ? 0xFFE0B355 : 0xFF9A6B12;
        ON_PRIMARY = d ? 0xFF231A05 : 0xFFFFFFFF;
        DANGER = d ? 0xFFEF7A6E : 0xFFC0392B;
        SWITCH_TRACK_ON = alpha(ACCENT, 140);
        SWITCH_THUMB_ON = ACCENT;
    }

    /** Warna yang sama dengan alpha 0..255. */
    public static int alpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    public static GradientDrawable rounded(int color, int radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radiusDp * c.getResources().getDisplayMetrics().density);
        return g;
    }

    public static GradientDrawable roundedStroke(int color, int stroke, int radiusDp, Context c) {
        GradientDrawable g = rounded(color, radiusDp, c);
        g.setStroke(Math.max(1, Math.round(c.getResources().getDisplayMetrics().density)), stroke);
        return g;
    }

    /** Ikon garis sederhana yang digambar sesuai jenisnya. */
    public static class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String kind;

        public Icon(Context c, String kind, int color) {
            super(c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setKind(kind, color);
        }

        public void setKind(String kind, int color) {
            this.kind = kind;
            paint.setColor(color);
            invalidate();
        }

        @Override protected void onDraw(Canvas cv) {
            float s = Math.min(getWidth(), getHeight());
            if (s <= 0) return;
            cv.save();
            cv.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f);
            cv.scale(s / 24f, s / 24f);
            paint.setStrokeWidth(2f);
            Path p = new Path();
            switch (kind) {
                case "chevron": p.moveTo(9, 5); p.lineTo(16, 12); p.lineTo(9, 19); break;
                case "x": p.moveTo(6, 6); p.lineTo(18, 18); p.moveTo(18, 6); p.lineTo(6, 18); break;
                case "check": p.moveTo(5, 12); p.lineTo(10, 17); p.lineTo(19, 7); break;
                case "search": p.addCircle(10.5f, 10.5f, 6, Path.Direction.CW); p.moveTo(15, 15); p.lineTo(20, 20); break;
                case "clock": p.addCircle(12, 12, 8.5f, Path.Direction.CW); p.moveTo(12, 7); p.lineTo(12, 12); p.lineTo(15.5f, 14); break;
                case "bookmark": p.moveTo(7, 4); p.lineTo(17, 4); p.lineTo(17, 20); p.lineTo(12, 16); p.lineTo(7, 20); p.close(); break;
                case "book": p.addRect(5, 4, 19, 20, Path.Direction.CW); p.moveTo(9, 4); p.lineTo(9, 20); break;
                case "share": p.moveTo(12, 15); p.lineTo(12, 4); p.moveTo(8, 8); p.lineTo(12, 4); p.lineTo(16, 8);
                    p.moveTo(6, 12); p.lineTo(6, 20); p.lineTo(18, 20); p.lineTo(18, 12); break;
                case "pin": p.addCircle(12, 10, 3, Path.Direction.CW); p.moveTo(12, 21); p.lineTo(6, 12);
                    p.arcTo(6, 4, 18, 16, 150, -300, false); p.close(); break;
                case "flame": p.moveTo(12, 3); p.cubicTo(18, 9, 19, 13, 17, 17); p.cubicTo(15, 21, 9, 21, 7, 17);
                    p.cubicTo(5, 13, 9, 10, 12, 3); break;
                case "heart": p.moveTo(12, 19); p.cubicTo(2, 12, 5, 4, 12, 9); p.cubicTo(19, 4, 22, 12, 12, 19); break;
                case "mosque": p.moveTo(4, 20); p.lineTo(20, 20); p.moveTo(6, 20); p.lineTo(6, 12);
                    p.cubicTo(6, 7, 18, 7, 18, 12); p.lineTo(18, 20); p.moveTo(12, 7); p.lineTo(12, 4); break;
                case "gear": p.addCircle(12, 12, 3, Path.Direction.CW); p.addCircle(12, 12, 7.5f, Path.Direction.CW);
                    for (int i = 0; i < 8; i++) {
                        double r = Math.PI * i / 4;
                        p.moveTo(12 + 7.5f * (float) Math.cos(r), 12 + 7.5f * (float) Math.sin(r));
                        p.lineTo(12 + 10 * (float) Math.cos(r), 12 + 10 * (float) Math.sin(r));
                    }
                    break;
                default: p.addCircle(12, 12, 8, Path.Direction.CW); // "daily" dan jenis lain
            }
            cv.drawPath(p, paint);
            cv.restore();
        }
    }
}
