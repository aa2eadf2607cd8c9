// Stand-in for the smart-config Wi-Fi provisioning library (ESP-Touch style; not served): a
// provisioning run, as WifiConfigDialog drives it. SmartConfigTask is the one kind there is.
package com.provision.wifi.task;

import java.util.List;

public interface ConfigTask {
    void setResultListener(ResultListener listener);

    /**
     * Sends the network's name and password until the expected number of robots answered (all that
     * answer within the time when it is 0 or less) or until interrupt; returns those that answered.
     */
    List<ConfigResult> runForResults(int expected);

    void interrupt();
}
