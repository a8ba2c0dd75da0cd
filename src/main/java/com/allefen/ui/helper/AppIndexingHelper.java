package com.allefen.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.gson.reflect.TypeToken;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.control.RoomControl;
import com.allefen.data.DeviceRecord;
import com.allefen.ui.ControlPadActivity;
import com.allefen.util.model.AppIndexingData;
import com.allefen.util.Logger2;
import com.allefen.util.AppUtils;
import com.allefen.util.ActivityUtils;
import com.allefen.util.StreamUtils;
import com.allefen.util.TaskRunner;
import com.allefen.util.json.GsonProvider;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppIndexingHelper {

    private static final String TAG = AppIndexingHelper.class.getName();

    /**
     * 1. load indexing data from the bundled assets
     */
    public static List<AppIndexingData> loadIndexingData() {
        // Reads the bundled asset app_indexing_data.json as UTF-8 JSON into a list through Gson.
        // Any exception is logged and yields an empty list, and a null parse also becomes an empty
        // list, so callers can iterate the result without a null check.
        List<AppIndexingData> data = null;
        try {
            Type listType = new TypeToken<List<AppIndexingData>>() {
            }.getType();
            InputStreamReader reader = new InputStreamReader(ConfigStore.getValue(AppKeys.CONTEXT).getAssets().open("app_indexing_data.json"), "UTF-8");
            data = GsonProvider.getGson().fromJson(reader, listType);
            StreamUtils.closeQuietly(reader);
            if (data == null) {
                data = new ArrayList<>();
            }
        } catch (Exception e) {
            Logger2.error(TAG, TAG, e);
            data = new ArrayList<>();
        }
        return data;
    }


    /**
     * 2. remove old indexing url corresponding with data
     */
    public static void removeIndexedContent(List<AppIndexingData> data) {
        String scheme = "android-app://";
        String host = "http/peelindexing/data/?";
        String hostUrl = scheme + ConfigStore.getValue(AppKeys.CONTEXT).getPackageName() + "/" + host;
        for (AppIndexingData item : data) {
            Uri APP_URI = Uri.parse(hostUrl);
            String deeplinkTitle = item.getTitle();
            // A device type id equal to "1", compared ignoring case, gets " TV Remote" added to
            // the title; an empty or null id leaves the title unchanged.
            if (!TextUtils.isEmpty(item.getDeviceTypeId()) && item.getDeviceTypeId().equalsIgnoreCase(String.valueOf(1))) {
                deeplinkTitle += " TV Remote";
            }
            // The query string is appended as an already-encoded path, so its ?, & and =
            // characters and any raw field values go into the URI without escaping.
            String path = buildQueryString(item);
            Uri deeplinkURI = APP_URI.buildUpon().appendEncodedPath(path).build();
            Action viewAction = Actions.newView(deeplinkTitle, deeplinkURI.toString());
            Logger2.debug(TAG, "@@@@ data path here " + deeplinkTitle + " uri here " + deeplinkURI);
            // The view action for the same title and URI is ended before the URI is removed from
            // the index; neither call's result is checked here.
            FirebaseUserActions.getInstance().end(viewAction);
            FirebaseAppIndex.getInstance().remove(deeplinkURI.toString());
        }
    }

    /**
     * 3. Build the deeplink query string for the given indexing data
     */
    public static String buildQueryString(AppIndexingData data) {
        // Joins six fields in a fixed order; a null field is appended as the text "null" and
        // values are not URL-encoded. Example: content type "a", device type "1" and the rest
        // empty gives ?contentTypeId=a&deviceTypeId=1&codeSetId=&launchMode=&description=&title=.
        StringBuilder deeplinkPath = new StringBuilder();
        deeplinkPath.append("?contentTypeId=").append(data.getContentTypeId())
                .append("&deviceTypeId=").append(data.getDeviceTypeId())
                .append("&codeSetId=").append(data.getCodeSetId())
                .append("&launchMode=").append(data.getLaunchMode())
                .append("&description=").append(data.getDescription())
                .append("&title=").append(data.getTitle());
        return deeplinkPath.toString();
    }

    /**
     * 4. handle the indexed content from deeplinking, switch to the corresponding room and open the activity.
     */
    public static void handleIndexedContent(Uri data, final Activity activity) {
        // Expects a link built by buildRemoteUrl, whose path segments are room id, device id and
        // remote name. With fewer than two segments the link is rejected and
        // ConnectionRetry.retry() is called instead.
        List<String> requiredPath = data.getPathSegments();
        if (requiredPath == null || requiredPath.isEmpty() || requiredPath.size() < 2) {
            Logger2.error(TAG, "### proper content is not found from app indexed data");
            com.allefen.navigation.ConnectionRetry.retry();
            return;
        }
        final String roomId = requiredPath.get(0);
        final String deviceId = requiredPath.get(1);
        Logger2.debug(TAG, "### from app indexed content " + data.toString());

        // Segments that are empty strings are rejected the same way.
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(deviceId)) {
            Logger2.error(TAG, "### room id or deviceId not existed from indexed data");
            com.allefen.navigation.ConnectionRetry.retry();
            return;
        }
        //Switch to the indexed room unless it is already the current one
        RoomControl currentControl = ControlManager.RoomControlManager.getCurrentRoom();
        // Room ids are compared ignoring case; on a match the activity opens straight away on the
        // calling thread.
        if (currentControl != null && currentControl.getData().getId().equalsIgnoreCase(roomId)) {
            Logger2.info(TAG, "### room id matches, no switch needed");
            openActivityFromIndex(activity, deviceId);
        } else {
            Logger2.debug(TAG, "### switching to selected room " + roomId);
            // getRoom only checks that the room is known; the switch itself is done by
            // RoomManager.setCurrentRoom, which reports back through the callback.
            RoomControl selectedRoom = ControlManager.RoomControlManager.getRoom(roomId);
            if (selectedRoom != null) {
                RoomManager.setCurrentRoom(roomId, true, true, new TaskRunner.ResultCallback<String>() {
                    @Override
                    public void execute(boolean success, String data, String error) {
                        // The activity is started through TaskRunner.postToUi once setCurrentRoom
                        // has reported back; the success flag is not consulted before opening it.
                        TaskRunner.postToUi(TAG, "change room", new Runnable() {
                            @Override
                            public void run() {
                                openActivityFromIndex(activity, deviceId);
                            }
                        });
                    }
                });
            } else {
                Logger2.error(TAG, "### selected room is not found");
                com.allefen.navigation.ConnectionRetry.retry();
            }
        }
    }

    /**
     * 5. switch to selected activity
     */
    public static void openActivityFromIndex(Context context, String deviceId) {
        //      navigate to remote controller.
        Intent i = new Intent(context, ControlPadActivity.class);
        // The device id is mapped to an activity id through ActivityUtils.getActivityId.
        // ControlPadActivity receives that id inside a Bundle stored under the extra "bundle",
        // with "fromintent" set to true.
        String currentActivityId = ActivityUtils.getActivityId(deviceId);
        if (deviceId != null && currentActivityId != null) {
            Bundle b = new Bundle();
            b.putString("activityId", currentActivityId);
            b.putBoolean("fromintent", true);
            i.putExtra("bundle", b);
        } else {
            Logger2.error(TAG, "### selected activity is not existed in current room");
        }
        // The activity is started even when no activity id was found, just without the bundle
        // extra.
        context.startActivity(i);
    }


    /**
     * 6. index remote's for all user configured devices across all rooms
     **/
    public static void indexAllUserDevices(boolean containsDevices) {

        // The map is keyed by room id, and each value holds that room's devices. A null map, null
        // lists and devices without data are logged and skipped.
        Map<String, List<DeviceBase>> userDevices = ControlManager.getUserDevices();
        if (userDevices != null) {
            Iterator<Map.Entry<String, List<DeviceBase>>> iterator = userDevices.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<DeviceBase>> entry = iterator.next();
                String roomId = entry.getKey();
                List<DeviceBase> configuredDevices = entry.getValue();
                if (configuredDevices != null) {
                    Logger2.debug(TAG, "### user configured devices size " + configuredDevices.size() + " in room " + roomId);
                    for (DeviceBase base : configuredDevices) {
                        DeviceRecord deviceData = base.getData();
                        if (deviceData != null) {
                            String deviceType = AppUtils.getTypeName(deviceData.getTypeId());
                            String remoteName = deviceData.getName() + " " + deviceType + " Remote";
                            String remoteUrl = buildRemoteUrl(deviceData, remoteName, roomId);
                            Logger2.debug(TAG, "### new remote indexing url " + remoteUrl);
                            // The flag sets the direction for every device: true publishes each
                            // remote, false withdraws each one.
                            if (containsDevices) {
                                addIndexedRemote(remoteName, remoteUrl);
                            } else {
                                removeIndexedRemote(remoteName, remoteUrl);
                            }
                        } else {
                            Logger2.debug(TAG, "### device not existed");
                        }
                    }
                } else {
                    Logger2.debug(TAG, "### devices not existed in current room " + roomId);
                }
            }
        } else {
            Logger2.debug(TAG, "#### there are no devices configured by user");
        }
    }

    /**
     * 7. building the indexing url of a specific device in a room
     */
    public static String buildRemoteUrl(DeviceRecord deviceType, String remote, String roomId) {
        // The room id, device id and remote name are joined in that order and appended as an
        // already-encoded path, so spaces in the name are not escaped. handleIndexedContent relies
        // on this order to find the room at segment 0 and the device at segment 1.
        String appUri = "http://peelindexing/";
        Uri APP_URI = Uri.parse(appUri);
        StringBuilder pathBuilder = new StringBuilder();

        pathBuilder.append(roomId).append("/").append(deviceType.getDeviceId()).append("/").append(remote);
        APP_URI = APP_URI.buildUpon().appendEncodedPath(pathBuilder.toString()).build();
        return APP_URI.toString();
    }


    /**
     * 8. add each remote to app indexing
     **/
    public synchronized static void addIndexedRemote(final String remote, String url) {

        // The Indexable carries only the display name and URL; update inserts it, or replaces an
        // entry with the same URL. The method is synchronized on the class, but the update
        // completes asynchronously and the listeners only log the outcome.
        Indexable remoteToBeAdded =
                new Indexable.Builder()
                        .setName(remote)
                        .setUrl(url)
                        .build();

        Task<Void> addTask = FirebaseAppIndex.getInstance().update(remoteToBeAdded);

        addTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger2.info(TAG, "### App Indexing API: Successfully added " + remote + " to index");
            }
        });

        addTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                Logger2.error(TAG, "### App Indexing API: Failed to add " + remote + " to index. " + exception.getMessage());
            }
        });
    }

    /**
     * 9. Remove each remote from indexing.
     **/
    public static void removeIndexedRemote(final String remote, String url) {
        // Index removal is by URL alone, so the URL must be built exactly as it was when the
        // remote was added. The view action for the same name and URL is ended first, and the
        // listeners below only log the result.
        Action action = Actions.newView(remote, url);
        Logger2.debug(TAG, "### removing indexed remote for " + remote + " url here " + url);
        FirebaseUserActions.getInstance().end(action);
        Task<Void> task = FirebaseAppIndex.getInstance().remove(url);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger2.info(TAG, "### App Indexing API: Successfully deleted " + remote + " from index");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                Logger2.error(TAG, "### App Indexing API: Failed to Delete " + remote + " from index. " + exception.getMessage());
            }
        });
    }

    /**
     * 10. remove the indexed remotes of the devices in the selected room
     **/
    public static void indexRoomDevices(String selectedRoom) {
        // Only withdraws entries: each device of the given room gets its URL rebuilt the same way
        // as in indexAllUserDevices, and that URL is passed to removeIndexedRemote.
        List<DeviceBase> configuredDevices = ControlManager.RoomControlManager.getRoomDevices(selectedRoom);
        if (configuredDevices != null) {
            Logger2.debug(TAG, "### Room specific user configured devices size " + configuredDevices.size() + " in room " + selectedRoom);
            for (DeviceBase base : configuredDevices) {
                DeviceRecord deviceData = base.getData();
                if (deviceData != null) {
                    String deviceType = AppUtils.getTypeName(deviceData.getTypeId());
                    String remoteName = deviceData.getName() + " " + deviceType + " Remote";
                    String remoteUrl = buildRemoteUrl(deviceData, remoteName, selectedRoom);
                    Logger2.debug(TAG, "### Room specific new remote indexing url " + remoteUrl);
                    removeIndexedRemote(remoteName, remoteUrl);
                } else {
                    Logger2.debug(TAG, "### Room specific device not existed");
                }
            }
        } else {
            Logger2.debug(TAG, "### Room specific devices not existed in current room " + selectedRoom);
        }
    }
}
