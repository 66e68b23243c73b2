/*
 * Holds a fixed, in-memory catalogue of cities with their province, coordinates and whole-hour UTC
 * offset, plus two static lookups over that one shared array. `nearest` scans every entry and
 * keeps the one with the smallest great-circle distance, which `haversineKm` computes in
 * kilometres. `search` scans the same array in declaration order for a case-insensitive substring
 * match on name or province. When the query is empty, `search` stops after the first 40 entries.
 * Neither lookup keeps state between calls; both read `ALL` directly, so the array's order decides
 * tie-breaks and the empty-query shortlist.
 */
package id.talnofen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Katalog kota statis offline.
 *
 * Format: name, province, lat, lng, tz (offset UTC dalam jam: 7, 8, atau 9)
 */
public class Cities {
    /**
     * The private constructor blocks instantiation, because every member here is static and is
     * reached through the class name.
     */
    private Cities() {}

    /**
     * A City is a plain record whose public fields are not final. A change made through any
     * reference is therefore seen by every later `nearest` and `search` call, since both read
     * these same objects out of `ALL`.
     */
    public static class City {
        /**
         * `search` matches a query against both of these fields, and `toString` joins them with a
         * comma.
         */
        public String name, province;
        /**
         * Coordinates are decimal degrees. Latitude is negative south of the equator, as in -5.147
         * for Makassar. Every longitude in the catalogue is positive, meaning east.
         */
        public double lat, lng;
        /**
         * This is a whole-hour offset from UTC; the catalogue uses only 7, 8 and 9. Nothing in
         * this class reads it, so it is carried only for callers.
         */
        public int tz;
        /**
         * The constructor stores its arguments exactly as given. It does no range or null checks,
         * so a bad latitude or a null name would surface only later, in `haversineKm` or `search`.
         */
        public City(String n, String p, double lat, double lng, int tz) {
            this.name = n; this.province = p; this.lat = lat; this.lng = lng; this.tz = tz;
        }
        /**
         * The name and province are joined with a comma, so the first entry prints as "Makassar,
         * Sulawesi Selatan".
         */
        @Override public String toString() { return name + ", " + province; }
    }

    /**
     * Array order matters to both lookups. In `nearest`, an earlier entry wins an exact distance
     * tie. An empty `search` query returns the first 40 entries in this order: the 24 Sulawesi
     * Selatan cities, then 16 from Sumatera ending at Padang. Reordering or inserting entries near
     * the top changes that default shortlist.
     */
    public static final City[] ALL = new City[]{
        // Sulawesi Selatan (tz 8)
        new City("Makassar", "Sulawesi Selatan", -5.147, 119.432, 8),
        new City("Gowa (Sungguminasa)", "Sulawesi Selatan", -5.200, 119.450, 8),
        new City("Maros", "Sulawesi Selatan", -5.003, 119.574, 8),
        new City("Takalar", "Sulawesi Selatan", -5.417, 119.425, 8),
        new City("Jeneponto", "Sulawesi Selatan", -5.654, 119.727, 8),
        new City("Bantaeng", "Sulawesi Selatan", -5.544, 119.967, 8),
        new City("Bulukumba", "Sulawesi Selatan", -5.552, 120.194, 8),
        new City("Sinjai", "Sulawesi Selatan", -5.137, 120.252, 8),
        new City("Bone (Watampone)", "Sulawesi Selatan", -4.536, 120.326, 8),
        new City("Soppeng (Watansoppeng)", "Sulawesi Selatan", -4.350, 119.883, 8),
        new City("Wajo (Sengkang)", "Sulawesi Selatan", -4.117, 120.033, 8),
        new City("Sidrap (Pangkajene Sidenreng)", "Sulawesi Selatan", -3.917, 119.800, 8),
        new City("Pinrang", "Sulawesi Selatan", -3.790, 119.653, 8),
        new City("Parepare", "Sulawesi Selatan", -4.017, 119.633, 8),
        new City("Enrekang", "Sulawesi Selatan", -3.564, 119.768, 8),
        new City("Tana Toraja (Makale)", "Sulawesi Selatan", -3.067, 119.850, 8),
        new City("Toraja Utara (Rantepao)", "Sulawesi Selatan", -2.972, 119.897, 8),
        new City("Luwu (Belopa)", "Sulawesi Selatan", -3.383, 120.383, 8),
        new City("Palopo", "Sulawesi Selatan", -2.992, 120.197, 8),
        new City("Luwu Utara (Masamba)", "Sulawesi Selatan", -2.550, 120.317, 8),
        new City("Luwu Timur (Malili)", "Sulawesi Selatan", -2.633, 121.100, 8),
        new City("Barru", "Sulawesi Selatan", -4.433, 119.617, 8),
        new City("Pangkep (Pangkajene)", "Sulawesi Selatan", -4.833, 119.567, 8),
        new City("Selayar (Benteng)", "Sulawesi Selatan", -6.117, 120.467, 8),

        // Sumatera (tz 7)
        new City("Banda Aceh", "Aceh", 5.548, 95.323, 7),
        new City("Lhokseumawe", "Aceh", 5.181, 97.150, 7),
        new City("Langsa", "Aceh", 4.468, 97.967, 7),
        new City("Meulaboh", "Aceh", 4.144, 96.127, 7),
        new City("Takengon", "Aceh", 4.633, 96.850, 7),
        new City("Subulussalam", "Aceh", 2.650, 98.000, 7),
        new City("Medan", "Sumatera Utara", 3.595, 98.672, 7),
        new City("Binjai", "Sumatera Utara", 3.600, 98.485, 7),
        new City("Pematang Siantar", "Sumatera Utara", 2.967, 99.067, 7),
        new City("Tebing Tinggi", "Sumatera Utara", 3.328, 99.162, 7),
        new City("Sibolga", "Sumatera Utara", 1.742, 98.784, 7),
        new City("Padang Sidempuan", "Sumatera Utara", 1.378, 99.273, 7),
        new City("Kisaran", "Sumatera Utara", 2.983, 99.617, 7),
        new City("Rantau Prapat", "Sumatera Utara", 2.100, 99.833, 7),
        new City("Gunung Sitoli", "Sumatera Utara", 1.283, 97.617, 7),
        new City("Padang", "Sumatera Barat", -0.950, 100.353, 7),
        new City("Bukittinggi", "Sumatera Barat", -0.309, 100.369, 7),
        new City("Payakumbuh", "Sumatera Barat", -0.227, 100.632, 7),
        new City("Solok", "Sumatera Barat", -0.790, 100.656, 7),
        new City("Pariaman", "Sumatera Barat", -0.627, 100.120, 7),
        new City("Sawahlunto", "Sumatera Barat", -0.682, 100.778, 7),
        new City("Pekanbaru", "Riau", 0.507, 101.447, 7),
        new City("Dumai", "Riau", 1.667, 101.448, 7),
        new City("Bengkalis", "Riau", 1.473, 102.117, 7),
        new City("Rengat", "Riau", -0.323, 102.547, 7),
        new City("Bangkinang", "Riau", 0.333, 101.017, 7),
        new City("Tanjung Pinang", "Kepulauan Riau", 0.917, 104.450, 7),
        new City("Batam", "Kepulauan Riau", 1.130, 104.052, 7),
        new City("Tanjung Balai Karimun", "Kepulauan Riau", 1.000, 103.433, 7),
        new City("Jambi", "Jambi", -1.610, 103.613, 7),
        new City("Sungai Penuh", "Jambi", -2.067, 101.394, 7),
        new City("Muara Bungo", "Jambi", -1.483, 102.117, 7),
        new City("Kuala Tungkal", "Jambi", -0.817, 103.167, 7),
        new City("Bengkulu", "Bengkulu", -3.792, 102.260, 7),
        new City("Curup", "Bengkulu", -3.467, 102.517, 7),
        new City("Manna", "Bengkulu", -4.483, 102.917, 7),
        new City("Palembang", "Sumatera Selatan", -2.990, 104.757, 7),
        new City("Lubuk Linggau", "Sumatera Selatan", -3.300, 102.864, 7),
        new City("Prabumulih", "Sumatera Selatan", -3.433, 104.233, 7),
        new City("Pagar Alam", "Sumatera Selatan", -4.017, 103.250, 7),
        new City("Baturaja", "Sumatera Selatan", -4.133, 104.167, 7),
        new City("Sekayu", "Sumatera Selatan", -2.883, 103.850, 7),
        new City("Pangkal Pinang", "Kepulauan Bangka Belitung", -2.129, 106.113, 7),
        new City("Sungailiat", "Kepulauan Bangka Belitung", -1.859, 106.117, 7),
        new City("Tanjung Pandan", "Kepulauan Bangka Belitung", -2.740, 107.636, 7),
        new City("Bandar Lampung", "Lampung", -5.450, 105.267, 7),
        new City("Metro", "Lampung", -5.113, 105.307, 7),
        new City("Kotabumi", "Lampung", -4.817, 104.883, 7),
        new City("Liwa", "Lampung", -5.033, 104.059, 7),
        new City("Kalianda", "Lampung", -5.733, 105.583, 7),

        // Jawa — DKI Jakarta, Banten, Jawa Barat, Jawa Tengah, DIY, Jawa Timur (tz 7)
        new City("Jakarta", "DKI Jakarta", -6.209, 106.846, 7),
        new City("Serang", "Banten", -6.120, 106.150, 7),
        new City("Tangerang", "Banten", -6.178, 106.631, 7),
        new City("Tangerang Selatan", "Banten", -6.288, 106.718, 7),
        new City("Cilegon", "Banten", -6.017, 106.005, 7),
        new City("Pandeglang", "Banten", -6.308, 106.106, 7),
        new City("Rangkasbitung", "Banten", -6.358, 106.252, 7),
        new City("Bandung", "Jawa Barat", -6.917, 107.619, 7),
        new City("Bogor", "Jawa Barat", -6.597, 106.799, 7),
        new City("Depok", "Jawa Barat", -6.402, 106.794, 7),
        new City("Bekasi", "Jawa Barat", -6.238, 106.975, 7),
        new City("Sukabumi", "Jawa Barat", -6.921, 106.927, 7),
        new City("Cianjur", "Jawa Barat", -6.817, 107.142, 7),
        new City("Garut", "Jawa Barat", -7.216, 107.908, 7),
        new City("Tasikmalaya", "Jawa Barat", -7.327, 108.220, 7),
        new City("Cirebon", "Jawa Barat", -6.706, 108.557, 7),
        new City("Purwakarta", "Jawa Barat", -6.557, 107.443, 7),
        new City("Karawang", "Jawa Barat", -6.302, 107.298, 7),
        new City("Cimahi", "Jawa Barat", -6.872, 107.542, 7),
        new City("Subang", "Jawa Barat", -6.571, 107.758, 7),
        new City("Indramayu", "Jawa Barat", -6.327, 108.324, 7),
        new City("Majalengka", "Jawa Barat", -6.836, 108.227, 7),
        new City("Kuningan", "Jawa Barat", -6.976, 108.483, 7),
        new City("Sumedang", "Jawa Barat", -6.858, 107.920, 7),
        new City("Ciamis", "Jawa Barat", -7.333, 108.353, 7),
        new City("Banjar", "Jawa Barat", -7.370, 108.537, 7),
        new City("Pelabuhan Ratu", "Jawa Barat", -6.990, 106.550, 7),
        new City("Semarang", "Jawa Tengah", -6.966, 110.420, 7),
        new City("Surakarta (Solo)", "Jawa Tengah", -7.575, 110.824, 7),
        new City("Magelang", "Jawa Tengah", -7.470, 110.217, 7),
        new City("Pekalongan", "Jawa Tengah", -6.889, 109.675, 7),
        new City("Tegal", "Jawa Tengah", -6.867, 109.138, 7),
        new City("Purwokerto", "Jawa Tengah", -7.433, 109.234, 7),
        new City("Cilacap", "Jawa Tengah", -7.727, 109.018, 7),
        new City("Kudus", "Jawa Tengah", -6.805, 110.841, 7),
        new City("Jepara", "Jawa Tengah", -6.594, 110.668, 7),
        new City("Pati", "Jawa Tengah", -6.756, 111.038, 7),
        new City("Demak", "Jawa Tengah", -6.894, 110.639, 7),
        new City("Salatiga", "Jawa Tengah", -7.330, 110.508, 7),
        new City("Klaten", "Jawa Tengah", -7.706, 110.606, 7),
        new City("Wonosobo", "Jawa Tengah", -7.363, 109.901, 7),
        new City("Kebumen", "Jawa Tengah", -7.669, 109.651, 7),
        new City("Brebes", "Jawa Tengah", -6.872, 109.039, 7),
        new City("Pemalang", "Jawa Tengah", -6.892, 109.380, 7),
        new City("Boyolali", "Jawa Tengah", -7.533, 110.596, 7),
        new City("Sragen", "Jawa Tengah", -7.428, 111.020, 7),
        new City("Blora", "Jawa Tengah", -6.969, 111.416, 7),
        new City("Rembang", "Jawa Tengah", -6.708, 111.343, 7),
        new City("Yogyakarta", "DI Yogyakarta", -7.796, 110.369, 7),
        new City("Bantul", "DI Yogyakarta", -7.888, 110.328, 7),
        new City("Sleman", "DI Yogyakarta", -7.716, 110.355, 7),
        new City("Wates", "DI Yogyakarta", -7.858, 110.162, 7),
        new City("Wonosari", "DI Yogyakarta", -7.968, 110.604, 7),
        new City("Surabaya", "Jawa Timur", -7.250, 112.750, 7),
        new City("Malang", "Jawa Timur", -7.983, 112.621, 7),
        new City("Kediri", "Jawa Timur", -7.816, 112.011, 7),
        new City("Madiun", "Jawa Timur", -7.629, 111.524, 7),
        new City("Blitar", "Jawa Timur", -8.095, 112.168, 7),
        new City("Mojokerto", "Jawa Timur", -7.472, 112.434, 7),
        new City("Pasuruan", "Jawa Timur", -7.646, 112.908, 7),
        new City("Probolinggo", "Jawa Timur", -7.754, 113.215, 7),
        new City("Jember", "Jawa Timur", -8.173, 113.701, 7),
        new City("Banyuwangi", "Jawa Timur", -8.219, 114.369, 7),
        new City("Sidoarjo", "Jawa Timur", -7.447, 112.718, 7),
        new City("Gresik", "Jawa Timur", -7.156, 112.655, 7),
        new City("Lamongan", "Jawa Timur", -7.117, 112.416, 7),
        new City("Tuban", "Jawa Timur", -6.897, 112.065, 7),
        new City("Bojonegoro", "Jawa Timur", -7.150, 111.881, 7),
        new City("Ngawi", "Jawa Timur", -7.403, 111.445, 7),
        new City("Ponorogo", "Jawa Timur", -7.867, 111.462, 7),
        new City("Tulungagung", "Jawa Timur", -8.066, 111.903, 7),
        new City("Lumajang", "Jawa Timur", -8.133, 113.224, 7),
        new City("Bondowoso", "Jawa Timur", -7.914, 113.821, 7),
        new City("Situbondo", "Jawa Timur", -7.707, 114.010, 7),
        new City("Bangkalan", "Jawa Timur", -7.035, 112.738, 7),
        new City("Pamekasan", "Jawa Timur", -7.158, 113.479, 7),
        new City("Sumenep", "Jawa Timur", -7.009, 113.868, 7),
        new City("Batu", "Jawa Timur", -7.871, 112.526, 7),

        // Bali / NTB / NTT (tz 8)
        new City("Denpasar", "Bali", -8.670, 115.212, 8),
        new City("Singaraja", "Bali", -8.112, 115.088, 8),
        new City("Gianyar", "Bali", -8.544, 115.325, 8),
        new City("Tabanan", "Bali", -8.541, 115.125, 8),
        new City("Semarapura (Klungkung)", "Bali", -8.535, 115.404, 8),
        new City("Negara", "Bali", -8.357, 114.618, 8),
        new City("Amlapura", "Bali", -8.448, 115.613, 8),
        new City("Bangli", "Bali", -8.460, 115.354, 8),
        new City("Mataram", "Nusa Tenggara Barat", -8.584, 116.116, 8),
        new City("Bima", "Nusa Tenggara Barat", -8.461, 118.726, 8),
        new City("Sumbawa Besar", "Nusa Tenggara Barat", -8.496, 117.420, 8),
        new City("Dompu", "Nusa Tenggara Barat", -8.535, 118.459, 8),
        new City("Praya", "Nusa Tenggara Barat", -8.703, 116.269, 8),
        new City("Selong", "Nusa Tenggara Barat", -8.652, 116.533, 8),
        new City("Kupang", "Nusa Tenggara Timur", -10.177, 123.607, 8),
        new City("Maumere", "Nusa Tenggara Timur", -8.622, 122.213, 8),
        new City("Ende", "Nusa Tenggara Timur", -8.843, 121.660, 8),
        new City("Ruteng", "Nusa Tenggara Timur", -8.613, 120.468, 8),
        new City("Labuan Bajo", "Nusa Tenggara Timur", -8.496, 119.888, 8),
        new City("Waingapu", "Nusa Tenggara Timur", -9.656, 120.264, 8),
        new City("Atambua", "Nusa Tenggara Timur", -9.104, 124.892, 8),
        new City("Bajawa", "Nusa Tenggara Timur", -8.791, 120.962, 8),
        new City("Larantuka", "Nusa Tenggara Timur", -8.341, 122.982, 8),

        // Kalimantan (tz 7 Barat/Tengah, 8 Selatan/Timur/Utara)
        new City("Pontianak", "Kalimantan Barat", -0.026, 109.342, 7),
        new City("Singkawang", "Kalimantan Barat", 0.906, 108.985, 7),
        new City("Sintang", "Kalimantan Barat", 0.075, 111.493, 7),
        new City("Ketapang", "Kalimantan Barat", -1.851, 109.973, 7),
        new City("Sambas", "Kalimantan Barat", 1.359, 109.308, 7),
        new City("Mempawah", "Kalimantan Barat", 0.367, 108.967, 7),
        new City("Putussibau", "Kalimantan Barat", 0.850, 112.933, 7),
        new City("Palangka Raya", "Kalimantan Tengah", -2.213, 113.920, 7),
        new City("Sampit", "Kalimantan Tengah", -2.533, 112.950, 7),
        new City("Pangkalan Bun", "Kalimantan Tengah", -2.683, 111.628, 7),
        new City("Kuala Kapuas", "Kalimantan Tengah", -3.012, 114.391, 7),
        new City("Muara Teweh", "Kalimantan Tengah", -0.951, 114.896, 7),
        new City("Buntok", "Kalimantan Tengah", -1.717, 114.850, 7),
        new City("Banjarbaru", "Kalimantan Selatan", -3.442, 114.830, 8),
        new City("Banjarmasin", "Kalimantan Selatan", -3.320, 114.591, 8),
        new City("Martapura", "Kalimantan Selatan", -3.409, 114.850, 8),
        new City("Kandangan", "Kalimantan Selatan", -2.783, 115.262, 8),
        new City("Barabai", "Kalimantan Selatan", -2.582, 115.383, 8),
        new City("Amuntai", "Kalimantan Selatan", -2.417, 115.251, 8),
        new City("Tanjung", "Kalimantan Selatan", -2.167, 115.384, 8),
        new City("Batulicin", "Kalimantan Selatan", -3.450, 115.992, 8),
        new City("Kotabaru", "Kalimantan Selatan", -3.238, 116.166, 8),
        new City("Pelaihari", "Kalimantan Selatan", -3.796, 114.772, 8),
        new City("Marabahan", "Kalimantan Selatan", -2.982, 114.771, 8),
        new City("Samarinda", "Kalimantan Timur", -0.502, 117.154, 8),
        new City("Balikpapan", "Kalimantan Timur", -1.237, 116.852, 8),
        new City("Bontang", "Kalimantan Timur", 0.133, 117.500, 8),
        new City("Tenggarong", "Kalimantan Timur", -0.441, 116.982, 8),
        new City("Sangatta", "Kalimantan Timur", 0.533, 117.551, 8),
        new City("Tanah Grogot", "Kalimantan Timur", -1.904, 116.192, 8),
        new City("Penajam", "Kalimantan Timur", -1.243, 116.730, 8),
        new City("Nusantara (IKN)", "Kalimantan Timur", -0.973, 116.708, 8),
        new City("Tanjung Selor", "Kalimantan Utara", 2.837, 117.367, 8),
        new City("Tarakan", "Kalimantan Utara", 3.326, 117.577, 8),
        new City("Nunukan", "Kalimantan Utara", 4.134, 117.652, 8),
        new City("Malinau", "Kalimantan Utara", 3.584, 116.634, 8),

        // Sulawesi lain (tz 8)
        new City("Manado", "Sulawesi Utara", 1.474, 124.842, 8),
        new City("Bitung", "Sulawesi Utara", 1.440, 125.185, 8),
        new City("Tomohon", "Sulawesi Utara", 1.324, 124.824, 8),
        new City("Kotamobagu", "Sulawesi Utara", 0.733, 124.314, 8),
        new City("Tondano", "Sulawesi Utara", 1.304, 124.912, 8),
        new City("Tahuna", "Sulawesi Utara", 3.613, 125.498, 8),
        new City("Gorontalo", "Gorontalo", 0.543, 123.060, 8),
        new City("Limboto", "Gorontalo", 0.634, 122.987, 8),
        new City("Tilamuta", "Gorontalo", 0.507, 122.340, 8),
        new City("Palu", "Sulawesi Tengah", -0.901, 119.870, 8),
        new City("Luwuk", "Sulawesi Tengah", -0.948, 122.792, 8),
        new City("Poso", "Sulawesi Tengah", -1.396, 120.752, 8),
        new City("Tolitoli", "Sulawesi Tengah", 1.043, 120.818, 8),
        new City("Donggala", "Sulawesi Tengah", -0.683, 119.750, 8),
        new City("Ampana", "Sulawesi Tengah", -0.867, 121.580, 8),
        new City("Parigi", "Sulawesi Tengah", -0.800, 120.179, 8),
        new City("Mamuju", "Sulawesi Barat", -2.678, 118.891, 8),
        new City("Majene", "Sulawesi Barat", -3.538, 118.971, 8),
        new City("Polewali", "Sulawesi Barat", -3.422, 119.333, 8),
        new City("Mamasa", "Sulawesi Barat", -2.943, 119.380, 8),
        new City("Kendari", "Sulawesi Tenggara", -3.972, 122.515, 8),
        new City("Baubau", "Sulawesi Tenggara", -5.466, 122.604, 8),
        new City("Raha", "Sulawesi Tenggara", -4.829, 122.723, 8),
        new City("Kolaka", "Sulawesi Tenggara", -4.054, 121.617, 8),
        new City("Unaaha", "Sulawesi Tenggara", -3.736, 122.079, 8),
        new City("Wangi-Wangi", "Sulawesi Tenggara", -5.320, 123.537, 8),

        // Maluku (tz 9)
        new City("Ambon", "Maluku", -3.697, 128.182, 9),
        new City("Tual", "Maluku", -5.641, 132.749, 9),
        new City("Masohi", "Maluku", -3.301, 129.011, 9),
        new City("Namlea", "Maluku", -3.262, 127.092, 9),
        new City("Saumlaki", "Maluku", -7.977, 131.303, 9),
        new City("Dobo", "Maluku", -5.759, 134.214, 9),
        new City("Sofifi", "Maluku Utara", 0.733, 127.567, 9),
        new City("Ternate", "Maluku Utara", 0.789, 127.386, 9),
        new City("Tidore", "Maluku Utara", 0.683, 127.448, 9),
        new City("Tobelo", "Maluku Utara", 1.725, 128.007, 9),
        new City("Labuha", "Maluku Utara", -0.630, 127.450, 9),
        new City("Sanana", "Maluku Utara", -2.050, 125.981, 9),

        // Papua (tz 9)
        new City("Sorong", "Papua Barat Daya", -0.876, 131.264, 9),
        new City("Waisai (Raja Ampat)", "Papua Barat Daya", -0.425, 130.817, 9),
        new City("Manokwari", "Papua Barat", -0.861, 134.063, 9),
        new City("Fakfak", "Papua Barat", -2.925, 132.304, 9),
        new City("Bintuni", "Papua Barat", -2.117, 133.517, 9),
        new City("Kaimana", "Papua Barat", -3.659, 133.761, 9),
        new City("Jayapura", "Papua", -2.550, 140.700, 9),
        new City("Sentani", "Papua", -2.581, 140.516, 9),
        new City("Biak", "Papua", -1.183, 136.092, 9),
        new City("Serui", "Papua", -1.884, 136.242, 9),
        new City("Wamena", "Papua Pegunungan", -4.097, 138.952, 9),
        new City("Oksibil", "Papua Pegunungan", -4.906, 140.629, 9),
        new City("Nabire", "Papua Tengah", -3.369, 135.497, 9),
        new City("Timika", "Papua Tengah", -4.546, 136.887, 9),
        new City("Enarotali", "Papua Tengah", -3.921, 136.377, 9),
        new City("Merauke", "Papua Selatan", -8.493, 140.402, 9),
        new City("Tanah Merah", "Papua Selatan", -6.096, 140.304, 9)
    };

    /** Cari kota terdekat dari koordinat GPS, tanpa batas jarak. */
    public static City nearest(double lat, double lng) {
        // `best` stays null only if no distance ever beats the starting value. That happens when
        // `ALL` is empty or when `lat` or `lng` is NaN, because every comparison with NaN is
        // false.
        City best = null;
        // Starting at the largest double lets the first finite distance always replace it, so no
        // special case is needed for the first city.
        double bestDist = Double.MAX_VALUE;
        // The scan is linear over all entries on every call, with no spatial index. The cost grows
        // with the catalogue size.
        for (City c : ALL) {
            // Distances are compared only against each other, so the kilometre unit never changes
            // which city wins. For example, (-5.15, 119.43) is about 0.4 km from Makassar and
            // about 6 km from Gowa.
            double d = haversineKm(lat, lng, c.lat, c.lng);
            // The comparison is strict, so if two cities are equally distant, the one declared
            // earlier in `ALL` is kept. Because there is no distance cap, a point far outside the
            // catalogue still gets the closest listed city.
            if (d < bestDist) { bestDist = d; best = c; }
        }
        // The result is the single closest entry; the distance itself is not returned.
        return best;
    }

    /**
     * This is the haversine great-circle distance on a sphere, taking degrees and returning
     * kilometres. For example, two points one degree of latitude apart on the same meridian come
     * out at about 111.19 km.
     */
    private static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        // 6371 is the mean Earth radius in kilometres. It fixes the unit of the result and scales
        // all distances equally.
        double R = 6371;
        // Differences are converted from degrees to radians before any trigonometry, because
        // `Math.sin` expects radians.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // `a` is the squared half-chord between the points, and it lies in [0, 1] mathematically.
        // In the one-degree example, dLat is 0.017453 rad, which gives an `a` of about 7.615e-5
        // and a `sqrt(a)` of about 0.0087265.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2)
                 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                 * Math.sin(dLng/2) * Math.sin(dLng/2);
        // Clamping `sqrt(a)` to 1 keeps `asin` inside its domain when rounding pushes the value
        // just past 1 for nearly opposite points; `asin` of a value above 1 would return NaN.
        // Continuing the example, asin(0.0087265) is about 0.0087266, and multiplying by 2 × 6371
        // gives 111.19 km.
        return R * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Search shortlist untuk autocomplete (nama atau provinsi mengandung query, case-insensitive).
     * Query kosong mengembalikan 40 kota pertama.
     */
    public static List<City> search(String q) {
        // A fresh list is built on each call, so the caller may modify it without affecting `ALL`
        // or other callers. The City objects inside are shared, not copied.
        List<City> out = new ArrayList<>();
        // A null query is treated like an empty one, and trimming makes an all-space query empty
        // too. `Locale.ROOT` keeps lowercasing independent of the device locale, so " MAKA "
        // becomes "maka" everywhere.
        String qq = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        for (City c : ALL) {
            // Matching is a plain substring test anywhere in the name or the province. "solo"
            // finds "Surakarta (Solo)" through the text in parentheses, and "jawa" finds every
            // city whose province contains "Jawa". An empty query short-circuits here, so every
            // entry is accepted until the cap below stops the loop.
            if (qq.isEmpty() || c.name.toLowerCase(Locale.ROOT).contains(qq)
                    || c.province.toLowerCase(Locale.ROOT).contains(qq)) {
                // Matches are appended in `ALL` order, so results follow the catalogue grouping
                // rather than any relevance ranking.
                out.add(c);
            }
            // The cap applies only to an empty query and is checked after each add, so exactly 40
            // entries come back, ending at Padang. A non-empty query is never capped and returns
            // every match, even one as broad as "a".
            if (qq.isEmpty() && out.size() >= 40) break;
        }
        // When nothing matches, the result is an empty list rather than null.
        return out;
    }
}
