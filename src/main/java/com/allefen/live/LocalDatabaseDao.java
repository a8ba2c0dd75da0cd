/*
 * Static helpers that create the app's local SQLite schema and read and write its rows: libraries,
 * users, custom button groups, data sources stored in the fruit table, rooms with their button
 * groups and activities, and channels. Every public method takes an SQLiteDatabase that the caller
 * has opened, and the class holds no connection or other state. Most readers follow one pattern:
 * run a query, walk the cursor from its first row when it has any, build model objects, log and
 * swallow any exception, and close the cursor in finally. A failure therefore returns whatever was
 * collected before it. Bundle metadata is kept in TEXT columns through BundleCodec.
 */
package com.allefen.live;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseArray;

import com.allefen.data.BaseDataSource;
import com.allefen.data.ItemGroup;
import com.allefen.data.LibraryInfo;
import com.allefen.data.RemoteKey;
import com.allefen.data.Room;
import com.allefen.data.source.LocalDataSource;
import com.allefen.data.source.ThirdPartyDataSource;
import com.allefen.epg.model.client.Channel;
import com.allefen.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class LocalDatabaseDao {

    private final static String tag = LocalDatabaseDao.class.getName();

    /**
     * With clean set, existing rows are emptied first. Each statement uses IF NOT EXISTS, so an
     * existing table keeps its current columns and only missing tables are created.
     */
    public static void createTables(SQLiteDatabase db, boolean clean) {
        if (clean)
            dropAllTables(db);

        db.execSQL("CREATE TABLE IF NOT EXISTS library (library_id TEXT PRIMARY KEY, scheme TEXT, " +
                "metadata TEXT)");


        db.execSQL("CREATE TABLE IF NOT EXISTS channel (id TEXT PRIMARY KEY, " +
                "prgsvcid TEXT, callsign TEXT, channelnumber TEXT, language TEXT, " +
                "name TEXT, tier TEXT, resolution TEXT, type INT, image TEXT, library_id TEXT, " +
                "is_fav INT DEFAULT 0, is_cut INT DEFAULT 0, alias TEXT, sourceid TEXT, " +
                "source TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS listing (id TEXT PRIMARY KEY, " +
                "library_id TEXT, node TEXT, grp TEXT, typ TEXT, title TEXT, genres TEXT, " +
                "rank INT DEFAULT 0, duration INT DEFAULT 0, description TEXT, image TEXT, " +
                "pictures TEXT, season TEXT, episodeNumber TEXT, metadata TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS room (room_id TEXT PRIMARY KEY, room_name TEXT, " +
                "fruit_id TEXT, activity_id TEXT, room_int_id INT, profile_room_id TEXT, " +
                "country_code TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS fruit (fruit_id TEXT PRIMARY KEY, " +
                "fruit_type INT DEFAULT 0, fruit_version TEXT, fruit_vendor TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS activity (activity_id TEXT PRIMARY KEY, " +
                "activity_name TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS room_activity (room_id TEXT, activity_id TEXT, " +
                "PRIMARY KEY (room_id, activity_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS device (device_id TEXT PRIMARY KEY, " +
                "device_int_id INT, device_category INT, brand_name TEXT, device_type INT, " +
                "codeset_id INT, always_on INT, device_ip TEXT, device_port INT, " +
                "device_extras TEXT, device_vendor TEXT, device_version TEXT, " +
                "room_device_id TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS activity_device (activity_id TEXT, " +
                "device_id TEXT, inputs TEXT, modes TEXT, " +
                "PRIMARY KEY (activity_id, device_id))");

        // One row per command: the composite key lets a codeset hold the same function name under
        // different ues values.
        db.execSQL("CREATE TABLE IF NOT EXISTS ir_code (codeset_id INT, frequency TEXT, " +
                "ues INT, func_name TEXT, display_name TEXT, " +
                "repeat_type TEXT, ir TEXT, main_frame TEXT, " +
                "repeat_frame TEXT, toggle_frame_1 TEXT, toggle_frame_2 TEXT, " +
                "toggle_frame_3 TEXT, toggle_frame_4 TEXT, end_frame TEXT, repeat_count INT, " +
                "is_input INT DEFAULT 0, is_custom INT DEFAULT 0, rank INT, " +
                "PRIMARY KEY(codeset_id, ues, func_name))");

        // group_id is assigned by SQLite, and insertCustomButtonGroup returns it as the new row
        // id.
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_button_group (room_id TEXT, " +
                "group_id INTEGER PRIMARY KEY AUTOINCREMENT, position INTEGER, display_name TEXT)");

        // Buttons belong to a group by group_id, and position is unique inside a group, so
        // getRooms can list them in position order.
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_button (group_id INT, position INT DEFAULT 0, cmd_name TEXT, " +
        				"device_id TEXT, type INT, PRIMARY KEY (group_id, position))");

        db.execSQL("CREATE TABLE IF NOT EXISTS user (user_id TEXT PRIMARY KEY, type TEXT, metadata TEXT)");

    }

    /**
     * Lists every table in sqlite_master and deletes all rows from each one except
     * android_metadata, using "1" as an always-true where clause. The tables themselves stay in
     * place, so createTables can run right after. Errors are only logged, which can leave later
     * tables untouched.
     */
    public static void dropAllTables(SQLiteDatabase db) {

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select name from sqlite_master where type = 'table'", null);
            Logger2.debug(tag, "table count: " + cursor.getCount());
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String table = cursor.getString(0);
                    if (!table.equals("android_metadata")) {
                        Logger2.debug(tag, "deleting table: " + table);
                        int count = db.delete(table, "1", null);
                        Logger2.debug(tag, count + " records deleted from table: " + table);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Logger2.error(tag, tag, e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Without metadata an empty string is stored. CONFLICT_IGNORE keeps an existing row with the
     * same library_id unchanged, so changes to an existing library are not stored by this method.
     */
    public static void insertLibrary(SQLiteDatabase db, LibraryInfo library) {

        ContentValues values = new ContentValues();
        values.put("library_id", library.getId());
        values.put("scheme", library.getScheme());
        values.put("metadata", library.hasMetadata() ? BundleCodec.encode(library.getMetadata()) : "");
        db.insertWithOnConflict("library", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Binds ids through one "?" per element. For example, three ids give "IN (?,?,?)". An empty
     * array makes createPlaceholders throw, and the catch then returns an empty list.
     */
    public static List<LibraryInfo> getLibrariesByIds(SQLiteDatabase db, String[] ids) {

        List<LibraryInfo> libraries = new ArrayList<LibraryInfo>();
        Cursor cursor = null;
        try {

            cursor = db.rawQuery("SELECT scheme, library_id, metadata FROM library WHERE library_id IN (" + createPlaceholders(ids.length) + ")", ids);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // The cursor columns are ordered scheme, library_id, metadata to match the
                    // LibraryInfo constructor arguments.
                    LibraryInfo li = new LibraryInfo(cursor.getString(0), cursor.getString(1), BundleCodec.decode(cursor.getString(2)));
                    libraries.add(li);
                } while (cursor.moveToNext());
            }


        } catch (Exception e) {
            Logger2.error(tag, tag, e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return libraries;
    }

    /**
     * CONFLICT_REPLACE overwrites every column of an existing user with the same user_id.
     */
    public static void insertUser(SQLiteDatabase db, String user_id, String type, Bundle metadata) {

        ContentValues values = new ContentValues();
        values.put("user_id", user_id);
        values.put("type", type);
        values.put("metadata", BundleCodec.encode(metadata));
        db.insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Changes only the metadata column; a user_id with no row updates nothing.
     */
    public static void updateUserMetadata(SQLiteDatabase db, String user_id, Bundle metadata) {
        ContentValues values = new ContentValues();
        values.put("metadata", BundleCodec.encode(metadata));
        db.update("user", values, "user_id = ?", new String[]{user_id});
    }

    public static void deleteUser(SQLiteDatabase db, String user_id) {
        db.delete("user", "user_id = ?", new String[]{user_id});
    }

    /**
     * Returns the row id from the insert. Because group_id is INTEGER PRIMARY KEY, that row id is
     * the new group_id, and it is -1 when the insert fails.
     */
    public static int insertCustomButtonGroup(SQLiteDatabase db, String roomId, int position, String displayName) {

        ContentValues values = new ContentValues();
        values.put("room_id", roomId);
        values.put("position", position);
        values.put("display_name", displayName);
        return (int) db.insertWithOnConflict("custom_button_group", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns null when no user has type 'legacy'. Otherwise it reads the last row of the result,
     * decodes its metadata and adds the user_id under the key "id".
     */
    public static Bundle getLegacyUser(SQLiteDatabase db) {

        Bundle user = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT user_id, type, metadata FROM user WHERE type = 'legacy'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToLast();
                user = BundleCodec.decode(cursor.getString(2));
                user.putString("id", cursor.getString(0));
            }


        } catch (Exception e) {
            Logger2.error(tag, tag, e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return user;
    }

    /**
     * The version column is left NULL when the source reports no version. A plain insert with an
     * existing fruit_id fails, and Android's insert reports that through its -1 return rather than
     * by throwing.
     */
    public static void insertFruit(SQLiteDatabase db, BaseDataSource fruit) {

        ContentValues values = new ContentValues();
        values.put("fruit_id", fruit.getId());
        values.put("fruit_type", fruit.getType());
        values.put("fruit_vendor", fruit.getVendor());
        if (!fruit.hasNoVersion()) {
            values.put("fruit_version", fruit.getVersion());
        }
        db.insert("fruit", null, values);
    }

    /**
     * Rebuilds each source from its stored type: 0 gives a LocalDataSource and 20 gives a
     * ThirdPartyDataSource.
     */
    public static List<BaseDataSource> getFruits(SQLiteDatabase db) {

        Cursor cursor = null;
        List<BaseDataSource> fruits = new ArrayList<BaseDataSource>();
        try {

            cursor = db.rawQuery("SELECT fruit_id, fruit_type, fruit_version, fruit_vendor FROM " +
                    "fruit", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    switch (cursor.getInt(1)) {
                        case 0:
                            fruits.add(new LocalDataSource(cursor.getString(0), cursor.getString(3), cursor.getString(2)));
                            break;
                        case 20:
                            fruits.add(new ThirdPartyDataSource(cursor.getString(0), cursor.getString(3), cursor.getString(2)));
                            break;
                        default:
                            // The exception leaves the loop for the outer catch, so the list
                            // returned holds only the rows read before the first unknown type.
                            throw new IllegalArgumentException("unknown fruit type " + cursor.getInt(1));
                    }
                } while (cursor.moveToNext());
            }


        } catch (Exception e) {
            Logger2.error(tag, tag, e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return fruits;
    }

    public static void insertRoom(SQLiteDatabase db, Room room) {

        Cursor cursor = null;
        try {

            // The next integer id is computed from existing rows; for example, stored ids 1, 2 and
            // 4 yield 5. On an empty table MAX yields NULL.
            cursor = db.rawQuery("SELECT MAX(room_int_id) + 1 AS new_id FROM room", null);
            cursor.moveToFirst();
            int roomIntId = cursor.getInt(0) == 0 ? 1 : cursor.getInt(0); //automatically gets a new_id larger than any other existing room_int_id, or 1 if first record
            ContentValues values = new ContentValues();
            values.put("room_id", room.getId());
            values.put("room_name", room.getName());
            values.put("fruit_id", room.getFruitId());
            values.put("activity_id", room.getActivityId());
            values.put("room_int_id", roomIntId);
            values.put("profile_room_id", room.getProfileRoomId());
            values.put("country_code", room.getCountryCode());
            // A room_id that already exists makes this insert fail without an exception, and the
            // existing row stays as it was.
            db.insert("room", null, values);

        } catch (Exception e) {
            Logger2.error(tag, tag, e);

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Changes only country_code for the room's id.
     */
    public static void updateRoomCountryCode(SQLiteDatabase db, Room room) {

        ContentValues values = new ContentValues();
        values.put("country_code", room.getCountryCode());
        db.update("room", values, "room_id = ?", new String[]{room.getId()});
    }

    public static void updateRoomFruitId(SQLiteDatabase db, String roomId, String fruitId) {

        ContentValues values = new ContentValues();
        values.put("fruit_id", fruitId);
        db.update("room", values, "room_id = ?", new String[]{roomId});
    }

    /**
     * The name is always written; activity_id, room_int_id and profile_room_id are written only
     * when set, where a room_int_id of 0 or less counts as unset. fruit_id and country_code have
     * their own update methods.
     */
    public static void updateRoom(SQLiteDatabase db, Room room) {

        ContentValues values = new ContentValues();
        values.put("room_name", room.getName());

        if (room.getActivityId() != null) {
            values.put("activity_id", room.getActivityId());
        }

        if (room.getIntId() > 0) {
            values.put("room_int_id", room.getIntId());
        }

        if (room.getProfileRoomId() != null) {
            values.put("profile_room_id", room.getProfileRoomId());
        }

        db.update("room", values, "room_id = ?", new String[]{room.getId()});
    }

    /**
     * Link rows in room_activity are removed before the room row itself.
     */
    public static void deleteRoom(SQLiteDatabase db, Room room) {

        db.delete("room_activity", "room_id = ?", new String[]{room.getId()});
        db.delete("room", "room_id = ?", new String[]{room.getId()});
    }

    /**
     * Returns null rather than an empty array when the table has no rows. Each room is filled with
     * its button groups and its activity ids through further queries per room.
     */
    public static Room[] getRooms(SQLiteDatabase db) {

        Cursor cursor = null;
        Room[] rooms = null;
        try {

            cursor = db.rawQuery("SELECT room_id, room_name, fruit_id, activity_id, room_int_id, " +
                    "profile_room_id, country_code FROM room", null);
            if (cursor.getCount() > 0) {
                rooms = new Room[cursor.getCount()];
                int cnt = 0;
                cursor.moveToFirst();
                do {
                    String roomId = cursor.getString(0);
                    Room room = new Room(cursor.getString(1), roomId, cursor.getInt(4));
                    room.setFruitId(cursor.getString(2));
                    if (cursor.getString(3) != null) {
                        room.setActivityId(cursor.getString(3));
                    }
                    room.setProfileRoomId(cursor.getString(5));
                    room.setCountryCode(cursor.getString(6));

                    //custom button
                    Cursor cb_group_cursor = db.rawQuery("SELECT group_id, display_name, position FROM custom_button_group" +
                            " WHERE room_id = ? order by position", new String[]{roomId});
                    if (cb_group_cursor.getCount() > 0) {
                        cb_group_cursor.moveToFirst();
                        // Groups are keyed by group_id. They are read in position order, and each
                        // group keeps its position in its ItemGroup.
                        SparseArray<ItemGroup> remoteGroups = new SparseArray<>();
                        do {
                            int groupId = cb_group_cursor.getInt(0);
                            List<RemoteKey> remoteKeys = new ArrayList<>();
                            // groupId is an int read from the database and is placed straight into
                            // the SQL text.
                            Cursor cb_cursor = db.rawQuery("SELECT  position, cmd_name, device_id, type FROM custom_button" +
                                    " WHERE group_id = " + groupId + " order by position", null);
                            if (cb_cursor.getCount() > 0) {
                            	cb_cursor.moveToFirst();
                            	do {
                                //add it to the list
	                            	int position = cb_cursor.getInt(0);
                            		// RemoteKey receives position, type, cmd_name and device_id
                            		// from the row, with 0 as its last argument.
                            		remoteKeys.add(new RemoteKey(position, cb_cursor.getInt(3), cb_cursor.getString(1), cb_cursor.getString(2), 0));
                            	} while (cb_cursor.moveToNext());
                            }
                            cb_cursor.close();
                            remoteGroups.put(groupId, new ItemGroup(cb_group_cursor.getInt(2), groupId, cb_group_cursor.getString(1), remoteKeys));

                        } while (cb_group_cursor.moveToNext());
                        room.setItemGroups(remoteGroups);
                    }
                    cb_group_cursor.close();

                    Cursor cb_media_cursor = db.rawQuery("SELECT activity_id FROM room_activity WHERE room_id = ?", new String[]{room.getId()});

                    if (cb_media_cursor.getCount() > 0) {
                        List<String> temp = new ArrayList<>();
                        cb_media_cursor.moveToFirst();

                        do {
                            // NULL activity ids are skipped, and setActivities is called only when
                            // at least one id remains.
                            if (!cb_media_cursor.isNull(0)) {
                                temp.add(cb_media_cursor.getString(0));
                            }
                        } while (cb_media_cursor.moveToNext());

                        if (temp.size() > 0) {
                            room.setActivities(temp.toArray(new String[temp.size()]));
                        }
                    }
                    cb_media_cursor.close();

                    // cnt advances once per room row, so on success every slot of the array sized
                    // from getCount is filled. After an exception the later slots stay null.
                    rooms[cnt++] = room;

                } while (cursor.moveToNext());
            }


        } catch (Exception e) {
            Logger2.error(tag, tag, e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return rooms;
    }

    public static List<Channel> getChannels(SQLiteDatabase db, String libraryId) {
        List<Channel> channels = new ArrayList<Channel>();
        Cursor cursor = null;
        try {

            // Selects every column and reads values by column name, so the order of columns in the
            // table does not matter.
            cursor = db.query("channel", null, "library_id = ?", new String[]{libraryId}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String callsign = cursor.getString(cursor.getColumnIndex("callsign"));
                    String prgsvcid = cursor.getString(cursor.getColumnIndex("prgsvcid"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String channelnumber = cursor.getString(cursor.getColumnIndex("channelnumber"));
                    String image = cursor.getString(cursor.getColumnIndex("image"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    String language = cursor.getString(cursor.getColumnIndex("language"));
                    String tier = cursor.getString(cursor.getColumnIndex("tier"));
                    String alias = cursor.getString(cursor.getColumnIndex("alias"));
                    String sourceid = cursor.getString(cursor.getColumnIndex("sourceid"));
                    String source = cursor.getString(cursor.getColumnIndex("source"));
                    boolean is_cut = cursor.getInt(cursor.getColumnIndex("is_cut")) == 1;

                    // The integer type becomes a label: 0 gives "SD", 1 gives "HD" and any other
                    // value gives "B". The favourite argument is always passed as false, whatever
                    // is_fav holds.
                    Channel channel = new Channel(id, callsign, channelnumber, image, language, name,  prgsvcid, tier,  type == 0 ? "SD" : (type == 1 ? "HD" : "B"), sourceid, source, alias, libraryId, false, is_cut);

                    channels.add(channel);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Logger2.error(tag, tag, e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return channels;
    }

    /**
     * All rows are written in one transaction. If any row throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back every row from this call.
     */
    public static void insertChannels(SQLiteDatabase db, List<Channel> channels) {

        try {

            db.beginTransaction();
            for (Channel channel : channels) {
                ContentValues values = new ContentValues();
                values.put("id", channel.getId());
                values.put("prgsvcid", channel.getPrgsvcId());
                values.put("callsign", channel.getCallsign());
                values.put("channelnumber", channel.getChannelNumber());
                values.put("language", channel.getLang());
                values.put("name", channel.getName());
                values.put("tier", channel.getTier());
                values.put("type", channel.getType());
                values.put("image", channel.getImageurl());
                values.put("library_id", channel.getLibraryId());
                values.put("sourceid", channel.getSourceId());
                values.put("source", channel.getSource());
                values.put("is_cut", channel.isCut());
                values.put("is_fav", false);
                // replace works as INSERT OR REPLACE on the id key, so a channel that is already
                // stored is rewritten with is_fav reset to false.
                db.replace("channel", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger2.error(tag, tag, e);

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every channel of one library; errors are logged and not passed on.
     */
    public static void deleteChannelsByLibrary(SQLiteDatabase db, String library_id) {
        try {

            db.delete("channel", "library_id = ?", new String[]{library_id});

        } catch (Exception e) {
            Logger2.error(tag, tag, e);

        }
    }

    /**
     * Produces length question marks joined by commas by appending "?," each time and dropping the
     * final comma. For example, 2 gives "?,?". With a length of 0 there is no comma to drop, and
     * deleteCharAt(-1) throws.
     */
    private static String createPlaceholders(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("?,");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
