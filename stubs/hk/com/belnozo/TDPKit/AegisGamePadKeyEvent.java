// Stand-in for the kit's missing AegisGamePadKeyEvent (not served): a gamepad key event the native
// engine reads.
package hk.com.belnozo.TDPKit;

public class AegisGamePadKeyEvent {
    public int type;
    public int keyCode;
    public int down;
}
