/*
 * Sends location reports to a configured server over HTTP on a background AsyncTask. sendReport
 * checks its inputs, inserts the client identity values stored by setClientInfo after their query
 * keys, replaces the %latitude and %longitude placeholders in both the URL and the body, then runs
 * a GET or POST task. Each task logs the response code, catches any exception and then calls the
 * finish listener on the main thread, so the listener fires whether or not the request succeeded.
 * The client fields are read at send time, so setClientInfo must come before sendReport for its
 * values to appear.
 */
package hk.com.belnozo.TDPKit.map;

import android.os.AsyncTask;

import hk.com.belnozo.TDPKit.AegisLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CReportServer {
    public final  static String TAG = "TDPKit_ReportServer";

    /**
     * Carries the final URL and body to a task; each task reads only the first element of its
     * varargs.
     */
    private class HttpTaskParams{
        String url;
        String postData;
        HttpTaskParams(String _url, String _postData){
            url = _url;
            postData = _postData;
        }
    }

    public interface OnFinishSendListener {
        public void onFinishSend(CReportServer smsService);
    }

    private OnFinishSendListener mFinishSendListener = null;
    private String mGoqoId;
    private String mGoqoVer;
    private String mGoqoModel;
    private String mGoqoSessionId;

    public CReportServer(){
        mFinishSendListener = null;
    }

    /**
     * Waits at most 10 s to connect and 5 s per read, and asking for the response code is what
     * sends the request; the code is only logged, and doInBackground returns an empty string.
     */
    private class CHttpGetAsyncTask extends AsyncTask<HttpTaskParams, Integer, String> {

        private void makeGetRequest(String fullurl) {

            HttpURLConnection httpConn = null;
            try {
                URL url = new URL(fullurl);
                try {
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestMethod("GET");
                    httpConn.setReadTimeout(5000); // milliseconds
                    httpConn.setConnectTimeout(10000);
                    int responseCode=httpConn.getResponseCode();

                    AegisLog.d(TAG, "responseCode:"+responseCode);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(HttpTaskParams... arg0) {
            String url = arg0[0].url;
            makeGetRequest(url);
            return "";
        }
        @Override
        protected void onPostExecute(String data) {
           // Runs after every request whatever its outcome, because makeGetRequest catches all
           // exceptions.
           if (mFinishSendListener != null){
               mFinishSendListener.onFinishSend(CReportServer.this);
           }
        }
        @Override
        protected void onProgressUpdate(Integer... arg0) {
        }
    }

    private class CHttpPostAsyncTask extends AsyncTask<HttpTaskParams, Integer, String> {

        @Override
        protected String doInBackground(HttpTaskParams... arg0) {
            String url = arg0[0].url;
            String postData = arg0[0].postData;
            makeHttpPost(url, postData);
            return "";
        }

        /**
         * Writes the body using the platform default charset before reading the response code; any
         * failure ends in the catch blocks, so the task still completes and notifies the listener.
         */
        public void makeHttpPost(String url, String postData) {
            HttpURLConnection httpConn = null;
            try {
                URL httpURL = new URL(url);
                try {
                    httpConn = (HttpURLConnection) httpURL.openConnection();
                    httpConn.setRequestMethod("POST");
                    httpConn.setReadTimeout(5000); // milliseconds
                    httpConn.setConnectTimeout(10000);
                    httpConn.setDoOutput(true);

                    OutputStream outputStream = httpConn.getOutputStream();
                    outputStream.write(postData.getBytes());

                    outputStream.flush();
                    outputStream.close();

                    int responseCode = httpConn.getResponseCode();

                    AegisLog.d(TAG, "responseCode"+responseCode);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        protected void onPostExecute(String data) {
            if (mFinishSendListener != null){
                mFinishSendListener.onFinishSend(CReportServer.this);
            }
        }
        @Override
        protected void onProgressUpdate(Integer... arg0) {
        }
    }

    private String fillURLWithClientInfo(String urlstr){

        if(urlstr.contains("goqoId=")){
            if(mGoqoId != null && !mGoqoId.isEmpty()) {
                urlstr = urlstr.replace("goqoId=", "goqoId=" + mGoqoId);
                urlstr = urlstr.replace("http://", "https://");
            }
        }
        if(mGoqoVer !=null && !mGoqoVer.isEmpty()) {
            urlstr = urlstr.replace("goqoVer=", "goqoVer=" + mGoqoVer);
        }
        if(mGoqoModel !=null && !mGoqoModel.isEmpty()) {
            urlstr = urlstr.replace("goqoModel=", "goqoModel=" + mGoqoModel);
        }
        if(mGoqoSessionId !=null && !mGoqoSessionId.isEmpty()) {
            urlstr = urlstr.replace("goqoSessionId=", "goqoSessionId=" + mGoqoSessionId);
        }
        return urlstr;
    }

    /**
     * Returns false for any null argument, for an empty method, URL, latitude or longitude, or for
     * a method other than exactly "Post" or "Get"; an empty body is allowed. A true result only
     * means the task was queued, not that the server answered.
     */
    public boolean sendReport(String httpMethod, String reportUrl, String postData,
                              String latitude, String longitude) {
        if(httpMethod == null || reportUrl == null || postData == null || latitude==null || longitude == null){
            return false;
        }

        if(httpMethod.isEmpty() || reportUrl.isEmpty() || latitude.isEmpty() || longitude.isEmpty()){
            return false;
        }


        AegisLog.d(TAG, "sendReport::httpMethod : " + httpMethod);
        AegisLog.d(TAG, "sendReport::reportUrl : " + reportUrl);
        AegisLog.d(TAG, "sendReport::postData : " + postData);
        AegisLog.d(TAG, "sendReport::latitude : " + latitude);
        AegisLog.d(TAG, "sendReport::longitude : " + longitude);

        String finalUrl = fillURLWithClientInfo(reportUrl);
        // Every occurrence is replaced, so with latitude "22.3" the text "lat=%latitude" becomes
        // "lat=22.3" in both the URL and the body.
        finalUrl = finalUrl.replace("%latitude",latitude).replace("%longitude",longitude);
        String finalPostData = postData.replace("%latitude",latitude).replace("%longitude",longitude);

        AegisLog.d(TAG, "sendReport::finalReportUrl : " + finalUrl);
        AegisLog.d(TAG, "sendReport::finalPostData : " + finalPostData);

        HttpTaskParams params = new HttpTaskParams(finalUrl, finalPostData);
        if(httpMethod.equals("Post")){
            CHttpPostAsyncTask httpTask = new CHttpPostAsyncTask();
            httpTask.execute(params);
            return true;
        }
        else if(httpMethod.equals("Get")){
            CHttpGetAsyncTask httpTask = new CHttpGetAsyncTask();
            httpTask.execute(params);
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Stores the values exactly as given, including null; they take effect on the next sendReport,
     * and the method always returns true.
     */
    public boolean setClientInfo(String goqoId, String goqoVer, String goqoModel,
                                 String goqoSessionId) {
        mGoqoId = goqoId;
        mGoqoVer = goqoVer ;
        mGoqoModel = goqoModel;
        mGoqoSessionId = goqoSessionId;
        return true;
    }

    /**
     * Holds a single listener: a new one replaces the old, and null turns the callback off.
     */
    public void setOnFinishSendListener(OnFinishSendListener listener) {
        mFinishSendListener = listener;
    }


}
