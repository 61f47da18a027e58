/*
 * Finds live hosts in the Wi-Fi subnet as a background task. The constructor derives the address
 * range from the device address and prefix length. doInBackground queues one CheckRunnable per
 * address on a single-thread pool, and each runnable reports its result through publish. A host
 * counts as found when an ARP lookup gives a hardware address or the host answers a reachability
 * probe; if both fail, TCP connects to a few ports are tried and the lookup is repeated. publish
 * counts every address, adds vendor, device type and name to found hosts, and passes each result
 * to publishProgress.
 */
package com.jalnovik;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WifiScanDiscoverByPing extends AbstractWifiScanDiscover {
	
    private final String TAG ="JalnoVikScanner";
    
	private static final int[] DPORTS=new int[] { 
        139  /** Netbios */ ,
        445  /** Windows */ ,
        22   /** SSH */ ,
        80   /** HTTP */
     };
       
    /**
     * One worker thread, so addresses are probed one at a time in queue order.
     */
    private final static int THREADS = 1;
    /**
     * Seconds to wait after shutdownNow once the scan timeout has run out.
     */
    private final static int TIMEOUT_SHUTDOWN = 10;
    private final static int TIMEOUT_SCAN = 3600; /** 1 hour */

    /**
     * Set false in onPreExecute when a listener is present, which turns off the rate-control
     * branches in getRate and CheckRunnable.
     */
    private boolean doRateControl;
    /**
     * Rate is adapted only when hosts_done is a multiple of this, for example after 5, 10 or 15
     * addresses.
     */
    private final int mRateMult = 5;
    private ExecutorService mPool;
    /**
     * Side the alternating scan in doInBackground takes next: 1 is backward, 2 is forward. It
     * starts forward.
     */
    private int pt_move = 2;
    private RateControl mRateControl = new RateControl();

    private WifiNetInfo wifiNetInfo;

    public WifiScanDiscoverByPing(SpyDiscoverListener spyDiscoverListener, WifiNetInfo wifiNetInfo) {
        super(spyDiscoverListener);
        this.wifiNetInfo = wifiNetInfo;
        
        // Calculate Network
        long network_ip = WifiNetInfo.getUnsignedLongFromIp(wifiNetInfo.ip);
        // Number of host bits; for example, cidr 24 gives 8.
        int shift = (32 - wifiNetInfo.cidr);

        long network_start = 0;
        long network_end = 0;

        if (wifiNetInfo.cidr < 31) {
            network_start = ((network_ip >> shift) << shift) + 1;
            network_end = (network_start | ((1 << shift) - 1)) - 1;
        } else {
            network_start = ((network_ip >> shift) << shift);
            network_end = (network_start | ((1 << shift) - 1));
        }

        setNetwork(network_ip, network_start, network_end);
    }

    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Rate control is turned off whenever the listener is still alive, so getRate returns the
        // fixed 500 ms timeout.
        if (mDiscover != null) {
            SpyDiscoverListener discover = mDiscover.get();
            if (discover != null) {
                doRateControl = false;
            }
        }
    }
    

    @Override
    protected Void doInBackground(Void...params) {
        if (mDiscover != null) {
            SpyDiscoverListener discover = mDiscover.get();
            if (discover != null) {
                // A new pool is created for each run; launch and onCancelled rely on it being set
                // here.
                mPool = Executors.newFixedThreadPool(THREADS);

                // When the device's own address lies in the range, probing starts near it. For
                // range .1–.254 and own address .10 the order is .1, then .11, .10, .12, .9, .13
                // and so on. Once one side runs out, every remaining step takes the other side.
                if ((ip <= end) && (ip >= start)) {
                    
                    this.launch(start); // first address of the range first
                    // then alternate outward from the own address
                    long pt_backward = ip;
                    long pt_forward = ip + 1;
                    // Number of launches that follow the start address.
                    long size_hosts = (size - 1);
                    for (int i = 0; i < size_hosts; i++) {
                        // The backward side stops at start, which was launched already, and the
                        // forward side stops past end.
                        if (pt_backward <= start) {
                            pt_move = 2;
                        } else if (pt_forward > end) {
                            pt_move = 1;
                        }
                        if (pt_move == 1) {
                            this.launch(pt_backward);
                            pt_backward--;
                            pt_move = 2;
                        } else if (pt_move == 2){
                            this.launch(pt_forward);
                            pt_forward++;
                            pt_move = 1;
                        } 
                    }
                } else {
                    // A network scan - starting with the first address and sequentially up.
                    for (long j = start; j <= end; j++) {
                        this.launch(j);
                    }
                }
                // Accepts no new tasks, then waits up to an hour for the queued probes. If that
                // runs out, it cancels them and waits 10 more seconds.
                mPool.shutdown();
                try {
                    if (!mPool.awaitTermination(TIMEOUT_SCAN, TimeUnit.SECONDS)) {
                        mPool.shutdownNow();
                        mPool.awaitTermination(TIMEOUT_SHUTDOWN, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // Cancels pending probes and restores the interrupt flag for the caller.
                    mPool.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        if (mPool != null) {
            // Drops the queued probes and interrupts the running one; later launch calls see the
            // pool shut down and queue nothing.
            synchronized (mPool) {
                mPool.shutdownNow();
            }
        }
        super.onCancelled();
    }
    

    private void launch(long i) {
        // Skips queueing once the pool is shut down, for example after a cancel while the loop is
        // still running.
        if (!mPool.isShutdown()) {
            mPool.execute(new CheckRunnable(WifiNetInfo.getIpFromLongUnsigned(i)));
        }
    }

    /**
     * Probe timeout in milliseconds, also stored as the host's responseTime. It is 500 while the
     * listener is alive, and otherwise 1 unless rate control is on.
     */
    private int getRate() {
        int rate; 
        if (doRateControl) {
            rate = mRateControl.rate;
        } else {
            if (mDiscover != null) {
                SpyDiscoverListener discover = mDiscover.get();
                if (discover != null) {
                    return 500;
                }
            }        
            rate = 1;
        }
        return rate;
    }
    
    private void publish(final HostBean host) {
        // Counted for every address, found or not, so the count reaches the total even when hosts
        // are missed.
        hosts_done = hosts_done + 1;
        if (host == null) {
            publishProgress(new HostBean[] { null });
        } else {
            if (mDiscover != null) {
                SpyDiscoverListener discover = mDiscover.get();
                if (discover != null) {
                	// Fills in the MAC if the probe did not find one, then looks up the vendor
                	// from it.
                	if (HardwareAddress.NOMAC.equals(host.hardwareAddress)) {
                    	host.hardwareAddress = HardwareAddress.getHardwareAddress(host.ipAddress);
                    }
                	host.nicVendor = HardwareAddress.getNicVendor(host.hardwareAddress);
                	
                	// The device's own address gets device type 2 and the gateway gets 0. The
                	// gateway check runs second, so it wins if both match.
                	if (wifiNetInfo.ip.equals(host.ipAddress)) {
                		host.deviceType = 2;
                	}
                	
                	if (wifiNetInfo.gatewayIp.equals(host.ipAddress)) {
                		host.deviceType = 0;
                	}
                	
                    // getCanonicalHostName returns the textual address when no name is found, so
                    // hostname is set here unless getByName throws.
                    try {
                        // try to resolve host name
                        host.hostname = InetAddress.getByName(host.ipAddress).getCanonicalHostName();
                    } catch (UnknownHostException e) {
                        // nothing to do
                    }
                }           
            }
            publishProgress(new HostBean[] {host});
        }
    }
    
    
    private class CheckRunnable implements Runnable {

        private String addr;

        CheckRunnable(String addr) {
            this.addr = addr;
        }

        public void run() {
            // A cancelled task still reports a miss, so the count in publish stays complete.
            if (isCancelled()) {
                    publish(null);
                    return;
            }

            final HostBean host = new HostBean();
            host.responseTime = getRate();
            host.ipAddress = this.addr;
            InetAddress h = null;
            try {
                // Parses the address string; an IOException here or from isReachable counts the
                // address as a miss.
                h = InetAddress.getByName(this.addr);
                
                if (doRateControl && (mRateControl.indicator != null) && ((hosts_done % mRateMult) == 0)) {
                    mRateControl.adaptRate();
                }
                
                // First ARP since it does not do harm, and might yield some good info
                host.hardwareAddress = HardwareAddress.getHardwareAddress(this.addr);
                // The ARP lookup alone is enough to report the host, without any network probe.
                if (!HardwareAddress.NOMAC.equals(host.hardwareAddress)) {
                    publish(host);
                } else {
                    if (h.isReachable(getRate())) {
                        publish(host);
                        if (doRateControl && (mRateControl.indicator == null)) {
                            // Found one host, change mode:
                            mRateControl.indicator = this.addr;
                            mRateControl.adaptRate();
                        }
                    } else {
                        // host not seen ... try arp or port: 
                        host.hardwareAddress = HardwareAddress.getHardwareAddress(this.addr);
                        // The reachability probe may have filled the ARP table, so the lookup is
                        // tried again.
                        if (!HardwareAddress.NOMAC.equals(host.hardwareAddress)) {
                            publish(host);
                        } else {
                            // no arp info. try ports
                            for (int i = 0; i < DPORTS.length; i++) {
                                // a closed socket cannot be reused, so each port gets its own
                                Socket s = new Socket();
                                try {
                                    // Binds to any local address and port before connecting.
                                    s.bind(null);
                                    // The connect result is ignored; only the ARP lookup below
                                    // decides whether the host is reported.
                                    s.connect(new InetSocketAddress(this.addr,DPORTS[i]), getRate());
                                } catch (IOException e) {
                                    
                                } catch (IllegalArgumentException e) {
                                    
                                } finally {
                                    try { s.close(); } catch (Exception e) { /* We just tried to close */  }
                                }
                            }
                            host.hardwareAddress = HardwareAddress.getHardwareAddress(this.addr);
                            if (!HardwareAddress.NOMAC.equals(host.hardwareAddress)) {
                                publish(host);
                            } else {
                                publish(null);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                publish(null);
            }
        }
    }


}
