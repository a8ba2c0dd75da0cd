/*
 * Normalizes the function keys of a device record's IR codesets each time they are set. Some
 * alternate key names are re-keyed to a single name, and a combined play/pause entry is split into
 * a "Play" entry plus a cloned "Pause" entry. The superclass stores the order and map first. Each
 * step then checks for a key, takes the codeset out, sets its new function name and puts it back
 * under the new key. The final key set is logged.
 */
package com.allefen.data.remote;

import com.allefen.data.DeviceRecord;
import com.allefen.ir.model.IrCodeset;
import com.allefen.util.Logger2;

import java.util.Map;
import java.util.UUID;

public final class CodesetRenamer extends DeviceRecord {

    private static final String logTag = CodesetRenamer.class.getName();

    public CodesetRenamer(int order, String id, String name, boolean counted, String adId, int sort, String address) {
        // Passes 0 as the first superclass argument and null in the slot where RemoteProfile
        // forwards its signature.
        super(0, order, id, name, counted, adId, sort, null, address);
    }

    public CodesetRenamer(int order, String name, boolean counted, String adId, int sort, String address) {
        // Generates a random UUID string as the id for callers that do not supply one.
        this(order, UUID.randomUUID().toString(), name, counted, adId, sort, address);
    }

    @Override
    public void setOrderAndCodesets(int order, Map<String, IrCodeset> codesets){
        // Must run before the checks below so that hasCodeset and getCodesets see the newly set
        // codesets.
        super.setOrderAndCodesets(order, codesets);
        if(hasCodeset("Power_Off")) {
            IrCodeset powerOff = getCodesets().get("Power_Off");
            // The function name is updated as well as the key, so the entry's own name matches its
            // new key.
            powerOff.setFunctionName("PowerOff");
            putCodeset("PowerOff", powerOff);
            removeCodeset("Power_Off");
        }

        if(hasCodeset("Dot_DASh")) {
            IrCodeset dash = codesets.get("Dot_DASh");
            removeCodeset("Dot_DASh");
            dash.setFunctionName(".");
            putCodeset(".", dash);
        }

        // If both "PlayPause" and "Play/Pause" are present, the "Play/Pause" block runs second, so
        // its "Play" and "Pause" entries are put last.
        if(hasCodeset("PlayPause")) {
            IrCodeset playpause = codesets.get("PlayPause");
            getCodesets().remove("PlayPause");
            playpause.setFunctionName("Play");
            putCodeset("Play", playpause);
            // The "Pause" clone copies every constructor field of the play codeset except the
            // function name.
            IrCodeset pause = new IrCodeset(playpause.getId(), "Pause", playpause.getFunctionId(), playpause.getFunctionDisplayName(), playpause.getUes(), playpause.getUesData(), playpause.getRank(),
                    playpause.getInputFlag(), playpause.getEncodedBinary(), playpause.getContinueMode());
            // The IR code is copied separately because the constructor does not take it, so both
            // buttons send the same IR code.
            pause.setIrCode(playpause.getIrCode());
            putCodeset("Pause", pause);
        }

        if(hasCodeset("Play/Pause")) {
            IrCodeset playpause = codesets.get("Play/Pause");
            removeCodeset("Play/Pause");
            playpause.setFunctionName("Play");
            putCodeset("Play", playpause);
            IrCodeset pause = new IrCodeset(playpause.getId(), "Pause", playpause.getFunctionId(), playpause.getFunctionDisplayName(), playpause.getUes(), playpause.getUesData(), playpause.getRank(),
                    playpause.getInputFlag(), playpause.getEncodedBinary(), playpause.getContinueMode());
            pause.setIrCode(playpause.getIrCode());
            putCodeset("Pause", pause);
        }

        // "PopUpMenu", "Pop Up Menu" and "DiscMenu" all become "PopMenu". When several are
        // present, the blocks run in this order, so "DiscMenu" is put last.
        if(hasCodeset("PopUpMenu")) {
            IrCodeset popmenu = codesets.get("PopUpMenu");
            removeCodeset("PopUpMenu");
            popmenu.setFunctionName("PopMenu");
            putCodeset("PopMenu", popmenu);
        }
        if(hasCodeset("Pop Up Menu")) {
            IrCodeset popmenu = codesets.get("Pop Up Menu");
            removeCodeset("Pop Up Menu");
            popmenu.setFunctionName("PopMenu");
            putCodeset("PopMenu", popmenu);
        }

        if(hasCodeset("DiscMenu")) {
            IrCodeset popmenu = codesets.get("DiscMenu");
            removeCodeset("DiscMenu");
            popmenu.setFunctionName("PopMenu");
            putCodeset("PopMenu", popmenu);
        }
        // Logs the keys after renaming, which shows the outcome of the steps above.
        Logger2.log(logTag, getCodesets().keySet().toString());
    }

}
