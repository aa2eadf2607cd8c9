// Stand-in for the kit's missing CReportServerSetting (not served): one location report server as
// CSysetmCDMPref reads it; the engine sends a report to each enabled one (see AegisEngine).
package hk.com.belnozo.TDPKit.map;

public class CReportServerSetting {
    public String Event;
    public boolean Enable;
    public String Url;
    public String HttpMethod;
    public String PostData;
}
