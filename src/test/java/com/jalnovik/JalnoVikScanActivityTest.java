package com.jalnovik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JalnoVikScanActivityTest {
    private JalnoVikScanActivity activity;

    @Before
    public void open() {
        // The fake DHCP details must be in place before setup, because onCreate reads the network.
        WifiScanDiscoverByPingTest.loopbackNetwork();
        activity = Robolectric.buildActivity(JalnoVikScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private MenuItem scanItem() {
        // The single scan item, read through the shadow's options menu so its current title can be
        // checked.
        return shadowOf(activity).getOptionsMenu().getItem(0);
    }

    /** Lets the scan's results reach the screen until its state reads the given string. */
    private void awaitState(int state) throws InterruptedException {
        String expected = activity.getString(state);
        // At most 600 rounds of 50 ms, about 30 seconds, before the final assertion fails with the
        // text last shown.
        for (int i = 0; i < 600 && !expected.equals(text(activity.getWindow().getDecorView(), R.id.jalnoVikScanTextView)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, text(activity.getWindow().getDecorView(), R.id.jalnoVikScanTextView));
    }

    @Test
    public void showsNetworkBeforeScan() {
        View screen = activity.getWindow().getDecorView();
        assertEquals("127.0.0.1/30  gateway 127.0.0.2", text(screen, R.id.jalnoVikInfoTextView));
        assertEquals(activity.getString(R.string.scan_no_started), text(screen, R.id.jalnoVikScanTextView));
    }

    @Test
    public void scanListsThisDeviceAndRouter() throws Exception {
        // Invoked directly, as a tap on the item would be.
        activity.onOptionsItemSelected(scanItem());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.scan_menuitem_stop), scanItem().getTitle().toString());
        awaitState(R.string.spy_scan_finished);
        assertEquals(activity.getString(R.string.scan_menuitem_start), scanItem().getTitle().toString());

        ListView list = activity.findViewById(R.id.jalnoVikScanOutput);
        // Exactly two rows, in the order the scan reported them: this device first, then the
        // router.
        assertEquals(2, list.getAdapter().getCount());
        View own = list.getAdapter().getView(0, null, list);
        View router = list.getAdapter().getView(1, null, list);
        assertEquals("127.0.0.1 " + activity.getString(R.string.scan_myself), text(own, R.id.list).split("\n")[0]);
        assertEquals("127.0.0.2 " + activity.getString(R.string.scan_router), text(router, R.id.list).split("\n")[0]);
        // No vendor is known for the router here, so its row falls back to the unknown text.
        assertEquals(activity.getString(R.string.info_unknown), text(router, R.id.vendor));
    }

    @Test
    public void stopCancelsScan() throws Exception {
        activity.onOptionsItemSelected(scanItem());
        // The second call comes while scan is still set, so it cancels instead of starting another
        // scan.
        activity.onOptionsItemSelected(scanItem());
        awaitState(R.string.spy_scan_canceled);
        assertEquals(activity.getString(R.string.scan_menuitem_start), scanItem().getTitle().toString());
    }
}
