/*
 * Drives a RecyclerView of channel rows, each showing the program airing now with its time range
 * and season/episode info, plus up to two programs that follow it. setSchedules groups raw
 * schedules by channel source id, keeping only slots that overlap a half-hour window from the
 * start time. loadProgramDetails then scans a range of rows in the background and requests details
 * for each program id not yet cached. Each successful response is stored in programDetailsMap and
 * the rows that need it are refreshed. bindScheduleItem sorts a row's slots, picks the current,
 * next and third programs, and renders them from the cached details, so setSchedules must run
 * before loadProgramDetails.
 */
package com.allefen.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.util.DateUtils2;
import com.allefen.epg.model.ProviderSchedule;
import com.allefen.epg.model.client.Channel;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.util.Logger2;
import com.allefen.util.ResourceUtil;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapter that provides view for channel and it's show details
 *
 */
public class EpgScheduleAdapter extends RecyclerView.Adapter<EpgScheduleAdapter.ItemViewHolder> {

    /**
     * Used both as the log tag and as the label passed to every TaskRunner call.
     */
    private final static String TAG = EpgScheduleAdapter.class.getName();

    private Context context;

    private List<Channel> channels;

    /**
     * Program id to fetched details, written by the network callbacks in loadProgramDetails and
     * read while binding; a row's text appears only once its program is here.
     */
    private LinkedHashMap<String, ProgramDetails> programDetailsMap;

    /**
     * Channel source id to that channel's slots within the half-hour window; stays null until
     * setSchedules runs, and binding treats null as "no schedule".
     */
    private LinkedHashMap<String, List<ProviderSchedule>> providerScheduleMap;

    /**
     * Start of the window that setSchedules filters against; it is fixed at construction.
     */
    private Date startDate;

    /**
     * Row positions already scanned by loadProgramDetails, so overlapping ranges passed in later
     * calls do not queue the same requests again; nothing shown removes entries.
     */
    private Set<Integer> loadedPositions;

    private ChannelListeners.ChannelClickListener channelClickListener;
    private ChannelListeners.ChannelLongClickListener channelLongClickListener;

    /**
     * providerScheduleMap is left null here; rows bound before setSchedules show the no-schedule
     * message.
     */
    public EpgScheduleAdapter(long startMillis, List<Channel> channels, Context ctx, ChannelListeners.ChannelClickListener channelClickListener, ChannelListeners.ChannelLongClickListener channelLongClickListener) {
        programDetailsMap = new LinkedHashMap<>();
        loadedPositions = new HashSet<>();
        this.channels = channels;
        this.context = ctx;
        startDate = new Date(startMillis);
        this.channelClickListener = channelClickListener;
        this.channelLongClickListener = channelLongClickListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindScheduleItem(holder, position);
    }

    /**
     * Creates view holder for RecyclerView
     *
     * @param parent parent viewgroup of recyclerview
     * @param viewType view type
     * @return ItemViewHolder
     */
    public ItemViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself; the parent is
        // passed only so layout params resolve.
        final View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.epg_sub_list_item, parent, false);
        return new ItemViewHolder(rootView);

    }

    /**
     * Bind schedule view holder
     *
     * @param holder schedule item
     * @param position position of item
     */
    public void bindScheduleItem(final EpgScheduleAdapter.ItemViewHolder holder, final int position) {

        // Holders are recycled, so every optional view is hidden first; otherwise text from a
        // previously bound channel could stay visible.
        holder.showNameView.setVisibility(View.GONE);
        holder.showTimeView.setVisibility(View.GONE);
        holder.nextShowView.setVisibility(View.GONE);
        holder.showInfoView.setVisibility(View.GONE);
        holder.thirdShowView.setVisibility(View.GONE);

        final Channel channel = channels.get(position);
        if (channel != null) {
            holder.itemContainer.setVisibility(View.VISIBLE);
            // A channel with no entry in the map, or no map at all, falls through to the
            // no-schedule message.
            if (providerScheduleMap != null && providerScheduleMap.containsKey(channel.getSourceId())) {
                final List<ProviderSchedule> providerSchedules = providerScheduleMap.get(channel.getSourceId());
                if (providerSchedules != null) {

                    // The slots are copied so that sorting does not reorder the list stored in
                    // providerScheduleMap.
                    List<ProviderSchedule> sortedProviderSchedules = new ArrayList<>();
                    for (ProviderSchedule providerSchedule : providerSchedules) {
                        sortedProviderSchedules.add(providerSchedule);
                    }

                    ProviderSchedule current = null;
                    ProviderSchedule next = null;
                    ProviderSchedule nextNext = null;
                    Calendar now = Calendar.getInstance();

                    // Slots are ordered by parsed ISO start time, earliest first; equal starts
                    // compare as 0 and keep their relative order because Collections.sort is
                    // stable.
                    if (sortedProviderSchedules.size() > 1) {
                        Collections.sort(sortedProviderSchedules, new Comparator<ProviderSchedule>() {
                            public int compare(ProviderSchedule m1, ProviderSchedule m2) {
                                return compareStartTimes(m1, m2);
                            }

                            public int compareStartTimes(ProviderSchedule m1, ProviderSchedule m2) {
                                Date m1StartTime = DateUtils2.parseIsoDate(m1.getTimeSlot().getStartTime());
                                Date m2StartTime = DateUtils2.parseIsoDate(m2.getTimeSlot().getStartTime());
                                if (m1StartTime.before(m2StartTime)) {
                                    return -1;
                                } else if (m1StartTime.after(m2StartTime)) {
                                    return +1;
                                }
                                return 0;
                            }

                        });
                    }

                    // loop through all series and find the first item with end time > current datetime.
                    // Then loop through remaining list to find the items starting after the previous one ends.
                    for (ProviderSchedule providerSchedule : sortedProviderSchedules) {
                        final Date nextStart = DateUtils2.parseIsoDate(providerSchedule.getTimeSlot().getStartTime());
                        final Date nextEnd = DateUtils2.parseIsoDate(providerSchedule.getTimeSlot().getEndTime());
                        // The current slot is the first sorted slot whose end is after now. For
                        // example, with now at 20:05 and slots 20:00-20:10, 20:10-20:20 and
                        // 20:20-20:30, the current slot is 20:00-20:10.
                        if (current == null && nextEnd != null && nextEnd.after(now.getTime())) {
                            current = providerSchedule;
                        }

                        // Later slots qualify as next when they start at or after the current end,
                        // and as third when they start at or after next's end, so gaps are allowed
                        // and overlaps skipped. In the example, 20:10 equals the current end and
                        // becomes next, 20:20 becomes the third, and the loop stops.
                        if (current != null) {
                            if (next == null) {
                                if (nextStart != null && current.getTimeSlot() != null && current.getTimeSlot().getEndTime() != null
                                        && (nextStart.after(DateUtils2.parseIsoDate(current.getTimeSlot().getEndTime())) || nextStart.equals(DateUtils2.parseIsoDate(current.getTimeSlot().getEndTime()))))
                                    next = providerSchedule;
                            } else if (nextStart != null && next.getTimeSlot() != null && next.getTimeSlot().getEndTime() != null
                                    && (nextStart.after(DateUtils2.parseIsoDate(next.getTimeSlot().getEndTime())) || nextStart.equals(DateUtils2.parseIsoDate(next.getTimeSlot().getEndTime())))) {
                                nextNext = providerSchedule;
                                break;
                            }

                        }
                    }

                    // The current program goes through bindProgramDetails, which falls back to the
                    // no-schedule message if its details are not cached yet. The third line is
                    // only tried when a next slot exists, even if next's own details are missing.
                    if (current != null) {
                        bindProgramDetails(current, holder);
                        if (next != null && programDetailsMap != null) {
                            final ProgramDetails nextProgramDetails = programDetailsMap.get(next.getProgramId());
                            if (nextProgramDetails != null) {
                                final ProviderSchedule nextSchedule = next;
                                // The views are updated through TaskRunner.runOnUiThread, and the
                                // time shown is the next slot's start formatted per the device's
                                // 24-hour setting, for example "20:10-Title".
                                TaskRunner.runOnUiThread(TAG, "next program render", new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.nextShowView.setVisibility(View.VISIBLE);
                                        final String nextTime = DateUtils2.formatTime(DateUtils2.parseIsoDate(nextSchedule.getTimeSlot().getStartTime()), DateFormat.is24HourFormat(context), context.getString(R.string.time_pattern));
                                        holder.nextShowView.setText(nextTime + "-" + nextProgramDetails.getFullTitle());
                                    }
                                });
                            }

                            if (nextNext != null) {
                                final ProgramDetails nextNextProgramDetails = programDetailsMap.get(nextNext.getProgramId());
                                if (nextNextProgramDetails != null) {
                                    final ProviderSchedule nextNextSchedule = nextNext;
                                    // Same rendering as the next line but into thirdShowView, and
                                    // its separator adds a space after the dash.
                                    TaskRunner.runOnUiThread(TAG, "next program render", new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.thirdShowView.setVisibility(View.VISIBLE);
                                            final String nextNextTime = DateUtils2.formatTime(DateUtils2.parseIsoDate(nextNextSchedule.getTimeSlot().getStartTime()), DateFormat.is24HourFormat(context), context.getString(R.string.time_pattern));
                                            holder.thirdShowView.setText(nextNextTime + "- " + nextNextProgramDetails.getFullTitle());
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        // Every remaining slot has already ended, or none had a parsable end time.
                        showNoSchedule(holder);
                    }
                } else
                    showNoSchedule(holder);
            } else {
                showNoSchedule(holder);
            }

        } else {
            // A null entry in the channel list collapses the whole row rather than showing a
            // message.
            holder.itemContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Only the name view is revealed; the time, info and following-program views stay hidden from
     * the reset in bindScheduleItem.
     */
    private void showNoSchedule(final EpgScheduleAdapter.ItemViewHolder holder) {
        holder.showNameView.setVisibility(View.VISIBLE);
        holder.showNameView.setText(context.getString(R.string.noschedulesavailable));
    }

    @Override
    public int getItemCount() {
        return channels == null ? 0 : channels.size();
    }

    private void bindProgramDetails(final ProviderSchedule schedule, final EpgScheduleAdapter.ItemViewHolder holder) {

        // When the details have not arrived yet the row shows the no-schedule message; the later
        // notifyItemChanged from loadProgramDetails rebinds it once they are stored.
        if (programDetailsMap != null && programDetailsMap.containsKey(schedule.getProgramId())) {
            final ProgramDetails pd = programDetailsMap.get(schedule.getProgramId());
            if (pd != null) {
                TaskRunner.runOnUiThread(TAG, "update program detail", new Runnable() {
                    @Override
                    public void run() {
                        holder.itemContainer.setVisibility(View.VISIBLE);
                        final Date nextStart = DateUtils2.parseIsoDate(schedule.getTimeSlot().getStartTime());
                        holder.showNameView.setText(pd.getFullTitle());
                        holder.showTimeView.setText(DateUtils2.formatDateRange(nextStart, DateUtils2.parseIsoDate(schedule.getTimeSlot().getEndTime()), DateFormat.is24HourFormat(context), context.getString(R.string.time_pattern)));

                        final StringBuilder metaBuilder = new StringBuilder();
                        String season = pd.getSeason();
                        // A season of "0" is treated as absent. With season "2" and episode "5"
                        // the info text is the short season string, then ", ", then the short
                        // episode string; with an episode alone there is no leading comma.
                        if (!TextUtils.isEmpty(season) && !season.equals("0"))
                            metaBuilder.append(ResourceUtil.getString(R.string.short_season, pd.getSeason()));
                        if (!TextUtils.isEmpty(pd.getEpisodeNumber())) {
                            if (metaBuilder.length() > 0)
                                metaBuilder.append(", ");
                            metaBuilder.append(ResourceUtil.getString(R.string.short_episode, pd.getEpisodeNumber()));
                        }

                        // Without season or episode text, showInfoView keeps the GONE state set at
                        // the start of binding.
                        if (metaBuilder.length() > 0) {
                            holder.showInfoView.setVisibility(View.VISIBLE);
                            holder.showInfoView.setText(metaBuilder.toString());
                        }

                        holder.showNameView.setVisibility(View.VISIBLE);
                        holder.showTimeView.setVisibility(View.VISIBLE);

                    }
                });
            }
        } else {
            showNoSchedule(holder);
        }

    }

    /**
     * Each call replaces the whole map. A source id gets an entry even when none of its slots pass
     * the filter, and such a channel later binds with an empty list and shows no schedule.
     */
    public void setSchedules(List<ProviderSchedule> providerSchedules) {
        providerScheduleMap = new LinkedHashMap<>();
        for (ProviderSchedule providerSchedule : providerSchedules) {
            if (!providerScheduleMap.containsKey(providerSchedule.getSourceId()))
                providerScheduleMap.put(providerSchedule.getSourceId(), new ArrayList<ProviderSchedule>());

            final Date nextStart = DateUtils2.parseIsoDate(providerSchedule.getTimeSlot().getStartTime());
            final Date nextEnd = DateUtils2.parseIsoDate(providerSchedule.getTimeSlot().getEndTime());
            // The window runs 30 minutes from startDate; with startDate 20:00 it ends at 20:30.
            final Date endDate = new Date(startDate.getTime() + DateUtils.HOUR_IN_MILLIS / 2);
            // Only slots that strictly overlap the window are kept. In that example, 19:30-20:00
            // is dropped because it ends exactly at startDate, 20:30-21:00 is dropped because it
            // starts exactly at the window end, and 20:15-20:45 is kept.
            if (nextEnd != null && nextStart != null && nextEnd.after(startDate) && nextStart.before(endDate))
                providerScheduleMap.get(providerSchedule.getSourceId()).add(providerSchedule);
        }
    }

    /**
     * endPosition is inclusive and is clamped to the channel list size, so an end beyond the list
     * is harmless.
     */
    public void loadProgramDetails(final int startPosition, final int endPosition) {
        TaskRunner.runInBackground(TAG, "get program details", new Runnable() {
            @Override
            public void run() {
                // setSchedules must have run first; otherwise the call only logs and does nothing.
                if (providerScheduleMap == null) {
                    Logger2.error(TAG, "providerScheduleMap is null in load Program details");
                    return;
                }
                // Program id to the row positions waiting for it, so a program shared by several
                // channels is requested once and every one of those rows is refreshed.
                Map<String, List<Integer>> programPositionMap = new HashMap<>();

                for (int i = startPosition; i < channels.size() && i <= endPosition; i++) {
                    final Channel channel = channels.get(i);
                    List<ProviderSchedule> providerSchedules = providerScheduleMap.get(channel.getSourceId());
                    // A position is marked as soon as it is scanned, so later calls skip it
                    // whether or not its requests succeed. Rows with an empty slot list are not
                    // marked and are checked again on the next call.
                    if (!loadedPositions.contains(i) && providerSchedules != null && providerSchedules.size() > 0) {
                        loadedPositions.add(i);
                        for (ProviderSchedule providerSchedule : providerSchedules) {
                            // Programs already cached are not requested; rows that need only
                            // cached programs are not refreshed here.
                            if (programDetailsMap == null || !programDetailsMap.containsKey(providerSchedule.getProgramId())) {
                                List<Integer> newPositions = programPositionMap.get(providerSchedule.getProgramId());
                                if (newPositions == null) {
                                    newPositions = new ArrayList<>();
                                    programPositionMap.put(providerSchedule.getProgramId(), newPositions);
                                }
                                if (!newPositions.contains(i)) newPositions.add(i);
                            }
                        }
                    }
                }

                if (programPositionMap.size() > 0) {
                    Set<String> programListIds = programPositionMap.keySet();
                    for (final String programId : programListIds) {
                        // One asynchronous Retrofit request is queued per distinct program id;
                        // each callback captures its own programId.
                        PeelCloud.getProgramInfoResourceClient().getProgramDetail(programId).enqueue(new Callback<ProgramDetails>() {
                            @Override
                            public void onResponse(Call<ProgramDetails> call, Response<ProgramDetails> response) {
                                InsightsEvent.logApiResponse(response, 50);
                                // On an unsuccessful response or an empty body nothing is stored
                                // and no row is refreshed.
                                if (response.isSuccessful()) {
                                    final ProgramDetails pd = response.body();
                                    if (pd != null) {
                                        // Details are stored before the rows are notified so that
                                        // the rebind triggered by notifyItemChanged finds them in
                                        // the map.
                                        programDetailsMap.put(programId, pd);
                                        List<Integer> positionArray = programPositionMap.get(programId);
                                        for (final Integer idx : positionArray) {
                                            TaskRunner.runOnUiThread(TAG, "render idx : " + idx, new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyItemChanged(idx);
                                                }
                                            });
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ProgramDetails> call, Throwable t) {
                                // A failed request is only logged, and its rows keep showing the
                                // no-schedule message.
                                Logger2.error(TAG, TAG, t);
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Display On Now Channel Details
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {

        /**
         * View references are looked up once per holder and reused on every bind.
         */
        private View itemContainer;
        private TextView showNameView;
        private TextView showTimeView;
        private TextView nextShowView;
        private TextView thirdShowView;
        private TextView showInfoView;

        public ItemViewHolder(final View view) {
            super(view);


            itemContainer = view.findViewById(R.id.item_container);
            showNameView = (TextView)view.findViewById(R.id.tv_show_name);
            showTimeView = (TextView)view.findViewById(R.id.tv_show_time);
            nextShowView = (TextView)view.findViewById(R.id.tv_next_show);
            thirdShowView = (TextView)view.findViewById(R.id.tv_third_show);
            showInfoView = (TextView)view.findViewById(R.id.tv_show_info);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position maps the tapped row back to its channel in the shared list.
            int position = this.getPosition();
            Channel channel = channels.get(position);
            // The channel is handed to the listener before onClick, because the listener gets the
            // view but not the channel.
            channelClickListener.setChannel(channel);
            channelClickListener.onClick(v);
        }

        @Override
        public boolean onLongClick(View v) {
            int position = this.getPosition();
            Channel channel = channels.get(position);
            channelLongClickListener.setChannel(channel);
            channelLongClickListener.onLongClick(v);
            // Returning true consumes the long press, so Android does not also deliver a normal
            // click for it.
            return true;
        }
    }
}
