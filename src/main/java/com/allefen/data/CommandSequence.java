/*
 * Keeps a named, ordered list of command items, each a map with the device id under "id", an
 * optional command under "input" and an optional Integer[] under "modes". addCommand,
 * updateCommand, removeDevice and setName update the list or name and then send the change to the
 * DataStore singleton under this sequence's id. insertItem touches only the list.
 */
package com.allefen.data;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CommandSequence {

    private final List<Map<String, Object>> items = new ArrayList<>();
    private final String id;
    private String name;

    /**
     * A new sequence gets a random UUID; the second constructor reuses a stored id.
     */
    public CommandSequence(String name) {
        this.name = name;
        this.id = UUID.randomUUID().toString();
    }

    public CommandSequence(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the live list, so a removal made through its iterator changes the sequence without
     * reaching DataStore.
     */
    public Iterable<Map<String, Object>> getItems() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    public void insertItem(int index, Map<String, Object> item) {
        items.add(index, item);
    }

    public boolean addDeviceCommand(DeviceRecord rec, String cmd, Integer[] modes) {
        return addCommand(rec.getDeviceId(), cmd, modes);
    }

    /**
     * With items [A, B], modes {2, 0} put the new item C first, giving [C, A, B], while modes {1}
     * or null append it, giving [A, B, C]. A null element in modes throws NullPointerException.
     * The item is persisted unless ConfigStore has LOCAL_ONLY, and the method always returns true.
     */
    public boolean addCommand(String device, String cmd, Integer[] modes) {
        int index = 0;
        int count = getItemCount();
        Map<String, Object> item = new HashMap<>();
        item.put("id", device);
        if (cmd != null) {
            item.put("input", cmd);
        }
        if (modes != null) {
            // an item with a zero mode goes to the front, others are appended
            boolean hasZeroMode = false;
            for (Integer m : modes) {
                if (m.intValue() == 0) {
                    hasZeroMode = true;
                    break;
                }
            }
            if (!hasZeroMode) {
                index = count;
            }
            item.put("modes", modes);
        } else {
            index = count;
        }
        items.add(index, item);
        if (!ConfigStore.hasValue(AppKeys.LOCAL_ONLY)) {
            DataStore.getInstance().addCommand(device, cmd, modes, this.id);
        }
        return true;
    }

    public void updateDeviceCommand(DeviceRecord rec, String cmd, Integer[] modes) {
        updateCommand(rec.getDeviceId(), cmd, modes);
    }

    /**
     * Updates only the first item for the device; a null command or null modes removes that key
     * instead of storing null. DataStore is called only when a match is found, and here without
     * the LOCAL_ONLY check.
     */
    public void updateCommand(String device, String cmd, Integer[] modes) {
        for (Map<String, Object> item : items) {
            if (item.get("id").equals(device)) {
                if (cmd == null) {
                    item.remove("input");
                } else {
                    item.put("input", cmd);
                }
                if (modes == null) {
                    item.remove("modes");
                } else {
                    item.put("modes", modes);
                }
                DataStore.getInstance().updateCommand(id, device, cmd, modes);
                break;
            }
        }
    }

    public void setDeviceLabel(DeviceRecord rec, String label) {
        rec.setLastLearned(label);
        DataStore.getInstance().saveLastLearned(rec.getDeviceId(), rec.getLastLearned());
    }

    /**
     * Breaking right after the removal keeps the for-each from advancing over a modified list,
     * which can throw ConcurrentModificationException, so only the first item for the device goes.
     * DataStore is told only when something was removed.
     */
    public void removeDevice(DeviceRecord rec) {
        String id = rec.getDeviceId();
        boolean removed = false;
        for (Map<String, Object> item : items) {
            if (id.equals(item.get("id"))) {
                items.remove(item);
                removed = true;
                break;
            }
        }
        if (removed) {
            DataStore.getInstance().removeDevice(rec, this);
        }
    }

    /**
     * The new name is persisted at once under this sequence's id.
     */
    public void setName(String name) {
        this.name = name;
        DataStore.getInstance().renameSequence(id, name);
    }
}
