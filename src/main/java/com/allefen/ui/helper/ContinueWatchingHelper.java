/*
 * Keeps the user's recently watched streaming programs as a JSON list in
 * continue_watching_videos.json inside a private app directory, with the static cachedVideos list
 * holding what saveVideo last wrote. saveVideo loads the file, drops one matching older entry,
 * caps the list and puts the new program first. updateSavedVideos overwrites the file with a given
 * list, or deletes the file when the list is empty. refreshContinueWatching sends the ribbon ids
 * gathered by getRibbonIds to the cloud, rebuilds the list from the first program of each returned
 * ribbon, stores it through updateSavedVideos and then hands the caller a ProgramGroup. Every
 * read, write and delete locates the file through findVideosFile.
 */
package com.allefen.ui.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.epg.client.RibbonResourceClient;
import com.allefen.epg.model.AspectRatio;
import com.allefen.epg.model.Ribbon;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.ui.model.CWStreamingVideoProgram;
import com.allefen.util.Logger2;
import com.allefen.util.StreamUtils;
import com.allefen.util.TaskRunner;
import com.allefen.util.json.GsonProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContinueWatchingHelper {

    public static final String TAG = ContinueWatchingHelper.class.getName();

    /**
     * Shared mutable state: saveVideo refills it with the exact list it writes, while
     * updateSavedVideos and deleteSavedVideos only empty it, so after those calls it no longer
     * mirrors the file.
     */
    public static List<CWStreamingVideoProgram> cachedVideos = new ArrayList<CWStreamingVideoProgram>();

    public static File getVideosDir() {
        // getDir returns the app-private directory and creates it on first use; the mkdirs call is
        // a second guard for the same case.
        Context context = new ContextWrapper(ConfigStore.getValue(AppKeys.CONTEXT));
        File directory = context.getDir("ContinueWatchingVideos", Context.MODE_PRIVATE);
        if (!directory.exists())
            directory.mkdirs();
        return directory;
    }

    /**
     * save recently watched video data into file
     */
    public static void saveVideo(CWStreamingVideoProgram newVideo, TaskRunner.ResultCallback<String> callback) {
        try {
            // A missing file means nothing has been saved yet, so the load step is skipped and the
            // write below creates a new file at the fixed name.
            File file = findVideosFile();
            boolean exists = false;
            if (file == null) {
                file = new File(getVideosDir(), "continue_watching_videos.json");
            } else {
                exists = true;
            }
            List<CWStreamingVideoProgram> videos = null;
            if (exists) {
                videos = loadSavedVideos();
                Logger2.debug(TAG, "### saved videos size.." + (videos == null ? 0 : videos.size()));
            }
            // The cache is emptied before being refilled, so it ends up holding only the list
            // written in this call.
            clearCachedVideos();
            if (videos == null || videos.size() == 0) {
                videos = new ArrayList<>();
            }
            Iterator<CWStreamingVideoProgram> iterator = videos.iterator();
            while (iterator.hasNext()) {
                CWStreamingVideoProgram video = iterator.next();
                // An existing entry is dropped when its program id equals the new one ignoring
                // case, when its program id is "ad", or when its deep link contains "youtube" and
                // it comes from the same non-empty ribbon as the new video. The break means at
                // most one entry is removed per save.
                if (video.getProgramDetails().getId().equalsIgnoreCase(newVideo.getProgramDetails().getId()) || "ad".equalsIgnoreCase(video.getProgramDetails().getId())
                        || (video.getProgramDetails().getDeepLink().contains("youtube") && !TextUtils.isEmpty(video.getRibbonId()) && video.getRibbonId().equalsIgnoreCase(newVideo.getRibbonId()))) {
                    iterator.remove();
                    break;//Since already directly deleting from list, no need to continue looping further.
                }
            }
            // Keeps the list at six after the insert below. Example: six stored entries with no
            // match lose index 5, leaving five, and adding the new one brings the list back to
            // six. If one entry was already removed above, the remaining five become six.
            if (videos.size() == 6) {
                videos.remove(5);
            }
            // Index 0 holds the most recent video, so saves keep the file ordered newest first.
            videos.add(0, newVideo);
            cachedVideos.addAll(videos);
            FileOutputStream fileOutput = new FileOutputStream(file);
            // The whole list replaces the previous file contents; an IOException sends false to
            // the callback.
            byte[] string = GsonProvider.getGson().toJson(cachedVideos).getBytes();
            fileOutput.write(string);
            fileOutput.close();
            callback.execute(true, "", "recently watched video is saved successfully.");
        } catch (IOException e) {
            callback.execute(false, "", "failed to save recently watched video.");
            Logger2.error(TAG, "Error while saveLastWatchedVideoIntoFile.." + e.getMessage());
        }
    }

    public static void updateSavedVideos(List<CWStreamingVideoProgram> videos, TaskRunner.ResultCallback<String> callback) {
        // An empty list deletes the file instead of writing "[]".
        if (videos.size() == 0) {
            // deleteSavedVideos also clears the cache, and its boolean result is not passed on, so
            // the callback reports success even when there was no file to delete.
            deleteSavedVideos();
            callback.execute(true, "", "### recently watched videos are cleared.");
        } else {
            Logger2.debug(TAG, "### started updating cw video.." + videos.size());
            File file = null;
            try {
                file = findVideosFile();
                if (file == null) {
                    file = new File(getVideosDir(), "continue_watching_videos.json");
                }
                Logger2.debug(TAG, "### updating videos.size." + videos.size());

                // The given list replaces the file contents wholesale; no merging with saved
                // entries and no six-item cap is applied here.
                FileOutputStream fileOutput = new FileOutputStream(file);
                byte[] string = GsonProvider.getGson().toJson(videos).getBytes();
                fileOutput.write(string);
                fileOutput.close();
            } catch (IOException e) {
                callback.execute(false, "", "### failed to update recently watched video.");
                Logger2.error(TAG, "Error while saveLastWatchedVideoIntoFile.." + e.getMessage());
            } finally {
                // The cache is emptied whether or not the write succeeded.
                clearCachedVideos();
                callback.execute(true, "", "### recently watched video is updated successfully.");
            }
        }
    }

    public static boolean deleteSavedVideos() {
        // Returns File.delete's result, or false when no saved file exists or the lookup throws.
        boolean isDeleted = false;
        try {
            File file = findVideosFile();
            if (file != null) {
                // The cache is cleared only when a file was found.
                clearCachedVideos();
                Logger2.debug(TAG, "### deleted current recently watched videos continue_watching_videos");
                isDeleted = file.delete();
            } else {
                Logger2.debug(TAG, "### could not find the requested recently watched videos file for continue_watching_videos");
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Error while deleting.." + e.getMessage());
        }
        return isDeleted;
    }

    /**
     * getting all recently watched video available in the file
     */
    public static List<CWStreamingVideoProgram> loadSavedVideos() {

        InputStreamReader reader = null;
        // Returns null when no file exists. If reading or parsing fails after the file was found,
        // the empty list created just before reading is returned instead, and an empty file can
        // yield null from Gson.
        List<CWStreamingVideoProgram> savedVideos = null;
        try {
            File file = findVideosFile();
            if (file != null) {
                savedVideos = new ArrayList<>();
                FileInputStream fileInput = new FileInputStream(file);
                DataInputStream dataInput = new DataInputStream(fileInput);
                reader = new InputStreamReader(dataInput, "UTF-8");
                Type listType = new TypeToken<List<CWStreamingVideoProgram>>() {
                }.getType();
                savedVideos = GsonProvider.getGson().fromJson(reader, listType);
                dataInput.close();
                fileInput.close();
            }
        } catch (IOException e) {
            Logger2.error(TAG, "Error while getSavedWatchedVideos.." + e.getMessage());
        } catch (JsonParseException e) {
            Logger2.error(TAG, "Error while getSavedWatchedVideos.." + e.getMessage());
        } finally {
            StreamUtils.closeQuietly(reader);
        }
        return savedVideos;
    }

    /**
     * getting the list of all ribbon ids from the saved videos
     */
    public static List<String> getRibbonIds() {
        // Ribbon ids come back in the file's order, skipping null entries and entries without a
        // ribbon id; an absent file gives an empty list.
        List<String> ribbonIds = new ArrayList<>();
        List<CWStreamingVideoProgram> savedVideos = loadSavedVideos();
        if (savedVideos != null) {
            for (CWStreamingVideoProgram video : savedVideos) {
                if (video != null && !TextUtils.isEmpty(video.getRibbonId()))
                    ribbonIds.add(video.getRibbonId());
            }
        }
        return ribbonIds;
    }

    /**
     * helper method to find the saved videos file in the videos directory
     */
    public static File findVideosFile() {
        // The directory listing is scanned for the name ignoring case rather than checking one
        // path. Null is returned when the directory is empty or cannot be listed, or when an error
        // occurs.
        File file = null;
        try {
            File videosDir = getVideosDir();
            File allFiles[] = videosDir.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                for (File innerFile : allFiles) {
                    if (innerFile.getName().equalsIgnoreCase("continue_watching_videos.json")) {
                        file = innerFile;
                        Logger2.debug(TAG, "found required file.." + file.getName());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Error while getting saved file.." + e.getMessage());
        }
        return file;
    }

    /**
     * unset previous cache
     */
    public static void clearCachedVideos() {
        // The same list object is kept and emptied, so references held elsewhere also see it
        // become empty.
        if (cachedVideos != null && cachedVideos.size() > 0) cachedVideos.clear();
    }

    /**
     * get fresh continue watching videos from cloud
     */
    public static void refreshContinueWatching(final String group_id, final String group_title, final int page_num, final String trck, List<String> ribbonIds,
                                               final TaskRunner.ResultCallback<ProgramGroup> callback) {
        // With a null or empty id list no request is sent and the callback is never called.
        if (ribbonIds != null && !ribbonIds.isEmpty()) {
            // The request passes the stored country, the saved user id and the ribbon ids joined
            // by commas, e.g. ["r1","r2"] becomes "r1,r2".
            PeelCloud.getRibbonResourceClient().getStreamingProgramGroupsForContinueWatching(ConfigStore.getValue(AppKeys.COUNTRY), RoomManager.getSavedUserId(),
                    TextUtils.join(",", ribbonIds), true).enqueue(new Callback<RibbonResourceClient.WrapperStreamingRibbonGroup>() {
                @Override
                public void onResponse(Call<RibbonResourceClient.WrapperStreamingRibbonGroup> call, Response<RibbonResourceClient.WrapperStreamingRibbonGroup> response) {
                    // Each response is recorded with InsightsEvent before its status or body is
                    // checked.
                    InsightsEvent.record(response, 10);
                    if (response.isSuccessful() && response.body() != null) {
                        List<Ribbon> ribbons = response.body().getGroups();
                        if (ribbons != null && !ribbons.isEmpty()) {
                            Logger2.debug(TAG, "#### fresh content size " + ribbons.size());
                            final List<ProgramAiring> videos = new ArrayList<>();
                            List<CWStreamingVideoProgram> newVideos = new ArrayList<>();
                            // Each ribbon with at least one program contributes only its first
                            // program, both as a saved record and as a ProgramAiring for the
                            // returned group; ribbons without programs are dropped.
                            for (Ribbon ribbon : ribbons) {
                                List<ProgramDetails> programs = ribbon.getPrograms();
                                if (programs != null && !programs.isEmpty()) {
                                    CWStreamingVideoProgram record = new CWStreamingVideoProgram();
                                    record.setRibbonId(ribbon.getId());
                                    record.setRibbonTitle(ribbon.getTitle());
                                    record.setAppDownloadLink(ribbon.getDownloadLink());
                                    record.setProgramDetails(programs.get(0));
                                    newVideos.add(record);
                                    videos.add(new ProgramAiring("", null, programs.get(0)));
                                }
                            }
                            // The rebuilt list replaces the saved file. If every ribbon lacked
                            // programs, newVideos is empty and the file is deleted; videos is then
                            // empty too, so the caller's callback is never invoked.
                            updateSavedVideos(newVideos, new TaskRunner.ResultCallback<String>() {
                                @Override
                                public void execute(boolean success, String data, String error) {
                                    if (success) {
                                        Logger2.debug(TAG, "#### fresh content updated in local successfully");
                                        if (videos.size() > 0) {
                                            // The group is returned with page_num + 1 (page 0
                                            // comes back as page 1) and a 16:9 aspect ratio.
                                            ProgramGroup group = new ProgramGroup(group_id, group_title, videos, (page_num + 1), false, trck, "ContinueWatching", null, false, AspectRatio.SIXTEEN_BY_NINE);
                                            callback.execute(true, group, "fresh continue watching data");
                                        }
                                    } else {
                                        Logger2.warn(TAG, "#### failed to update fresh content for continue watching videos in local");
                                        callback.execute(false, null, "failed to update fresh content for continue watching videos in local");
                                    }
                                }
                            });
                        } else {
                            Logger2.debug(TAG, "#### empty ribbons received from server or no fresh content found");
                            callback.execute(false, null, "fresh data not available");
                        }
                    } else {
                        Logger2.debug(TAG, "#### empty response from server while getting fresh continue watching videos");
                        callback.execute(false, null, "fresh data not available");
                    }
                }

                @Override
                public void onFailure(Call<RibbonResourceClient.WrapperStreamingRibbonGroup> call, Throwable t) {
                    Logger2.warn(TAG, "#### failed to get fresh continue watching videos");
                    // A network failure reports the same "fresh data not available" message as an
                    // empty or unsuccessful response.
                    callback.execute(false, null, "fresh data not available");
                }
            });
        }
    }
}
