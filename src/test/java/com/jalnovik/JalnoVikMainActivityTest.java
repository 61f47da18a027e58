/*
 * Robolectric tests of the start screen, opened through the package's launch intent so the
 * launcher entry is checked too. wifiState fakes a Wi-Fi state change. connectWifi first installs
 * a connected Wi-Fi network and then sends a connectivity change. Both helpers run the main looper
 * so the screen has reacted before anything is asserted. assertStatus checks the icon, status text
 * and text colour together.
 */
package com.jalnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The start screen, launched as the launcher starts it: the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class JalnoVikMainActivityTest {
    private JalnoVikMainActivity activity;

    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.jalnovik");
        // Fails at once if the launcher entry names another activity.
        assertEquals(JalnoVikMainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, as a real launch would.
        activity = Robolectric.buildActivity(JalnoVikMainActivity.class, launcher).setup().get();
    }

    private void wifiState(int state) {
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        // Broadcasts are handled on the main looper here; without idle() the screen would not have
        // reacted yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectWifi() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before the broadcast, so anything reading it in response sees
        // a connected Wi-Fi network.
        shadowOf(connMgr).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStatus(int drawable, int text, String colour) {
        ImageView image = activity.findViewById(R.id.jalnoVikSplashImageView);
        TextView status = activity.findViewById(R.id.jalnoVikSplashTextView);
        // The drawable is compared by the resource it was created from, not by its pixels.
        assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(text), status.getText().toString());
        assertEquals(Color.parseColor(colour), status.getCurrentTextColor());
    }

    @Test
    public void wifiStatusFollowsBroadcasts() {
        // The screen starts in the off state with no broadcast sent. The sequence ends with a
        // disable after connecting, so off must replace the connected state.
        assertStatus(R.drawable.wifi_icon_off, R.string.wifi_status_off, "#CC0000");
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertStatus(R.drawable.wifi_icon_on, R.string.wifi_status_on, "#FF6600");
        connectWifi();
        assertStatus(R.drawable.wifi_icon_on_connected, R.string.wifi_status_on_connected, "#00C700");
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertStatus(R.drawable.wifi_icon_off, R.string.wifi_status_off, "#CC0000");
    }

    @Test
    public void tapOpensScanOnlyWhenConnected() {
        activity.findViewById(R.id.jalnoVikSplashImageView).performClick();
        assertEquals(activity.getString(R.string.wifi_not_ready_for_scan), ShadowToast.getTextOfLatestToast());
        // The tap is refused with a toast only, and no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        wifiState(WifiManager.WIFI_STATE_ENABLED);
        connectWifi();
        // This tap is on the text rather than the image, so both views must open the scan.
        activity.findViewById(R.id.jalnoVikSplashTextView).performClick();
        assertEquals(JalnoVikScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
