// Stand-in for the MiP Bluetooth SDK (not served): a sound for the simulated MiP to play.
package com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib;

public class e {
    public final byte a;

    public e(byte sound) {
        a = sound;
    }
}
