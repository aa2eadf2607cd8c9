// Stand-in for the kit's missing AegisBackEvent (not served): the Back event the native engine reads.
package hk.com.belnozo.TDPKit;

public class AegisBackEvent {
    public int type;
    public String eventName;
}
