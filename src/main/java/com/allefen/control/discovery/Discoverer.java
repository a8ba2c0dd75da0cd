/*
 * Defines the two shapes a LAN search can return through its callback: parsed devices keyed by
 * string, or the raw SSDP answers.
 */
package com.allefen.control.discovery;

import com.allefen.util.TaskRunner;

import java.util.List;
import java.util.Map;

/** Finds devices on the LAN for a search target within the given seconds. */
public interface Discoverer
{
    void discover( String resultKey, float searchTimeSeconds, TaskRunner.ResultCallback<Map<String, DeviceInfo>> resultCallback );

    void listDevices( String resultKey, float searchTimeSeconds, TaskRunner.ResultCallback<List<SsdpDevice>> resultCallback );
}
