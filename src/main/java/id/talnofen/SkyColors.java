/*
 * Computes a two-color sky gradient (top and bottom) for a minute of the day by blending seven
 * fixed palette pairs across six phase boundaries. Before the first boundary it blends night
 * toward dawn, between boundaries it steps through the palette, and after the last it fades to
 * deep night over two hours. An optional dark mode then dims both colors toward near-black.
 */
package id.talnofen;

import android.graphics.Color;

/**
 * Palet gradien langit (warna atas dan bawah) menurut waktu dalam sehari, dengan transisi
 * halus di antara batas fase.
 */
/* package */ final class SkyColors {
    /** Interpolasi linear dua warna, t ∈ [0,1]. */
    static int lerpColor(int c1, int c2, float t) {
        // Clamping keeps channels in 0..255; for example, black to white at t = 0.5 gives 127.5,
        // rounded to 128.
        t = Math.max(0f, Math.min(1f, t));
        return Color.rgb(
                Math.round(Color.red(c1) + (Color.red(c2) - Color.red(c1)) * t),
                Math.round(Color.green(c1) + (Color.green(c2) - Color.green(c1)) * t),
                Math.round(Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * t));
    }

    /** Kecerahan yang dirasa mata (0 = hitam, 1 = putih). */
    static double luminance(int col) {
        // The weights add up to 1, so pure white gives 1.0 and pure red gives 0.299.
        return (0.299 * Color.red(col) + 0.587 * Color.green(col) + 0.114 * Color.blue(col)) / 255.0;
    }

    /**
     * Warna atas-bawah langit pada waktu {@code nowMin} (menit sejak 00:00), dengan enam batas
     * fase terurut {@code stops} (dalam menit).
     */
    static int[] skyColors(int[] stops, long nowMin, boolean darken) {
        final int MIN_DAY = 1440;
        int[][] c = {
                {Color.rgb(8, 28, 58), Color.rgb(23, 54, 93)},
                {Color.rgb(91, 111, 166), Color.rgb(242, 166, 90)},
                {Color.rgb(127, 178, 229), Color.rgb(253, 232, 200)},
                {Color.rgb(62, 155, 233), Color.rgb(191, 230, 255)},
                {Color.rgb(95, 168, 221), Color.rgb(246, 217, 168)},
                {Color.rgb(94, 75, 139), Color.rgb(242, 120, 75)},
                {Color.rgb(16, 30, 66), Color.rgb(42, 42, 85)},
        };
        int[] seg;
        if (nowMin < stops[0]) {
            // sebelum batas pertama: sejak 00:00, dari warna tempat pudar c[6] ke c[0] kemarin
            // berhenti pada tengah malam, menuju c[1]
            float f = Math.min(1f, (MIN_DAY - stops[5]) / 120f);
            float t = (float) nowMin / stops[0];
            seg = new int[]{lerpColor(lerpColor(c[6][0], c[0][0], f), c[1][0], t),
                    lerpColor(lerpColor(c[6][1], c[0][1], f), c[1][1], t)};
        } else if (nowMin < stops[5]) {
            // di antara dua batas: interpolasi antar fase berurutan
            int i = 0;
            while (i < 5 && nowMin >= stops[i + 1]) i++;
            // The loop picks i so that stops[i] ≤ nowMin < stops[i+1]; Math.max guards against
            // equal stops dividing by zero.
            float t = (float) (nowMin - stops[i]) / Math.max(1, stops[i + 1] - stops[i]);
            seg = new int[]{lerpColor(c[i + 1][0], c[i + 2][0], t),
                    lerpColor(c[i + 1][1], c[i + 2][1], t)};
        } else {
            // setelah batas terakhir: dari c[6] menuju c[0] dalam 120 menit
            float t = Math.min(1f, (nowMin - stops[5]) / 120f);
            seg = new int[]{lerpColor(c[6][0], c[0][0], t), lerpColor(c[6][1], c[0][1], t)};
        }
        if (darken) { // mode gelap: redupkan kedua warna
            int dim = Color.rgb(12, 10, 9);
            // The top is dimmed more (45%) than the bottom (35%).
            seg[0] = lerpColor(seg[0], dim, 0.45f);
            seg[1] = lerpColor(seg[1], dim, 0.35f);
        }
        return seg;
    }
}
