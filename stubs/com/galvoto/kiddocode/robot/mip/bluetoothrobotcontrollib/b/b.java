// Stand-in for the MiP Bluetooth SDK's robot finder (not served): scans for the simulated MiPs in
// range, named by the system property "kiddocode.mip.robots" (comma separated, default "MiP"),
// and broadcasts what it finds with the SDK's intent actions.
package com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.b;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class b {
    static final String FOUND = "com.wowwee.bluetoothrobotcontrollib.MipRobotFinder_MipFound";
    static final String CLEARED = "com.wowwee.bluetoothrobotcontrollib.MipRobotFinder_MipListCleared";
    static final String ERROR = "com.wowwee.bluetoothrobotcontrollib.MipRobotFinder_BluetoothError";

    private static b instance;

    private final List<a> inRange = new ArrayList<>();
    private final List<a> found = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private Context context;
    private boolean scanning;

    private b() {
        for (String name : System.getProperty("kiddocode.mip.robots", "MiP").split(","))
            inRange.add(new a(name.trim()));
    }

    public static synchronized b a() {
        if (instance == null)
            instance = new b();
        return instance;
    }

    public static IntentFilter b() {
        IntentFilter filter = new IntentFilter(FOUND);
        filter.addAction(CLEARED);
        filter.addAction(ERROR);
        return filter;
    }

    public void a(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public void a(Context context) {
        this.context = context;
    }

    public synchronized List<a> f() {
        return new ArrayList<>(found);
    }

    /** Starts a scan; each robot in range is found a moment later. */
    public void c() {
        if (adapter == null || !adapter.isEnabled()) {
            context.sendBroadcast(new Intent(ERROR));
            return;
        }
        scanning = true;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!scanning)
                    return;
                synchronized (b.this) {
                    for (a robot : inRange)
                        if (!found.contains(robot))
                            found.add(robot);
                }
                context.sendBroadcast(new Intent(FOUND));
            }
        }, 100);
    }

    /** Stops scanning. */
    public void d() {
        scanning = false;
    }

    /** Forgets what was found. */
    public void e() {
        synchronized (this) {
            found.clear();
        }
        context.sendBroadcast(new Intent(CLEARED));
    }
}
