/*
 * Computes the six daily prayer times from stored coordinates and the chosen dawn angle, converts
 * them to epoch millis in the device zone or a fixed manual zone, and schedules alarms to
 * PrayerReceiver for the five obligatory prayers. scheduleAll computes three consecutive days with
 * minutesFor and, for each prayer and each kind (on time, before, after), sets one alarm on the
 * first of those days whose time is still ahead. Location updates go through saveLocation, which
 * reschedules when the position moves more than 0.02°. State lives in the preferences returned by
 * Store.p, plus the static request throttle, and scheduling is serialized on Db.LOCK.
 */
package id.talnofen;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

// ====== Jadwal sholat (6 waktu: Subuh, Terbit, Dzuhur, Ashar, Maghrib, Isya) ======
public class Prayer {
    /**
     * IDS and NAMES are parallel, and an id's index in IDS is also its slot in the minutesFor
     * result and the base of its alarm request codes and notification ids, so the order must stay
     * in step with minutesFor.
     */
    public static final String[] IDS   = {"subuh", "terbit", "dzuhur", "ashar", "maghrib", "isya"};
    public static final String[] NAMES = {"Subuh", "Terbit", "Dzuhur", "Ashar", "Maghrib", "Isya"};
    // 5 sholat wajib (terbit tidak termasuk)
    public static final String[] MAIN  = {"subuh", "dzuhur", "ashar", "maghrib", "isya"};

    /**
     * Linear lookup by position in IDS; an unknown id comes back unchanged, e.g. "x" returns "x".
     */
    public static String nameOf(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return NAMES[i];
        return id;
    }

    /**
     * Coordinates are stored as strings, so parsing can fail; if either value is bad, both are
     * replaced by the default pair, e.g. a stored lat of "95" with a valid lng still yields
     * {-6.209, 106.846}.
     */
    static double[] coord(Context c) {
        // tahan lat/lng rusak di prefs (NaN/infinite/diluar rentang) -> pakai koordinat bawaan
        try {
            double lt = Double.parseDouble(Store.p(c).getString("lat", "-6.209"));
            double lg = Double.parseDouble(Store.p(c).getString("lng", "106.846"));
            if (Double.isNaN(lt) || Double.isInfinite(lt) || lt < -90 || lt > 90
                    || Double.isNaN(lg) || Double.isInfinite(lg) || lg < -180 || lg > 180) {
                return new double[]{-6.209, 106.846};
            }
            return new double[]{lt, lg};
        } catch (Exception e) {
            return new double[]{-6.209, 106.846};
        }
    }
    /**
     * Each accessor calls coord separately, so reading both parses the preferences twice.
     */
    public static double lat(Context c) { return coord(c)[0]; }
    public static double lng(Context c) { return coord(c)[1]; }
    // Zona waktu lokasi manual (offset jam dari UTC, dibatasi 7-9: WIB/WITA/WIT)
    static int locTz(Context c) { int t = Store.p(c).getInt("locTz", 7); if (t < 7) t = 7; if (t > 9) t = 9; return t; }
    public static String locLabel(Context c) { return Store.p(c).getString("locLabel", "Jakarta, DKI Jakarta"); }
    /**
     * Any stored mode other than "manual", including a missing key, counts as automatic.
     */
    public static boolean locAuto(Context c) { return !"manual".equals(Store.p(c).getString("locMode", "auto")); }
    /**
     * Clamped to 0..120 minutes (default 10); a value of 0 makes scheduleAll skip the
     * before-prayer alarm.
     */
    public static int beforeMin(Context c, String id) { return Math.max(0, Math.min(120, Store.p(c).getInt("prayer_before_" + id, 10))); }
    public static int afterMin(Context c, String id)  { return Math.max(0, Math.min(120, Store.p(c).getInt("prayer_after_" + id, 5))); }
    /**
     * True when unset; any other stored method selects the 20° dawn angle in minutesFor.
     */
    public static boolean muhammadiyah(Context c) { return "muhammadiyah".equals(Store.p(c).getString("prayerMethod", "muhammadiyah")); }
    public static boolean enabled(Context c) { return Store.p(c).getBoolean("prayerOn", true); }
    /**
     * Clamped to 0..3, defaulting to 0.
     */
    public static int mode(Context c, String id) { return Math.max(0, Math.min(3, Store.p(c).getInt("prayer_mode_" + id, 0))); }

    // Algoritma waktu sholat (astronomical): sudut Subuh 18° (Muhammadiyah) atau 20° bila bukan,
    // Isya 18°. Hasil: Subuh, Terbit, Dzuhur, Ashar, Maghrib, Isya — dalam menit sejak tengah malam.
    static double fix(double a, double b) { return a - b * Math.floor(a / b); }
    static double sin(double d) { return Math.sin(Math.toRadians(d)); }
    static double cos(double d) { return Math.cos(Math.toRadians(d)); }
    static double tan(double d) { return Math.tan(Math.toRadians(d)); }
    static double asin(double x) { return Math.toDegrees(Math.asin(x)); }
    /**
     * The input is clamped to [-1, 1] so that, when the sun never reaches the requested angle, the
     * result is 0° or 180° instead of NaN.
     */
    static double acos(double x) { return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, x)))); }
    static double atan2(double y, double x) { return Math.toDegrees(Math.atan2(y, x)); }
    static double acot(double x) { return Math.toDegrees(Math.atan(1.0 / x)); }

    /**
     * Julian day at 0h UT of a Gregorian date, with January and February counted as months 13 and
     * 14 of the previous year. Example 2000-01-01: y=1999, m=13, A=19, B=-13, giving 2452653 + 428
     * + 1 - 13 - 1524.5 = 2451544.5.
     */
    static double julian(int y, int m, int d) {
        if (m <= 2) { y -= 1; m += 12; }
        int A = (int) (y / 100.0), B = 2 - A + (int) (A / 4.0);
        return (int) (365.25 * (y + 4716)) + (int) (30.6001 * (m + 1)) + d + B - 1524.5;
    }

    /**
     * D is days since 2451545.0, g the mean anomaly, q the mean longitude, L the ecliptic
     * longitude and e the obliquity; declination comes from sin(e)·sin(L), and eqt (hours) may be
     * off by whole days of 24h, which midDay absorbs by wrapping.
     */
    static double[] sunPos(double jd) { // -> {dekli, eqt(jam)}
        double D = jd - 2451545.0, g = fix(357.529 + 0.98560028 * D, 360), q = fix(280.459 + 0.98564736 * D, 360);
        double L = fix(q + 1.915 * sin(g) + 0.02 * sin(2 * g), 360), e = 23.439 - 0.00000036 * D;
        double RA = fix(atan2(cos(e) * sin(L), cos(L)) / 15.0, 24), eqt = q / 15.0 - RA;
        return new double[]{asin(sin(e) * sin(L)), eqt};
    }

    // waktu sholat dalam menit sejak tengah malam, urutan subuh,terbit,dzuhur,ashar,maghrib,isya.
    // Zona: zona HP bila lokasi otomatis, locTz bila manual.
    public static int[] minutesFor(Context c, Calendar day) {
        // In automatic mode the offset is taken at this day's instant, so daylight saving of the
        // device zone is respected; manual mode uses the integer locTz.
        double loc = locAuto(c) ? (TimeZone.getDefault().getOffset(day.getTimeInMillis()) / 3600000.0) : locTz(c);
        return minutesFor(lat(c), lng(c), loc, muhammadiyah(c),
                day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }
    static int[] minutesFor(double lat, double lng, double tz, boolean muh, int dy, int dm, int dd) {
        // Dawn angle 18° for the Muhammadiyah method, 20° otherwise; Isya stays at 18° either way.
        double fajrAng = muh ? 18.0 : 20;
        Calc c = new Calc();
        c.lat = lat; c.lng = lng;
        // Shifting by -lng/360 days makes jd + t/24 approximate the UT instant of local solar time
        // t; at longitude 106.846 the shift is about -0.297 days.
        c.jd = julian(dy, dm, dd) - c.lng / 360.0;
        // Initial guesses in hours of local solar time, one per output slot.
        double[] tt = {5, 6, 12, 13, 18, 18};
        // Three passes: each recomputes every time with the sun's position evaluated at the
        // previous estimate, refining all six together.
        for (int i = 0; i < 3; i++) {
            double[] r = {
                    c.angleTime(fajrAng, tt[0], true),   // Subuh  (fajar, sudut 18°/20° sebelum terbit)
                    c.angleTime(0.833, tt[1], true),     // Terbit (matahari terbit, 0.833°)
                    c.midDay(tt[2]),                     // Dzuhur (tengah hari)
                    c.asrTime(tt[3]),                    // Ashar (Syafi'i, shadow 1)
                    c.angleTime(0.833, tt[4], false),    // Maghrib (matahari tenggelam 0.833°)
                    c.angleTime(18.0, tt[5], false)};    // Isya   (sudut 18° setelah tenggelam)
            tt = r;
        }
        int[] out = new int[6];
        for (int i = 0; i < tt.length; i++) {
            // Local solar time becomes clock time by adding tz and subtracting lng/15, wrapped to
            // 0..24 h; then 2 minutes (1/30 h) are added, except sunrise, which is moved 2 minutes
            // earlier. For Jakarta, lng/15 ≈ 7.123 h, so with tz 7 the net shift is about -7.4
            // minutes.
            double h = fix(tt[i] + tz - c.lng / 15.0, 24) + (i == 1 ? -1 / 30.0 : 1 / 30.0);
            // Rounds up to whole minutes; the 1e-9 keeps an exact minute such as 750.0 from being
            // bumped to 751 by float noise. The double modulo keeps results in 0..1439, e.g. h =
            // 24.02 gives 1442, which wraps to 2.
            out[i] = ((int) Math.ceil(h * 60 - 1e-9) % 1440 + 1440) % 1440;
        }
        return out;
    }

    /**
     * Holds the latitude, longitude and shifted Julian day of one date; every method takes t in
     * hours of local solar time as the instant at which the sun is evaluated.
     */
    static class Calc {
        double lat, lng, jd;
        /**
         * Solar noon is 12 hours minus the equation of time, wrapped into 0..24.
         */
        double midDay(double t) { return fix(12 - sunPos(jd + t / 24)[1], 24); }
        double angleTime(double angle, double t, boolean beforeNoon) {
            double[] sun = sunPos(jd + t / 24); double noon = midDay(t);
            // Hour angle from cos H = (-sin a - sin δ sin φ) / (cos δ cos φ), divided by 15 to
            // turn degrees into hours; 0.833° accounts for refraction and the sun's radius.
            // beforeNoon subtracts it from noon for morning events.
            double d = acos((-sin(angle) - sin(sun[0]) * sin(lat)) / (cos(sun[0]) * cos(lat))) / 15.0;
            return noon + (beforeNoon ? -d : d);
        }
        double asrTime(double t) { // shadow factor 1 (Syafi'i)
            double[] sun = sunPos(jd + t / 24);
            // The sun's altitude when a shadow equals the object's length plus its noon shadow is
            // acot(1 + tan|φ - δ|); it is passed negated because angleTime uses -sin(angle) as the
            // target altitude's sine.
            return angleTime(-acot(1 + tan(Math.abs(lat - sun[0]))), t, false);
        }
    }

    // waktu (ms) sebuah sholat di hari tertentu; -1 bila id tidak dikenal
    public static long millisFor(Context c, Calendar day, String id) {
        // Works for any id in IDS, including "terbit"; only ids outside IDS yield -1.
        int idx = Arrays.asList(IDS).indexOf(id);
        if (idx < 0) return -1;
        int m = minutesFor(c, day)[idx];
        return millisAt(c, day, m);
    }

    static long millisAt(Context c, Calendar day, int minutes) {
        // The calendar uses the device zone in automatic mode, or a fixed "GMT+7/8/9" zone;
        // minutes must be 0..1439, and the date fields are copied from day before the time is set.
        Calendar cal = Calendar.getInstance(locAuto(c) ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT+" + locTz(c)));
        cal.set(Calendar.YEAR, day.get(Calendar.YEAR)); cal.set(Calendar.MONTH, day.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, minutes / 60); cal.set(Calendar.MINUTE, minutes % 60);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    // menit sekarang relatif ke tengah malam hari "today" (bisa melebihi 1440 bila sudah lewat hari)
    static int nowMin(Context c, Calendar today, int[] ts) {
        // Adds the floored whole-minute distance from the first prayer's instant to ts[0];
        // floorDiv keeps values below it correct, e.g. 30 seconds before subuh at 270 gives 269,
        // and the next day gives more than 1440.
        return ts[0] + (int) Math.floorDiv(System.currentTimeMillis() - millisAt(c, today, ts[0]), 60000L);
    }

    /**
     * Hours and minutes separated by a dot, e.g. 605 gives "10.05".
     */
    public static String fmt(int m) { return String.format(Locale.US, "%02d.%02d", m / 60, m % 60); }

    // PendingIntent alarm per sholat. kind: 0 tepat waktu, 1 sebelum, 2 sesudah
    static PendingIntent pi(Context c, String id, int kind) { return pi(c, id, kind, null); }
    // variant bertanggal (4 request-code per sholat, ditambah kind); tanggal dikirim sebagai extra "date"
    static PendingIntent pi(Context c, String id, int kind, String date) {
        // Request code 700000 + index·4 + kind, e.g. dzuhur (index 2) before-alarm gives 700009;
        // with kind ≤ 2 and a stride of 4 the codes never collide. Extras do not take part in
        // PendingIntent matching, so FLAG_UPDATE_CURRENT replaces the date, and the dateless
        // overload still matches for cancellation.
        Intent it = new Intent(c, PrayerReceiver.class).putExtra("id", id).putExtra("kind", kind);
        if (date != null) it.putExtra("date", date);
        int i = Arrays.asList(IDS).indexOf(id);
        return PendingIntent.getBroadcast(c, 700000 + i * 4 + kind, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // batal snooze yang mungkin pending untuk sholat ini
    static void cancelSnooze(Context c, String id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancels only a snooze registered with request code 710000 + index and an intent to
        // PrayerReceiver, a separate range from the 700000 codes.
        Intent it = new Intent(c, PrayerReceiver.class).putExtra("id", id).putExtra("kind", 2);
        int i = Arrays.asList(IDS).indexOf(id);
        am.cancel(PendingIntent.getBroadcast(c, 710000 + i, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    // batalkan alarm/notif setelah-sholat (+ snooze) untuk sholat ini
    public static void cancelAfter(Context c, String id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancels the after-prayer alarm, any snooze, and notification 900 + index for this
        // prayer.
        am.cancel(pi(c, id, 2));
        cancelSnooze(c, id);
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(900 + Arrays.asList(IDS).indexOf(id));
    }

    /**
     * Holding Db.LOCK serializes the cancel-then-set sequence across callers, including the
     * location callback thread.
     */
    public static void scheduleAll(Context c) { synchronized (Db.LOCK) { scheduleAllLocked(c); } } // serialisasi: satu penjadwal sekaligus
    private static void scheduleAllLocked(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        boolean on = enabled(c);
        // 3 hari sekaligus (hari ini + besok + lusa): alarm dipasang di hari pertama yang masih di masa depan
        Calendar[] days = new Calendar[3];
        int[][] ts = new int[3][];
        // Days and times are computed only when reminders are on; day i is now plus i days,
        // keeping the current clock time.
        if (on) {
            for (int i = 0; i <= 2; i++) {
                days[i] = Calendar.getInstance(); days[i].add(Calendar.DATE, i);
                ts[i] = minutesFor(c, days[i]);
            }
        }
        for (String id : MAIN) {
            // All three kinds are cancelled first, so a kind switched off or an offset changed
            // leaves no stale alarm.
            for (int i = 0; i < 3; i++) am.cancel(pi(c, id, i)); // bersihkan alarm kind 0-2
            // When reminders are off, the after-prayer alarms, snoozes and notifications 800 +
            // index and 900 + index are cleared too.
            if (!on) { cancelAfter(c, id); // bersihkan juga alarm/snooze "setelah sholat" + notif yang mungkin nyantol
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(800 + Arrays.asList(IDS).indexOf(id)); nm.cancel(900 + Arrays.asList(IDS).indexOf(id));
                continue; }
            int idx = Arrays.asList(IDS).indexOf(id), before = beforeMin(c, id), after = afterMin(c, id);
            // Offsets in minutes added to the prayer time; the before offset is negative.
            int[] offs = {0, -before, after}; // tepat waktu, sebelum, sesudah
            for (int kind = 0; kind < 3; kind++) {
                if (kind == 1 && before <= 0) continue; // pengingat sebelum OFF (menit 0)
                // Turning the after-reminder off also drops a pending snooze.
                if (kind == 2 && after <= 0) { cancelSnooze(c, id); continue; } // pengingat sesudah OFF (menit 0)
                // Tries today, tomorrow and the day after, and stops at the first future instant.
                for (int off = 0; off <= 2; off++) {
                    // sudah ditandai hari ini — pengingat sesudah untuk hari ini tak perlu
                    if (kind == 2 && off == 0 && Store.prayerChecked(c, Store.today(), id)) continue;
                    // Example: dzuhur at 11:55 with before = 10 gives 11:45; at 11:50 today's
                    // instant is past, so tomorrow's is set and carries tomorrow's date.
                    long at = millisAt(c, days[off], ts[off][idx]) + offs[kind] * 60000L;
                    if (at > now) { setExact(am, at, pi(c, id, kind, String.format(Locale.US, "%04d-%02d-%02d",
                            days[off].get(Calendar.YEAR), days[off].get(Calendar.MONTH) + 1, days[off].get(Calendar.DAY_OF_MONTH)))); break; }
                }
            }
        }
    }
    /**
     * On API 31+ without exact-alarm permission, and on any exception, it falls back to a
     * non-exact alarm that can still fire while idle.
     */
    static void setExact(AlarmManager am, long at, PendingIntent pi) {
        try { // di Android 12+ alarm presisi butuh izin
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); // fallback tepat-waktu-tak-dijamin supaya tak force-close
            } else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Exception e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); }
    }

    /**
     * Process-wide timestamp of the last fresh-location request, in epoch millis; 0 lets the first
     * request through.
     */
    static long lastFreshLocReq = 0; // throttle permintaan lokasi baru (≤ sekali per 5 menit)

    // Auto lokasi: ambil lokasi terakhir terbaik dari network + gps + passive, abaikan fix yang
    // lebih lama dari 24 jam, dari masa depan (>5 mnt), atau koordinat rusak. Bila tak ada,
    // minta lokasi baru. Kota terdekat dicocokkan dan disimpan; bila berubah, label disimpan
    // sebagai pemberitahuan. Kembalian = BARU SAJA pindah kota.
    @SuppressWarnings("MissingPermission")
    public static boolean updateLocation(Context c) {
        // Manual mode never touches stored coordinates here.
        if (!locAuto(c)) return false;
        // Either the coarse or the fine permission is enough to proceed.
        if (c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return false;
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            Location best = null; long now = System.currentTimeMillis();
            // Takes the newest valid fix among the three providers, not the most accurate.
            for (String prov : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                try {
                    Location l = lm.getLastKnownLocation(prov);
                    if (l == null) continue;
                    // abaikan bila lebih lama dari 24 jam atau dari masa depan (>5 mnt)
                    if (l.getTime() < now - 86400000L || l.getTime() > now + 300000L) continue;
                    double lt = l.getLatitude(), lg = l.getLongitude();
                    if (Double.isNaN(lt) || Double.isInfinite(lt) || lt < -90 || lt > 90) continue;
                    if (Double.isNaN(lg) || Double.isInfinite(lg) || lg < -180 || lg > 180) continue;
                    if (lt == 0 && lg == 0) continue; // treat 0,0 sebagai null-island & skip
                    if (best == null || l.getTime() > best.getTime()) best = l;
                } catch (Exception ignored) {}
            }
            // The fresh request is asynchronous, so this call reports no change.
            if (best == null) { requestFreshLocation(c, lm); return false; }
            Cities.City near = Cities.nearest(best.getLatitude(), best.getLongitude());
            String newLabel = near != null ? (near.name + ", " + near.province) : "Lokasi HP";
            String prevCity = Store.p(c).getString("locCity", "");
            // A change is reported only when a previous city was stored and differs; the first
            // city ever found is not reported.
            boolean changed = near != null && !prevCity.isEmpty() && !prevCity.equals(near.name);
            if (near != null) {
                Store.p(c).edit().putString("locCity", near.name).apply(); // nama kota terakhir
            }
            if (changed) Store.p(c).edit().putString("locChangedNotice", newLabel).apply();
            // saveLocation may itself reschedule alarms when the coordinates moved.
            saveLocation(c, best.getLatitude(), best.getLongitude(), newLabel);
            return changed;
        } catch (Exception e) {
            return false;
        }
    }

    // Minta fix baru (getCurrentLocation di API 30+, requestSingleUpdate di bawahnya) bila
    // tak ada lokasi terakhir yang layak; hasilnya disimpan lalu alarm dijadwal ulang.
    @SuppressWarnings("MissingPermission")
    static void requestFreshLocation(Context c, LocationManager lm) {
        long now = System.currentTimeMillis();
        // At most one request per 5 minutes within this process.
        if (now - lastFreshLocReq < 300000L) return; // throttle ≤ sekali per 5 menit
        lastFreshLocReq = now;
        // The application context is kept for the callback, which can run after the caller is
        // gone.
        Context app = c.getApplicationContext();
        Consumer<Location> done = loc -> {
            // Drops the result if the user switched to manual mode meanwhile.
            if (loc == null || !locAuto(app)) return;
            Cities.City n = Cities.nearest(loc.getLatitude(), loc.getLongitude());
            String lbl = n != null ? (n.name + ", " + n.province) : "Lokasi HP";
            if (n != null) Store.p(app).edit().putString("locCity", n.name).apply();
            saveLocation(app, loc.getLatitude(), loc.getLongitude(), lbl);
            // Reschedules unconditionally, even if saveLocation already did so because the
            // position moved.
            scheduleAll(app);
        };
        try {
            // Uses the network provider when enabled, otherwise GPS.
            String prov = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            // The callback runs on the main thread: through the main executor on API 30+, and on
            // the main looper below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                lm.getCurrentLocation(prov, null, app.getMainExecutor(), done::accept);
            else {
                lm.requestSingleUpdate(prov, new LocationListener() {
                    public void onLocationChanged(Location l) { done.accept(l); }
                    public void onStatusChanged(String p, int s, Bundle b) {}
                    public void onProviderDisabled(String p) {}
                    public void onProviderEnabled(String p) {}
                }, Looper.getMainLooper());
            }
        } catch (Exception ignored) {}
    }

    // Simpan koordinat + label; set ulang alarm bila lokasi berubah lebih dari 0.02°.
    // Kembalian = true bila koordinat baru-saja berubah sejauh itu.
    public static boolean saveLocation(Context c, double lat, double lng, String label) {
        // Tolak nilai rusak sebelum simpan (NaN/infinite/diluar rentang)
        if (Double.isNaN(lat) || Double.isInfinite(lat) || lat < -90 || lat > 90) return false;
        // Invalid coordinates are rejected before anything is written or rescheduled.
        if (Double.isNaN(lng) || Double.isInfinite(lng) || lng < -180 || lng > 180) return false;
        // Hitung delta terhadap koordinat LAMA (sebelum ditimpa)
        boolean moved = Math.abs(lat - lat(c)) > 0.02 || Math.abs(lng - lng(c)) > 0.02;
        // simpan koordinat dengan pembulatan 3 desimal (~110 m)
        double qLat = Math.round(lat * 1000) / 1000.0, qLng = Math.round(lng * 1000) / 1000.0;
        // tulis hanya bila koordinat terbulatkan atau label berubah
        if (!Store.p(c).contains("locLabel") || !("" + qLat).equals(Store.p(c).getString("lat", "")) || !("" + qLng).equals(Store.p(c).getString("lng", ""))
                || !label.equals(locLabel(c))) {
            // Values are rounded to 3 decimals and stored as strings, e.g. -6.20912 becomes
            // "-6.209", which is also the form compared above.
            Store.p(c).edit().putString("lat", "" + qLat).putString("lng", "" + qLng).putString("locLabel", label).apply();
        }
        // Movement is measured against the previously stored rounded values; 0.02° of latitude is
        // roughly 2.2 km.
        if (moved) scheduleAll(c);
        return moved;
    }
}
