/*
 * Scans an address range for live hosts on a background AsyncTask, handing each address to a
 * 10-thread pool of ProbeTask runnables. A probe counts a host as present in three cases: the
 * device's own address, an ARP entry with a non-zero MAC, or a reply to a reachability check
 * within pingTimeout followed by a second ARP read. Found hosts go through checkHost, which fills
 * in a MAC and a NetBIOS or DNS name and adds them to the shared devices list. After the pool
 * finishes, onPostExecute reports the list to the callback given to startScan, or a failure when
 * it is empty.
 */
package com.allefen.tap.taplib.scan;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.allefen.tap.taplib.DeviceListCallback;
import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.util.AddressUtils;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.TapUtils;
import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.model.NetgearDeviceDetail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jcifs.netbios.NbtAddress;

public class HostScanner
{
    private static final String TAG = HostScanner.class.getName();

    /**
     * Set by startScan and read only in notifyResult; when null the result is dropped.
     */
    private DeviceListCallback listener;

    // 1 = probe backward next, 2 = probe forward next
    private int direction = 2;
    /**
     * Read by pool threads so each probe can see whether the scan was cancelled.
     */
    private ScanTask scanTask;
    /**
     * Stays null until doInBackground creates it, so probe depends on the scan having started and
     * onCancelled checks for null.
     */
    private ExecutorService executor;

    /**
     * Counts every checkHost call, including those made with null for failed or cancelled probes.
     */
    protected int checked = 0;
    /**
     * Address the scan fans out from when it lies within ipStart..ipEnd.
     */
    protected long current;
    /**
     * Inclusive range bounds as longs, turned into dotted addresses by AddressUtils.longToIp.
     */
    protected long ipStart = 0;
    protected long ipEnd = 0;
    /**
     * Number of addresses in the inclusive range, filled in by onPreExecute.
     */
    protected long length = 0;

    /**
     * Written from pool threads through the synchronized addDevice and read by notifyResult only
     * after the pool has terminated.
     */
    List<DeviceDetail> devices = new ArrayList<>();

    public HostScanner(long current, long ipStart, long ipEnd){
        this.current = current;
        this.ipStart = ipStart;
        this.ipEnd = ipEnd;
    }

    /**
     * Each call builds a new ScanTask, since an AsyncTask instance can run only once.
     */
    public void startScan(DeviceListCallback callback) {
        listener = callback;
        scanTask = new ScanTask();
        scanTask.execute();
    }

    /**
     * Once the pool is shut down, for example by onCancelled, remaining addresses are not queued
     * instead of being rejected by the executor.
     */
    private void probe(long value) {
        if (!executor.isShutdown())
            executor.execute(new ProbeTask(AddressUtils.longToIp(value)));
    }

    private void checkHost(DeviceDetail deviceDetail) {
        checked++;

        // Null results and the router's own address are counted but not added to the list.
        if (deviceDetail == null || deviceDetail.getNetworkId().equals(TapUtils.getRouterIp()))
            return;

        /*
         * no MAC known yet, look it up from the ARP table
         */
        if ("00:00:00:00:00:00".equals(deviceDetail.getDeviceId())){
            // Hosts found only by the reachability check still carry the all-zero MAC, so ARP is
            // read again here.
            deviceDetail.setDeviceId(AddressUtils.getMacFromArp(deviceDetail.getNetworkId()));
        }

        Logger2.info(TAG, "####" +
                "MACAddress " + deviceDetail.getDeviceId());
        Logger2.info(TAG, "####" +
                "IPAddress " + deviceDetail.getNetworkId());

        /*
         * Use netbios
         */
        try {
            // Takes the first NetBIOS name the host returns; any failure is logged and leaves the
            // name empty for the DNS fallback below.
            NbtAddress[] nbtAddressArray = NbtAddress.getAllByAddress(deviceDetail.getNetworkId());
            if (nbtAddressArray != null && nbtAddressArray.length > 0) {
                deviceDetail.setName(nbtAddressArray[0].getHostName());
                Logger2.info(TAG, "####" +
                        "Name " + nbtAddressArray[0].getHostName());
            }
        } catch (UnknownHostException e) {
            Logger2.error(TAG, "####" +
                    "error " + e.getCause());
        }catch (Exception e) {
            Logger2.error(TAG, "####" +
                    "error " + e.getCause());
        }

        /*
         * No NetBIOS name, fall back to a hostname lookup
         */
        if (TextUtils.isEmpty(deviceDetail.getName())) {
            try {
                // getCanonicalHostName returns the textual address itself when no reverse lookup
                // succeeds, so the name is never left empty here.
                final InetAddress inetAddress = InetAddress.getByName(deviceDetail.getNetworkId());
                String hostName = inetAddress.getHostName();
                String canonicalHostName = inetAddress.getCanonicalHostName();
                deviceDetail.setName(canonicalHostName);

                Logger2.debug(TAG, "Hostname: " + hostName);
                Logger2.debug(TAG, "Canonical Hostname: " + canonicalHostName);
            } catch (UnknownHostException ignore) {
                Logger2.error(TAG, ignore.getMessage());
            }
        }

        addDevice(deviceDetail);
    }

    /**
     * Synchronized because up to ten pool threads add devices at once.
     */
    private synchronized void addDevice(DeviceDetail deviceDetail) {
        devices.add(deviceDetail);
    }

    private class ProbeTask implements Runnable
    {
        private String address;

        ProbeTask(String address)
        {
            this.address = address;
        }

        @Override
        public void run()
        {
            if (scanTask.isCancelled()) {
                checkHost(null);
            }

            DeviceDetail deviceDetail = new NetgearDeviceDetail(address, "", "", "Allow", "connected", System.currentTimeMillis());
            try {
                // For a literal address getByName does no DNS lookup; an IOException from
                // isReachable below lands in the catch.
                InetAddress inetAddress = InetAddress.getByName(address);

                if (address.equals(TapUtils.getDeviceIp())) {
                    deviceDetail.setDeviceId(TapUtils.getDeviceMac());
                    checkHost(deviceDetail);
                } else {
                    deviceDetail.setDeviceId(AddressUtils.getMacFromArp(address));
                    // ARP is checked first as it needs no network traffic; the ping runs only when
                    // no entry exists.
                    if (!"00:00:00:00:00:00".equals(deviceDetail.getDeviceId())) {
                        Logger2.info(TAG, "###found using arp #1 " + address);
                        checkHost(deviceDetail);

                    } else if (inetAddress.isReachable(pingTimeout())) {
                        Logger2.info(TAG, "###found using InetAddress ping " + address);
                        checkHost(deviceDetail);

                    } else {
                        // The reachability attempt can make the system resolve the address even
                        // without a reply, so the ARP table is read once more.
                        deviceDetail.setDeviceId(AddressUtils.getMacFromArp(address));
                        if (!"00:00:00:00:00:00".equals(deviceDetail.getDeviceId())) {
                            Logger2.info(TAG, "###found using arp #2 " + address);
                            checkHost(deviceDetail);
                        }
                    }
                }

            } catch (IOException e) {
                // Failed probes are still counted through checkHost(null).
                checkHost(null);
                Logger2.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Reachability timeout in milliseconds per address.
     */
    private int pingTimeout() {
        return 500;
    }

    private class ScanTask extends AsyncTask<Void, Integer, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Inclusive count, e.g. ipStart 10 and ipEnd 14 give 5.
            length = (int) (ipEnd - ipStart + 1);
        }

        protected Void doInBackground(Void... params) {

            Logger2.debug(TAG, "ipStart=" + AddressUtils.longToIp(ipStart) + " (" + ipStart + "), ipEnd=" + AddressUtils.longToIp(ipEnd)
                    + " (" + ipEnd + "), length=" + length);

            // A fresh pool per run lets at most ten probes run at a time.
            executor = Executors.newFixedThreadPool(10);

            /*
             * if current is inside the range, scan outward from it in both directions
             */
            if (current <= ipEnd && current >= ipStart) {
                /*
                 * forward & back scanning
                 */

                Logger2.info(TAG, "Back and forth scanning");


                // Example with range 10..14 and current 12: probe 10 here, then the loop probes
                // 13, 12, 14, 11, covering all five addresses.
                probe(ipStart);

                long forward = current;
                long backward = current + 1;
                // Runs length - 1 times because ipStart was already probed; when one side passes
                // its bound, the direction is forced to the other side.
                for (int i = 0; i < length - 1; i++) {

                    if (forward <= ipStart)
                        direction = 2;
                    else if (backward > ipEnd)
                        direction = 1;


                    if (direction == 1) {
                        /**
                         * DO Back task
                         * set next direction
                         */
                        probe(forward);
                        forward--;

                        direction = 2;
                    } else if (direction == 2) {
                        /**
                         * DO forward task
                         * set next direction
                         */
                        probe(backward);
                        backward++;

                        direction = 1;
                    }
                }
            } else {
                /**
                 * sequencial scan
                 */
                Logger2.info(TAG, "Sequencial scanning");
                // Current is outside the range, so addresses are queued in ascending order.
                for (long i = ipStart; i <= ipEnd; i++) {
                    probe(i);
                }
            }

            /*
             * Waiting for the task termination
             */
            executor.shutdown();
            try {
                // Waits up to an hour for all probes, then interrupts them and allows 10 more
                // seconds.
                if (!executor.awaitTermination(3600, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    Logger2.error(TAG, "Shutting down pool");

                    if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                        Logger2.error(TAG, "Pool did not terminate");
                    }
                }
            } catch (InterruptedException e) {
                Logger2.error(TAG, e.getMessage());
                executor.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared.
                Thread.currentThread().interrupt();
            }

            return null;
        }

        @Override
        protected void onCancelled()
        {
            // The executor is null if the task is cancelled before doInBackground creates the
            // pool; shutdownNow interrupts running probes, drops queued ones and makes probe stop
            // queueing.
            if (executor != null) {
                synchronized (executor) {
                    executor.shutdownNow();
                }
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            notifyResult(result);
        }

        protected void notifyResult(Void result)
        {
            super.onPostExecute(result);
            if(listener != null) {
                // An empty list, including one left by a cancelled or fully failed scan, is
                // reported as a failure.
                if (devices.size() > 0) {
                    listener.onSuccess(RouterAuthResult.DEVICE_LIST_FETCHED, devices);
                } else {
                    listener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Error");
                }
            }
        }
    }

}
