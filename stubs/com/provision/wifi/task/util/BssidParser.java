// Stand-in for the smart-config Wi-Fi provisioning library (not served): an access point's BSSID
// "aa:bb:cc:dd:ee:ff" as its six bytes; no BSSID known gives none.
package com.provision.wifi.task.util;

public class BssidParser {
    public static byte[] toBytes(String bssid) {
        if (bssid == null)
            return new byte[0];
        String[] parts = bssid.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        return bytes;
    }
}
