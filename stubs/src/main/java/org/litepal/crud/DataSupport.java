// Stand-in for LitePal's org.litepal.crud.DataSupport (LitePal is not served by Maven Central):
// the base of the app's entities, with only the members the app calls. Each instance is one row
// of its class's table (see LitePalSchema); the work is done by SQLite through
// android.database.sqlite, with values always passed as parameters.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSupport {

    /** Row id; 0 while the object has no row. */
    long baseObjId;

    protected long getBaseObjId() {
        return baseObjId;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /**
     * Inserts the object, or updates its row when it has one. Associated entities that are saved
     * get their reference to this row set. Returns false when the row can't be written (e.g. a
     * unique column clash).
     */
    public synchronized boolean save() {
        SQLiteDatabase db = LitePalSchema.db();
        String table = LitePalSchema.tableName(getClass());
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> e : LitePalSchema.columns(getClass()).entrySet()) {
            LitePalSchema.put(values, e.getKey(), e.getValue(), this);
        }
        db.beginTransaction();
        try {
            if (isSaved()) {
                if (db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) < 1) {
                    return false;
                }
            } else {
                long id = db.insert(table, null, values);
                if (id == -1) {
                    return false;
                }
                baseObjId = id;
            }
            for (Field f : LitePalSchema.associations(getClass())) {
                DataSupport other = (DataSupport) f.get(this);
                if (other != null && other.isSaved()) {
                    ContentValues ref = new ContentValues();
                    ref.put(LitePalSchema.foreignKey(getClass()), baseObjId);
                    db.update(LitePalSchema.tableName(f.getType()), ref, "id = ?",
                            new String[]{String.valueOf(other.baseObjId)});
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the object's row; returns the number of rows deleted. */
    public synchronized int delete() {
        if (!isSaved()) {
            return 0;
        }
        int rows = LitePalSchema.db().delete(LitePalSchema.tableName(getClass()), "id = ?",
                new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    /**
     * Writes the fields of this object that differ from a new instance's defaults to every row
     * matching the conditions (a where clause, then its arguments). Returns the rows changed.
     */
    public synchronized int updateAll(String... conditions) {
        Object defaults = LitePalSchema.newInstance(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> e : LitePalSchema.columns(getClass()).entrySet()) {
                Object value = e.getValue().get(this);
                Object def = e.getValue().get(defaults);
                if (value == null ? def != null : !value.equals(def)) {
                    LitePalSchema.put(values, e.getKey(), e.getValue(), this);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (values.size() == 0) {
            return 0;
        }
        return LitePalSchema.db().update(LitePalSchema.tableName(getClass()), values,
                LitePalSchema.where(conditions), LitePalSchema.args(conditions));
    }

    public static ClusterQuery where(String... conditions) {
        ClusterQuery query = new ClusterQuery();
        query.conditions = conditions;
        return query;
    }

    public static ClusterQuery select(String... columns) {
        ClusterQuery query = new ClusterQuery();
        query.columns = columns;
        return query;
    }

    public static <T> T find(Class<T> modelClass, long id) {
        return find(modelClass, id, false);
    }

    public static <T> T find(Class<T> modelClass, long id, boolean isEager) {
        List<T> list = query(modelClass, null, new String[]{"id = ?", String.valueOf(id)}, null, "1", isEager);
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> List<T> findAll(Class<T> modelClass, boolean isEager) {
        return query(modelClass, null, null, "id", null, isEager);
    }

    public static int count(Class<?> modelClass) {
        return count(modelClass, null);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return LitePalSchema.db().delete(LitePalSchema.tableName(modelClass),
                LitePalSchema.where(conditions), LitePalSchema.args(conditions));
    }

    /** Runs a query: the SQL first, then its arguments. The caller closes the cursor. */
    public static Cursor findBySQL(String... sql) {
        if (sql == null || sql.length == 0) {
            return null;
        }
        return LitePalSchema.db().rawQuery(sql[0], LitePalSchema.args(sql));
    }

    static int count(Class<?> modelClass, String[] conditions) {
        String where = LitePalSchema.where(conditions);
        Cursor cursor = LitePalSchema.db().rawQuery("select count(1) from " + LitePalSchema.tableName(modelClass)
                + (where == null ? "" : " where " + where), LitePalSchema.args(conditions));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    static <T> List<T> query(Class<T> modelClass, String[] columns, String[] conditions, String order,
                             String limit, boolean isEager) {
        String[] selected = null;
        if (columns != null && columns.length > 0) {
            // the id is always read, so the results can be saved or deleted
            selected = new String[columns.length + 1];
            selected[0] = "id";
            System.arraycopy(columns, 0, selected, 1, columns.length);
        }
        List<T> result = new ArrayList<>();
        Cursor cursor = LitePalSchema.db().query(LitePalSchema.tableName(modelClass), selected,
                LitePalSchema.where(conditions), LitePalSchema.args(conditions), null, null, order, limit);
        try {
            while (cursor.moveToNext()) {
                result.add(LitePalSchema.read(modelClass, cursor));
            }
        } finally {
            cursor.close();
        }
        if (isEager) {
            for (T item : result) {
                LitePalSchema.loadAssociations(item);
            }
        }
        return result;
    }
}
