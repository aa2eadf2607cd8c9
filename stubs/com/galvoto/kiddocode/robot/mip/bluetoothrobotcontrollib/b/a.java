// Stand-in for the MiP Bluetooth SDK's robot (not served; no device is rebuilt): a simulated MiP
// in a one-dimensional world with a wall ahead. Driving changes its distance to the wall, the
// radar reports that distance in zones, IR goes to the other simulated robots that listen, and
// every answer reaches the controller through the callbacks below, on the main thread.
package com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.d_2;
import com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class a {
    /** Robot types: CoderMiP and TurboDave. */
    public static final int p = 1, q = 2;

    public interface a_2 {
        void a(a robot);                                   // connected
        void b(a robot);                                   // disconnected
        void a(a robot, int value);                        // clap count
        void a(a robot, byte position);                    // lying, standing, picked up...
        void b(a robot, byte gesture);
        void a(a robot, byte button, boolean pressed);
        void b(a robot, int volume);                       // 0..7
        void c(a robot, int shake);
        void c(a robot, byte radar);                       // 1 clear, 2 within 30 cm, 3 within 10 cm
        void a(a robot, boolean weightUpdate);
        void a(a robot, boolean detected, long time);
        void a(a robot, ArrayList<Byte> ir, int length);   // bit count, then four code bytes
        void a(a robot, Date date, int sequence);
        void a(a robot, int major, int minor);             // firmware version
    }

    public int C = p;

    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());
    private a_2 callback;
    private boolean connected;
    private float wallCm = 60;
    private int radarMode;
    private int radarZone;
    private boolean irReceive;
    private byte volume = 4;
    private byte sound;
    private final byte[] chest = new byte[5];
    private final d_2.a[] head = new d_2.a[4];

    a(String name) {
        this.name = name;
    }

    public String h() {
        return name;
    }

    public void a(a_2 listener) {
        callback = listener;
    }

    /** Connects; the robot then reports its version, its standing position and its volume. */
    public void a(Context context) {
        connected = true;
        post(new Runnable() { public void run() { callback.a(a.this); } });
        post(new Runnable() { public void run() { callback.a(a.this, 1, 2); } });
        post(new Runnable() { public void run() { callback.a(a.this, (byte) 2); } });
        post(new Runnable() { public void run() { callback.b(a.this, (int) volume); } });
    }

    /** Disconnects. */
    public void a() {
        connected = false;
        post(new Runnable() { public void run() { callback.b(a.this); } });
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized float distanceToWall() {
        return wallCm;
    }

    public byte lastSound() {
        return sound;
    }

    /** One drive packet: forward speed and turn, each -1..1; full speed goes 1 cm a packet. */
    public void a(float[] vector) {
        move(vector[0]);
    }

    /** Drives forward for a time in ms at a power 0..30 (30 is 30 cm a second). */
    public void a(int time, int power) {
        move(power * time / 1000f);
    }

    public void b(int time, int power) {
        move(-power * time / 1000f);
    }

    /** Turns left or right on the spot; the distance to the wall stays. */
    public void c(int power, int time) {
    }

    public void d(int power, int time) {
    }

    /** Drives a distance in cm; negative goes back. */
    public void a(int cm) {
        move(cm);
    }

    /** Raw commands: stop, or the IR-receive switch. */
    public void a(byte[] command) {
        if (command[0] == d_2.IR_RECEIVE)
            irReceive = command[1] != 0;
    }

    /** Falls over: 0 onto its back, otherwise onto its face. */
    public void c(final byte style) {
        post(new Runnable() { public void run() { callback.a(a.this, (byte) (style == 0 ? 0 : 1)); } });
    }

    public void a(e s) {
        sound = s.a;
    }

    public void a(final byte level) {
        volume = level;
        post(new Runnable() { public void run() { callback.b(a.this, (int) level); } });
    }

    /** 4 radar, 2 gesture, 0 off; the radar reports its zone at once and on each change. */
    public void b(byte mode) {
        radarMode = mode;
        radarZone = 0;
        reportRadar();
    }

    /** Sends an IR code; each other connected MiP that listens receives it. */
    public void a(byte bits, byte b0, byte b1, byte b2, byte b3, byte repeat) {
        final ArrayList<Byte> code = new ArrayList<>(Arrays.asList(bits, b0, b1, b2, b3));
        for (final a other : b.a().f()) {
            if (other != this && other.connected && other.irReceive)
                post(new Runnable() { public void run() { other.callback.a(other, new ArrayList<>(code), code.size()); } });
        }
    }

    public void a(byte r, byte g, byte bl, byte fade) {
        a(r, g, bl, fade, (byte) 0);
    }

    public void a(byte r, byte g, byte bl, byte on, byte off) {
        chest[0] = r; chest[1] = g; chest[2] = bl; chest[3] = on; chest[4] = off;
    }

    public void a(d_2.a l1, d_2.a l2, d_2.a l3, d_2.a l4) {
        head[0] = l1; head[1] = l2; head[2] = l3; head[3] = l4;
    }

    private void move(float cm) {
        synchronized (this) {
            wallCm = Math.max(0, wallCm - cm);
        }
        reportRadar();
    }

    private void reportRadar() {
        final int zone;
        synchronized (this) {
            zone = wallCm <= 10 ? 3 : wallCm <= 30 ? 2 : 1;
            if (radarMode != 4 || zone == radarZone || !connected)
                return;
            radarZone = zone;
        }
        post(new Runnable() { public void run() { callback.c(a.this, (byte) zone); } });
    }

    private void post(final Runnable r) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    r.run();
            }
        });
    }
}
