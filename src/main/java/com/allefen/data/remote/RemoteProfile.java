/*
 * Device record that passes 1 as its first superclass argument, forwards a signature, and can
 * generate a random UUID id when none is given.
 */
package com.allefen.data.remote;

import com.allefen.data.DeviceRecord;

import java.util.UUID;

public class RemoteProfile extends DeviceRecord {

    public RemoteProfile(int order, String id, String name, boolean counted, String adId, int sort, String signature, String address) {
        // Passes 1 where CodesetRenamer passes 0, and forwards the signature that CodesetRenamer
        // leaves null.
        super(1, order, id, name, counted, adId, sort, signature, address);
    }

    public RemoteProfile(int order, String name, boolean counted, String adId, int sort, String signature, String address) {
        this(order, UUID.randomUUID().toString(), name, counted, adId, sort, signature, address);
    }
}
