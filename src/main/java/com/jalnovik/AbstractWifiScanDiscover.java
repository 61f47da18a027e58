/*
 * Runs a scan over a range of addresses in the background and reports what it finds to a listener.
 * A subclass must call setNetwork before execute and then publish each host through AsyncTask's
 * progress path. The callbacks here run on the UI thread and pass the host, a progress value, and
 * the final finish or cancel on to the listener. The listener is held only weakly, so once it has
 * been collected nothing more is reported.
 */
package com.jalnovik;

import java.lang.ref.WeakReference;

import android.os.AsyncTask;

/**
 * A scan over an address range; hands each host found, the progress and the end of the scan to
 * the listener while it is still there.
 */
public abstract class AbstractWifiScanDiscover extends AsyncTask<Void, HostBean, Void> {
    // Activity's progress scale.
    private final static int PROGRESS_MAX = 10000;

    protected WeakReference<SpyDiscoverListener> mDiscover;
    protected long ip;
    protected long start;
    protected long end;
    protected long size;
    /**
     * Addresses processed so far; progress is this count divided by size.
     */
    protected int hosts_done = 0;

    public AbstractWifiScanDiscover(SpyDiscoverListener spyDiscoverListener) {
        mDiscover = new WeakReference<SpyDiscoverListener>(spyDiscoverListener);
    }

    public void setNetwork(long ip, long start, long end) {
        this.ip = ip;
        this.start = start;
        this.end = end;
        // Both ends count, so a start of 1 and an end of 254 give a size of 254.
        this.size = end - start + 1;
    }

    @Override
    protected void onProgressUpdate(HostBean... hosts) {
        SpyDiscoverListener discover = mDiscover.get();
        if (discover != null) {
            if (hosts[0] != null) {
                discover.addHost(hosts[0]);
            }
            // A null host still moves the progress. With 127 of 254 addresses done, the value is
            // 127 * 10000 / 254 = 5000.
            discover.setProgress((int) (hosts_done * PROGRESS_MAX / size));
        }
    }

    @Override
    protected void onPostExecute(Void unused) {
        SpyDiscoverListener discover = mDiscover.get();
        if (discover != null) {
            discover.onFinish();
        }
    }

    @Override
    protected void onCancelled() {
        SpyDiscoverListener discover = mDiscover.get();
        if (discover != null) {
            discover.onCancel();
        }
    }
}
