/*
 * Reads the user location tracking configuration and up to five report server entries from a
 * private SharedPreferences file, and returns them as CUserLocationTrackingSetting and
 * CReportServerSetting objects. Each getter reads one key through getString, which returns null
 * for an absent key, and replaces missing or unrecognized values with fixed defaults, so callers
 * get fully filled objects. Report server keys are built by formatting the entry index into a key
 * template. The class only reads the preferences and never writes them.
 */
package hk.com.belnozo.TDPKit.map;

import android.content.Context;
import android.content.SharedPreferences;

import hk.com.belnozo.TDPKit.AegisLog;

public class CSysetmCDMPref {
    private SharedPreferences sharePref;
    private static final String configFileName = "SystemCDMPref";
    private static final String TAG = "TDPKit_CSysetmCDMPref";

    private static final String keyEnable = "_Root_UserLocationTracking_Enable";
    private static final String keyMode = "_Root_UserLocationTracking_Mode";
    private static final String keyDistanceFilter = "_Root_UserLocationTracking_DistanceFilter";
    private static final String keyReportServerXEvent = "_Root_UserLocationTracking_ReportServer%s_Event";
    private static final String keyReportServerXEnable = "_Root_UserLocationTracking_ReportServer%s_Enable";
    private static final String keyReportServerXUrl = "_Root_UserLocationTracking_ReportServer%s_Url";
    private static final String keyReportServerXHttpMethod = "_Root_UserLocationTracking_ReportServer%s_HttpMethod";
    private static final String keyReportServerXPostData = "_Root_UserLocationTracking_ReportServer%s_PostData";

    /**
     * Report server entries are numbered 1 through this value; getReportServerSetting returns null
     * for any index outside that range.
     */
    public static final int nMaxReportServerSetting = 5;

    public CSysetmCDMPref(Context context) {
        sharePref = context.getSharedPreferences(configFileName, context.MODE_PRIVATE);
    }

    /**
     * Logs the tracking setting and each report server entry; the loop stays within
     * 1..nMaxReportServerSetting, so every lookup returns an object.
     */
    private void dump() {
        int i = 0;
        CReportServerSetting reportLocationSetting = null;
        CUserLocationTrackingSetting locSetting = getUserLocationTrackingSetting();
        AegisLog.d(TAG, "CUserLocationTrackingSetting.Enable=" + locSetting.Enable);
        AegisLog.d(TAG, "CUserLocationTrackingSetting.Mode=" + locSetting.Mode);
        AegisLog.d(TAG, "CUserLocationTrackingSetting.DistanceFilter=" + locSetting.fDistanceFilter);

        for (i = 1; i <= nMaxReportServerSetting; i++) {
            reportLocationSetting = getReportServerSetting(i);

            if (reportLocationSetting != null) {
                AegisLog.d(TAG, "CReportServerSetting(" + i + ") : Event : " + reportLocationSetting.Event);
                AegisLog.d(TAG, "CReportServerSetting(" + i + ") : Enable : " + (reportLocationSetting.Enable ? "true":"false"));
                AegisLog.d(TAG, "CReportServerSetting(" + i + ") : Url : " + reportLocationSetting.Url);
                AegisLog.d(TAG, "CReportServerSetting(" + i + ") : HttpMethod : " + reportLocationSetting.HttpMethod);
                AegisLog.d(TAG, "CReportServerSetting(" + i + ") : PostData : " + reportLocationSetting.PostData);
            }
        }
    }

    /**
     * Tells an absent key (null) apart from a stored value, so defaults apply only when nothing
     * was saved; a stored empty string is returned unchanged.
     */
    private String getString(String key){
        if( sharePref == null ){
            return null;
        }

        if( sharePref.contains(key) ){
            return sharePref.getString(key, "");
        }

        return null;
    }

    private String getEnable(){
        String enable = getString(keyEnable);

        // Any value other than exactly "Yes" or "YesIfActive", including an absent key, becomes
        // "No"; CLocationManager acts only on "YesIfActive".
        if (enable == null || ( !enable.equals("Yes") && !enable.equals("YesIfActive") ) ){
            enable = "No";
        }

        return enable;
    }

    private String getMode(){
        String mode = getString(keyMode);

        if (mode == null || ( !mode.equals("Standard") && !mode.equals("PowerSaving") ) ){
            mode = "PowerSaving";
        }

        return mode;
    }

    /**
     * Defaults to 100 when the key is absent or the stored value is zero or negative, so "-5"
     * gives 100 and "250" gives 250. A stored string that is not a number makes Float.valueOf
     * throw NumberFormatException, which this method does not catch.
     */
    private float getDistanceFilter(){
        float distanceFilter = 100.0f;
        String strDistanceFilter = getString(keyDistanceFilter);

        if (strDistanceFilter != null){
            distanceFilter = Float.valueOf(strDistanceFilter);

            if (distanceFilter <= 0.0f){
                distanceFilter = 100.0f;
            }
        }

        return distanceFilter;
    }

    private String getReportServerXEvent(int x){
        // The index fills the %s slot, so index 3 reads
        // "_Root_UserLocationTracking_ReportServer3_Event"; an absent key defaults to
        // "EnabledByUser".
        String format = String.format(keyReportServerXEvent, x);
        String event = getString(format);

        if(event == null){
            event = "EnabledByUser";
        }

        return event;
    }

    private boolean getReportServerXEnable(int x) {
        String format = String.format(keyReportServerXEnable, x);
        String enable = getString(format);
        // Only the exact text "Yes" enables an entry; an absent key or any other value means
        // disabled.
        return (enable != null && enable.equals("Yes"));
    }

    private String getReportServerXUrl(int x){
        String format = String.format(keyReportServerXUrl, x);
        String url = getString(format);

        if( url == null) {
            url = "";
        }

        return url;
    }

    private String getReportServerXHttpMethod(int x){
        String format = String.format(keyReportServerXHttpMethod, x);
        String httpMethod = getString(format);

        // An absent or unrecognized method falls back to "Get"; the two accepted spellings are the
        // same ones CReportServer.sendReport recognizes.
        if (httpMethod == null || ( !httpMethod.equals("Get") && !httpMethod.equals("Post") ) ){
            httpMethod = "Get";
        }

        return httpMethod;
    }

    private String getReportServerXPostData(int x){
        String format = String.format(keyReportServerXPostData, x);
        String postData = getString(format);

        if(postData == null) {
            postData = "";
        }

        return postData;
    }

    public CUserLocationTrackingSetting getUserLocationTrackingSetting() {
        CUserLocationTrackingSetting locSetting = new CUserLocationTrackingSetting();
        locSetting.Enable = getEnable();
        locSetting.Mode = getMode();
        locSetting.fDistanceFilter = getDistanceFilter();
        return locSetting;
    }

    /**
     * Builds a new object on each call from the current preference values, with empty strings for
     * a missing URL or post data.
     */
    public CReportServerSetting getReportServerSetting(int index) {
        CReportServerSetting reportSetting = null;

        if ( ( index <= 0 ) || ( index > nMaxReportServerSetting ) ) {
            return reportSetting;
        }

        reportSetting = new CReportServerSetting();
        reportSetting.Event = getReportServerXEvent(index);
        reportSetting.Enable = getReportServerXEnable(index);
        reportSetting.Url = getReportServerXUrl(index);
        reportSetting.HttpMethod = getReportServerXHttpMethod(index);
        reportSetting.PostData = getReportServerXPostData(index);

        return reportSetting;
    }
}
