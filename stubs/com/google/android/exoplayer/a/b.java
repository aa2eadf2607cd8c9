// Stand-in for ExoPlayer r1's AudioCapabilitiesReceiver, under the shortened names the kit calls
// (not served): between a() and b() it tells its listener of each HDMI audio plug change.
package com.google.android.exoplayer.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class b {
    public interface b_2 {
        void onAudioCapabilitiesChanged(a audioCapabilities);
    }

    private final Context context;
    private final b_2 listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            listener.onAudioCapabilitiesChanged(new a(intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1,
                    intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2)));
        }
    };

    public b(Context context, b_2 listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Starts listening. */
    public void a() {
        context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
    }

    /** Stops listening. */
    public void b() {
        context.unregisterReceiver(receiver);
    }
}
