// Stand-in for ExoPlayer r1 demo's other (extractor) renderer builder, under the shortened name the kit calls
// (not served): it hands the stand-in player (b) the stream's URI, which MediaPlayer plays.
package com.google.android.exoplayer.d.a;

import android.content.Context;
import android.net.Uri;

public class c implements b.f {
    private final Uri uri;

    public c(Context context, String userAgent, Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri a() {
        return uri;
    }
}
