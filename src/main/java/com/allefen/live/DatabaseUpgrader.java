/*
 * Holds the one-off migration steps for the app's local SQLite database, each a static method that
 * takes the open database (and sometimes a Context) and changes it in place. Most steps read rows
 * with rawQuery, walk the cursor with moveToFirst and a do/while guarded by getCount, and write
 * back with update, delete or execSQL. The user, library and listing rows keep extra data in a
 * metadata text column that BundleCodec decodes into a Bundle and encodes back, so many steps
 * decode, edit and re-encode it. Several steps also copy values between SharedPreferences files.
 * The numbered steps build on each other: version 6 stores the legacy user's rooms as marshalled
 * bytes, version 7 turns those bytes into a parcelable array, and version 11 and later steps read
 * that array.
 */
package com.allefen.live;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.epg.model.client.Channel;
import com.allefen.data.ContentRoom;
import com.allefen.data.LibraryInfo;
import com.allefen.util.Country;
import com.allefen.util.Logger2;
import com.allefen.util.StreamUtils;
import com.allefen.util.StringUtils;
import com.allefen.util.json.GsonProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Has no instance state: every method is static, and the steps pass data to each other only
 * through the database tables and SharedPreferences.
 */
public class DatabaseUpgrader {
    /**
     * The full class name serves as the log tag and is also passed as the message argument of the
     * error logs in this class.
     */
    private static final String TAG = DatabaseUpgrader.class.getName();

    /**
     * db ver = 5
     */
    public static void onUpgradeTo5(Context context, SQLiteDatabase db) {
        Logger2.debug(TAG, "\nonUpgrade to db version: 5\n");

        // An update with a null where clause matches every row, so every existing library gets
        // this scheme value.
        ContentValues values = new ContentValues();
        values.put("scheme", "live");
        db.update("library", values, null, null);

        // The flag goes to the default preferences; apply updates the in-memory value at once and
        // writes to disk in the background, so the method does not wait for the write.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("upgrade_from_version_4", true);
        editor.apply();
    }

    /**
     * db ver = 6
     */
    public static void onUpgradeTo6(SQLiteDatabase db) {
        Logger2.debug(TAG, "\nonUpgrade to db version: 6\n");

        Cursor cursor;
        // The bundle starts empty, so when no legacy user row exists the later getBundle and
        // getString calls on it return null instead of failing.
        Bundle userBundle = new Bundle();
        String user_id = null;

        // Drop the library_room table
        db.execSQL("DROP TABLE IF EXISTS library_room");

        // Query user table for legacy id and metadata
        try {
            // Only the first legacy row is read; its decoded metadata is merged into userBundle.
            // Any error is logged and leaves user_id null and the bundle empty, and the method
            // goes on.
            cursor = db.rawQuery("SELECT user_id, metadata FROM user WHERE type = 'legacy'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                user_id = cursor.getString(0);
                userBundle.putAll(BundleCodec.decode(cursor.getString(1)));
            }
            cursor.close();
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }

        int room_int_id = 0;
        String room_id = null;
        String room_name = null;

        // Query room table
        try {
            // Only the first room row is used, and its id becomes the prefix of every per-room key
            // built below. With an empty room table room_id stays null, and string concatenation
            // then writes the prefix as the text "null/".
            cursor = db.rawQuery("SELECT room_id, room_name, room_int_id FROM room", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                room_id = cursor.getString(0);
                room_name = cursor.getString(1);
                room_int_id = cursor.getInt(2);
            }
            cursor.close();
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }

        // Retrieve master library list
        List<String> lineup = new ArrayList<String>();
        try {
            // Every library id is collected in query order; this list becomes the room's lineup
            // and the key set of the language and HD bundles below.
            cursor = db.rawQuery("SELECT library_id FROM library", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    lineup.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }


        // Modify and store bundle
        Bundle favBundle = userBundle.getBundle("favChannels");
        // A user from before version 5 has no favourites: that step drops the fav_channel table.
        if (favBundle == null) {
            favBundle = new Bundle();
        }
        // The keys are copied into a new set before the loop, because the loop adds and removes
        // keys in the same bundle; walking a fixed snapshot means the loop never meets the keys it
        // adds. Example: key "lib1" under room "r9" becomes "r9/lib1" with the same list, and
        // "lib1" is removed.
        Set<String> favKeys = new HashSet<String>(favBundle.keySet());
        for (String oldKey : favKeys) {
            favBundle.putStringArrayList(room_id + "/" + oldKey, favBundle.getStringArrayList(oldKey));
            favBundle.remove(oldKey);
        }
        Bundle cutBundle = userBundle.getBundle("cutChannels");
        if (cutBundle == null) {
            cutBundle = new Bundle();
        }
        // The same snapshot approach applies here. Example with room "r9": "lib1" becomes
        // "r9/lib1", while a key that is already "r9/lib1" is left as it is.
        Set<String> cutKeys = new HashSet<String>(cutBundle.keySet());
        for (String oldKey : cutKeys) {
            // The step before version 5 keys its cuts "<room_id>/<library_id>" already.
            if (oldKey.contains("/")) {
                continue;
            }
            cutBundle.putStringArrayList(room_id + "/" + oldKey, cutBundle.getStringArrayList(oldKey));
            cutBundle.remove(oldKey);
        }

        // The language and HD bundles get one entry per library, keyed "<room_id>/<library_id>".
        Bundle langBundle = new Bundle();
        Bundle hdBundle = new Bundle();
        Bundle premiumBundle = new Bundle();
        // One list instance holding the single code "en" is shared by every library's language
        // entry.
        ArrayList<String> enList = new ArrayList<String>();
        enList.add("en");
        for (String lib : lineup) {
            langBundle.putStringArrayList(room_id + "/" + lib, enList);
            // Each library copies the user's old top-level "hdprefs" string, so every library
            // starts with the same HD setting.
            hdBundle.putString(room_id + "/" + lib, userBundle.getString("hdprefs"));
        }
        userBundle.putBundle("premiumchannels", userBundle.getBundle("premiumchannels"));
        userBundle.putBundle("languages", langBundle);
        // This replaces the old string under "hdprefs" with the per-library bundle, so it has to
        // run after the loop above, which reads that string for each library.
        userBundle.putBundle("hdprefs", hdBundle);

        // A single ContentRoom is built from the first room row, with every library as its lineup
        // and the room id passed again as the last argument.
        ContentRoom[] r = new ContentRoom[1];
        r[0] = new ContentRoom(room_id, room_name, lineup, room_int_id, room_id);
        if (r != null && r.length > 0) {
            // The rooms array is stored as raw bytes: writeParcelableArray flattens it into a
            // pooled Parcel, marshall copies the bytes out, and the finally block returns the
            // Parcel to the pool even if writing throws. Version 7 unmarshalls these bytes back
            // into objects.
            Parcel p = Parcel.obtain();
            try {
                p.writeParcelableArray(r, 0);
                userBundle.putByteArray("rooms", p.marshall());
            } finally {
                p.recycle();
            }
        }

        // Only the row with the legacy user's id is rewritten with the re-encoded bundle.
        ContentValues values = new ContentValues();
        values.put("metadata", BundleCodec.encode(userBundle));
        db.update("user", values, "user_id = ?", new String[]{user_id});
    }

    /**
     * db ver = 7
     */
    public static void onUpgradeTo7(SQLiteDatabase db) {
        // Re-encodes the metadata of every user, listing and library row, and for legacy users
        // also converts the "rooms" byte array into a parcelable array.
        Logger2.debug(TAG, "\nonUpgrade to db version: 7\n");

        Cursor cursor;
        String id;
        Bundle bundle;

        // All three table passes share one try, so an exception in any pass is logged and the
        // remaining passes are skipped.
        try {
            // update user Bundle
            cursor = db.rawQuery("SELECT user_id, metadata, type FROM user", null);
            // Every user row is decoded and encoded again, whatever its type; a row whose metadata
            // decodes to null is left untouched.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    byte[] p = null;
                    Parcel parcel = null;
                    id = cursor.getString(0);
                    bundle = BundleCodec.decode(cursor.getString(1));
                    if (null != bundle) {
                        // Write content rooms byte array to bundle
                        String type = cursor.getString(2);
                        // Only legacy users carry the marshalled "rooms" bytes that version 6
                        // writes. The bytes are loaded into a Parcel and setDataPosition(0)
                        // rewinds it, since unmarshall leaves the read position at the end of the
                        // data and reading from there would find nothing.
                        if ("legacy".equals(type)) {
                            if (bundle.containsKey("rooms")) {
                                p = bundle.getByteArray("rooms");
                                parcel = Parcel.obtain();
                                try {
                                    if (p != null) {
                                        parcel.unmarshall(p, 0, p.length);
                                        parcel.setDataPosition(0);
                                        // ContentRoom's class loader lets the Parcel build
                                        // ContentRoom objects; the array replaces the byte array
                                        // under the same key, so later steps call
                                        // getParcelableArray("rooms").
                                        bundle.putParcelableArray("rooms", parcel.readParcelableArray(ContentRoom.class.getClassLoader()));
                                    }
                                } finally {
                                    // Recycling in finally returns the Parcel to the pool whether
                                    // or not reading succeeded.
                                    parcel.recycle();
                                }
                            }

                        }
                        ContentValues values = new ContentValues();
                        values.put("metadata", BundleCodec.encode(bundle));
                        db.update("user", values, "user_id = ?", new String[]{id});
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // update listing Bundle (re-encode metadata)
            cursor = db.rawQuery("SELECT id, metadata FROM listing", null);
            // The listing pass decodes and re-encodes each row without changing the bundle's
            // contents, and writes it back by id; rows that decode to null are skipped.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    id = cursor.getString(0);
                    bundle = BundleCodec.decode(cursor.getString(1));
                    if (bundle != null) {
                        ContentValues values = new ContentValues();
                        values.put("metadata", BundleCodec.encode(bundle));
                        db.update("listing", values, "id = ?", new String[]{id});
                    }
                } while (
                        cursor.moveToNext());

            }
            cursor.close();

            // update library Bundle (re-encode metadata)
            cursor = db.rawQuery("SELECT library_id, metadata, scheme FROM library", null);
            // The same decode and re-encode pass for library rows, written back by library_id.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    id = cursor.getString(0);
                    bundle = BundleCodec.decode(cursor.getString(1));
                    if (bundle != null) {
                        // Place bundle back to table
                        ContentValues values = new ContentValues();
                        values.put("metadata", BundleCodec.encode(bundle));
                        db.update("library", values, "library_id = ?", new String[]{id});
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }
    }

    /**
     * Upgrade to 7 with context; only logs the upgrade.
     *
     * @param context
     * @param db
     */
    public static void onUpgradeTo7WithContext(Context context, SQLiteDatabase db) {
        // Only writes the version-7 log line; it makes no change to the database or preferences.
        Logger2.debug(TAG, "\nonUpgrade to db version: 7\n");
    }

    /**
     * db ver = 9
     */
    public static void onUpgradeTo9(SQLiteDatabase db) {
        // Deletes devices and IR codes that nothing refers to, deletes activities without devices,
        // and then makes sure each remaining activity has a device link whose modes text contains
        // "1".
        Logger2.debug(TAG, "\nonUpgrade to db version: 9\n");

        // clean up
        db.delete("device", "device_id NOT IN (SELECT device_id FROM activity_device)", null);
        db.delete("ir_code", "codeset_id NOT IN (SELECT codeset_id FROM device)", null);

        Cursor cursor = null;

        // remove activities that contains no devices
        try {
            // For each activity with no device rows, its room_activity links are deleted before
            // the activity itself, so no room link is left pointing at a removed activity.
            cursor = db.rawQuery("SELECT activity_id FROM activity WHERE activity_id NOT IN (SELECT activity_id FROM activity_device)", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String a_id = cursor.getString(0);
                    db.delete("room_activity", "activity_id = ?", new String[]{a_id});
                    db.delete("activity", "activity_id = ?", new String[]{a_id});
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // make sure every activity has at least one control device
        Cursor activity_curs = null;
        try {
            // Second pass over all remaining activities; each activity has its own try with its
            // own cursors, so an error on one activity is logged and the loop moves on to the
            // next.
            activity_curs = db.rawQuery("SELECT activity_id FROM activity", null);

            if (activity_curs.getCount() > 0) {
                activity_curs.moveToFirst();
                cursor = null;
                Cursor controlCursor = null;
                do {
                    String a_id = activity_curs.getString(0);
                    try {
                        // LIKE with '%1%' matches any modes text containing the character 1, such
                        // as "1" or "0^1"; one match is enough to leave the activity unchanged.
                        controlCursor = db.rawQuery("SELECT device_id FROM activity_device WHERE activity_id = ? AND modes LIKE '%1%'",
                                new String[]{a_id});
                        if (controlCursor.getCount() > 0) {
                            Logger2.debug(TAG, "at least 1 control device here, we are good");
                        } else {
                            // no control devices found???
                            if (controlCursor.getCount() == 0) {
                                Logger2.debug(TAG, "no control device here for activity: " + a_id + " !!! NEEDS FIX !!!");
                                try {
                                    // find the devices assigned to this activity
                                    cursor = db.rawQuery("SELECT d.device_type, d.brand_name, d.device_id, ad.activity_id, ad.modes"
                                            + " FROM device d "
                                            + "INNER JOIN activity_device ad "
                                            + "ON d.device_id = ad.device_id"
                                            + " WHERE activity_id = ?", new String[]{a_id});

                                    // only one found, add the control mode to it
                                    if (cursor.getCount() == 1) {
                                        cursor.moveToFirst();
                                        // The modes rewrite maps empty text to "1" and "0" to
                                        // "0^1"; any other value is written back unchanged, so for
                                        // example "2" stays "2".
                                        String mode = cursor.getString(4);
                                        if (mode.length() == 0) {
                                            mode = "1";
                                        } else if (mode.equals("0")) {
                                            mode = "0^1";
                                        }
                                        ContentValues values = new ContentValues();
                                        values.put("modes", mode);
                                        db.update("activity_device", values,
                                                "activity_id = ? AND device_id = ?",
                                                new String[]{a_id, cursor.getString(2)});
                                        Logger2.debug(TAG, "\n\n update device: " + cursor.getString(2) + " to mode: " + mode + " for activity: " + a_id + "\n\n");
                                    } else if (cursor. getCount() > 1) {
                                        // multiple devices found, need to find the BEST matched one :(
                                        HashMap<Integer, String> devices = new HashMap<Integer, String>();
                                        cursor.moveToFirst();
                                        do {
                                            Logger2.debug(TAG, "type: " + cursor.getInt(0) + " -- brand: " + cursor.getString(1) + " -- modes: " + cursor.getString(4));
                                            // device id + "^" + mode like 0, 0^1 etc
                                            devices.put(cursor.getInt(0), cursor.getString(2) + "^" + cursor.getString(4));
                                        } while (cursor.moveToNext());
                                        String chosen_one = null;
                                        // find the master device, by device type in order of preference
                                        if (devices.containsKey(2)) {
                                            chosen_one = devices.get(2);
                                        } else if (devices.containsKey(20)) {
                                            chosen_one = devices.get(20);
                                        } else if (devices.containsKey(4)) {
                                            chosen_one = devices.get(4);
                                        } else if (devices.containsKey(3)) {
                                            chosen_one = devices.get(3);
                                        } else if (devices.containsKey(6)) {
                                            chosen_one = devices.get(6);
                                        } else if (devices.containsKey(1)) {
                                            chosen_one = devices.get(1);
                                        } else  if (devices.containsKey(10)) {
                                            chosen_one = devices.get(10);
                                        } else if (devices.containsKey(5)) {
                                            chosen_one = devices.get(5);
                                        } else if (devices.containsKey(23)) {
                                            chosen_one = devices.get(23);
                                        } else if (devices.containsKey(13)) {
                                            chosen_one = devices.get(13);
                                        } else if (devices.containsKey(24)) {
                                            chosen_one = devices.get(24);
                                        }

                                        // update device for the activity
                                        if (chosen_one != null) {
                                            Logger2.debug(TAG, "we found the best matched control device: " + chosen_one);
                                            // The limit of -1 keeps trailing empty parts, so "d7^"
                                            // splits into "d7" and an empty mode, which is then
                                            // rewritten to "1".
                                            String[] d_info = chosen_one.split("\\^", -1);
                                            String mode = d_info[1];
                                            if (mode.length() == 0) {
                                                mode = "1";
                                            } else if (mode.equals("0")) {
                                                mode = "0^1";
                                            }
                                            ContentValues values = new ContentValues();
                                            values.put("modes", mode);
                                            db.update("activity_device", values,
                                                    "activity_id = ? AND device_id = ?",
                                                    new String[]{a_id, d_info[0]});
                                            Logger2.debug(TAG, "\n\n update device: " + d_info[0] + " to mode: " + mode + " for activity: " + a_id);
                                        } else {
                                            // no suitable device found
                                            Logger2.error(TAG, "no suitable control device found? this is bad...");
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger2.error(TAG, TAG, e);
                                } finally {
                                    if (null != cursor) {
                                        cursor.close();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger2.error(TAG, TAG, e);
                    } finally {
                        if (null != controlCursor) {
                            controlCursor.close();
                        }
                    }
                } while (activity_curs.moveToNext());
            }
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        } finally {
            if (null != activity_curs) {
                activity_curs.close();
            }
        }
    }


    /**
     * db ver = 10
     */
    public static void onUpgradeTo10(SQLiteDatabase db) {
        // Rewrites modes stored with a pipe separator to the caret form used by version 9.
        Logger2.debug(TAG, "\nonUpgrade to db version: 10\n");
        // clean up bad modes data
        Cursor cursor = null;
        try {
            // we'll explicitly check for the bad value here
            cursor = db.rawQuery("SELECT activity_id, device_id, modes FROM activity_device WHERE modes = '0|1'", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // update modes to 0^1
                    ContentValues values = new ContentValues();
                    // Each row whose modes text is exactly "0|1" becomes "0^1"; rows are addressed
                    // by their activity and device pair, the same pair version 9 uses.
                    values.put("modes", "0^1");
                    db.update("activity_device", values,
                            "activity_id = ? AND device_id = ?",
                            new String[]{cursor.getString(0), cursor.getString(1)});
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

    }

    /**
     * db ver = 11
     */
    public static void onUpgradeTo11(Context context, SQLiteDatabase db) {
        // Deletes rooms that have no room_activity row, removes them from the legacy user's rooms
        // array, and repoints the current-room preferences.
        Logger2.debug(TAG, "\nonUpgrade to db version: 11\n");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The whole cleanup runs only when StringUtils.shouldCleanUpRooms() returns true;
        // otherwise the database and preferences stay as they are.
        if (StringUtils.shouldCleanUpRooms()) {
            Cursor cursor = null;
            try {
                // verify zombie room... application wide
                cursor = db.rawQuery("select room_id from room where room_id NOT IN (select room_id from room_activity)", null);
                Logger2.debug(TAG, "\n\nZombie room count: " + cursor.getCount());
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String rid = cursor.getString(0);
                        Logger2.debug(TAG, "\n\ndeleting zombie room id: " + rid);
                        db.delete("room", "room_id = ?", new String[]{rid});

                        // Query user table for legacy id and metadata
                        Cursor curs = null;
                        try {
                            // moveToLast means that if several legacy rows exist, only the last
                            // one returned is edited.
                            curs = db.rawQuery("SELECT user_id, type, metadata FROM user WHERE type = 'legacy'", null);
                            if (curs.getCount() > 0) {
                                curs.moveToLast();
                                String user_id = curs.getString(0);
                                Logger2.debug(TAG, "\n\nlegacy user id: " + user_id);
                                // first update the legacy user
                                Bundle user_bundle = BundleCodec.decode(curs.getString(2));
                                // The user's own id is stored into the bundle under "id" before it
                                // is re-encoded.
                                user_bundle.putString("id", curs.getString(0));
                                // This expects "rooms" to hold a parcelable array of ContentRoom,
                                // the form that version 7 writes.
                                Parcelable[] p_rooms = user_bundle.getParcelableArray("rooms");
                                List<ContentRoom> updatedRooms = new ArrayList<>();
                                ContentRoom cr;
                                // Every room whose id differs from the deleted one is kept.
                                // Example: rooms r1 and r2 with deleted room r2 leave only r1, and
                                // the log reports a length of 1.
                                for (int j = 0; j < p_rooms.length; j++) {
                                    cr = (ContentRoom) p_rooms[j];
                                    if (cr.getId().equals(rid)) {
                                        Logger2.debug(TAG, "\n\nFOUND zombie content room in legacy user...");
                                    } else {
                                        updatedRooms.add(cr);
                                    }
                                }
                                Logger2.debug(TAG, "\n\nUpdated content room length: " + updatedRooms.size());
                                user_bundle.putParcelableArray("rooms", updatedRooms.toArray(new ContentRoom[updatedRooms.size()]));

                                ContentValues values = new ContentValues();
                                values.put("metadata", BundleCodec.encode(user_bundle));
                                db.update("user", values,
                                        "user_id = ?",
                                        new String[]{user_id});
                            }
                        } catch (Exception e) {
                            Logger2.error(TAG, TAG, e);
                        } finally {
                            if (null != curs) {
                                curs.close();
                            }
                        }
                    } while (cursor.moveToNext());

                    // update current room and last activity refs
                    Cursor roomActivityCursor = db.rawQuery("SELECT room_id, activity_id FROM room_activity", null);
                    if (roomActivityCursor.getCount() > 0) {
                        roomActivityCursor.moveToLast();
                        String rid = roomActivityCursor.getString(0);
                        String aid = roomActivityCursor.getString(1);
                        Logger2.debug(TAG, "\n\nupdate refs... room_id: " + rid + " -- activity_id: " + aid);
                        defaultSharedPreferences.edit().putString("current_room", rid).putString("last_activity", aid).apply();
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG, TAG, e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
    }

    public static void addChannelSourceColumn(SQLiteDatabase db) {
        // ALTER TABLE fails when the column already exists; the exception is logged and swallowed,
        // so a second call leaves the table unchanged.
        try {
            db.execSQL("ALTER TABLE channel ADD COLUMN source TEXT");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }
    }

    public static void createCustomButtonGroupTables(SQLiteDatabase db) {
        // Both creates use IF NOT EXISTS, so existing tables keep their rows. This group table has
        // no position column; recreateCustomButtonGroupTable builds one that has it.
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_button_group ("
                 + "room_id TEXT, "
                 + "group_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + "display_name TEXT)");
        // The composite key on group and position means one group cannot hold two buttons at the
        // same position.
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_button ("
                    + "group_id INT, "
                    + "position INT DEFAULT 0, "
                    + "cmd_name TEXT, "
                    + "device_id TEXT, "
                    + "type INT, "
                    + "PRIMARY KEY (group_id"
                    + ", position))");
    }

    public static void removeObsoleteLibraryKeys(SQLiteDatabase db) {
        // The where clause "1" matches every row, so all listings are deleted before the library
        // metadata is cleaned.
        db.delete("listing", "1", null);
        Cursor cursor = null;
        try {
            // Each library's metadata loses every key that starts with "reqkeys" or "topkeys";
            // each key and its value's text are logged on the way.
            cursor = db.rawQuery("SELECT library_id, metadata FROM library", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String libId = cursor.getString(0);
                    Bundle metadata = BundleCodec.decode(cursor.getString(1));
                    // Keys to delete are gathered first and removed after the loop, so the key set
                    // is not changed while it is being iterated.
                    List<String> delKeys = new ArrayList<String>();
                    String key;
                    String value;
                    String log;
                    if (null != metadata) {
                        Set<String> keys = metadata.keySet();
                        for (String k : keys) {
                            if (null != k) {
                                key = k;
                                value = metadata.get(k) != null ? metadata.get(k).toString() : null;
                                log = "key: " + key + " -- value: " + value;
                                Logger2.debug(TAG, log);
                                if (k.startsWith("reqkeys")
                                        || k.startsWith("topkeys")) {
                                    String dLog = "\n *********** removing key: " + key + "\n\n";
                                    Logger2.debug(TAG, dLog);
                                    delKeys.add(k);
                                }
                            }
                        }
                    }

                    // A library with no matching key, or whose metadata decodes to null, is not
                    // rewritten.
                    if (delKeys.size() > 0) {
                        for (String delK : delKeys) {
                            metadata.remove(delK);
                        }

                        ContentValues values = new ContentValues();
                        values.put("metadata", BundleCodec.encode(metadata));
                        db.update("library", values,
                                "library_id = ?",
                                new String[]{libId});

                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    public static void addRoomProfileColumns(SQLiteDatabase db) {
        // Unlike addChannelSourceColumn, there is no try here: a failing ALTER TABLE, for instance
        // on an existing column, throws to the caller.
        db.execSQL("ALTER TABLE room ADD COLUMN profile_room_id TEXT");
        db.execSQL("ALTER TABLE device ADD COLUMN room_device_id TEXT");
    }

    public static void createStopTagsTable(SQLiteDatabase db) {
        // The word is the primary key, so each word can be stored only once.
        db.execSQL("CREATE TABLE IF NOT EXISTS stop_tags ("
                + "word TEXT PRIMARY KEY, "
                + "active INT)");
    }

    public static void createUserTasteTable(SQLiteDatabase db) {
        // SQLite table names are not case sensitive, so the drop of 'user_taste' in
        // dropLegacyTables removes this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS USER_TASTE ("
                + "show_id TEXT PRIMARY KEY, "
                + "title TEXT, "
                + "liked_flag INT)");
    }

    public static void onUpgradeByPackageName(Context ctxt, SQLiteDatabase db) {
        // Chooses steps by the app's package name: two listed names get device int ids, a third
        // gets the channel source column, the custom button tables and the library key cleanup,
        // and any other name gets nothing.
        String pkgName = ctxt.getPackageName();
        Logger2.debug(TAG, " **** package name: " + pkgName);
        if (pkgName.equals("tv.peel.samsung.app") || pkgName.equals("tv.peel.smartremote")) {
            assignDeviceIntIds(db);
        } else if (pkgName.equals("tv.peel.app")) {
            addChannelSourceColumn(db);
            createCustomButtonGroupTables(db);
            removeObsoleteLibraryKeys(db);
        }
    }

    public static void recreateListingTable(SQLiteDatabase db) {
        // The drop discards every listing row; the create has no IF NOT EXISTS, so it relies on
        // the drop running first.
        db.execSQL("DROP TABLE IF EXISTS 'listing'");
        db.execSQL("CREATE TABLE listing ("
                + "id TEXT PRIMARY KEY, "
                + "library_id TEXT, "
                + "node TEXT, "
                + "grp TEXT, "
                + "typ TEXT, "
                + "title TEXT, "
                + "genres TEXT, "
                + "rank INT DEFAULT 0, "
                + "duration INT DEFAULT 0, "
                + "description TEXT, "
                + "image TEXT, "
                + "pictures TEXT, "
                + "season TEXT, "
                + "episodeNumber TEXT, "
                + "metadata TEXT)");
    }

    public static void assignDeviceIntIds(SQLiteDatabase db) {
        // Adds device_int_id and numbers the existing devices 1, 2, 3 and so on in query order;
        // e.g. three devices get 1, 2 and 3. The ALTER is outside the try, so if it fails the
        // exception reaches the caller before any numbering.
        Logger2.debug(DatabaseUpgrader.class.getName(), "\npeelOnDbUpgradeTo14 to db version: 14\n");
        db.execSQL("ALTER TABLE device ADD COLUMN device_int_id INT");
        // number all existing devices
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT device_id FROM device", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int device_int_id = 1;
                do {
                    ContentValues values = new ContentValues();
                    values.put("device_int_id", device_int_id++);
                    // Each update is keyed by device_id, so rows sharing a device_id all end with
                    // the number given last.
                    db.update("device", values,
                            "device_id = ?",
                            new String[]{cursor.getString(0)});
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }


    public static void migrateRemindersToProvider(Context ctxt, SQLiteDatabase db) {
        // Checks sqlite_master for a table named reminders; the rest runs only when it exists.
        Cursor cur = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type=? AND name=?", new String[] { "table", "reminders" });
        boolean exists= false;
        if(cur.moveToNext()) {
            exists = cur.getInt(0)>0;
        }
        cur.close();

        if (exists) {
            // With an empty table list the builder query selects all columns of every reminders
            // row.
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("reminders");
            Cursor reminders = builder.query(db,
                    null, null, null, null, null, null);
            if (reminders.getCount()>0) {
                // The array is sized to the row count and filled in cursor order, one
                // ContentValues per reminder with the same six columns.
                ContentValues[] reminderValues = new ContentValues[reminders.getCount()];
                int i = 0;
                reminders.moveToFirst();
                do {
                    reminderValues[i] = new ContentValues();
                    reminderValues[i].put("_id", reminders.getInt(reminders.getColumnIndex("_id")));
                    reminderValues[i].put("episode_id", reminders.getString(reminders.getColumnIndex("episode_id")));
                    reminderValues[i].put("start_time", reminders.getString(reminders.getColumnIndex("start_time")));
                    reminderValues[i].put("metadata", reminders.getString(reminders.getColumnIndex("metadata")));
                    reminderValues[i].put("package_name", reminders.getString(reminders.getColumnIndex("package_name")));
                    reminderValues[i].put("is_reminder", reminders.getInt(reminders.getColumnIndex("is_reminder")));

                    i++;
                }
                while (reminders.moveToNext());

                // All rows go to the reminder provider in one bulkInsert through the content
                // resolver.
                ctxt.getContentResolver().bulkInsert(LocalReminderProvider.CONTENT_URI, reminderValues);
            }
            if (!reminders.isClosed()) {
                reminders.close();
            }
            // The rows are deleted after the insert, whether or not there were any; the reminders
            // table itself is kept.
            db.delete("reminders", null, null);
        }
    }

    public static void recreateCustomButtonGroupTable(SQLiteDatabase db) {
        try {
            // The drop discards every existing group, and the new table adds a position column;
            // button rows in custom_button are not touched.
            db.execSQL("DROP TABLE IF EXISTS 'custom_button_group'");
            db.execSQL("CREATE TABLE IF NOT EXISTS custom_button_group ("
                    + "room_id TEXT, "
                    + "group_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "position INTEGER, "
                    + "display_name TEXT)");
        } catch(Exception e) {
            Logger2.error(TAG, TAG, e);
        }
    }

    public static void deleteKinesisCacheFile(Context context) {
        try {
            // deleteFile works on the app's private files directory and returns false when no such
            // file existed; the result is only logged.
            boolean result = context.deleteFile("savedevents.pkd");
            Logger2.debug(TAG, "Is kinesis cache file deleted:"+ String.valueOf(result));
        }
        catch(Exception e) {
            Logger2.error(TAG, TAG, e);
        }
    }


    public static void migrateFavChannels(SQLiteDatabase db) {
        // Rebuilds the legacy user's "favchannels" list as entries of the form
        // id#callsign#number#name#tier#sourceId, taken from the "lineup" arrays of the libraries
        // the favourites belong to.
        Cursor cursor = null;
        String user_id = null;
        Bundle userBundle = new Bundle();
        try {
            cursor = db.rawQuery("SELECT user_id, metadata FROM user WHERE type = 'legacy'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                user_id = cursor.getString(0);
                userBundle.putAll(BundleCodec.decode(cursor.getString(1)));
            }
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        } finally {
            StreamUtils.closeQuietly(cursor);
        }


        Bundle favBundle = userBundle.getBundle("favChannels");
        if(favBundle!=null) {
            // The list of favourites under "favchannels" decides the branch: if present it is read
            // as short entries, otherwise the slash-keyed per-room lists in the same bundle are
            // used.
            ArrayList<String> favChans = favBundle.getStringArrayList("favchannels");

            ArrayList<String> lib_Ids = new ArrayList<>();
            try {
                cursor = db.rawQuery("SELECT library_id FROM library", null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        lib_Ids.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Logger2.error(TAG, TAG, e);
            } finally {
                StreamUtils.closeQuietly(cursor);
            }
            List<String> fav_channel_ids = new ArrayList<>();
            List<String> room_ids = new ArrayList<>();
            if (favChans != null) {
                // empty lists and entries already in the long format are left as they are
                if (favChans.size() == 0 || favChans.get(0).split("#").length > 4) {
                    return;
                }
                for (String channel : favChans) {
                    // The channel id is the text before the first "#". A library id is linked when
                    // the channel id starts with it, and the inner loop stops at the first library
                    // that matches and is not yet linked.
                    String channel_id = channel.split("#")[0];
                    if (!fav_channel_ids.contains(channel_id)) {
                        fav_channel_ids.add(channel_id);
                    }
                    for (String id : lib_Ids) {
                        if (!room_ids.contains(id) && channel_id.startsWith(id)) {
                            room_ids.add(id);
                            break;
                        }
                    }
                }
            } else {
                // Each key containing "/" with a non-empty list adds all its channel ids, and the
                // part after the first "/" is taken as the library id; e.g. "r9/lib1" adds "lib1".
                Set<String> fav = favBundle.keySet();
                for (String key : fav) {
                    if (key.contains("/") && favBundle.getStringArrayList(key)!=null && favBundle.getStringArrayList(key).size() > 0) {
                        fav_channel_ids.addAll(favBundle.getStringArrayList(key));
                        String[] keys = key.split("/");
                        if (keys.length > 0) {
                            Logger2.debug(TAG, "adding room id: " + key.split("/")[0]);
                            room_ids.add(keys[1]);
                        }
                    }
                }
            }

            if(room_ids.size()!=0) {
                // One "?" placeholder is built per library id, so the ids are bound as arguments;
                // e.g. three ids give "? ,? ,? " after the trailing comma is removed.
                StringBuilder sbuilder = new StringBuilder();
                String[] selectionArgs = room_ids.toArray(new String[room_ids.size()]);
                for (int i = 0; i < room_ids.size(); i++) {
                    sbuilder.append("? ,");
                }
                sbuilder.deleteCharAt(sbuilder.length() - 1);
                ArrayList<String> favoritedChannelsList = new ArrayList<>();
                try {
                    cursor = db.rawQuery("SELECT metadata FROM library where library_id in (" + sbuilder.toString() + ")", selectionArgs);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            Bundle b = BundleCodec.decode(cursor.getString(0));
                            // The "lineup" entry is read as Channel objects. Each channel whose id
                            // is a favourite adds one entry, so the order follows the lineups, and
                            // a favourite present in two libraries appears twice.
                            if (b.containsKey("lineup")) {
                                Parcelable[] channels = b.getParcelableArray("lineup");
                                Channel[] result = new Channel[channels.length];
                                for (int i = 0; i < channels.length; i++) {
                                    result[i] = (Channel) channels[i];
                                }
                                for (Channel channel : result) {
                                    if (fav_channel_ids.contains(channel.getId())) {
                                        StringBuilder s = new StringBuilder();
                                        s.append(channel.getId()).append("#").append(channel.getCallsign()).append("#").append(channel.getChannelNumber()).append("#").append(channel.getName()).append("#").append(channel.getTier()).append("#").append(channel.getSourceId());
                                        favoritedChannelsList.add(s.toString());
                                    }
                                }

                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, TAG, e);
                } finally {
                    StreamUtils.closeQuietly(cursor);
                }

                // The rebuilt list replaces the old one even when empty, and the whole user bundle
                // is saved through LocalDatabaseDao.updateUserMetadata.
                favBundle.putStringArrayList("favchannels", favoritedChannelsList);
                userBundle.putBundle("favChannels", favBundle);
                try {
                    LocalDatabaseDao.updateUserMetadata(db, user_id, userBundle);
                } catch (Exception e) {
                    Logger2.error(TAG, TAG, e);
                }

            }
        }
    }


    public static void ensureCustomButtonPosition(SQLiteDatabase db) {
        Cursor cursor = null;
        int idx;
        try {
            // LIMIT 0 returns no rows but still exposes the column names, so getColumnIndex can
            // show whether custom_button has a position column.
            cursor = db.rawQuery("SELECT * FROM custom_button limit 0", null);
            idx = cursor.getColumnIndex("position");
            // -1 means the column is missing; the table is then dropped with its rows and created
            // again with the group and position key.
            if(idx == -1) {
                db.execSQL("DROP TABLE IF EXISTS 'custom_button'");
                db.execSQL("CREATE TABLE IF NOT EXISTS custom_button ("
                        + "group_id INT, "
                        + "position INT DEFAULT 0, "
                        + "cmd_name TEXT, "
                        + "device_id TEXT, "
                        + "type INT, "
                        + "PRIMARY KEY (group_id"
                        + ", position))");
            }
        } catch(Exception e) {
            Logger2.error(TAG, TAG, e);

        } finally {
            StreamUtils.closeQuietly(cursor);
        }
    }

    public static void migrateLanguagesForCountry(Context context, SQLiteDatabase db) {
        // Turns the legacy user's "languagesForCountry" from a flat parcelable array into a Bundle
        // keyed by room id and sets two preferences per room; if the value is already a Bundle
        // nothing is written.
        Cursor cursor = null;
        String user_id = null;
        Bundle userBundle = new Bundle();
        Bundle languageForCountryBundle = new Bundle();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            cursor = db.rawQuery("SELECT user_id, metadata FROM user WHERE type = 'legacy'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                user_id = cursor.getString(0);
                userBundle.putAll(BundleCodec.decode(cursor.getString(1)));
            }

            Object tempLanguagesForCountryBundle = userBundle.get("languagesForCountry");

            // instanceof is false for null too, so a user without this key still goes through: the
            // key is removed and an empty Bundle is stored in its place.
            if (!(tempLanguagesForCountryBundle instanceof Bundle)) {
                Parcelable[] tempLanguagesForCountry = userBundle.getParcelableArray("languagesForCountry");
                Parcelable[] rooms = userBundle.getParcelableArray("rooms");
                // If multiple languages exist, enable multiple languages for every room
                if (tempLanguagesForCountry != null && tempLanguagesForCountry.length > 0) {
                    // When languages are present, every room in the "rooms" array gets the same
                    // array under its own id.
                    int tempRoomsLength = rooms.length;
                    ContentRoom room = null;
                    for (int roomCounter = 0; roomCounter < tempRoomsLength; roomCounter++) {
                        room = (ContentRoom) rooms[roomCounter];
                        languageForCountryBundle.putParcelableArray(room.getId(), tempLanguagesForCountry);
                        // Preference keys are the room id followed directly by the suffix; e.g.
                        // room "r9" gets "r9multiple_languages_enabled" set to true and
                        // "r9show_edit_languages_popup" set to false.
                        defaultSharedPreferences.edit().putBoolean(room.getId() + "multiple_languages_enabled", true).apply();
                        defaultSharedPreferences.edit().putBoolean(room.getId() + "show_edit_languages_popup", false).apply();
                    }
                }
                userBundle.remove("languagesForCountry");
                if (languageForCountryBundle != null) {
                    userBundle.putBundle("languagesForCountry", languageForCountryBundle);
                }

                try {
                    Logger2.debug(TAG, "updating db from onUpgradeTo26");
                    LocalDatabaseDao.updateUserMetadata(db, user_id, userBundle);
                } catch (Exception e) {
                    Logger2.error(TAG, TAG, e);
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        } finally {
            StreamUtils.closeQuietly(cursor);
        }
    }

    public static void recreateChannelTable(SQLiteDatabase db) {
        // Drops every stored channel and recreates the table with alias, sourceid and source
        // columns, and with is_fav and is_cut defaulting to 0.
        db.execSQL("DROP TABLE IF EXISTS 'channel'");
        db.execSQL("CREATE TABLE channel ("
                + "id TEXT PRIMARY KEY, "
                + "prgsvcid TEXT, "
                + "callsign TEXT, "
                + "channelnumber TEXT, "
                + "language TEXT, "
                + "name TEXT, "
                + "tier TEXT, "
                + "resolution TEXT, "
                + "type INT, "
                + "image TEXT, "
                + "library_id TEXT, "
                + "is_fav INT DEFAULT 0, "
                + "is_cut INT DEFAULT 0, "
                + "alias TEXT, "
                + "sourceid TEXT, "
                + "source TEXT)");
    }

    public static void dropLegacyTables(SQLiteDatabase db) {
        // Each drop has its own try, so a failure on one table is logged and the other tables are
        // still dropped.
        try {
            db.execSQL("DROP TABLE IF EXISTS 'last_n_watched_node'");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS 'stop_tags'");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS 'user_taste'");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }
    }

    public static void migrateLegacyLibraries(SQLiteDatabase db, final Context context) {

        // Converts an older schema in place: moves the country setting, drops old tables, adds
        // columns, rebuilds listing and custom button tables, builds the legacy user row from
        // library_room and room, and finally rebuilds library in its scheme and metadata layout.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // move the legacy country setting into the config
        if (defaultSharedPreferences.contains("country")) {
            // Enum valueOf needs the stored text to match a CountryRegion constant name exactly
            // and throws IllegalArgumentException otherwise, which nothing here catches. The "US"
            // default is not used, since contains has already confirmed the key.
            ConfigStore.set(AppKeys.COUNTRY, CountryRegion.valueOf(defaultSharedPreferences.getString("country", "US")));
            Country country = StringUtils.getCountry(ConfigStore.getValue(AppKeys.COUNTRY));
            // The resolved Country is serialized with Gson and kept under "config_legacy" in the
            // default preferences.
            defaultSharedPreferences.edit().putString("config_legacy", GsonProvider.getGson().toJson(country)).apply();
        }

        try {
            db.execSQL("DROP TABLE IF EXISTS 'reminder'");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS 'genre'");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS 'program'");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS 'episode'");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS 'fav_channel'");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }

        try {
            // The three ALTERs share one try, so if the first column already exists the exception
            // also skips the other two.
            db.execSQL("ALTER TABLE channel ADD COLUMN alias TEXT");
            db.execSQL("ALTER TABLE channel ADD COLUMN sourceid TEXT");
            db.execSQL("ALTER TABLE channel ADD COLUMN source TEXT");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }

        try {
            // As above, a failure on device_int_id also skips the room_device_id column.
            db.execSQL("ALTER TABLE device ADD COLUMN device_int_id INT");
            db.execSQL("ALTER TABLE device ADD COLUMN room_device_id TEXT");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }

        try {
            db.execSQL("ALTER TABLE room ADD COLUMN profile_room_id TEXT");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }

        try {
            // The listing table is dropped with its rows and created with the same columns that
            // recreateListingTable uses.
            db.execSQL("DROP TABLE IF EXISTS 'listing'");
            db.execSQL("CREATE TABLE IF NOT EXISTS listing ("
                    + "id TEXT PRIMARY KEY, "
                    + "library_id TEXT, "
                    + "node TEXT, "
                    + "grp TEXT, "
                    + "typ TEXT, "
                    + "title TEXT, "
                    + "genres TEXT, "
                    + "rank INT DEFAULT 0, "
                    + "duration INT DEFAULT 0, "
                    + "description TEXT, "
                    + "image TEXT, "
                    + "pictures TEXT, "
                    + "season TEXT, "
                    + "episodeNumber TEXT, "
                    + "metadata TEXT)");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }

        try {
            // Only custom_button is dropped. custom_button_group is created only if absent, so an
            // existing group table keeps its old columns.
            db.execSQL("DROP TABLE IF EXISTS 'custom_button'");
            db.execSQL("CREATE TABLE IF NOT EXISTS custom_button_group ("
                    + "room_id TEXT, "
                    + "group_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "position INTEGER, "
                    + "display_name TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS custom_button ("
                    + "group_id INT, "
                    + "position INT DEFAULT 0, "
                    + "cmd_name TEXT, "
                    + "device_id TEXT, "
                    + "type INT, "
                    + "PRIMARY KEY (group_id"
                    + ", position))");
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        }

        // Query library_room table for cut_channel ids
        Cursor cursor = null;
        Cursor cChannelCursor = null;
        Bundle cuts = new Bundle();
        boolean isTablet = false;
        try {
            // The user table is created first if absent, so the insertUser call below has a table
            // to write into.
            db.execSQL("CREATE TABLE IF NOT EXISTS user ("
                    + "user_id TEXT PRIMARY KEY, "
                    + "type TEXT, "
                    + "metadata TEXT)");

            Bundle userBundle = new Bundle();
            // room id -> library id
            HashMap<String, String> roomLibraries = new HashMap<>();
            // Any row in library_room marks the install as a tablet, which switches the library
            // rebuild at the end to copying the old rows; without rows, library is recreated
            // empty.
            cursor = db.rawQuery("SELECT library_id, room_id FROM library_room", null);
            Logger2.debug(TAG, "############### library/room count: " + cursor.getCount());

            if (cursor.getCount() > 0) {
                Set<String> libraries = new HashSet<String>();
                isTablet = true;
                cursor.moveToFirst();
                do {
                    libraries.add(cursor.getString(0));
                    // The map keeps one library per room: a later row for the same room overwrites
                    // the earlier one.
                    roomLibraries.put(cursor.getString(1), cursor.getString(0));
                    ArrayList<String> cutChannelList = new ArrayList<>();
                    try {
                        // For each room and library pair, ids of channels flagged is_cut in that
                        // library are stored under "<room_id>/<library_id>", e.g. "r9/lib1"; pairs
                        // with no cut channels get no key.
                        cChannelCursor = db.rawQuery("SELECT id from channel where channel.is_cut = 1 and channel.library_id = ?", new String[]{cursor.getString(0)});
                        if (cChannelCursor.getCount() > 0) {
                            Logger2.debug(TAG, " number of cut channels for room: " + cursor.getString(1) + " -- lib: " + cursor.getString(0) + " -- count: " + cursor.getCount());
                            cChannelCursor.moveToFirst();
                            do {
                                cutChannelList.add(cChannelCursor.getString(0));
                            } while (cChannelCursor.moveToNext());
                            // assign the value
                            cuts.putStringArrayList(cursor.getString(1) + "/" + cursor.getString(0), cutChannelList);
                        }
                    } catch (Exception e) {
                        Logger2.error(TAG, TAG, e);
                    } finally {
                        if (cChannelCursor != null) {
                            cChannelCursor.close();
                        }
                    }

                } while (cursor.moveToNext());
                userBundle.putBundle("cutChannels", cuts);
                // The set of distinct library ids is saved under "tablet_libs" in the default
                // preferences.
                defaultSharedPreferences.edit().putStringSet("tablet_libs", libraries).apply();
            }


            // Query room table for rooms content
            try {
                cursor = db.rawQuery("SELECT room_id, room_name, room_int_id FROM room", null);
                Logger2.debug(TAG, "room count: " + cursor.getCount());
                if (cursor.getCount() > 0) {
                    // Every room becomes a ContentRoom whose lineup holds at most one library, the
                    // one mapped for it above; a room without a library_room row gets an empty
                    // lineup.
                    ContentRoom[] r = new ContentRoom[cursor.getCount()];
                    cursor.moveToFirst();

                    int index = 0;
                    do {
                        List<String> lineup = new ArrayList<>();
                        if (roomLibraries.containsKey(cursor.getString(0))) {
                            lineup.add(roomLibraries.get(cursor.getString(0)));
                        }
                        r[index++] = new ContentRoom(cursor.getString(0), cursor.getString(1), lineup, cursor.getInt(2), cursor.getString(0));
                    } while (cursor.moveToNext());

                    userBundle.putParcelableArray("rooms", r);

                }
            } catch (Exception e) {
                Logger2.error(TAG, TAG, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The legacy user's id is the integer under "user_id" in the default preferences, 0
            // when absent, stored as text.
            int userID = defaultSharedPreferences.getInt("user_id", 0);
            LocalDatabaseDao.insertUser(db, String.valueOf(userID), "legacy", userBundle);
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (cChannelCursor != null) {
                cChannelCursor.close();
            }
        }

        List<LibraryInfo> librariesList = new ArrayList<>();
        if (isTablet) {
            try {
                // Query library table for legacy content
                cursor = db.rawQuery("SELECT library_id, provider_name, zipcode, boxtype FROM library", null);
                Logger2.debug(TAG, "############### library count: " + cursor.getCount());
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        Bundle metadata = new Bundle();
                        metadata.putString("name", cursor.getString(1));
                        metadata.putString("location", cursor.getString(2));
                        metadata.putString("mso", cursor.getString(1));
                        metadata.putString("boxtype", cursor.getString(3));

                        librariesList.add(new LibraryInfo("live", cursor.getString(0), metadata));
                    } while (cursor.moveToNext());
                }
                // The rows are held in memory before the table is dropped, then inserted again
                // through LocalDatabaseDao.insertLibrary into the new three-column layout; reading
                // after the drop would find nothing.
                db.execSQL("DROP TABLE IF EXISTS 'library'");
                // create library table
                db.execSQL("CREATE TABLE IF NOT EXISTS library ("
                        + "library_id TEXT PRIMARY KEY, "
                        + "scheme TEXT, "
                        + "metadata TEXT)");
                if (librariesList.size() > 0) {
                    for (LibraryInfo libraryInfo : librariesList) {
                        LocalDatabaseDao.insertLibrary(db, libraryInfo);
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG, TAG, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // Without tablet data, every existing library row is dropped along with the old table.
            db.execSQL("DROP TABLE IF EXISTS 'library'");
            // create library table
            db.execSQL("CREATE TABLE IF NOT EXISTS library ("
                    + "library_id TEXT PRIMARY KEY, "
                    + "scheme TEXT, "
                    + "metadata TEXT)"
            );
        }
    }


    public static void migrateRecentlyWatchChannels(SQLiteDatabase db) {
        // Builds "recentlyWatchChannels" for the legacy user from the per-room lists under
        // "lastTunedChannels", storing the distinct sourceid values of the channels they name.
        Cursor cursor = null;
        Bundle userBundle = new Bundle();
        String user_id = null;
        try {
            cursor = db.rawQuery("SELECT user_id, metadata FROM user WHERE type = 'legacy'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                user_id = cursor.getString(0);
                userBundle.putAll(BundleCodec.decode(cursor.getString(1)));
            }
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        } finally {
            StreamUtils.closeQuietly(cursor);
        }
        // Nothing happens unless a legacy user row was found.
        if (!TextUtils.isEmpty(user_id)) {
            Bundle channelListBundle = userBundle.getBundle("lastTunedChannels");
            if (channelListBundle != null) {
                Set<String> roomids = channelListBundle.keySet();
                if (roomids != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String id : roomids) {

                        // Empty keys and the "object_type" key are skipped; every other key is
                        // read as a string list.
                        if (!TextUtils.isEmpty(id) && !id.equals("object_type")) {
                            List<String> channelIdsWithTier = channelListBundle.getStringArrayList(id);
                            if (channelIdsWithTier != null) {
                                for (String idwithtier : channelIdsWithTier) {
                                    String[] splitIds = idwithtier.split("/");
                                    // The channel id is the text before the first "/".
                                    // sqlEscapeString wraps it in single quotes and doubles any
                                    // inner quote, so entries "c1/x" and "c2/y" give the IN list
                                    // 'c1','c2'.
                                    sb.append(DatabaseUtils.sqlEscapeString(splitIds[0])).append(",");
                                }
                            }
                        }

                    }

                    // drop the trailing comma
                    if (sb.length() > 0) {
                        sb.setLength(sb.length() - 1);
                    }

                    if (sb.length() > 0) {
                        List<String> channelSrcIdsList = new ArrayList<>();
                        try {
                            cursor = db.rawQuery("SELECT sourceid from channel where id in (" + sb.toString() + ")", null);
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                do {
                                    // contains keeps repeats out, so each sourceid is stored once,
                                    // in the order the query returns them.
                                    if (!channelSrcIdsList.contains(cursor.getString(0))) {
                                        channelSrcIdsList.add(cursor.getString(0));
                                    }
                                } while (cursor.moveToNext());
                            }
                        } catch (Exception e) {
                            Logger2.error(TAG, TAG, e);
                        } finally {
                            StreamUtils.closeQuietly(cursor);
                        }
                        // If no channel matched, the user metadata is not rewritten.
                        if (channelSrcIdsList.size() > 0) {

                            userBundle.putStringArrayList("recentlyWatchChannels", (ArrayList<String>) channelSrcIdsList);
                            LocalDatabaseDao.updateUserMetadata(db, user_id, userBundle);
                        }
                    }
                }
            }
        }
    }

    public static void onUpgradeTo30(SQLiteDatabase db) {
        Logger2.debug(TAG, ".onUpgradeTo30() callled");
        // The flag is set only when the user table has at least one row; commit writes
        // synchronously, unlike the apply calls elsewhere in this class.
        if (hasUserRows(db)) {
            Logger2.debug(TAG, ".onUpgradeTo30() user exists so set migrate flag in preference");
            PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT)).
                    edit().putBoolean("IS_OLD_CLIENT_NEEDING_MIGRATION_OF_LINUP_FILTERS_PREFERENCE_KEY", true).commit();
        }
    }

    private static boolean hasUserRows(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // Any error, such as a missing user table, is logged and treated as no rows, so the
            // method returns false.
            cursor = db.rawQuery("SELECT user_id FROM user", null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            Logger2.error(TAG, TAG + " onUpgradeTo30() no user found since error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public static void moveAppScopePrefs() {
        // Moves each of seven keys from one preferences file to the app-scope file: the value is
        // read with getString and written there, then removed from the old file. Keys not present
        // are left alone.
        SharedPreferences sharedPreferences = ConfigStore.getValue(AppKeys.CONTEXT).getSharedPreferences("peel_config", Context.MODE_PRIVATE);
        SharedPreferences appScopePrefs = ConfigStore.getValue(AppKeys.CONTEXT).getSharedPreferences("appscope_persist_props", Context.MODE_PRIVATE);
        if (sharedPreferences.contains(AppKeys.SETUP_DONE.getKeyName())) {
            appScopePrefs.edit().putString(AppKeys.SETUP_DONE.getKeyName(), sharedPreferences.getString(AppKeys.SETUP_DONE.getKeyName(), null)).apply();
            sharedPreferences.edit().remove(AppKeys.SETUP_DONE.getKeyName()).apply();
        }
        if (sharedPreferences.contains(AppKeys.NON_SETUP_SERVICE_ENABLED.getKeyName())) {
            appScopePrefs.edit().putString(AppKeys.NON_SETUP_SERVICE_ENABLED.getKeyName(), sharedPreferences.getString(AppKeys.NON_SETUP_SERVICE_ENABLED.getKeyName(), null)).apply();
            sharedPreferences.edit().remove(AppKeys.NON_SETUP_SERVICE_ENABLED.getKeyName()).apply();
        }
        if (sharedPreferences.contains(AppKeys.AUTO_SETUP_ENABLED.getKeyName())) {
            appScopePrefs.edit().putString(AppKeys.AUTO_SETUP_ENABLED.getKeyName(), sharedPreferences.getString(AppKeys.AUTO_SETUP_ENABLED.getKeyName(), null)).apply();
            sharedPreferences.edit().remove(AppKeys.AUTO_SETUP_ENABLED.getKeyName()).apply();
        }
        if (sharedPreferences.contains("show_tutorial")) {
            appScopePrefs.edit().putString("show_tutorial", sharedPreferences.getString("show_tutorial", null)).apply();
            sharedPreferences.edit().remove("show_tutorial").apply();
        }
        if (sharedPreferences.contains("video_wall_guide")) {
            appScopePrefs.edit().putString("video_wall_guide", sharedPreferences.getString("video_wall_guide", null)).apply();
            sharedPreferences.edit().remove("video_wall_guide").apply();
        }
        if (sharedPreferences.contains("video_wall_swipe_guide")) {
            appScopePrefs.edit().putString("video_wall_swipe_guide", sharedPreferences.getString("video_wall_swipe_guide", null)).apply();
            sharedPreferences.edit().remove("video_wall_swipe_guide").apply();
        }
        if (sharedPreferences.contains("video_wall_full_screen_guide")) {
            appScopePrefs.edit().putString("video_wall_full_screen_guide", sharedPreferences.getString("video_wall_full_screen_guide", null)).apply();
            sharedPreferences.edit().remove("video_wall_full_screen_guide").apply();
        }
    }

    public static void moveCountryPrefToAppScope() {
        // Copies the country string from the default preferences into the app-scope file, then
        // removes it from the default file.
        SharedPreferences sharedPreferences = ConfigStore.getValue(AppKeys.CONTEXT).getSharedPreferences("appscope_persist_props", Context.MODE_PRIVATE);
        SharedPreferences legacyCountryPref = PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT));
        String countryKey = AppKeys.COUNTRY.getKeyName();
        String countryStr = legacyCountryPref.getString(countryKey, null);
        // A missing or empty value leaves both files unchanged.
        if (!TextUtils.isEmpty(countryStr)) {
            sharedPreferences.edit().putString(countryKey, legacyCountryPref.getString(countryKey, null)).apply();
            legacyCountryPref.edit().remove(countryKey).apply();
        }
    }

    public static void clearWlanDialogPref() {
        SharedPreferences sharedPreferences = ConfigStore.getValue(AppKeys.CONTEXT).getSharedPreferences("network_setup", Context.MODE_PRIVATE);
        // A missing "wlan_network" counts as false, so "wlan_dialog" is removed unless that flag
        // is stored as true.
        boolean isWiFiEnabled = sharedPreferences.getBoolean("wlan_network", false);
        if (!isWiFiEnabled) {
            sharedPreferences.edit().remove("wlan_dialog").apply();
        }
    }

    public static void addRoomCountryCode(SQLiteDatabase db) {
        Cursor cursor = null;
        // The ALTER is outside the try, so if the column already exists the exception reaches the
        // caller.
        db.execSQL("ALTER TABLE room ADD COLUMN country_code TEXT");

        try {
            // The loop runs once for each room whose code is null or empty, which right after the
            // ALTER is every room.
            cursor = db.rawQuery("SELECT room_id FROM room WHERE country_code IS NULL OR country_code = ''", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ContentValues values = new ContentValues();
                    // The cast to Object makes String.valueOf use its Object overload, so the
                    // config value's toString is stored.
                    values.put("country_code", String.valueOf((Object) ConfigStore.getValue(AppKeys.COUNTRY)));
                    // The update has no where clause, so each pass writes the country to every
                    // room row.
                    db.update("room", values, null, null);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }
}
