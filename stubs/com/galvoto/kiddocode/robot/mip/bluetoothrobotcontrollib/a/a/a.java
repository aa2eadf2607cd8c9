// Stand-in for the MiP Bluetooth SDK (not served): sound codes of the TurboDave sound table.
package com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.a.a;

public class a {
    public static final byte o = 41, r = 42, Z = 43, aa = 44, aF = 45, ba = 46, by = 47, bz = 48;
}
