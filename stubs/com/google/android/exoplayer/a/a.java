// Stand-in for ExoPlayer r1's AudioCapabilities, under the shortened name the kit calls (not
// served): whether the current audio output (e.g. HDMI) is plugged in, and its channel count.
package com.google.android.exoplayer.a;

public class a {
    public final boolean plugged;
    public final int maxChannelCount;

    public a(boolean plugged, int maxChannelCount) {
        this.plugged = plugged;
        this.maxChannelCount = maxChannelCount;
    }
}
