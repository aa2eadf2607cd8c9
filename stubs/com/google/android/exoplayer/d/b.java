// Stand-in for ExoPlayer r1 demo's SmoothStreaming test DRM callback, under the shortened name the
// kit calls (not served). The stand-in player (d.a.b) plays through MediaPlayer and has no DRM.
package com.google.android.exoplayer.d;

public class b {
}
