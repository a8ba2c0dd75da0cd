/*
 * Models the ad server's premium tile answer, with a nested AdDetails that holds the placement and
 * its string maps. DfpVideoAd turns those maps into Bundles. AdInstance.setCustomTags and setPpid
 * take the tags and PPID that AdexAd adds to its request.
 */
package com.allefen.ad;

import java.util.Map;

/**
 * A sponsored placement from the ad server: the ad's details, the targeting tags and the
 * publisher-provided id to send with its request.
 */
public class PremiumTile
{
    private AdDetails adDetails;

    /**
     * Each entry becomes one custom targeting key and value on the AdexAd request, and a null map
     * adds none.
     */
    private Map<String, String> customTags;

    private String ppid;

    public AdDetails getAdDetails()
    {
        return adDetails;
    }

    public Map<String, String> getCustomTags()
    {
        return customTags;
    }

    public String getPpid()
    {
        return ppid;
    }

    /**
     * The placement id and, for a video tile, the video, banner and tracking values under the keys
     * that AdVideoView reads, and the campaign message.
     */
    public static class AdDetails
    {
        private String id;

        /**
         * If this map is null or has no url key, DfpVideoAd fails the load before it adds any
         * view.
         */
        private Map<String, String> video;

        private Map<String, String> banner;

        private Map<String, String> trackingEvents;

        private String campaignMessage;

        public String getId()
        {
            return id;
        }

        public Map<String, String> getVideo()
        {
            return video;
        }

        public Map<String, String> getBanner()
        {
            return banner;
        }

        public Map<String, String> getTrackingEvents()
        {
            return trackingEvents;
        }

        public String getCampaignMessage()
        {
            return campaignMessage;
        }
    }
}
