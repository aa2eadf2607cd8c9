// Stand-in for the MiP Bluetooth SDK (not served): command and sound codes of the simulated MiP,
// and its head LED modes.
package com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib;

public class d_2 {
    public enum a {
        kMipHeadLed_Off,
        kMipHeadLed_On,
        kMipHeadLed_BlinkSlow,
        kMipHeadLed_BlinkFast
    }

    /**
     * The controller writes d_2.a both as the IR-receive command and as the head LED type; a
     * field of the enum's type lets both compile. f.a(d_2.a, value) turns it into IR_RECEIVE.
     */
    public static final a a = null;

    public static final byte IR_RECEIVE = 0x10;
    /** Stop moving. */
    public static final byte y = 0x77;

    // Sound codes of the CoderMiP sound table
    public static final byte bl = 1, bp = 2, bv = 3, bw = 4, bY = 5, ce = 6, cf = 7, ch = 8,
            cu = 9, cz = 10, cH = 11, cL = 12, cN = 13, cO = 14, cP = 15, cR = 16;
}
