// Stand-in for the kit's missing CUserLocationTrackingSetting (not served): the location tracking
// settings CSysetmCDMPref reads ("Yes", "YesIfActive" or "No"; "Standard" or "PowerSaving"; the
// distance filter in metres).
package hk.com.belnozo.TDPKit.map;

public class CUserLocationTrackingSetting {
    public String Enable;
    public String Mode;
    public float fDistanceFilter;
}
