/*
 * Decides which on-demand video providers can be offered and opens the chosen one. A lazily
 * loaded, process-wide catalogue read from the vod_providers.json asset backs host lookups,
 * filtering and icons. Hosts are normalized before every lookup, and a host listed in a
 * shared-preferences cut set counts as unsupported. An instance wraps one VodOptions entry and
 * either opens its deep link through an ACTION_VIEW intent or shows an install dialog that leads
 * to the app store. A shared InsightsEvent, if set, is updated and sent at each step, so
 * setInsights must be called before launch or showInstallDialog for any events to go out.
 */
package com.allefen.ui.showdetail.recording;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.allefen.config.PrefKeys;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.model.ProgramAiring;
import com.allefen.epg.model.Platform;
import com.allefen.epg.model.VodOptions;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.ui.ResourceIds;
import com.allefen.ui.model.CWStreamingVideoProgram;
import com.allefen.util.AppUtils;
import com.allefen.util.Logger2;
import com.allefen.util.ResourceUtil;
import com.allefen.util.StreamUtils;
import com.allefen.util.json.GsonProvider;
import com.allefen.util.model.VodProvider;
import com.allefen.util.network.ImageLoader;
import com.squareup.picasso.MemoryPolicy;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VodLauncher {

    private static final String logTag = VodLauncher.class.getName();

    private VodOptions options;
    private final String title;
    private final Activity activity;
    private final LayoutInflater inflater;
    private final String sourceName;
    private ProgramAiring airing;

    /**
     * One object reused for every report: each send changes its event action, and fields set
     * earlier, such as the vod host or the source, stay on later sends.
     */
    private InsightsEvent insights;
    private String bannerUrl;
    /**
     * Static caches shared by all callers. providerMap is keyed by host, providerPackages lists
     * every entry's package name, and loadProviders fills all three together.
     */
    private static HashMap<String, VodProvider> providerMap = null;
    private static ArrayList<VodProvider> providerList = null;
    private static ArrayList<String> providerPackages = null;    // List of host provider packages
    private String ribbonId, ribbonTitle;

    public VodLauncher(VodOptions options, String title, Activity activity, LayoutInflater inflater, String sourceName,
                       ProgramAiring airing, String ribbonId, String ribbonTitle) {
        this.options = options;
        this.title = title;
        this.activity = activity;
        this.inflater = inflater;
        this.sourceName = sourceName;
        this.airing = airing;
        this.ribbonId = ribbonId;
        this.ribbonTitle = ribbonTitle;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    /**
     * Does nothing when either the host or the video link is empty; otherwise it reports the
     * launch and then opens the link.
     */
    public void launch() {
        String deepLink = options.getVideo();

        if (TextUtils.isEmpty(options.getHost()) || TextUtils.isEmpty(deepLink)) {
            return;
        }

        reportLaunch(deepLink);
    }

    private void reportLaunch(String deepLink) {
        if (insights != null) {
            insights.setEventAction(813);
            insights.setVodHost(options.getHost());
            insights.send();
        }

        launchDeepLink(deepLink);
    }

    /**
     * If Uri.parse throws, the failure is logged and nothing is launched or reported.
     */
    private void launchDeepLink(String deepLink) {
        Uri deepLinkUri;
        try {
            deepLinkUri = Uri.parse(deepLink);
        } catch (Exception xcp) {
            Logger2.debug(logTag, "launchVodApp: exception parsing deepLink: " + xcp);
            return;
        }
        // The watched item is saved only when the preference flag is set and the download link
        // contains the given substring. The saved record carries the ribbon id and title passed to
        // the constructor.
        if (ConfigStore.get(PrefKeys.cwVideosRibbonExisted).booleanValue() && options.getDownloadLink() != null && options.getDownloadLink().contains("youtube")) {

            CWStreamingVideoProgram streamingVideoProgram = new CWStreamingVideoProgram();
            streamingVideoProgram.setRibbonTitle(ribbonTitle);
            streamingVideoProgram.setRibbonId(ribbonId);
            streamingVideoProgram.setAppDownloadLink(options.getDownloadLink());

            AppUtils.saveStreamingVideo(airing, title, deepLinkUri.toString(), streamingVideoProgram);
        }

        Logger2.debug(logTag, "launchVodApp: about to launch with linkString=" + deepLink + " deepLink=" + deepLinkUri);
        Intent vodIntent = new Intent(Intent.ACTION_VIEW, deepLinkUri);

        // The intent starts only when some activity can handle the URI; the event below is sent
        // either way.
        if (vodIntent.resolveActivity(activity.getPackageManager()) != null) {
            vodIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(vodIntent);
        }

        if (insights != null) {
            insights.setSource(sourceName);
            insights.setEventAction(251);
            insights.send();
        }
    }

    private void openPlayStore() {

        Logger2.debug(logTag, "installVodApp: about to install packageName=" + options.getAndroidPackageName());

        // Tries the store app's market: scheme first. If no activity handles it, falls back to the
        // web listing for the same package name.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + options.getAndroidPackageName())));
        } catch (ActivityNotFoundException xcp) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + options.getAndroidPackageName())));
        }
    }

    /**
     * Take android only and only one vod option per android packageName.
     */
    public static List<VodOptions> getPreferredProviderList(Context context, List<VodOptions> options) {

        // Besides the platform check, an entry needs a host, a video and a non-empty package name
        // whose app is installed. The map records packages already taken, so later duplicates are
        // dropped, and the output keeps input order.
        List<VodOptions> out = new ArrayList<VodOptions>();
        Map<String, VodOptions> map = new HashMap<String, VodOptions>();

        for (VodOptions vodOptions : options) {
            String packageName = vodOptions.getAndroidPackageName();
            if (vodOptions.getPlatform() == Platform.ANDROID && vodOptions.getHost() != null && vodOptions.getVideo() != null && packageName != null && packageName.length() > 0) {

                Logger2.debug(logTag, "getPreferredProviderList packageName=" + packageName);

                if (AppUtils.isAppInstalled(packageName) && !map.containsKey(packageName)) {
                    map.put(packageName, vodOptions);
                    out.add(vodOptions);
                }
            }
        }

        return out;
    }

    private Spanned buildInstallMessage() {
        // Starts from the default message and replaces it with the streaming message when the
        // package name contains one of four substrings, checked in order. The title is wrapped in
        // bold tags and the result is parsed as HTML.
        String out = activity.getString(ResourceIds.StringIds.vod_dialog_launch_message_default);

        if (options!= null && options.getAndroidPackageName() != null){
            if (options.getAndroidPackageName().contains("netflix")){
                out = ResourceUtil.getString(ResourceIds.StringIds.watch_streaming_msg, "<b>"+title+"</b>",
                        ResourceUtil.getString(ResourceIds.StringIds.netflix));
            } else if (options.getAndroidPackageName().contains("youtube")){
                out = ResourceUtil.getString(ResourceIds.StringIds.watch_streaming_msg, "<b>"+title+"</b>",
                        ResourceUtil.getString(ResourceIds.StringIds.youtube));
            } else if (options.getAndroidPackageName().contains("hulu")){
                out = ResourceUtil.getString(ResourceIds.StringIds.watch_streaming_msg, "<b>"+title+"</b>",
                        ResourceUtil.getString(ResourceIds.StringIds.hulu));
            } else if (options.getAndroidPackageName().contains("comedycentral")){
                out = ResourceUtil.getString(ResourceIds.StringIds.watch_streaming_msg, "<b>"+title+"</b>",
                        ResourceUtil.getString(ResourceIds.StringIds.comedy_central));
            }
        }

        return Html.fromHtml(out);
    }

    public void showInstallDialog() {
        View customView = inflater.inflate(ResourceIds.LayoutIds.vod_app_install, null);
        ImageView bannerView = (ImageView) customView.findViewById(ResourceIds.ResIds.banner);

        // With no URL the banner is hidden; otherwise it is loaded bypassing the memory cache and
        // scaled to fit the view.
        if (TextUtils.isEmpty(bannerUrl)) {
            bannerView.setVisibility(View.GONE);
        } else {
            ImageLoader.getPicasso(activity).load(bannerUrl).memoryPolicy(MemoryPolicy.NO_CACHE).fit().into(bannerView);
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(buildInstallMessage())
                .setPositiveButton(ResourceIds.StringIds.go_to_play_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (insights != null) {
                            insights.setEventAction(811);
                            insights.send();
                        }
                        openPlayStore();
                    }
                }).setNegativeButton(ResourceIds.StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (insights != null) {
                            insights.setEventAction(812);
                            insights.send();
                        }
                    }
                }).create();
        dialog.setCustomTitle(customView);
        dialog.show();
    }

    public void setInsights(InsightsEvent insights) {
        this.insights = insights;
    }

    public static ArrayList<VodProvider> loadProviders() {
        // A non-empty cached list is returned at once. An empty or missing list makes every call
        // reload the asset and rebuild the map and the package list.
        if (providerList != null && providerList.size() > 0) {
            return providerList;
        }

        providerMap = new HashMap<>();
        providerPackages = new ArrayList<>();

        try {
            Type stringListType = new TypeToken<ArrayList<VodProvider>>() {
            }.getType();

            // Reads the asset through the context held in ConfigStore and decodes it as UTF-8 JSON
            // into a list of VodProvider with Gson.
            InputStreamReader reader = new InputStreamReader(ConfigStore.get(AppKeys.CONTEXT).getAssets().open("vod_providers.json"), "UTF-8");
            providerList = GsonProvider.getGson().fromJson(reader, stringListType);
            StreamUtils.closeQuietly(reader);

            if (providerList == null) {
                providerList = new ArrayList<VodProvider>();
            }
            // A later entry with the same host replaces an earlier one in the map, but both
            // package names stay in providerPackages.
            for (VodProvider entry : providerList) {
                Logger2.debug(logTag, "getVodProviderList: entry" + "entry.toString=" + entry.toString());
                providerMap.put(entry.getHost(), entry);
                providerPackages.add(entry.getPackageName());
            }

        } catch (Exception e) {
            // On any failure an empty list is cached and returned; the map and package list keep
            // whatever was added before the failure.
            Logger2.error(logTag, logTag, e);
            providerList = new ArrayList<VodProvider>();
            return providerList;
        }

        if (providerMap != null && providerMap.size() > 0) {
            // The returned list is rebuilt from the map's values, so a duplicated host appears
            // only once, and is then sorted by VodProvider's own ordering. An empty map returns
            // null instead of a list.
            providerList = new ArrayList<VodProvider>(providerMap.values());
            Collections.sort(providerList);

            return providerList;
        } else {
            return null;
        }
    }

    public static boolean isSupportedHost(String host) {
        boolean isValid = false;

        // Loads the catalogue on first use. The host is then normalized and matched against either
        // provider hosts or package names, and a cut host is rejected even when it matches.
        if (providerMap == null) {
            loadProviders();
        }
        host = normalizeHost(host);
        if (providerMap != null && providerMap.size() > 0) {
            isValid = (providerMap.containsKey(host) || providerPackages.contains(host)) && !isHostCut(host);
        }

        return isValid;
    }

    public static boolean isHostCut(String host) {
        // The cut set is read from default shared preferences on every call and defaults to empty;
        // a host is cut only if that exact string is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigStore.get(AppKeys.CONTEXT));
        Set<String> cutSet = prefs.getStringSet("prefs_key_vod_providers_cut", new HashSet<String>());

        Logger2.debug(logTag, "isCut host=" + host + ", isVodProviderCut=" + cutSet.contains(host));

        return cutSet.contains(host);
    }

    public static VodProvider getProvider(String host) {
        if (providerMap == null) {
            loadProviders();
        }
        host = normalizeHost(host);
        if (providerMap != null && providerMap.size() > 0)
            return providerMap.get(host);
        else
            return null;
    }

    public static String normalizeHost(String host) {
        // host must be non-null. Three prefixes are matched ignoring case and replaced with fixed
        // keys. Any other host is returned unchanged with its case kept, so the map lookups
        // elsewhere stay case-sensitive.
        if (host.toLowerCase().startsWith("directv")) {
            host = "directv";
        } else if (host.toLowerCase().startsWith("showtime")) {
            host = "showtimedirect";
        } else if (host.toLowerCase().startsWith("cbs")) {
            host = "cbsdirect";
        }
        return host;
    }

    public static List<VodOptions> filterVodOptions(List<VodOptions> options) {

        // options must be non-null. The map keeps at most one entry per normalized host, and only
        // for supported hosts with a non-empty video.
        Map<String, VodOptions> map = new HashMap<>();
        Logger2.debug(logTag, "filterVodOptions , options.size=" + options.size());

        for (VodOptions entry : options) {
            String host = entry.getHost();

            if (!TextUtils.isEmpty(host)) {
                host = normalizeHost(host);
                String video = entry.getVideo();

                Logger2.debug(logTag, "filterVodOptions , host=" + host + ", platform=" + entry.getPlatform() + ", video=" + video);

                if (isSupportedHost(host) && !TextUtils.isEmpty(video)) {
                    if (entry.getPlatform() == Platform.ANDROID) {
                        if (video.toLowerCase().startsWith("http://")) {
                            map.put(host, entry);
                            Logger2.debug(logTag, "filterVodOptions http link, added, platform=" + entry.getPlatform());
                            continue;
                        } else if (!TextUtils.isEmpty(entry.getDownloadLink()) && AppUtils.isAppInstalled(entry.getAndroidPackageName())) {
                            map.put(host, entry);
                            Logger2.debug(logTag, "filterVodOptions uri link added, platform=" + entry.getPlatform());

                        }
                    } else if (entry.getPlatform() == Platform.WEB) {
                        // A web entry is kept only if nothing holds the host yet, so a qualifying
                        // Android entry wins in either order: web then Android ends with Android,
                        // and Android then web keeps Android.
                        if (!map.containsKey(host)) {
                            map.put(host, entry);
                            Logger2.debug(logTag, "filterVodOptions added, platform=" + entry.getPlatform());
                        }
                    }
                }
            }
        }
        // The result follows HashMap iteration order, not input order.
        return new ArrayList<VodOptions>(map.values());
    }

}
