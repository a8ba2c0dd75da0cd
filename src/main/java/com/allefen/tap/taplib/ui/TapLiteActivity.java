/*
 * Lists the devices of the current Wi-Fi and toggles each one's block state on tap. On a fresh
 * start without the stored admin flag, AdminPasswordFragment fills R.id.content. Its
 * onPasswordAccepted callback removes it and calls loadDevices. loadDevices checks the router,
 * fetches its list, stores that list under the current BSSID and shows it, and on any failure it
 * shows the stored list instead. changeStatus flips a device locally and hands the change to
 * TapDeviceStatusChangeService.
 */
package com.allefen.tap.taplib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.tap.taplib.DeviceListCallback;
import com.allefen.tap.taplib.R;
import com.allefen.tap.taplib.RouterAuthCallback;
import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.RouterManager;
import com.allefen.tap.taplib.database.DeviceStore;
import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.services.TapDeviceStatusChangeService;
import com.allefen.tap.taplib.util.FragmentLauncher;
import com.allefen.tap.taplib.util.PreferenceStore;
import com.allefen.tap.taplib.util.TapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Tap Lite screen: asks for the router admin password first, then lists the devices on the
 * home network; tapping a device blocks it, or allows it again.
 */
public class TapLiteActivity extends FragmentActivity implements AdminPasswordFragment.AdminPasswordListener {

    /**
     * Kept in the same order as the adapter rows, so that onItemClick's position picks the
     * DeviceDetail shown in that row.
     */
    private final List<DeviceDetail> devices = new ArrayList<>();

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tap_activity_main);
        ((TextView) findViewById(R.id.title_wifi_name)).setText(TapUtils.getCurrentSsid());
        // Holds only the row strings that showDevices builds. The devices themselves live in the
        // devices field.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.device_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeStatus(devices.get(position));
            }
        });
        // The password fragment is added only on a first creation. After a recreation,
        // savedInstanceState is non-null, the fragment manager restores any fragment that was
        // showing, and devices are loaded directly. The flag is read from the tap_preference file.
        if (savedInstanceState == null && !PreferenceStore.getBoolean("tap_preference", "netgearAdminAuthenticated", false)) {
            Bundle args = new Bundle();
            args.putBoolean("fromSettings", false);
            // Not put on the back stack, so Back finishes the activity instead of popping the
            // fragment off an empty list.
            FragmentLauncher.launch(this, AdminPasswordFragment.class.getName(), args, R.id.content, false);
        } else {
            loadDevices();
        }
    }

    public void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onPasswordAccepted(boolean fromSettings) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment != null) {
            // The container may already be empty, hence the null check. commitAllowingStateLoss
            // lets the removal go through even when this callback arrives after the state was
            // saved.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        loadDevices();
    }

    @Override
    public void onPasswordFragmentDismissed() {
    }

    /** The password page's result goes on to the admin password screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // Only request code 1 is passed down, and only when a fragment sits in the container.
        if (requestCode == 1 && fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Asks the router for its devices; without an answer the stored ones of this network are shown. */
    private void loadDevices() {
        // The progress stays visible until showDevices hides it, and every callback path below
        // ends in showDevices.
        showProgress();
        RouterManager.getInstance().checkRouterSupport(true, new RouterAuthCallback() {
            @Override
            public void onSuccess(RouterAuthResult result, String message, Bundle data) {
                RouterManager.getInstance().getRouter().getDeviceList(true, new DeviceListCallback() {
                    @Override
                    public void onSuccess(RouterAuthResult result, List<? extends DeviceDetail> list) {
                        // The fresh list is saved under the current BSSID, so that
                        // showStoredDevices can show it later when the router cannot be reached.
                        DeviceStore.getInstance().insertDevices(TapUtils.getWifiBssid(), list, null);
                        showDevices(list);
                    }

                    @Override
                    public void onFailure(RouterAuthResult result, String message) {
                        showStoredDevices();
                    }
                });
            }

            @Override
            public void onFailure(RouterAuthResult result, String message, Bundle data) {
                showStoredDevices();
            }
        });
    }

    private void showStoredDevices() {
        showDevices(DeviceStore.getInstance().getDevicesByBssid(TapUtils.getWifiBssid()));
    }

    private void showDevices(List<? extends DeviceDetail> list) {
        // Router callbacks may arrive after the activity has begun finishing. Returning here
        // leaves the views untouched.
        if (isFinishing()) {
            return;
        }
        hideProgress();
        // devices is refilled before the adapter is rebuilt from it, so the list and the rows
        // share one order.
        devices.clear();
        devices.addAll(list);
        adapter.clear();
        for (DeviceDetail device : devices) {
            // Each row is the display name, two spaces, the id, two spaces, and then a status
            // label. The label is the tap_block string when the status is exactly "Block", and
            // tap_allow for any other status, including null.
            adapter.add(device.getDeviceDisplayName() + "  " + device.getDeviceId() + "  "
                    + getString("Block".equals(device.getStatus()) ? R.string.tap_block : R.string.tap_allow));
        }
    }

    private void changeStatus(DeviceDetail device) {
        // Any status other than exactly "Block", including null, counts as allowed, so the tap
        // blocks that device. A "Block" device becomes "Allow".
        boolean block = !"Block".equals(device.getStatus());
        device.setStatus(block ? "Block" : "Allow");
        Intent intent = new Intent(this, TapDeviceStatusChangeService.class);
        // The status was already flipped, so operation carries the state to reach, not the state
        // the device was in.
        intent.putExtra("operation", device.getStatus());
        intent.putExtra("numberOfDevices", 1);
        intent.putExtra("deviceName", device.getName());
        intent.putExtra("deviceLocalName", device.getLocalName());
        intent.putExtra("device_id", device.getDeviceId());
        startService(intent);
        // A copy is passed because showDevices clears devices before adding from its argument.
        // Passing devices itself would leave the list empty.
        showDevices(new ArrayList<>(devices));
    }
}
