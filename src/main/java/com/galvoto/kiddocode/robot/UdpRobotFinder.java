/*
 * Finds robots that announce themselves by UDP datagrams on RobotSettings.announcePort. start
 * launches a ListenerThread that binds the port, retrying every 500 ms, then treats each
 * datagram's UTF-8 payload as a robot name and its sender as the address. addRobot records the
 * pair and notifies listeners with all known names. stop interrupts the thread and closes its
 * socket, and createRobot builds a JRobotDevice from a recorded address.
 */
package com.galvoto.kiddocode.robot;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UdpRobotFinder extends RobotFinder {
    /**
     * Synchronized because the listener thread writes it while other threads call start or
     * createRobot.
     */
    private Map<String, InetAddress> addresses = Collections.synchronizedMap(new HashMap<String, InetAddress>());
    private ListenerThread listener;

    UdpRobotFinder(Context context, RobotFinderListener listener) {
        super("JRobot", context, listener);
    }

    @Override
    public RobotController createRobot(String name) {
        JRobotDevice robot = null;
        InetAddress address = addresses.get(name);
        if (address != null) {
            robot = new JRobotDevice(name, address);
        }
        return robot;
    }

    @Override
    public void start() {
        stop();

        addresses.clear();

        listener = new ListenerThread();
        listener.start();
    }

    /**
     * The key list is copied under the map's lock so the thread sees a consistent snapshot, and
     * listeners are notified outside it.
     */
    void addRobot(String name, InetAddress address) {
        List<String> robots = new ArrayList<>();
        synchronized (addresses) {
            addresses.put(name, address);
            robots.addAll(addresses.keySet());
        }

        notifyRobotsFound(robots);
    }

    @Override
    public void stop() {
        if (listener != null) {
            listener.interrupt();
            listener = null;
        }
    }

    /**
     * A blocked receive ignores interrupts, so closing the socket is what makes receive throw and
     * the thread end.
     */
    class ListenerThread extends Thread {
        private DatagramSocket socket;

        @Override
        public void interrupt() {
            super.interrupt();

            if (socket != null) {
                socket.close();
            }
        }

        @Override
        public void run() {
            // Keep trying to create the port.
            while (socket == null && !isInterrupted()) {
                try {
                    DatagramSocket ds = new DatagramSocket(RobotSettings.announcePort);
                    socket = ds;
                } catch (IOException ex) {
                    Log.e(toString(), "Unable to create UDP socket: ", ex);
                    // Keep trying to create the port.
                    SystemClock.sleep(500);
                }
            }

            // Datagrams longer than 256 bytes are truncated, so names are cut to fit.
            byte[] buf = new byte[256];
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);

            while (!isInterrupted()) {
                try {
                    socket.receive(pkt);

                    InetAddress address = pkt.getAddress();
                    String name = new String(pkt.getData(), 0, pkt.getLength(), "UTF-8");
                    addRobot(name, address);
                } catch (IOException ex) {
                    Log.e(toString(), "Error while receiving UDP packet: ", ex);
                    break;
                }

            }

            // After stop the socket is already closed, so this only closes it when the loop ended
            // on a receive error.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }
    }
}
