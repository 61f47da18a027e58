/*
 * Mutable record of one found host, filled field by field; deviceType starts at 1, a computer.
 */
package com.jalnovik;

/**
 * A host found by a scan. deviceType: 0 the router, 1 a computer, 2 this device.
 */
public class HostBean {
    public String ipAddress;
    public String hostname;
    public String hardwareAddress;
    public String nicVendor;
    public int deviceType = 1;
    public int responseTime;
}
