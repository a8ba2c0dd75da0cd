/*
 * Keeps one shared handle to a preloaded IR code database and runs every database step on a
 * background task through TaskRunner, reporting each outcome through a ResultCallback.
 * createIrDatabase copies the bundled "irdb.sqlite" asset into the app's database path.
 * openDatabase builds the PreloadedIrDatabase handle, and closeDatabase releases it. The four
 * query methods only hand their arguments to that handle, so they return a result only once an
 * earlier openDatabase task has finished; otherwise they report failure with "ir db is null". The
 * handle and the started flag are static, so every instance sees the same state.
 */
package com.allefen.live;

import android.content.Context;

import com.allefen.ir.model.IrCodeset;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

public class IrDatabaseManager {

    /**
     * Serves as the log tag and as the first argument to each TaskRunner.runInBackground call.
     */
    protected final static String tag = IrDatabaseManager.class.getName();

    private static IrDatabaseManager instance = null;
    /**
     * Set by the openDatabase task and cleared by the closeDatabase task; each query task checks
     * it for null before delegating.
     */
    private static PreloadedIrDatabase database = null;
    /**
     * Guards openDatabase against a second open. It becomes true only inside the background task,
     * after the database object is built, and closeDatabase resets it.
     */
    private static boolean started = false;

    /**
     * Lazily creates the instance. closeDatabase clears it, so the next call builds a new one, but
     * the static database and started fields stay shared across instances.
     */
    public static IrDatabaseManager getInstance() {
        if (instance == null) {
            instance = new IrDatabaseManager();
        }
        return instance;
    }

    public void createIrDatabase(final Context context, final TaskRunner.ResultCallback callback) {

        TaskRunner.runInBackground(tag, "create the ir database", new Runnable() {
            @Override
            public void run() {
                // The target is the path Android reserves for a database file named "irdb.sqlite"
                // in this app, and the asset copied into it has the same name.
                String DB_PATH = new StringBuilder(context.getDatabasePath("irdb.sqlite").getPath()).toString();
                installDatabase(context, DB_PATH, "irdb.sqlite", callback);
            }
        });
    }

    /**
     * Delegates to copyDatabaseFile, which reports success or failure to the callback itself; this
     * catch only adds a failure report and a log entry for an IOException.
     */
    public void installDatabase(Context context, String path, String filename, TaskRunner.ResultCallback callback) {
        try {
            copyDatabaseFile(context, path, filename, callback);
        } catch (IOException ioe) {
            if (callback != null) {
                callback.execute(false, null, "Unable to create ir db:" + filename);
            }
            Logger2.error(tag, "Unable to create database");
        }
    }

    private void copyDatabaseFile(Context context, String path, String filename, TaskRunner.ResultCallback callback) throws IOException {
        try {
            // The source is the packaged asset with the given name, and the destination file at
            // path is created or overwritten.
            InputStream mInput = context.getAssets().open(filename);
            OutputStream mOutput = new FileOutputStream(path);
            byte[] mBuffer = new byte[1024];
            int mLength;
            // Copies in chunks of up to 1024 bytes and stops when read returns -1 at the end of
            // the stream. For example, a 2500-byte asset takes reads of 1024, 1024 and 452.
            while ((mLength = mInput.read(mBuffer)) > 0) {
                mOutput.write(mBuffer, 0, mLength);
            }
            mOutput.flush();
            mOutput.close();
            mInput.close();

            // Success is reported only after every byte has been written, flushed and both streams
            // closed.
            if (callback != null) {
                callback.execute(true, null, "ir db copied.");
            }

        } catch (Exception e) {
            Logger2.error(tag, "Unable to copy database:" + e.getMessage());
            if (callback != null) {
                callback.execute(false, null, "unable to copy ir db.");
            }
        }
    }

    public void openDatabase(final Context context, final TaskRunner.ResultCallback callback) {

        // A second call made after a finished open gets false with "already started" and does not
        // replace the existing handle.
        if (started) {
            if (callback != null) {
                callback.execute(false, null, "already started");
            }
        } else {
            TaskRunner.runInBackground(tag, "open ir database", new Runnable() {
                @Override
                public void run() {
                    database = new PreloadedIrDatabase(context);
                    started = true;
                    if (callback != null) {
                        callback.execute(true, null, "ir db started");
                    }
                }
            });
        }
    }

    /**
     * Resets instance and started at once, while the handle itself is closed and set to null later
     * on the background task.
     */
    public void closeDatabase() {
        if (database != null) {
            TaskRunner.runInBackground(tag, "close the database", new Runnable() {
                @Override
                public void run() {
                    database.close();
                    database = null;
                }
            });
        }
        instance = null;
        started = false;
    }

    /**
     * Each query method follows the same pattern: on a background task it passes the callback to
     * the database handle, or reports false when no handle is open.
     */
    public void getUesIdsForFunction(final String functionName, final int deviceType, final int brandId, final TaskRunner.ResultCallback<List<IrCodeset>> callback) {
        TaskRunner.runInBackground(tag, "get ues ids for function from local ir db", new Runnable() {
            @Override
            public void run() {
                if (database != null) {
                    database.getUESIdsForFunction(functionName, deviceType, brandId, callback);
                } else {
                    if (callback != null) {
                        callback.execute(false, null, "ir db is null");
                    }
                }
            }
        });
    }

    public void getUesIdsForCodeset(final int codesetId, final TaskRunner.ResultCallback<List<IrCodeset>> callback) {
        TaskRunner.runInBackground(tag, "get ues ids for function from local ir db", new Runnable() {
            @Override
            public void run() {
                if (database != null) {
                    database.getUesIdsForCodeset(codesetId, callback);
                } else {
                    if (callback != null) {
                        callback.execute(false, null, "ir db is null");
                    }
                }
            }
        });
    }

    /**
     * Returns the codesets stored for one brand of one device type, through the handle's
     * getCodesetForBrands.
     */
    public void getCodesetsByBrand(final int deviceType, final int brandId, final TaskRunner.ResultCallback<List<IrCodeset>> callback) {
        TaskRunner.runInBackground(tag, "get codesets by brand id from local ir db", new Runnable() {
            @Override
            public void run() {
                if (database != null) {
                    database.getCodesetForBrands(deviceType, brandId, callback);
                } else {
                    if (callback != null) {
                        callback.execute(false, null, "ir db is null");
                    }
                }
            }
        });
    }

    /**
     * The callback receives a set of brand ids for the given device type.
     */
    public void getPreloadedBrandIds(final int deviceType, final TaskRunner.ResultCallback<Set<Integer>> callback) {
        TaskRunner.runInBackground(tag, "get preloaded brand ids from local ir db", new Runnable() {
            @Override
            public void run() {
                if (database != null) {
                    database.getBrandsByDeviceType(deviceType, callback);
                } else {
                    if (callback != null) {
                        callback.execute(false, null, "ir db is null");
                    }
                }
            }
        });
    }
}
