/*
 * Looks up MAC addresses and vendor names in two line-based text sources. getHardwareAddress
 * searches the kernel's ARP table for an exact IP match. getNicVendor searches a bundled resource
 * for the MAC's first three octets. Neither method throws: both fall back to NOMAC or null when
 * nothing matches or reading fails. getNicVendor treats NOMAC as unknown, so the result of the
 * first method can be passed straight to the second.
 */
package com.jalnovik;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * MAC addresses from the kernel's ARP table, and their vendors from the IEEE OUI list.
 */
public class HardwareAddress {
    public final static String NOMAC = "00:00:00:00:00:00";
    private final static String ARP_TABLE = "/proc/net/arp";
    private final static String OUI_LIST = "/oui.txt";

    public static String getHardwareAddress(String ip) {
        try (BufferedReader reader = new BufferedReader(new FileReader(ARP_TABLE))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] fields = line.trim().split("\\s+");
                // The header row and short rows fail this test, so only a data row whose first
                // column equals the IP yields its fourth column.
                if (fields.length >= 4 && fields[0].equals(ip)) {
                    return fields[3];
                }
            }
        } catch (IOException e) {
            // no ARP table to read
        }
        return NOMAC;
    }

    public static String getNicVendor(String hardwareAddress) {
        if (hardwareAddress == null || NOMAC.equals(hardwareAddress)) {
            return null;
        }
        // The list's lines read "B8-27-EB   (hex)		Organisation".
        String prefix = hardwareAddress.substring(0, 8).toUpperCase().replace(':', '-');
        InputStream in = HardwareAddress.class.getResourceAsStream(OUI_LIST);
        if (in == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A MAC of 0a:1b:2c:3d:4e:5f becomes the prefix 0A-1B-2C, and the first line
                // starting with it and holding "(hex)" wins.
                if (line.startsWith(prefix) && line.contains("(hex)")) {
                    // Skipping the five characters of "(hex)" leaves the vendor name behind tabs,
                    // which trim removes.
                    return line.substring(line.indexOf("(hex)") + 5).trim();
                }
            }
        } catch (IOException e) {
            // list unreadable
        }
        return null;
    }
}
