/*
 * Runs a lesson's Blockly page in a WebView loaded from a local WebServer. The server is built in
 * onCreate and started in onCreateView, and the bridge client is also set there, so the load and
 * send methods need the view to exist first. Messages the page posts through the bridge go down a
 * chain of command handlers, and the text they produce is returned to the page. HTTP dev* requests
 * reach handle, which keeps a synchronized map of typed variables and blocks on alert, confirm and
 * prompt dialogs. UI events are forwarded to the host activity, and the variables survive through
 * the instance state bundle.
 */
package com.galvoto.kiddocode.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import com.galvoto.kiddocode.BuildFlags;
import com.galvoto.kiddocode.KiddoCodeApplication;
import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.media.MediaManager;
import com.galvoto.kiddocode.media.MusicPlayer;
import com.galvoto.kiddocode.messaging.AudioCommandHandler;
import com.galvoto.kiddocode.messaging.CommandListener;
import com.galvoto.kiddocode.messaging.CommandListener.StatusIcon;
import com.galvoto.kiddocode.messaging.DebugCommandHandler;
import com.galvoto.kiddocode.messaging.JsonCommandHandler;
import com.galvoto.kiddocode.messaging.MediaCommandHandler;
import com.galvoto.kiddocode.messaging.RobotCommandHandler;
import com.galvoto.kiddocode.messaging.SearchCommandHandler;
import com.galvoto.kiddocode.messaging.ServerCommandHandler;
import com.galvoto.kiddocode.ml.MlCommandHandler;
import com.galvoto.kiddocode.network.CommandHandler;
import com.galvoto.kiddocode.network.WebServer;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.storage.FileManager;
import com.galvoto.kiddocode.util.BlockRegistry;
import com.galvoto.kiddocode.util.DebugSettings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the Blockly page in a WebView served by a local WebServer. Commands from the page arrive
 * through CommandListener and dev* requests to the web server through CommandHandler. The send*
 * methods push messages back to the page.
 */
public class BlocklyWebViewFragment extends BaseDialogFragment2 implements CommandListener, CommandHandler {
    /**
     * Bridge client whose callback casts each incoming page message to String and passes it to the
     * first handler of the chain together with an empty StringBuilder. Whatever text dispatch
     * leaves in that buffer, possibly empty, is sent back only when the page asked for a reply,
     * meaning responder is non-null. A message that is not a String throws ClassCastException.
     */
    class BlocklyWebViewClient extends BridgeWebViewClient {
        BlocklyWebViewClient(WebView webView, com.galvoto.kiddocode.messaging.CommandHandler commandHandler) {
            super(webView, new BridgeCallback() {
                @Override
                public void handle(Object message, final BridgeResponder responder) {
                    StringBuilder retStrBuf = new StringBuilder();
                    commandHandler.dispatch((String) message, retStrBuf);
                    if (responder != null) {
                        responder.onResponse(retStrBuf.toString());
                    }
                }
            });
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Lets the host activity know the page has loaded; when the fragment is detached,
            // listener is null and nothing happens.
            notifyPageReady();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only URLs whose host is localhost, or whose scheme is the wvjbscheme bridge scheme,
            // go to the base class. Returning true for every other URL keeps the WebView from
            // navigating, so a link to another host is dropped silently. A URL with no host and a
            // different scheme is also dropped.
            String urlHost = Uri.parse(url).getHost();
            String urlScheme = Uri.parse(url).getScheme();

            // Allow loading of localhost
            if ((urlHost != null && urlHost.equals("localhost")) || (urlScheme != null && urlScheme.equals("wvjbscheme"))) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Disallow loading of other URLs
            return true;
        }
    }

    /**
     * Callbacks the host activity must implement; onAttach enforces this. Each CommandListener
     * method of this fragment forwards to its match here. mobileControl and defaultMotions are the
     * exceptions: they first read and parse a JSON file.
     */
    public interface BlocklyWebViewListener {
        void onClearIr();
        void onStatusIconsChanged(EnumSet<StatusIcon> icons);
        void onShowMessage(String text);
        void onPrintDebug(String text);
        void onEventStart(String text);
        void onPageReady();
        void onEventFinish(String text);
        void onShowConsole();
        void onRobotDrawing(String text);
        void onShowSearch();
        void onShowCanvas();
        void onShowRemainingBlocks(String text);
        void onVariations(String text);
        void onMobileControl(JSONObject jsonObject);
        void onDefaultMotions(JSONObject jsonObject);
    }

    /**
     * Bundle key under which onSaveInstanceState stores the variables map as a JSON string, and
     * from which onCreateView reads it back.
     */
    private static final String KEY_VARS = "bwvVariables";
    private String courseId;
    private String lessonId;
    private String pagePath;
    private String importPath;
    private WebServer webServer;
    private WebView webView;
    private BridgeWebViewClient webViewClient;
    private BlocklyWebViewListener listener;
    /**
     * Copy of the motion data last sent with isReset true. loadPage and loadImportedProject clear
     * it.
     */
    private Map<String, Integer> motionValues;

    /**
     * Program variables set by dev* requests, keyed by name. Values carry a type prefix, such as
     * number_5. Every access synchronizes on the map itself, because handle waits for dialogs it
     * posts to the UI thread and so must run on a thread other than the lifecycle methods.
     */
    private final Map<String, String> variables = new HashMap<>();

    public BlocklyWebViewFragment() {
        motionValues = new HashMap<>();
    }

    /**
     * Both IDs go into the arguments bundle, which onCreate reads. A null ID makes onCreate throw.
     */
    public static BlocklyWebViewFragment newInstance(String courseId, String lessonId) {
        BlocklyWebViewFragment fragment = new BlocklyWebViewFragment();
        Bundle args = new Bundle();
        args.putString("courseId", courseId);
        args.putString("lessonId", lessonId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sends a named call to the page; the reply reaches responder asynchronously.
     */
    private void callBridge(String funcName, final BridgeWebViewClient.BridgeResponder responder) {
        webViewClient.send(funcName, responder);
    }

    /**
     * Builds {cmd: motionDataChanged, data: {...}} from motionData and sends it. With isReset true
     * it also replaces motionValues with the same entries, so sending {a: 10} leaves motionValues
     * as exactly {a: 10}. A null value throws NullPointerException on intValue.
     */
    private void sendMotionData(Map<String, Integer> motionData, boolean isReset) {
        try {
            // Clear motion values
            if (isReset) {
                motionValues.clear();
            }

            // Set motion data
            JSONObject motionDataJson = new JSONObject();
            for (Map.Entry<String, Integer> e : motionData.entrySet()) {
                // Save to motion values
                if (isReset) {
                    motionValues.put(e.getKey(), e.getValue().intValue());
                }

                // Write to JSON
                motionDataJson.put(e.getKey(), e.getValue().intValue());
            }

            JSONObject motionJson = new JSONObject();
            motionJson.put("cmd", "motionDataChanged");
            motionJson.put("data", motionDataJson);

            sendJson(motionJson);
        } catch (JSONException e) {
            Log.e(this.toString(), "Error when converting motion data to JSON", e);
        }
    }

    /**
     * Every cmd-style JSON message goes through here as a string. webViewClient only exists after
     * onCreateView; any earlier call throws NullPointerException.
     */
    private void sendJson(JSONObject json) {
        webViewClient.send(json.toString());
    }

    /**
     * Text commands use a name:argument form.
     */
    private void sendMessage(String message) {
        webViewClient.send(message);
    }

    private void sendImport(String filename) {
        // For example, filename a.xml is sent as import:a.xml.
        sendMessage("import:" + filename);
    }

    private void notifyPageReady() {
        if (listener != null) {
            listener.onPageReady();
        }
    }

    /**
     * params[2] names the request and params[3] onward carry its arguments, so a request with too
     * few parts throws ArrayIndexOutOfBoundsException. A name not matched below returns null.
     */
    @Override
    public String handle(String[] params, Map<String, String> queryParams) {
        String result = null;
        if (params[2].equals("devGetVariable")) {
            String name = params[3];
            synchronized (variables) {
                String value = variables.get(name);
                // An unknown variable reads as "0". Stored values keep their type prefix, so a
                // number set to 5 is returned as number_5.
                result = (value == null) ? "0" : value;
            }
        } else if (params[2].equals("devSetVariable")) {
            String name = params[3];
            String type = params[4];
            String val = params[5];
            // The value is stored with its type prefix: type number and value 5 become number_5.
            // The reply is the bare value, 5.
            val = type + "_" + val;
            synchronized (variables) {
                variables.put(name, val);
            }
            result = params[5];
        } else if (params[2].equals("devUpdateVariable")) {
            String name = params[3];
            String type = params[4];
            String val = params[5];

            // Only an existing value holding number_ is changed. With number_5 and an increment of
            // 3, the stored value becomes number_8, and number_8 is also returned. A missing or
            // non-number variable is left as it is, and the reply is the raw increment. A
            // non-integer part throws NumberFormatException.
            synchronized (variables) {
                String existingVal = variables.get(name);
                if (existingVal != null) {
                    if (existingVal.indexOf("number_") != -1) {
                        int existingNum = Integer.parseInt(existingVal.substring("number_".length()));
                        int num = Integer.parseInt(val);
                        val = "number_" + String.valueOf(existingNum + num);
                        variables.put(name, val);
                    }
                }
            }
            result = val;
        } else if (params[2].equals("devAlert")) {
            final String message = params[3];
            // The request thread posts an OK dialog to the UI thread, then waits on lock until the
            // button's onClick notifies it. This holds back the HTTP reply until the user
            // dismisses the alert.
            final Object lock = new Object();
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        };
                        showOkDialog(message, "", okListener);
                    }
                });
            }
            synchronized (lock) {
                try {
                    if (activity != null) {
                        // The wait happens only when a dialog was posted. With no activity,
                        // nothing would ever notify, so the request returns at once.
                        lock.wait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            result = "";
        } else if (params[2].equals("devConfirm")) {
            final String message = params[3];
            // The map serves both as the monitor and as the carrier of the answer. onClick stores
            // "true" only for the positive button and "false" for any other button, then wakes the
            // waiting request thread.
            final Map<String, String> confirmResult = new HashMap<>();
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int answer) {
                                synchronized (confirmResult) {
                                    confirmResult.put("result", (answer == DialogInterface.BUTTON_POSITIVE) ? "true" : "false");
                                    confirmResult.notify();
                                }
                            }
                        };
                        showYesNoDialog(message, "", yesNoListener);
                    }
                });
            }
            synchronized (confirmResult) {
                try {
                    if (activity != null) {
                        confirmResult.wait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With no activity no dialog was shown, so the answer defaults to "false".
            result = (activity != null) ? confirmResult.get("result") : "false";
        } else if (params[2].equals("devPrompt")) {
            final String message = params[3];

            // Uses the same wait pattern. The positive button returns the typed text and any other
            // button returns an empty string. A missing activity also gives an empty string.
            final Map<String, String> promptResult = new HashMap<>();
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final EditText input = new EditText(getContext());
                        input.setInputType(InputType.TYPE_CLASS_TEXT);

                        DialogInterface.OnClickListener inputListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int answer) {
                                synchronized (promptResult) {
                                    promptResult.put("result", (answer == DialogInterface.BUTTON_POSITIVE) ? input.getText().toString() : "");
                                    promptResult.notify();
                                }
                            }
                        };
                        showInputDialog(message, "", input, inputListener);
                    }
                });
            }
            synchronized (promptResult) {
                try {
                    if (activity != null) {
                        promptResult.wait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            result = (activity != null) ? promptResult.get("result") : "";
        }

        return result;
    }

    @Override
    public void clearIr() {
        if (listener != null) {
            listener.onClearIr();
        }
    }

    /**
     * The exported blocks come back through responder, not as a return value.
     */
    void exportBlocks(BridgeWebViewClient.BridgeResponder responder) {
        callBridge("export:", responder);
    }

    @Override
    public void showMessage(String text) {
        if (listener != null) {
            listener.onShowMessage(text);
        }
    }

    @Override
    public void setStatusIcons(EnumSet<StatusIcon> icons) {
        if (listener != null) {
            listener.onStatusIconsChanged(icons);
        }
    }

    /**
     * Always sends with reset, so motionValues mirrors exactly the map passed last.
     */
    void updateMotionData(Map<String, Integer> motionData) {
        sendMotionData(motionData, true);
    }

    /**
     * Sends {cmd: imagesDetected, images: [...]}. A JSONException is only printed, so in that case
     * the page receives nothing.
     */
    void sendImagesDetected(JSONArray imagesJson) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "imagesDetected");
            json.put("images", imagesJson);

            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the event as a single string: button 2 pressed becomes btn2-pressed, released
     * becomes btn2-released.
     */
    void sendButtonEvent(int button, boolean isPressed) {
        String eventName = isPressed ? "pressed" : "released";
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "buttonEvent");
            json.put("data", "btn" + button + "-" + eventName);
            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showConsole() {
        if (listener != null) {
            listener.onShowConsole();
        }
    }

    @Override
    public void showRemainingBlocks(String blocksText) {
        if (listener != null) {
            listener.onShowRemainingBlocks(blocksText);
        }
    }

    /**
     * Sends the block type and extra info under cmd find. The follow-up commands findNext and
     * findPrev carry no arguments.
     */
    void sendFind(String blockType, String blockMoreInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "find");
            json.put("blockType", blockType);
            json.put("blockMoreInfo", blockMoreInfo);

            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void sendImagesNotDetected() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "imagesNotDetected");

            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is copied as a string into data under cmd userPhotoMediaChanged.
     */
    void sendUserPhotoMedia(Map<String, String> userPhotoMapData) {
        try {
            JSONObject userPhotoJson = new JSONObject();
            for (Map.Entry<String, String> e : userPhotoMapData.entrySet()) {
                userPhotoJson.put(e.getKey(), e.getValue());
            }

            JSONObject json = new JSONObject();
            json.put("cmd", "userPhotoMediaChanged");
            json.put("data", userPhotoJson);

            sendJson(json);
        } catch (JSONException e) {
            Log.e(this.toString(), "Error when converting photo data to JSON", e);
        }
    }

    @Override
    public void showSearch() {
        if (listener != null) {
            listener.onShowSearch();
        }
    }

    @Override
    public void printDebug(String text) {
        if (listener != null) {
            listener.onPrintDebug(text);
        }
    }

    void sendFindNext() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "findNext");
            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the name as data {name: funcName} under cmd callbackFunc.
     */
    void sendCallbackFunc(String funcName) {
        try {
            JSONObject nameData = new JSONObject();
            nameData.put("name", funcName);

            JSONObject callbackFuncJson = new JSONObject();
            callbackFuncJson.put("cmd", "callbackFunc");
            callbackFuncJson.put("data", nameData);

            sendJson(callbackFuncJson);
        } catch (JSONException e) {
            Log.e(this.toString(), "Error when converting CALLBACK FUNC data to JSON", e);
        }
    }

    /**
     * A text command with an empty argument, as are stopscript and weightChanged.
     */
    void sendIrCommandReceived() {
        sendMessage("irCommandReceived:");
    }

    void sendUpdateStencils(String stencilsText) {
        sendMessage("updateStencils:" + stencilsText);
    }

    void sendFindPrev() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "findPrev");
            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every entry, then adds preview: the web server's URL followed by the imgUrl entry. If
     * imgUrl is missing, string concatenation appends the text null.
     */
    void sendImagePickerUpdate(Map<String, String> skmediaMapData) {
        try {
            JSONObject skmediaJson = new JSONObject();
            for (Map.Entry<String, String> e : skmediaMapData.entrySet()) {
                skmediaJson.put(e.getKey(), e.getValue());
            }
            skmediaJson.put("preview", webServer.getUrl() + skmediaMapData.get("imgUrl"));

            JSONObject json = new JSONObject();
            json.put("cmd", "imagePickerUpdate");
            json.put("data", skmediaJson);

            sendJson(json);
        } catch (JSONException e) {
            Log.e(this.toString(), "Error when converting SKMedia data to JSON", e);
        }
    }

    @Override
    public void showCanvas() {
        if (listener != null) {
            listener.onShowCanvas();
        }
    }

    @Override
    public void eventStart(String event) {
        if (listener != null) {
            listener.onEventStart(event);
        }
    }

    @Override
    public void eventFinish(String event) {
        if (listener != null) {
            listener.onEventFinish(event);
        }
    }

    @Override
    public void robotDrawing(String path) {
        if (listener != null) {
            listener.onRobotDrawing(path);
        }
    }

    @Override
    public void mobileControl(String path) {
        if (listener != null) {
            try {
                // path is relative to the scratch directory. A read or parse failure is only
                // logged, and the listener is then not called. Nothing is read at all while no
                // listener is attached.
                String fullPath = FileManager.getInstance().getScratchDir() + '/' + path;
                String objStr = FileManager.getInstance().readFile(fullPath);
                JSONObject jObj = new JSONObject(objStr);
                listener.onMobileControl(jObj);
            } catch (Exception e) {
                Log.e("BlocklyWedView", "Error when converting mobile json: " + e.toString());
            }
        }
    }

    @Override
    public void defaultMotions(String path) {
        if (listener != null) {
            try {
                // Same steps as mobileControl, but the parsed object goes to onDefaultMotions.
                String fullPath = FileManager.getInstance().getScratchDir() + '/' + path;
                String objStr = FileManager.getInstance().readFile(fullPath);
                JSONObject jObj = new JSONObject(objStr);
                listener.onDefaultMotions(jObj);
            } catch (Exception e) {
                Log.e("BlocklyWedView", "Error when converting mobile json: " + e.toString());
            }
        }
    }

    @Override
    public void variations(String path) {
        if (listener != null) {
            listener.onVariations(path);
        }
    }

    /**
     * Clears importPath, the variables and the motion values before loading, so the new page does
     * not inherit the previous program's state. The URL is the server URL followed by pagePath.
     */
    void loadPage(String pagePath) {
        this.pagePath = pagePath;
        importPath = null;

        // Reset variables and motion values
        synchronized (variables) {
            variables.clear();
        }
        motionValues.clear();

        webView.loadUrl(webServer.getUrl() + this.pagePath);
    }

    /**
     * Unlike loadPage, this keeps the current page and asks it to import path. Before that it
     * clears the same state, plus any pending media.
     */
    void loadImportedProject(String path) {
        importPath = path;

        // Reset variables and motion values
        synchronized (variables) {
            variables.clear();
        }
        motionValues.clear();
        MediaManager.getInstance().clearPending();

        sendImport(importPath);
    }

    void sendStopScript() {
        sendMessage("stopscript:");
    }

    void sendRadarData(String message) {
        sendMessage("radar:" + message);
    }

    void sendWeightChanged() {
        sendMessage("weightChanged:");
    }

    void sendMarkersDetected() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "markersDetected");
            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void sendMarkersNotDetected() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "markersNotDetected");
            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws RuntimeException if the host does not implement BlocklyWebViewListener. Otherwise
        // listener stays non-null until onDetach.
        if (context instanceof BlocklyWebViewListener) {
            listener = (BlocklyWebViewListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement BlocklyWebViewFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the web server, variables and motion values across
        // configuration changes instead of rebuilding them.
        setRetainInstance(true);

        if (getArguments() != null) {
            courseId = getArguments().getString("courseId");
            lessonId = getArguments().getString("lessonId");
        }

        // Both IDs are required because they go into the web server's query parameters and into
        // the server command handler.
        if (courseId == null || lessonId == null) {
            throw new RuntimeException(this.toString() + " must instantiate BlocklyWebViewFragment with course ID and lesson ID");
        }

        // Instantiate webserver
        List<CommandHandler> requestHandlers = new ArrayList<>();
        requestHandlers.add(RobotManager.getInstance());
        requestHandlers.add(WebServiceClient.getInstance());
        requestHandlers.add(MlCommandHandler.getInstance());
        // Adding this fragment as a request handler is how dev* requests reach handle.
        requestHandlers.add(this);

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("courseId", courseId);
        queryParams.put("lessonId", lessonId);
        // The app model sent to the page depends on BuildFlags.DEBUG.
        queryParams.put("appModel", BuildFlags.DEBUG ? "SKK-Android" : "KC-Android");
        WebServiceClient.getInstance().getLanguage();
        queryParams.put("lang", WebServiceClient.getInstance().getLanguage());
        webServer = new WebServer(KiddoCodeApplication.getAppContext(), requestHandlers, queryParams);

        if (DebugSettings.getInstance().isDebugEnabled()) {
            // During development, we allow WebView to be debugged through Chrome DevTools
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blockly_web_view, container, false);
        webView = (WebView) view.findViewById(R.id.webView);
        // A transparent background lets the layout behind the WebView show through.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Start web server before initing WebView
        webServer.start();

        // Enable JavaScript on WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Read once per view creation, so changing the debug setting later has no effect on
        // console logging for this WebView.
        boolean isDebug = DebugSettings.getInstance().isDebugEnabled();

        // Support JavaScript dialogs
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Log JavaScript messages if in debug mode
                if (isDebug) {
                    return super.onConsoleMessage(consoleMessage);
                }

                // Otherwise, suppress JS console messages
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                };
                showOkDialog("", message, alertListener);

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button confirms and the negative button cancels.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                result.confirm();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                result.cancel();
                                break;
                        }
                    }
                };
                showYesNoDialog(message, "", confirmListener);
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // The field starts with the page's default value, and the positive button returns
                // whatever text it holds then.
                input.append(defaultValue);

                DialogInterface.OnClickListener promptListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                result.confirm(input.getText().toString());
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                result.cancel();
                                break;
                        }
                    }
                };

                showInputDialog(message, "", input, promptListener);
                return true;
            }
        });

        // Enable hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Link Java methods back to WebView
        com.galvoto.kiddocode.messaging.CommandHandler commandHandler = new RobotCommandHandler(RobotManager.getInstance(), this);
        // Handlers are linked through next in a fixed order: robot, audio, server, debug, search,
        // media, then JSON. Each bridge message enters at the robot handler.
        commandHandler.next = new AudioCommandHandler(MusicPlayer.getInstance(), this);
        commandHandler.next.next = new ServerCommandHandler(WebServiceClient.getInstance(), courseId, lessonId, this);
        commandHandler.next.next.next = new DebugCommandHandler(this, KiddoCodeApplication.getAppContext());
        commandHandler.next.next.next.next = new SearchCommandHandler(BlockRegistry.getInstance(), this);
        commandHandler.next.next.next.next.next = new MediaCommandHandler(this);
        commandHandler.next.next.next.next.next.next = new JsonCommandHandler(this);

        // The bridge client takes the finished chain, so it is built after the last link is set.
        webViewClient = new BlocklyWebViewClient(webView, commandHandler);
        webView.setWebViewClient(webViewClient);

        // Restore state if not tablet mode
        if (!isTabletMode() && savedInstanceState != null) {
            // Clearing first makes the saved JSON replace the map rather than merge into it. A
            // JSONException partway through leaves only the entries read before it.
            String varsStr = savedInstanceState.getString(KEY_VARS);
            if (varsStr != null) {
                synchronized (variables) {
                    variables.clear();
                    try {
                        JSONObject savedVarsJson = new JSONObject(varsStr);
                        Iterator<String> iter = savedVarsJson.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = savedVarsJson.getString(key);
                            variables.put(key, value);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The server stops together with the view. Because the instance is retained, the same
        // server object is started again in the next onCreateView.
        super.onDestroyView();

        // Stop web server
        webServer.stop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With listener null, every forwarding method becomes a no-op until the next attach.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        synchronized (variables) {
            // An empty map saves nothing, so on restore varsStr is null and variables stays as it
            // is.
            if (variables.size() != 0) {
                String varsStr = new JSONObject(variables).toString();
                outState.putString(KEY_VARS, varsStr);
            }
        }
    }
}
