/*
 * Screen that shows this device's Wi-Fi address, prefix and gateway, starts or stops one ping scan
 * from a single menu item, and lists hosts as they are reported. The field scan alone says whether
 * a scan runs. It is set when the item starts a scan and cleared in onFinish or onCancel, which
 * the scan calls through the listener interface. Each change calls invalidateOptionsMenu, so
 * onPrepareOptionsMenu relabels the item. Found hosts go into an ArrayAdapter, and HostAdapter
 * draws its rows.
 */
package com.jalnovik;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Scan screen: runs WifiScanDiscoverByPing over the Wi-Fi network and lists the hosts it finds.
 */
public class JalnoVikScanActivity extends Activity implements SpyDiscoverListener {
    private WifiScanDiscoverByPing scan;
    private ArrayAdapter<HostBean> hosts;
    private TextView scanTextView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jalnovik_scan);
        WifiNetInfo wifiNetInfo = new WifiNetInfo(this);
        TextView infoTextView = findViewById(R.id.jalnoVikInfoTextView);
        infoTextView.setText(wifiNetInfo.ip + "/" + wifiNetInfo.cidr + "  gateway " + wifiNetInfo.gatewayIp);
        scanTextView = findViewById(R.id.jalnoVikScanTextView);
        scanTextView.setText(R.string.scan_no_started);
        hosts = new HostAdapter();
        ((ListView) findViewById(R.id.jalnoVikScanOutput)).setAdapter(hosts);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds exactly one item, so onPrepareOptionsMenu can rely on index 0.
        menu.add(R.string.scan_menuitem_start);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.getItem(0).setTitle(scan == null ? R.string.scan_menuitem_start : R.string.scan_menuitem_stop);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (scan == null) {
            // The list is cleared only when a scan starts, so it keeps the last scan's hosts
            // afterwards, and onFinish can test it for an empty result.
            hosts.clear();
            scanTextView.setText(R.string.spy_scan_start);
            // A fresh WifiNetInfo reads the network as it is now. An AsyncTask can execute only
            // once, so each start needs a new task.
            scan = new WifiScanDiscoverByPing(this, new WifiNetInfo(this));
            scan.execute();
        } else {
            // scan stays set until onCancel clears it, so the item keeps its stop title until the
            // task has actually ended.
            scan.cancel(true);
        }
        invalidateOptionsMenu();
        return true;
    }


    @Override
    public void addHost(HostBean host_bean) {
        hosts.add(host_bean);
    }


    @Override
    public void onFinish() {
        scan = null;
        // The state line tells an empty result apart from a finished scan that found hosts.
        scanTextView.setText(hosts.isEmpty() ? R.string.scan_empty_list : R.string.spy_scan_finished);
        invalidateOptionsMenu();
    }


    @Override
    public void onCancel() {
        scan = null;
        scanTextView.setText(R.string.spy_scan_canceled);
        invalidateOptionsMenu();
    }


    private class HostAdapter extends ArrayAdapter<HostBean> {

        HostAdapter() {
            super(JalnoVikScanActivity.this, R.layout.jalnovik_scan_listitem);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // A row passed back by the list is reused; a new one is inflated only when none is
                // given.
                row = getLayoutInflater().inflate(R.layout.jalnovik_scan_listitem, parent, false);
            }
            HostBean host = getItem(position);
            ImageView logo = row.findViewById(R.id.logo);
            String address = host.ipAddress;
            // deviceType: 0 the router, 2 this device, any other a computer.
            if (host.deviceType == 0) {
                logo.setImageResource(R.drawable.router);
                address += " " + getString(R.string.scan_router);
            } else if (host.deviceType == 2) {
                logo.setImageResource(R.drawable.cellphone);
                address += " " + getString(R.string.scan_myself);
            } else {
                logo.setImageResource(R.drawable.computer);
            }
            if (host.hostname != null) {
                address += "\n" + host.hostname;
            }
            ((TextView) row.findViewById(R.id.list)).setText(address);
            ((TextView) row.findViewById(R.id.mac)).setText(host.hardwareAddress);
            ((TextView) row.findViewById(R.id.vendor)).setText(host.nicVendor != null ? host.nicVendor : getString(R.string.info_unknown));
            return row;
        }
    }
}
