// Stand-in for the kit's missing AegisSetEGLConfigChooser (not served): picks an OpenGL ES 2
// config whose colour channels hold values up to the given maximum (255: 8 bits each), with a
// 16-bit depth buffer.
package hk.com.belnozo.TDPKit;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class AegisSetEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private final int channelBits;

    public AegisSetEGLConfigChooser(int channelMax) {
        channelBits = 32 - Integer.numberOfLeadingZeros(channelMax);
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attribs = {
                EGL10.EGL_RED_SIZE, channelBits,
                EGL10.EGL_GREEN_SIZE, channelBits,
                EGL10.EGL_BLUE_SIZE, channelBits,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0) {
            throw new IllegalArgumentException("No OpenGL ES 2 config with " + channelBits + "-bit colour");
        }
        return configs[0];
    }
}
