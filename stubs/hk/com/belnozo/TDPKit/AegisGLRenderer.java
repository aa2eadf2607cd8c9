// Stand-in for the kit's missing renderer AegisGLRenderer (not served). The native engine's 3-D
// pages are not rebuilt: each frame clears the screen, and the first frame after a resume tells
// native code of the resume. There is no screen recorder.
package hk.com.belnozo.TDPKit;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AegisGLRenderer implements GLSurfaceView.Renderer {
    private volatile boolean bQuitting;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (bQuitting) {
            return;
        }
        TDPKitView view = TDPKitManager.getInstance().getTDPKitView();
        if (view != null) {
            view.callNativeOnResume();
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Frames drawn after this leave the screen as it is.
     */
    public void setQuittingStopOnDrawAction() {
        bQuitting = true;
    }

    /**
     * Null: no recording is started.
     */
    public String startRecorder(Map<String, String> params) {
        return null;
    }

    /**
     * Null: there is no recording to finish.
     */
    public String stopRecorder(String resultScript) {
        return null;
    }
}
