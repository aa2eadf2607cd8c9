// Stand-in for ExoPlayer r1 demo's SmoothStreaming renderer builder, under the shortened name the
// kit calls (not served): it hands the stand-in player (b) the stream's URI, which MediaPlayer plays.
package com.google.android.exoplayer.d.a;

import android.content.Context;
import android.net.Uri;

public class e implements b.f {
    private final Uri uri;

    public e(Context context, String userAgent, String url, com.google.android.exoplayer.d.b drmCallback) {
        this.uri = Uri.parse(url);
    }

    @Override
    public Uri a() {
        return uri;
    }
}
