// Stand-in for the kit's missing AegisEvent (not served): the touch event whose public fields the
// native engine reads.
package hk.com.belnozo.TDPKit;

public class AegisEvent {
    public int type;
    public int gestureType;
    public int touchPtX;
    public int touchPtY;
    public int touchId;
    public int touchStatus;
    public long timestamp;
}
