// Stand-in for the smart-config Wi-Fi provisioning library (not served): text to the bytes sent.
package com.provision.wifi.task.util;

import java.nio.charset.StandardCharsets;

public class ByteConverter {
    public static byte[] fromString(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
