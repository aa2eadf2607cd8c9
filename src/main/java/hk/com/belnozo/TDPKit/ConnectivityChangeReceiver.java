/*
 * Watches network connectivity and posts a "networkstatus" notification through
 * TDPKitHelper.sendNotification, whose status is a network type name or "NoConnection". The
 * constructor runs the check once against the current activity, and each broadcast to onReceive
 * runs it again. m_isConnected and m_strLastNetworkStatus hold the last reported state, so after
 * the first check a notification is sent only when that state changes.
 */
package hk.com.belnozo.TDPKit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Network connectivity listener
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "TDPKit_ConnectivityChangeReceiver";

    protected boolean m_isConnected = false;
    /**
     * Null means no check has run yet; the first check that finds an active network records it and
     * reports it.
     */
    protected String m_strLastNetworkStatus;

    public ConnectivityChangeReceiver() {
        super();

        Activity currentActivity = TDPKitHelper.getActivity();
        if (currentActivity != null) {
            debugIntent(currentActivity, null, TAG);
        }
    }

    /**
     * The tag is used only in the log line written when no connectivity service is available.
     */
    private void debugIntent(Context context, Intent intent, String tag) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo newInfo = cm.getActiveNetworkInfo();
            if (newInfo != null) {
                // The active network is queried a second time, and the method returns without
                // notifying when the two answers disagree about being connected.
                ConnectivityManager cm2 = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (cm2 != null) {
                    NetworkInfo oldInfo = cm2.getActiveNetworkInfo();
                    if ((oldInfo != null && oldInfo.isConnected()) != newInfo.isConnected()) {
                        return;
                    }
                }
                Log.d("TDPKit_ConnectLog", "Available1: " + newInfo.isAvailable());

                boolean bSendNotification = true;
                if (m_strLastNetworkStatus != null) {
                    // Once a state is recorded, a network that is still connecting is never
                    // reported.
                    if (newInfo.getState() == NetworkInfo.State.CONNECTING) bSendNotification = false;
                    else {
                        // A change in connectedness is always reported when going up. Going down
                        // is reported only if the lost network's type matches the last name: with
                        // "WIFI" recorded, a disconnected WIFI reports "NoConnection", while a
                        // disconnected MOBILE is dropped and leaves the state unchanged.
                        if (m_isConnected != newInfo.isConnected()) {
                            if ((newInfo.isConnected() == false && m_strLastNetworkStatus.equals(newInfo.getTypeName()))
                                    || newInfo.isConnected() == true)
                            {
                                m_isConnected = newInfo.isConnected();
                                m_strLastNetworkStatus = m_isConnected ? newInfo.getTypeName() : "NoConnection";
                            } else {
                                bSendNotification = false;
                            }
                        } else {
                            // With connectedness unchanged, a report is sent only while connected
                            // and the type name differs, such as "WIFI" to "MOBILE".
                            if (m_isConnected == true && !m_strLastNetworkStatus.equals(newInfo.getTypeName())) {
                                m_strLastNetworkStatus = newInfo.getTypeName();
                            } else {
                                bSendNotification = false;
                            }
                        }
                    }
                } else {
                    m_isConnected = newInfo.isConnected();
                    m_strLastNetworkStatus = m_isConnected ? newInfo.getTypeName() : "NoConnection";
                }

                if (!bSendNotification) return;
            } else {
                // With no active network, "NoConnection" is reported once, and later checks
                // without a network return before sending.
                if (m_strLastNetworkStatus != null && m_strLastNetworkStatus == "NoConnection") return;
                m_strLastNetworkStatus = "NoConnection";

                Log.d("TDPKit_ConnectLog", "Available2: " + "NoConnection");
            }

            // The message carries the last status whichever branch set it.
            Map<String, String> v = new HashMap<String, String>();
            v.put("type", "networkstatus");
            v.put("status", m_strLastNetworkStatus);

            TDPKitHelper.sendNotification(v);
        } else {
            Log.d(tag, "ConnectivityChangeReceiver connectivity changed #1_3");
            AegisLog.d("TDPKit_ConnectLog", "connectivity changed #1_3");
        }
    }

    /**
     * The decision uses the current active network, not the contents of the received intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        debugIntent(context, intent, TAG);
    }
}
