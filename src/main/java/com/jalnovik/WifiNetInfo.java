/*
 * Reads this device's DHCP details once, in the constructor, and keeps dotted addresses and the
 * prefix length. It also converts between dotted strings and addresses held as unsigned values in
 * a long. The long form puts the first byte in the highest bits, which is the reverse of
 * DhcpInfo's int, so getIpFromIntSigned swaps the bytes first.
 */
package com.jalnovik;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * This device's address, its gateway and the prefix length of the Wi-Fi network, from DHCP.
 */
public class WifiNetInfo {
    public String ip;
    public String gatewayIp;
    public int cidr;

    public WifiNetInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        ip = getIpFromIntSigned(dhcpInfo.ipAddress);
        gatewayIp = getIpFromIntSigned(dhcpInfo.gateway);
        cidr = Integer.bitCount(dhcpInfo.netmask);
    }

    // DhcpInfo keeps the first byte of the address in the int's low bits.
    private static String getIpFromIntSigned(int ip) {
        return getIpFromLongUnsigned(Integer.toUnsignedLong(Integer.reverseBytes(ip)));
    }

    public static long getUnsignedLongFromIp(String ip) {
        long result = 0;
        for (String part : ip.split("\\.")) {
            result = (result << 8) | Long.parseLong(part);
        }
        return result;
    }

    public static String getIpFromLongUnsigned(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
}
