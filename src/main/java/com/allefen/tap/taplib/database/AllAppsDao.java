/*
 * Keeps a SQLite table, allAppsInfo, with one row per app package holding its label and its
 * installed and selected flags stored as 1 or 0. The writes from saveApp and removeApp are posted
 * to TaskRunner as background jobs, while upsertApp and getAppPackages run on the calling thread.
 * The shared instance opens its DatabaseHelper with the Context held in SettingsStore, so that
 * Context must be bound before the first getInstance call.
 */
package com.allefen.tap.taplib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.allefen.tap.taplib.model.AppModel;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class AllAppsDao {

    private static final String logTag = AllAppsDao.class.getName();

    private final DatabaseHelper dbHelper;

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static AllAppsDao instance = null;

    private AllAppsDao(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public static AllAppsDao getInstance() {
        if (instance == null) {
            instance = new AllAppsDao(new DatabaseHelper(SettingsStore.get(PreferenceKeys.CONTEXT)));
        }
        return instance;
    }

    /**
     * Null apps and apps with an empty package name are ignored, because the package is the row
     * key; the write runs later on TaskRunner, so a read made right after this call may not see it
     * yet.
     */
    public void saveApp(final AppModel app) {
        if (app != null && !TextUtils.isEmpty(app.getApplicationPackageName())) {
            TaskRunner.getInstance().post("AllAppsDetails", new Runnable() {
                @Override
                public void run() {
                    upsertApp(app);
                }
            });
        }
    }

    /**
     * Looks up an existing row by package and updates it in place, otherwise inserts one, so
     * repeated saves of the same package keep a single row. Runs on the caller's thread.
     */
    public void upsertApp(AppModel app) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM allAppsInfo WHERE appPackage = ?", new String[]{app.getApplicationPackageName()});

        ContentValues values = new ContentValues();
        values.put("appName", app.getLabel());
        values.put("appPackage", app.getApplicationPackageName());
        values.put("isAppInstalled", app.isAppInstalled() ? 1 : 0);
        values.put("isAppSelected", app.isSelected() ? 1 : 0);

            if (cursor != null && cursor.getCount() > 0) {
                int row = db.update("allAppsInfo", values, "appPackage = ?", new String[]{app.getApplicationPackageName()});
                Logger2.info(logTag, "**deviceAdded Row effected " + row);
            } else {
                db.insert("allAppsInfo", null, values);
            }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns every stored package in cursor order; an empty table gives an empty list, not null.
     */
    public List<String> getAppPackages() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM allAppsInfo", null);
        List<String> connectedDevices = readPackages(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return connectedDevices;
    }

    private List<String> readPackages(Cursor cursor) {
        List<String> list = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String appPackage = cursor.getString(cursor.getColumnIndex("appPackage"));
                list.add(appPackage);
            } while (cursor.moveToNext());
        }
        return list;
    }

    /**
     * Null or empty names are skipped; the delete is queued on TaskRunner like the saves.
     */
    public void removeApp(final String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            TaskRunner.getInstance().post("DeleteAppDetails", new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL("DELETE FROM allAppsInfo WHERE appPackage = ?", new String[]{packageName});
                    Logger2.info(logTag, "**AppRemoved " + packageName);
                }
            });
        }
    }
}
