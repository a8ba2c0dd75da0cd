/*
 * Builds and represents a controllable device on top of a DeviceRecord, which holds most of its
 * properties. The static factories pick a subclass from a category plus a type id or a
 * manufacturer or group name, then put enabled devices in state 1. The connect, send and
 * disconnect methods here are defaults that log and report failure, for subclasses to replace.
 * Device events go through the static hub: the listener installed on it at class load relays each
 * event to the sending device's own listeners. For command-sent and error events, that listener
 * also sends an InsightsEvent analytics record.
 */
package com.allefen.control;

import android.os.Bundle;
import android.text.TextUtils;

import com.allefen.control.device.ChromecastControl;
import com.allefen.control.device.CodeDevice;
import com.allefen.control.device.IrControl;
import com.allefen.control.device.ProgrammableRemoteControl;
import com.allefen.control.device.RokuDevice;
import com.allefen.control.device.SamsungDevice;
import com.allefen.data.DeviceRecord;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.ir.model.IrCodeset;
import com.allefen.model.Input;
import com.allefen.util.AppInfo;
import com.allefen.util.Logger;
import com.allefen.util.TaskRunner;
import com.allefen.util.TaskRunner.EventSource;
import com.allefen.util.TaskRunner.EventSource.EventListener;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceBase implements DeviceControl {
	private static final String TAG = DeviceBase.class.getName();
	protected final DeviceRecord data;
	/**
	 * Starts at 0 and serves as an index into STATES, so only 0 (IdleState) and 1 (ConnectedState)
	 * are valid values.
	 */
	private final AtomicInteger state = new AtomicInteger(0);
	/**
	 * Per-instance listeners that receive only the events deviceListener relays for this device;
	 * separate from the static hub.
	 */
	private final EventHub listeners = new EventHub();

	/**
	 * Used only to name the new state in setState's log line; its order must match the int state
	 * values.
	 */
	private static final DeviceState[] STATES = new DeviceState[] {
			new IdleState(), new ConnectedState()
	};

	protected DeviceBase(DeviceRecord data) {
		this.data = data;
	}

	/**
	 * Read by deviceListener: 204 marks the mini remote layout and is reported to analytics as
	 * category 151.
	 */
	private int category;

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	/**
	 * Used as the analytics source label; when it is empty, resolveSource falls back to
	 * lockscreen, notification or inapp.
	 */
	private String address;

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * When it holds exactly three entries and the category is 204, deviceListener reads them in
	 * order as template, voice and a numeric sim value.
	 */
	private List<String> parts;

	public List<String> getParts() {
		return parts;
	}

	/**
	 * Reports IP whenever the record has an IP address, otherwise IR; the value is sent with
	 * command analytics.
	 */
	public String getTransport() {
		return getIpAddress() != null ? "IP" : "IR";

	}

	/**
	 * Category 0 always yields an IrControl. Category 1 checks type id 40 first, then the
	 * manufacturer name, and returns null when none of them match, so callers must check the
	 * result. Any other category throws.
	 */
	public static DeviceBase createDevice(int category, int typeId, String name, boolean hasLearned, String brand, int providerId, Bundle tvWizardInfo, String manufacturerName, String modelNumber) {
		DeviceBase dev = null;
		switch (category) {
			case 0:
				dev = new IrControl(typeId, name, hasLearned, brand, providerId, modelNumber);
				break;
			case 1:
				if (typeId == 40) {
					dev = new CodeDevice(typeId, name, hasLearned, brand, providerId, manufacturerName, modelNumber);
				} else if ("Roku".equalsIgnoreCase(manufacturerName)) {
					dev = new RokuDevice(typeId, "Roku", hasLearned, brand, providerId, manufacturerName, modelNumber);
				} else if ("Chromecast".equalsIgnoreCase(manufacturerName)) {
					dev = new ChromecastControl(typeId, "Chromecast", hasLearned, brand, providerId, manufacturerName, modelNumber);
				}
				break;
			default:
				throw new IllegalArgumentException("bad device - category " + category);
		}
		// Only enabled devices start in state 1 (ConnectedState); the others stay in state 0.
		if (dev != null && dev.isEnabled())
			dev.setState(1);
		return dev;
	}

	/**
	 * Creates instance of DeviceBase.
	 */
	public static DeviceBase createDeviceWithMode(int category, int typeId, String name, String lastLearnedModeCategory, boolean hasLearned, String brand, int providerId, Bundle tvWizardInfo, String manufacturerName, String modelNumber) {
		DeviceBase dev = null;
		switch (category) {
			case 0:
				dev = new IrControl(typeId, name, hasLearned, brand, providerId, modelNumber);
				break;
			case 1:
				if (typeId == 40) {
					dev = new CodeDevice(typeId, name, hasLearned, brand, providerId, manufacturerName, modelNumber);
				} else if ("Roku".equalsIgnoreCase(manufacturerName)) {
					dev = new RokuDevice(typeId, "Roku", hasLearned, brand, providerId, manufacturerName, modelNumber);
				} else if ("Chromecast".equalsIgnoreCase(manufacturerName)) {
					dev = new ChromecastControl(typeId, "Chromecast", hasLearned, brand, providerId, manufacturerName, modelNumber);
				} else if ("Samsung".equalsIgnoreCase(manufacturerName) && typeId == 1 && AppInfo.isSamsungIpSupported(lastLearnedModeCategory)) {
					dev = new SamsungDevice(typeId, "Samsung", hasLearned, brand, providerId, manufacturerName, modelNumber);
				} else if ("Sharp".equalsIgnoreCase(manufacturerName) && typeId == 1) {
					dev = new ProgrammableRemoteControl(typeId, name, hasLearned, brand, providerId, manufacturerName, modelNumber);
				} else {
					dev = new ProgrammableRemoteControl(typeId, name, hasLearned, brand, providerId, manufacturerName, modelNumber);
				}
				break;
			default:
				throw new IllegalArgumentException("bad device - category " + category);
		}
		if (dev.isEnabled())
			dev.setState(1);
		// The mode string is stored as the record's model after construction; createFromData later
		// passes that model to isSamsungIpSupported.
		dev.getData().setModel(lastLearnedModeCategory);
		return dev;
	}

	/**
	 * The context string reaches only RokuDevice; otherwise this matches createDeviceWithMode
	 * without its Samsung case.
	 */
	public static DeviceBase createDeviceWithContext(int category, int typeId, String name, boolean hasLearned, String brand, int providerId, Bundle tvWizardInfo, String manufacturerName, String modelNumber, String context) {
		DeviceBase dev = null;
		switch (category) {
			case 0:
				dev = new IrControl(typeId, name, hasLearned, brand, providerId, modelNumber);
				break;
			case 1:
				if (typeId == 40) {
					dev = new CodeDevice(typeId, name, hasLearned, brand, providerId, manufacturerName, modelNumber);
				} else if ("Roku".equalsIgnoreCase(manufacturerName)) {
					dev = new RokuDevice(typeId, "Roku", hasLearned, brand, providerId, manufacturerName, modelNumber, context);
				} else if ("Chromecast".equalsIgnoreCase(manufacturerName)) {
					dev = new ChromecastControl(typeId, "Chromecast", hasLearned, brand, providerId, manufacturerName, modelNumber);
				} else {
					dev = new ProgrammableRemoteControl(typeId, name, hasLearned, brand, providerId, manufacturerName, modelNumber);
				}
				break;
			default:
				throw new IllegalArgumentException("bad device - category " + category);
		}
		if (dev.isEnabled())
			dev.setState(1);
		return dev;
	}

	/**
	 * Rebuilds a device from a stored record, matching on the record's group name where the other
	 * factories use the manufacturer name.
	 */
	public static DeviceBase createFromData(DeviceRecord data) {
		DeviceBase dev = null;
		switch (data.getCategoryId()) {
			case 0:
				dev = new IrControl(data);
				break;
			case 1:
				if (data.getTypeId() == 40) {
					dev = new CodeDevice(data);
					// Loads the codesets for the record's type and brand into source 0 before the
					// early break.
					dev.loadCodesets(0, DeviceCodes.getCodesets(data.getTypeId(), data.getBrand()));
					break;
				} else if ("Roku".equalsIgnoreCase(data.getGroupName())) {
					dev = new RokuDevice(data);
					break;
				} else if ("Chromecast".equalsIgnoreCase(data.getGroupName())) {
					dev = new ChromecastControl(data);
					break;
				} else if ("Samsung".equalsIgnoreCase(data.getGroupName()) && data.getTypeId() == 1 && AppInfo.isSamsungIpSupported(data.getModel())) {
					dev = new SamsungDevice(data);
				} else if ("Sharp".equalsIgnoreCase(data.getGroupName()) && data.getTypeId() == 1) {
					dev = new ProgrammableRemoteControl(data);
				} else {
					dev = new ProgrammableRemoteControl(data);
				}
				// Reached by the Samsung branch and both programmable branches, which all load
				// codesets the same way.
				dev.loadCodesets(0, DeviceCodes.getCodesets(data.getTypeId(), data.getBrand()));
				break;
			default:
				throw new IllegalArgumentException("bad device - category " + data.getCategoryId());
		}
		if (dev.isEnabled())
			dev.setState(1);
		return dev;
	}

	/**
	 * Runs during static initialization and attaches deviceListener, so events posted to hub reach
	 * it.
	 */
	private static final EventHub createEventHub() {
		final EventHub h = new EventHub();
		h.addListener(deviceListener);
		return h;
	}

	/**
	 * Delegates to the record, which keeps the codesets and their order for each source.
	 */
	public void loadCodesets(int source, Map<String, IrCodeset> codesets) {
		data.setOrderAndCodesets(source, codesets);
	}

	public void selectCodeset(int type) {
		data.selectCodeset(type);
	}

	public Map<String, IrCodeset> getCodesets() {
		return data.getCodesets();
	}

	public boolean hasCodeset(String guid) {
		return data.hasCodeset(guid);
	}

	/**
	 * The base default reports connected, so callers that check the connection go ahead.
	 */
	public boolean isConnected() {
		Logger.debug(TAG, "isConnected not implemented");
		return true;
	}

	public void connect() {
		Logger.debug(TAG, "connect not implemented");
	}

	/**
	 * The base send methods log and return false, meaning nothing was sent.
	 */
	public boolean sendInput(String command) {
		Logger.debug(TAG, "sendInput not implemented");
		return false;
	}

	public boolean sendInputRepeat(String command, int len) {
		Logger.debug(TAG, "sendInput not implemented");
		return false;
	}

	public boolean sendCommand(String command) {
		Logger.debug(TAG, "sendCommand not implemented");
		return false;
	}

	public boolean sendCommandWithMode(String command, String mode) {
		Logger.debug(TAG, "sendCommand+mode not implemented");
		return false;
	}

	public boolean sendCommandRepeat(String command, int len) {
		Logger.debug(TAG, "sendCommand not implemented");
		return false;
	}

	public boolean sendCommandWithModeAndContext(String command, String mode, int context) {
		Logger.debug(TAG, "send Command+mode+contextId not implemented");
		return false;
	}

	public boolean sendCommandUri(URI uri) {
		Logger.debug(TAG, "sendCommand+URI not implemented");
		return false;
	}

	public boolean sendCommandUriRepeat(URI uri, int len) {
		Logger.debug(TAG, "sendCommand+URI not implemented");
		return false;
	}

	public boolean sendCommandUriWithMode(URI uri, String mode, int len) {
		Logger.debug(TAG, "sendCommand+URI+mode not implemented");
		return false;
	}

	/**
	 * Returns null, not an empty array, when no modes are defined.
	 */
	public String[] getModes() {
		return null;
	}

	/**
	 * Returns the record's device id string, while getDeviceId returns the record's sort index.
	 */
	public String getDeviceName() {
		return data.getDeviceId();
	}

	public int getDeviceType() {
		return data.getTypeId();
	}

	public String getBrand() {
		return data.getBrand();
	}

	public boolean isEnabled() {
		return data.isEnabled();
	}

	public String getModel() {
		return data.getModel();
	}

	public int getDeviceId() {
		return data.getSortIndex();
	}

	public String getIpAddress() {
		return data.getIpAddress();
	}

	public int getPort() {
		return data.getPort();
	}

	public String getSerial() {
		return data.getSerial();
	}

	public String getFirmware() {
		return data.getFirmwareVersion();
	}

	public Input[] getInputs() {
		return data.getInputs();
	}

	public DeviceRecord getData() {
		return data;
	}

	/**
	 * Override point for subclasses; it is reached only through disconnect.
	 */
	protected void doDisconnect() {
		Logger.debug(TAG, "disconnect not implemented");
	}

	/**
	 * Keeps doDisconnect off the UI thread. On a worker thread it runs inline and finishes before
	 * this returns. On the UI thread it is queued in the background and this returns at once.
	 */
	public final void disconnect() {
		if (!TaskRunner.isUiThread()) {
			doDisconnect();
		} else {
			TaskRunner.runInBackground(TAG, "disconnect", new Runnable() {
				@Override
				public void run() {
					doDisconnect();
				}
			});
		}
	}

	/**
	 * STATES is indexed for the log before the value is stored, so a value other than 0 or 1
	 * throws ArrayIndexOutOfBoundsException and leaves the state unchanged.
	 */
	public synchronized void setState(int state) {
		Logger.info(TAG, data.getBrand() + " [" + data.getTypeId() + "] changing state to "
				+ DeviceBase.STATES[state].getClass().getName());
		this.state.set(state);
	}

	public int getState() {
		return state.get();
	}

	/**
	 * Listeners added here hear only the events relayed for this device, not everything posted to
	 * the hub.
	 */
	public void addListener(EventListener listener) {
		listeners.addListener(listener);
	}

	public void removeListener(EventListener listener) {
		listeners.removeListener(listener);
	}

	/**
	 * Relays each hub event whose sender is a DeviceBase to that device's own listeners; events
	 * from any other sender are dropped.
	 */
	private static final EventListener deviceListener = new EventListener() {
		// Returns the given source if it is non-empty. Otherwise types 144 and 148 give lockscreen
		// when the device is locked and notification when not, and anything else gives inapp.
		// Callers pass the device category as the type: an empty address with category 148 on a
		// locked phone gives lockscreen.
		private String resolveSource(String source, int eventType) {
			if (TextUtils.isEmpty(source)) {
				if (eventType == 144 || eventType == 148) {
					if (AppInfo.isDeviceLocked())
						return "lockscreen";
					return "notification";
				}
				return "inapp";
			}
			return source;
		}

		@Override
		public final void onEvent(int eventType, Object sender, Object... args) {
			if (!(sender instanceof DeviceBase))
				return;

			final DeviceBase device = (DeviceBase) sender;
			String remotetype = null;
			// A mini remote needs exactly three parts and category 204; for any other device
			// template and voice stay null and sim is -1.
			final boolean isMiniRemote = device.getParts() != null && device.getParts().size() == 3 && device.getCategory() == 204;
			remotetype = isMiniRemote ? "MINIREMOTE" : null;
			final String template = remotetype != null && device.getParts().get(0) != null ? device.getParts().get(0) : null;
			final String voice = remotetype != null && device.getParts().get(1) != null ? device.getParts().get(1) : null;
			final int sim = remotetype != null && device.getParts().get(2) != null ? Integer.parseInt(device.getParts().get(2)) : -1;
			device.getData().getCategoryId();

			switch (eventType) {
				case 20:
					// Relayed events carry no arguments, except type 28, which passes its args
					// through.
					device.listeners.fireEvent(20, device, (Object[]) null);
					break;
				case 21:
					device.listeners.fireEvent(21, device, (Object[]) null);
					break;
				case 22:
					device.listeners.fireEvent(22, device, (Object[]) null);
					break;
				case 25:
					// args[0] is the error text; it is also sent as the command of analytics event
					// 502.
					Logger.error(TAG, "device error " + args[0]);
					// The device's listeners are told before the analytics event is built, so a
					// failure there cannot suppress the relay.
					device.listeners.fireEvent(25, device, (Object[]) null);
					try {
						// A mini remote or category 204 is reported as 151, so category 204 gives
						// 151 and category 7 stays 7. codeType is programmable only for 151 when
						// AppInfo also confirms a programmable remote.
						int categoryId = "MINIREMOTE".equalsIgnoreCase(remotetype) || device.getCategory() == 204 ? 151 : device.getCategory();
						new InsightsEvent().setEventId(502).setDeviceId(String.valueOf(device.getDeviceId())).setCommand((String) args[0]).setCategory(categoryId).setDeviceType(device.getDeviceType()).setBrand(device.getBrand()).setTemplate(template).setSource(resolveSource(device.getAddress(), device.getCategory()))
								.setSim(sim).setVoice(voice)
								.setCodeType(categoryId == 151 && AppInfo.isProgrammableRemote(device.getDeviceName(), device.getBrand(), device.getModel(), device.getDeviceType()) ? "programmable" : "native")
								.send();
					} catch (Exception e) {
						// Analytics failures are logged and swallowed, so event handling
						// continues.
						Logger.error(TAG, TAG, e);
					}
					break;
				case 26:
					device.listeners.fireEvent(26, device, (Object[]) null);
					break;
				case 27:
					device.listeners.fireEvent(27, device, (Object[]) null);
					break;
				case 28:
					device.listeners.fireEvent(28, device, args);
					break;
				case 29:
					device.listeners.fireEvent(29, device, (Object[]) null);
					break;
				case 30:
					device.listeners.fireEvent(30, device, (Object[]) null);
					break;
				case 31:
					// args[0] is the command sent; an optional args[1] carries an extra string.
					Logger.debug(TAG, "sent command " + args[0] + " to " + ((DeviceBase) sender).getBrand() + " [" + ((DeviceBase) sender).getDeviceType() + "]");
					try {
						int categoryId = "MINIREMOTE".equalsIgnoreCase(remotetype) || device.getCategory() == 204 ? 151 : device.getCategory();
						InsightsEvent e = new InsightsEvent().setEventId(501).setCategory(categoryId).setCommand((String) args[0]).setBrand(device.getBrand()).setTransport(device.getTransport()).setSource(resolveSource(device.getAddress(), device.getCategory()))
								.setCodeType(categoryId == 151 && AppInfo.isProgrammableRemote(device.getDeviceName(), device.getBrand(), device.getModel(), device.getDeviceType()) ? "programmable" : "native")
								.setTemplate(template).setSim(sim).setVoice(voice).setDeviceType(device.getDeviceType());
						// The extra is attached only when args[1] is a non-empty string.
						if (args.length > 1 && args[1] != null && !((String) args[1]).isEmpty())
							e.setExtra((String) args[1]);

						// A device id of 0 is left out of the event.
						if (device.getDeviceId() != 0)
							e.setDeviceId(String.valueOf(device.getDeviceId()));

						e.send();
						// After analytics, the room events hub gets event 98 with the categoryId,
						// keyed by the id of the room that holds this device.
						final String deviceId = ControlManager.findRoomId(device.getData().getDeviceId());
						ControlManager.RoomControlManager.events.fireEvent(98, deviceId, (Object[]) new Integer[] {
								categoryId
						});
					} catch (Exception e) {
						Logger.error(TAG, TAG, e);
					}
					// This sits outside the try, so listeners hear event 31 even when analytics or
					// the room event fails.
					device.listeners.fireEvent(31, device, (Object[]) null);
					break;
				default:
					Logger.debug(TAG, "unknown event received " + eventType);
					break;
			}
		}
	};

	// Declared after deviceListener so the listener exists when the hub is built.
	public static final EventHub hub = createEventHub();
	/**
	 * Alias of hub under a protected name, for subclasses.
	 */
	protected static final EventHub events = hub;

	public static class EventHub extends EventSource {
	}

	public abstract static class DeviceState {
	}

	public static class IdleState extends DeviceState {
	}

	public static class ConnectedState extends DeviceState {
	}

	@Override
	public String toString() {
		// A device without a record prints as null.
		if (data == null)
			return "null";

		// Brand, a label for known type ids, then the enabled flag. Brand Foo with type 1,
		// enabled, gives "Foo TV true"; an unlisted type id appends no label and gives "Foo  true"
		// with two spaces.
		StringBuilder sb = new StringBuilder(data.getBrand() + " ");
		switch (data.getTypeId()) {
			case 1:
				sb.append("TV");
				break;

			case 2:
				sb.append("STB");
				break;

			case 13:
				sb.append("HT");
				break;

			case 5:
				sb.append("A/V Receiver");
				break;

			case 20:
				sb.append("DVR");
				break;

			case 23:
				sb.append("Soundbar");
				break;

			case 3:
				sb.append("DVD Player");
				break;

			case 4:
				sb.append("Bluray Player");
				break;

			case 6:
				sb.append("Streaming Media Player");
				break;

			case 10:
				sb.append("Projector");
				break;

			case 24:
				sb.append("HDMI Switch");
				break;

			case 18:
				sb.append("AC");
				break;
		}
		sb.append(" " + data.isEnabled());
		return sb.toString();
	}
}
