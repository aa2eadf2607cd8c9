// Stand-in for the smart-config Wi-Fi provisioning library (ESP-Touch style; not served). The real
// one encodes the credentials in broadcast packet lengths for robots not yet on any network; here
// the robots are the stand-in robots on this machine: each run sends one datagram (name, password
// and BSSID, each with its length first) to the loopback UDP ports of the system property
// kiddocode.smartconfig.ports (comma separated, default 7001) every half second, and takes the
// answers, each a robot's device id, until interrupted, enough robots answered or 60 s passed.
package com.provision.wifi.task;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SmartConfigTask implements ConfigTask {
    private static final long TIMEOUT_MS = 60000;

    private final byte[] message;
    private ResultListener listener;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    public SmartConfigTask(byte[] ssid, byte[] bssid, byte[] password, Context context) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : new byte[][] {ssid, password, bssid}) {
            out.write(part.length);
            out.write(part, 0, part.length);
        }
        message = out.toByteArray();
    }

    @Override
    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public List<ConfigResult> runForResults(int expected) {
        List<ConfigResult> results = new ArrayList<>();
        List<String> answered = new ArrayList<>();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        long end = System.currentTimeMillis() + TIMEOUT_MS, nextSend = 0;
        try (DatagramSocket s = new DatagramSocket(0, loopback)) {
            socket = s;
            s.setSoTimeout(100);
            byte[] buffer = new byte[256];
            while (!interrupted && System.currentTimeMillis() < end && (expected <= 0 || results.size() < expected)) {
                if (System.currentTimeMillis() >= nextSend) {
                    for (String port : System.getProperty("kiddocode.smartconfig.ports", "7001").split(","))
                        s.send(new DatagramPacket(message, message.length, loopback, Integer.parseInt(port.trim())));
                    nextSend = System.currentTimeMillis() + 500;
                }
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(answer);
                } catch (SocketTimeoutException quiet) {
                    continue;
                }
                String id = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                if (!answered.contains(id)) {
                    answered.add(id);
                    ConfigResult result = new ConfigResult(id);
                    results.add(result);
                    if (listener != null)
                        listener.onResultAdded(result);
                }
            }
        } catch (IOException e) {
            // interrupted: the socket was closed
        }
        return results;
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket s = socket;
        if (s != null)
            s.close();
    }
}
