// Stand-in for the kit's native library under Robolectric (see ShadowAegisGLView): CTTS's state
// callback goes to the stand-in engine.
package hk.com.belnozo.TDPKit;

import hk.com.belnozo.TDPKit.TextToSpeech.CTTS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CTTS.class)
public class ShadowCTTS {
    @Implementation
    protected void onTextToSpeechStateChanged(long nativePtr, String state) {
        AegisEngine.onSpeechState(nativePtr, state);
    }
}
