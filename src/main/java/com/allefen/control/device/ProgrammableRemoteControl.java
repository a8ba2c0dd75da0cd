/*
 * Forwards commands for programmable-remote devices as local broadcasts instead of transmitting
 * them itself. Every public send method ends in the private sendCommand, which fires event 30,
 * sets the category and checks AppInfo.isProgrammableRemote for the device id, brand, model and
 * type before broadcasting the device id and command. Live URIs are reduced to their last path
 * segment, and numeric channels are sent one character at a time.
 */
package com.allefen.control.device;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.DeviceBase;
import com.allefen.data.DeviceRecord;
import com.allefen.data.remote.RemoteProfile;
import com.allefen.util.AppInfo;
import com.allefen.util.Logger2;

import java.net.URI;

public class ProgrammableRemoteControl extends DeviceBase {
    private static final String logTag = ProgrammableRemoteControl.class.getName();

    public ProgrammableRemoteControl(int catId, String brand, boolean clearTextBrand, String model, int deviceTypeId, String saveDeviceModel, String saveDeviceBrand) {
        super(new RemoteProfile(catId, brand, clearTextBrand, model, deviceTypeId, saveDeviceModel, saveDeviceBrand));
    }

    public ProgrammableRemoteControl(DeviceRecord data) {
        super(data);
    }

    @Override
    public boolean sendInput(String cmd) {
        return sendCommand(cmd);
    }

    @Override
    public boolean sendInputRepeat(String cmd, int catId) {
        return sendCommand(cmd, -1L, catId, null);
    }

    @Override
    public boolean sendCommand(String cmd) {
        return sendCommand(cmd, -1L, -1, null);
    }

    @Override
    public boolean sendCommandRepeat(String cmd, int catId) {
        return sendCommand(cmd, -1L, catId, null);
    }

    @Override
    public boolean sendCommandWithMode(String cmd, String action) {
        return sendCommand(cmd, -1L, -1, action);
    }

    @Override
    public boolean sendCommandWithModeAndContext(String cmd, String action, int catId) {
        return sendCommand(cmd, -1L, catId, action);
    }

    @Override
    public boolean sendCommandUri(URI uri) {
        // With no category given, 151 is used, the same value sendCommand falls back to.
        return sendCommandUriWithMode(uri, null, 151);
    }

    @Override
    public boolean sendCommandUriWithMode(URI uri, String action, int catId) {
        boolean rtn = false;
        // Other schemes send nothing and return false; a live URI returns true whatever the
        // individual sends report.
        if ("live".equals(uri.getScheme())) {
            String path = uri.getPath();
            String cmd = path.substring(path.lastIndexOf('/') + 1);

            // The pattern accepts digits with at most one dot, so "12.5" is sent as "1", "2", "."
            // and "5", while "guide" goes out whole.
            if (cmd != null && cmd.matches("^\\d+(\\.)?\\d*$")) {
                // send dialed channel digit by digit
                for (int i=0; i<cmd.length(); i++) {
                    sendCommand(cmd.substring(i, i + 1), -1L, catId, action);
                }
            } else {
                sendCommand(cmd, -1L, catId, action);
            }

            rtn = true;
        }
        return rtn;
    }

    private boolean sendCommand(String cmd, long delay, int catId, String action) {
        boolean rtr = false;
        if (cmd == null) {
            Logger2.error(logTag, "unable to send command null");
        } else {
            // Any category below 1, including the -1 from the public overloads, becomes 151.
            if (catId < 1) {
                catId = 151;
            }

            Logger2.debug(logTag, "\n ********** sendCommand(" + cmd + ")");
            events.fireEvent(30, this, cmd, action);

            // set the active category before sending any command
            setCategory(catId);

            String programmableTypeId = getData().getDeviceId();

            // The category is already set at this point, so it changes even when the device turns
            // out to be unsupported.
            boolean isSupportProgrammableRemote = AppInfo.isProgrammableRemote(programmableTypeId, getBrand(), getModel(), getDeviceType());
            Logger2.debug(logTag, "IP device:"+data.getName() + "(" +programmableTypeId+")"  +
                    " command:"+cmd + ", support programmable remote:" + isSupportProgrammableRemote);

            if (isSupportProgrammableRemote) {
                // send command to Android Programmable Remote
                Intent p = new Intent("com.allefen.widget.programmable.remote.COMMAND_SENT");
                p.putExtra("deviceId", programmableTypeId);
                p.putExtra("command", cmd);
                LocalBroadcastManager.getInstance(ConfigStore.getValue(AppKeys.CONTEXT)).sendBroadcast(p);
                Logger2.debug(logTag, " inside if condition where ipcontrol.sendCommands (" + cmd +  ") happened");

                // True means only that the broadcast was sent, not that any receiver acted on it.
                rtr = true;
            } else {
                Logger2.error(logTag, "ip send command error:  unsupport programmable remote");
                Logger2.debug(logTag, "inside ...ELSE... condition where ipcontrol.sendCommands (" + cmd +  ")  ...NOT... happened.");
                // Event 25 carries the command and action here, and the method returns false.
                events.fireEvent(25, this, cmd, action);
            }
        }

        return rtr;
    }

    @Override
    public String[] getModes() {
        String[] modes = null;
        // Only type ids 1, 2, 10 and 20 get the live mode; others get null.
        switch (data.getTypeId()) {
            case 1:
            case 2:
            case 10:
            case 20:
                modes = new String[] {
                    "live"
                };
                break;
        }
        return modes;
    }
}
