// Stand-in for the kit's native library (not served) under the Robolectric host: a shadow,
// registered in robolectric.properties, that hands the input AegisGLView gives native code to the
// stand-in engine (stubs/.../AegisEngine). robolectric.properties also instruments the kit's
// package, so its other native methods do nothing, not throw (ShadowCTTS and
// ShadowCSoundEffectPlayback hand theirs to the engine).
package hk.com.belnozo.TDPKit;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(AegisGLView.class)
public class ShadowAegisGLView extends ShadowGLSurfaceView {
    @Implementation
    protected void nativeOnTouchEvent(AegisEvent ev) {
        AegisEngine.onInput(ev);
    }

    @Implementation
    protected void nativePostEvent(Object ev) {
        AegisEngine.onInput(ev);
    }

    @Implementation
    protected void nativeKeyboardSendText(String strText, String strExt, String strDone) {
        AegisEngine.onKeyboardText(strText, strExt, strDone);
    }

    @Implementation
    protected void postNotification(Map<String, String> params) {
        AegisEngine.onInput(params);
    }
}
