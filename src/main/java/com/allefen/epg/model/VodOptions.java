/*
 * Describes one on-demand playback option and picks a usable Android option from a list. The
 * platform is kept as a raw string and converted through Platform.from on each call. The Android
 * package name is not stored; it is parsed each time from the "id" query parameter of the download
 * link. selectFirst relies on both of these derivations to judge whether an option is complete.
 */
package com.allefen.epg.model;

import com.allefen.common.StringUtils;

import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

public class VodOptions {

    private final String host;
    private final String video;
    private final String platform;
    private final String downloadLink;
    private final String campaignId;

    public VodOptions(String host, String video, String platform, String downloadLink, String campaignId) {
        this.host = host;
        this.video = video;
        this.platform = platform;
        this.downloadLink = downloadLink;
        this.campaignId = campaignId;
    }

    public String getHost() {
        return host;
    }

    public String getVideo() {
        return video;
    }

    public Platform getPlatform() {
        return Platform.from(platform);
    }

    public String getAndroidPackageName() {
        return getAndroidPackageName(downloadLink, platform);
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getCampaignId() {
        return campaignId;
    }

    /**
     * Returns null for a null or empty list and when no option qualifies; otherwise returns the
     * first qualifying option in list order.
     */
    public static VodOptions selectFirst(List<VodOptions> options, Platform deviceType) {
        if (options == null || options.size() == 0) return null;

        for (VodOptions option : options) {
            // the requested deviceType is ignored; only complete Android options are selected
            if (option.getPlatform() == Platform.ANDROID &&
                    option.getHost() != null &&
                    option.getVideo() != null &&
                    option.getAndroidPackageName() != null) {
                return option;
            }
        }

        return null;
    }

    public static String getAndroidPackageName(String downloadLink, String platform) {
        return getAndroidPackageName(downloadLink, Platform.from(platform));
    }

    /**
     * For Android only, splits the link's query on '&', URL-decodes each key and returns the
     * decoded value of the first "id" key. For example, ...?id=com.example.app&referrer=x gives
     * com.example.app. A blank id value stops the search with null rather than checking later
     * pairs.
     */
    public static String getAndroidPackageName(String downloadLink, Platform platform) {
        String bId = null;
        if (platform == Platform.ANDROID && downloadLink != null) {
            try {
                // A malformed link, a link with no query (getQuery gives null), or a pair without
                // '=' (substring with -1) all throw. Each of these lands in the catch and gives
                // null.
                String[] referrerParams = new URL(downloadLink).getQuery().split("&");
                for (String rp : referrerParams) {
                    int i = rp.indexOf("=");
                    String k = URLDecoder.decode(rp.substring(0, i), "UTF-8");
                    if ("id".equals(k)) {
                        String v = URLDecoder.decode(rp.substring(i + 1), "UTF-8");
                        if (StringUtils.isBlank(v))
                            break;
                        return v;
                    }
                }
            }
            catch (Exception e) {
                // failed to parse
            }
        }
        // Reached only when no non-blank id was found or parsing failed, so the result is null.
        return bId;
    }
}
