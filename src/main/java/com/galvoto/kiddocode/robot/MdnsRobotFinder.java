/*
 * Finds robots advertised over mDNS as "_skbot._tcp.local." using JmDNS. The constructor starts a
 * thread that creates the JmDNS instance off the calling thread and reports success through a
 * "create" message to a Handler. On success the Handler registers the service listener. Each
 * resolved service whose TXT text ends in "type=" plus this finder's inherited name is probed over
 * TCP. A reachable one comes back as an "mdns" message that the Handler records in addresses, and
 * listeners are notified. start and stop add and remove the listener, while release closes JmDNS
 * for good.
 */
package com.galvoto.kiddocode.robot;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MdnsRobotFinder extends RobotFinder {
    Context context2;
    DiscoveryThread thread;

    /**
     * JmDNS is bound to the configured RobotSettings.mdnsAddress if set, else to the Wi-Fi IP,
     * else to its default interface. A "create" message is sent whether or not creation succeeded.
     */
    class DiscoveryThread extends Thread {
        @Override
        public void run() {
            boolean result = true;

            try {
                WifiManager manager = (WifiManager) context2
                        .getSystemService(Context.WIFI_SERVICE);
                if (RobotSettings.mdnsAddress != null) {
                    jmdns = javax.jmdns.JmDNS.create(RobotSettings.mdnsAddress, "_skbot._tcp.local.");
                } else if (manager != null) {
                    jmdns = javax.jmdns.JmDNS.create(
                            getLocalAddress(manager), "_skbot._tcp.local.");
                } else {
                    jmdns = javax.jmdns.JmDNS.create();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }

            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("type", "create");
            bundle.putBoolean("result", result);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Created in the constructor without a Looper argument, so messages run on the constructing
     * thread's Looper; JmDNS callbacks hand their results across through it.
     */
    Handler handler;
    /**
     * Set by release so a JmDNS instance that finishes creating after release is closed instead of
     * used.
     */
    private boolean released = false;
    /**
     * Service name to probed IPv4 address; a plain HashMap only touched from the Handler thread
     * and from start and createRobot.
     */
    private Map<String, InetAddress> addresses = new HashMap<>();

    private NsdManager.DiscoveryListener discoveryListener = null;
    private NsdManager.ResolveListener resolveListener = null;

    private javax.jmdns.JmDNS jmdns = null;

    private javax.jmdns.ServiceListener serviceListener = null;

    /**
     * The Wi-Fi int holds the address with the first octet in the lowest byte, so 0x0101A8C0
     * becomes bytes C0 A8 01 01, that is 192.168.1.1. Returns null after logging if conversion
     * fails.
     */
    private InetAddress getLocalAddress(WifiManager wm) {
        InetAddress address = null;

        try {
            int ipAddress = wm.getConnectionInfo().getIpAddress();

            byte[] ipByteArray = new byte[] { (byte) (ipAddress & 0xff), (byte) (ipAddress >> 8 & 0xff),
                    (byte) (ipAddress >> 16 & 0xff), (byte) (ipAddress >> 24 & 0xff) };

            address = InetAddress.getByAddress(ipByteArray);

        } catch (UnknownHostException ex) {
            Log.d("ExplorerFinder", String.format("getDeviceIpAddress Error: %s", ex.getMessage()));
        }

        return address;
    }

    /**
     * Does nothing until JmDNS exists or if a listener is already registered. A start before
     * creation finishes is therefore picked up when the "create" message arrives.
     */
    private void startDiscovery() {
        if (jmdns != null) {
            if (serviceListener == null) {
                serviceListener = new javax.jmdns.ServiceListener() {
                    @Override
                    public void serviceResolved(javax.jmdns.ServiceEvent arg0) {
                        byte[] textbytes = arg0.getInfo().getTextBytes();
                        if (textbytes == null)
                            return;

                        // The whole text after "type=" must equal the name: for text "xtype=Foo"
                        // indexOf gives 1 and substring(6) is "Foo", so any trailing entries make
                        // the match fail.
                        String text = new String(textbytes);
                        int type = text.indexOf("type=");
                        if (type == -1 || !name.equals(text.substring(type + 5)))
                            return;

                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "mdns");
                        bundle.putString("name", arg0.getInfo().getName());

                        Inet4Address addr = null;

                        Inet4Address[] inets = arg0.getInfo().getInet4Addresses();
                        // Each IPv4 address is probed with a TCP connect to the control port, 500 ms
                        // timeout each; the first that accepts wins, and a service with none
                        // reachable is never reported.
                        for (Inet4Address inet : inets) {
                            Socket sock = new Socket();
                            try {
                                int timeoutMs = 500;   // 500ms
                                sock.connect(new InetSocketAddress(inet, RobotSettings.controlPort), timeoutMs);

                                addr = inet;
                                break;
                            } catch (Exception e) {
                                Log.e("ExplorerFinder", "ping failed: " + e.toString());
                            } finally {
                                try {
                                    sock.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (addr != null) {
                            bundle.putByteArray("ip", addr.getAddress());

                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                }

                        @Override
                        public void serviceRemoved(javax.jmdns.ServiceEvent arg0) {
                        }

                        @Override
                        public void serviceAdded(javax.jmdns.ServiceEvent arg0) {
                            // Asks JmDNS to resolve the new service, with the last argument as a
                            // timeout in milliseconds; the answer arrives through serviceResolved.
                            jmdns.requestServiceInfo(arg0.getType(), arg0.getName(), 1L);
                        }
                    };

                jmdns.addServiceListener("_skbot._tcp.local.", serviceListener);
            }
        }
    }

    /**
     * Returns null for a name not yet found since the last start.
     */
    @Override
    public RobotController createRobot(String serviceName) {
        ExplorerRobot robot = null;
        InetAddress address = addresses.get(serviceName);
        if (address != null) {
            robot = new ExplorerRobot(name, serviceName, address);
        }
        return robot;
    }

     MdnsRobotFinder(String serviceType, Context context, RobotFinderListener listener) {
        super(serviceType, context, listener);

        // The context is needed to get the WifiManager, which provides the device IP address
        context2 = context;
        // Initialize a handler to receive messages after the service discovery
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);

                Bundle bundle = message.getData();
                // Only this class posts to the handler, with type "create" or "mdns"; any other
                // type would fall to the address branch.
                if (bundle.getString("type").equals("create")) {
                    if (bundle.getBoolean("result")) {
                        // A release that ran before creation found jmdns null, so the finished
                        // instance is closed here instead.
                        if (released) {
                            release();
                        } else {
                            startDiscovery();
                        }
                    }
                } else {
                    try {
                        final String serviceName = bundle.getString("name");

                        InetAddress address = InetAddress.getByAddress(bundle.getByteArray("ip"));

                        addRobot(serviceName, address);
                    } catch (Exception e) {
                        Log.e("ExplorerFinder", "Error when converting ip address");
                    }
                }
            }
        };

        // Create the mDNS instance on a separate thread
        thread = new DiscoveryThread();
        thread.start();
    }

    /**
     * Removing and re-adding the listener after clearing the map makes JmDNS report services
     * again, so robots still present reappear.
     */
    @Override
    public void start() {
        stop();

        addresses.clear();

        startDiscovery();
    }

    /**
     * The same name overwrites its earlier address, and listeners receive the full current name
     * list each time.
     */
    void addRobot(String name, InetAddress address) {
        addresses.put(name, address);

        List<String> robots = new ArrayList<>();
        robots.addAll(addresses.keySet());

        notifyRobotsFound(robots);
    }

    @Override
    public void stop() {
        // Leaves JmDNS open so start can resume discovery; only release closes it.
        if (jmdns != null) {
            if (serviceListener != null) {
                jmdns.removeServiceListener("_skbot._tcp.local.", serviceListener);
                serviceListener = null;
            }
        }
    }

    /**
     * Final: after this, start cannot discover again because jmdns is null.
     */
    @Override
    public void release() {
        released = true;
        if (jmdns != null) {
            try {
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            jmdns = null;
        }
    }
}
