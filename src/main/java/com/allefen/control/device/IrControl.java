/*
 * Turns named commands into lists of IR codesets looked up in the device's codeset map and hands
 * them to the static Learner fruitControl to transmit. Every public send method funnels into the
 * private sendCommand, with -1 meaning no custom delay and a category below 1 replaced by 151. URI
 * sends accept only the live scheme, read an optional delayms value and may add Delay and Enter. A
 * successful send sets the category, fires event 31 and passes on to the base class, while a
 * failed one fires event 25 with its reasons.
 */
package com.allefen.control.device;

import android.text.TextUtils;

import com.allefen.control.DeviceBase;
import com.allefen.control.IrStringUtil;
import com.allefen.control.Learner;
import com.allefen.data.DeviceRecord;
import com.allefen.data.remote.CodesetRenamer;
import com.allefen.ir.model.IrCodeset;
import com.allefen.ir.model.UesData;
import com.allefen.settings.ui.AutoSetupHelper;
import com.allefen.util.Logger2;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IrControl extends DeviceBase {
    private static final String logTag = IrControl.class.getName();
    /**
     * Matches a digit or dot only when another digit or dot follows, so replaceAll with
     * "$0,Delay," puts a Delay between each pair: "123" becomes "1,Delay,2,Delay,3".
     */
    private static final Pattern delayPattern = Pattern.compile("[0-9.](?=[0-9.])");

    /**
     * Static, so one Learner is shared by every instance; until it is assigned, each send fails
     * with event 25.
     */
    public static Learner fruitControl = null;
    /**
     * Selects the toggle frame for the next toggle-type codeset; it alternates between 1 and 2
     * across sends on this instance.
     */
    private int toggleState = 1;

    public IrControl(int catId, String brand, boolean clearTextBrand, String model, int deviceTypeId, String saveDeviceModel) {
        super(new CodesetRenamer(catId, brand, clearTextBrand, model, deviceTypeId, saveDeviceModel));
    }

    public IrControl(DeviceRecord data) {
        super(data);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean sendInput(String cmd) {
        return sendCommand(cmd, -1L, -1, null);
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
        // With no category given, 151 is passed, the same value sendCommand uses for any category
        // below 1.
        return sendCommandUriRepeat(uri, 151);
    }

    @Override
    public boolean sendCommandUriRepeat(URI uri, int catId) {
        return sendCommandUriWithMode(uri, null, catId);
    }

    @Override
    public boolean sendCommandUriWithMode(URI uri, String action, int catId) {
        boolean rtn = false;
        // Only live URIs are handled; any other scheme sends nothing and returns false.
        if ("live".equals(uri.getScheme())) {
            long delay = -1;
            String query = uri.getQuery();
            if (query != null) {
                for (String s : query.split("&")) {
                    int split = s.indexOf("=");
                    if (split > -1 && "delayms".equalsIgnoreCase(s.substring(0, split))) {
                        delay = -1;
                        try {
                            delay = Long.valueOf(s.substring(split+1));
                        } catch (NumberFormatException e) { }
                    }
                }
            }
            String path = uri.getPath();
            String cmd = path.substring(path.lastIndexOf('/')+1);
            sendCommand(cmd, delay, catId, action);

            // if not a command URI, send through the Enter command
            if (!"command".equalsIgnoreCase(uri.getHost()) && hasCodeset("Enter")) {
                // The trailing Delay uses the URI delay, while Enter is sent with -1 so it never
                // carries a custom delay.
                sendCommand("Delay", delay, catId, action);
                sendCommand("Enter", -1L, catId, action);
            }

            // True means only that the live URI was handled; the results of the individual sends
            // are not checked.
            rtn = true;
        }
        return rtn;
    }

    private boolean sendCommand(String cmd, long delay, int catId, String action) {
        boolean rtn;

        if (cmd == null) {
            Logger2.error(logTag, "unable to send command null");
            rtn = false;
        } else {
            // Any category below 1, including the -1 that the public overloads pass, becomes 151.
            if (catId < 1) {
                catId = 151;
            }

            Map<String, IrCodeset> commands = data.getCodesets();

            Logger2.debug(logTag, "\n ********** sendCommand(" + cmd + ")");
            if (data != null) {
                Logger2.debug(logTag, "\n ********** sendCommand(" + cmd + ")" + data.getName() + " " + data.getTypeId());
            }

            // Counts underscores by the length lost when they are removed: "A_B_C_D" gives 3.
            int count = cmd.length() - cmd.replace("_", "").length();

            List<IrCodeset> irCommandList;
            // Names starting with T_ or holding three or more underscores are looked up whole,
            // with no digit splitting or name mapping; a missing name leaves the list empty, so
            // the send fails below.
            if (cmd.startsWith("T_")) {
                Logger2.debug(logTag, "\n ******* command.startsWith(\"T_\") path: ");
                irCommandList = new ArrayList<>();
                if (commands.containsKey(cmd)) {
                    irCommandList.add(commands.get(cmd));
                    Logger2.debug(logTag, "adding " + cmd + " to commands");
                } else {
                    Logger2.error(logTag, "commands does not contain command: " + cmd);
                }
            } else if (count >= 3) {
                irCommandList = new ArrayList<>();
                if (commands.containsKey(cmd)) {
                    irCommandList.add(commands.get(cmd));
                    Logger2.debug(logTag, "adding " + cmd + " to commands -- underscoreCount >= 3");
                } else {
                    Logger2.error(logTag, "commands does not contain command: " + cmd + " -- underscoreCount >= 3");
                }
            } else {
                // insert a Delay between consecutive digits and split the command
                Matcher m = delayPattern.matcher(cmd);
                String cmdsStr = m.replaceAll("$0,Delay,");

                // Entries with an IrStringUtil mapping are swapped for their mapped name before
                // lookup.
                String[] irs = cmdsStr.split(",");
                for (int i = 0; i < irs.length; i++) {
                    if (IrStringUtil.isMapped(irs[i])) {
                        irs[i] = IrStringUtil.getMapped(irs[i]);
                    }
                }

                irCommandList = new ArrayList<IrCodeset>(irs.length);
                for (String irstring: irs) {
                    Logger2.debug(logTag, "\n ******* irstring: " + irstring);

                    // Names with no codeset are skipped, so the remaining ones are still sent.
                    IrCodeset c = commands.get(irstring);
                    if (c == null) {
                        Logger2.error(logTag, "commands.get(" + irstring + ") NULL, continue/skip");
                    } else {
                        UesData ues = c.getUesData();
                        if ("Delay".equalsIgnoreCase(irstring)) {
                            // A delay of 0 drops every Delay entry, so the digits go out back to
                            // back.
                            if (delay == 0) {
                                continue;
                            } else if (delay > -1) {
                                try {
                                    // The frequency string is scaled by the delay over 1000:
                                    // frequency 38000 and delay 300 give 38000 * 300 / 1000 =
                                    // 11400, set as the copy's IR code.
                                    long duration = Long.valueOf(ues.getFrequency()) * delay / 1000;
                                    // A copy carries the custom delay, so the stored Delay code
                                    // stays for later sends. If the frequency does not parse, the
                                    // error is logged and Delay is sent unchanged.
                                    c = new IrCodeset(c.getId(), c.getFunctionName(), c.getFunctionId(), c.getFunctionDisplayName(), c.getUes(), ues, c.getRank(),
                                            c.getInputFlag(), c.getEncodedBinary(), c.getContinueMode());
                                    c.setIrCode(String.valueOf(duration));
                                } catch (Exception e) {
                                    Logger2.error(logTag, "custom delay unable to set: " + delay, e);
                                }
                            }
                        }
                        // The main frame is set on the codeset's UesData itself, and the state
                        // flips only when the frame for the current state is non-empty, so an
                        // empty frame keeps the same state for the next send.
                        if ("toggle".equalsIgnoreCase(ues.getType())) {
                            if ((toggleState == 1) && !TextUtils.isEmpty(ues.getToggleFrame1())) {
                                ues.setMainFrame(ues.getToggleFrame1());
                                toggleState = 2;
                            } else if ((toggleState == 2) && !TextUtils.isEmpty(ues.getToggleFrame2())) {
                                ues.setMainFrame(ues.getToggleFrame2());
                                toggleState = 1;
                            }
                            Logger2.debug(logTag, "\n ************ adding " + c + " -- toggle type");
                            irCommandList.add(c);
                        } else {
                            Logger2.debug(logTag, "\n ************ adding " + c + " -- regular type");
                            irCommandList.add(c);
                        }
                    }
                }
            }

            // Event 30 fires before the send is tried, whether or not it succeeds.
            events.fireEvent(30, this, cmd, action);

            Logger2.debug(logTag, "\n ********** ircommands.size(): " + irCommandList.size());
            String fruitString = "\n ********** fruit: " + (fruitControl == null ? "NULL" : "NOT NULL");
            Logger2.debug(logTag, fruitString);
            // The short-circuit means fruitControl is called only for a non-empty list.
            if (irCommandList.size() > 0 && fruitControl != null && fruitControl.sendCommand(irCommandList)) {
                Logger2.debug(logTag, " inside if condition where fruit.sendCommands(ircommands) happened");
                // The category, event 31, the link dialog check and the base-class send all follow
                // only a successful transmission.
                setCategory(catId);
                events.fireEvent(31, this, cmd, action);
                AutoSetupHelper.maybeShowLinkDialog();
                super.sendCommandWithModeAndContext(cmd, action, catId);
                rtn = true;
            } else {
                Logger2.debug(logTag, " inside ...ELSE... condition where fruit.sendCommands(ircommands) ...NOT... happened");

                // The message names each reason that applies: an empty list with a null
                // fruitControl gets both notes.
                StringBuilder builder = new StringBuilder("unable to send command (" + cmd + ").");
                if (irCommandList.size() < 1) {
                    builder.append(" empty irCommandSize. ");
                }
                if (fruitControl == null) {
                    builder.append(" fruit is null. ");
                }
                if (irCommandList.size() > 0 && fruitControl != null) {
                    builder.append(" fruit.sendCommand() failed. ");
                }
                events.fireEvent(25, this, builder.toString());
                rtn = false;
            }
        }

        return rtn;
    }

    @Override
    public String[] getModes() {
        String[] modes = null;
        // Only type ids 1, 2, 10 and 20 offer the live mode; any other type gets null, not an
        // empty array.
        switch (data.getTypeId()) {
            case 1:
            case 2:
            case 10:
            case 20: {
                modes = new String[] {"live"};
                break;
            }
        }
        return modes;
    }
}
