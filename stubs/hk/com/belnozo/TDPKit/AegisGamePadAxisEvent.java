// Stand-in for the kit's missing AegisGamePadAxisEvent (not served): a gamepad stick event the
// native engine reads.
package hk.com.belnozo.TDPKit;

public class AegisGamePadAxisEvent {
    public int type;
    public float x;
    public float y;
}
