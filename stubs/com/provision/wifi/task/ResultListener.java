// Stand-in for the smart-config Wi-Fi provisioning library (not served): told of each robot that
// answers a provisioning run, as it answers.
package com.provision.wifi.task;

public interface ResultListener {
    void onResultAdded(ConfigResult result);
}
