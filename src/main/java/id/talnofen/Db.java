/*
 * Stores the app's line-oriented records in SQLite, one table per preference key, while callers
 * keep reading and writing the same "|"-separated text lines. Every row passes through parseRow,
 * which splits a line into typed columns, and formatRow, which rebuilds the text, so a stored row
 * reads back as the line it came from. Each public operation takes LOCK. All of them except
 * replaceAll first run the one-time copy from preferences. Multi-step writes run inside a single
 * transaction. A line that cannot be parsed is kept whole in the raw column.
 */
package id.talnofen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

// Penyimpanan baris data di SQLite. Setiap kunci SharedPreferences punya satu jadual;
// baris dibaca dan ditulis dalam bentuk teks yang dipisah "|" seperti di Store.
//   blob(ctx,key)        - semua baris digabung dengan "\n" (kosong kalau tiada)
//   writeLines(ctx,k,l)  - ganti seluruh isi jadual
//   appendLine(ctx,k,l)  - tambah satu baris di akhir
//   clearTables(ctx,k…)  - kosongkan jadual yang disebut
//   replaceAll(ctx,map)  - ganti semua jadual dalam satu transaksi
//
// Migrasi: pada pemakaian pertama, data lama dari SharedPreferences disalin ke SQLite
// dan ditandai dengan k='migrated' di jadual meta.
class Db {

    /**
     * Created lazily on the first database access from the application context, then reused.
     */
    private static Helper helper;
    /**
     * Every public operation synchronizes on this object, so migration, reads and table rewrites
     * from different threads run one after another.
     */
    static final Object LOCK = new Object();

    // Kunci preferensi yang datanya disimpan di jadual.
    static final String[] KEYS = {"routines_v2", "events", "history", "prayer_history", "notes"};

    static String tableOf(String key) {
        // Only this key is renamed. Every other key in KEYS is used directly as the table name, so
        // those keys must be valid SQL identifiers.
        return key.equals("routines_v2") ? "routines" : key; // "routines_v2" disimpan di jadual "routines"
    }

    // Kolom tiap jadual (kolom ord INTEGER PRIMARY KEY ditambahkan di depan).
    static String[] colsOf(String table) {
        // This order sets three things: the column order after ord, the index order used by
        // parseRow and formatRow, and the binding order in insertLines. The last entry must stay
        // raw, because both methods treat the final index as the raw column.
        switch (table) {
            case "routines":
                return new String[]{"id", "title", "descr", "type", "hour", "minute",
                        "photo", "strict", "days", "sound", "repeat_min", "repeat_max", "extra", "raw"};
            case "events":
                return new String[]{"id", "title", "date", "hour", "minute", "notes",
                        "remind_before", "repeat", "extra", "raw"};
            case "history":
                return new String[]{"date", "rid", "millis", "photo", "note", "title", "status",
                        "extra", "raw"};
            case "prayer_history":
                return new String[]{"date", "rid", "millis", "status", "extra", "raw"};
            case "notes":
                return new String[]{"id", "title", "body", "pin", "millis", "link", "extra", "raw"};
            default:
                throw new IllegalArgumentException(table);
        }
    }

    /**
     * Used only when tables are created in Helper.onCreate, to pick each column's declared SQL
     * type; any column not listed here becomes TEXT.
     */
    static boolean intCol(String table, String column) {
        switch (column) {
            case "hour": case "minute": case "photo": case "strict": case "days": case "sound":
            case "repeat_min": case "repeat_max": case "remind_before": case "repeat":
            case "pin":
                return true;
            case "millis":
                return table.equals("notes"); // di jadual lain millis disimpan sebagai TEXT
            default:
                return false;
        }
    }

    // Mengurai satu baris teks ke nilai kolom. Baris yang tidak bisa diurai
    // disimpan utuh di kolom terakhir (raw).
    static Object[] parseRow(String table, String line) {
        // b has one slot per column, so any slot left unset stays null and is written as SQL NULL.
        String[] c = colsOf(table);
        Object[] b = new Object[c.length];
        // The limit -1 keeps trailing empty fields, so "x|" yields two fields rather than one.
        String[] fields = line.split("\\|", -1);
        try {
            switch (table) {
                case "routines": {
                    // Fields 4 to 11 are optional. With the six-field line "a|b|c|d|7|30", hour
                    // and minute become 7 and 30 and the other six numeric columns stay null. A
                    // non-numeric value makes Integer.valueOf throw, which sends the whole line to
                    // raw.
                    if (fields.length < 6) throw new Exception();
                    b[0] = fields[0]; b[1] = fields[1]; b[2] = fields[2]; b[3] = fields[3];
                    for (int k = 4; k < 12; k++)
                        b[k] = fields.length > k ? Integer.valueOf(fields[k]) : null;
                    // Everything from field 12 onward goes into extra with its separators, so
                    // formatRow can put those fields back unchanged.
                    if (fields.length > 12) b[12] = Db.joinFrom(fields, 12);
                    return b;
                }
                case "events": {
                    if (fields.length < 8) throw new Exception();
                    String[] ymd = fields[2].split("-");
                    if (ymd.length != 3) throw new Exception();
                    int year = Integer.parseInt(ymd[0]);
                    int month = Integer.parseInt(ymd[1]);
                    int day = Integer.parseInt(ymd[2]);
                    // The line falls back to raw if the date is not three numeric parts, if the
                    // month is outside 1..12, or if the day is past Store.daysInMonth for that
                    // year and month.
                    if (month < 1 || month > 12 || day < 1 || day > Store.daysInMonth(year, month))
                        throw new Exception();
                    b[0] = fields[0]; b[1] = fields[1]; b[2] = fields[2];
                    b[3] = Integer.valueOf(fields[3]); b[4] = Integer.valueOf(fields[4]);
                    b[5] = fields[5]; b[6] = Integer.valueOf(fields[6]); b[7] = Integer.valueOf(fields[7]);
                    if (fields.length > 8) b[8] = Db.joinFrom(fields, 8);
                    return b;
                }
                case "history":
                    if (fields.length < 3) throw new Exception();
                    // Only three fields are required; any missing field up to index 6 stays null.
                    for (int k = 0; k < 7; k++) b[k] = fields.length > k ? fields[k] : null;
                    if (fields.length > 7) b[7] = Db.joinFrom(fields, 7);
                    return b;
                case "prayer_history":
                    if (fields.length < 4) throw new Exception();
                    for (int k = 0; k < 4; k++) b[k] = fields[k];
                    if (fields.length > 4) b[4] = Db.joinFrom(fields, 4);
                    return b;
                case "notes": { // medan 1, 2 dan 5 tersimpan terkode; disimpan di jadual dalam bentuk biasa
                    if (fields.length < 6) throw new Exception();
                    b[0] = fields[0];
                    b[1] = Store.dec(fields[1]); b[2] = Store.dec(fields[2]);
                    // Any pin value other than "1", including an empty field, is stored as 0 and
                    // reads back as "0".
                    b[3] = fields[3].equals("1") ? 1 : 0;
                    b[4] = Long.valueOf(fields[4]); b[5] = Store.dec(fields[5]);
                    if (fields.length > 6) b[6] = Db.joinFrom(fields, 6);
                    return b;
                }
            }
        } catch (Exception ignored) { /* baris rusak → disimpan utuh di raw */ }
        // Reached for an unparsable line and for any table name without a case. Slots filled
        // before the failure stay set, but formatRow ignores them because a non-null raw wins.
        b[c.length - 1] = line;
        return b;
    }

    /**
     * Joins p[from..] back with "|". For prayer_history "d|r|m|s|x|y" with from 4, it returns
     * "x|y". from must be a valid index of p.
     */
    static String joinFrom(String[] p, int from) {
        StringBuilder b = new StringBuilder(p[from]);
        for (int k = from + 1; k < p.length; k++) b.append('|').append(p[k]);
        return b.toString();
    }

    // Kebalikan parseRow: kalau raw terisi, raw dikembalikan apa adanya;
    // kalau tidak, kolom digabung dengan "|" dan kolom kosong di ujung dipotong.
    static String formatRow(String table, Object[] b) {
        // A non-null raw means the row was stored unparsed, so its text is returned as the whole
        // line.
        Object raw = b[b.length - 1];
        if (raw != null) return raw.toString();
        // last starts at the column before raw and moves left past trailing nulls. The
        // six-field routines example therefore comes back as "a|b|c|d|7|30", with no empty fields
        // appended. Index 0 is always written.
        int last = b.length - 2;
        while (last > 0 && b[last] == null) last--;
        StringBuilder s = new StringBuilder();
        for (int k = 0; k <= last; k++) {
            if (k > 0) s.append('|');
            Object o = b[k];
            // A null in the middle still gets its separator, so an empty field keeps its position.
            if (o == null) continue;
            String t = o.toString();
            // parseRow stores fields 1, 2 and 5 of notes decoded, so they go back through
            // Store.enc here.
            if (table.equals("notes") && (k == 1 || k == 2 || k == 5))
                t = Store.enc(t); // dikodekan kembali seperti bentuk di Store
            s.append(t);
        }
        return s.toString();
    }

    // null atau "" → daftar kosong; selain itu dipecah per "\n".
    static List<String> linesOf(String blob) {
        List<String> out = new ArrayList<>();
        // split with -1 keeps a trailing empty string, so "a\n" gives two lines, and the empty one
        // is stored as its own row.
        if (blob == null || blob.isEmpty()) return out;
        out.addAll(Arrays.asList(blob.split("\n", -1)));
        return out;
    }

    private static SQLiteDatabase db(Context c) {
        // getWritableDatabase opens the file and runs Helper.onCreate on first use.
        if (helper == null) helper = new Helper(c.getApplicationContext());
        return helper.getWritableDatabase();
    }

    private static void ensureMigrated(Context c) {
        SQLiteDatabase dbh = db(c);
        // Once the meta marker exists, this check costs one query and nothing is copied.
        try (Cursor cr = dbh.rawQuery("SELECT v FROM meta WHERE k='migrated'", null)) {
            if (cr.moveToFirst()) return; // sudah dimigrasi
        }
        dbh.beginTransaction();
        try {
            // Checked again inside the transaction so the copied rows and the marker commit
            // together. If any insert throws, endTransaction rolls back and the next call retries
            // the whole copy.
            try (Cursor cr = dbh.rawQuery("SELECT v FROM meta WHERE k='migrated'", null)) {
                if (cr.moveToFirst()) { dbh.setTransactionSuccessful(); return; }
            }
            for (String key : KEYS) {
                String tb = tableOf(key);
                // Reads each key's current preference string, empty when absent; linesOf turns an
                // empty string into no rows.
                String val = Store.p(c).getString(key, "");
                insertLines(dbh, tb, linesOf(val));
            }
            ContentValues cv = new ContentValues();
            cv.put("k", "migrated"); cv.put("v", "1");
            dbh.insertOrThrow("meta", null, cv);
            dbh.setTransactionSuccessful();
        } finally {
            dbh.endTransaction();
        }
    }

    /**
     * Starts ord at 0, which suits a table that has just been emptied or created.
     */
    private static void insertLines(SQLiteDatabase dbh, String tb, List<String> lines) {
        insertLines(dbh, tb, lines, 0);
    }

    // Memasukkan baris dengan ord berurutan mulai dari firstOrd.
    private static void insertLines(SQLiteDatabase dbh, String table, List<String> lines, int firstOrd) {
        String[] c = colsOf(table);
        // Builds "INSERT INTO t(ord,c1,...) VALUES (?,?,...)" with one placeholder for ord plus
        // one per column. Table and column names come only from tableOf and colsOf.
        StringBuilder s = new StringBuilder("INSERT INTO ").append(table).append("(ord");
        for (String col : c) s.append(',').append(col);
        s.append(") VALUES (?");
        for (int k = 0; k < c.length; k++) s.append(",?");
        s.append(')');
        try (SQLiteStatement st = dbh.compileStatement(s.toString())) {
            for (int i = 0; i < lines.size(); i++) {
                Object[] b = parseRow(table, lines.get(i));
                st.clearBindings();
                // ord fixes each line's position: reads order by it, and consecutive values keep
                // the list order of lines.
                st.bindLong(1, firstOrd + i);
                for (int k = 0; k < c.length; k++) {
                    Object o = b[k];
                    // Parameter 1 is ord, so column k binds at k + 2. Integer and Long values bind
                    // as integers; everything else binds as text.
                    if (o == null) st.bindNull(k + 2);
                    else if (o instanceof Number) st.bindLong(k + 2, ((Number) o).longValue());
                    else st.bindString(k + 2, o.toString());
                }
                st.executeInsert();
            }
        }
    }

    // Dipanggil dengan LOCK sudah dipegang.
    private static List<String> readLinesLocked(Context c, String key) {
        // Runs migration first, so the first read sees the data copied from preferences.
        ensureMigrated(c);
        String tb = tableOf(key);
        String[] columns = colsOf(tb);
        List<String> out = new ArrayList<>();
        SQLiteDatabase dbh = db(c);
        // Only the named columns are selected, so cursor index k matches colsOf index k. Ordering
        // by ord returns lines in insertion order.
        try (Cursor cr = dbh.query(tb, columns, null, null, null, null, "ord")) {
            while (cr.moveToNext()) {
                Object[] b = new Object[columns.length];
                for (int k = 0; k < columns.length; k++) {
                    if (cr.isNull(k)) b[k] = null;
                    else if (cr.getType(k) == Cursor.FIELD_TYPE_INTEGER) b[k] = cr.getLong(k);
                    else b[k] = cr.getString(k);
                }
                out.add(formatRow(tb, b));
            }
        }
        return out;
    }

    static String blob(Context c, String key) {
        synchronized (LOCK) {
            List<String> lines = readLinesLocked(c, key);
            // An empty table yields "", which linesOf turns back into an empty list.
            return String.join("\n", lines);
        }
    }

    // Mengganti seluruh isi jadual dalam satu transaksi.
    static void writeLines(Context c, String key, List<String> lines) {
        synchronized (LOCK) {
            ensureMigrated(c);
            SQLiteDatabase dbh = db(c);
            dbh.beginTransaction();
            try {
                // The delete and the reinsert share one transaction, so a failure leaves the
                // previous rows in place.
                dbh.delete(tableOf(key), null, null);
                insertLines(dbh, tableOf(key), lines);
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
    }

    // Menambah satu baris dengan ord = MAX(ord) + 1.
    static void appendLine(Context c, String key, String line) {
        synchronized (LOCK) {
            ensureMigrated(c);
            SQLiteDatabase dbh = db(c);
            String tb = tableOf(key);
            dbh.beginTransaction();
            try {
                int firstOrd = 0;
                // COALESCE gives 0 for an empty table; with ords 0 to 4 present, the new line gets
                // 5.
                try (Cursor cr = dbh.rawQuery("SELECT COALESCE(MAX(ord),-1)+1 FROM " + tb, null)) {
                    if (cr.moveToFirst()) firstOrd = cr.getInt(0);
                }
                insertLines(dbh, tb, Arrays.asList(line), firstOrd);
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
    }

    static void clearTables(Context c, String... keys) {
        synchronized (LOCK) {
            ensureMigrated(c);
            SQLiteDatabase dbh = db(c);
            dbh.beginTransaction();
            try {
                // All listed tables are cleared in one transaction, so either all of them are
                // emptied or none is.
                for (String key : keys) dbh.delete(tableOf(key), null, null);
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
    }

    // Mengganti semua jadual sekaligus dan menandai data sudah dimigrasi.
    static void replaceAll(Context c, Map<String, String> byKey) {
        // No migration runs here. The marker written below stops any later migration from copying
        // old preferences over this data.
        synchronized (LOCK) {
            SQLiteDatabase dbh = db(c);
            dbh.beginTransaction();
            try {
                for (String key : KEYS) {
                    dbh.delete(tableOf(key), null, null);
                    // A key missing from byKey gives null, which linesOf turns into no rows, so
                    // that table ends up empty.
                    insertLines(dbh, tableOf(key), linesOf(byKey.get(key)));
                }
                ContentValues cv = new ContentValues();
                cv.put("k", "migrated"); cv.put("v", "1");
                // CONFLICT_REPLACE lets this run whether or not the marker already exists, unlike
                // insertOrThrow in migration.
                dbh.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        /**
         * Version 1 with an empty onUpgrade, so the schema is only ever built by onCreate.
         */
        Helper(Context c) { super(c, "talnofen.db", null, 1); }

        @Override public void onCreate(SQLiteDatabase dbh) {
            // meta holds key/value markers; k as primary key keeps one row per marker.
            dbh.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY,v TEXT)");
            for (String key : KEYS) {
                String tb = tableOf(key);
                StringBuilder s = new StringBuilder("CREATE TABLE ").append(tb)
                        .append("(ord INTEGER PRIMARY KEY");
                for (String col : colsOf(tb))
                    s.append(',').append(col).append(' ').append(intCol(tb, col) ? "INTEGER" : "TEXT");
                dbh.execSQL(s.append(')').toString());
            }
        }

        @Override public void onUpgrade(SQLiteDatabase d, int o, int n) { }

        @Override public void onOpen(SQLiteDatabase dbh) {
            // Set on every open; FULL makes SQLite sync to storage at each commit.
            dbh.execSQL("PRAGMA synchronous=FULL");
        }
    }
}
