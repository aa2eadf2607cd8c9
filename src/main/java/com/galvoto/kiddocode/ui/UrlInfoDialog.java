/*
 * Loads the page at a given URL into a WebView inside the dialog, with JavaScript enabled.
 * newInstance stores the URL under "url", and onCreate reads it back, so it also survives
 * recreation of the fragment. onCreateView starts the load, and onStart sizes the window for
 * tablet mode or makes it full screen.
 */
package com.galvoto.kiddocode.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.DebugSettings;

public class UrlInfoDialog extends BaseDialogFragment {
    public static UrlInfoDialog newInstance(String url) {
        UrlInfoDialog result = new UrlInfoDialog();
        Bundle bnds = new Bundle();
        bnds.putString("url", url);
        result.setArguments(bnds);

        return result;
    }

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        Bundle args = getArguments();
        url = args.getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        super.onCreateView(inflater, parent, savedInstance);

        View result = inflater.inflate(R.layout.dialog_lesson_url_info, parent, false);

        final WebView wv = (WebView) result.findViewById(R.id.blocklyFrame);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        wv.setWebChromeClient(new WebChromeClient());
        // A WebViewClient keeps links that the user follows inside this WebView instead of passing
        // them to another app.
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(url);

        Button doneBtn = result.findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading a blank page first stops the current page's content and scripts before
                // the dialog closes.
                wv.loadUrl("about:blank");
                dismiss();
            }
        });

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (isTabletMode()) {
            Point size = DebugSettings.getInstance().getScreenSize(getActivity());
            int w = size.x / 2;
            // Half the screen width by four-fifths of its height; for example, 1920 × 1200 gives
            // 960 × 960.
            int h = size.y * 4 / 5;
            Window wnd = getDialog().getWindow();
            wnd.setLayout(w, h);
        } else
            makeWindowFullscreen();
    }

    private String url;
}
