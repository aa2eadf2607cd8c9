/*
 * Drives BridgeWebViewClient both ways on a Robolectric WebView joined to a DebugCommandHandler
 * chain. Java sends a message with a responder, and the page's queue is fetched after its
 * queue-message URL. A page response is routed to that responder, and a page command is dispatched
 * and answered under its own callback id. The CommandListener is a dynamic proxy that records
 * printDebug's first argument and returns null for every call.
 */
package com.galvoto.kiddocode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.galvoto.kiddocode.messaging.CommandHandler;
import com.galvoto.kiddocode.messaging.CommandListener;
import com.galvoto.kiddocode.messaging.DebugCommandHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeWebViewClientTest {

    @Test
    public void pageCommandReachesItsHandlerAndAnswersGoBothWays() {
        List<Object> printed = new ArrayList<>();
        CommandListener listener = (CommandListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CommandListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("printDebug")) printed.add(args[0]);
                    return null;
                });
        CommandHandler chain = new DebugCommandHandler(listener, RuntimeEnvironment.getApplication());
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        ShadowWebView page = shadowOf(webView);
        // Joined as BlocklyWebViewFragment joins the bridge to its command handler chain.
        BridgeWebViewClient client = new BridgeWebViewClient(webView, (data, responder) -> {
            StringBuilder result = new StringBuilder();
            chain.dispatch((String) data, result);
            if (responder != null) responder.onResponse(result.toString());
        });

        List<Object> exported = new ArrayList<>();
        // The first message sent with a responder gets callback id java_cb_1, which the page's
        // response names later.
        client.send("export:", exported::add);
        // The script is evaluated from posted work, so the looper has to run before it can be
        // seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WebViewJavascriptBridge._handleMessageFromJava(\"{\\\"data\\\":\\\"export:\\\",\\\"callbackId\\\":\\\"java_cb_1\\\"}\");",
                page.getLastEvaluatedJavascript());

        assertTrue(client.shouldOverrideUrlLoading(webView, "wvjbscheme://__WVJB_QUEUE_MESSAGE__"));
        assertEquals("WebViewJavascriptBridge._fetchQueue();", page.getLastEvaluatedJavascript());
        // Plays the page's reply. The first entry answers java_cb_1 and lands in exported. The
        // second entry is a command with callback js_cb_1, and its text after the first comma,
        // "hello, robot", reaches printDebug whole.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("[{\"responseId\":\"java_cb_1\",\"responseData\":\"<xml/>\"},"
                + "{\"data\":\"debug-print,hello, robot\",\"callbackId\":\"js_cb_1\"}]");
        assertEquals(Collections.singletonList("<xml/>"), exported);
        assertEquals(Collections.singletonList("hello, robot"), printed);
        shadowOf(Looper.getMainLooper()).idle();
        // debug-print leaves result empty, so the page's callback gets empty responseData.
        assertEquals("WebViewJavascriptBridge._handleMessageFromJava(\"{\\\"responseId\\\":\\\"js_cb_1\\\",\\\"responseData\\\":\\\"\\\"}\");",
                page.getLastEvaluatedJavascript());

        // Ordinary page URLs are not intercepted and load as usual.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/mScratch/index.html"));
    }
}
