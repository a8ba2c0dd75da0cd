/*
 * Static helpers around a ProgramGroup's airing list: picking a playable URL or the program for
 * one position, and building and sending an insights event for an airing. The lookups return null
 * instead of throwing when the group, list, airing or program is missing.
 */
package com.allefen.ui.showdetail;

import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.util.AppUtils;
import com.allefen.util.DialogUtils;

public class ProgramAiringUtils {

    /**
     * Only the upper bound is checked, so position must be non-negative. The order of preference
     * is the medium stream, then the high stream, then the program's deep link. For example, with
     * no medium URL and a high URL set, the high URL is returned. With no autoplay URLs at all the
     * deep link is returned, and null if the airing has no program.
     */
    public static String getPlaybackUrl(ProgramGroup group, int position) {

        if (group != null && group.getProgramAirings() != null && group.getProgramAirings().size() > position) {
            ProgramAiring airingEntry = group.getProgramAirings().get(position);

            if (airingEntry != null) {
                ProgramDetails programEntry = airingEntry.getProgram();

                if (programEntry != null && programEntry.getAutoPlayUrls() != null) {

                    if (programEntry.getAutoPlayUrls().getMedium() != null) {
                        return programEntry.getAutoPlayUrls().getMedium();
                    } else if (programEntry.getAutoPlayUrls().getHigh() != null) {
                        return programEntry.getAutoPlayUrls().getHigh();
                    } else {
                        return programEntry.getDeepLink();
                    }
                } else if (programEntry != null) {
                    return programEntry.getDeepLink();
                }
            }
        }

        return null;
    }

    public static void trackAiringEvent(int eventType, int eventAction, String provider, String host, String startTime,
                                        String endTime, String airingId, String videoId, String channelName, String genre,
                                        boolean isLive, String episodeTitle, String season, String showTitle) {

        // Optional fields are set only when non-null, so missing values are left off the event.
        // airingId and isLive are always set, and the source name is derived from the host
        // whenever a host is given.
        InsightsEvent insightsEvent = new InsightsEvent().setEventType(eventType).setEventAction(eventAction);
        if (provider != null) insightsEvent.setProvider(provider);
        if (host != null) {
            insightsEvent.setHost(host);
            insightsEvent.setSource(DialogUtils.toSourceName(host));
        }
        if (endTime != null) insightsEvent.setEndTime(endTime);
        insightsEvent.setAiringId(airingId);
        if (videoId != null) insightsEvent.setVideoId(videoId);
        if (channelName != null) insightsEvent.setChannelName(channelName);
        if (genre != null) insightsEvent.setGenre(genre);
        if (season != null) insightsEvent.setSeason(season);

        if (showTitle != null) insightsEvent.setShowTitle(showTitle);
        if (episodeTitle != null) insightsEvent.setEpisodeTitle(episodeTitle);
        insightsEvent.setLive(isLive);

        // startTime is used only here. Both times must be integer strings, because
        // Integer.parseInt throws NumberFormatException otherwise.
        if (endTime != null && startTime != null) {
            insightsEvent.setTimeSpan(AppUtils.computeTimeSpan(Integer.parseInt(startTime), Integer.parseInt(endTime)));
        }
        insightsEvent.send();
    }

    /**
     * Same bounds as getPlaybackUrl: null for a missing group, list or airing, or for a position
     * past the end.
     */
    public static ProgramDetails getProgram(ProgramGroup group, int position) {
        if (group != null && group.getProgramAirings() != null && group.getProgramAirings().size() > position) {
            ProgramAiring airingEntry = group.getProgramAirings().get(position);
            if (airingEntry != null) {
                return  airingEntry.getProgram();
            }
        }

        return null;
    }
}
