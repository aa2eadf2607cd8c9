/*
 * Carries JSON messages between Java and the bridge script of a page in a WebView. send wraps the
 * data and, when an answer is wanted, stores the responder under a new java_cb_ id; dispatch turns
 * every outgoing message into a script call posted to the main thread. When the page loads the
 * queue URL, shouldOverrideUrlLoading fetches the queued messages and receive handles them.
 * Answers complete a stored responder; requests go to the BridgeCallback with a responder that
 * replies under the page's callbackId.
 */
package com.galvoto.kiddocode.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Passes messages between Java and the page's bridge script (assets blockly/mScratch/bridge.js).
 * The page queues its messages and loads wvjbscheme://__WVJB_QUEUE_MESSAGE__, upon which they are
 * fetched with WebViewJavascriptBridge._fetchQueue(); Java sends by evaluating
 * WebViewJavascriptBridge._handleMessageFromJava(&lt;JSON&gt;) in the page. A message holds "data"
 * and, when an answer is wanted, "callbackId"; an answer holds "responseId" and "responseData".
 */
public class BridgeWebViewClient extends WebViewClient {
    /**
     * Only this URL fetches the queue; other wvjbscheme URLs are swallowed without effect.
     */
    private static final String QUEUE_URL = "wvjbscheme://__WVJB_QUEUE_MESSAGE__";

    public interface BridgeResponder {
        void onResponse(Object data);
    }

    public interface BridgeCallback {
        /**
         * responder is null when the page wants no answer.
         */
        void handle(Object data, BridgeResponder responder);
    }

    private final WebView webView;
    private final BridgeCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending answers keyed by callbackId; concurrent because sends can come from any thread while
     * answers arrive on the main thread.
     */
    private final Map<String, BridgeResponder> responders = new ConcurrentHashMap<>();
    /**
     * incrementAndGet gives java_cb_1, java_cb_2 and so on, unique for this client's life even
     * when threads send at once.
     */
    private final AtomicInteger lastId = new AtomicInteger();

    public BridgeWebViewClient(WebView webView, BridgeCallback callback) {
        this.webView = webView;
        this.callback = callback;
    }

    public void send(String data) {
        send(data, null);
    }

    public void send(String data, BridgeResponder responder) {
        JSONObject message = new JSONObject();
        try {
            message.put("data", data);
            if (responder != null) {
                String callbackId = "java_cb_" + lastId.incrementAndGet();
                // Stored before dispatch, so an answer that comes back at once finds its
                // responder.
                responders.put(callbackId, responder);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            Log.e("BridgeWebViewClient", "Error when building a message", e);
            return;
        }
        dispatch(message);
    }

    /**
     * The WebView may only be called on the main thread, while messages are sent from others too.
     */
    private void dispatch(JSONObject message) {
        // The message is serialised, then quoted as a script string literal; for example
        // {"data":"x"} becomes "{\"data\":\"x\"}", which the page parses again.
        final String script = "WebViewJavascriptBridge._handleMessageFromJava(" + JSONObject.quote(message.toString()) + ");";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    private void receive(String queue) throws JSONException {
        JSONArray messages = new JSONArray(queue);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.has("responseId")) {
                // remove lets each responder fire once; an unknown or repeated responseId is
                // ignored.
                BridgeResponder responder = responders.remove(message.getString("responseId"));
                if (responder != null) {
                    responder.onResponse(message.opt("responseData"));
                }
                continue;
            }
            BridgeResponder responder = null;
            if (message.has("callbackId")) {
                final String callbackId = message.getString("callbackId");
                // A request that wants an answer gets a responder that sends it back as responseId
                // and responseData.
                responder = new BridgeResponder() {
                    @Override
                    public void onResponse(Object data) {
                        JSONObject response = new JSONObject();
                        try {
                            response.put("responseId", callbackId);
                            response.put("responseData", data);
                        } catch (JSONException e) {
                            return;
                        }
                        dispatch(response);
                    }
                };
            }
            // opt makes data null when the message has none.
            callback.handle(message.opt("data"), responder);
        }
    }

    /**
     * Bridge URLs are taken here and never loaded; every other URL loads.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith("wvjbscheme:")) {
            // Returning false lets the WebView load ordinary URLs itself.
            return false;
        }
        if (url.startsWith(QUEUE_URL)) {
            view.evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String queue) {
                    try {
                        receive(queue);
                    } catch (JSONException e) {
                        Log.e("BridgeWebViewClient", "Bad message queue: " + queue, e);
                    }
                }
            });
        }
        // Returning true cancels the navigation for every wvjbscheme URL.
        return true;
    }
}
