/*
 * Converts a day count since 1970-01-01 into a Hijri date by finding each month's start from sun
 * and moon positions. ymd estimates a month index k from ANCHOR and the mean lunation, then steps
 * k until monthStart(k) <= day < monthStart(k+1). monthStart memoises monthStartCompute in a
 * shared concurrent map. monthStartCompute locates the conjunction, bisects for the 8° elongation
 * moment and applies the Americas and Wellington tests, all through the shared sunMoon, radec and
 * alt helpers. Times are fractional days since 1970-01-01 UTC, so the floor of a time is its civil
 * day.
 */
package id.talnofen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hijri calendar computed from sun and moon geometry. A month starts on the day the
 * lunar elongation reaches 8° if that happens before 07:00 UTC, the moon stands at
 * least 5° high at sunset somewhere on land in the Americas between 00:00 and 07:00
 * UTC that day, and the conjunction precedes dawn at Wellington; otherwise it starts
 * on the following day.
 */
final class Khgt {
    private Khgt() {}

    /**
     * Indexed by month number minus one, as label does.
     */
    static final String[] MONTHS = {"Muharram", "Safar", "Rabiulawal", "Rabiulakhir", "Jumadilawal",
            "Jumadilakhir", "Rajab", "Syaban", "Ramadan", "Syawal", "Zulkaidah", "Zulhijah"};

    /**
     * Mean lunation in days; used both to estimate k in ymd and to place the conjunction search in
     * monthStartCompute.
     */
    private static final double SYNODIC = 29.530589;
    // Approximate start of 1 Muharram 1447 (26 June 2025); month index k counts from it.
    private static final long ANCHOR = daysFromCivil(2025, 6, 26);

    /** Days-from-epoch (1970-01-01) for a conventional Gregorian date. */
    static long daysFromCivil(int y, int m, int d) {
        // Treats January and February as months 13 and 14 of the previous year, so a leap day
        // falls at the end of the shifted year.
        y -= (m <= 2) ? 1 : 0;
        // floorDiv keeps years before 0 in the correct 400-year era, each era being 146097 days.
        long era = Math.floorDiv(y, 400);
        int yoe = (int) (y - era * 400);
        // Day of the shifted year counted from 1 March; June gives (153*3+2)/5 = 92.
        int doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // Worked case: 2025-06-26 gives era 5, yoe 25, doy 117, doe 9248, so 730485 + 9248 −
        // 719468 = 20265.
        return era * 146097 + doe - 719468;
    }

    /** Hijri year/month/day for a day count since 1970-01-01. */
    static int[] ymd(long day) {
        // The mean estimate can miss near month boundaries, so the two loops correct it;
        // monthStart caching makes repeated probes cheap.
        long k = (long) Math.floor((day - ANCHOR) / SYNODIC);
        while (monthStart(k) > day) k--;
        while (monthStart(k + 1) <= day) k++;
        // k = 0 is Muharram 1447; floorDiv and floorMod keep negative k correct, e.g. k = −1 gives
        // month 12 of 1446.
        int hy = (int) Math.floorDiv(k, 12) + 1447;
        int hm = (int) Math.floorMod(k, 12) + 1;
        int hd = (int) (day - monthStart(k)) + 1;
        return new int[]{hy, hm, hd};
    }

    /**
     * Formats as day, month name, year and "H", e.g. "1 Muharram 1447 H" for the first day of
     * month k = 0.
     */
    static String label(long day) {
        int[] p = ymd(day);
        return p[2] + " " + MONTHS[p[1] - 1] + " " + p[0] + " H";
    }

    // Per-month memo: the sighting-criterion scan is expensive and stable.
    static final Map<Long, Long> monthStartCache = new ConcurrentHashMap<>();

    /**
     * Lookup and store are separate steps, so concurrent callers may both compute the same month;
     * the result is deterministic, so they store the same value.
     */
    static long monthStart(long k) {
        Long hit = monthStartCache.get(k);
        if (hit != null) return hit;
        long value = monthStartCompute(k);
        monthStartCache.put(k, value);
        return value;
    }

    private static long monthStartCompute(long k) {
        // Centres the search 1.5 days before the mean start of month k; conjunction then scans
        // from 3 days before that centre.
        double conj = conjunction(ANCHOR + k * SYNODIC - 1.5);
        double age8 = elong8(conj);
        // d is the UTC day of the 8° moment and ageHours its time within that day; e.g. age8 =
        // 20265.25 gives d = 20265 and 6 hours, which passes the 07:00 test.
        long d = (long) Math.floor(age8);
        double ageHours = (age8 - d) * 24.0;
        // All three tests must hold for the month to start on d; failing any one moves the start
        // to d + 1.
        if (ageHours < 7.0 && americasOk(d) && conj < nzFajr(d)) return d;
        return d + 1;
    }

    /**
     * First conjunction in the 7 days from approxJd − 3, found with an hourly scan
     * and a 40-step bisection; approxJd if none is found.
     */
    private static double conjunction(double approxJd) {
        double lo = approxJd - 3.0;
        double flo = dlon(lo);
        for (int i = 0; i < 24 * 7; i++) {
            double hi = lo + 1.0 / 24;
            double fhi = dlon(hi);
            // Δλ normalised goes − → + at conjunction
            if (flo < 0 && fhi >= 0) {
                // Forty halvings shrink the one-hour bracket to a few nanoseconds while keeping
                // dlon(lo) < 0 <= dlon(hi).
                for (int j = 0; j < 40; j++) {
                    double mid = (lo + hi) / 2;
                    if (dlon(mid) < 0) lo = mid; else hi = mid;
                }
                // Returns the side where the difference has already turned non-negative.
                return hi;
            }
            // Reuses fhi as the next step's lower value, so each hour costs one sunMoon
            // evaluation.
            lo = hi;
            flo = fhi;
        }
        return approxJd;
    }

    /** Moment within two days after conj at which the lunar elongation reaches 8°. */
    private static double elong8(double conj) {
        // If 8° is never reached in the window the result drifts to conj + 2; if it is already
        // reached at conj, the result is conj.
        double lo = conj, hi = conj + 2.0;
        for (int i = 0; i < 50; i++) {
            double mid = (lo + hi) / 2;
            if (elong(mid) < 8.0) lo = mid; else hi = mid;
        }
        return hi;
    }

    /**
     * 10-min scan over the first 7 hours of day d: once the elongation is at least 8°,
     * looks for a land cell in the Americas where the sun is setting and the moon is at
     * least 5° high.
     */
    private static boolean americasOk(long d) {
        // 43 samples from 00:00 to 07:00 UTC inclusive, 10 minutes apart.
        for (int i = 0; i <= 6 * 7; i++) {
            double t = d + i * (10.0 / 1440.0);
            if (elong(t) < 8.0) continue;
            // Positions are computed once per sample and reused for every grid cell; the sun is
            // taken to have zero ecliptic latitude.
            double[] sm = sunMoon(t);
            double[] sunE = radec(sm[0], 0, t);
            double[] moonE = radec(sm[1], sm[2], t);
            for (int lat = -55; lat <= 72; lat += 2) {
                for (int lon = -170; lon <= -30; lon += 2) {
                    if (!americasLand(lat, lon)) continue;
                    // Adding 0.833 makes 0 correspond to apparent sunset; the 0.45° band catches
                    // the sun near the horizon at the 10-minute sample spacing.
                    double sunAlt = alt(sunE, lat, lon, t) + 0.833;
                    if (Math.abs(sunAlt) < 0.45 && alt(moonE, lat, lon, t) >= 5.0) return true;
                }
            }
        }
        return false;
    }

    /** Rough boxes covering land in the Americas. */
    private static final int[][] LAND = {
        // lat0,lat1,lon0,lon1
        {65, 72, -168, -60},     // Alaska / Arctic N America
        {50, 65, -168, -55},     // Canada
        {40, 50, -125, -66},     // Lower 48
        {30, 40, -122, -75},
        {20, 30, -110, -86},
        {10, 20, -105, -77},     // Central America / Caribbean side
        {0, 10, -80, -60},
        {-10, 0, -80, -35},      // Amazon
        {-20, -10, -75, -39},
        {-35, -20, -73, -53},    // S. Cone
        {-55, -35, -74, -65},    // Tierra del Fuego
        {18, 23, -161, -154},    // Hawaiʻi
    };

    private static boolean americasLand(int lat, int lon) {
        // Boxes are inclusive on every edge and may overlap; any match counts.
        for (int[] r : LAND) if (lat >= r[0] && lat <= r[1] && lon >= r[2] && lon <= r[3]) return true;
        return false;
    }

    /** Dawn at Wellington (sun rising through −18°), 10-min grid over 16 hours from d − 0.5; d if not found. */
    private static double nzFajr(long d) {
        // Starts at 12:00 UTC on the previous day; 97 samples run to 04:00 UTC on d.
        double t0 = d - 0.5;
        // NaN start keeps the first sample from counting as a crossing.
        double prev = Double.NaN;
        for (int i = 0; i <= 96; i++) {
            double t = t0 + i * (10.0 / 1440.0);
            double al = alt(radec(sunMoon(t)[0], 0, t), -41.3, 174.8, t);
            if (!Double.isNaN(prev) && prev < -18 && al >= -18) return t;
            prev = al;
        }
        // Falls back to 00:00 UTC of d when no upward crossing of −18° is seen.
        return d;
    }

    // --- Sun and moon geometry ---
    private static double dlon(double jd) {
        double[] sm = sunMoon(jd);
        // Java's % keeps the dividend's sign, so raw lies in (−360, 360) before folding into
        // [−180, 180).
        double raw = (sm[1] - sm[0]) % 360.0;
        if (raw < -180) raw += 360; else if (raw >= 180) raw -= 360;
        return raw; // crossing from − to + = conjunction
    }

    private static double elong(double jd) {
        double[] sm = sunMoon(jd);
        // Separation from cos e = cos Δλ · cos β, clamped so rounding cannot push acos outside
        // [−1, 1].
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                Math.cos(Math.toRadians(sm[1] - sm[0])) * Math.cos(Math.toRadians(sm[2]))))));
    }

    /** Returns {sunLon, moonLon, moonLat} in degrees. */
    private static double[] sunMoon(double jd) {
        // Adding 2440587.5 turns the 1970 day count into a Julian Date; subtracting 2451545.0
        // counts from J2000, and T is in Julian centuries.
        double dJ2000 = jd + 2440587.5 - 2451545.0;
        double T = dJ2000 / 36525.0;
        double L0 = 280.46646 + 36000.76983 * T + 0.0003032 * T * T;
        double M = 357.52911 + 35999.05029 * T - 0.0001537 * T * T;
        double C = (1.914602 - 0.004817 * T - 0.000014 * T * T) * sin(M)
                + (0.019993 - 0.000101 * T) * sin(2 * M) + 0.000289 * sin(3 * M);
        double sunLon = (L0 + C) % 360.0;

        double D = 297.8501921 + 445267.1114034 * T;
        double Msun = 357.5291092 + 35999.0502909 * T;
        double Mm = 134.9633964 + 477198.8675055 * T;
        double F = 93.2720950 + 483202.0175233 * T;
        // Eccentricity factor, applied once per unit of the sun's anomaly multiplier in each term.
        double oE = 1 - 0.002516 * T - 0.0000074 * T * T;
        double Lp = 218.3164477 + 481267.88123421 * T;

        double sl = 0, sb = 0;
        for (int[] t : LON_TERMS) {
            double arg = t[0] * D + t[1] * Msun + t[2] * Mm + t[3] * F;
            // Coefficients are in millionths of a degree and are scaled back at the return.
            sl += t[4] * Math.pow(oE, Math.abs(t[1])) * sin(arg);
        }
        for (int[] t : LAT_TERMS) {
            double arg = t[0] * D + t[1] * Msun + t[2] * Mm + t[3] * F;
            sb += t[4] * Math.pow(oE, Math.abs(t[1])) * sin(arg);
        }
        return new double[]{sunLon, (Lp + sl / 1e6) % 360.0, sb / 1e6};
    }

    //     D   M   M'  F    Σl (1e-6°)
    private static final int[][] LON_TERMS = {
        {0, 0, 1, 0, 6288774}, {2, 0, -1, 0, 1274027}, {2, 0, 0, 0, 658314}, {0, 0, 2, 0, 213618},
        {0, 1, 0, 0, -185116}, {0, 0, 0, 2, -114332}, {2, 0, -2, 0, 58793}, {2, -1, -1, 0, 57066},
        {2, 0, 1, 0, 53322}, {2, -1, 0, 0, 45758}, {0, 1, -1, 0, -40923}, {1, 0, 0, 0, -34720},
        {0, 1, 1, 0, -30383}, {2, 0, 0, -2, 15327}, {0, 0, 1, 2, -12528}, {0, 0, 1, -2, 10980},
        {4, 0, -1, 0, 10675}, {0, 0, 3, 0, 10034}, {4, 0, -2, 0, 8548}, {2, 1, -1, 0, -7888},
        {2, 1, 0, 0, -6766}, {1, 0, -1, 0, -5163}, {1, 1, 0, 0, 4987}, {2, -1, 1, 0, 4036},
        {2, 0, 2, 0, 3994}, {4, 0, 0, 0, 3861}, {2, 0, -3, 0, 3665}, {0, 1, -2, 0, -2689},
        {2, 0, -1, 2, -2602}, {2, -1, -2, 0, 2390}, {1, 0, 1, 0, -2348}, {2, -2, 0, 0, 2236},
        {0, 1, 2, 0, -2120}, {0, 2, 0, 0, -2069}, {2, -2, -1, 0, 2048},
    };
    private static final int[][] LAT_TERMS = {
        {0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693}, {2, 0, 0, -1, 173237},
        {2, 0, -1, 1, 55413}, {2, 0, -1, -1, 46271}, {2, 0, 0, 1, 32573}, {0, 0, 2, 1, 17198},
        {2, 0, 1, -1, 9266}, {0, 0, 2, -1, 8822},
    };

    private static double sin(double deg) { return Math.sin(Math.toRadians(deg)); }

    private static double[] radec(double lon, double lat, double jd) {
        double T = (jd + 2440587.5 - 2451545.0) / 36525.0;
        double eps = Math.toRadians(23.4392911 - 0.0130042 * T);
        double λ = Math.toRadians(lon), β = Math.toRadians(lat);
        // Ecliptic to equatorial conversion using the obliquity eps, which declines slowly with T.
        double ra = Math.toDegrees(Math.atan2(Math.sin(λ) * Math.cos(eps) - Math.tan(β) * Math.sin(eps),
                Math.cos(λ))) % 360;
        double dec = Math.toDegrees(Math.asin(Math.sin(β) * Math.cos(eps) +
                Math.cos(β) * Math.sin(eps) * Math.sin(λ)));
        return new double[]{ra, dec};
    }

    private static double alt(double[] eq, double lat, double lon, double jd) {
        double T = (jd + 2440587.5 - 2451545.0) / 36525.0;
        // Greenwich mean sidereal time in degrees from days since J2000.
        double gst = 280.46061837 + 360.98564736629 * (jd + 2440587.5 - 2451545.0)
                + 0.000387933 * T * T;
        // Local hour angle with east-positive longitude, folded into [−180, 180).
        double H = Math.toRadians((gst % 360.0 + lon - eq[0] + 180) % 360.0 - 180);
        double φ = Math.toRadians(lat), δ = Math.toRadians(eq[1]);
        return Math.toDegrees(Math.asin(Math.sin(φ) * Math.sin(δ)
                + Math.cos(φ) * Math.cos(δ) * Math.cos(H)));
    }
}
