/*
 * Callbacks for a host scan: progress, found hosts, finishing, cancelling.
 */
package com.jalnovik;

public interface SpyDiscoverListener {
    public void setProgress(int progress);
    public void addHost(HostBean host_bean);
    public void onFinish();
	public void onCancel();
}
