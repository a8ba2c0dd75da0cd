/*
 * Static entry points for a launcher-style feature: init binds the application context into
 * SettingsStore, and nearly every other method reads it back through
 * SettingsStore.get(PreferenceKeys.CONTEXT), so init has to run before them. Shortcut methods
 * broadcast legacy launcher install and uninstall intents, toggle component enabled state, keep a
 * flag in preferences and track analytics events. enable and disable start or stop jobs,
 * listeners, components and services and flip a disabled flag. The overlay flow runs
 * authenticateAdmin, then loadDeviceList, then fetchAndShowOverlay, then showOverlay, and failures
 * branch to other steps along that chain.
 */
package com.allefen.tap.taplib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.util.PreferenceStore;
import com.allefen.tap.taplib.util.TaskRunner;
import com.allefen.tap.taplib.util.TapUtils;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.database.DeviceStore;
import com.allefen.tap.taplib.notification.NotificationEvent;
import com.allefen.tap.taplib.notification.TapMessageHandler;
import com.allefen.tap.taplib.notification.TapNotifications;
import com.allefen.tap.taplib.analytics.AnalyticsEvent;
import com.allefen.tap.taplib.analytics.AmplitudeTracker;
import com.allefen.tap.taplib.scan.auth.AuthSession;
import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.receiver.DeviceUnlockReceiver;
import com.allefen.tap.taplib.receiver.TapPackageChangeReceiver;
import com.allefen.tap.taplib.services.UPNPService;
import com.allefen.tap.taplib.ui.KidsModeHomeShortcutActivity;
import com.allefen.tap.taplib.ui.TapAppDrawerShortcutActivity;
import com.allefen.tap.taplib.ui.TapHomeShortcutActivity;
import com.allefen.tap.taplib.ui.TapLiteOverlayActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TapLiteLauncher
{
	/**
	 * Used only by the debug log in setPeelUserId.
	 */
	private static final String TAG = TapLiteLauncher.class.getName();

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private TapLiteLauncher()
	{
	}

	/**
	 * Initialize SDK.
	 */
	public static void init(Context application)
	{
		// A null argument is ignored and CONTEXT stays unbound, so the methods that null-check the
		// context do nothing afterwards.
		if(application != null)
		{
			// The application context is stored rather than the passed one, so the stored
			// reference is not tied to a single activity.
			SettingsStore.bind(PreferenceKeys.CONTEXT, application.getApplicationContext());
		}
	}

	/**
	 * Perform router authentication.
	 */
	public static void authenticate(RouterAuthCallback callback)
	{
		// The outcome arrives through the callback, not a return value.
		RouterManager.getInstance().checkRouterSupport(true, callback);
	}

	public static void launchTapLite(final Context context, final LaunchOptions config)
	{
		// The intent is built and started inside the posted task, so the captured context is used
		// later, on the runner's thread.
		TaskRunner.getInstance().post("LaunchTapLiteActivity", new Runnable() {
			@Override
			public void run()
			{
				Intent intent = new Intent(context, TapAppDrawerShortcutActivity.class);
				// With a null config no extras are added and the activity gets no showTip or
				// showSplash values.
				if(config != null)
				{
					// The tip is suppressed whenever the tap.wifi package is installed; for
					// example, installed with config.showTip() true still gives false.
					boolean showTip = !isTapWifiInstalled() ? config.showTip() : false;
					intent.putExtra("showTip", showTip);
					intent.putExtra("showSplash", config.showSplash());
				}
				// NEW_TASK is required because the context may be a non-activity context such as
				// the application context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			}
		});
	}

	public static void addHomeShortcut()
	{
		// Needs both a bound context and the legacy install-shortcut permission; otherwise nothing
		// is sent, stored or tracked.
		if(SettingsStore.get(PreferenceKeys.CONTEXT) != null && TapUtils.hasPermission("com.android.launcher.permission.INSTALL_SHORTCUT"))
		{
			Intent launcherIntent = new Intent(SettingsStore.get(PreferenceKeys.CONTEXT), TapHomeShortcutActivity.class);
			launcherIntent.setAction(Intent.ACTION_MAIN);

			Intent installer = new Intent();
			installer.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
			installer.putExtra(Intent.EXTRA_SHORTCUT_NAME, SettingsStore.get(PreferenceKeys.CONTEXT).getString(R.string.tap_app_name));

			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(SettingsStore.get(PreferenceKeys.CONTEXT), R.drawable.tap_launcher_ic);
			installer.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			installer.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			// duplicate false asks the launcher not to add a second icon with the same name.
			installer.putExtra("duplicate", false);
			SettingsStore.get(PreferenceKeys.CONTEXT).sendBroadcast(installer);
			// The flag records only that the broadcast was sent, not that the launcher created the
			// icon; hasHomeShortcut reads it so updateShortcuts does not add it again.
			PreferenceStore.putBoolean("tap_lite_preference", "homeShortcut", true);
			// Event 1503 is shared with enableAppDrawerShortcut; the CONTEXT value tells the home
			// screen and the app drawer apart.
			AnalyticsEvent event = new AnalyticsEvent(1503);
			event.put("CONTEXT", "DEVICE_HOME_SCREEN");
			AmplitudeTracker.getInstance().track(event);
		}
	}

	public static void enableAppDrawerShortcut()
	{
		if (SettingsStore.get(PreferenceKeys.CONTEXT) != null)
		{
			PackageManager pm = SettingsStore.get(PreferenceKeys.CONTEXT).getPackageManager();
			int currentState = pm.getComponentEnabledSetting(new ComponentName(SettingsStore.get(PreferenceKeys.CONTEXT), TapAppDrawerShortcutActivity.class));
			// Acting only on a change keeps the 1503 event to one per transition; the DEFAULT
			// state also counts as not enabled here.
			if(currentState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
			{
				// DONT_KILL_APP keeps the process alive while the component state changes.
				pm.setComponentEnabledSetting(new ComponentName(SettingsStore.get(PreferenceKeys.CONTEXT), TapAppDrawerShortcutActivity.class),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				AnalyticsEvent event = new AnalyticsEvent(1503);
				event.put("CONTEXT", "APP_DRAWER_SCREEN");
				AmplitudeTracker.getInstance().track(event);
			}
		}
	}

	/**
	 * Pass a push message to the SDK's message handler.
	 */
	public static void handleRemoteMessage(RemoteMessage remoteMessage, Bundle data)
	{
		// Pure pass-through; all handling lives in TapMessageHandler.
		TapMessageHandler.handleRemoteMessage(remoteMessage, data);
	}

	/**
	 * Determine if an app drawer shortcut is enabled.
	 */
	public static boolean isAppDrawerShortcutEnabled()
	{
		// False when no context is bound; a component left in the DEFAULT state also reads as
		// false, even if its manifest enables it.
		return SettingsStore.get(PreferenceKeys.CONTEXT) == null ? false :
				SettingsStore.get(PreferenceKeys.CONTEXT).getPackageManager().getComponentEnabledSetting(new ComponentName(SettingsStore.get(PreferenceKeys.CONTEXT), TapAppDrawerShortcutActivity.class))
						== PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	public static boolean hasHomeShortcut()
	{
		// Reflects the stored flag only, defaulting to false when never written.
		return PreferenceStore.getBoolean("tap_lite_preference", "homeShortcut", false);
	}

	public static boolean isTapWifiInstalled()
	{
		// The context may be unbound here; how that is handled depends on TapUtils.
		return TapUtils.isPackageInstalled(SettingsStore.get(PreferenceKeys.CONTEXT),
				"tap.wifi");
	}

	/**
	 * Disable TapLite.
	 * Removes the home shortcuts and disables the app drawer shortcut.
	 */
	public static void disable()
	{
		// Event 1526 is tracked without CONTEXT here, unlike the same code sent by
		// removeHomeShortcut.
		AnalyticsEvent event = new AnalyticsEvent(1526);
		AmplitudeTracker.getInstance().track(event);
		TapNotifications.cancelNotifications(SettingsStore.get(PreferenceKeys.CONTEXT));
		removeHomeShortcut();
		removeKidsModeShortcut();
		TapUtils.cancelJobs();
		TapUtils.unregisterListeners();
		TapUtils.clearNotifications();
		TapUtils.disableComponent(TapAppDrawerShortcutActivity.class);
		TapUtils.disableComponent(DeviceUnlockReceiver.class);
		TapUtils.stopServices();
		// The disabled flag is set last, after everything has been stopped.
		SettingsStore.bind(PreferenceKeys.TAP_LITE_DISABLED, true);
	}

	/**
	 * Enable TapLite.
	 */
	public static void enable()
	{
		AnalyticsEvent event = new AnalyticsEvent(1525);
		AmplitudeTracker.getInstance().track(event);
		// The flag is cleared first, the reverse of disable, which sets it last.
		SettingsStore.bind(PreferenceKeys.TAP_LITE_DISABLED, false);
		TapNotifications.registerNewDeviceFoundAlarm(SettingsStore.get(PreferenceKeys.CONTEXT), "LAUNCH");
		// Passing true twice attempts both the drawer shortcut and the home shortcut, each still
		// subject to its own checks in updateShortcuts.
		updateShortcuts(true, true);
		TapUtils.scheduleJobs();
		TapUtils.registerListeners();
		TapUtils.enableComponent(TapAppDrawerShortcutActivity.class);
		TapUtils.enableComponent(DeviceUnlockReceiver.class);
		TapUtils.startServices();
	}

	/**
	 * Remove the home shortcut.
	 */
	public static void removeHomeShortcut()
	{
		// Mirrors addHomeShortcut; the target, action, name and icon match the install broadcast
		// so the launcher can identify the shortcut to remove.
		if(SettingsStore.get(PreferenceKeys.CONTEXT) != null && TapUtils.hasPermission("com.android.launcher.permission.UNINSTALL_SHORTCUT"))
		{
			// intent the shortcut opens
			Intent installer = new Intent(SettingsStore.get(PreferenceKeys.CONTEXT), TapHomeShortcutActivity.class);
			installer.setAction(Intent.ACTION_MAIN);

			Intent sender = new Intent();
			sender.putExtra(Intent.EXTRA_SHORTCUT_INTENT, installer);
			sender.putExtra(Intent.EXTRA_SHORTCUT_NAME, SettingsStore.get(PreferenceKeys.CONTEXT).getString(R.string.tap_app_name));

			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(SettingsStore.get(PreferenceKeys.CONTEXT), R.drawable.tap_launcher_ic);
			sender.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			sender.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
			sender.putExtra("duplicate", false);
			SettingsStore.get(PreferenceKeys.CONTEXT).sendBroadcast(sender);
			// Clearing the flag lets the next updateShortcuts call with showSplash true add the
			// shortcut again.
			PreferenceStore.putBoolean("tap_lite_preference", "homeShortcut", false);
			AnalyticsEvent event = new AnalyticsEvent(1526);
			event.put("CONTEXT", "DEVICE_HOME_SCREEN");
			AmplitudeTracker.getInstance().track(event);
		}
	}

	public static void removeKidsModeShortcut()
	{
		// Uses the kids-mode target, name and icon, and unlike removeHomeShortcut it stores no
		// flag and tracks no event.
		if(SettingsStore.get(PreferenceKeys.CONTEXT) != null && TapUtils.hasPermission("com.android.launcher.permission.UNINSTALL_SHORTCUT"))
		{
			// intent the shortcut opens
			Intent installer = new Intent(SettingsStore.get(PreferenceKeys.CONTEXT), KidsModeHomeShortcutActivity.class);
			installer.setAction(Intent.ACTION_MAIN);

			Intent sender = new Intent();
			sender.putExtra(Intent.EXTRA_SHORTCUT_INTENT, installer);
			sender.putExtra(Intent.EXTRA_SHORTCUT_NAME, SettingsStore.get(PreferenceKeys.CONTEXT).getString(R.string.tap_parental_control));

			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(SettingsStore.get(PreferenceKeys.CONTEXT), R.drawable.tap_ic_kids_launcher);
			sender.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			sender.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
			sender.putExtra("duplicate", false);
			SettingsStore.get(PreferenceKeys.CONTEXT).sendBroadcast(sender);
		}
	}

	/**
	 * Refresh the TapLite state and update the shortcuts.
	 */
	public static void refreshState(boolean showSplash, boolean showNotification)
	{
		// Background work is restarted before the shortcuts are updated.
		TapUtils.refreshNetworkState();
		TapUtils.scheduleJobs();
		TapUtils.startServices();
		TapUtils.registerListeners();
		updateShortcuts(showSplash, showNotification);
	}

	public static void updateShortcuts(boolean showSplash, boolean showNotification)
	{
		// The drawer shortcut is enabled only when notifications are requested, it is not already
		// enabled and tap.wifi is absent.
		if (showNotification && !isAppDrawerShortcutEnabled() && !isTapWifiInstalled())
		{
			enableAppDrawerShortcut();
			TapUtils.enableComponent(TapPackageChangeReceiver.class); // after enabling drawer shortcut, enable the package change receiver
		}

		// Relies on the stored flag rather than asking the launcher whether the icon exists.
		if(showSplash && !hasHomeShortcut())
		{
			addHomeShortcut();
		}
	}

	public static void requestAdminAuth()
	{
		// Starts the overlay flow with the reminder flag off.
		authenticateAdmin(false);
	}

	private static void fetchAndShowOverlay(final ArrayList<String> devices, final boolean adminAuthenticated, final boolean showNotificationReminder)
	{
		// On success, the message returned by the router becomes the overlay text.
		RouterManager.getInstance().loadOverlayMessages(true, new RouterAuthCallback() {
			@Override
			public void onSuccess(RouterAuthResult result, String message, Bundle data)
			{
				showOverlay(devices, adminAuthenticated, message, showNotificationReminder);
			}

			@Override
			public void onFailure(RouterAuthResult result, String message, Bundle data)
			{
				// The fallback text is shown only when that int preference was never stored (-1
				// default); if any value is stored, a failure shows no overlay.
				if (PreferenceStore.getInt("tap_preference", "AdminAuthenicationNotificationmesssage", -1) == -1) {
					String manageDevice = SettingsStore.get(PreferenceKeys.CONTEXT).getString(R.string.tap_now_manage_your);
					showOverlay(devices, adminAuthenticated, manageDevice, showNotificationReminder);
				}
			}
		});
	}

	private static void showOverlay(final ArrayList<String> devices, final boolean adminAuthenticated, final String message, final boolean showNotificationReminder)
	{
		TaskRunner.getInstance().post("Launch TapLiteOverlayActivity", new Runnable()
		{
			@Override
			public void run()
			{
				// prepare runs on the runner thread just before the activity launches.
				prepare();
				Intent i = new Intent(SettingsStore.get(PreferenceKeys.CONTEXT), TapLiteOverlayActivity.class);
				i.putExtra("notificationAction", NotificationEvent.DISPALY_ENABLE_TAPLITE_NOTIFICATION_OVERLAY.name());
				i.putExtra("adminAuthenticated", adminAuthenticated);
				i.putExtra("message", message);
				i.putExtra("isReminder", showNotificationReminder);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The deviceList extra is omitted on the failure paths, which pass null.
				if (devices != null)
					i.putStringArrayListExtra("deviceList", devices);
				SettingsStore.get(PreferenceKeys.CONTEXT).startActivity(i);
			}
		});
	}

	private static void loadDeviceList(final boolean adminAuthenticated, final boolean showNotificationReminder)
	{
		RouterManager.getInstance().getRouter().getDeviceList(true, new DeviceListCallback() {
			@Override
			public void onSuccess(RouterAuthResult result, List<? extends DeviceDetail> devices)
			{
				// Names are built with "" + so a null name becomes the text "null" instead of
				// failing later in rank.
				ArrayList<String> p = new ArrayList();
				if(devices != null)
				{
					for (DeviceDetail device : devices)
					{
						p.add("" + device.getName());
					}
				}

				// Sorts by rank: names containing the tap_android string rank 1, those containing
				// tap_unknown_title rank 2, others 0, compared case-insensitively;
				// Collections.sort is stable, so ["Android phone", "TV", "Unknown"] becomes ["TV",
				// "Android phone", "Unknown"].
				Collections.sort(p, new Comparator() {
					public int compare(Object o1, Object  o2) {
						return compareNames((String)o1, (String)o2);
					}

					public int compareNames(String s0, String s1)
					{
						return rank(s0) - rank(s1);
					}

					private int rank(String s0)
					{
						// A name that contains both strings gets rank 1, because this test runs
						// first.
						if (s0.toUpperCase().contains(SettingsStore.get(PreferenceKeys.CONTEXT).getString(R.string.tap_android).toUpperCase()))
							return 1;
						else if (s0.toUpperCase().contains(SettingsStore.get(PreferenceKeys.CONTEXT).getString(R.string.tap_unknown_title).toUpperCase()))
							return 2;
						return 0;
					}
				});

				// Admin is reported as authenticated when at least one device name came back, even
				// if the caller passed false.
				fetchAndShowOverlay(p, p.size() > 0 || adminAuthenticated, showNotificationReminder);
				// Devices are stored under the current Wi-Fi BSSID before the UPnP check, and the
				// list is passed even when it is null.
				DeviceStore.getInstance().insertDevices(TapUtils.getWifiBssid(), devices, null);
				if(devices != null && devices.size() > 0)
				{
					UPNPService.checkDevicesViaUpnp(devices);
				}
			}

			@Override
			public void onFailure(RouterAuthResult result, String message)
			{
				// An admin failure turns off the auto-retrieval preference and returns to
				// authenticateAdmin, which calls loadDeviceList again on success.
				if(result == RouterAuthResult.ADMIN_AUTHENTICATION_FAILED)
				{
					PreferenceStore.putBoolean("tap_preference", "netgearAutoRetrievalAPISupport", false);
					authenticateAdmin(showNotificationReminder);
				}
				else
				{
					// Any other failure still shows the overlay, with no device list.
					fetchAndShowOverlay(null, adminAuthenticated, showNotificationReminder);
				}
			}
		});
	}

	public static void prepare()
	{
		TapUtils.prepareOverlay();
	}

	public static void authenticateAdmin(final boolean showNotificationReminder)
	{
		// Uses the default username with the stored admin password, falling back to the default
		// password when none is stored.
		RouterManager.getInstance().getRouter().authenticateAdmin(true, AuthSession.DEFAULT_USERNAME,
				SettingsStore.getOrDefault(PreferenceKeys.ADMIN_PASSWORD, AuthSession.DEFAULT_ADMIN_PASSWORD), new RouterAuthCallback() {

					@Override
					public void onSuccess(RouterAuthResult result, String message, Bundle data)
					{
						loadDeviceList(true, showNotificationReminder);
					}

					@Override
					public void onFailure(RouterAuthResult result, String message, Bundle data)
					{
						// password retrieval is not supported: load the device list anyway
						if (result == RouterAuthResult.RETRIEVE_PASSWORD_API_NOT_SUPPORTED
								|| result == RouterAuthResult.RETRIEVE_PASSWORD_API_401)
						{
							loadDeviceList(true, showNotificationReminder);
						}
						else
						{
							// Other failures skip the device list and show the overlay with
							// adminAuthenticated false.
							fetchAndShowOverlay(null, false, showNotificationReminder);
						}
					}
		});
	}

	public static void launchIfInstalled()
	{
		// Every exception is swallowed, so a failed alarm registration passes silently.
		try
		{
			// The alarm is registered when the drawer shortcut is enabled or when the host app's
			// package name is tap.wifi.
			if (isAppDrawerShortcutEnabled() ||
					(SettingsStore.get(PreferenceKeys.CONTEXT) != null &&
					SettingsStore.get(PreferenceKeys.CONTEXT).getPackageName().equals("tap.wifi")))
				TapNotifications.registerNewDeviceFoundAlarm(SettingsStore.get(PreferenceKeys.CONTEXT), "LAUNCH");
		}
		catch (Exception ex){}
	}

	public static void setPeelUserId(String peelUserId)
	{
		// The id is stored only when it is non-empty and a non-null context is bound; otherwise
		// the call is ignored.
		if (!TextUtils.isEmpty(peelUserId)
				&& SettingsStore.isSet(PreferenceKeys.CONTEXT)
				&& SettingsStore.get(PreferenceKeys.CONTEXT) != null)
		{
			PreferenceStore.putString("tap_lite_preference", "peelUserId", peelUserId);
			Logger2.d(TAG, "Tap Peel UserId >" + peelUserId);
		}
	}
}
