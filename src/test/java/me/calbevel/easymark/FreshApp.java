/*
 * Resets static state that an earlier test's application left behind. closeDatabase closes and
 * drops the cached SQLiteOpenHelper held by LitePalSchema, empties its mapped list, and then
 * empties TagHelper's tag list, all through reflection.
 */
package me.calbevel.easymark;

import java.lang.reflect.Field;
import java.util.List;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * Robolectric keeps static fields between the tests of one class, and the LitePal stand-in keeps
 * its open database there (TagHelper its loaded tags): closing it after a test lets the next test's application open a fresh
 * database in its own data folder.
 */
public final class FreshApp {
    private FreshApp() {
    }

    public static void closeDatabase() throws Exception {
        Class<?> schema = Class.forName("org.litepal.crud.LitePalSchema");
        Field helper = schema.getDeclaredField("helper");
        helper.setAccessible(true);
        SQLiteOpenHelper h = (SQLiteOpenHelper) helper.get(null);
        // helper is null when no database was opened; the field is still reset below.
        if (h != null) h.close();
        // Clearing the field keeps the next application from reusing the closed helper.
        helper.set(null, null);
        Field mapped = schema.getDeclaredField("mapped");
        mapped.setAccessible(true);
        ((List<?>) mapped.get(null)).clear();
        clearTags();
    }

    /** Tags loaded by an earlier test's application: a fresh start has none in memory. */
    public static void clearTags() throws Exception {
        Field tags = me.calbevel.easymark.about.TagHelper.class.getDeclaredField("tags");
        // The list is cleared in place rather than replaced, so holders of the same list see it
        // empty.
        tags.setAccessible(true);
        ((List<?>) tags.get(null)).clear();
    }
}
