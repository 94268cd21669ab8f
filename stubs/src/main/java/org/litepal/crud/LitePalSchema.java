// Part of the stand-in for LitePal (not served by Maven Central): reads assets/litepal.xml
// (dbname, version, the mapped classes), opens the SQLite database through
// android.database.sqlite and maps entity fields to tables and columns. Table and column names
// are the lower-cased class and field names; every table has an "id" primary key; a field whose
// type is another mapped entity is an association whose key lives in that entity's table as
// "<ownerclass>_id".
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.LitePalApplication;
import org.litepal.annotation.Column;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class LitePalSchema {

    private static SQLiteOpenHelper helper;
    /** The context the helper was opened with; a new application (a new test) opens its own. */
    private static Context helperContext;
    private static final List<Class<?>> mapped = new ArrayList<>();
    private static final Map<Class<?>, Map<String, Field>> columnCache = new HashMap<>();
    private static final Map<Class<?>, List<Field>> associationCache = new HashMap<>();

    private LitePalSchema() {
    }

    static synchronized SQLiteDatabase db() {
        if (helper == null || helperContext != LitePalApplication.getContext()) {
            Context context = LitePalApplication.getContext();
            helperContext = context;
            mapped.clear();
            String dbName = "litepal";
            int version = 1;
            try (InputStream in = context.getAssets().open("litepal.xml")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // Only dbname, version and mapping tags are read here. LitePal itself also honours
                // cases (name case) and storage, which this stub ignores: names are always
                // lower-cased and the database sits in the app's default location.
                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                    if (e != XmlPullParser.START_TAG) continue;
                    String name = parser.getName();
                    if ("dbname".equals(name)) {
                        dbName = parser.getAttributeValue(null, "value");
                    } else if ("version".equals(name)) {
                        version = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                    } else if ("mapping".equals(name)) {
                        mapped.add(Class.forName(parser.getAttributeValue(null, "class").trim()));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("LitePal: cannot read assets/litepal.xml", e);
            }
            if (!dbName.endsWith(".db")) dbName = dbName + ".db";
            helper = new SQLiteOpenHelper(context, dbName, null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    ensureTables(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    ensureTables(db);
                }

                @Override
                public void onOpen(SQLiteDatabase db) {
                    ensureTables(db);
                }
            };
        }
        return helper.getWritableDatabase();
    }

    /** Creates missing tables and adds missing columns (the schema follows the entity classes). */
    private static void ensureTables(SQLiteDatabase db) {
        Map<String, LinkedHashMap<String, String>> tables = new LinkedHashMap<>();
        for (Class<?> c : mapped) {
            LinkedHashMap<String, String> cols = new LinkedHashMap<>();
            for (Map.Entry<String, Field> e : columns(c).entrySet()) {
                Field f = e.getValue();
                // LitePal's @Column also applies nullable, defaultValue and ignore; this stub
                // reads only unique.
                Column column = f.getAnnotation(Column.class);
                String type = sqlType(f.getType());
                if (column != null && column.unique()) type += " unique";
                cols.put(e.getKey(), type);
            }
            tables.put(tableName(c), cols);
        }
        for (Class<?> c : mapped) {
            for (Field f : associations(c)) {
                LinkedHashMap<String, String> cols = tables.get(tableName(f.getType()));
                if (cols != null) cols.put(foreignKey(c), "integer");
            }
        }
        for (Map.Entry<String, LinkedHashMap<String, String>> t : tables.entrySet()) {
            Set<String> existing = new HashSet<>();
            Cursor info = db.rawQuery("pragma table_info(" + t.getKey() + ")", null);
            try {
                while (info.moveToNext()) existing.add(info.getString(1).toLowerCase(Locale.ROOT));
            } finally {
                info.close();
            }
            if (existing.isEmpty()) {
                StringBuilder sql = new StringBuilder("create table " + t.getKey()
                        + " (id integer primary key autoincrement");
                for (Map.Entry<String, String> col : t.getValue().entrySet()) {
                    sql.append(", ").append(col.getKey()).append(' ').append(col.getValue());
                }
                db.execSQL(sql.append(')').toString());
            } else {
                // This only creates tables and adds columns, and nothing is ever dropped. LitePal,
                // on a version upgrade, also removes tables that are no longer mapped and columns
                // that were removed from a class.
                for (Map.Entry<String, String> col : t.getValue().entrySet()) {
                    if (!existing.contains(col.getKey())) {
                        // SQLite can't add a UNIQUE column to an existing table
                        db.execSQL("alter table " + t.getKey() + " add column " + col.getKey() + " "
                                + col.getValue().replace(" unique", ""));
                    }
                }
            }
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "text";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "real";
        if (t == byte[].class) return "blob";
        return "integer";
    }

    /**
     * LitePal also stores java.util.Date fields and List fields (one-to-many associations and
     * generic collections). This stub skips both, so such fields are neither written nor read.
     */
    static boolean isColumnType(Class<?> t) {
        return t.isPrimitive() || t == String.class || t == Integer.class || t == Long.class
                || t == Short.class || t == Boolean.class || t == Float.class || t == Double.class
                || t == byte[].class;
    }

    static String tableName(Class<?> c) {
        return c.getSimpleName().toLowerCase(Locale.ROOT);
    }

    static String foreignKey(Class<?> owner) {
        return tableName(owner) + "_id";
    }

    /** Column name (lower case) to field, in declaration order, super classes first. */
    static synchronized Map<String, Field> columns(Class<?> c) {
        Map<String, Field> cols = columnCache.get(c);
        if (cols == null) {
            cols = new LinkedHashMap<>();
            List<Field> assoc = new ArrayList<>();
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> k = c; k != null && k != DataSupport.class && k != Object.class; k = k.getSuperclass()) {
                chain.add(0, k);
            }
            for (Class<?> k : chain) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    if (DataSupport.class.isAssignableFrom(f.getType())) {
                        assoc.add(f);
                    } else if (isColumnType(f.getType())) {
                        String name = f.getName().toLowerCase(Locale.ROOT);
                        if (!"id".equals(name)) cols.put(name, f);
                    }
                }
            }
            columnCache.put(c, cols);
            associationCache.put(c, assoc);
        }
        return cols;
    }

    static synchronized List<Field> associations(Class<?> c) {
        columns(c);
        return associationCache.get(c);
    }

    static <T> T newInstance(Class<T> c) {
        try {
            Constructor<T> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("LitePal: " + c.getName() + " needs a no-argument constructor", e);
        }
    }

    static void put(ContentValues values, String column, Field f, Object target) {
        try {
            Object v = f.get(target);
            if (v == null) values.putNull(column);
            else if (v instanceof String) values.put(column, (String) v);
            else if (v instanceof Long) values.put(column, (Long) v);
            else if (v instanceof Integer) values.put(column, (Integer) v);
            else if (v instanceof Short) values.put(column, (Short) v);
            else if (v instanceof Boolean) values.put(column, ((Boolean) v) ? 1 : 0);
            else if (v instanceof Float) values.put(column, (Float) v);
            else if (v instanceof Double) values.put(column, (Double) v);
            else if (v instanceof Character) values.put(column, String.valueOf(v));
            else if (v instanceof byte[]) values.put(column, (byte[]) v);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Fills the fields of a new instance from the current cursor row (only the selected columns). */
    static <T> T read(Class<T> c, Cursor cursor) {
        T obj = newInstance(c);
        Map<String, Field> cols = columns(c);
        try {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String name = cursor.getColumnName(i).toLowerCase(Locale.ROOT);
                if ("id".equals(name)) {
                    ((DataSupport) obj).baseObjId = cursor.getLong(i);
                    continue;
                }
                Field f = cols.get(name);
                if (f == null || cursor.isNull(i)) continue;
                Class<?> t = f.getType();
                if (t == String.class) f.set(obj, cursor.getString(i));
                else if (t == long.class || t == Long.class) f.set(obj, cursor.getLong(i));
                else if (t == int.class || t == Integer.class) f.set(obj, cursor.getInt(i));
                else if (t == short.class || t == Short.class) f.set(obj, cursor.getShort(i));
                else if (t == boolean.class || t == Boolean.class) f.set(obj, cursor.getInt(i) != 0);
                else if (t == float.class || t == Float.class) f.set(obj, cursor.getFloat(i));
                else if (t == double.class || t == Double.class) f.set(obj, cursor.getDouble(i));
                else if (t == char.class || t == Character.class) {
                    String s = cursor.getString(i);
                    if (s != null && s.length() > 0) f.set(obj, s.charAt(0));
                } else if (t == byte[].class) f.set(obj, cursor.getBlob(i));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return obj;
    }

    /** Loads each association of obj: the first row of the associated table that refers to it. */
    static void loadAssociations(Object obj) {
        DataSupport owner = (DataSupport) obj;
        for (Field f : associations(obj.getClass())) {
            Cursor cursor = db().query(tableName(f.getType()), null, foreignKey(obj.getClass()) + " = ?",
                    new String[]{String.valueOf(owner.baseObjId)}, null, null, "id", "1");
            try {
                if (cursor.moveToFirst()) f.set(obj, read(f.getType(), cursor));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } finally {
                cursor.close();
            }
        }
    }

    static String[] args(String[] conditions) {
        if (conditions == null || conditions.length < 2) return null;
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }

    static String where(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }
}
