// Stand-in for the kit's missing AegisSensorEvent (not served): a sensor reading the native engine
// reads; pCallback and pUserData are the native handles it is delivered to.
package hk.com.belnozo.TDPKit;

public class AegisSensorEvent {
    public float x;
    public float y;
    public float z;
    public String orientation;
    public long pCallback;
    public long pUserData;
}
