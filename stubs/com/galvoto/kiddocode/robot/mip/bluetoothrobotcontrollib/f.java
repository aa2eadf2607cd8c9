// Stand-in for the MiP Bluetooth SDK (not served): builds the raw commands the simulated MiP takes.
package com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib;

public class f {
    public static byte[] a(byte command) {
        return new byte[] {command};
    }

    /** The IR-receive switch: its first argument only names the command (see d_2.a). */
    public static byte[] a(d_2.a command, byte value) {
        return new byte[] {d_2.IR_RECEIVE, value};
    }
}
