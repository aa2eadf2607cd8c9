// Stand-in for the smart-config Wi-Fi provisioning library (not served): a robot that took the
// network's name and password and answered.
package com.provision.wifi.task;

public class ConfigResult {
    private final String deviceId;

    public ConfigResult(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
