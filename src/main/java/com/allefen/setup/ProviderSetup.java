/*
 * Runs the TV provider part of setup. It fetches regions, subregions and providers by region, by
 * zip code or by popularity through asynchronous Retrofit calls, and hands each result to a
 * TaskRunner.ResultCallback. Providers are turned into string-keyed Bundles, and a chosen country
 * is written to ConfigStore and to the default shared preferences. After a provider is picked,
 * postProviderSetup loads the lineup when needed and configureProvider then saves languages and
 * the room's library and reports a controller. Instance methods share context, args and
 * zipLookupActive, while the static methods use none of them.
 */
package com.allefen.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.control.RoomControl;
import com.allefen.data.ContentRoom;
import com.allefen.epg.client.LineupResourceClient;
import com.allefen.epg.model.EpgProvider;
import com.allefen.epg.model.EpgProviderRegion;
import com.allefen.epg.model.EpgProviderSubregion;
import com.allefen.epg.model.ProvidersSupportType;
import com.allefen.epg.model.client.Channel;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.navigation.FragmentNavigator;
import com.allefen.ui.ResourceIds;
import com.allefen.util.AppUtils;
import com.allefen.util.Country;
import com.allefen.util.DefaultCountryUpdater;
import com.allefen.util.Logger2;
import com.allefen.util.ResourceUtil;
import com.allefen.util.StringUtils;
import com.allefen.util.TaskRunner;
import com.allefen.util.TaskRunner.ResultCallback;
import com.allefen.util.network.NetworkConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.text.TextUtils.isEmpty;

/**
 * An instance is bound to one screen's Context and argument Bundle; the static members need
 * neither and are called without an instance.
 */
public class ProviderSetup {

    private static final String TAG = ProviderSetup.class.getName();
    /**
     * Cast to Activity and FragmentActivity in openSetupFragment and used for toasts and default
     * shared preferences, so for navigation it must be a FragmentActivity.
     */
    private Context context;
    /**
     * Read by handleZipSearch for the insights context id and by searchByZipCode to find a room
     * whose country overrides the configured one; searchByZipCode dereferences it, so it must be
     * set before a zip search, and setArgs replaces it.
     */
    private Bundle args;
    /**
     * Set true only when US zip results are delivered as they are, and set false whenever
     * mergeNationalProviders finishes, so it reflects whether the last completed search skipped
     * the national merge.
     */
    public boolean zipLookupActive = false;
    /** Whether the provider list ends with a "show all providers" footer rather than the report-missing one. */
    public boolean showUnboundProviders = false;

    public ProviderSetup(Context context, Bundle args) {
        this.context = context;
        this.args = args;
    }

    /**
     * Hides the soft keyboard from the activity's decor view, using the application context held
     * in ConfigStore, then navigates to SetupFragment with the current args.
     */
    public void openSetupFragment() {

        if (ControlManager.INSTANCE.getRooms().size() > 1) {
        }

        com.allefen.util.AppUtils.hideKeyboard(ConfigStore.getValue(AppKeys.CONTEXT), ((Activity) context).getWindow().getDecorView());

        FragmentNavigator.goToFragment((FragmentActivity) context, SetupFragment.class.getName(), args);

    }

    /**
     * Retrieve the list of available regions for the configured {@code CountryCode}.
     *
     * @param callback {@link ResultCallback} invoked, on success, with a {@code List&lt;EpgProviderRegion&gt;}
     */
    public void fetchRegions(final TaskRunner.ResultCallback<List<EpgProviderRegion>> callback) {
        // Falls back to US when no country has been configured yet.
        CountryRegion countryCode = ConfigStore.getValueOrDefault(AppKeys.COUNTRY,
                CountryRegion.US);

        retrofit2.Call<List<EpgProviderRegion>> call =
                PeelCloud.getLineupResourceClient().getRegions(countryCode);

        call.enqueue(new retrofit2.Callback<List<EpgProviderRegion>>() {
            @Override
            public void onResponse(retrofit2.Call<List<EpgProviderRegion>> call, retrofit2.Response<List<EpgProviderRegion>> response) {
                com.allefen.insights.kinesis.InsightsEvent.trackApiResponse(response, 5);

                // On an error status Retrofit leaves the body null, so the callback gets false
                // with a null list, the same as a network failure below.
                callback.execute(response.isSuccessful(), response.body(), null);
            }

            @Override
            public void onFailure(retrofit2.Call<List<EpgProviderRegion>> call, Throwable throwable) {
                callback.execute(false, null, null);
            }
        });
    }

    /**
     * Logs a manual zip entry as insights event 113 and then searches; the room id sent is 1 when
     * no room is current, otherwise the current room's integer id. An empty input only shows a
     * toast, and neither a search nor the callback follows.
     */
    public void handleZipSearch(String etZip, final TaskRunner.ResultCallback<List<EpgProvider>> callback) {
        Logger2.debug(TAG, "### in handleZipSearch");

        if (etZip.length() > 0) {
            int modes = ControlManager.INSTANCE.getCurrentRoom() == null ? 1
                    : ControlManager.INSTANCE.getCurrentRoom().getData().getIntId();
            // name() is called on the configured country, so a country must already be set in
            // ConfigStore before this runs.
            String country = ConfigStore.getValue(AppKeys.COUNTRY).name();
            new InsightsEvent().setEventId(113).setContextId(AppUtils.getContextId(args))
                    .setRoomId(String.valueOf(modes)).setZipCode(etZip).setCountryCode(country).setSource("MANUAL").send();

            searchByZipCode(etZip, callback);

        } else {
            Toast.makeText(context, ResourceIds.StringIds.empty_zip_code, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Request the subregions of a region from the Peel API. Fails right away if the country
     * does not support subregions.
     *
     * @param country    {@link Country} country to query
     * @param regionCode String region code to query
     * @param callback   {@link ResultCallback} invoked, on success, with a {@code List&lt;EpgProviderSubregion&gt;}
     */
    public void fetchSubregions(final Country country, String regionCode,
                                final ResultCallback<List<EpgProviderSubregion>> callback) {
        // The check runs before any request, so in this case the callback fires synchronously on
        // the caller's thread.
        if (country.getProvidersSupportType() != ProvidersSupportType.SUBREGION) {
            callback.execute(false, null, null);
            return;
        }

        CountryRegion countryCode = country.getCountryCodeEnum();
        retrofit2.Call<List<EpgProviderSubregion>> call =
                PeelCloud.getLineupResourceClient().getSubregions(countryCode, regionCode);

        call.enqueue(new retrofit2.Callback<List<EpgProviderSubregion>>() {
            @Override
            public void onResponse(retrofit2.Call<List<EpgProviderSubregion>> call, retrofit2.Response<List<EpgProviderSubregion>> response) {
                com.allefen.insights.kinesis.InsightsEvent.trackApiResponse(response, 5);

                callback.execute(response.isSuccessful(), response.body(), null);
            }

            @Override
            public void onFailure(retrofit2.Call<List<EpgProviderSubregion>> call, Throwable throwable) {
                callback.execute(false, null, null);
            }
        });
    }

    /**
     * Request MSO's from the Peel API. The mso is optional, pass {@code null} if you
     * only wish to request the MSO's of the location.
     *
     * @param region       {@link CountryRegion} region code to query
     * @param locationCode String name of the subregion
     * @param mso          String optional name or id of the MSO
     * @param callback     {@link ResultCallback} invoked, on success, with a {@link Bundle}[] of MSO's
     */
    public void fetchEpgProviders(final CountryRegion region, String locationCode, String mso,
                                  final ResultCallback<Bundle[]> callback) {

        LineupResourceClient lineupResourceClient = PeelCloud.getLineupResourceClient();

        // An mso that is empty or the literal text "null" in any letter case selects the
        // two-argument request; for example mso "NULL" queries by location only.
        final Call<List<EpgProvider>> call = (!isEmpty(mso) && !"null".equalsIgnoreCase(mso))
                ? lineupResourceClient.getEpgProviders(region, locationCode, mso)
                : lineupResourceClient.getEpgProviders(region, locationCode);

        call.enqueue(new Callback<List<EpgProvider>>() {
            @Override
            public void onResponse(Call<List<EpgProvider>> call, Response<List<EpgProvider>> response) {
                com.allefen.insights.kinesis.InsightsEvent.trackApiResponse(response, 5);

                final List<EpgProvider> epgProviders = response.body();

                // toBundles runs even for an error response; with a null body it yields null, so
                // the callback then gets false and null.
                final Bundle[] entryArray = toBundles(epgProviders, region);
                callback.execute(response.isSuccessful(), entryArray, null);
            }

            @Override
            public void onFailure(Call<List<EpgProvider>> call, Throwable throwable) {
                callback.execute(false, null, null);
            }
        });
    }

    /**
     * Writes the country to ConfigStore, the network URL override and legacy shared preferences,
     * then reports whether the resolved region is supported. With skipFeatured the result is sent
     * at once; otherwise it is sent after DefaultCountryUpdater calls back.
     */
    private void handleDefaultCountry(final Country country, final boolean skipFeatured,
                                      final ResultCallback<Boolean> callback) {

        Logger2.debug(TAG, " xxx handleDefaultCountry: " + country);

        // ConfigStore's country is replaced only when the code maps to a CountryRegion, but the
        // URL override below is copied in every case, including a null one.
        final CountryRegion region = StringUtils.toCountryRegion(country.getCountryCodeOrDefault());
        if (region != null) {
            ConfigStore.set(AppKeys.COUNTRY, region);
        }
        NetworkConfig.urlOverride = country.getUrlOverride();

        // Update our "backwards-compatible" configuration.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Mirrors the country into the default shared preferences under legacy keys; apply()
        // writes them asynchronously.
        prefs.edit().putString("config_legacy", country.getRegionGroup()).
                putString("country", country.getCountryName()).
                putString("country_ISO", country.getCountryCodeOrDefault()).apply();

        // The migrated flag is written in a second, separate edit of the same preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("country_migrated", true).apply();

        // send the result straight through, otherwise only after the default country was updated
        if (skipFeatured) {
            // The callback's success flag is true in every branch; its value tells whether the
            // region is supported, and event 111 records an empty country code when the region did
            // not resolve.
            if (!StringUtils.isSupported(region)) {
                new com.allefen.insights.kinesis.InsightsEvent().setEventId(111).setContextId(AppUtils.getContextId((Bundle) null))
                        .setCountryCode(region == null ? "" : region.toString()).send();
                callback.execute(true, false, null);
            } else {
                new com.allefen.insights.kinesis.InsightsEvent().setEventId(111).setContextId(AppUtils.getContextId((Bundle) null))
                        .setCountryCode(country.getCountryCodeOrDefault()).send();
                callback.execute(true, true, null);
            }
        } else {
            // The updater's own result is ignored; the same support check and event run once it
            // calls back.
            DefaultCountryUpdater.update(context, new TaskRunner.ResultCallback<Void>() {

                @Override
                public void execute(boolean result, Void value, String message) {
                    if (!StringUtils.isSupported(region)) {
                        new com.allefen.insights.kinesis.InsightsEvent().setEventId(111).setContextId(AppUtils.getContextId((Bundle) null))
                                .setCountryCode(region == null ? "" : region.toString()).send();
                        callback.execute(true, false, null);
                    } else {
                        new com.allefen.insights.kinesis.InsightsEvent().setEventId(111).setContextId(AppUtils.getContextId((Bundle) null))
                                .setCountryCode(country.getCountryCodeOrDefault()).send();
                        callback.execute(true, true, null);
                    }
                }

            });
        }
    }

    /**
     * Apply the first {@link Country} listed for the configured country code.
     */
    public void applyFirstCountry(final ResultCallback<Boolean> callback) {
        // Passes skipFeatured true, so the callback fires right after the configuration is
        // written. When the list is null or empty, nothing is applied and the callback is not
        // invoked.
        java.util.List<com.allefen.util.Country> mCountries = com.allefen.util.StringUtils.getCountries(ConfigStore.getValue(AppKeys.COUNTRY));

        if (mCountries != null && mCountries.size() != 0) {
            Logger2.debug(TAG, "####### country[0]: " + mCountries.get(0).getCountryName());
            handleDefaultCountry(mCountries.get(0), true, callback);
        }
    }

    /**
     * Replaces the Bundle that later zip searches consult for the room override and context id.
     */
    public void setArgs(Bundle args) {
        this.args = args;
    }

    /**
     * Request providers by {@code zipCode}.  If the provided {@code zipCode} fails to return a result,
     * re-requests the api with any spaces in the {@code zipCode} removed.
     *
     * @param zipCode {@link String} zip code to lookup.
     * @param callback {@link ResultCallback} invoked, on success, with a {@code List&lt;EpgProviders&gt;}.
     */
    public void searchByZipCode(String zipCode, final ResultCallback<List<EpgProvider>> callback) {
        Logger2.debug(TAG, "### in searchByZipCode");

        // Only outer whitespace is trimmed here; inner spaces are handled by the retry below.
        final String trimmedZip = zipCode.trim();

        CountryRegion selectedCountry = ConfigStore.getValue(AppKeys.COUNTRY);

        // When args carry both a content room and a provider change, that room's stored country
        // code replaces the configured country for this search, provided the room is known to
        // ControlManager.
        boolean inDiffRoom = args.containsKey("content_room") && args.containsKey("provider_change");

        if (inDiffRoom) {
            ContentRoom room = (ContentRoom) args.get("content_room");
            if (room != null) {
                String boxId = room.getId();
                RoomControl rc = ControlManager.INSTANCE.getRoom(boxId);
                if (rc != null && rc.getData() != null && rc.getData().getCountryCode() != null) {
                    selectedCountry = StringUtils.toCountryRegion(rc.getData().getCountryCode());
                }
            }
        }
        Logger2.debug(TAG, "###DiffRooms countryCodeToUse " + selectedCountry);

        // Shared with the callbacks and passed on to mergeNationalProviders, which appends to this
        // same list.
        final List<EpgProvider> allProviders = new ArrayList<>();
        // Final copy of the chosen country, so the anonymous callback can read it.
        final CountryRegion searchCountry = selectedCountry;
        retrofit2.Call<List<EpgProvider>> call = PeelCloud.getLineupResourceClient().getEpgProviders(searchCountry, trimmedZip);

        call.enqueue(new retrofit2.Callback<List<EpgProvider>>() {
            @Override
            public void onResponse(retrofit2.Call<List<EpgProvider>> call, Response<List<EpgProvider>> response) {
                com.allefen.insights.kinesis.InsightsEvent.trackApiResponse(response, 5);

                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        allProviders.addAll(response.body());
                    }

                    if (allProviders.isEmpty()) {
                        // Remove any spaces and search again.
                        final String zipWithoutWhitespace = trimmedZip.replaceAll(" ", "");
                        // Example: "AB1 2CD" returning nothing is retried once as "AB12CD". The
                        // retry has no spaces left, so it cannot recurse again and continues like
                        // a normal search, which outside the US means the national merge with an
                        // empty list.
                        if (!zipWithoutWhitespace.equals(trimmedZip)) {
                            searchByZipCode(zipWithoutWhitespace, callback);
                            return;
                        }
                    }

                    // For the US, return the zip results without merging national providers.
                    if (searchCountry == CountryRegion.US) {
                        // US zip results are delivered as returned, unsorted and with no national
                        // providers added.
                        zipLookupActive = true;
                        callback.execute(true, allProviders, null);

                    } else {

                        // Merge together the national providers with the subregion results.
                        mergeNationalProviders(allProviders, searchCountry, callback);
                    }
                } else {
                    // An error status ends the search with false; unlike a network failure, it
                    // does not fall back to national providers.
                    callback.execute(false, null, null);
                }
            }

            // allProviders is still empty here, so the result is the national list alone, reported
            // as success.
            @Override
            public void onFailure(retrofit2.Call<List<EpgProvider>> call, Throwable throwable) {
                // Proceed along with national search in case of failure of epg by zipcode
                mergeNationalProviders(allProviders, searchCountry, callback);
            }
        });
    }

    /**
     * Appends the country's national providers to allProviders in place, sorts by name and reports
     * success with that same list whether or not the national request worked, so zip results
     * survive a failed national call. Providers found by both requests are not deduplicated here.
     */
    public void mergeNationalProviders(final List<EpgProvider> allProviders,
                                       CountryRegion country, final ResultCallback<List<EpgProvider>> callback) {
        retrofit2.Call<List<EpgProvider>> callNational =
                PeelCloud.getLineupResourceClient().getNationalEpgProviders(country);

        callNational.enqueue(new retrofit2.Callback<List<EpgProvider>>() {
            @Override
            public void onResponse(retrofit2.Call<List<EpgProvider>> call, retrofit2.Response<List<EpgProvider>> response) {
                InsightsEvent.trackApiResponse(response, 5);

                if (response.isSuccessful() && response.body() != null) {
                    allProviders.addAll(response.body());
                }
                finishMerge();
            }

            @Override
            public void onFailure(retrofit2.Call<List<EpgProvider>> call, Throwable throwable) {
                finishMerge();
            }

            private void finishMerge() {
                zipLookupActive = false;
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because
                // upper-case letters come first.
                Collections.sort(allProviders, new Comparator<EpgProvider>() {

                    @Override
                    public int compare(EpgProvider lhs, EpgProvider rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
                callback.execute(true, allProviders, null);
            }
        });
    }

    /**
     * Request popular providers for the given region code.
     *
     * @param region {@link CountryRegion} region code to query.
     * @param callback {@link ResultCallback} invoked, on success, with a {@link Bundle}[] of providers.
     */
    public static void getPopularProviders(final CountryRegion region,
                                           final ResultCallback<Bundle[]> callback) {
        // Uses no instance state, so it can run before any ProviderSetup exists.
        Logger2.debug(TAG, "### in getPopularProviders");

        retrofit2.Call<List<EpgProvider>> call =
                PeelCloud.getLineupResourceClient().getPopularEpgProviders(region);

        call.enqueue(new retrofit2.Callback<List<EpgProvider>>() {
            @Override
            public void onResponse(retrofit2.Call<List<EpgProvider>> call, retrofit2.Response<List<EpgProvider>> response) {
                InsightsEvent.trackApiResponse(response, 5);

                List<EpgProvider> popularProviders = response.body();
                // A null body on an error status becomes a null array, as in fetchEpgProviders.
                callback.execute(response.isSuccessful(), toBundles(popularProviders, region), null);
            }

            @Override
            public void onFailure(retrofit2.Call<List<EpgProvider>> call, Throwable throwable) {
                callback.execute(false, null, null);
            }
        });
    }

    /**
     * Keeps the first convertible provider for each id, in input order. An id counts as seen only
     * once its Bundle was built, so a provider dropped for missing fields does not block a later
     * one with the same id. Example: ids [7 with no name or mso, 7 named "Metro", 9] give bundles
     * for the second 7 and for 9. A null list yields null and an empty list an empty array.
     */
    public static Bundle[] toBundles(List<EpgProvider> providers, CountryRegion countryRegion) {

        final Bundle[] result;
        if (providers == null) {
            result = null;
        } else {
            // countryRegion is dereferenced only when the list is non-null; its enum name is
            // stored in each Bundle's "country" key.
            String country = countryRegion.name();
            final List<String> providerIds = new ArrayList<>();
            final List<Bundle> entryList = new ArrayList<>(providers.size());
            for (final EpgProvider provider : providers) {
                if (!providerIds.contains(provider.getId())) {
                    final Bundle entry = providerToBundle(provider, country);
                    if (entry != null) {
                        entryList.add(entry);
                        providerIds.add(provider.getId());
                    }
                }
            }
            result = entryList.toArray(new Bundle[entryList.size()]);
        }

        return result;
    }

    /**
     * Builds a Bundle with keys id, mso, name, country, the two image keys and, when present,
     * boxtype. Name and mso stand in for each other when one is empty; for example name "" and mso
     * "Metro" give both as "Metro". The provider is dropped as null unless id, name and mso all
     * end up non-empty.
     */
    public static Bundle providerToBundle(EpgProvider provider, String country) {
        final Bundle result;

        if (provider == null) {
            result = null;
        } else {
            String id = provider.getId();
            String name = provider.getName();
            String mso = provider.getMso();

            if (isEmpty(name) && !isEmpty(mso)) {
                name = mso;
            } else if (isEmpty(mso) && !isEmpty(name)) {
                mso = name;
            }

            if (!isEmpty(id) && !isEmpty(name) && !isEmpty(mso)) {
                result = new Bundle();
                result.putString("id", id);
                result.putString("mso", mso);
                result.putString("name", name);
                // boxtype is present only when a service type exists, so readers of the Bundle
                // must allow for its absence.
                if (!isEmpty(provider.getServiceType())) {
                    result.putString("boxtype", provider.getServiceType());
                }
                String imgSel = provider.getImageUrlSelected();
                String imgUnsel = provider.getImageUrlUnselected();

                // The two image URLs fall back to each other the same way; if both are empty, both
                // keys are stored with those empty values.
                if (isEmpty(imgSel) && !isEmpty(imgUnsel)) {
                    imgSel = imgUnsel;
                } else if (isEmpty(imgUnsel) && !isEmpty(imgSel)) {
                    imgUnsel = imgSel;
                }
                result.putString("image_onfocus", imgSel);
                result.putString("image_lostfocus", imgUnsel);

                result.putString("country", country);
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Reuses the current library's channels unless clearPrevLineup is set or no channels are
     * loaded; otherwise it loads the live lineup first. On a load failure it shows a toast, goes
     * back in the activity and reports false, with each step skipped when its target is null.
     */
    public static void postProviderSetup(final LiveLibrary currentLibrary, final ContentRoom contentRoom, final FragmentActivity context,
                                          final LiveLibrary newLibrary, final Country country, boolean clearPrevLineup, boolean setupLanguage, final boolean includeHidden, final ResultCallback<ActivityController> callback) {
        Logger2.debug(TAG, "### in postProviderSetup()");

        if (!clearPrevLineup && currentLibrary != null && currentLibrary.getChannels() != null) {
            configureProvider(currentLibrary, contentRoom, newLibrary, country, includeHidden, callback);
        } else {
            // load the channel list first
            RoomManager.loadLineupLive(currentLibrary, contentRoom, new TaskRunner.ResultCallback<List<Channel>>() {
                @Override
                public void execute(boolean success, List<Channel> channels, String error) {
                    if (!success) {
                        Logger2.error(TAG, "error getting lineup/channels: " + error);
                        if (context != null) {
                            Toast.makeText(context, "" + ResourceUtil.getString(ResourceIds.StringIds.channels_error_msg, new Object[0]), Toast.LENGTH_LONG).show();
                            context.onBackPressed();
                        }
                        if (callback != null)
                            callback.execute(false, null, null);
                    } else {
                        // Languages from the fresh lineup are recorded before configureProvider
                        // saves the user, so they are included in that save.
                        setLanguagesFromLineup(channels, currentLibrary, contentRoom.getId());
                        configureProvider(currentLibrary, contentRoom, newLibrary, country, includeHidden, callback);
                    }
                }
            });
        }

    }

    /**
     * Set the languages from the given lineup if there are any, for the give room.
     *
     * @param channels  list of channels
     * @param library   current library
     * @param roomId the room whose languages are set
     */
    static void setLanguagesFromLineup(List<Channel> channels, final LiveLibrary library, final String roomId) {
        // Does nothing unless channels, library, the library id and roomId are all non-null;
        // languages are recorded for the passed library's id and not saved here.
        if (channels != null && library != null && library.getId() != null && roomId != null) {
            final List<String> languagesFromLineup = LiveLibrary.getLanguagesFromChannels(channels);
            Logger2.debug(TAG, "set languages from lineup to user availableLanguages=" + languagesFromLineup);
            for (String language : languagesFromLineup) {
                RoomManager.getUser().addLanguage(roomId, library.getId(), language);
            }
        }
    }

    /**
     * Save provider country and lineup.
     *
     * @param currentLibrary {@link LiveLibrary}
     * @param contentRoom    {@link ContentRoom}
     * @param newLibrary     {@link LiveLibrary}
     * @param country        {@link Country}
     * @param includeHidden  if set, no {@link ActivityController} is handed to the callback
     * @param callback       {@link ResultCallback} invoked, on success, with a {@link ActivityController}
     */
    private static void configureProvider(final LiveLibrary currentLibrary, final ContentRoom contentRoom,
                                           final LiveLibrary newLibrary, final Country country, boolean includeHidden, final ResultCallback<ActivityController> callback) {

        // Writes language and library choices for the room, saves the user once, then looks for a
        // TV controller to rename and report. A non-null newLibrary requires currentLibrary too,
        // since both ids are compared.
        Logger2.debug(TAG, "### in configureProvider()");
        // save country and language
        if (newLibrary != null) {
            // The user's languages for the new library are copied onto the country as one
            // comma-separated string, e.g. [en, es] becomes "en,es".
            List<String> languagesCsv = RoomManager.getUser().getLanguages(contentRoom.getId(), newLibrary.getId());

            if (languagesCsv != null) {
                country.setLanguages(TextUtils.join(",", languagesCsv));
            }
        } else {
            // Without a new library the room is only made current before its library is set below.
            RoomManager.setCurrentRoom(contentRoom.getId(), false, true, null);
        }

        // update the library id of the room
        if (newLibrary != null && !newLibrary.getId().equalsIgnoreCase(currentLibrary.getId())) {
            RoomManager.changeLibraryId(newLibrary.getId(), contentRoom.getId());
        }

        // set the library of the room
        RoomManager.setRoomLibrary(currentLibrary, contentRoom.getId());

        // update user preferences
        List<String> csv = new ArrayList<>();
        // The normalized languages are split on commas, and every entry is added under the current
        // library id before the single save below.
        if (country.getNormalizedLanguages() != null && !TextUtils.isEmpty(country.getNormalizedLanguages())) {
            csv.addAll(Arrays.asList(country.getNormalizedLanguages().split(",")));
        }
        for (String language : csv) {
            RoomManager.getUser().addLanguage(contentRoom.getId(), currentLibrary.getId(), language);
        }
        RoomManager.getUser().save();

        if (newLibrary != null) {

            // The control room for contentRoom must exist, because it is dereferenced without a
            // check.
            RoomControl roomControl = ControlManager.INSTANCE.getRoom(contentRoom.getControlRoomId());

            boolean hasSTB = false;
            ActivityController tvController = null;

            // a controller with a single device of type 1 or 10 is taken as it is, any other
            // only if one of its devices is of type 2 or 20
            for (ActivityController ac : roomControl.getActivities()) {
                DeviceBase[] devices = ac.getDevices();
                if (devices != null) {
                    if (!((devices.length == 1) && (devices[0].getDeviceType() == 1 ||
                            devices[0].getDeviceType() == 10))) {
                        for (DeviceBase deviceBase : devices) {
                            if (deviceBase.getDeviceType() == 2 ||
                                    deviceBase.getDeviceType() == 20) {
                                hasSTB = true;
                                tvController = ac;
                                break;
                            }
                        }

                    } else {
                        tvController = ac;
                    }
                }
            }
            if (tvController != null) {
                // The chosen controller takes the current library's name.
                tvController.setName(currentLibrary.getName());
            }
            ContentRoom currentRoom = RoomManager.getCurrentRoom();
            // The provider_change broadcast is sent only when the edited room is the current room.
            if (currentRoom != null && currentRoom.getId() != null && roomControl.getData().getId().equals(currentRoom.getId())) {
                Intent intent = new Intent("provider_change");
                LocalBroadcastManager.getInstance(ConfigStore.getValue(AppKeys.CONTEXT)).sendBroadcast(intent);
            }

            // Success with the controller needs all three: includeHidden unset, a type 2 or 20
            // device found, and a library id that differs case-sensitively. Any other case, such
            // as picking the same library again, reports false with null.
            if (!includeHidden && (hasSTB) && !(newLibrary.getId().equals(currentLibrary.getId()))) {

                if (callback != null)
                    callback.execute(true, tvController, null);

            } else {

                if (callback != null)
                    callback.execute(false, null, null);

            }
        } else {

            // Without a new library the result is success with no controller.
            if (callback != null)
                callback.execute(true, null, null);

        }

    }


}
