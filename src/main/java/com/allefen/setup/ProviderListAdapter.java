/*
 * Runs the TV-provider step of setup as a RecyclerView adapter. Its rows come from a sorted list
 * of section types (country summary, region or zip entry, header and at most one footer), followed
 * by one row per provider bundle, with the footer placed after the last provider. The TV-guide row
 * offers region spinners or a zip field, and the ids they produce go into presenter fetches;
 * setLineup takes the results and swaps the provider array and the footer on the UI thread. For US
 * and CA a zip search may first try to pick a provider from UPnP devices and then from ISP data,
 * and falls back to the manual list. The chosen provider is written into the shared setup Bundle
 * under "provider" together with a "location", and trackSetupLaunch and trackSetupExit send screen
 * launch and exit events in pairs.
 */
package com.allefen.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.control.ControlManager;
import com.allefen.control.upnp.UpnpDevice;
import com.allefen.data.ContentRoom;
import com.allefen.epg.model.EpgProvider;
import com.allefen.epg.model.EpgProviderRegion;
import com.allefen.epg.model.EpgProviderSubregion;
import com.allefen.epg.model.IspInfo;
import com.allefen.epg.model.ProvidersSupportType;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.navigation.ConnectionRetry;
import com.allefen.navigation.FragmentNavigator;
import com.allefen.ui.ResourceIds.ColorIds;
import com.allefen.ui.ResourceIds.LayoutIds;
import com.allefen.ui.ResourceIds.ResIds;
import com.allefen.ui.ResourceIds.StringIds;
import com.allefen.util.AppInfo;
import com.allefen.util.AppUtils;
import com.allefen.util.Country;
import com.allefen.util.DialogUtils;
import com.allefen.util.Logger2;
import com.allefen.util.ResourceUtil;
import com.allefen.util.StringUtils;
import com.allefen.util.TaskRunner;
import com.allefen.util.UpnpDiscovery;
import com.allefen.util.network.ImageLoader;
import com.allefen.widget.CustomSpinner;
import com.squareup.picasso.MemoryPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapter positions follow a fixed layout: first the non-footer entries of viewTypes in sorted
 * order, then one row per provider bundle, then the footer entry if there is one. For example,
 * viewTypes [0, 5] with 3 providers gives position 0 the country row, positions 1 to 3 the
 * providers and position 4 the footer. setArguments and setUiCallback must both run before any row
 * is bound.
 */
public class ProviderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ProviderListAdapter.class.getName();

    /**
     * These values also act as sort keys. insertViewType sorts viewTypes, so the country row (0)
     * comes before the TV-guide row (2) and the header (3), and the footer types 5 to 7 always
     * sort last. getItemViewType relies on this when it reads the footer from the end of the list.
     */
    private static final int TYPE_COUNTRY = 0;
    private static final int TYPE_TV_GUIDE = 2;
    private static final int TYPE_PROVIDER_HEADER = 3;
    private static final int TYPE_PROVIDER_ROW = 4;
    private static final int TYPE_REPORT_MISSING_SERVICE_PROVIDER = 5;
    private static final int TYPE_CABLE_USER_DETECTED = 6;
    private static final int TYPE_SHOW_PROVIDERS = 7;

    /**
     * Spinner position of the chosen subregion, counting the placeholder at index 0. A value of -1
     * means no subregion is chosen, and then the dropdown highlights no entry.
     */
    private int subRegionPosition = -1;
    /**
     * Spinner position of the chosen region, placeholder included. It starts at 0, so binding the
     * TV-guide row restores spinner positions until clearAll or setDefaultRegion sets it to -1;
     * after that, the next bind fetches the regions again.
     */
    private int regionIndex;

    /**
     * Holds the lineup that was shown at the moment showZipCodeEntry cleared the list.
     */
    public Bundle[] previousProviders;
    /**
     * Provider bundles shown as rows, where null means no rows. setLineup either replaces this
     * array or, for US when rows are already present, appends the new lineup after the old one.
     */
    public Bundle[] providers;
    private String regionName = null; //stored as def_region
    private String subRegionName = null; //stored as def_sub_region
    private String zipCode = null;
    private String pendingZipCode = null;
    /**
     * Adapter position of the checked row, not its provider index, with -1 when no row is checked.
     * submitZipCode and onCountryClicked reset it before new rows arrive.
     */
    private int selectedRowPosition = -1;
    /**
     * Number of providers before setLineup swapped the array. It is the offset for the US
     * concatenation and is used in footer positions.
     */
    private int providersCount = -1;
    /**
     * Position of the first provider row, which equals the number of non-footer entries in
     * viewTypes.
     */
    private int providersStartIndex = -1;
    private int searchMode = 0; // 0 - region, 1 - zip
    private String regionId;
    private String subRegionId;
    /**
     * Set by disableCountryClick. It blocks only the country text inside the TV-guide row; the
     * country summary row keeps its own clickable state.
     */
    private boolean countryClickDisabled = false;

    private Context context;
    private Bundle setupArgs;
    private ProviderSetup presenter;
    private Country country = null;
    private Bundle selectedProvider = null;
    /**
     * Section types that are present, one entry per type rather than one per row; provider rows
     * are never stored here. insertViewType keeps the list sorted, and it holds at most one footer
     * because setLineup removes all footers before it adds one.
     */
    private List<Integer> viewTypes;
    private SetupUiCallback uiCallback;
    /**
     * True when a provider was picked through UPnP or ISP detection rather than by the user.
     * showManualSetup sets it back to false.
     */
    private boolean isAutoMatched;
    private boolean jitSetup = false;
    /**
     * Screen name of the launch event that is still open. While it is non-null, trackSetupExit
     * owes an exit event and trackSetupLaunch ignores any new launch.
     */
    private String lastTrackedEvent;
    private String lastTrackedId;
    private boolean addMoreRoom = false, addDeviceFromGuide = false;

    private boolean providerChange = false;
    /**
     * Set when the user touches the subregion spinner, so its selection listener reacts only to
     * user picks and not to setSelection calls made while restoring defaults. It is cleared after
     * each handled pick.
     */
    private boolean subRegionTouched = false;
    /**
     * Set when the user touches the region spinner. When the chosen region turns out to have no
     * subregions, this flag lets the lineup load once for the region alone.
     */
    private boolean regionTouched = false;

    /**
     * Implemented by the hosting screen. The adapter calls it for the step number, the loading
     * indicator, search bar visibility and the country text shown outside the list.
     */
    public static interface SetupUiCallback {
        void setCountry(Country country);
        void setCountryEnabled(boolean enabled);
        void showCountry(boolean visible, Country country);
        void showCountryText(boolean visible, String countryText);
        void onProviderChosen();
        void setSearchVisibility(int visibility);
        void setStep(int step);
        void setLoading(boolean loading);
    }

    /**
     * Only provider_change is read here. country stays null until setArguments runs, and the
     * callback stays null until setUiCallback runs, yet binding uses both.
     */
    public ProviderListAdapter(Context context, Bundle setupArgs, ProviderSetup presenter) {
        this.context = context;
        this.presenter = presenter;
        this.setupArgs = setupArgs;
        if (setupArgs != null && setupArgs.containsKey("provider_change")) {
            this.providerChange = setupArgs.getBoolean("provider_change", false);
        }
        viewTypes = new ArrayList<>();
    }

    /**
     * Maps each view type to one layout and one holder. The two report-style footers share a
     * layout and differ only in how onBindViewHolder fills them. An unknown type returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder result = null;
        switch (viewType) {
        case TYPE_PROVIDER_ROW:
            View view = inflater.inflate(LayoutIds.provider_row, parent, false);
            result = new ProviderRowHolder(view);
            break;
        case TYPE_PROVIDER_HEADER:
            view = inflater.inflate(LayoutIds.setup_provider_header, parent, false);
            result = new ProviderHeaderHolder(view);
            break;
        case TYPE_COUNTRY:
            // The country row inflates a different layout in jit mode, and CountryHolder looks up
            // its text views only outside jit mode. setJitOptions must therefore be called before
            // any holder is created.
            view = inflater.inflate(jitSetup ? LayoutIds.jit_setup_main_country : LayoutIds.setup_main_country, parent, false);
            result = new CountryHolder(view);
            break;
        case TYPE_TV_GUIDE:
            view = inflater.inflate(LayoutIds.setup_tv_guide, parent, false);
            result = new RegionSelectionHolder(view);
            break;
        case TYPE_REPORT_MISSING_SERVICE_PROVIDER:
            view = inflater.inflate(LayoutIds.report_missing_service_provider_footer, parent, false);
            result = new ReportFooterHolder(view, false);
            break;
        case TYPE_CABLE_USER_DETECTED:
            view = inflater.inflate(LayoutIds.report_missing_service_provider_footer, parent, false);
            result = new ReportFooterHolder(view, true);
            break;
        case TYPE_SHOW_PROVIDERS:
            view = inflater.inflate(LayoutIds.show_unbound_provider_footer, parent, false);
            result = new ShowProvidersHolder(view);
            break;
        }
        return result;
    }

    /**
     * Wires each row from shared adapter state on every bind, so a reused holder gets fresh
     * listeners that capture the current position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // country must already be set by setArguments. Its support type decides region spinners
        // versus zip entry throughout this method.
        ProvidersSupportType type = country.getProvidersSupportType();
        switch (getItemViewType(position)) {

        case TYPE_COUNTRY:
            // Reports setup step 0 each time the country summary row binds.
            uiCallback.setStep(0);
            final CountryHolder countryHolder = (CountryHolder) holder;
            countryHolder.countryDetailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCountryClicked();
                }
            });
            if(jitSetup) {
                String zipcode;

                //us_jit
                if(!type.isRegionType()) {
                    // A zip typed in this session takes precedence over the default stored in the
                    // setup args.
                    zipcode = zipCode == null ?  setupArgs.getString("def_zipcode", null) : zipCode;
                    // A zip equal to the literal "1234" takes the same branch as having no zip, so
                    // only the country name is shown.
                    if (zipcode == null || zipcode.equalsIgnoreCase("1234")) {
                        if(uiCallback!=null) {
                            String countryText = new StringBuilder(AppUtils.getCountryDisplayName(context, country)).toString();
                            uiCallback.showCountryText(true, countryText);
                        }
                        // the country stays editable unless a room is added to a country-wide setup
                        if((!setupArgs.getBoolean("isAdd", false) && !setupArgs.containsKey("content_room")) || jitSetup) {
                            if (addMoreRoom && type == ProvidersSupportType.COUNTRY) {
                                countryHolder.editCountryButton.setVisibility(View.GONE);
                            } else {
                                countryHolder.editCountryButton.setVisibility(View.VISIBLE);
                                countryHolder.countryDetailsLayout.setClickable(true);
                                countryHolder.countryDetailsLayout.setEnabled(true);
                            }
                        } else {
                            countryHolder.editCountryButton.setVisibility(View.GONE);
                            countryHolder.countryDetailsLayout.setClickable(false);
                            countryHolder.countryDetailsLayout.setEnabled(false);
                        }
                    } else {
                        if(uiCallback!=null) {
                            // The summary joins the country display name and the zip. For example,
                            // zip 12345 makes the text the country name followed by ", 12345".
                            String countryText = new StringBuilder(AppUtils.getCountryDisplayName(context, country)).append(", ").append(zipcode).toString();
                            uiCallback.showCountryText(true, countryText);
                        }
                    }
                } else if (type.isRegionType()) {
                    if(uiCallback!=null) {
                        StringBuilder countryText = new StringBuilder(AppUtils.getCountryDisplayName(context, country));
                        if(regionName != null)
                            countryText.append(", ").append(regionName);
                        // The subregion is left out when it repeats the region ignoring case, or
                        // when it is the string "null". For example, region Kerala with subregion
                        // Kochi reads "India, Kerala, Kochi", while both set to Kerala reads
                        // "India, Kerala".
                        if(subRegionName != null && !subRegionName.equalsIgnoreCase(regionName) && !subRegionName.equals("null")) {
                            countryText.append(", ").append(subRegionName);
                        }
                        uiCallback.showCountryText(true, countryText.toString());
                    }
                } else {
                    if(uiCallback!=null) {
                        uiCallback.showCountryText(true, "");
                    }
                }
                // Leaves the switch at this point. Jit layouts never looked up countryName or the
                // other text views, so the name update below would reach a null view.
                break;
            } else {
                if (type.isRegionType()) {
                    // The region and subregion are read again from the setup args on every bind
                    // and overwrite the fields. applySubRegion stores the latest choice there
                    // before this row binds again.
                    regionName = setupArgs.getString("def_region", "");
                    subRegionName = setupArgs.getString("def_sub_region", "");
                    countryHolder.countryName.setVisibility(View.VISIBLE);
                    countryHolder.countryNameGeneric.setVisibility(View.GONE);
                    if (regionName != null) {
                        countryHolder.regionName.setText(", " + (TextUtils.isEmpty(regionName) ? "" : regionName));
                        if (!TextUtils.isEmpty(subRegionName)) {
                            countryHolder.countryDesc.setVisibility(View.VISIBLE);
                            countryHolder.countryDesc.setText(subRegionName);
                        } else {
                            countryHolder.countryDesc.setVisibility(View.GONE);
                        }
                    }
                } else {
                    countryHolder.regionName.setText("");
                    String zipcode = zipCode == null ?  setupArgs.getString("def_zipcode", null) : zipCode;
                    // Same "1234" rule as in jit mode: any other non-null zip is shown under the
                    // country name, otherwise the generic name is shown on its own.
                    if (zipcode != null && !zipcode.equalsIgnoreCase("1234")) {
                        countryHolder.countryNameGeneric.setVisibility(View.GONE);
                        countryHolder.countryDesc.setVisibility(View.VISIBLE);
                        countryHolder.countryDesc.setText(zipcode);
                        countryHolder.countryName.setVisibility(View.VISIBLE);
                    } else {
                        countryHolder.countryNameGeneric.setText(AppUtils.getCountryDisplayName(context, country));
                        countryHolder.countryNameGeneric.setVisibility(View.VISIBLE);
                        countryHolder.countryDesc.setVisibility(View.GONE);
                        countryHolder.countryName.setVisibility(View.GONE);
                        // Outside jit mode the country is locked when a room is being added or
                        // when the args carry content_room.
                        if ((setupArgs.getBoolean("isAdd", false) || setupArgs.containsKey("content_room")) && !jitSetup) {
                            countryHolder.editCountryButton.setVisibility(View.GONE);
                            countryHolder.countryDetailsLayout.setClickable(false);
                            countryHolder.countryDetailsLayout.setEnabled(false);
                        } else {
                            countryHolder.editCountryButton.setVisibility(View.VISIBLE);
                            countryHolder.countryDetailsLayout.setClickable(true);
                            countryHolder.countryDetailsLayout.setEnabled(true);
                        }
                    }
                }
            }
            // countryName is filled last in both non-jit layouts. The branches above may hide it,
            // but it still gets the text.
            if (country != null && country.getCountryName() != null)
                countryHolder.countryName.setText(AppUtils.getCountryDisplayName(context, country));
            break;

        case TYPE_PROVIDER_ROW:

            final ProviderRowHolder rowHolder = (ProviderRowHolder) holder;
            // The provider index is the position minus the number of non-footer sections. With
            // viewTypes [0, 5], position 1 maps to providers[0] and position 3 to providers[2].
            final int providerIndex = position - (viewTypes == null ? 0 :
                    viewTypes.contains(TYPE_REPORT_MISSING_SERVICE_PROVIDER)
                        || viewTypes.contains(TYPE_CABLE_USER_DETECTED)
                        || viewTypes.contains(TYPE_SHOW_PROVIDERS)
                           ? viewTypes.size() - 1 : viewTypes.size());

            // set name
            final FragmentActivity activity = (FragmentActivity)this.context;
            // context must be a FragmentActivity for the cast above. Binding any provider row
            // hides the soft keyboard, so the keyboard closes once a zip search has produced rows.
            View activityRootView = activity.getWindow().getDecorView();
            AppUtils.hideKeyboard(this.context, activityRootView);
            // For the two mso values tested here, the raw mso string becomes the label. All other
            // providers show the result of AppUtils.getLocalizedName applied to their name.
            if (this.providers[providerIndex].getString("mso").toUpperCase().contains("DIRECTV") || this.providers[providerIndex].getString("mso").contains("Dish")) {
                rowHolder.name.setText(this.providers[providerIndex].getString("mso"));
            } else {
                rowHolder.name.setText(AppUtils.getLocalizedName(this.providers[providerIndex].getString("name"), this.context.getPackageName(), this.context.getResources()));
            }
            // add check icon
            rowHolder.checkedIcon.setVisibility(position == selectedRowPosition ? View.VISIBLE : View.GONE);

            String img_onfocus = this.providers[providerIndex].getString("image_onfocus");
            String img_lostfocus = this.providers[providerIndex].getString("image_lostfocus");
            String provider_country = this.providers[providerIndex].getString("country");
            // Logos show for every US provider. IN providers show a logo only while the region or
            // subregion is still empty.
            boolean isRegionEmpty = (TextUtils.isEmpty(regionName) || TextUtils.isEmpty(subRegionName));
            boolean show_provider_icon = ("IN".equals(provider_country) && isRegionEmpty);
            if ("US".equals(provider_country) || show_provider_icon) {
                rowHolder.providerLogo.setVisibility(View.VISIBLE);
                // Once a row is chosen, every other row uses its lost-focus image when it has one,
                // and the chosen row uses the on-focus image; with no choice, every row uses
                // on-focus. The memory cache is neither read nor written, so each bind loads the
                // image again.
                if (selectedRowPosition != -1) {
                    if (position != selectedRowPosition && img_lostfocus != null) {
                        ImageLoader.getPicasso(context).load(img_lostfocus).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(rowHolder.providerLogo);
                    } else {
                        ImageLoader.getPicasso(context).load(img_onfocus).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(rowHolder.providerLogo);
                    }
                } else {
                    ImageLoader.getPicasso(context).load(img_onfocus).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(rowHolder.providerLogo);
                }
            } else {
                rowHolder.providerLogo.setVisibility(View.GONE);
            }
            rowHolder.providerHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The selection work is posted to the UI thread. The previously checked row is
                    // refreshed first so that its check mark clears.
                    TaskRunner.runOnUiThread(TAG, "update row", new Runnable() {
                        @Override
                        public void run() {

                            if(selectedRowPosition > -1 && selectedRowPosition != position) {
                                notifyItemChanged(selectedRowPosition);
                            }
                            selectedRowPosition = position;
                            rowHolder.checkedIcon.setVisibility(View.VISIBLE);
                            selectedProvider = providers[providerIndex];
                            // Publishes the choice to the shared args, where getLocation reads it
                            // later. The location is the subregion id if there is one, otherwise
                            // the region id; both are normally null in zip mode because clearAll
                            // resets them before a zip search.
                            setupArgs.putBundle("provider", selectedProvider);
                            setupArgs.getBundle("provider").putString("location", subRegionId != null ? subRegionId : regionId);
                            // Turns the host's country control back on once a row is chosen;
                            // showManualSetup turned it off when the list appeared.
                            uiCallback.setCountryEnabled(true);
                            Logger2.debug(TAG, "\n\n id/mso: " + selectedProvider.getString("id") + "/" + selectedProvider.getString("mso") +
                                    "\nzip: " + getZipCode() + "\n region: " + regionId + " " + subRegionId);

                            AppUtils.trackViewClick(rowHolder.providerHolder, TAG);
                            // check if a footer is present
                            if (viewTypes.contains(TYPE_REPORT_MISSING_SERVICE_PROVIDER) ||
                                    viewTypes.contains(TYPE_CABLE_USER_DETECTED)) {
                                int footerIndex = viewTypes.size() - 1;
                            } else {
                                viewTypes.size();
                            }
                            // A full refresh rebinds every row, so each logo switches to the right
                            // focus image for the new selection.
                            notifyDataSetChanged();
                        }
                    });
                }
            });
            // The startTime key is removed after the first provider row binds, so the list
            // duration event is sent only once for each args bundle.
            if (setupArgs.containsKey("startTime")) {

                InsightsEvent.sendDuration(127, "TvProviderList", (System.currentTimeMillis() - setupArgs.getLong("startTime")), 1);
                setupArgs.remove("startTime");
            }
            break;

        case TYPE_PROVIDER_HEADER:
            break;

        case TYPE_TV_GUIDE:
            // The TV-guide row reports step 1 and hides the outer country bar and the search.
            // searchMode 0 shows the region spinners, 1 shows the zip field.
            uiCallback.setStep(1);
            uiCallback.showCountry(false, country);
            searchMode = type.isRegionType() ? 0 : 1;
            uiCallback.setSearchVisibility(View.GONE);
            final RegionSelectionHolder regionHolder = (RegionSelectionHolder) holder;
            regionHolder.skipRegionButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    proceedToRoomSetup();
                }
            });
            regionHolder.headerLayout.setVisibility(jitSetup ? View.VISIBLE : View.GONE);
            regionHolder.countryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger2.debug(TAG, " country click disabled? " + countryClickDisabled);
                    // Once disableCountryClick has been called, country selection cannot be
                    // reopened from here. trackSetupExit closes the open screen event before the
                    // setup fragment opens.
                    if (countryClickDisabled)
                        return;
                    presenter.openSetupFragment();
                    trackSetupExit();
                }
            });
            regionHolder.selectionDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The done button acts only in zip mode; region mode hides it further down.
                    if (searchMode == 1) {
                        if (regionHolder.zipCodeInput.getText().toString().length() > 0) {
                            AppUtils.hideKeyboard(context, regionHolder.zipCodeInput);
                            // clearAll empties viewTypes, so this row leaves the list and only the
                            // country row remains until results arrive. The holder still holds the
                            // typed text, and submitZipCode reads it afterwards.
                            clearAll();
                            addViewType(TYPE_COUNTRY);
                            submitZipCode(regionHolder);
                            uiCallback.setSearchVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(context, StringIds.empty_zip_code, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            // When a room is being added outside jit mode, the country line is hidden instead of
            // labelled.
            if ((setupArgs.getBoolean("isAdd", false) || setupArgs.containsKey("content_room")) && !jitSetup) {
                regionHolder.countryLayout.setVisibility(View.GONE);
            } else {
                if(country != null && country.getCountryName() != null)
                    regionHolder.countryText.setText(AppUtils.getCountryDisplayName(context, country));
            }

            if (searchMode == 0) {
                regionHolder.searchZipLayout.setVisibility(View.GONE);
                regionHolder.regionTypeView.setVisibility(View.VISIBLE);
                regionHolder.selectionDoneButton.setVisibility(View.GONE);
                // This bind follows an earlier region load, so the spinner positions are restored
                // on the UI thread. A subregion list of size 2 is the placeholder plus one real
                // entry; that entry is selected and applied directly, because the listener ignores
                // selections made in code.
                if (regionIndex > -1) {
                    TaskRunner.runOnUiThread(TAG, "update selected region", new Runnable() {
                        @Override public void run() {
                            regionHolder.regionSpinner.setSelection(regionIndex);
                            if (subRegionPosition > -1) {
                                regionHolder.subRegionSpinner.setVisibility(View.VISIBLE);
                                regionHolder.subRegionSpinner.setSelection(subRegionPosition);
                            } else if (regionHolder.subRegionSpinner != null && regionHolder.subRegionSpinner.getAdapter() != null
                                    && regionHolder.subRegionSpinner.getAdapter().getCount() == 2) {
                                regionHolder.subRegionSpinner.setSelection(1);
                                applySubRegion();
                            }
                        }
                    });
                } else {
                    // Fetch
                    uiCallback.setLoading(true);
                    // Reached only after regionIndex was reset to -1. The region list is fetched,
                    // and all of the spinner wiring below runs in the callback on the UI thread.
                    presenter.fetchRegions(new TaskRunner.ResultCallback<List<EpgProviderRegion>>() {
                        @Override
                        public void execute(boolean success, List<EpgProviderRegion> regions, String errMsg) {
                            TaskRunner.runOnUiThread(TAG, "update region", new Runnable() {
                                @Override public void run() {
                                    uiCallback.setLoading(false);
                                    regionHolder.subRregionsLayout.setVisibility(View.GONE);
                                    // The old adapters are emptied before a new list replaces
                                    // them, so a failed fetch leaves both spinners blank.
                                    if (regionHolder.regionSpinner.getAdapter() != null)
                                        ((RegionSpinnerAdapter) regionHolder.regionSpinner.getAdapter()).clear();
                                    if (regionHolder.subRegionSpinner.getAdapter() != null) {
                                        regionHolder.subRregionsLayout.setVisibility(View.VISIBLE);
                                        ((RegionSpinnerAdapter) regionHolder.subRegionSpinner.getAdapter()).clear();
                                    }
                                    if (success) {
                                        regionHolder.regionSpinner.setAdapter(buildRegionAdapter(regions));
                                        // Returning false leaves the touch to the spinner's normal
                                        // handling; only the flag is recorded.
                                        regionHolder.regionSpinner.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                regionTouched = true;
                                                return false;
                                            }
                                        });
                                        regionHolder.regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                                regionIndex = pos;
                                                // Position 0 is the placeholder. Any real region
                                                // starts a subregion fetch, while the placeholder
                                                // hides the subregions and drops the lineup if one
                                                // is shown.
                                                if (pos > 0) {
                                                    regionHolder.subRregionsLayout.setVisibility(View.VISIBLE);
                                                    // Items are (id, name) pairs built by
                                                    // buildRegionAdapter, so first is the region id and
                                                    // second is its display name.
                                                    final Pair<String, String> region = (Pair<String, String>) parent.getSelectedItem();
                                                    uiCallback.setLoading(true);
                                                    regionId = region.first;
                                                    regionName = region.second;
                                                    String region_ = ConfigStore.getValue(AppKeys.COUNTRY).name();
                                                    // Insights event for region selection
                                                    new InsightsEvent().setEventId(113).setContextId(111).
                                                            setRegion(regionName).setCountry(region_).send();
                                                    if (country.getProvidersSupportType() != ProvidersSupportType.SUBREGION) {
                                                    }
                                                    presenter.fetchSubregions(country, regionId, new TaskRunner.ResultCallback<List<EpgProviderSubregion>>() {
                                                        @Override
                                                        public void execute(final boolean success, final List<EpgProviderSubregion> subRegions, String errMsg) {
                                                            uiCallback.setLoading(false);
                                                            TaskRunner.runOnUiThread(TAG, "update sub region", new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // A non-empty subregion list gets its own adapter
                                                                    // with a placeholder. A failed or empty result falls
                                                                    // to the branch that loads by region alone.
                                                                    if (success && subRegions != null && !subRegions.isEmpty()) {
                                                                        regionHolder.subRregionsLayout.setVisibility(View.VISIBLE);
                                                                        regionHolder.subRegionSpinner.setOnTouchListener(new View.OnTouchListener() {
                                                                            @Override
                                                                            public boolean onTouch(View v, MotionEvent event) {
                                                                                subRegionTouched = true;
                                                                                return false;
                                                                            }
                                                                        });
                                                                        regionHolder.subRegionSpinner.setAdapter(new RegionSpinnerAdapter(buildSubRegionPairs(subRegions), true));
                                                                        regionHolder.subRegionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                                            @Override
                                                                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                                                                // Acts only after a real touch, so the setSelection
                                                                                // calls below that restore defaults do not load a
                                                                                // lineup a second time.
                                                                                if (subRegionTouched) {
                                                                                    subRegionPosition = pos;
                                                                                    if (pos > 0) {
                                                                                        Pair<String, String> subRegion = (Pair<String, String>) parent.getItemAtPosition(pos);
                                                                                        subRegionId = subRegion.first;
                                                                                        subRegionName = subRegion.second;
                                                                                        applySubRegion();
                                                                                    } else {
                                                                                        resetLineup();
                                                                                    }
                                                                                    subRegionTouched = false;
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onNothingSelected(AdapterView<?> parent) {
                                                                            }
                                                                        });
                                                                        // Preselects the first subregion whose name contains
                                                                        // the saved default, scanning from the placeholder.
                                                                        // Because this is a substring match, a default of
                                                                        // "North" also matches "North East".
                                                                        if (setupArgs.getString("def_sub_region") != null) {
                                                                            for (int i = 0; i < regionHolder.subRegionSpinner.getAdapter().getCount(); i++) {
                                                                                if (((Pair<String, String>) regionHolder.subRegionSpinner.getAdapter().getItem(i)).second.contains(setupArgs.getString("def_sub_region"))) {
                                                                                    regionHolder.subRegionSpinner.setSelection(i);
                                                                                    break;
                                                                                }
                                                                            }
                                                                        } else {
                                                                            // A single subregion is selected and applied at
                                                                            // once. Its spinner index is 1 because index 0 is
                                                                            // the placeholder.
                                                                            if (subRegions != null && subRegions.size() == 1) {
                                                                                regionHolder.subRegionSpinner.setSelection(1);
                                                                                subRegionId = subRegions.get(0).getId();
                                                                                subRegionName = subRegions.get(0).getName();
                                                                                applySubRegion();
                                                                            } else {
                                                                                regionHolder.subRegionSpinner.setSelection(0);
                                                                            }
                                                                        }
                                                                    } else {
                                                                        regionHolder.subRregionsLayout.setVisibility(View.GONE);
                                                                        subRegionPosition = -1;
                                                                        // With no subregions, the lineup loads only if the
                                                                        // user touched the region spinner. Restoring a
                                                                        // default region in code therefore loads nothing
                                                                        // here.
                                                                        if (regionTouched) {
                                                                            applySubRegion();
                                                                            regionTouched = false;
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                } else {
                                                    regionHolder.subRregionsLayout.setVisibility(View.GONE);
                                                    if (providers != null) {
                                                        resetLineup();
                                                    }
                                                }
                                            }

                                            public void onNothingSelected(AdapterView<?> parent) {
                                            }
                                        });
                                        // The default region is matched by substring of the name,
                                        // and the first hit wins. With no default, both spinners
                                        // go back to the placeholder.
                                        if (setupArgs.getString("def_region") != null) {
                                            for (int i = 0; i < regionHolder.regionSpinner.getAdapter().getCount(); i++) {
                                                if (((Pair<String, String>) regionHolder.regionSpinner.getAdapter().getItem(i)).second.contains(setupArgs.getString("def_region"))) {
                                                    regionHolder.regionSpinner.setSelection(i);
                                                    break;
                                                }
                                            }
                                        } else {
                                            regionHolder.regionSpinner.setSelection(0);
                                            regionHolder.subRegionSpinner.setSelection(0);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                regionHolder.regionTypeView.setVisibility(View.GONE);
                regionHolder.searchZipLayout.setVisibility(View.VISIBLE);
                regionHolder.selectionDoneButton.setVisibility(View.VISIBLE);
                // Zip mode focuses the field and opens the keyboard straight away. When a zip is
                // known, the field is filled from def_zipcode and the clear button is shown.
                String zipCodeTemp = zipCode == null ?  setupArgs.getString("def_zipcode", null) : zipCode;
                regionHolder.zipCodeInput.requestFocus();
                AppUtils.showKeyboard(context, TAG, regionHolder.zipCodeInput, 0L);
                if(!TextUtils.isEmpty(zipCodeTemp)) {
                    regionHolder.zipCodeInput.setText(setupArgs.getString("def_zipcode") + "");
                    regionHolder.clearZipButton.setVisibility(View.VISIBLE);
                } else {
                    regionHolder.clearZipButton.setVisibility(View.GONE);
                }

                // FIVE_DIGIT_ZIP allows at most 5 digits. Other zip types allow 12 characters of
                // text, and each typed chunk is kept only if AppInfo.EmailValidator.isValid
                // accepts it: an InputFilter that returns null keeps the input, and one that
                // returns "" drops it.
                if (type == ProvidersSupportType.FIVE_DIGIT_ZIP) {
                    regionHolder.zipCodeInput.setHint(Html.fromHtml("<font size=\"14\"> <small>" + context.getString(StringIds.enter_us_zip) + "</font></small>"));
                    regionHolder.zipCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    regionHolder.zipCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                } else {
                    regionHolder.zipCodeInput.setHint(Html.fromHtml("<font size=\"14\"> <small>" + ResourceUtil.getString(StringIds.enter_postal_code) + "</font></small>"));
                    regionHolder.zipCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    regionHolder.zipCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12),
                            new InputFilter() {
                                @Override
                                public CharSequence filter(CharSequence src, int start,
                                                           int end, Spanned dst, int dstart, int dend) {
                                    if (AppInfo.EmailValidator.isValid(src)) {
                                        return null;
                                    }
                                    return "";
                                }
                            }
                    });
                }
                regionHolder.clearZipButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        regionHolder.zipCodeInput.setText("");
                        regionHolder.zipCodeInput.requestFocus();
                    }
                });
                regionHolder.zipCodeInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(regionHolder.zipCodeInput.isFocused()) {
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The clear button is visible exactly while the field holds text.
                        if (regionHolder.zipCodeInput.getText().toString() != null && regionHolder.zipCodeInput.getText().toString().length() > 0)
                            regionHolder.clearZipButton.setVisibility(View.VISIBLE);
                        else
                            regionHolder.clearZipButton.setVisibility(View.GONE);
                    }
                });
                regionHolder.zipCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
                        boolean handled = false;
                        // The keyboard Done action repeats the done button's flow, except that the
                        // search stays hidden in jit mode. It returns true only when the action
                        // was handled.
                        if (action == EditorInfo.IME_ACTION_DONE) {
                            if (regionHolder.zipCodeInput.getText().toString().length() > 0) {
                                AppUtils.hideKeyboard(context, regionHolder.zipCodeInput);
                                clearAll();
                                addViewType(TYPE_COUNTRY);
                                submitZipCode(regionHolder);
                                uiCallback.setSearchVisibility(jitSetup ? View.GONE : View.VISIBLE);
                                handled = true;
                            } else {
                                Toast.makeText(context, StringIds.empty_zip_code, Toast.LENGTH_LONG).show();
                            }
                        }
                        return handled;
                    }
                });
            }

            // A zip passed in through setPendingZipCode is submitted when this row binds and then
            // cleared, so a later rebind does not search again.
            if (searchMode == 1 && !TextUtils.isEmpty(pendingZipCode)) {
                regionHolder.zipCodeInput.setText(pendingZipCode);
                AppUtils.hideKeyboard(context, regionHolder.zipCodeInput);
                clearAll();
                addViewType(TYPE_COUNTRY);
                submitZipCode(regionHolder);
                pendingZipCode = null;
                uiCallback.setSearchVisibility(View.VISIBLE);
            }
            break;
        case TYPE_REPORT_MISSING_SERVICE_PROVIDER:
            final ReportFooterHolder reportFooterHolder = (ReportFooterHolder) holder;

            // Skip-and-continue appears on this footer only when the configured country is CN; an
            // unset country counts as US.
            if (ConfigStore.getValueOrDefault(AppKeys.COUNTRY, CountryRegion.US) == CountryRegion.CN) {
                reportFooterHolder.skipContinueButton.setVisibility(View.VISIBLE);
                reportFooterHolder.skipContinueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProviderListAdapter.this.proceedToRoomSetup();
                    }
                });
            }
            reportFooterHolder.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The zip is captured at click time, so the dialog options, the report args
                    // and the event all use the zip that was current when the dialog opened.
                    final String zipCode1 = zipCode == null ?  setupArgs.getString("def_zipcode", null) : zipCode;
                    final AlertDialog dialog = new AlertDialog.Builder(context).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

                    View layout = dialog.getLayoutInflater().inflate(LayoutIds.no_provider_dialog_layout, null);
                    dialog.setView(layout);
                    // Views are looked up after show, and every option dismisses the dialog itself
                    // before acting. Touching outside the dialog does not close it.
                    dialog.show();
                    View otaOption = layout.findViewById(ResIds.antena_option);
                    View skipOption = layout.findViewById(ResIds.skip_option);
                    // In provider-change flows the skip option is hidden, and the last divider
                    // follows the same visibility.
                    skipOption.setVisibility(providerChange ? View.GONE : View.VISIBLE);
                    layout.findViewById(ResIds.last_divider).setVisibility(skipOption.getVisibility());
                    View reportOption = layout.findViewById(ResIds.report_option);

                    // The antenna option appears only when the current lineup holds a provider
                    // whose boxtype is OTA; otherwise it is hidden along with its divider.
                    final Bundle bundle = findOtaProvider();
                    if(bundle == null) {
                        otaOption.setVisibility(View.GONE);
                        layout.findViewById(ResIds.antenna_divider).setVisibility(View.GONE);
                    } else {
                        otaOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                selectedProvider = bundle;

                                if (selectedProvider != null) {
                                    setupArgs.putBundle("provider", selectedProvider);
                                    // Picking the antenna option stores the provider the same way
                                    // a row click does, adds the antena flag, closes the screen
                                    // event and hands control to the host through
                                    // onProviderChosen.
                                    setupArgs.putBoolean("antena", true);
                                    setupArgs.getBundle("provider").putString("location", subRegionId !=null ? subRegionId : regionId);
                                    trackSetupExit();
                                    uiCallback.onProviderChosen();

                                }

                            }
                        });
                    }
                    skipOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            proceedToRoomSetup();
                        }
                    });

                    reportOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The report args start as a copy of every setup arg. They then get
                            // the country code and either the region text or the zip, plus the
                            // current lineup and the location values for the report screen.
                            final Bundle args = new Bundle();
                            args.putAll(setupArgs);
                            if (country != null && country.getCountryCodeOrDefault() != null)
                                args.putString("countryIso", country.getCountryCodeOrDefault());

                            if (type.isRegionType()) {
                                // For example, region Kerala with subregion Kochi gives "Kerala /
                                // Kochi", and a null subregion gives the region text on its own.
                                args.putString("region", regionName + (subRegionName == null ? "" : " / " + subRegionName));
                                if (subRegionName != null)
                                    args.putString("subregion", subRegionName);
                                if (regionName != null)
                                    args.putString("regionkey", regionName);
                            } else {
                                args.putString("zipcode", zipCode1);
                            }

                            args.putBoolean("add_more_room", addMoreRoom);
                            args.putParcelableArray("report_provider_cur_lineup", providers);
                            args.putString("report_provider_cur_region", regionName);
                            args.putString("report_provider_cur_subregion", subRegionName);
                            args.putString("report_provider_cur_zipcode", zipCode1);
                            // add_device_from_guide is true if either flag set through
                            // setJitOptions is true.
                            args.putBoolean("add_device_from_guide", addDeviceFromGuide || addMoreRoom);
                            FragmentNavigator.goToFragment((FragmentActivity) context, ReportMissingProviderFragment.class.getName(), args);
                        }
                    });
                    dialog.setCanceledOnTouchOutside(false);
                    DialogUtils.applyStyle(dialog);
                    // Event 131 is sent each time the dialog opens, before the user picks any
                    // option.
                    new InsightsEvent().setEventId(131).setContextId(AppUtils.getContextId(setupArgs)).setCountry(country.getCountryCodeOrDefault()).setZipcode(zipCode1).setRegion(regionName).setSubRegion(subRegionName).send();
                }
            });

            break;
        case TYPE_SHOW_PROVIDERS:
            break;

        case TYPE_CABLE_USER_DETECTED:
            final ReportFooterHolder cableUserHolder = (ReportFooterHolder) holder;
            // The cable-user footer reuses the report layout with its own label, a visible divider
            // and a skip-and-continue button.
            cableUserHolder.reportButton.setText(context.getString(StringIds.cable_user));
            cableUserHolder.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands the current country back to the host and logs event 134.
                    uiCallback.setCountry(country);
                    new InsightsEvent().setEventId(134).setContextId(AppUtils.getContextId(setupArgs)).setCountry(country.getCountryCodeOrDefault()).send();
                }
            });
            cableUserHolder.divider.setVisibility(View.VISIBLE);
            cableUserHolder.skipContinueButton.setText(context.getString(StringIds.skip_and_continue));
            cableUserHolder.skipContinueButton.setVisibility(View.VISIBLE);
            cableUserHolder.skipContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = null;

                    String roomName;
                    // Without a current room, or without its data, the confirmation message uses a
                    // fixed placeholder name.
                    if (ControlManager.instance.getCurrentRoom() == null || ControlManager.instance.getCurrentRoom().getData() == null) {
                        roomName = "Your Room Name";
                    } else {
                        roomName = ControlManager.instance.getCurrentRoom().getData().getName();
                    }

                    Logger2.debug(TAG, "### cableUserHolder.skipBtn onClick() roomName="+roomName);

                    msg = ResourceUtil.getString(StringIds.tv_setup_no_provider_setup_msg, roomName);
                    TaskRunner.ResultCallback<Void> rc = new TaskRunner.ResultCallback<Void>() {
                        @Override
                        public void execute(boolean success, Void v1, String v2) {
                            if (success) {
                                // The flag is set before proceeding so that proceedToRoomSetup
                                // takes its finish branch.
                                setupArgs.putBoolean("skip_provider_setup", true);
                                proceedToRoomSetup();
                            }
                        }
                    };
                    AppUtils.showConfirmDialog(msg, rc);
                }
            });
            break;
        }
    }

    /**
     * Ends the provider step. If provider setup was not skipped and AppUtils.getTargetRoom finds
     * no room, device setup starts with the current room and the jit flags; otherwise setup
     * finishes. The exit event is sent first in both cases.
     */
    private void proceedToRoomSetup() {
        boolean hasRoom = AppUtils.getTargetRoom(ControlManager.instance.getCurrentRoom()) != null;
        trackSetupExit();

        if (!setupArgs.getBoolean("skip_provider_setup", false) && !hasRoom) {
            Bundle args = new Bundle();
            args.putParcelable("room", ControlManager.instance.getCurrentRoom());
            if (addMoreRoom)
                args.putBoolean("is_adding_more_room", true);
            args.putBoolean("jit_tv_setup", true);
            args.putBoolean("skip_provider_setup", true);
            ConnectionRetry.launchDeviceSetup(false, args);
        } else {
            ConnectionRetry.finishSetup();
        }
    }

    /**
     *  us jit : set def region, sub region and fetch regions and populate lineups if auto detect values exists
     */

    public void setDefaultRegion(String defaultRegion, String defaultSubRegion) {
        // The defaults are saved in the args before the fetch so populateAutoDetectedProviders can
        // match them. Setting regionIndex to -1 makes a later TV-guide bind fetch regions instead
        // of restoring positions.
        Logger2.debug(TAG, "### in updateRegionUI");
        setupArgs.putString("def_region", defaultRegion);
        setupArgs.putString("def_sub_region", defaultSubRegion);
        regionIndex = -1;
        populateAutoDetectedProviders();
    }

    /**
     * The name parameters feed only the log line and the event. The fetch itself uses the regionId
     * and subRegionId fields, so those must be set before this runs.
     */
    private void loadProvidersForRegion(String regionName, String subRegionName) {
        Logger2.debug(TAG, "### in providersBasedOnRegion");
        uiCallback.setLoading(true);

        Logger2.debug(TAG, subRegionName + " Selected!!!");
        String region = ConfigStore.getValue(AppKeys.COUNTRY).name();
        // Insights event for sub region selection
        new InsightsEvent().setEventId(113).setContextId(AppUtils.getContextId(setupArgs)).
                setSubRegion(subRegionName).setCountry(region).setRegion(regionName).send();

        //fetch lineups for subRegionId
        presenter.fetchEpgProviders(country.getCountryCodeEnum(), regionId, subRegionId, new TaskRunner.ResultCallback<Bundle[]>() {
            @Override
            public void execute(boolean success, Bundle[] bundles, String errorMessage) {
                uiCallback.setLoading(false);
                // The result goes to setLineup with error set to !success and the footer always
                // requested, so a failed fetch clears the rows.
                setLineup(bundles, !success, -1, true);
            }
        });

    }

    private RegionSpinnerAdapter buildRegionAdapter(List<EpgProviderRegion> regions) {
        // Index 0 is a placeholder with id "init", so spinner position n holds regions.get(n - 1).
        // For example, regions [A, B] sit at positions 1 and 2, which is why the listeners treat
        // position 0 as no choice.
        List<Pair<String, String>> regionsList = new ArrayList<>();
        regionsList.add(new Pair<>("init", ResourceUtil.getString(StringIds.select_region)));
        for (EpgProviderRegion region : regions)
            regionsList.add(Pair.create(region.getId(), region.getName()));
        return new RegionSpinnerAdapter(regionsList, false);
    }

    private List<Pair<String, String>> buildSubRegionPairs(List<EpgProviderSubregion> subRegions) {
        // Built the same way as the region list: the placeholder at 0 and real subregions from
        // position 1.
        List<Pair<String, String>> subRegionPairs = new ArrayList<>();
        subRegionPairs.add(new Pair<>("init", ResourceUtil.getString(StringIds.select_subregion)));
        for (EpgProviderSubregion subregion : subRegions)
            subRegionPairs.add(Pair.create(subregion.getId(), subregion.getName()));
        return subRegionPairs;
    }

    private Bundle findOtaProvider() {
        // Returns the first bundle whose boxtype equals OTA ignoring case, or null when there is
        // no lineup or no match.
        if (providers != null) {
            for (Bundle provider : providers) {
                if ("OTA".equalsIgnoreCase(provider.getString("boxtype")))
                    return provider;
            }
        }
        return null;
    }

    private void submitZipCode(RegionSelectionHolder regionHolder) {
        Logger2.debug(TAG, "### in postZipCode");
        // Empty input clears the field and shows a warning instead of searching.
        if (regionHolder.zipCodeInput.getText().length() > 0) {
            AppUtils.hideKeyboard(context, regionHolder.zipCodeInput);
            final String zipCode = regionHolder.zipCodeInput.getText().toString();
            // The zip is kept both in the field and in def_zipcode, so getZipCode and the country
            // row still find it after clearAll resets the field.
            this.zipCode = zipCode;
            setupArgs.putString("def_zipcode", zipCode);
            uiCallback.showCountry(false, country);
            uiCallback.setLoading(true);
            // fetch the providers for the entered zip code
            presenter.handleZipSearch(zipCode, new TaskRunner.ResultCallback<List<EpgProvider>>() {
                @Override
                public void execute(boolean success, List<EpgProvider> providers, String errMsg) {

                    if (!success)
                        Toast.makeText(context, StringIds.unable_get_lineups, Toast.LENGTH_LONG).show();
                    // In jit mode the zip is also saved to the default shared preferences under
                    // current_us_jit_zipcode.
                    if (jitSetup)
                        PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT)).edit().putString("current_us_jit_zipcode", zipCode).apply();
                    // Selection is reset because row positions are about to change.
                    selectedRowPosition = -1;
                    onProvidersLoaded(providers);
                }
            });
        } else {
            regionHolder.zipCodeInput.setText("");
            Toast.makeText(context, StringIds.empty_zip_code, Toast.LENGTH_LONG).show();
        }
    }

    public void onProvidersLoaded(List<EpgProvider> providersList) {
        // Only US and CA go through auto-detection; every other country shows the full list
        // straight away.
        CountryRegion region = ConfigStore.getValue(AppKeys.COUNTRY);
        if (region != CountryRegion.US && region != CountryRegion.CA) {
            showManualSetup(providersList);
        } else{
            uiCallback.setLoading(true);
            autoDetectProvider(providersList);
        }
    }

    private void autoDetectProvider(final List<EpgProvider> providersList) {
        // The network-change receiver is stopped before detection starts.
        AppUtils.stopNetworkChangeReceiver(ConfigStore.getValue(AppKeys.CURRENT_ACTIVITY));
        String pref = SharedPreferencesHelper.getAutoProviderPref();
        Logger2.debug(TAG, "###AutoProvider pref value during setup " + pref);
        // A stored auto-provider preference that does not contain "pending" skips detection and
        // shows the list. A null preference, or one containing "pending", runs UPnP discovery.
        if (pref != null && !pref.contains("pending")) {
            showManualSetup(providersList);
        } else {
            // SetupUtil timer 111 is started before discovery begins.
            SetupUtil.startTimer(111);
            UpnpDiscovery.discover(new TaskRunner.ResultCallback<ArrayList<UpnpDevice>>() {
                @Override
                public void execute(boolean success, ArrayList<UpnpDevice> result, String errorMessage) {
                    Logger2.debug(TAG, "###AutoProvider upnp time up ");
                    matchDirectvOrDish(providersList, result);
                    // Event 136 reports success when discovery found at least one device, and
                    // "null" otherwise.
                    new InsightsEvent().setContextId(111).setEventId(136).setSource("WIFI").setStatus(result.size() > 0 ? "success" : "null").send();

                }
            });
        }
    }

    /**
     * Counts the two UPnP device kinds flagged by the device objects. If only one kind is present,
     * it selects the first provider whose mso contains that kind's search string. For example, two
     * devices of the first kind and none of the second search with the first string; one of each
     * gives no search and falls through to ISP detection.
     */
    private void matchDirectvOrDish(List<EpgProvider> providersList, List<UpnpDevice> result) {
        boolean foundDirectvOrDish = false;
        InsightsEvent event = new InsightsEvent().setContextId(111).setEventId(137).setSource("WIFI")
                .setCountry(ConfigStore.getValue(AppKeys.COUNTRY).toString()).setZipcode(getZipCode());
        if(result.size() >0 && providersList!=null && providersList.size()>0){
            int molecaCount =0, DirectvCount =0;
            for (UpnpDevice obj: result){
                if(obj.isDirectv()){
                    DirectvCount++;
                }
                else if(obj.isDish()){
                    molecaCount++;
                }
            }
            Logger2.debug(TAG,"###AutoProvider directv "+DirectvCount+" dish "+ molecaCount);
            // boxes of both kinds give no single match
            if(molecaCount <= 0 || DirectvCount <= 0){
                String searchText;
                if(DirectvCount > 0){
                    searchText = "DIRECTV";
                }else if(molecaCount > 0){
                    searchText = "Dish";
                }else {
                    searchText = "";
                }
                if(!TextUtils.isEmpty(searchText)) {
                    for (EpgProvider provider : providersList) {
                        if (provider.getMso().contains(searchText) || provider.getMso().contains(searchText)) {
                            foundDirectvOrDish = true;
                            Logger2.debug(TAG, "###AutoProvider sniff match found yay " + provider.getMso());
                            // A match sets the selection directly without showing a list. Only the
                            // loading indicator is turned off, and the remaining providers are not
                            // checked.
                            isAutoMatched = true;
                            selectedProvider = ProviderSetup.providerToBundle(provider, ConfigStore
                                    .getValue(AppKeys.COUNTRY).toString());
                            uiCallback.setCountryEnabled(true);
                            uiCallback.setLoading(false);
                            event.setProviderId(provider.getId()).setProviderName(provider.getName()).setStatus("success").send();
                            new InsightsEvent().setEventId(114).setContextId(111).setProviderId(provider.getId())
                                    .setType(provider.getSignalType()).setCountry(ConfigStore.getValue(AppKeys.COUNTRY).toString()).setMode("auto").send();
                            break;
                        }
                    }
                }else{
                    Logger2.debug(TAG,"###AutoProvider no directv/dish found");
                }
            }
            // Every path without a match sends the fail event and continues with ISP detection,
            // including empty discovery results and an empty provider list.
            if (foundDirectvOrDish == false) {
                event.setStatus("fail").send();

                // Instead of showing list of providers, doing isp sniffing
                detectIspProvider(providersList);
            }
        }else{
            event.setStatus("fail").send();

            // Instead of showing list of providers, doing isp sniffing
            detectIspProvider(providersList);
        }
    }

    /**
     * Auto detect isp provider
     */
    private void detectIspProvider(final List<EpgProvider> providersList) {
        // Asks SetupUtil for ISP data and matches it against the same provider list through the
        // detection client. Any failure, or no match, ends in the manual list.
        SetupUtil.findIsp(new TaskRunner.ResultCallback<IspInfo>() {
            @Override
            public void execute(boolean success, IspInfo ispInfo, String errMsg) {
                InsightsEvent event = new InsightsEvent().setContextId(111).setEventId(137)
                        .setSource("ISP").setCountry(ConfigStore.getValue(AppKeys.COUNTRY).toString()).setZipcode(getZipCode());
                if (success && ispInfo != null) {
                    EpgProvider provider = PeelCloud.getEpgProviderDetectionClient().findMatchingEpgProvider(providersList, ispInfo);
                    if(provider != null) {
                        // A match is handled the same way as in the UPnP path: selectedProvider is
                        // set, the country control is enabled, loading stops, and events 137 and
                        // 114 are sent.
                        isAutoMatched = true;
                        Logger2.debug(TAG, "###AutoProvider isp match found" + provider.getMso());
                        selectedProvider = ProviderSetup.providerToBundle(provider, ConfigStore
                                .getValue(AppKeys.COUNTRY).toString());
                        uiCallback.setCountryEnabled(true);
                        uiCallback.setLoading(false);
                        event.setProviderName(provider.getName()).setProviderId(provider.getId()).setStatus("success").send();
                        new InsightsEvent().setEventId(114).setContextId(111).setProviderId(provider.getId())
                                .setType(provider.getSignalType()).setCountry(ConfigStore.getValue(AppKeys.COUNTRY).toString()).setMode("auto").send();
                    }else{
                        event.setStatus("fail").send();

                        showManualSetup(providersList);
                    }
                }else{
                    event.setStatus("fail").send();

                    showManualSetup(providersList);
                }
            }
        });
    }

    /**
     * Common fallback for every country and detection outcome. It clears the auto-match flag,
     * turns off the country control and reapplies setupArgs so the country is resolved again. It
     * then converts the list to bundles for the configured country and shows them with a footer.
     */
    private void showManualSetup(List<EpgProvider> providersList) {
        Logger2.debug(TAG,"###AutoProvider manual setup "+ RoomManager.getCurrentRoom());
        isAutoMatched = false;
        uiCallback.setCountryEnabled(false);
        setArguments(setupArgs);
        // error is false even for an empty list, so an empty result still gets a footer rather
        // than the error state.
        setLineup(ProviderSetup.toBundles(providersList, ConfigStore.getValue(AppKeys.COUNTRY)),
                false, -1, true);
        uiCallback.setLoading(false);
    }

    /**
     * Only the country row is refreshed. A zip typed in this session still takes precedence over
     * this default whenever one is set.
     */
    public void updateZipCodeUi(String zip) {
        Logger2.debug(TAG, "### in updateDefaultZipCodeUI");
        setupArgs.putString("def_zipcode", zip);

        // The first position with the country type is rebound; nothing happens if that row is
        // absent.
        for (int p = 0; p < getItemCount(); p++) {
            if(getItemViewType(p) == TYPE_COUNTRY) {
                notifyItemChanged(p);
                break;
            }
        }
    }

    /**
     * Repeats the manual region flow without spinners: it takes the first region whose name
     * contains def_region, then the first subregion containing def_sub_region, then loads the
     * lineup. With no def_region, or with a matched region but no def_sub_region, the TV-guide row
     * is shown instead. A def_region that matches no name does nothing further.
     */
    private void populateAutoDetectedProviders() {
        Logger2.debug(TAG, "### in populatedAutoDetectedProviders");
        uiCallback.setLoading(true);
        presenter.fetchRegions(new TaskRunner.ResultCallback<List<EpgProviderRegion>>() {
            @Override
            public void execute(final boolean success, final List<EpgProviderRegion> regions, String errMsg) {
                TaskRunner.runOnUiThread(TAG, "update region", new Runnable() {
                    @Override public void run() {
                        uiCallback.setLoading(false);
                        if (success) {
                            if (setupArgs.getString("def_region") != null) {
                                for (int i = 0; i < regions.size(); i++) {
                                    EpgProviderRegion region = regions.get(i);
                                    Pair<String, String> pair = Pair.create(region.getId(), region.getName());
                                    if (pair.second.contains(setupArgs.getString("def_region"))) {
                                        regionId = pair.first;
                                        regionName = pair.second;
                                        String region_ = ConfigStore.getValue(AppKeys.COUNTRY).name();
                                        // Insights event for US region selection
                                        new InsightsEvent().setEventId(113).setContextId(111).
                                                setRegion(regionName).setCountry(region_).send();
                                        presenter.fetchSubregions(country, regionId, new TaskRunner.ResultCallback<List<EpgProviderSubregion>>() {
                                            @Override
                                            public void execute(final boolean success, final List<EpgProviderSubregion> subRegions, String errMsg) {
                                                uiCallback.setLoading(false);
                                                TaskRunner.runOnUiThread(TAG, "update sub region", new Runnable() {
                                                    @Override public void run() {
                                                        // If the subregion fetch fails, the lineup is
                                                        // fetched for the region alone with the current
                                                        // subRegionId and subRegionName is cleared. The
                                                        // region event is sent again and the subregion steps
                                                        // are skipped.
                                                        if (!success) {
                                                            presenter.fetchEpgProviders(country.getCountryCodeEnum(), regionId, subRegionId, new TaskRunner.ResultCallback<Bundle[]>() {
                                                                @Override
                                                                public void execute(boolean success, Bundle[] bundles, String errorMessage) {
                                                                    uiCallback.setLoading(false);
                                                                    subRegionName = null;
                                                                    // The result is dropped when AppUtils reports that
                                                                    // setup was interrupted.
                                                                    if (!AppUtils.isSetupInterrupted())
                                                                        setLineup(bundles, !success, -1, true);
                                                                }
                                                            });
                                                            String region = ConfigStore.getValue(AppKeys.COUNTRY).name();
                                                            // Insights event for US region selection
                                                            new InsightsEvent().setEventId(113).setContextId(AppUtils.getContextId(setupArgs)).
                                                                    setRegion(regionName).setCountry(region).send();
                                                            return;
                                                        }
                                                        if (setupArgs.getString("def_sub_region") != null) {
                                                            // The pairs include the placeholder at index 0, so
                                                            // the scan starts there, just as the spinner scan
                                                            // does.
                                                            List<Pair<String, String>> subRegionPairs = buildSubRegionPairs(subRegions);
                                                            for (int i = 0; i < subRegionPairs.size(); i++) {
                                                                Pair<String, String> pair = subRegionPairs.get(i);
                                                                if (pair.second.contains(setupArgs.getString("def_sub_region"))) {
                                                                    subRegionId = pair.first;
                                                                    subRegionName = pair.second;
                                                                    Logger2.debug(TAG, subRegionName + " Selected!!!");
                                                                    String region = ConfigStore.getValue(AppKeys.COUNTRY).name();
                                                                    // Insights event for US sub region selection
                                                                    new InsightsEvent().setEventId(113).setContextId(AppUtils.getContextId(setupArgs)).
                                                                            setSubRegion(subRegionName).setCountry(region).setRegion(regionName).send();
                                                                    presenter.fetchEpgProviders(country.getCountryCodeEnum(), regionId, subRegionId, new TaskRunner.ResultCallback<Bundle[]>() {
                                                                        @Override
                                                                        public void execute(boolean success, Bundle[] bundles, String errorMessage) {
                                                                            uiCallback.setLoading(false);
                                                                            TaskRunner.runOnUiThread(TAG, "display empty view", new Runnable() {
                                                                               @Override
                                                                                public void run() {
                                                                                   // The country row is refreshed on the UI thread so
                                                                                   // the summary shows the matched region and
                                                                                   // subregion.
                                                                                   for (int p = 0; p < getItemCount(); p++) {
                                                                                       if(getItemViewType(p) == TYPE_COUNTRY) {
                                                                                           notifyItemChanged(p);
                                                                                           break;
                                                                                       }
                                                                                   }

                                                                                }
                                                                            });
                                                                            if (!AppUtils.isSetupInterrupted())
                                                                                setLineup(bundles, !success, -1, true);
                                                                        }
                                                                    });
                                                                    break;
                                                                }
                                                            }
                                                        } else {
                                                            clearAll();
                                                            addViewType(TYPE_TV_GUIDE);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        break;
                                    }
                                }
                            } else {
                                clearAll();
                                addViewType(TYPE_TV_GUIDE);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * track setup exit without having to exit setup, if a launch event was registered.
     */
    public void trackSetupExit() {
        // Sends exit event 712 only when a launch was recorded, then clears both fields so the
        // next trackSetupLaunch can open a new pair. The source is set to APP when a current
        // activity is stored.
        if (lastTrackedEvent != null) {
            InsightsEvent event = new InsightsEvent().setEventId(712).setCategory("SETUP").setContextId(AppUtils.getContextId(setupArgs)).
                    setAction("EXIT").setScreen(lastTrackedEvent).setTrackingId(lastTrackedId).setType("SCREEN");
            if (ConfigStore.hasValue(AppKeys.CURRENT_ACTIVITY))
                event.setSource("APP");
            event.send();
            lastTrackedId = null;
            lastTrackedEvent = null;
        }
    }

    /**
     * Sets the lineup and the matching footer.
     *
     * @param addFooter should add report missing service provider
     */
    public void setLineup(final Bundle[] lineup, final boolean error, final long startTime, final boolean addFooter) {

        Logger2.debug(TAG, "### in setLineup");
        // Closes any open screen event so that trackSetupLaunch below opens a fresh PROVIDER pair.
        trackSetupExit();
        TaskRunner.runOnUiThread(TAG, "update adapter", new Runnable() {
            @Override public void run() {
                // Footers are removed first, on the UI thread, so the footer check below sees
                // none, and a single new footer is added at the end.
                removeFooters();
                uiCallback.showCountry(false, country);
                if (!error) {

                    // The old count is read before providers changes, because it is the offset for
                    // the US concatenation below.
                    providersCount = providers == null ? 0 : providers.length;
                    // Footers are already gone at this point, so this equals viewTypes.size(),
                    // which is the position where provider rows start.
                    providersStartIndex = viewTypes.contains(TYPE_REPORT_MISSING_SERVICE_PROVIDER)
                            || viewTypes.contains(TYPE_CABLE_USER_DETECTED)
                            || viewTypes.contains(TYPE_SHOW_PROVIDERS)
                            ? viewTypes.size() - 1 : viewTypes.size();

                    // The search shows only for a non-empty lineup outside jit mode.
                    uiCallback.setSearchVisibility(lineup == null || lineup.length <= 0 || jitSetup ? View.GONE : View.VISIBLE);
                    if(lineup != null && lineup.length > 0) {
                        // Going from no rows to some rows is announced as a range insert at
                        // providersStartIndex. Replacing an existing array needs a full refresh
                        // instead.
                        if(providers == null) {
                            providers = lineup;
                            notifyItemRangeInserted(providersStartIndex, providers.length);
                        } else {
                            // US lineups accumulate. For example, 4 providers already shown and 3
                            // new ones make an array of 7, with the new ones after the old.
                            // Everywhere else the new lineup replaces the old one.
                            if (ConfigStore.getValue(AppKeys.COUNTRY) == CountryRegion.US && providersCount > 0) {
                                Bundle[] combinedProviders = new Bundle[providersCount + lineup.length];
                                System.arraycopy(providers, 0, combinedProviders, 0, providersCount);
                                System.arraycopy(lineup, 0, combinedProviders, providersCount, lineup.length);
                                providers = combinedProviders;
                            } else
                                providers = lineup;
                            notifyDataSetChanged();
                        }
                    }
                    // Because the footers were removed above, every contains check is false and -1
                    // is passed, so insertViewType appends the footer. With addFooter, the
                    // show-providers footer is used when presenter.showUnboundProviders is set and
                    // the report footer otherwise; without it, the cable-user footer is used.
                    if (addFooter) {
                        if (presenter.showUnboundProviders)
                            insertViewType(TYPE_SHOW_PROVIDERS,  (viewTypes != null &&  viewTypes.contains(TYPE_SHOW_PROVIDERS)) ? ((viewTypes.size() + providersCount) - 1) : -1);
                        else
                            insertViewType(TYPE_REPORT_MISSING_SERVICE_PROVIDER, (viewTypes != null &&  viewTypes.contains(TYPE_REPORT_MISSING_SERVICE_PROVIDER)) ? ((viewTypes.size() + providersCount) - 1) : -1);
                    } else {
                        insertViewType(TYPE_CABLE_USER_DETECTED, (viewTypes != null &&  viewTypes.contains(TYPE_CABLE_USER_DETECTED)) ? ((viewTypes.size() + providersCount) - 1) : -1);
                    }
                    trackSetupLaunch("PROVIDER");
                    // The duration event is sent only when a start time is given; -1 turns it off.
                    if (startTime != -1) {
                        InsightsEvent.sendDuration(127, "SetupMainSelectionFragment", (System.currentTimeMillis() - startTime), 1);
                    }
                } else {
                    // Error path: the rows and the provider header disappear and no footer is
                    // added back, leaving only the non-footer sections.
                    providers = null;
                    uiCallback.setSearchVisibility(View.GONE);
                    if(viewTypes != null && viewTypes.contains(TYPE_PROVIDER_HEADER)) {
                        int pos = viewTypes.indexOf(TYPE_PROVIDER_HEADER);
                        viewTypes.remove(pos);
                    }
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Adds the viewtype if it is not present yet.
     *
     * @param type - viewtype to be added
     */
    public void addViewType(Integer type) {
        // indexOf returns -1 when the type is absent, which is the value insertViewType needs in
        // order to append it. A type that is already present is left alone.
        insertViewType(type, viewTypes.indexOf(type));
    }

    /**
     * Reset the lineup.
     */
    private void resetLineup() {
        // Clears the subregion choice, then takes the error path of setLineup, which empties
        // providers without showing any message.
        subRegionPosition = -1;
        setLineup(null, true, -1, true);
    }

    /**
     * Removes footers i.e TYPE_REPORT_MISSING_SERVICE_PROVIDER, TYPE_CABLE_USER_DETECTED and TYPE_SHOW_PROVIDERS
     */
    private void removeFooters() {

        // Each notifyItemRemoved uses getItemCount after the removal, which equals the footer's
        // old position. With viewTypes [0, 5] and 3 providers, the footer at position 4 is removed
        // and the count drops to 4.
        if(viewTypes!=null && viewTypes.contains(TYPE_REPORT_MISSING_SERVICE_PROVIDER)) {
            int pos = viewTypes.indexOf(TYPE_REPORT_MISSING_SERVICE_PROVIDER);
            viewTypes.remove(pos);
            notifyItemRemoved(getItemCount());
            Logger2.debug(TAG, "TYPE_MISSING_REPORT footer is removed");
        }

        if(viewTypes!=null && viewTypes.contains(TYPE_CABLE_USER_DETECTED)) {
            int pos = viewTypes.indexOf(TYPE_CABLE_USER_DETECTED);
            viewTypes.remove(pos);
            notifyItemRemoved(getItemCount());
            Logger2.debug(TAG, "TYPE_CABLE_USER footer is removed");
        }

        if(viewTypes!=null && viewTypes.contains(TYPE_SHOW_PROVIDERS)) {
            int pos = viewTypes.indexOf(TYPE_SHOW_PROVIDERS);
            viewTypes.remove(pos);
            notifyItemRemoved(getItemCount());
            Logger2.debug(TAG, "TYPE_SHOW_ALL_PROVIDERS footer is removed");
        }

    }

    /**
     * Removes TYPE_TV_GUIDE footer.
     */
    public void removeTvGuideFooter() {
        // Removes the TV-guide entry and refreshes every row, even when the entry was absent.
        if(viewTypes != null && viewTypes.contains(TYPE_TV_GUIDE)) {
            int pos = viewTypes.indexOf(TYPE_TV_GUIDE);
            viewTypes.remove(pos);
        }
        notifyDataSetChanged();
    }

    /**
     * Set pending zip code
     */
    public void setPendingZipCode(String zip) {
        // Used by the next bind of the TV-guide row in zip mode.
        pendingZipCode = zip;
    }

    public void enableCountryClick() {
        countryClickDisabled = false;
    }

    /**
     * Prevent clicking country view
     */
    public void disableCountryClick() {
        countryClickDisabled = true;
    }

    /**
     * Sets the just-in-time setup options.
     */
    public void setJitOptions(boolean jitSetup, boolean addMoreroom, boolean addDevicefromGuide) {
         // Must be set before any holder is created, because the country layout choice and
         // CountryHolder both read jitSetup at creation time.
         this.jitSetup = jitSetup;
        this.addDeviceFromGuide = addDevicefromGuide;
        this.addMoreRoom = addMoreroom;
    }

    /**
     * Adds viewtype in adapter
     *
     * @param type    - viewtype to be added
     * @param position current position of the viewtype, or -1 if it is not present
     */
    private void insertViewType(final Integer type, final int position) {
        // Runs only for absent types. The work is posted to the UI thread, where the type is
        // appended and the list sorted. With the callers in this class, position is -1 whenever
        // the type is absent, so the insert notification is the branch that runs.
        if (!viewTypes.contains(type)) {
            TaskRunner.runOnUiThread(TAG, "update adapter", new Runnable() {
                @Override public void run() {
                    AtomicBoolean add = new AtomicBoolean(false);
                    // The sort keeps the footer last and the sections in the order of their
                    // constants.
                    if (position == -1) {
                        viewTypes.add(type);
                        Collections.sort(viewTypes);
                        add.set(true);
                    }

                    int pCount = providers == null ? 0 : providers.length;
                    // Footers are placed after the providers, and other types use their sorted
                    // index. For example, viewTypes [0, 5] with 3 providers puts the footer at 3 +
                    // (2 - 1) = 4, matching getItemViewType.
                    int insertIndex = ((type != TYPE_REPORT_MISSING_SERVICE_PROVIDER
                            && type != TYPE_CABLE_USER_DETECTED
                            && type != TYPE_SHOW_PROVIDERS
                            || providers == null
                    ? viewTypes.indexOf(type) : pCount + (viewTypes.size() - 1)));

                    boolean update = insertIndex == position;

                    if (add.get()) {
                        notifyItemInserted(insertIndex);
                    } else if (update) {
                        notifyItemChanged(insertIndex);
                    } else if (!add.get()) {
                        notifyItemMoved(position, insertIndex);
                    } else {
                        notifyDataSetChanged();
                    }

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts the sections plus the provider rows, with a null provider array counted as zero.
        // For example, viewTypes [0, 5] with 3 providers gives 5.
        return viewTypes == null && providers == null ? 0 :
                viewTypes == null && providers != null ? providers.length :
                        viewTypes != null && providers == null ? viewTypes.size() : viewTypes.size() + providers.length;
    }

    @Override
    public int getItemViewType(int position) {
        int type = -1;
        if (viewTypes == null) return -1;

        // Positions below the non-footer count map straight to viewTypes. The position right after
        // the last provider maps to the footer, which is last in the sorted list, and every other
        // position is a provider row. Example: viewTypes [0, 5] with 3 providers gives 0 country,
        // 1 to 3 rows, 4 footer.
        int pCount = providers == null ? 0 : providers.length;
        type = position < (viewTypes.contains(TYPE_REPORT_MISSING_SERVICE_PROVIDER)
                || viewTypes.contains(TYPE_CABLE_USER_DETECTED)
                || viewTypes.contains(TYPE_SHOW_PROVIDERS) ? viewTypes.size() - 1 : viewTypes.size()) ?
                viewTypes.get(position) :
                (viewTypes.contains(TYPE_REPORT_MISSING_SERVICE_PROVIDER)
                || viewTypes.contains(TYPE_CABLE_USER_DETECTED)
                || viewTypes.contains(TYPE_SHOW_PROVIDERS)) &&
                        position == pCount + viewTypes.size() - 1 ?
                        viewTypes.get(viewTypes.size() - 1) : TYPE_PROVIDER_ROW;
        return type;
    }

    /**
     * Removes all items/viewtypes.
     */
    public void clearAll() {
        // State is reset synchronously, so a following addViewType sees an empty list; only the
        // refresh is posted. Setting regionIndex and subRegionPosition to -1 makes the next
        // TV-guide bind fetch regions again. The region and subregion names and the checked
        // position are kept.
        viewTypes.clear();
        providers = null;
        zipCode = null;
        regionIndex = -1;
        subRegionPosition = -1;
        regionId = null;
        subRegionId = null;
        selectedProvider = null;
        TaskRunner.runOnUiThread(TAG, "remove all", new Runnable() {
            @Override public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets input args and the matching country.
     */
    public void setArguments(Bundle args) {
        // The country comes from the content room only when both content_room and provider_change
        // are present; otherwise it comes from the configured country, with US as the default. The
        // args are then handed to the presenter as well.
        setupArgs = args;
        country = null;
        if (setupArgs.containsKey("content_room")) {
            if (setupArgs.containsKey("provider_change")) {
                String rId = ((ContentRoom) setupArgs.get("content_room")).getId();
                country = StringUtils.getCountryByCode(ControlManager.instance.getRoom(rId).getData().getCountryCode());
            }
        }
        if (country == null)
            country = StringUtils.getCountry(ConfigStore.getValueOrDefault(AppKeys.COUNTRY, CountryRegion.US));
        Logger2.debug(TAG, " xxx setBundle, country:" + country);
        presenter.setArgs(setupArgs);
    }

    public Bundle getSelectedProvider() {
        return selectedProvider;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getSubRegionName() {
        return subRegionName;
    }

    public String getZipCode() {
        // Returns the zip typed in this session, otherwise the saved default, otherwise null.
        return zipCode != null ? zipCode : setupArgs.getString("def_zipcode", null);
    }

    public String getLocation() {
        String r = null;
        if (setupArgs != null && setupArgs.getBundle("provider") != null) {
            r = setupArgs.getBundle("provider").getString("location");
        }
        // Returns the location from the chosen provider bundle, or the literal "1234" when no
        // provider or no location is stored.
        return r != null ? r : "1234";
    }

    public boolean isAutoMatched() {
        return isAutoMatched;
    }

    public void setUiCallback(SetupUiCallback callback) {
        uiCallback = callback;
    }

    /**
     * update current layout , show zipcode edit box.
     */

    private void showZipCodeEntry() {

        // The current lineup is saved in previousProviders before clearAll, and then the TV-guide
        // row becomes the only section. Whether that row shows spinners or a zip field depends on
        // the country's support type at bind time.
        TaskRunner.runOnUiThread(TAG, "handle remove", new Runnable() {
            @Override
            public void run() {

                previousProviders = providers;
                clearAll();
                addViewType(TYPE_TV_GUIDE);
            }
        });

        // The launch event is sent right away, without waiting for the posted runnable.
        trackSetupLaunch("ZIPCODE");
    }

    /**
     * Holds the row views, looked up once for each inflated provider row and reused across binds.
     */
    private final class ProviderRowHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private ImageView checkedIcon;
        private View providerHolder;
        private ImageView providerLogo;

        public ProviderRowHolder(View pView) {
            super(pView);
            providerHolder = pView.findViewById(ResIds.provider_holder);
            name = (TextView) pView.findViewById(ResIds.name);
            checkedIcon = (ImageView) pView.findViewById(ResIds.checked_icon);
            providerLogo  = (ImageView) pView.findViewById(ResIds.provider_logo);
        }
    }

    private final class ProviderHeaderHolder extends RecyclerView.ViewHolder {
        public ProviderHeaderHolder(View pView) {
            super(pView);
        }
    }

    /**
     * View references for the TV-guide row. Every listener on them is set in onBindViewHolder, so
     * they follow the current state.
     */
    private final class RegionSelectionHolder extends RecyclerView.ViewHolder {
        private CustomSpinner regionSpinner,subRegionSpinner;

        private LinearLayout headerLayout;
        private View regionTypeView, searchZipLayout, subRregionsLayout;
        private EditText zipCodeInput;
        private ImageView clearZipButton;
        private TextView countryText, skipRegionButton;
        private Button selectionDoneButton;
        private LinearLayout countryLayout;


        public RegionSelectionHolder(View pView) {
            super(pView);
            countryText = (TextView) pView.findViewById(ResIds.country_text);
            regionSpinner = (CustomSpinner) pView.findViewById(ResIds.regions);
            subRegionSpinner = (CustomSpinner) pView.findViewById(ResIds.subregions);
            selectionDoneButton = (Button) pView.findViewById(ResIds.selection_done_btn);
            regionTypeView = pView.findViewById(ResIds.regionType);
            searchZipLayout = pView.findViewById(ResIds.searchZipRel);
            headerLayout = (LinearLayout) pView.findViewById(ResIds.jit_header);
            subRregionsLayout = pView.findViewById(ResIds.subregions_layout);
            zipCodeInput = (EditText) pView.findViewById(ResIds.zipcode_txt);
            clearZipButton = (ImageView) pView.findViewById(ResIds.clearZip);
            countryLayout = (LinearLayout) pView.findViewById(ResIds.countryLL);
            skipRegionButton = (TextView) pView.findViewById(ResIds.skip_btn_jit_region);
        }
    }

    /**
     * The text views are looked up only outside jit mode. In jit mode they stay null, and binding
     * must not touch them.
     */
    private final class CountryHolder extends RecyclerView.ViewHolder {
        private  Button editCountryButton;
        private LinearLayout countryDetailsLayout;
        private TextView countryName, countryNameGeneric, regionName, countryDesc;
        public CountryHolder(View pView) {
            super(pView);
            editCountryButton = (Button) pView.findViewById(ResIds.edt_country_btn);
            countryDetailsLayout = (LinearLayout) pView.findViewById(ResIds.country_details_layout);
            if(!jitSetup) {
                countryName = (TextView) pView.findViewById(ResIds.country_name_txt);
                countryNameGeneric = (TextView) pView.findViewById(ResIds.country_name_txt_generic);
                regionName = (TextView) pView.findViewById(ResIds.region_name_txt);
                countryDesc = (TextView) pView.findViewById(ResIds.country_desc);
            }
        }
    }

    /**
     * Shared by the report footer and the cable-user footer; onBindViewHolder sets the labels and
     * actions for each.
     */
    private final class ReportFooterHolder extends RecyclerView.ViewHolder {
        private TextView reportButton, skipContinueButton;
        private View divider;

        public ReportFooterHolder(View pView, Boolean showSkip) {
            super(pView);
            reportButton = (TextView) pView.findViewById(ResIds.report);
            skipContinueButton =  (TextView) pView.findViewById(ResIds.provider_skip_continue);
            divider =  pView.findViewById(ResIds.divider);
        }
    }

    /**
     * The show-providers button asks the presenter to merge national providers into an empty list
     * and shows the result as the manual list. The skip button asks for confirmation, as the
     * cable-user footer does.
     */
    private final class ShowProvidersHolder extends RecyclerView.ViewHolder {
        private TextView showProvidersButton, skipButton;
        public ShowProvidersHolder(View pView) {
            super(pView);
            showProvidersButton = (TextView) pView.findViewById(ResIds.show_providers);
            skipButton = (TextView) pView.findViewById(ResIds.skip_provider_list_top);
            showProvidersButton.setText(context.getString(StringIds.show_provider_footer_title));
            showProvidersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<EpgProvider> epgProviderList = new ArrayList<>();
                    presenter.mergeNationalProviders(epgProviderList, ConfigStore.getValue(AppKeys.COUNTRY),
                            new TaskRunner.ResultCallback<List<EpgProvider>>() {
                                @Override
                                public void execute(boolean success, List<EpgProvider> epgProviders, String errMsg) {
                                    showManualSetup(epgProviders);
                                }
                            });

                }
            });

            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = null;

                    String roomName;
                    if (ControlManager.instance.getCurrentRoom() == null || ControlManager.instance.getCurrentRoom().getData() == null) {
                        roomName = "<Your Room Name>";
                    } else {
                        roomName = ControlManager.instance.getCurrentRoom().getData().getName();
                    }

                    Logger2.debug(TAG, "### cableUserHolder.skipBtn onClick() roomName="+roomName);

                    msg = ResourceUtil.getString(StringIds.tv_setup_no_provider_setup_msg, roomName);
                    TaskRunner.ResultCallback<Void> rc = new TaskRunner.ResultCallback<Void>() {
                        @Override
                        public void execute(boolean success, Void v1, String v2) {
                            // Confirming sets skip_provider_setup, so proceedToRoomSetup finishes
                            // setup instead of starting device setup.
                            if (success) {
                                setupArgs.putBoolean("skip_provider_setup", true);
                                proceedToRoomSetup();
                            }
                        }
                    };
                    AppUtils.showConfirmDialog(msg, rc);

                }
            });
        }
    }

    /**
     * Spinner adapter over (id, name) pairs where both views show the name. isSubRegion decides
     * which selected-position field the dropdown highlights.
     */
    private class RegionSpinnerAdapter extends BaseAdapter {

        private List<Pair<String, String>> items;
        private boolean isSubRegion;

        RegionSpinnerAdapter(List<Pair<String, String>> items, boolean isSubRegion) {
            this.items = items;
            this.isSubRegion = isSubRegion;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every id is 0, so callers read the selected pair rather than the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RegionItemHolder holder;

            // Views are reused through the holder stored as the view's tag, so each row is
            // inflated only once.
            if (convertView == null) {
                holder = new RegionItemHolder();
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.region_item_view, null);
                holder.label = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (RegionItemHolder) convertView.getTag();
            }
            holder.label.setText(items.get(position).second);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            DropDownHolder holder;

            if (convertView == null) {
                holder = new DropDownHolder();
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.region_spinner_list_item, parent, false);
                holder.label = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (DropDownHolder) convertView.getTag();
            }
            holder.label.setText(items.get(position).second);

            // The placeholder is shown in light gray, the chosen position with the selector
            // colours, and every other entry in dark grey.
            if (position < 1) {
                holder.label.setTextColor(ResourceUtil.getColor(ColorIds.light_gray_2));
            } else if (position == (isSubRegion ? subRegionPosition : regionIndex)) {
                holder.label.setTextColor(ResourceUtil.getColorStateList(ColorIds.countrytextcolor_selector));
            } else {
                holder.label.setTextColor(ResourceUtil.getColor(ColorIds.dark_grey_1));
            }
            return convertView;
        }

        /**
         * Empties the existing list in place, or creates an empty one, and then notifies, which
         * leaves the spinner with no entries.
         */
        public void clear() {
            if (items != null)
                items.clear();
            else
                items = new ArrayList<>();
            notifyDataSetChanged();
        }
    }

    private static class DropDownHolder {
        TextView label;
    }

    private static class RegionItemHolder {
        TextView label;
    }

    public void onCountryClicked() {
        // Does nothing when a room is being added to a country-wide setup. Otherwise COUNTRY-type
        // countries reopen country selection, while region and zip types return to the TV-guide
        // row through showZipCodeEntry.
        if (!addMoreRoom || country.getProvidersSupportType() != ProvidersSupportType.COUNTRY) {
            selectedRowPosition = -1;
            boolean showCountrySelection = country.getProvidersSupportType() == ProvidersSupportType.COUNTRY;
            if (uiCallback != null) {
                if (!showCountrySelection) uiCallback.showCountryText(false, "");
                uiCallback.setCountryEnabled(false);
            }
            trackSetupExit();
            if (showCountrySelection) {
                presenter.openSetupFragment();
            } else {
                showZipCodeEntry();
            }
        }
    }

    /**
     * The order matters. The TV-guide row leaves and the country row appears, the choice is saved
     * to the args for the country row's next bind, and then the lineup is fetched using the
     * regionId and subRegionId fields.
     */
    private void applySubRegion() {
        removeTvGuideFooter();
        addViewType(TYPE_COUNTRY);
        uiCallback.setSearchVisibility(View.VISIBLE);
        setupArgs.putString("def_region", regionName);
        setupArgs.putString("def_sub_region", subRegionName);
        loadProvidersForRegion(regionName, subRegionName);
    }

    public void trackSetupLaunch(String event) {
        // Only one launch can be open at a time, and a new one is ignored until trackSetupExit
        // clears lastTrackedEvent. The tracking id is the current time in milliseconds, and it is
        // sent again with the matching exit event.
        if (lastTrackedEvent == null) {
            lastTrackedEvent = event;
            lastTrackedId = Long.toString(System.currentTimeMillis());
            InsightsEvent event1 = new InsightsEvent().setEventId(711).setCategory("SETUP").setContextId(111).
                    setAction("LAUNCH").setScreen(lastTrackedEvent).setTrackingId(lastTrackedId).setType("SCREEN");
            if (ConfigStore.hasValue(AppKeys.CURRENT_ACTIVITY))
                event1.setSource("APP");
            event1.send();
        }
    }

}
