// Stand-in for the kit's native library under Robolectric (see ShadowAegisGLView): the sound
// effects' finished callback goes to the stand-in engine.
package hk.com.belnozo.TDPKit;

import hk.com.belnozo.TDPKit.SoundEffect.CSoundEffectPlayback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CSoundEffectPlayback.class)
public class ShadowCSoundEffectPlayback {
    @Implementation
    protected void onPlayFinished(long nativePtr, String soundId) {
        AegisEngine.onSoundFinished(nativePtr, soundId);
    }
}
