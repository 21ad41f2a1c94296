// Stand-in for the afinal ORM (served by no registry): a small working replacement on Android's
// SQLiteDatabase with only the members the app calls. One table per class, made from its fields
// on first use; the @Id field is the key.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FinalDb {

    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final SQLiteDatabase db;
    private final Set<Class<?>> created = new HashSet<>();

    private FinalDb(SQLiteDatabase db) {
        this.db = db;
    }

    public static FinalDb create(Context context, String dbName) {
        return new FinalDb(open(context, dbName));
    }

    /**
     * The isDebug argument is ignored here, while afinal logs each SQL statement it runs when it
     * is true; and on a version change with a null listener this stub keeps the old tables, where
     * afinal drops every table.
     */
    public static FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion,
                                 DbUpdateListener listener) {
        SQLiteDatabase sdb = open(context, dbName);
        int old = sdb.getVersion();
        if (old != dbVersion) {
            if (old != 0 && listener != null) listener.onUpgrade(sdb, old, dbVersion);
            sdb.setVersion(dbVersion);
        }
        return new FinalDb(sdb);
    }

    private static SQLiteDatabase open(Context context, String dbName) {
        if (dbName.startsWith("/")) return SQLiteDatabase.openOrCreateDatabase(dbName, null);
        return context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
    }

    public void save(Object entity) {
        db.insertOrThrow(table(entity.getClass()), null, values(entity));
    }

    public void update(Object entity) {
        Field id = idField(entity.getClass());
        db.update(table(entity.getClass()), values(entity), column(id) + "=?",
                new String[]{String.valueOf(get(id, entity))});
    }

    public void delete(Object entity) {
        Field id = idField(entity.getClass());
        db.delete(table(entity.getClass()), column(id) + "=?", new String[]{String.valueOf(get(id, entity))});
    }

    public void deleteAll(Class<?> clazz) {
        db.delete(table(clazz), null, null);
    }

    public <T> T findById(Object id, Class<T> clazz) {
        List<T> found = query(clazz, column(idField(clazz)) + "=?", new String[]{String.valueOf(id)}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return query(clazz, null, null, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        return query(clazz, strWhere, null, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
        return query(clazz, strWhere, null, orderBy);
    }

    private <T> List<T> query(Class<T> clazz, String where, String[] args, String orderBy) {
        List<T> list = new ArrayList<>();
        try (Cursor c = db.query(table(clazz), null, where, args, null, null, orderBy)) {
            while (c.moveToNext()) {
                T entity = clazz.getDeclaredConstructor().newInstance();
                for (Field f : fields(clazz)) {
                    int i = c.getColumnIndex(column(f));
                    if (i < 0 || c.isNull(i)) continue;
                    Class<?> t = f.getType();
                    Object v;
                    if (t == String.class) v = c.getString(i);
                    else if (t == int.class || t == Integer.class) v = c.getInt(i);
                    else if (t == long.class || t == Long.class) v = c.getLong(i);
                    else if (t == boolean.class || t == Boolean.class) v = c.getInt(i) != 0;
                    else if (t == double.class || t == Double.class) v = c.getDouble(i);
                    else if (t == float.class || t == Float.class) v = c.getFloat(i);
                    else if (t == Date.class) v = new Date(c.getLong(i));
                    else continue;
                    f.set(entity, v);
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    private synchronized String table(Class<?> clazz) {
        String name = tableName(clazz);
        if (created.add(clazz)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
            Field id = idField(clazz);
            for (Field f : fields(clazz)) {
                sql.append(column(f)).append(' ').append(sqlType(f.getType()));
                // No AUTOINCREMENT is added here, unlike afinal, which adds it for an int or
                // Integer key.
                if (f.equals(id)) sql.append(" PRIMARY KEY");
                sql.append(',');
            }
            sql.setCharAt(sql.length() - 1, ')');
            db.execSQL(sql.toString());
        }
        return name;
    }

    private static String tableName(Class<?> clazz) {
        Table t = clazz.getAnnotation(Table.class);
        return t != null ? t.name() : clazz.getSimpleName();
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        return "INTEGER";
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Field f : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic()) continue;
            Class<?> t = f.getType();
            if (!(t.isPrimitive() || t == String.class || t == Date.class || Number.class.isAssignableFrom(t)
                    || t == Boolean.class)) continue;
            f.setAccessible(true);
            list.add(f);
        }
        return list;
    }

    private static Field idField(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(Id.class)) return f;
        }
        throw new IllegalArgumentException(clazz.getName() + " has no @Id field");
    }

    private static String column(Field f) {
        Id id = f.getAnnotation(Id.class);
        return id != null && !id.column().isEmpty() ? id.column() : f.getName();
    }

    private static Object get(Field f, Object entity) {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private ContentValues values(Object entity) {
        ContentValues cv = new ContentValues();
        for (Field f : fields(entity.getClass())) {
            Object v = get(f, entity);
            String col = column(f);
            if (v == null) cv.putNull(col);
            else if (v instanceof Boolean) cv.put(col, (Boolean) v ? 1 : 0);
            else if (v instanceof Date) cv.put(col, ((Date) v).getTime());
            else if (v instanceof Integer) cv.put(col, (Integer) v);
            else if (v instanceof Long) cv.put(col, (Long) v);
            else if (v instanceof Double) cv.put(col, (Double) v);
            else if (v instanceof Float) cv.put(col, (Float) v);
            else cv.put(col, v.toString());
        }
        return cv;
    }
}
