/*
 * Tests of the ping scan on a faked loopback network, plus tests of the address and vendor
 * helpers. The scan tests run the real task with a Recorder listener. Recorder turns each reported
 * host into an "address type" string and keeps the last progress value and whether the scan
 * finished. The remaining tests call the static helpers directly, without a scan.
 */
package com.jalnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiScanDiscoverByPingTest {

    /** This device 127.0.0.1 and its gateway 127.0.0.2 on a loopback /30, as DHCP gives them. */
    static void loopbackNetwork() {
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0100007F;
        dhcpInfo.gateway = 0x0200007F;
        dhcpInfo.netmask = 0xFCFFFFFF;
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    private static class Recorder implements SpyDiscoverListener {
        List<String> hosts = new ArrayList<String>();
        int progress;
        boolean finished;

        public void setProgress(int progress) { this.progress = progress; }
        public void addHost(HostBean host) { hosts.add(host.ipAddress + " " + host.deviceType); }
        public void onFinish() { finished = true; }
        public void onCancel() { }
    }

    @Test
    public void loopbackSlash30YieldsOwnAddressThenGatewayOnce() throws Exception {
        loopbackNetwork();
        Recorder recorder = new Recorder();
        WifiScanDiscoverByPing scan = new WifiScanDiscoverByPing(recorder, new WifiNetInfo(RuntimeEnvironment.getApplication()));
        scan.execute();
        // get waits for the background work to end; idle then delivers the queued progress and
        // finish callbacks on the main thread.
        scan.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Types 2 and 0 mark this device and the router, and each address appears exactly once.
        assertEquals(List.of("127.0.0.1 2", "127.0.0.2 0"), recorder.hosts);
        // A progress of 10000 means hosts_done reached size, so every address in the range was
        // counted.
        assertEquals(10000, recorder.progress);
        assertTrue(recorder.finished);
    }

    @Test
    public void cancelledScanCountsEachAddressOnce() throws Exception {
        loopbackNetwork();
        Recorder recorder = new Recorder();
        final CountDownLatch done = new CountDownLatch(1);
        WifiScanDiscoverByPing scan = new WifiScanDiscoverByPing(recorder, new WifiNetInfo(RuntimeEnvironment.getApplication())) {
            @Override
            protected Void doInBackground(Void... params) {
                // Cancelled before the scan's own work begins; the test then expects a count of 2,
                // one per address.
                cancel(false);
                super.doInBackground(params);
                done.countDown();
                return null;
            }
        };
        scan.execute();
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertEquals(2, scan.hosts_done);
        // Keeping recorder reachable until here stops a garbage collection from clearing the
        // reference while the scan runs.
        Reference.reachabilityFence(recorder); // the scan holds its listener weakly
    }

    @Test
    public void addressConversionsAtHighAddress() {
        assertEquals(3355509251L, WifiNetInfo.getUnsignedLongFromIp("200.1.2.3"));
        assertEquals("200.1.2.3", WifiNetInfo.getIpFromLongUnsigned(3355509251L));
    }

    @Test
    public void vendorFromOuiList() {
        assertEquals("Raspberry Pi Foundation", HardwareAddress.getNicVendor("b8:27:eb:12:34:56"));
        // A prefix absent from the list gives null, and NOMAC is rejected before the list is read.
        assertNull(HardwareAddress.getNicVendor("02:00:00:12:34:56"));
        assertNull(HardwareAddress.getNicVendor("00:00:00:00:00:00"));
    }
}
