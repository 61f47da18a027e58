/*
 * Holds a probe timeout in milliseconds. adaptRate retunes it by timing one reachability check of
 * the indicator host, and an error or no answer keeps the old rate.
 */
package com.jalnovik;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Timeout for the probes, taken from how fast the first host that answered (the indicator)
 * answers again.
 */
public class RateControl {
    public String indicator = null;
    public int rate = 500; /** milliseconds */

    public void adaptRate() {
        long begin = System.nanoTime();
        try {
            // The old rate also bounds this check. An answer after 3.4 ms yields 2 * 3,400,000 ns
            // / 1,000,000 = 6.
            if (InetAddress.getByName(indicator).isReachable(rate)) {
                // Twice the measured answer time, at least 1 ms.
                rate = (int) Math.max(1, 2 * (System.nanoTime() - begin) / 1000000);
            }
        } catch (IOException e) {
            // keep the previous rate
        }
    }
}
