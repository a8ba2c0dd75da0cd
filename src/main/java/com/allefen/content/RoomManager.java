/*
 * Keeps the signed-in user, the selected room and a map from room id to LiveLibrary as static
 * state, and keeps the channel lineup of the selected room's library up to date. loadRoom reads
 * the user bundle on a background task and builds one library per content room; setCurrentRoom
 * then picks the room's library, and ensureLineup loads its channels, first through the library's
 * own loadChannels and, if that yields nothing, from the lineup service through loadLineupLive,
 * which stores the result in DataStore and applies the user's aliases. Progress is reported
 * through the shared loading flag and notifier events with ids 0 and 1. Removing a room or library
 * strips the user's favorites, cuts and aliases for it and deletes its channel data once no other
 * room lists that library. The static maps are plain HashMaps, and only some methods are
 * synchronized.
 */
package com.allefen.content;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.library.LiveLibrary;
import com.allefen.content.user.User;
import com.allefen.control.ControlManager;
import com.allefen.control.RoomControl;
import com.allefen.data.BaseDataSource;
import com.allefen.data.ContentRoom;
import com.allefen.data.DataStore;
import com.allefen.data.LibraryInfo;
import com.allefen.data.TrackedKey;
import com.allefen.epg.model.DisplayResolution;
import com.allefen.epg.model.StationChannel;
import com.allefen.epg.model.client.Channel;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.tap.taplib.TapLiteLauncher;
import com.allefen.util.Logger2;
import com.allefen.util.StringUtils;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class RoomManager {

    private static final String logTag = RoomManager.class.getName();

    /**
     * Listeners on notifier get event 0 when a room setup starts and event 1 when it ends, fails
     * or is refused because one is already done.
     */
    public static class RoomStateNotifier extends TaskRunner.EventSource {}
    public static final RoomStateNotifier notifier = new RoomStateNotifier();
    /**
     * True once a room setup has finished or failed; loadRoom reads it under a lock on the flag
     * itself and, when it is true, only fires event 1 instead of loading again.
     */
    public static final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Volatile so background tasks see a user set on another thread; the other static fields have
     * no such guarantee.
     */
    private static volatile User currentUser;
    /**
     * Starts empty, which getCurrentRoom treats as no room selected; the reload path of
     * setCurrentRoom may also set it to null.
     */
    private static String currentRoomId = "";
    /**
     * Library of the current room; taken from libraryByRoom in setCurrentRoom, replaced by
     * setRoomLibrary and loadLineupLive, and cleared by changeLibraryId and clearSession.
     */
    private static LiveLibrary currentLibrary = null;
    /**
     * Library id to a map of channel number to shown alias, filled lazily by getAliasMap and
     * dropped per library by clearAliasCache whenever a lineup is reloaded.
     */
    private static final Map<String, Map<String, String>> aliasCache = new HashMap<>();
    /**
     * Null until the first addTrackedKey or setTrackedKeys call, so readers must handle null.
     */
    private static Set<TrackedKey> trackedKeys;
    /**
     * Room id to the LiveLibrary built for it; filled by loadRoom and setRoomLibrary, emptied by
     * clearSession.
     */
    private static Map<String, LiveLibrary> libraryByRoom =
            new HashMap<>();

    /**
     * Login to room
     * Use RoomStateNotifier to wait for room setup
     */
    public static void loadRoom(final String roomId) {

        synchronized (loading) {
            if (loading.get()) {
                // A room is already set up, so listeners are told at once that it is ready and no
                // reload starts.
                notifier.fireEvent(1, null, (Object[]) null);
                return;
            }
        }

        // Fired before the background task so listeners can show a loading state while the user
        // bundle is read.
        notifier.fireEvent(0, null, (Object[]) null);

        TaskRunner.runInBackground(logTag, "loading room " + roomId, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // get user profile
                                final Bundle bundle = DataStore.getInstance().getUserBundle();
                                // With no stored user the room is still set (to null) so listeners
                                // get the same start and end events as a normal load.
                                if (bundle == null) {
                                    setCurrentRoom(null, true, true, null);
                                    return;
                                }

                                setUser(new User(bundle.getString("id"), bundle));
                                // The new User built from the bundle must be stored before its
                                // rooms are read, since currentUser is what getRooms is called on.
                                ContentRoom[] cr = currentUser.getRooms();
                                if (cr != null && cr.length > 0) {

                                    for (ContentRoom contentRoom : cr) {
                                        // A null room is logged and skipped rather than stopping
                                        // the loop, so the remaining rooms still get libraries.
                                        if (contentRoom == null) {
                                            Logger2.warn(logTag, "user has a NULL content rooms!");
                                        } else {
                                            // get SINGLE INFO FOR NOW -- but there can be multiple live libs
                                            // associated with one room
                                            LibraryInfo info = DataStore.getInstance().getLibraryInfo(contentRoom.getLibraryIds());
                                            // getLibraryInfo is given all of the room's library
                                            // ids but returns at most one info, so each room gets
                                            // at most one library here.
                                            if (info == null) {
                                                Logger2.debug(logTag, "......No live libs for room: " + contentRoom.getId());
                                            } else {
                                                LiveLibrary library = new LiveLibrary(info.getId(), info.getMetadata());
                                                // A later room with the same id would overwrite this
                                                // entry.
                                                libraryByRoom.put(contentRoom.getId(), library);
                                            }
                                        }
                                    }
                                } else {
                                    Logger2.warn(logTag, "user has no content rooms!");
                                }

                                // Runs even when the user has no rooms; the current library then
                                // stays null and ensureLineup reports success without loading
                                // anything.
                                setCurrentRoom(roomId, true, true, null);
                            } catch (Exception e) {
                                Logger2.warn(logTag, logTag, e);
                                // On any error the flag is set and event 1 fired so waiting
                                // listeners are released, although no room has been selected.
                                synchronized (loading) {
                                    loading.set(true);
                                }
                                notifier.fireEvent(1, null, (Object[]) null);
                            }
                        }
                });
    }

    /**
     * @param reload true to reload the room's library and notify listeners
     */
    public static void setCurrentRoom(final String roomId, boolean reload, boolean uiUpdate, final TaskRunner.ResultCallback<String> callback) {

        Logger2.debug(logTag, "\nsetCurrentRoom: " + roomId + " -- reload: " + reload + " -- uiupdate: " + uiUpdate);

        // Without reload the room id only changes if the user has a room with that id, no events
        // are fired, and currentLibrary is left as it was, so the lineup check runs against the
        // previously selected library.
        if (!reload) {

            // Needs a non-null user whose room array is non-null, unlike getCurrentRoom which
            // checks both.
            ContentRoom[] cr = currentUser.getRooms();
            for (ContentRoom room : cr) {
                if (room.getId().equals(roomId)) {
                    currentRoomId = roomId;
                }
            }

            // lineup
            ensureLineup(new TaskRunner.ResultCallback<Void>() {
                @Override
                public void execute(boolean success, Void result, String id) {
                    if (callback != null) {
                        // Reports true whatever the lineup outcome was.
                        callback.execute(true, currentRoomId, null);
                    }
                }
            });
        } else {
            synchronized (loading) {
                // Cleared before event 0 so a loadRoom call made while this runs does not take the
                // short path and report the room as ready.
                loading.set(false);
            }
            notifier.fireEvent(0, null, (Object[]) null);

            currentRoomId = roomId;
            // A null or unknown room id yields a null library, and ensureLineup then reports
            // success without a lineup.
            currentLibrary = libraryByRoom.get(currentRoomId);

            //Librarys supplied
            synchronized (loading) {
                loading.set(true);
            }

            // Event 1 carries the uiUpdate flag as its second argument so listeners can decide
            // whether to refresh the screen.
            notifier.fireEvent(1, uiUpdate, (Object[]) null);

            // lineup
            ensureLineup(new TaskRunner.ResultCallback<Void>() {
                @Override
                public void execute(boolean success, Void result, String id) {
                    // On success the loading flag is set before the callback; a failed lineup
                    // reports failure to the callback.
                    if (success) {
                        // fire room change
                        synchronized (loading) {
                            // The flag is already true from the step above; setting it again
                            // leaves it true once the lineup has loaded.
                            loading.set(true);
                        }

                        if (callback != null) {
                            callback.execute(true, currentRoomId, null);
                        }
                    } else if (callback != null) {
                        // A failed lineup still reports the room id so the caller knows which room
                        // was being set.
                        callback.execute(false, currentRoomId, null);
                    }
                }
            });

        }
    }

    /**
     * Lets callers wait for the current library's lineup: with no current library, or with lineup
     * loading turned off in config while a callback is given, it reports success at once;
     * otherwise it passes the loadLineup result on without the channel list.
     */
    private static void ensureLineup(final TaskRunner.ResultCallback<Void> callback) {
        // lineup
        if (currentLibrary != null) {
            if (ConfigStore.getValue(AppKeys.LINEUP_DISABLED) && callback != null) {
                callback.execute(true, null, null);
            } else {

            loadLineup(currentLibrary, currentRoomId,
                    new TaskRunner.ResultCallback<List<Channel>>() {
                        @Override
                        public void execute(boolean success,
                                                 List<Channel> result,
                                                 String id) {
                            if (callback != null) {
                                callback.execute(success, null, null);
                            }
                        }
                    });
            }
        } else {

            if (callback != null) {
                callback.execute(true, null, null);
            }
        }
    }

    /**
     * Tries the library's own loadChannels first and only falls back to the lineup service when
     * that fails or returns an empty list; requires a non-null user whose room array is non-null.
     */
    public static void loadLineup(final LiveLibrary library,
                                  final String roomId, final TaskRunner.ResultCallback<List<Channel>> callback) {
        ContentRoom tmpRoom = null;
        final ContentRoom[] rooms = RoomManager.getUser().getRooms();
        for (ContentRoom room : rooms) {
            if (room.getId().equals(roomId)) {
                tmpRoom = room;
                break;
            }
        }
        // Stays null when no user room has roomId; loadLineupLive then fails its validation and
        // reports false.
        final ContentRoom targetRoom = tmpRoom;
        library.loadChannels(new TaskRunner.ResultCallback<List<Channel>>() {
            @Override
            public void execute(boolean success,
                                     final List<Channel> channels,
                                     String id) {
                if (success && channels != null && channels.size() > 0) {
                    // The alias cache for this library is dropped before aliases are reapplied so
                    // the next getAliasMap rebuilds from the updated channels.
                    clearAliasCache(library.getId());
                    applyAliasesAndCuts(roomId, library, channels);

                    if (callback != null) {
                        callback.execute(true, channels, null);
                    }
                } else {
                    // load from server
                    loadLineupLive(library, targetRoom, callback);
                }
            }
        });
    }

    /**
     * Used only when lineup loading is turned off, to make the given library current without
     * fetching channels.
     */
    private static void setLibrary(LiveLibrary library) {
        currentLibrary = library;
    }

    /**
     * Fetches the lineup for the library and room from the lineup service, turns each station into
     * a Channel, replaces the stored channels and reports the new list; any validation, HTTP or
     * network failure reports false with a null list.
     */
    public static void loadLineupLive(final LiveLibrary library, final ContentRoom room,
                                       final TaskRunner.ResultCallback<List<Channel>> callback) {
        Logger2.debug(RoomManager.logTag, "....... inside loadLineupLive()");

        // With lineups turned off the library becomes current even if it belongs to another room,
        // and success is reported with a null list.
        if (ConfigStore.getValue(AppKeys.LINEUP_DISABLED)) {
            setLibrary(library);

            if (callback != null) {
                callback.execute(true, null, null);
            }
        } else if (library == null || TextUtils.isEmpty(library.getId())
                || room == null || TextUtils.isEmpty(room.getId())
                || RoomManager.getUser() == null) {
            // Covers a missing library or room id and a missing user, since each is needed to
            // build the request below.
            Logger2.debug(
                    RoomManager.logTag,
                    "loadLineupLive validation failed, library id="
                            + (library == null ? "null" : library.getId())
                            + " getUser()=" + RoomManager.getUser()
                            + " room.getId()="
                            + (room == null ? "null" : room.getId()));

            if (callback != null) {
                callback.execute(false, null, null);
            }
        } else {
            // The request is sent asynchronously, keyed by library id, the configured country and
            // the user's lineup option for this room; the result arrives on the callbacks below.
            PeelCloud.getLineupResourceClient().getLineup(library.getId(), ConfigStore.getValue(AppKeys.COUNTRY), RoomManager.getUser().getLineupOption(room.getId())).enqueue(new Callback<List<StationChannel>>() {
                @Override
                public void onResponse(Call<List<StationChannel>> call, Response<List<StationChannel>> response) {
                    InsightsEvent.logResponse(response, 10);
                    if (response.isSuccessful() && response.body() != null) {
                        final List<StationChannel> stationChannelList = response.body();
                        final List<Channel> newList = new ArrayList<Channel>();
                        for (StationChannel station : stationChannelList) {
                            // toChannel returns null only for a null station, so null entries in
                            // the response are dropped.
                            Channel channel = toChannel(station, library.getId());
                            if (channel != null) {
                                newList.add(channel);
                            }
                        }

                        // save in DB
                        persistLineup(library.getId(), newList, new TaskRunner.ResultCallback<List<Channel>>() {
                            @Override
                            public void execute(boolean b, List<Channel> channels, String s) {

                                // persistLineup always reports true, so this branch runs for every
                                // successful response.
                                if (b) {
                                    // new channels

                                    // Need to clear out alias from the cache
                                    // so next time we call getAliasMap here, we can get the new alias map
                                    clearAliasCache(library.getId());

                                    // set the content library
                                    applyAliases(room.getId(), library, newList);
                                    library.setChannels(newList);

                                    Logger2.debug(RoomManager.logTag,
                                            "######## FINISHED setting new lineup");
                                }

                                // Records the refresh time per room; checkAndResetLineup compares
                                // against it to fetch again after two days.
                                String prefkey = "REFRESH_LINEUP_PREF_" + room.getId();
                                PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT))
                                        .edit().putLong(prefkey, System.currentTimeMillis()).apply();

                                if (callback != null) {
                                    callback.execute(true, newList, null);
                                }
                            }
                        });

                    } else {
                        // A non-2xx status or an empty body is treated as failure with no list.
                        if (callback != null) {
                            callback.execute(false, null, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<List<StationChannel>> call, Throwable t) {
                    if (callback != null) {
                        callback.execute(false, null, null);
                    }
                }
            });
        }

    }

    /**
     * Replaces the stored channels of one provider: existing rows are deleted first and the new
     * ones added only in the delete callback, so the add cannot be undone by a delete that
     * finishes later. Results of both steps are ignored and success is always reported with the
     * given list.
     */
    private static void persistLineup(final String providerId, final List<Channel> channels,
                                      final TaskRunner.ResultCallback<List<Channel>> callback) {
        DataStore.getInstance().deleteChannels(providerId, new TaskRunner.ResultCallback<Boolean>() {
            @Override
            public void execute(boolean clearResult, Boolean result, String id) {
                DataStore.getInstance().addChannels(channels,
                        new TaskRunner.ResultCallback<Boolean>() {
                            @Override
                            public void execute(boolean addResult, Boolean result,
                                                     String id) {
                                if (callback != null) {
                                    callback.execute(true, channels, null);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Builds the channel id as provider id, call sign and channel number with leading zeros
     * removed; for provider P1, call sign ABC and number 007 the id is P1ABC7, and 000 becomes an
     * empty suffix, giving P1ABC. Needs a non-null channel number; a null station gives null.
     */
    public static Channel toChannel(StationChannel station, String serviceProviderId) {
        Channel channel = null;
        if (station != null) {
            String id = new StringBuilder(serviceProviderId).append(station.getCallSign())
                    .append(station.getChannelNumber().replaceAll("^[0]*", "")).toString();
            String mode = station.getMode();
            channel = new Channel(id, station.getCallSign(), station.getChannelNumber(),
                    station.getStationImage(), station.getLang(), station.getName(),
                    station.getPrgsvcId(), null,
                    station.getResolution() == DisplayResolution.HD ? "hd" : "sd",
                    station.getSourceId(), mode, null, serviceProviderId, false, false);
        }
        return channel;
    }

    /**
     * Looks up each channel's alias in the user's alias bundle under the key room/library/channel,
     * for example r1/L/P1ABC7; channels without an entry keep their current alias, and cut flags
     * are not touched.
     */
    private static void applyAliases(String roomId, LiveLibrary library, List<Channel> channels) {
        Bundle aliases = currentUser.getAliases();
        Logger2.debug(logTag, "setAlias called ###");
        for (Channel channel : channels) {
            String alias = aliases.getString(roomId + "/" + library.getId() + "/" + channel.getId());
            if (alias != null) {
                Logger2.debug(logTag, "setAlias for channel.getChannelNumber()=" + channel.getChannelNumber() + " alias=" + alias);
                channel.setAlias(alias);
            }
        }
    }

    /**
     * Same alias lookup as applyAliases, and also sets every channel's cut flag from the user's
     * cut ids for this room and library, clearing flags left from earlier loads; a null cut set
     * leaves every channel uncut.
     */
    private static void applyAliasesAndCuts(String roomId, LiveLibrary library, List<Channel> channels) {
        Bundle aliases = currentUser.getAliases();
        Set<String> cutIds = currentUser.getCutChannelIds(roomId, library.getId());
        for (Channel channel : channels) {
            String alias = aliases.getString(roomId + "/" + library.getId() + "/" + channel.getId());
            if (alias != null) {
                channel.setAlias(alias);
            }
            if (cutIds != null && cutIds.contains(channel.getId())) {
                channel.setCut(true);
                continue;
            }
            channel.setCut(false);
        }
    }

    /**
     * Returns null when no room id is set, there is no user, the user's room array is null, or no
     * room has the current id.
     */
    public static ContentRoom getCurrentRoom() {
        if (!TextUtils.isEmpty(currentRoomId) && currentUser != null) {
            ContentRoom[] rooms = currentUser.getRooms();
            if (rooms != null) {
                for (ContentRoom room : rooms) {
                    if (room.getId().equals(currentRoomId)) {
                        return room;
                    }
                }

                return null;
            } else {
                Logger2.warn(logTag, "user.getRooms() is NULL");
                return null;
            }
        } else {

            Logger2.warn(logTag, "currentRoom: " + currentRoomId + " -- user null ? "
                    + (currentUser == null ? "NULL" : "user not null"));
            return null;
        }
    }

    public static String getCurrentRoomId() {
        return currentRoomId;
    }

    /**
     * The current room is kept only when it would leave the sole control room and isIframe is
     * true; otherwise it is removed even if current.
     */
    public static void removeRoom(String roomId, boolean isIframe) {

        if (currentRoomId.equals(roomId)
                && isIframe
                && ControlManager.INSTANCE.getRooms().size() == 1) {
            Logger2.warn(logTag, "can't remove current room " + roomId);
            return;
        }

        // Collects the provider ids of every room that stays, so providers still in use elsewhere
        // are not stripped below.
        Set<String> providers = new HashSet<>();
        List<ContentRoom> newRooms = new ArrayList<>();

        ContentRoom[] rooms = currentUser.getRooms();
        // Starts at 0 and records the index of the room with roomId; the loop writes it only on a
        // match.
        int idx = 0;
        for (int i = 0; i < rooms.length; i++) {
            ContentRoom room = rooms[i];
            if (!room.getId().equals(roomId)) {
                newRooms.add(room);
                providers.addAll(room.getProviderIds());
            } else {
                idx = i;
            }
        }

        ContentRoom toberemoved = rooms[idx];
        Collection<String> toberemovedproviderIds = toberemoved.getProviderIds();
        for (String id : toberemovedproviderIds) {
            // Each provider only the removed room used is passed to changeLibraryId, which drops
            // its user data for this room and deletes its channels when no other room lists it.
            if (!providers.contains(id)) {
                changeLibraryId(id, roomId);
            }
        }

        // The remaining rooms replace the user's list and are saved before the room's library
        // entry is dropped from the map.
        currentUser.setRooms(newRooms);
        currentUser.save();

        libraryByRoom.remove(roomId);
    }

    /**
     * Clears the user's session id before dropping the user, and empties the library state;
     * currentRoomId, aliasCache and trackedKeys are left as they are.
     */
    public static void clearSession() {

        if (currentUser != null) {
            currentUser.setSessionId((String) null);
        }

        currentUser = null;
        currentLibrary = null;
        libraryByRoom.clear();
    }

    /**
     * Attaches a library to a room: it becomes current only for the current room, the first room
     * with that id gets its library id, the library info and user are saved, and the map entry is
     * replaced.
     */
    public static synchronized void setRoomLibrary(LiveLibrary tlibrary, String roomId) {

        if (StringUtils.isEqual(getCurrentRoomId(), roomId)) {
            currentLibrary = tlibrary;
        }

        for (ContentRoom room : currentUser.getRooms()) {
            if (room.getId().equals(roomId)) {
                room.setLibraryId(tlibrary.getId());
                break;
            }
        }

        // set on data store
        LibraryInfo libraryInfo = new LibraryInfo(tlibrary.getType(), tlibrary.getId(),tlibrary.getName());
        DataStore.getInstance().saveLibraryInfo(libraryInfo);

        currentUser.save();

        libraryByRoom.put(roomId, tlibrary);
    }

    /**
     * Removes library newId from room roomId and deletes the user's favorites, cuts, aliases and
     * settings for it. If roomId is current and no library is current, it returns before changing
     * anything.
     */
    public static synchronized void changeLibraryId(String newId, String roomId) {
        if (StringUtils.isEqual(getCurrentRoomId(), roomId)) {
            if (currentLibrary == null) {
                return;
            }

            // The id match here is case-insensitive, while the per-room check below uses exact
            // equals.
            if (currentLibrary.getId().equalsIgnoreCase(newId)) {
                currentLibrary = null;
            }
        }

        // Becomes true when any other room lists newId; only then are the stored channels and
        // library info kept.
        boolean inAnotherRoom = false;
        ContentRoom[] contentRooms = currentUser.getRooms();
        for (ContentRoom room : contentRooms) {
            if (!room.getId().equals(roomId)) {
                if (!inAnotherRoom) {
                    String[] ids = room.getLibraryIds();
                    for (String id : ids) {
                        if (id.equals(newId)) {
                            inAnotherRoom = true;
                            break;
                        }
                    }
                }
            } else {
                room.removeLibraryId(newId);
            }
        }

        // The room's map entry is dropped whichever library it held.
        libraryByRoom.remove(roomId);

        currentUser.removeFavorites(roomId, newId);
        currentUser.removeCuts(roomId, newId);
        currentUser.removeAliases(roomId, newId);
        currentUser.removeLibrarySettings(roomId, newId);

        // Besides the per-library removals above, all favorites, cuts and aliases of the room are
        // cleared as well.
        currentUser.clearRoomFavorites(roomId);

        currentUser.clearRoomCuts(roomId);
        currentUser.clearRoomAliases(roomId);

        Bundle bundleCuts = currentUser.getCuts();
        if (bundleCuts != null) {
            bundleCuts.remove(roomId + "/" + newId);
        }

        Bundle bundleAliases = currentUser.getAliases();
        if (bundleAliases != null) {
            // Keys are collected first and removed afterwards, since removing while iterating the
            // key set could throw ConcurrentModificationException.
            Set<String> toremove = new HashSet<>();
            Set<String> keys = bundleAliases.keySet();
            for (String key : keys) {
                // Matches any key containing room/library, so for room r1 and library L the key
                // r1/L/P1ABC7 is removed.
                if (key.contains(roomId + "/" + newId)) {
                    toremove.add(key);
                }
            }

            for (String remove : toremove) {
                bundleAliases.remove(remove);
            }
        }

        currentUser.save();

        /* if no room is using this library after it has been changed, then remove it from cache
           also clearing the library object*/
        if (!inAnotherRoom) {
            // Passes a null callback, so the delete runs without anyone waiting for it.
            DataStore.getInstance().deleteChannels(newId, null);
            DataStore.getInstance().deleteLibrary(newId);
        }

    }

    /**
     * Get Library by service provider id
     *
     * @param libId service provider id
     *
     * @return LiveLibrary
     */
    public static synchronized LiveLibrary getLibraryById(String libId) {
        // Linear scan of the room map matching ids case-insensitively; with several rooms on one
        // library the first entry in HashMap order is returned. Every value must be non-null with
        // a non-null id.
        Iterator<Map.Entry<String, LiveLibrary>> it = libraryByRoom.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, LiveLibrary> entry = it.next();
            LiveLibrary library = entry.getValue();
            if (library.getId().equalsIgnoreCase(libId)) {
                return library;
            }
        }

        return null;
    }

    /**
     * The IR blaster (fruit) of the room's control room, or null.
     */
    public static BaseDataSource getRoomDevice(ContentRoom room) {
        // Null when the room is null, ControlManager has no instance, or it has no control room
        // for the room's control room id.
        RoomControl control = room == null || ControlManager.INSTANCE == null ? null : ControlManager.INSTANCE.getRoom(room.getControlRoomId());
        if (control != null) {
            // Reads every fruit from the local database and returns the first whose id equals the
            // control room's fruit id, or null if none does.
            for (BaseDataSource fruit : LocalDatabaseDao.getFruits(DataStore.getInstance().getReadableDatabase())) {
                if (fruit.getId().equals(control.getData().getFruitId())) {
                    return fruit;
                }
            }
        }
        return null;
    }

    public static synchronized LiveLibrary getRoomLibrary(String roomId) {

        return libraryByRoom.get(roomId);
    }

    @Deprecated
    public static LiveLibrary getCurrentLibrary() {
        return currentLibrary;
    }

    /**
     * Debug text of every room with its provider ids and, where getLibraryById finds one, the
     * library's zipcode; empty when there is no user.
     */
    public static String dumpState() {
        if (currentUser == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        ContentRoom[] rooms = currentUser.getRooms();

        if (rooms != null && rooms.length > 0) {
            for (ContentRoom room : rooms) {
                sb.append("\n\n**********************Content Room ID: " + room.getId() + "**********************");
                sb.append("\nRoom Name: " + room.getName());
                sb.append("\nRoom intid :" + room.getIntId());
                sb.append("\nProvider ID: "
                        + TextUtils.join(",", room.getProviderIds()));
                sb.append("\nControl Room Id: " + room.getControlRoomId());

                Collection<String> serviceproviders = room.getProviderIds();
                for (String id : serviceproviders) {
                    LiveLibrary library = getLibraryById(id);
                    sb.append("\nservice provider headendid: " + id);
                    if (library != null) {
                        sb.append("\nzipcode: " + library.getZipcode());
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Get channel Alias Map for current Library. If there is no alias for a channel, the Key n
     *  and Value are the same.
     *
     *  If there is no current Library, return null
     *
     * @return The channel Alias Map
     */
    public static Map<String, String> getAliasMap() {

        // Null when there is no current library or it has no channels yet.
        if (currentLibrary == null || currentLibrary.getChannels() == null) {
            return null;
        }

        // The cached map object itself is returned, so changes a caller makes to it persist until
        // clearAliasCache runs for this library.
        if (aliasCache.containsKey(currentLibrary.getId())) {
            return aliasCache.get(currentLibrary.getId());
        }

        Map<String, String> channelAlias = new HashMap<String, String>();
        for (Channel channel : currentLibrary.getChannels()) {

            // Both branches map the channel number to its alias value: number 7 with alias ABC
            // gives 7 to ABC, and with alias 7 gives 7 to 7. Each alias must be non-null, and a
            // repeated channel number keeps the last channel's alias.
            if (!channel.getAlias().equals(channel.getChannelNumber())) {
                channelAlias.put(channel.getChannelNumber(), channel.getAlias());
            } else {
                channelAlias.put(channel.getChannelNumber(), channel.getChannelNumber());
            }

        }

        aliasCache.put(currentLibrary.getId(), channelAlias);

        return aliasCache.get(currentLibrary.getId());
    }

    /**
     * Removing an id that is not cached does nothing, so calling this before a lineup has been
     * built is harmless.
     */
    public static void clearAliasCache(String libraryId) {

        if (aliasCache.containsKey(libraryId)) {
            aliasCache.remove(libraryId);
        }
    }

    public static User getUser() {
        return currentUser;
    }

    /**
     * The user is set before the try, so it stays set even if saving the id fails; any exception
     * there, such as a null user or context, is swallowed.
     */
    public static void setUser(User user) {
        currentUser = user;
        try {
            // save locally
            PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT))
                            .edit().putString("userid", currentUser.getUserId()).apply();
            TapLiteLauncher.setPeelUserId(currentUser.getUserId());
        } catch (Exception e) {
        }
    }

    /**
     * Prefers the id saved in preferences, which survives restarts, and falls back to the
     * in-memory user only when none was saved or reading failed.
     */
    public static String getSavedUserId() {
        String userId = null;
        try {
            userId = PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT)).getString("userid", null);
        } catch (Exception e) {
        }

        if (userId == null && currentUser != null) {
            userId = currentUser.getUserId();
        }

        return userId;
    }

    /**
     * The set is created on first use; an entry equal to one already held leaves the set unchanged
     * rather than replacing it.
     */
    public static void addTrackedKey(String roomId, String libId, String key, String value) {
        if (trackedKeys == null) {
            trackedKeys = new HashSet<>();
        }

        TrackedKey trackedKey = new TrackedKey(-1,
                roomId, libId, value, key, 1);
        trackedKeys.add(trackedKey);
    }

    public static void removeTrackedKey(String roomId, String libId, String key) {
        if (trackedKeys != null) {
            // The probe carries a null value, so removing works only if TrackedKey equality
            // ignores the value field.
            TrackedKey trackedKey = new TrackedKey(-1,
                    roomId, libId, null, key, 1);
            trackedKeys.remove(trackedKey);
        }
    }

    public static boolean isTracked(String roomId, String libId, String key) {
        if (trackedKeys != null) {
            // Uses the same null-valued probe as removeTrackedKey, so the result depends on
            // TrackedKey equality the same way.
            TrackedKey trackedKey = new TrackedKey(-1,
                    roomId, libId, null, key, 1);
            return trackedKeys.contains(trackedKey);
        }
        return false;
    }

    /**
     * Returns the live set, or null if none has been created or set.
     */
    public static Set<TrackedKey> getTrackedKeys() {
        return trackedKeys;
    }

    public static void setTrackedKeys(Set<TrackedKey> trackedKeys) {
        RoomManager.trackedKeys = trackedKeys;
    }

    /**
     * One more than the largest int id among the user's rooms, and at least 1: ids 1, 4 and 2 give
     * 5, and no user or no rooms give 1.
     */
    public static int nextRoomIntId() {
        int result = 1;
        if (currentUser != null) {
            ContentRoom[] rooms = currentUser.getRooms();
            if (rooms != null) {
                for (ContentRoom room : rooms) {
                    if (room.getIntId() >= result) {
                        result = room.getIntId() + 1;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Null rooms are skipped, unlike getCurrentRoom, and null is returned when no user, array or
     * match exists.
     */
    public static ContentRoom getRoomById(String roomId) {
        ContentRoom result = null;
        if (currentUser != null) {
            ContentRoom[] rooms = currentUser.getRooms();
            if (rooms != null) {
                for (ContentRoom room : rooms) {
                    if (room != null && room.getId().equals(roomId)) {
                        result = room;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true if there is at least one room with a library selected
     */
    public static boolean hasRoomWithLibrary() {
        // True as soon as any of the user's rooms has an entry in the room library map; rooms
        // whose ids are missing from the map do not count.
        boolean result = false;
        if (currentUser != null) {
            ContentRoom[] rooms = currentUser.getRooms();
            if (rooms != null) {
                for (ContentRoom room : rooms) {
                    if (getRoomLibrary(room.getId()) != null) {
                        return true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Check if needed to reset lineup
     */
    public static void checkAndResetLineup(ContentRoom room, LiveLibrary library) {

        // Refetches a room's lineup when its last recorded refresh is more than two days old; the
        // timestamp is written by loadLineupLive on success.
        Logger2.debug(logTag, "checkAndResetLineup called");

        if (room == null || TextUtils.isEmpty(room.getId())
                || library == null || TextUtils.isEmpty(library.getId())
                || RoomManager.getUser() == null) {

            Logger2.debug(logTag, "checkAndResetLineup called but validation failed!!!");

            return ;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT));
        String prefkey = "REFRESH_LINEUP_PREF_" + room.getId();
        // -1 marks a room that has never had its refresh time stored.
        long lastchecked = prefs.getLong(prefkey, -1l);

        if (lastchecked == -1) {

            Logger2.debug(logTag, "checkAndRefreshLineup skip since pref not set yet");
            // The first check only starts the clock, so no fetch happens until two days after it.
            prefs.edit().putLong(prefkey, System.currentTimeMillis()).apply();
        } else {

            long diff = System.currentTimeMillis() - lastchecked;
            // The limit is 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, two days, which still fits in
            // an int before it is widened for the compare.
            if (diff > 2 * 24 * 60 * 60 * 1000) {

                Logger2.debug(logTag, "checkAndRefreshLineup load new lineup since lastChecked=" + lastchecked);

                // Runs with no callback; a failed fetch leaves the old timestamp, so the next
                // check tries again.
                loadLineupLive(library, room, null);
            }
        }
    }

}
