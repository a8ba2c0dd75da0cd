/*
 * Binds program, reminder and airing data to a recycled grid tile: a program image or a two-team
 * live tile, a caption, an optional duration, a progress bar and a reminder badge. Views are
 * looked up once in the constructor and reused on every bind. Each bind method records its item in
 * boundItem, and each team-logo callback compares boundItem with the item captured when the work
 * began, so results that arrive after the holder was rebound are dropped. Team logos come either
 * from a network call or from a TeamDetailFeed lookup on a background thread, then load through
 * Picasso on the UI thread. Program images go through a Drawee controller whose imageCallback
 * swaps between the image and the show-name text. Both bindAiringProgram and
 * bindReminderProgramInformation send non-team programs through bindProgramInformation, while
 * preRendering shows the title text before any image is bound.
 */
package com.allefen.ui.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config.ScreenConfig;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ReminderKey;
import com.allefen.content.model.ReminderType;
import com.allefen.epg.model.TeamDetails;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.Schedule;
import com.allefen.epg.model.client.SportsTeam;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.ui.ResourceIds;
import com.allefen.util.AppUtils;
import com.allefen.util.DeviceManager;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;
import com.allefen.util.reminder.ReminderManager;
import com.allefen.util.content.TeamDetailFeed;
import com.allefen.util.network.ImageLoader;
import com.squareup.picasso.MemoryPolicy;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * RecyclerTileHolder class is used for binding the data to each tile with the help of viewHolder.
 */
public class RecyclerTileViewHolder extends RecyclerView.ViewHolder {

    public static final String TAB_ID_ON_LATER = "onlater";
    public static final String TAB_ID_ON_NOW = "onnow";
    private static final String LOG_TAG = RecyclerTileViewHolder.class.getName();

    /**
     * Public so the adapter can reach it; imageCallback and preRendering switch its visibility
     * against showName.
     */
    public SimpleDraweeView image;
    public View root;
    private View liveTile;
    private View reminderBadge;
    private TextView caption;
    /**
     * Null when the inflated layout has no video_duration view; bindProgramInformation checks for
     * that before writing to it.
     */
    private final TextView video_duration;

    private View progressBar;
    private View channelLogoTxt;
    private View blackContainer;
    private View channelContainer;

    private TextView vsView;

    private Context mContext;
    /**
     * Fixed for the holder's lifetime; streaming tiles hide blackContainer and are the only ones
     * that fill in the duration text.
     */
    private final boolean isStreaming;

    /**
     * Null when the layout has no show_name view, so every use checks for null first.
     */
    private final TextView showName;

    /**
     * Written only in the non-team branch of bindProgramInformation; binding a team tile leaves
     * the previous value in place.
     */
    private String imageUrl;

    /**
     * Reference to the item currently shown: a ReminderKey, a ProgramAiring or null. Pending
     * callbacks compare it with != by reference, so rebinding with a different object cancels
     * their view changes even if that object is equal to the old one.
     */
    private Object boundItem;

    /**
     * Passed as both listeners to DeviceManager.buildController; the visibility change is posted
     * to the UI thread because the caller's thread is not known here.
     */
    private TaskRunner.ResultCallback imageCallback = new TaskRunner.ResultCallback() {

        @Override
        public void execute(final boolean success, final Object targetPeelImageType, final String message) {
            if (showName != null) {
                TaskRunner.runOnUiThread(LOG_TAG, "display show name", new Runnable() {
                    @Override
                    public void run() {
                        // Success keeps the image and hides the title; failure shows the title in
                        // place of the image. The other two arguments are ignored.
                        if (success) {
                            showName.setVisibility(View.GONE);

                        } else {
                            showName.setVisibility(View.VISIBLE);
                            image.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    };

    /**
     * RecyclerTileHolder constructor
     * parameters pass through the listingAdapter
     *
     * @param root
     * @param context
     * @param isStreaming
     */
    public RecyclerTileViewHolder(final View root, Context context, final boolean isStreaming) {

        super(root);
        this.mContext = context;
        this.root = root;
        this.isStreaming = isStreaming;
        // The cast assumes the root is a FrameLayout whenever it holds a child tagged "overlay";
        // any other root type with such a child throws ClassCastException.
        View overlay = root.findViewWithTag("overlay");
        if (overlay != null) {
            ((FrameLayout) root).removeView(overlay);
        }
        // The live_tile children are not cached here; each bind looks them up again inside
        // liveTile.
        liveTile = root.findViewById(ResourceIds.ResIds.live_tile);
        image = (SimpleDraweeView) root.findViewById(ResourceIds.ResIds.image);
        caption = (TextView) root.findViewById(ResourceIds.ResIds.caption);
        video_duration = (TextView) root.findViewById(ResourceIds.ResIds.video_duration);
        reminderBadge = root.findViewById(ResourceIds.ResIds.reminder_badge);
        progressBar = root.findViewById(ResourceIds.ResIds.progress_bar);
        channelLogoTxt = root.findViewById(ResourceIds.ResIds.channel_logo_txt);
        channelContainer = root.findViewById(ResourceIds.ResIds.channel_container);
        vsView = (TextView) root.findViewById(ResourceIds.ResIds.text_vs);
        blackContainer = root.findViewById(ResourceIds.ResIds.ov_container);

        showName = (TextView) root.findViewById(ResourceIds.ResIds.show_name);
    }

    /*
     * Shows a tile without listing data.
     */
    public void bindEmptyListing() {
        // Setting this to null makes every pending logo callback see a mismatch and return without
        // touching the views.
        boundItem = null;
        liveTile.setVisibility(View.GONE);
        if (showName != null) {
            showName.setVisibility(View.VISIBLE);
        }
        reminderBadge.setVisibility(View.GONE);
        channelContainer.setVisibility(View.GONE);
    }

    /**
     * Binding views with information passed through caller.
     *
     * @param key
     */
    public void bindReminderProgramInformation(final ReminderKey key) {
        // Must be set before any async work starts, because the callbacks below compare against
        // key and bindProgramInformation captures boundItem.
        boundItem = key;
        if (isStreaming) {
            blackContainer.setVisibility(View.GONE);
        } else {
            blackContainer.setVisibility(View.VISIBLE);
        }

        // A team key gets a single-team live tile filled from the network; any other key is drawn
        // from its program details.
        if (key.isTeam()) {

            caption.setText(key.getName() + " " + key.getGenre());
            caption.setSelected(true);

            // Clears the image left by a previous binding of this recycled holder.
            image.setImageDrawable(null);

            liveTile.setVisibility(View.VISIBLE);
            final TextView team1Txt = (TextView) liveTile.findViewById(ResourceIds.ResIds.team1);
            final TextView team2Txt = (TextView) liveTile.findViewById(ResourceIds.ResIds.team2);

            final ImageView team1Logo = (ImageView) liveTile.findViewById(ResourceIds.ResIds.team1_logo);
            final ImageView team2Logo = (ImageView) liveTile.findViewById(ResourceIds.ResIds.team2_logo);

            final TextView vsText = (TextView) liveTile.findViewById(ResourceIds.ResIds.text_vs);
            // Logos start INVISIBLE, which keeps their space, and names start GONE; team1's name
            // is set below but becomes visible only in the logo load's onError.
            manageLiveTileVisibility(team1Logo, team2Logo, team1Txt, team2Txt, View.INVISIBLE, View.GONE);
            vsText.setVisibility(View.GONE);
            vsView.setVisibility(View.GONE);

            team2Txt.setVisibility(View.GONE);
            team1Txt.setText(key.getName());

            // Retrofit enqueue runs asynchronously, so the response can arrive after the holder
            // has been recycled for another item.
            PeelCloud.getProgramInfoResourceClient().getTeam(key.getId()).enqueue(new Callback<TeamDetails>() {
                @Override
                public void onResponse(Call<TeamDetails> call, Response<TeamDetails> response) {
                    // Every response, successful or not, is reported to InsightsEvent before it is
                    // inspected.
                    InsightsEvent.trackResponse(response, 10);
                    if (response.isSuccessful() && response.body() != null) {

                        final TeamDetails team1Details = response.body();

                        if (URLUtil.isHttpUrl(team1Details.getLogo())) {

                            TaskRunner.runOnUiThread(LOG_TAG, "set team logo urls", new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because the holder may have
                                    // been rebound while the request was in flight.
                                    if (boundItem != key) {
                                        return;
                                    }
                                    // NO_CACHE skips the memory cache on read and write; fit waits
                                    // for the target to be measured, and centerInside keeps the
                                    // logo's aspect ratio.
                                    ImageLoader.getPicasso(mContext)
                                            .load(team1Details.getLogo())
                                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                                            .fit()
                                            .centerInside()
                                            .into(team1Logo, new com.squareup.picasso.Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    if (boundItem != key) {
                                                        return;
                                                    }
                                                    team1Txt.setVisibility(View.GONE);
                                                    team1Logo.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onError() {
                                                    if (boundItem != key) {
                                                        return;
                                                    }
                                                    team1Txt.setVisibility(View.VISIBLE);
                                                    team1Logo.setVisibility(View.GONE);
                                                }
                                            });
                                }
                            });

                        }

                    }

                }

                @Override
                public void onFailure(Call<TeamDetails> call, Throwable t) {
                    // Failures are only logged, and the tile keeps the state set before the call.
                    Logger2.error(LOG_TAG, LOG_TAG, t);
                }
            });
        } else {

            // An empty title makes bindProgramInformation take the title from the details; a new
            // feed is created for each bind.
            final TeamDetailFeed feed = new TeamDetailFeed();
            bindProgramInformation(feed, key.getProgramDetails(), "");
        }

        // Runs after either branch, so every reminder tile shows the badge and carries REMINDED
        // under reminder_view_tag on its root.
        reminderBadge.setVisibility(View.VISIBLE);

        root.setTag(ResourceIds.ResIds.reminder_view_tag, ReminderType.REMINDED);

    }

    /**
     * Shows the program title in place of the image until the tile is bound.
     *
     * @param details
     */
    public void preRendering(ProgramDetails details) {

        // Same container rule as the bind methods. This method does not touch boundItem, so
        // pending callbacks from an earlier bind can still apply.
        if (isStreaming) {
            blackContainer.setVisibility(View.GONE);
        } else {
            blackContainer.setVisibility(View.VISIBLE);
        }
        // The image stays hidden until a later bind finds a valid URL and shows it.
        image.setVisibility(View.GONE);

        if (showName != null) {
            showName.setVisibility(View.VISIBLE);

            // Prefers the full title. For example, an empty full title with title "News" shows
            // "News". bindProgramInformation uses the reverse order.
            String showTitle = TextUtils.isEmpty(details.getFullTitle()) ? details.getTitle() : details.getFullTitle();

            showName.setText(showTitle);
        }
    }

    /**
     * If the program has more than one team, the live tile with both teams is shown,
     * otherwise the program image.
     */
    private void bindProgramInformation(final TeamDetailFeed teamDetailFeed, final ProgramDetails details, String programTitle) {

        // An empty caller title falls back to getTitle, then to getFullTitle only when getTitle is
        // null; an empty getTitle is used unchanged.
        if (TextUtils.isEmpty(programTitle)) {
            if (details.getTitle() != null) {
                programTitle = details.getTitle();
            } else {
                programTitle = details.getFullTitle();
            }
        }

        // Only the first two teams are used, and a null list or a single team falls through to the
        // program image.
        if (details.getTeams() != null && details.getTeams().size() > 1) {

            liveTile.setVisibility(View.VISIBLE);
            final TextView team1Txt = (TextView) liveTile.findViewById(ResourceIds.ResIds.team1);
            final TextView team2Txt = (TextView) liveTile.findViewById(ResourceIds.ResIds.team2);

            final ImageView team1Logo = (ImageView) liveTile.findViewById(ResourceIds.ResIds.team1_logo);
            final ImageView team2Logo = (ImageView) liveTile.findViewById(ResourceIds.ResIds.team2_logo);

            // Names start VISIBLE as the fallback; logos stay INVISIBLE until a load succeeds.
            manageLiveTileVisibility(team1Logo, team2Logo, team1Txt, team2Txt, View.INVISIBLE, View.VISIBLE);

            final List<SportsTeam> teamInfos = details.getTeams();
            // Callers must set boundItem first: here it holds the ReminderKey or ProgramAiring
            // that started this bind.
            final Object item = boundItem;

            team1Txt.setText(teamInfos.get(0).getTeamName());
            team2Txt.setText(teamInfos.get(1).getTeamName());

            // Both lookups run in a single background task; every view change is posted back to
            // the UI thread and checked against item first.
            TaskRunner.runInBackground(LOG_TAG, "fetch team image 1", new Runnable() {
                @Override
                public void run() {
                    final TeamDetails team1Details = teamDetailFeed.getTeamDetails(teamInfos.get(0).getTeamId());
                    final TeamDetails team2Details = teamDetailFeed.getTeamDetails(teamInfos.get(1).getTeamId());

                    // When details are missing or the logo is not an http URL, the logo is hidden
                    // and the name text set above stays visible.
                    if (team1Details != null && URLUtil.isHttpUrl(team1Details.getLogo())) {

                        TaskRunner.runOnUiThread(LOG_TAG, "render team1 logo", new Runnable() {
                            @Override
                            public void run() {
                                if (boundItem != item) {
                                    return;
                                }

                                // Same Picasso options as the team path in
                                // bindReminderProgramInformation.
                                ImageLoader.getPicasso(mContext)
                                        .load(team1Details.getLogo())
                                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                                        .fit()
                                        .centerInside()
                                        .into(team1Logo, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                if (boundItem != item) {
                                                    return;
                                                }
                                                team1Txt.setVisibility(View.GONE);
                                                team1Logo.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onError() {
                                                if (boundItem != item) {
                                                    return;
                                                }
                                                team1Txt.setVisibility(View.VISIBLE);
                                                team1Logo.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        });

                    } else {
                        TaskRunner.runOnUiThread(LOG_TAG, "team1 logo gone", new Runnable() {
                            @Override
                            public void run() {
                                if (boundItem != item) {
                                    return;
                                }
                                team1Logo.setVisibility(View.GONE);
                            }
                        });
                    }

                    // Handled the same way as team 1, but independently, so one team can show a
                    // logo while the other shows its name.
                    if (team2Details != null && URLUtil.isHttpUrl(team2Details.getLogo())) {

                        TaskRunner.runOnUiThread(LOG_TAG, "render team 2 logo", new Runnable() {
                            @Override
                            public void run() {
                                if (boundItem != item) {
                                    return;
                                }

                                ImageLoader.getPicasso(mContext)
                                        .load(team2Details.getLogo())
                                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                                        .fit()
                                        .centerInside()
                                        .into(team2Logo, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                if (boundItem != item) {
                                                    return;
                                                }
                                                team2Txt.setVisibility(View.GONE);
                                                team2Logo.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onError() {
                                                if (boundItem != item) {
                                                    return;
                                                }
                                                team2Txt.setVisibility(View.VISIBLE);
                                                team2Logo.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        });

                    } else {
                        TaskRunner.runOnUiThread(LOG_TAG, "team 2 logo gone", new Runnable() {
                            @Override
                            public void run() {
                                if (boundItem != item) {
                                    return;
                                }
                                team2Logo.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });

            // Set synchronously, before any logo result arrives.
            vsView.setVisibility(View.VISIBLE);

        } else {

            liveTile.setVisibility(View.GONE);
            vsView.setVisibility(View.GONE);

            // The fixed arguments and the configured option choose the URL; the result is
            // validated below before it is used.
            imageUrl = details.getMatchingImageUrl(
                    3,
                    4,
                    270,
                    ConfigStore.getValue(AppKeys.IMAGE_URL_OPTION).get());

            // isValidUrl rejects null and unrecognised schemes; in that case the image is hidden
            // and showName is left as it was.
            if (URLUtil.isValidUrl(imageUrl)) {
                image.setVisibility(View.VISIBLE);

                // The same imageCallback serves both listener slots, so both outcomes reach the
                // show-name toggle.
                DraweeController controller = DeviceManager.buildController(image,
                        imageUrl,
                        ImageView.ScaleType.FIT_CENTER,
                        imageCallback,
                        imageCallback);

                image.setController(controller);
            } else {
                image.setVisibility(View.GONE);
            }
        }

        // Selecting the caption lets a marquee ellipsize scroll; this runs after both branches.
        caption.setText(programTitle);
        caption.setSelected(true);

        if (isStreaming && video_duration != null) {
            String duration = details.getDuration();
            if (!TextUtils.isEmpty(duration)) {
                // Keeps the text after the first colon. For example, "01:30:00" becomes "30:00".
                // With no colon, indexOf returns -1, so the whole string is kept.
                video_duration.setText(duration.substring(duration.indexOf(":") + 1));
            } else {
                video_duration.setText("");
            }

        }
    }

    /**
     * Applies one visibility to both logos and another to both team names.
     */
    private void manageLiveTileVisibility(ImageView team1Logo, ImageView team2Logo, TextView team1Txt, TextView team2Txt, int imageLogo, int txtLogo) {

        team1Logo.setVisibility(imageLogo);
        team2Logo.setVisibility(imageLogo);
        team1Txt.setVisibility(txtLogo);
        team2Txt.setVisibility(txtLogo);
    }

    /**
     * Sets boundItem, picks the title, binds the image or team tile, then resets and recomputes
     * the progress bar, reminder badge and view tags.
     */
    public void bindAiringProgram(String gridType, ProgramAiring model, ReminderManager reminderManager, String appropriateName, String tabInstanceId) {

        final ProgramDetails programDetails = model.getProgram();
        // Assigned before bindProgramInformation captures it for the logo callbacks.
        boundItem = model;

        final Schedule schedule = model.getSchedule();
        final String programTitle;

        // The gridType match ignores case. The caller-supplied name replaces the computed title
        // only for Continue Watching items whose deep link contains "youtube".
        if (gridType.equalsIgnoreCase("ContinueWatching") &&
                !TextUtils.isEmpty(programDetails.getDeepLink()) &&
                programDetails.getDeepLink().contains("youtube")) {

            programTitle = appropriateName;
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setSelected(false);

            Logger2.log(LOG_TAG, "#### CW ribbon title " + programTitle);
        } else {
            // AppUtils.getDisplayTitle also receives the caption view, along with the tab id and
            // schedule.
            programTitle = AppUtils.getDisplayTitle(mContext, tabInstanceId, programDetails, schedule, caption);
        }

        final TeamDetailFeed feed = new TeamDetailFeed();

        bindProgramInformation(feed, programDetails, programTitle);

        long progressPercent = 0;

        // These resets clear the previous item's bar, badge and tag, so a recycled tile shows none
        // of them when the schedule or start time is missing.
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        reminderBadge.setVisibility(View.GONE);
        root.setTag(ResourceIds.ResIds.reminder_view_tag, null);

        if (schedule != null) {
            if (schedule.getStartTime() != null) {

                long currentTime = System.currentTimeMillis();

                long startTime = schedule.getStartTime().getTime();
                long duration = schedule.getDurationMillis();

                // if current time falls in between the start time and program end time then calculate its percentage w.r.t duration
                if (currentTime > startTime && currentTime < (startTime + duration)) {

                    // Example: started 15 minutes ago with a 60-minute duration gives
                    // 900000*100/3600000 = 25. A zero duration makes the range empty, so the
                    // division is never reached.
                    progressPercent = ((currentTime - startTime) * 100) / duration;

                    // if current time is past the program end time then the program has finished
                } else if (currentTime > (startTime + duration)) {
                    progressPercent = 100;
                }

                // The current time equal to the start, or exactly at the end, leaves the value at
                // 0, and the bar stays collapsed.
                if (progressPercent > 0) {
                    // The full bar is 105 density-scaled pixels wide. For example, 25% at density
                    // 2 gives round(25*210/100) = round(52.5) = 53 pixels.
                    int progressPixel = Math.round((progressPercent * (105f * ScreenConfig.density)) / 100f);

                    // Height is 2 density-scaled pixels, so 4 at density 2.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(progressPixel, Math.round(2 * ScreenConfig.density));
                    progressBar.setLayoutParams(params);
                } else {
                    progressBar.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                }
            }

            // The reminder state is read only when both a schedule and a program type exist;
            // otherwise the tag stays null from the reset above.
            if (programDetails.getProgramType() != null) {

                final ReminderType reminderType = reminderManager.getReminderType(model);

                if (reminderType == ReminderType.NO_REMINDER) {
                    // hide reminder badge
                    reminderBadge.setVisibility(View.GONE);
                } else {
                    reminderBadge.setVisibility(View.VISIBLE);
                }
                root.setTag(ResourceIds.ResIds.reminder_view_tag, reminderType);
            }
        }

        // Stores the program id and the bound model on the root view, under their own tag keys, so
        // other code can read them from the view.
        root.setTag(ResourceIds.ResIds.test, programDetails.getId());
        root.setTag(ResourceIds.ResIds.tile_listing, model);

    }

}
