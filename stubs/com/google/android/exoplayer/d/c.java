// Stand-in for ExoPlayer r1 demo's Widevine test DRM callback, under the shortened name the kit
// calls (not served): it keeps the content id and provider. The stand-in player (d.a.b) plays
// through MediaPlayer and has no DRM.
package com.google.android.exoplayer.d;

public class c {
    public final String contentId;
    public final String provider;

    public c(String contentId, String provider) {
        this.contentId = contentId;
        this.provider = provider;
    }
}
