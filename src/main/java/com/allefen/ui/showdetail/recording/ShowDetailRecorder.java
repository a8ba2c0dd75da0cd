/*
 * Backs the show detail card: it tunes the TV to an airing, offering a choice when several
 * distinct airings remain, sets and clears reminders, fetches streaming options, seasons, episodes
 * and related videos, and schedules recordings on a network DVR. Clicks reach onClick, which
 * dispatches on the view id and reads an index into airings from the view tag, so setAirings and
 * setSelectedAiring must be called before the matching buttons are used. Recording runs as a
 * chain: recordAiring checks the airing and the stored login, then login, registration, connect
 * and delayed status polling lead to recordOnDvr, scheduleCloudRecording and showDvrRoomsDialog.
 * These steps share the token, prefs, dvrRoomId and dialog fields, and because network replies
 * arrive on callbacks, dialog work is posted to the UI thread through TaskRunner.
 */
package com.allefen.ui.showdetail.recording;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.navigation.FragmentNavigator;
import com.allefen.content.RoomManager;
import com.allefen.content.airing.AiringFilter;
import com.allefen.content.library.LiveLibrary;
import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.content.model.ReminderContent;
import com.allefen.content.model.ReminderItem;
import com.allefen.content.model.ReminderKey;
import com.allefen.content.model.ReminderType;
import com.allefen.control.ControlManager;
import com.allefen.dvr.model.DvrCapabilities;
import com.allefen.dvr.model.DvrListResponse;
import com.allefen.dvr.model.DvrStatusResponse;
import com.allefen.dvr.model.LoginResponse;
import com.allefen.epg.client.VodSeasonsResourceClient;
import com.allefen.epg.model.AspectRatio;
import com.allefen.epg.model.Platform;
import com.allefen.epg.model.Ribbon;
import com.allefen.epg.model.StreamingEpisode;
import com.allefen.epg.model.VodOptions;
import com.allefen.epg.model.client.Channel;
import com.allefen.epg.model.client.NotificationRibbon;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.Schedule;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.setup.DeviceSetupActivity;
import com.allefen.ui.ResourceIds;
import com.allefen.ui.RibbonCache;
import com.allefen.ui.showdetail.ShowDetailFragment;
import com.allefen.ui.showdetail.SingleSelectionAdapter;
import com.allefen.util.AppUtils;
import com.allefen.util.DateUtils2;
import com.allefen.util.DialogUtils;
import com.allefen.util.DvrDialogs;
import com.allefen.util.DvrManager;
import com.allefen.util.Logger2;
import com.allefen.util.ResourceUtil;
import com.allefen.util.ScreenTracker;
import com.allefen.util.TaskRunner;
import com.allefen.util.TaskRunner.ResultCallback;
import com.allefen.util.ViewingTracker;
import com.allefen.util.reminder.ReminderManager;
import com.allefen.util.reminder.ReminderManagerProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Show card actions: tuning, reminders, streaming lookups and DVR recording.
 */
public class ShowDetailRecorder implements View.OnClickListener {

    private static final String TAG = ShowDetailRecorder.class.getName();

    public static int maxItems = 5;

    public static int maxRetries = 5;

    /**
     * Host activity for every dialog, toast, inflation and SharedPreferences lookup made by this
     * recorder.
     */
    protected FragmentActivity activity;

    /**
     * Channel library of the room that was current at construction. It is null when that room has
     * no library, and then the provider flag is false and dvrCapabilities stays null.
     */
    protected LiveLibrary liveLibrary;

    // Airings
    public List<ProgramAiring> airings;

    /**
     * Airing the card currently shows. The vod button and watchOnTv read it without a null check,
     * so it must be set before either is used.
     */
    private ProgramAiring selectedAiring;

    /**
     * Static, so each new recorder overwrites it with its own host. The static fetchVodOptions and
     * tuneToAiring both use whichever host was stored last.
     */
    protected static Context appContext;

    // View related
    public LayoutInflater inflater;

    /**
     * Dialog listing alternate airings. It is assigned after the list listener is set up but
     * before the dialog is shown, so any row click can dismiss it.
     */
    public AlertDialog watchOnDialog;

    /**
     * Ids passed in at construction and exposed through getters; nothing else in this class reads
     * them.
     */
    private final String showId, parentShowId;

    /**
     * Sent with the tune event in tuneToAiring; it stays null unless setSourceTag is called.
     */
    private String sourceTag = null;

    /**
     * Program type sent with the tune event; it stays null unless setProgramType is called.
     */
    private String programType = null;

    /**
     * Shared reminder manager, taken from ReminderManagerProvider once in the constructor.
     */
    private ReminderManager reminderManager;

    /**
     * Passed to ScreenTracker each time a watch action runs, in both onClick and playOnTv.
     */
    private String watchSourceId;

    /**
     * Passed to ScreenTracker just before a new reminder is set from the reminder icon.
     */
    private String reminderSourceId;

    /**
     * View handed to tuneChannelWithFeedback, so tune feedback is shown relative to it.
     */
    private View anchorView;

    /**
     * Insight context sent with tune, reminder and vod events and passed to device setup.
     */
    public int insightContext;

    /**
     * Accumulated reminder cache that refreshReminders merges into. It stays null until the first
     * refresh that matches something, and the team-only reminder click searches it.
     */
    private List<ReminderContent> reminderContents;

    /**
     * Result of the latest refreshReminders call only; each call replaces it with a new list.
     */
    private List<ReminderContent> matchedReminders;

    /**
     * login
     */

    private String token;

    /**
     * Holds the constructor's autoLaunch flag. It only decides which path an automatic recording
     * takes.
     */
    private final boolean cloudRecording;

    /**
     * Private preference file. It is assigned in the constructor's auto-record path or in
     * recordAiring, and checkDvrStatus writes the connected flag through it, so one of those must
     * have run first.
     */
    private SharedPreferences prefs;

    /**
     * Public dialog fields let callers dismiss whatever is still showing.
     */
    public AlertDialog loginDialog;

    public AlertDialog recordChoiceDialog;

    /**
     * DVR chosen in the rooms dialog. showDvrRoomsDialog sets it to the first entry and each row
     * tap replaces it; the Done button sends it to scheduleRecording.
     */
    private String dvrRoomId;

    public AlertDialog roomsDialog;

    private AlertDialog recordSuccessDialog;

    public AlertDialog loginErrorDialog;

    private HashMap<String, Boolean> pendingLogins = new HashMap<>();

    /**
     * True only when the room's library has DVR capabilities and matches one fixed provider name;
     * it gates recordAiring, isFutureAiring and updateRecordButton.
     */
    private boolean isDirectvProvider;

    /**
     * Capabilities for the library name. Its id is sent to registerUser and connectToDvr, and
     * recordOnDvr checks it for null to pick a path.
     */
    private DvrCapabilities dvrCapabilities;

    /**
     * False until the first failed status check schedules its retry. It then marks that the next
     * failure is the final one.
     */
    private AtomicBoolean statusChecking;

    /**
     * Built once in the constructor with the recording request text; it is never shown in this
     * class.
     */
    private Toast requestToast;

    /**
     * autoRecord with a non-null airing starts a recording at once; the rest of the constructor
     * only caches lookups for later clicks.
     */
    public ShowDetailRecorder(final FragmentActivity host, View anchorView, String showId, String parentShowId,
                              boolean autoLaunch, boolean autoRecord, ProgramAiring airing) {
        this.inflater = LayoutInflater.from(host);
        this.activity = host;
        // Overwrites the static context shared by every instance; see the field note.
        appContext = host;
        this.anchorView = anchorView;
        this.showId = showId;
        this.parentShowId = parentShowId;
        // Looks up the library of the current room; it may be null.
        this.liveLibrary = RoomManager.getRoomLibrary(RoomManager.getCurrentRoomId());
        // The DVR capability check runs before the name comparison, and all three conditions must
        // hold for the flag to be true.
        this.isDirectvProvider = liveLibrary != null && DvrManager.hasCapabilities(liveLibrary.getName())
                && liveLibrary.getName().equalsIgnoreCase("DIRECTV") ? true : false;
        reminderManager = ReminderManagerProvider.getInstance();
        statusChecking = new AtomicBoolean();
        statusChecking.set(false);
        this.cloudRecording = autoLaunch;
        if (liveLibrary != null) {
            // Only filled when a library exists, so DVR steps that read dvrCapabilities.getId()
            // need a library.
            dvrCapabilities = DvrManager.getCapabilities(liveLibrary.getName());
        }
        // An automatic recording runs in the constructor. With autoLaunch true, it goes through
        // recordAiring, which covers the future-airing check and the login. With autoLaunch false,
        // it goes straight to the series/episode choice dialog, using the token stored for the
        // current room.
        if (autoRecord && airing != null) {
            if (cloudRecording) {
                recordAiring(airing);
            } else {
                // Keys in this file are prefixed with the room id, e.g. "<roomId>_token". If no
                // token is stored, the fixed default string is used.
                prefs = activity.getSharedPreferences("private_prefs", Context.MODE_PRIVATE);
                token = prefs.getString(RoomManager.getCurrentRoomId() + "_token", "ACME");
                // Skips the login and future-airing checks and opens the series/episode dialog
                // straight away with the airing's start time.
                scheduleCloudRecording(airing.getSchedule().getStartTime().getTime(), airing);
            }
        }
        // Created after any automatic recording has started.
        requestToast = Toast.makeText(activity, ResourceIds.StringIds.recording_request, Toast.LENGTH_LONG);
    }

    public String getShowId() {
        return showId;
    }

    public String getParentShowId() {
        return parentShowId;
    }

    public void setAirings(List<ProgramAiring> airings) {
        this.airings = airings;
    }

    /**
     * Callers set this before the vod button or watchOnTv use it; see the field note.
     */
    public void setSelectedAiring(ProgramAiring airing) {
        this.selectedAiring = airing;
    }

    public ProgramAiring getSelectedAiring() {
        return selectedAiring;
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public void setProgramType(String type) {
        this.programType = type;
    }

    /*
     * Show card
     */

    public void fetchStreamingVodOptions(final String showIdValue, final ResultCallback callback)
    {
        // Reports success only when at least one option passes VodLauncher.filterVodOptions. The
        // filtered list is passed as the callback data.
        Logger2.debug(TAG, "getStreamingVod about to fetch showId=" + showIdValue);

        PeelCloud.getVodClient().getVodOptions(showIdValue).enqueue(new Callback<List<VodOptions>>()
        {
            @Override
            public void onResponse(Call<List<VodOptions>> call, Response<List<VodOptions>> response)
            {
                InsightsEvent.trackResponse(response, 10);
                // A failed call, a null body or an empty list all report false with no data.
                if (response.isSuccessful() && response.body() != null && response.body().size() >= 1)
                {
                    List<VodOptions> options = response.body();
                    Logger2.debug(TAG, "getStreamingVod, options.size()=" + options.size());

                    List<VodOptions> filteredOptionsList =  VodLauncher.filterVodOptions(options);
                    // A non-empty reply whose options are all filtered out still reports false,
                    // but it hands over the empty list rather than null.
                    callback.execute((filteredOptionsList.size() > 0), filteredOptionsList, null);
                }
                else
                {
                    callback.execute(false, null, null);
                }
            }

            @Override
            public void onFailure(Call<List<VodOptions>> call, Throwable t)
            {
                Logger2.error(TAG, TAG, t);
                callback.execute(false, null, null);
            }
        });
    }

    /**
     * Unlike fetchStreamingVodOptions, this reports true for any successful reply, even when the
     * preferred-provider list is empty. It uses the static appContext, so some recorder must have
     * been built first.
     */
    public static void fetchVodOptions(String showIdValue, final ResultCallback callback) {

        Logger2.debug(TAG, "about to fetch showId=" + showIdValue);

        PeelCloud.getVodClient().getVodOptions(showIdValue).enqueue(new Callback<List<VodOptions>>() {

            @Override
            public void onResponse(Call<List<VodOptions>> call, Response<List<VodOptions>> response) {
                InsightsEvent.trackResponse(response, 20);
                if (response.isSuccessful() && response.body() != null) {
                    List<VodOptions> options = response.body();

                    // Reorders or selects options by preferred provider using the last host
                    // context.
                    List<VodOptions> optionsList = VodLauncher.getPreferredProviderList(appContext, options);
                    callback.execute(true, optionsList, null);

                } else {
                    callback.execute(false, null, null);
                }
            }

            @Override
            public void onFailure(Call<List<VodOptions>> call, Throwable t) {
                Logger2.error(TAG, TAG, t);
                callback.execute(false, null, null);
            }
        });

    }

    /**
     * Loads the episodes of one season for the configured country. A successful reply is passed on
     * as-is, even with a null body.
     */
    public void fetchEpisodes(String season, String showIdValue, final ResultCallback callback) {

        Logger2.debug(TAG, "about to fetch showIds=" + season);


        // Arguments are the show id, the season and the country from ConfigStore; the country
        // value must be set, because toString is called on it.
        PeelCloud.getVodSeasonsResourceClient().getEpisodes(showIdValue, season, ConfigStore.get(AppKeys.COUNTRY).toString()).enqueue(new Callback<List<StreamingEpisode>>() {

            @Override
            public void onResponse(Call<List<StreamingEpisode>> call, Response<List<StreamingEpisode>> response) {

                if (!response.isSuccessful()) {
                    callback.execute(false, null, null);
                } else {

                    List<StreamingEpisode> episodeList = response.body();

                    callback.execute(true, episodeList, null);
                }
            }

            @Override
            public void onFailure(Call<List<StreamingEpisode>> call, Throwable t) {
                Logger2.error(TAG, TAG, t);
                callback.execute(false, null, null);
            }
        });
    }

    /**
     * Loads the season map for the show with the fixed country code "US", not the configured
     * country that fetchEpisodes uses. It then keeps only seasons with a supported provider.
     */
    public void fetchStreamingSeasons(String showIdValue, final ResultCallback<List<String>> callback) {

        Logger2.debug(TAG, "about to fetch showId=" + showIdValue);

        PeelCloud.getVodSeasonsResourceClient().getStreamingSeasons(showIdValue, "US").enqueue(new Callback<Map<String, VodSeasonsResourceClient.WrapperAppPackages>>() {
            @Override
            public void onResponse(Call<Map<String, VodSeasonsResourceClient.WrapperAppPackages>> call, Response<Map<String, VodSeasonsResourceClient.WrapperAppPackages>> response) {
                InsightsEvent.trackResponse(response, 10);
                if (!response.isSuccessful() || response.body() == null) {
                    callback.execute(false, null, null);
                } else {

                    Map<String, VodSeasonsResourceClient.WrapperAppPackages> seasonsList = response.body();
                    Logger2.debug(TAG, "seasons len : " + seasonsList.size());


                    // An empty map leaves this null, and an empty map and a map with no supported
                    // seasons both end in the false branch below.
                    List<String> filterdSeasons = null;
                    if (seasonsList.size() > 0) {
                        filterdSeasons = getSupportedSeasons(seasonsList);
                    }

                    if (filterdSeasons == null || filterdSeasons.size() <= 0) {
                        callback.execute(false, null, null);
                    } else {
                        callback.execute(true, filterdSeasons, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<Map<String, VodSeasonsResourceClient.WrapperAppPackages>> call, Throwable t) {
                Logger2.error(TAG, TAG, t);
                callback.execute(false, null, null);
            }
        });
    }

    /**
     * Returns the seasons that have a supported streaming provider, sorted by season number.
     */
    private List<String> getSupportedSeasons(Map<String, VodSeasonsResourceClient.WrapperAppPackages> streamingSeasonsMap) {
        // Each key is a season number as text, and each value lists the provider entries for that
        // season.
        Set<String> streamingSeasonsList = streamingSeasonsMap.keySet();
        Logger2.debug(TAG, "getSortedSeasonNumbersListHelper seasons.toString=" + streamingSeasonsMap.toString());

        List<String> supportedStreamingSeasonsList = new ArrayList<>();

        for (String key : streamingSeasonsList) {
            VodSeasonsResourceClient.WrapperAppPackages appPkgDetails = streamingSeasonsMap.get(key);
            List<String> vodProvidersList = appPkgDetails.getPackages();

            // A season with a null package list is dropped, as is one where hasSupportedProvider
            // finds nothing usable.
            if (vodProvidersList != null && hasSupportedProvider(vodProvidersList)) {
                supportedStreamingSeasonsList.add(key);
            }

        }

        // Sorts numerically rather than as text: "10","2","1" becomes "1","2","10", where a text
        // sort would give "1","10","2".
        Collections.sort(supportedStreamingSeasonsList, new Comparator()
                        {
                            @Override
                            public int compare(Object o1, Object o2)
                            {
                                return compareSeasons((String) o1, (String) o2);
                            }

                            public int compareSeasons(String s1, String s2)
                            {
                                int s1Int = 0;
                                try
                                {
                                    // If either key is not an integer, the exception leaves the
                                    // result at 0, so that pair compares as equal.
                                    s1Int = Integer.parseInt(s1) - Integer.parseInt(s2);
                                }
                                catch (NumberFormatException ex)
                                {
                                    // do nothing
                                }
                                return s1Int;
                            }
                        }
        );

        return supportedStreamingSeasonsList;
    }

    /**
     * helper to determine if a list of season's has a supported provider.
     */
    private boolean hasSupportedProvider(List<String> downloadLinks) {

        // Stops at the first entry that resolves to an Android package VodLauncher supports. An
        // empty list or a list of blank entries returns false.
        Logger2.debug(TAG, "isSupportedStreaminProvider downloadLinks.toString=" + downloadLinks.toString());

        boolean ret = false;

        for (String key : downloadLinks) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            // Turns a provider entry into its Android package name; blank results are skipped by
            // the check below.
            String packageName = VodOptions.getAndroidPackageName(key, Platform.ANDROID);
            if (!TextUtils.isEmpty(packageName) && VodLauncher.isSupportedHost(packageName)) {
                Logger2.debug(TAG, "isSupportedStreamingProvider packageName=" + packageName);
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Posts to the UI thread, so it can be called from a callback thread; it is shown right after
     * the login dialog closes.
     */
    public void showLoginToast() {
        TaskRunner.runOnUiThread(TAG, "show login toast", new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, ResourceUtil.getString(ResourceIds.StringIds.dvr_please_wait), Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Record and reminder views carry an int tag indexing into airings.
        final int id = v.getId();

        if (id == ResourceIds.ResIds.watch_on_tv) {

            // With no devices in the room, the user is sent to device setup instead of tuning.
            if (ControlManager.instance.getCurrentRoom().hasDevices()) {
                watchOnTv(v);
                ScreenTracker.setSourceId(watchSourceId);
            } else {
                // save passback information
                Bundle args = new Bundle();

                // The passback class name and an empty passback bundle let the setup activity know
                // which fragment the user came from.
                args.putString("passback_clazz", FragmentNavigator.getCurrentFragment(activity).getClass().getName());
                Bundle fragBundle = new Bundle();
                args.putBundle("passback_bundle", fragBundle);
                Intent intent = new Intent(appContext, DeviceSetupActivity.class);
                // target start activity
                args.putString("parentClazz", appContext.getClass().getName());
                args.putInt("insightcontext", insightContext);

                intent.putExtra("bundle", args);
                appContext.startActivity(intent);

            }
        } else if (id == ResourceIds.ResIds.reminder_icon) {

            // The tag is the position of this row's airing in airings, set by whoever built the
            // row.
            int index = (int) v.getTag();
            ProgramAiring airing = airings.get(index);
            // The current reminder state of the airing decides whether this click sets or removes
            // a reminder.
            ReminderType type = reminderManager.getReminderType(airing, true);

            final String parentId = airing.getProgram().getParentId();
            String episodeId = airing.getProgram().getId();
            // Falls back to the parent id when the episode id is null or empty, so events always
            // carry an id.
            final String programId = episodeId == null || episodeId.length() == 0 ? parentId : episodeId;

            if (type == ReminderType.NO_REMINDER) {
                // click to set reminder
                final InsightsEvent event = new InsightsEvent()
                        .setEventId(253)
                        .setShowId(parentId)
                        .setEpisodeId(programId)
                        .setContextId(125);
                // set sourceid for screen tracker
                ScreenTracker.setSourceId(reminderSourceId);
                // The source id is set before the reminder is saved, so the screen tracker records
                // this card as the source.
                reminderManager.setReminder(airing, event, insightContext, true, null);
            } else if (type == ReminderType.REMINDER_TEAM_ONLY) {
                // The team id comes from a second tag on the view. The first reminder in the cache
                // with that key id is removed, and nothing happens when the cache is still null.
                String teamId = (String) v.getTag(ResourceIds.ResIds.reminder_team_id);
                if (reminderContents != null) {
                    for (ReminderContent content : reminderContents) {
                        if (content.getReminderKey().getId().equals(teamId)) {
                            reminderManager.removeReminderByKey(content.getReminderKey(), true);
                            break;
                        }
                    }
                }
            } else {
                // click to unset reminder
                boolean noUndo = airing.getSchedule().getStartTime().getTime() == 0 || airing.getSchedule().getStartTime().getTime() < System.currentTimeMillis();
                // The removal event is sent only after the manager reports success.
                reminderManager.removeReminder(airing, type, noUndo, new ResultCallback() {
                    @Override
                    public void execute(boolean successful, Object data, String msg) {
                        if (successful) {
                            new InsightsEvent()
                                    .setEventId(254)
                                    .setShowId(parentId)
                                    .setEpisodeId(programId)
                                    .setContextId(125)
                                    .send();
                        }
                    }
                });
            }
        } else if (id == ResourceIds.ResIds.record_btn) {
            // record
            final int index = (int) v.getTag();
            // A null entry at that index does nothing; otherwise recordAiring runs its
            // future-airing and login checks.
            final ProgramAiring airing = airings.get(index);

            if (airing != null) {
                recordAiring(airing);
            }
        } else if (id == ResourceIds.ResIds.vod_btn) {
            // The vod button only sends an analytics event built from the selected airing; it does
            // not launch anything here.
            ProgramDetails program = getSelectedAiring().getProgram();
            final String parentId = program.getParentId();
            final String programId = program.getId() == null || program.getId().length() == 0 ? parentId : program.getId();
            // A missing season is sent as an empty string, and a missing episode id falls back to
            // the parent id.
            final String season = program.getSeason() == null || program.getSeason().length() == 0 ? "" : program.getSeason();
            new InsightsEvent()
                    .setEventId(281)
                    .setShowId(parentId)
                    .setEpisodeId(programId)
                    .setContextId(insightContext)
                    .setProgramType(program.getProgramType())
                    .setSeason(season).send();
        }

    }

    public List<ReminderContent> getReminderContents() {
        return reminderContents;
    }

    public List<ReminderContent> getMatchedReminders() {
        return matchedReminders;
    }

    /**
     * Fetches all reminders, keeps those keyed by orginalId or by any id in parentIds, and merges
     * them into reminderContents. The callback reports whether the merged cache holds anything.
     */
    public void refreshReminders(final String orginalId, final List<String> parentIds, final boolean saveReminder, final ResultCallback<Void> callback) {
        reminderManager.fetchReminders(true, new ResultCallback<Map<ReminderKey, List<ReminderItem>>>() {
            @Override
            public void execute(boolean successful, Map<ReminderKey, List<ReminderItem>> data, String msg) {
                // Replaced on every call, so it holds only this fetch's matches.
                matchedReminders = new ArrayList<>();
                if (data != null) {
                    for (Map.Entry<ReminderKey, List<ReminderItem>> entry : data.entrySet()) {
                        // A ReminderKey is built from the id and compared with equals. Matching
                        // the original id keeps the entry's item list.
                        if (entry.getKey().equals(new ReminderKey(orginalId))) {
                            matchedReminders.add(new ReminderContent(entry.getKey(), entry.getValue()));
                        }
                        if (parentIds != null) {
                            for (String parentId : parentIds) {
                                if (entry.getKey().equals(new ReminderKey(parentId))) {
                                    // Parent matches keep their items only when saveReminder is
                                    // true; otherwise they are added with a null item list.
                                    matchedReminders.add(new ReminderContent(entry.getKey(), saveReminder ? entry.getValue() : null));
                                }
                            }
                        }
                    }
                    if (matchedReminders.size() > 0) {
                        if (reminderContents == null) {
                            reminderContents = new ArrayList<>();
                        }

                        for (ReminderContent content : matchedReminders) {
                            List<ReminderItem> reminderItemList = content.getReminderItemList();

                            // Contains and the loop below both use ReminderContent.equals, so an
                            // equal entry already in the cache is updated in place rather than
                            // added again.
                            if (reminderContents.contains(content)) {
                                ReminderContent reminderContent = null;
                                for (ReminderContent item : reminderContents) {
                                    if (item.equals(content)) {
                                        reminderContent = item;
                                        break;
                                    }
                                }
                                if (reminderContent != null) {
                                    List<ReminderItem> newReminderItemList = reminderContent.getReminderItemList();
                                    if (reminderItemList != null) {
                                        // A cached entry with no items gets a new list so the
                                        // first new item can be added.
                                        if (newReminderItemList == null) {
                                            newReminderItemList = new ArrayList<ReminderItem>();
                                        }
                                        // only the first item that is not stored yet is merged
                                        for (ReminderItem item : reminderItemList) {
                                            if (!newReminderItemList.contains(item)) {
                                                newReminderItemList.add(item.copy());
                                                break;
                                            }
                                        }
                                    }
                                    // The cached key is replaced by a copy only when the new key
                                    // carries an extra value; otherwise the old key stays.
                                    if (content.getReminderKey().getExtra() != null) {
                                        reminderContent.setReminderKey(content.getReminderKey().copy());
                                    }
                                    reminderContent.setReminderItemList(newReminderItemList);

                                }
                            } else {
                                // Entries not yet cached are added with copied keys and items, so
                                // later edits to the fetched data do not reach the cache. A null
                                // item list stays null.
                                List<ReminderItem> newReminderItemList = null;
                                if (reminderItemList != null) {
                                    newReminderItemList = new ArrayList<>();
                                    for (ReminderItem item : reminderItemList) {
                                        newReminderItemList.add(item.copy());
                                    }
                                }

                                ReminderContent newReminderContent = new ReminderContent(content.getReminderKey().copy(), newReminderItemList);
                                reminderContents.add(newReminderContent);
                            }
                        }
                    }
                    if (callback != null) {
                        // Success reflects the whole cache, so it can be true even when this fetch
                        // matched nothing.
                        callback.execute(reminderContents != null && reminderContents.size() > 0, null, null);
                    }
                } else if (callback != null) {
                    // A null reminder map reports false; matchedReminders is then left as the new
                    // empty list.
                    callback.execute(false, null, null);
                }
            }
        });
    }

    /**
     * Builds the airings offered for "watch on TV". Ended airings are dropped, then repeats of a
     * channel number, and each program that airs on exactly two channels is narrowed by channel
     * type.
     */
    private List<ProgramAiring> getDistinctAirings()
    {
        List<ProgramAiring> distinctAirings = new ArrayList<>();
        Set<String> channelIds = new HashSet<>();
        Map<String, List<ProgramAiring>> overLapPrograms = new HashMap<>();

        for (ProgramAiring programAiring : airings)
        {
            Schedule schedule = programAiring.getSchedule();
            ProgramDetails programDetails = programAiring.getProgram();

            // check airings that are past so we do not show them
            long startMs = schedule.getStartTime().getTime();
            long endMs = startMs + schedule.getDurationMillis();
            // An airing that is on now or in the future is kept; e.g. one that started 10 minutes
            // ago with 30 minutes' duration is not ENDED.
            boolean isPresentOrFuture = AiringFilter.getAiringStatus(startMs, endMs) != AiringFilter.ENDED;
            if (!isPresentOrFuture)
            {
                continue;
            }

            // check for duplicate channel airings return first occurrence ONLY
            if (channelIds.contains(schedule.getChannelNumber()))
            {
                continue;
            }

            channelIds.add(schedule.getChannelNumber());

            // group airings by program id
            if (!overLapPrograms.containsKey(programDetails.getId()))
            {
                overLapPrograms.put(programDetails.getId(), new ArrayList<>());
            }
            overLapPrograms.get(programDetails.getId()).add(programAiring);
        }


        Iterator<String> overLapProgramsIter = overLapPrograms.keySet().iterator();
        while (overLapProgramsIter.hasNext())
        {
            String key = overLapProgramsIter.next();

            List<ProgramAiring> overlapList = overLapPrograms.get(key);
            // Only pairs are narrowed. The types of both channels are looked up in the library,
            // and the loop stops as soon as both are known.
            if (overlapList.size() == 2)
            {
                int localType = -1;
                int espnType = -1;

                for (Channel mapping : liveLibrary.getChannels())
                {
                    if (mapping.getId().equals(overlapList.get(0).getChannelId()))
                    {
                        localType = mapping.getType();
                    }

                    if (mapping.getId().equals(overlapList.get(1).getChannelId()))
                    {
                        espnType = mapping.getType();
                    }

                    if (localType > -1 && espnType > -1)
                    {
                        // With different types, the first airing is kept if its channel type is 1,
                        // otherwise the second. E.g. types 1 and 2 keep the first; types 3 and 1
                        // keep the second. Equal types keep both.
                        if (localType != espnType)
                        {
                            if (localType == 1)
                            {
                                distinctAirings.add(overlapList.get(0));
                            }
                            else
                            {
                                distinctAirings.add(overlapList.get(1));
                            }
                        }
                        else
                        {
                            distinctAirings.addAll(overlapList);
                        }
                        // If either channel id is not found in the library, the loop ends without
                        // adding either airing of the pair.
                        break;
                    }
                }
            }
            else
            {
                // Groups of one, or of three or more, are added whole.
                distinctAirings.addAll(overLapPrograms.get(key));
            }
        }

        return distinctAirings;
    }

    private void watchOnTv(View v)
    {
        // Zero or several distinct airings lead to the choice dialog; only exactly one tunes
        // directly.
        final List<ProgramAiring> distinctAirings = getDistinctAirings();
        if (distinctAirings.size() == 1)
        {
            // a single distinct airing: tune to the selected airing directly
            String channel = distinctAirings.get(0).getSchedule().getChannelNumber();
            // The channel is normalized before the alias lookup; an empty or null channel is
            // passed through unchanged.
            String channelNumber = !TextUtils.isEmpty(channel) ? AppUtils.normalizeChannelNumber(channel) : channel;
            String alias = null;
            Map<String, String> aliasMap = RoomManager.getAliasMap();
            if (aliasMap != null)
            {
                alias = aliasMap.get(channelNumber);
            }
            // Disables the button for 3000 ms to block repeated taps while the tune starts.
            AppUtils.disableViewTemporarily(v, TAG, 3000);
            // Tunes using the alias (which may be null) and the selected airing's channel id.
            // tuneToAiring then sends its own tune with feedback and the event.
            AppUtils.tuneChannel(activity, alias, getSelectedAiring().getChannelId() , insightContext);
            tuneToAiring(getSelectedAiring());

            ViewingTracker.trackAiring(getSelectedAiring());
        }
        else
        {
            // alert user of overlapping airing options
            showAlternateAirings(activity, distinctAirings);
        }

    }

    /**
     * Shows the airings as a single-choice list. The AtomicInteger holds the checked row and is
     * shared by the adapter and the click listener, so recycled rows show the right state.
     */
    private void showAlternateAirings(final Context context, final List<ProgramAiring> airings)
    {
        final View dialogView = inflater.inflate(ResourceIds.LayoutIds.show_details_watchons, null);
        final ListView listView = (ListView) dialogView.findViewById(ResourceIds.ResIds.watchons);

        // Starts at 0, so the first row is shown checked before any tap.
        final AtomicInteger index = new AtomicInteger(0);

        listView.setAdapter(new ArrayAdapter<ProgramAiring>(context,
                ResourceIds.LayoutIds.show_details_watchon_item, airings) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = inflater.inflate(ResourceIds.LayoutIds.show_details_watchon_item, parent, false);
                }

                ProgramAiring programAiring = getItem(position);
                Calendar currCal = Calendar.getInstance();
                currCal.setTimeInMillis(programAiring.getSchedule().getStartTime().getTime());

                ProgramDetails programDetails = programAiring.getProgram();
                Schedule airingSchedule = programAiring.getSchedule();

                TextView tv = (TextView) view.findViewById(ResourceIds.ResIds.title);
                // Uses the full title only when the short title is null.
                tv.setText(programDetails.getTitle() == null ? programDetails.getFullTitle() : programDetails.getTitle());

                TextView infoView = (TextView) view.findViewById(ResourceIds.ResIds.info);
                StringBuilder info = new StringBuilder();

                boolean hasSeasonKey = false;

                // A season of "0" or empty is left out, and the episode is handled the same way
                // below.
                if (!TextUtils.isEmpty(programDetails.getSeason()) && !programDetails.getSeason().equalsIgnoreCase("0")) {
                    info.append(ResourceUtil.getString(ResourceIds.StringIds.season_name, programDetails.getSeason()));
                    hasSeasonKey = true;
                }

                if (!TextUtils.isEmpty(programDetails.getEpisodeNumber()) && !programDetails.getEpisodeNumber().equalsIgnoreCase("0")) {
                    // The comma appears only when a season was written; e.g. season 2, episode 5
                    // gives the season text, ", ", the episode text, then " / " and the time
                    // range.
                    info.append(hasSeasonKey ? ", " : "").append(ResourceUtil.getString(ResourceIds.StringIds.episode_name, programDetails.getEpisodeNumber()));
                }

                // The range is built from the formatted start time, the duration and the device's
                // 12/24-hour setting, using the time pattern resource.
                info.append(" / ").append(DateUtils2.formatTimeRange(DateUtils2.dateTimeFormat.get().format(airingSchedule.getStartTime().getTime()),
                        airingSchedule.getDurationMillis(),
                        DateFormat.is24HourFormat(context),
                        context.getString(ResourceIds.StringIds.time_pattern)));

                if (info.length() > 0) {
                    infoView.setText(info.toString());
                } else {
                    infoView.setVisibility(View.GONE);
                }

                TextView channelView = (TextView) view.findViewById(ResourceIds.ResIds.channel);
                // Shows the room's alias for the channel number if one exists, else the raw
                // number; a null number hides the view.
                if (airingSchedule.getChannelNumber() != null) {
                    channelView.setVisibility(View.VISIBLE);
                    String alias = null;
                    Map<String, String> map = RoomManager.getAliasMap();
                    if (map != null) {
                        alias = map.get(airingSchedule.getChannelNumber());
                    }
                    channelView.setText(alias == null ? airingSchedule.getChannelNumber() : alias);
                } else {
                    channelView.setVisibility(View.GONE);
                }

                // Recycled rows must be reset here, otherwise a reused view would keep its old
                // checked state.
                if (index.get() == position) {
                    ((CheckedTextView) view.findViewById(ResourceIds.ResIds.checkbox)).setChecked(true);
                } else {
                    ((CheckedTextView) view.findViewById(ResourceIds.ResIds.checkbox)).setChecked(false);

                }

                TextView callsignView = (TextView) view.findViewById(ResourceIds.ResIds.callsign);
                // A null callsign leaves the text as it was, which on a recycled row can be the
                // previous row's callsign.
                if (airingSchedule.getCallsign() != null) {
                    callsignView.setText(airingSchedule.getCallsign());
                }

                return view;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Unchecks the previously chosen row if its view is currently attached, then
                // checks the tapped row and records its position.
                View view = listView.getChildAt(index.get());
                if (view != null) {
                    ((CheckedTextView) view.findViewById(ResourceIds.ResIds.checkbox)).setChecked(false);
                }

                ((CheckedTextView) v.findViewById(ResourceIds.ResIds.checkbox)).setChecked(true);
                index.set(position);

                String alias = null;
                Map<String, String> aliasMap = RoomManager.getAliasMap();
                if (aliasMap != null) {
                    alias = aliasMap.get(airings.get(position).getSchedule().getChannelNumber());
                }

                // Tunes by the alias, falling back to the raw channel number, and then sends the
                // tune and event through tuneToAiring.
                AppUtils.tuneChannel(context, alias == null ? airings.get(position).getSchedule().getChannelNumber() : alias, airings.get(position).getChannelId(), insightContext);
                tuneToAiring(airings.get(position));

                ViewingTracker.trackAiring(airings.get(position));
                // The dialog closes after a single choice.
                watchOnDialog.dismiss();
            }

        });

        watchOnDialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setTitle(ResourceIds.StringIds.different_episodes_airing).create();
        DialogUtils.showDialog(watchOnDialog);
    }

    /**
     * Tunes to the airing stored as the view's tag, or sends the user to device setup when the
     * room has no devices. A null room does nothing.
     */
    public void playOnTv(final Context context, final int contextId, View v)
    {
        if (ControlManager.instance.getCurrentRoom() != null) {
            if (ControlManager.instance.getCurrentRoom().hasDevices()) {
                ProgramAiring tag = (ProgramAiring) v.getTag();
                if (tag != null)
                {
                    String channel = tag.getSchedule().getChannelNumber();
                    // Same normalize-then-alias lookup as watchOnTv, but this path also calls
                    // onBeforeTune before tuning.
                    String channelNumber = !TextUtils.isEmpty(channel) ? AppUtils.normalizeChannelNumber(channel) : channel;
                    String alias = null;
                    Map<String, String> aliasMap = RoomManager.getAliasMap();
                    if (aliasMap != null) {
                        alias = aliasMap.get(channelNumber);
                    }
                    AppUtils.onBeforeTune(context);
                    AppUtils.disableViewTemporarily(v, TAG, 3000);
                    AppUtils.tuneChannel(context, alias, tag.getChannelId(), contextId);

                    tuneToAiring(tag);

                    ViewingTracker.trackAiring(tag);
                }
                // The source id is set even when the tag held no airing.
                ScreenTracker.setSourceId(watchSourceId);
            } else {
                // save passback information
                Bundle args = new Bundle();

                // The passback extras match the watch_on_tv branch of onClick, but use the given
                // context and contextId.
                args.putString("passback_clazz", FragmentNavigator.getCurrentFragment(activity).getClass().getName());
                Bundle fragBundle = new Bundle();
                args.putBundle("passback_bundle", fragBundle);
                Intent intent = new Intent(context, DeviceSetupActivity.class);
                // target start activity
                args.putString("parentClazz", context.getClass().getName());
                args.putInt("insightcontext", contextId);


                intent.putExtra("bundle", args);
                context.startActivity(intent);

            }
        }
    }

    // tunes to the airing and sends the tune event
    private void tuneToAiring(ProgramAiring airing)
    {
        Schedule airingSchedule = airing.getSchedule();

        ProgramDetails programDetails = airing.getProgram();

        // tune
        String channelToTune = null;

        // The try covers a null alias map: the lookup then throws, the alias stays null and the
        // raw channel number is used.
        try
        {
            channelToTune = RoomManager.getAliasMap().get(airingSchedule.getChannelNumber());
        }
        catch (Exception e)
        {
            // tune null
        }
        // The context id is fixed at 125 here, unlike the insightContext used elsewhere.
        AppUtils.tuneChannelWithFeedback(appContext, anchorView, channelToTune == null ? airingSchedule.getChannelNumber() : channelToTune, airingSchedule.getCallsign(), 125);

        // event tracking
        new InsightsEvent()
                .setEventId(251)
                .setContextId(125)
                .setShowId(programDetails.getParentId())
                .setEpisodeId(programDetails.getId())
                .setCallsign(airingSchedule.getCallsign())
                .setOrigin("show card")
                .setChannel(airingSchedule.getChannelNumber())
                .setSourceTag(sourceTag)
                .setProgramType(programType)
                .send();

    }

    public void setWatchSourceId(String watchSourceId) {
        this.watchSourceId = watchSourceId;
    }

    public void setReminderSourceId(String reminderSourceId) {
        this.reminderSourceId = reminderSourceId;
    }

    /**
     * Entry point for recording. Only future airings of the flagged provider proceed. A stored DVR
     * connection records straight away; otherwise the login form is shown.
     */
    private void recordAiring(final ProgramAiring airing) {
        final Schedule schedule = airing.getSchedule();
        // Nothing happens without a current room or a schedule.
        if (ControlManager.instance.getCurrentRoom() != null && schedule != null) {
            final long startingTS = schedule.getStartTime().getTime();
            final long endingTS = startingTS + schedule.getDurationMillis();
            final String id = RoomManager.getCurrentRoom().getId();
            final int libraryIndex = RoomManager.getCurrentRoom().getIntId();

            // Taken together, the clauses pass only when the provider flag is set and the start is
            // still ahead. E.g. start in 10 minutes and end in 70 passes, while an airing that
            // began 5 minutes ago fails the last clause.
            if (System.currentTimeMillis() <= endingTS &&
                    (System.currentTimeMillis() <= startingTS || System.currentTimeMillis() >= endingTS)
                    && isDirectvProvider && startingTS > System.currentTimeMillis()) {
                prefs = activity.getSharedPreferences("private_prefs", Context.MODE_PRIVATE);
                // The token for this room is read first, so the login callbacks below can pass it
                // to authenticateDvr and registerUser.
                token = prefs.getString(id + "_token", "ACME");
                // The stored connection counts only when the connected flag, the username and the
                // token are all present for this room.
                if (prefs.getBoolean(id + "_dvrconnected", false) && prefs.contains(id + "_username") && prefs.contains(id + "_token")) {
                    recordOnDvr(startingTS, airing, prefs.getString(id + "_username", null), prefs.getString(id + "_token", "ACME"));
                } else {
                    // The form shows the library name as the provider and in the login message.
                    final View loginView = inflater.inflate(ResourceIds.LayoutIds.dtv_login_form, null);
                    ((TextView) loginView.findViewById(ResourceIds.ResIds.provider)).setText(liveLibrary.getName());
                    ((TextView) loginView.findViewById(ResourceIds.ResIds.login_message)).setText(ResourceUtil.getString(ResourceIds.StringIds.login_msg, liveLibrary.getName()));
                    loginView.findViewById(ResourceIds.ResIds.login_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.hideKeyboard(activity, loginView);

                            final String username = ((TextView) loginView.findViewById(ResourceIds.ResIds.username)).getText().toString().trim();
                            final String password = ((TextView) loginView.findViewById(ResourceIds.ResIds.password)).getText().toString().trim();

                            // Both fields are trimmed first, so input made only of spaces counts
                            // as empty and gets the toast.
                            if (username.length() != 0 && password.length() != 0) {
                                // The dialog closes and the wait toast appears before the
                                // asynchronous login starts.
                                loginDialog.dismiss();
                                showLoginToast();
                                // Authenticates using two identifiers built from the saved user id
                                // and the room's integer id.
                                DvrManager.authenticateDvr(activity, id, token, RoomManager.getSavedUserId() + "_" + libraryIndex + "@acme.example", RoomManager.getSavedUserId() + "_" + libraryIndex, new ResultCallback<LoginResponse>() {
                                    @Override
                                    public void run() {
                                        if (success && result != null) {
                                            // Re-reads the token from prefs before connecting, so
                                            // connectDvr uses whatever is now stored for this
                                            // room.
                                            token = prefs.contains(id + "_token") ? prefs.getString(id + "_token", "ACME") : "ACME";
                                            connectDvr(username, password, startingTS, airing);
                                        } else {
                                            // When authentication fails, the user is registered
                                            // with the capability id and the room index, and a
                                            // successful registration leads to the same connect
                                            // step.
                                            DvrManager.registerUser(activity, token, id, RoomManager.getSavedUserId(), String.valueOf(dvrCapabilities.getId()), libraryIndex, new ResultCallback<String>() {
                                                @Override
                                                public void run() {
                                                    if (success) {
                                                        token = prefs.contains(id + "_token") ? prefs.getString(id + "_token", "ACME") : "ACME";
                                                        connectDvr(username, password, startingTS, airing);
                                                    } else {
                                                        // A fixed result string selects the timezone
                                                        // message; any other failure shows the generic login
                                                        // error naming the library.
                                                        if ((result).toString().equalsIgnoreCase("Invalid_Timezone")) {
                                                            showLoginError(ResourceUtil.getString(ResourceIds.StringIds.invalid_timezone));
                                                        } else {
                                                            showLoginError(ResourceUtil.getString(ResourceIds.StringIds.login_dialog_error, liveLibrary.getName()));
                                                        }
                                                    }
                                                    Logger2.debug(TAG, "\n login failed: " + msg + " -- " + result);
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(activity, "Login/Password cannot be empty", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    loginDialog = new AlertDialog.Builder(activity).setView(loginView).create();
                    // The title feature is requested on the created dialog before DialogUtils
                    // shows it.
                    loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    DialogUtils.showDialog(loginDialog);
                }
            }
        }
    }

    /**
     * Builds and shows the error dialog on the UI thread, so callback threads can call it
     * directly.
     */
    private void showLoginError(final String message) {
        TaskRunner.runOnUiThread(TAG, "show login failed dialog", new Runnable() {
            @Override
            public void run() {
                loginErrorDialog = new AlertDialog.Builder(activity)
                        .setTitle(ResourceIds.StringIds.error)
                        .setMessage(message)
                        .setPositiveButton(ResourceIds.StringIds.okay, null).create();
                DialogUtils.showDialog(loginErrorDialog);
            }
        });
    }

    /**
     * Sends the credentials to the DVR identified by the capability id. Whatever the call reports,
     * the first status check runs 90 000 ms (90 s) later.
     */
    private void connectDvr(final String username, final String password, final long startTime, final ProgramAiring airing) {
        DvrManager.connectToDvr(token, String.valueOf(dvrCapabilities.getId()), username, password, new ResultCallback<DvrListResponse>() {
            @Override
            public void run() {
                TaskRunner.runInBackgroundDelayed(TAG, "check status", new Runnable() {
                    @Override
                    public void run() {
                        checkDvrStatus(username, password, startTime, airing);
                    }
                }, 90000L);
            }
        });
    }

    /**
     * Polls the DVR status at most twice, 90 s apart. On success it marks the room connected and
     * records. On the first failure it schedules a retry; on the second it reports failure and
     * clears the preference file.
     */
    private void checkDvrStatus(final String username, final String password, final long startTime, final ProgramAiring airing) {
        DvrManager.checkDvrStatus(token, new ResultCallback<DvrStatusResponse>() {
            @Override
            public void run() {
                if (success) {
                    TaskRunner.runOnUiThread(TAG, "show dialog", new Runnable() {
                        @Override
                        public void run() {
                            // Uses the room that is current when the status arrives.
                            prefs.edit().putBoolean(RoomManager.getCurrentRoom().getId() + "_dvrconnected", true).apply();
                            DvrDialogs.showConnectionResult(activity, liveLibrary.getName(), airing, true);
                            // Passes the same username and password that were used to connect.
                            recordOnDvr(startTime, airing, username, password);
                        }
                    });
                } else if (!statusChecking.get()) {
                    // The flag is set inside the delayed task, so the retry's result takes the
                    // final branch. E.g. a first check at 90 s fails, the retry at 180 s fails,
                    // and the stored data is cleared.
                    TaskRunner.runInBackgroundDelayed(TAG, "check status", new Runnable() {
                        @Override
                        public void run() {
                            statusChecking.set(true);
                            checkDvrStatus(username, password, startTime, airing);
                        }
                    }, 90000L);
                } else {
                    // Resets the flag so a later login attempt gets a fresh retry.
                    statusChecking.set(false);
                    DvrDialogs.showConnectionResult(activity, liveLibrary.getName(), airing, false);
                    // Clears the whole private file, not just this room's keys, so tokens and
                    // connection flags of every room are lost.
                    appContext.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).edit().clear().apply();
                }
            }
        });
    }

    /**
     * Asks whether to record the series or one episode, then fetches the DVR list with the current
     * token and opens the rooms dialog with the chosen type.
     */
    private void scheduleCloudRecording(final long startingTS, final ProgramAiring airing) {
        Logger2.debug(TAG, "future show, use cloud recording API");
        final String dateTime = DateUtils2.dvrDateFormat.get().format(new Date(startingTS));
        final long duration = airing.getSchedule().getDurationMillis();
        // Converts the duration to whole minutes; e.g. 5 400 000 ms gives 90. A remainder under a
        // minute is dropped.
        final int minutes = (int) duration/(60 * 1000);

        // The positive button records the series and the negative button records an episode.
        recordChoiceDialog = new AlertDialog.Builder(activity).setTitle(ResourceIds.StringIds.schedule_recording).setMessage(ResourceIds.StringIds.schedule_recodring_msg).setPositiveButton(ResourceIds.StringIds.record_series, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DvrManager.fetchDvrList(token, new ResultCallback<List<DvrListResponse>>() {
                    @Override
                    public void run() {
                        if (success) {
                            TaskRunner.runOnUiThread(TAG, "update ui", new Runnable() {
                                @Override
                                public void run() {
                                    // List callbacks may arrive off the UI thread, so dismissal is
                                    // posted there.
                                    DialogUtils.dismissDialog(recordChoiceDialog);
                                }
                            });
                            final List<DvrListResponse> result2 = result;
                            if (!result2.isEmpty()) {
                                TaskRunner.runOnUiThread(TAG, "show dialog", new Runnable() {
                                    @Override
                                    public void run() {
                                        showDvrRoomsDialog(result2, airing, dateTime, minutes, "series");
                                    }
                                });
                            } else {
                                // In the series path an empty list shows an error; the episode
                                // path below does nothing in that case.
                                TaskRunner.runOnUiThread(TAG, "show login failed dialog", new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoginError(ResourceUtil.getString(ResourceIds.StringIds.error_msg));
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }).setNegativeButton(ResourceIds.StringIds.record_episode, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DvrManager.fetchDvrList(token, new ResultCallback<List<DvrListResponse>>() {
                    @Override
                    public void run() {
                        if (success) {
                            TaskRunner.runOnUiThread(TAG, "dismiss dialog ", new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.dismissDialog(recordChoiceDialog);
                                }
                            });
                            final List<DvrListResponse> result2 = result;
                            if (!result2.isEmpty()) {
                                TaskRunner.runOnUiThread(TAG, "show dialog", new Runnable() {
                                    @Override
                                    public void run() {
                                        showDvrRoomsDialog(result2, airing, dateTime, minutes, "episode");
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }).create();
        // Posting the show lets this run from the constructor or from a callback thread.
        TaskRunner.runOnUiThread(TAG, "show dialog", new Runnable() {
            @Override
            public void run() {
                DialogUtils.showDialog(recordChoiceDialog);
            }
        });
    }

    /**
     * Lets the user pick one DVR from the list and, on Done, schedules the recording with the
     * chosen room, channel, program id, formatted start, type and duration in minutes.
     */
    private void showDvrRoomsDialog(final List<DvrListResponse> result, final ProgramAiring airing, final String dateTime, final int duration, final String type) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View view = inflater.inflate(ResourceIds.LayoutIds.dvr_rooms_list, null);
        builder.setTitle(ResourceUtil.getString(ResourceIds.StringIds.dvr_list));
        builder.setView(view);
        builder.setPositiveButton(ResourceIds.StringIds.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TaskRunner.runOnUiThread(TAG, "update ui", new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.dismissDialog(roomsDialog);
                    }
                });
                // The title is sent twice. dvrRoomId holds the last row tapped, or the first entry
                // if none was tapped.
                DvrManager.scheduleRecording(token, dvrRoomId, airing.getSchedule().getChannelNumber(), airing.getProgram().getId(), dateTime, type, airing.getProgram().getTitle(), airing.getProgram().getTitle(), airing.getSchedule().getCallsign(), duration, new ResultCallback<String>() {
                    @Override
                    public void run() {
                        if (success) {
                            TaskRunner.runOnUiThread(TAG, "update ui", new Runnable() {
                                @Override
                                public void run() {
                                    recordSuccessDialog = new AlertDialog.Builder(activity)
                                            .setTitle(ResourceUtil.getString(ResourceIds.StringIds.record_title))
                                            .setMessage(ResourceUtil.getString(ResourceIds.StringIds.record_message, liveLibrary.getName()))
                                            .setPositiveButton(ResourceIds.StringIds.okay, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    recordSuccessDialog.dismiss();
                                                }
                                            }).create();
                                    DialogUtils.showDialog(recordSuccessDialog);
                                }
                            });
                        } else {
                            TaskRunner.runOnUiThread(TAG, "update ui", new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, ResourceUtil.getString(ResourceIds.StringIds.retry_again), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // Logged for both outcomes, after success or failure UI has been posted.
                        Logger2.debug(TAG, "\nscheduleRecording: " + success + " -- " + msg + " -- " + result);
                    }
                });
            }
        });
        final ListView roomsList = (ListView) view.findViewById(ResourceIds.ResIds.rooms_list);
        // SingleSelectionAdapter marks the chosen row; the click handler below updates its
        // selected position.
        final SingleSelectionAdapter adapter = new SingleSelectionAdapter(appContext, ResourceIds.LayoutIds.settings_single_selection_row_wospace, result);
        roomsList.setAdapter(adapter);

        // Defaults to the first DVR, so Done works without a tap; callers only call this with a
        // non-empty list.
        dvrRoomId = result.get(0).getId();

        roomsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger2.log(TAG, "" + ((DvrListResponse) parent.getItemAtPosition(position)).getId());
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                dvrRoomId = ((DvrListResponse) parent.getItemAtPosition(position)).getId();
            }
        });
        roomsDialog = builder.create();

        // Copies the dialog's window attributes and changes only the vertical offset of -100 and a
        // full-width, full-height size.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(roomsDialog.getWindow().getAttributes());
        wmlp.y = -100;
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        roomsDialog.getWindow().setAttributes(wmlp);

        TaskRunner.runOnUiThread(TAG, "show dialog", new Runnable() {
            @Override
            public void run() {
                DialogUtils.showDialog(roomsDialog);
            }
        });
    }

    /**
     * Chooses between the series/episode dialog and going straight to the rooms dialog as an
     * episode.
     */
    private void recordOnDvr(long startingTS, ProgramAiring airing, String username, String password) {
        final Schedule airingSchedule = airing.getSchedule();
        final ProgramDetails programDetails = airing.getProgram();
        final long duration = airingSchedule.getDurationMillis();
        final int minutes = (int) duration/(60 * 1000);

        // Known capabilities, a program id or season, and a type other than "MOVIES" lead to the
        // choice dialog. E.g. a movie always goes straight to the rooms list as an episode.
        if (dvrCapabilities != null && (!TextUtils.isEmpty(programDetails.getId()) || !TextUtils.isEmpty(programDetails.getSeason())) && !programDetails.getProgramType().equalsIgnoreCase("MOVIES")) {
            scheduleCloudRecording(startingTS, airing);
        } else {
            final String dateTime = DateUtils2.dvrDateFormat.get().format(new Date(startingTS));
           // Fetches the DVR list with the current token; an empty or failed list shows nothing.
           DvrManager.fetchDvrList(token, new ResultCallback<List<DvrListResponse>>() {
               @Override
               public void run() {
                   if (success) {
                       final List<DvrListResponse> result2 = result;
                       if (!result2.isEmpty()) {
                           TaskRunner.runOnUiThread(TAG, "show dialog", new Runnable() {
                               @Override
                               public void run() {
                                   showDvrRoomsDialog(result2, airing, dateTime, minutes, "episode");
                               }
                           });
                       }
                   }
               }
           });
        }
    }

    /**
     * Opens the card with no ribbon id or title.
     */
    public static void openShowCard(String channelId, long time, String showId, final FragmentActivity activity) {
        openShowCard(channelId, time, showId, activity, null, null);
    }

    /** Opens the card from a tile of the ribbon, which a streaming app launched from the card is kept under for continue watching. */
    public static void openShowCard(String channelId, long time, String showId, final FragmentActivity activity, String ribbonId, String ribbonTitle) {
        // The ribbon extras are stored even when null, so the card can read them unconditionally.
        Bundle rds = new Bundle();
        rds.putString("ribbon_id", ribbonId);
        rds.putString("ribbon_title", ribbonTitle);

        // The channel id is stored under both "id" and "channel_id"; "movetotop" and the show-id
        // flag tell the fragment how to open.
        rds.putString("id", channelId);
        rds.putString("show_id", showId);
        rds.putString("channel_id", channelId);
        rds.putLong("starttime", time);
        rds.putBoolean("movetotop", true);
        rds.putBoolean("isToShowCardWithShowId", true);
        // Navigates from the activity stored in ConfigStore, not from the activity parameter.
        FragmentNavigator.goToFragment((FragmentActivity) ConfigStore.get(AppKeys.CURRENT_ACTIVITY), ShowDetailFragment.class.getName(), rds);
    }

    /**
     * True only for the flagged provider with a start time still ahead of now.
     */
    public boolean isFutureAiring(long startingTS) {
        return isDirectvProvider && startingTS > System.currentTimeMillis();
    }

    /**
     * Posts to the UI thread. The button is visible and enabled only for a future airing on the
     * flagged provider when the device timezone is supported; otherwise it is disabled and hidden.
     */
    public void updateRecordButton(final ImageView recordButton, final long startingTS) {
        TaskRunner.runOnUiThread(TAG, "enable record button", new Runnable() {
            @Override
            public void run() {
                if (!isDirectvProvider) {
                    recordButton.setEnabled(false);
                    recordButton.setVisibility(View.GONE);
                } else if (isFutureAiring(startingTS) && DvrManager.isSupportedTimezone(TimeZone.getDefault().getID())) {
                    recordButton.setVisibility(View.VISIBLE);
                    recordButton.setEnabled(true);
                } else {
                    recordButton.setEnabled(false);
                    recordButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Loads the related-videos ribbon for a title and wraps each program as an airing without
     * schedule or channel. It caches the group under "streaming", notifies listeners and returns
     * the group through the callback.
     */
    public void fetchRelatedVideos(final String title, final ResultCallback<ProgramGroup> callback) {

        Logger2.info(TAG, "#### show title "+title);
        // Sends "1" as the user id when no saved user id exists.
        PeelCloud.getRibbonResourceClient().getShowCardVideosRibbon("relatedVideos", ConfigStore.get(AppKeys.COUNTRY), RoomManager.getSavedUserId() == null ? "1" : RoomManager.getSavedUserId(), title).enqueue(new Callback<NotificationRibbon>()
        {
            @Override
            public void onResponse(Call<NotificationRibbon> call, Response<NotificationRibbon> response)
            {
                InsightsEvent.trackResponse(response, 25);
                // A failed or empty reply reports false with a message and leaves the cache
                // unchanged.
                if (response != null && response.isSuccessful() && response.body() != null)
                {
                    Ribbon ribbon = response.body();
                    if (ribbon != null)
                    {
                        Logger2.info(TAG, "#### received related videos for " + title);
                        List<ProgramDetails> programList = ribbon.getPrograms();
                        if (programList != null)
                        {
                            List<ProgramAiring> airings = new ArrayList<>();
                            for (ProgramDetails programDetails : programList)
                            {
                                // Airings built here carry only program details, so code reading
                                // their schedule must allow for null.
                                ProgramAiring airing = new ProgramAiring(null, null, programDetails);
                                airings.add(airing);
                            }

                            // The group is keyed "relatedVideos" and uses a 16:9 aspect ratio; its
                            // other arguments are fixed values.
                            ProgramGroup group = new ProgramGroup("relatedVideos", title, airings , -1, true, "", "", null, false, AspectRatio.SIXTEEN_BY_NINE);
                            // The cache is updated and listeners are notified before the callback
                            // runs, so they see the new ribbon first.
                            RibbonCache.getInstance().putRibbon("streaming", group, true);
                            RibbonCache.getInstance().notifyRibbonUpdated("streaming", "relatedVideos");

                            callback.execute(true, group, "obtained related videos successfully");
                        }
                        else
                        {
                            Logger2.error(TAG, "#### received empty program details for " + title);
                            // A reply without a program list reports false, and the cache is left
                            // unchanged.
                            callback.execute(false, null, "received empty program details for related videos from cloud");
                        }

                    }
                    else
                    {
                        Logger2.error(TAG, "#### received empty program details for " + title);
                        callback.execute(false, null, "received empty program details for related videos from cloud");
                    }

                }
                else
                {
                    callback.execute(false, null, "failed to get related videos from cloud");
                }
            }

            @Override
            public void onFailure(Call<NotificationRibbon> call, Throwable t)
            {
                Logger2.log(TAG, "failed to get related videos from cloud. onFailure for " + title);
                // A network failure reports false without logging the exception.
                callback.execute(false, null, "failed to get related videos from cloud. onFailure");
            }
        });
    }

}
