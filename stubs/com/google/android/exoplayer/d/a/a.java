// Stand-in for ExoPlayer r1 demo's DASH renderer builder, under the shortened name the kit calls
// (not served): it hands the stand-in player (b) the stream's URI, which MediaPlayer plays.
package com.google.android.exoplayer.d.a;

import android.content.Context;
import android.net.Uri;

public class a implements b.f {
    private final Uri uri;

    public a(Context context, String userAgent, String url, com.google.android.exoplayer.d.c drmCallback) {
        this.uri = Uri.parse(url);
    }

    @Override
    public Uri a() {
        return uri;
    }
}
