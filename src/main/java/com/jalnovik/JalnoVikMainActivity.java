/*
 * Shows whether Wi-Fi is off, on, or on and connected, as an icon and coloured text, and opens the
 * scan screen only when it is connected. A broadcast receiver is registered in onResume and
 * removed in onPause. Each Wi-Fi or connectivity broadcast it gets runs checkWifiState, which
 * updates the two flags, and then doLayout, which redraws from them. Both flags start false, so
 * the screen shows the off state until a Wi-Fi state broadcast reports Wi-Fi enabled.
 */
package com.jalnovik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class JalnoVikMainActivity extends Activity {
    /**
     * Changed only by WIFI_STATE_CHANGED broadcasts; the other actions reuse the last value.
     */
    private boolean wifiEnabled;
    /**
     * True only when Wi-Fi is enabled and the active network is a connected Wi-Fi network;
     * recomputed on every broadcast.
     */
    private boolean wifiConnected;
    private ConnectivityManager connMgr;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jalnovik_main);
        connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiConnected = false; wifiEnabled = false;
        // Draws the off state before any broadcast arrives.
        doLayout();
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Wi-Fi state changes are sent as a sticky broadcast, so registering here delivers the
        // current state at once and refreshes the screen on every resume.
        IntentFilter filter=new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(receiver, filter);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(receiver);
    }
    
    
    /**
     * Gated on wifiConnected, so the scan screen opens only while a connected Wi-Fi network is
     * known.
     */
    public void onWifiSplashTap(View view) {
        if (!wifiConnected) {
            Toast.makeText(this, getString(R.string.wifi_not_ready_for_scan), Toast.LENGTH_SHORT).show();
        } else {
            Intent scanIntent = new Intent(this, JalnoVikScanActivity.class);
            startActivity(scanIntent);
        }
    }
    
    
    private BroadcastReceiver receiver=new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            final String action = intent.getAction();
            // Every action in the filter triggers a full recheck and redraw; only checkWifiState
            // looks at which action it was.
            if (action != null) {
                checkWifiState(intent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doLayout();
                    }
                });
            }
        }
    };
    
    
    private void checkWifiState(Intent intent) {
        
        // Only this action carries EXTRA_WIFI_STATE. A missing extra gives -1, which counts as
        // disabled, as do the enabling and disabling states.
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            int extraWifiState = intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE,
                    -1);

            wifiEnabled = extraWifiState == WifiManager.WIFI_STATE_ENABLED;
        } 
        
        // Reset first, so a disabled radio or a non-Wi-Fi active network leaves the flag false.
        wifiConnected = false;
        if (wifiEnabled) {
            NetworkInfo ni = connMgr.getActiveNetworkInfo();
            
            // The active network info may be null.
            if (ni != null && 
                    ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED &&
                    (ni.getType() == ConnectivityManager.TYPE_WIFI)) {
                wifiConnected = true;
            }  
        }
    }
    
    
    private void doLayout() {
        ImageView imageView = findViewById(R.id.jalnoVikSplashImageView);
        TextView textView = findViewById(R.id.jalnoVikSplashTextView);
        
        // Three states: enabled and connected (green), enabled but not connected (orange), and
        // disabled (red).
        if (wifiEnabled) {
            if (wifiConnected) {
                imageView.setImageResource(R.drawable.wifi_icon_on_connected);
                textView.setText(R.string.wifi_status_on_connected);
                textView.setTextColor(Color.parseColor("#00C700"));
            } else {
                imageView.setImageResource(R.drawable.wifi_icon_on);
                textView.setText(R.string.wifi_status_on);
                textView.setTextColor(Color.parseColor("#FF6600"));
            }
        } else {
            imageView.setImageResource(R.drawable.wifi_icon_off);
            textView.setText(R.string.wifi_status_off);
            textView.setTextColor(Color.parseColor("#CC0000"));
        }
    }
}
