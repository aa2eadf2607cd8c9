// Stand-in for the kit's missing JNI bridge that TDPKitHelper.GetJNIBridge() returns (not served):
// its native* calls hand the host's results and readings to the stand-in engine (AegisEngine) as
// input, on the GL thread that AegisGLView queues them to.
package hk.com.belnozo.TDPKit;

public class AegisJNIBridge {
    public void nativeContactListPopulated(long handle, String result) {
        AegisEngine.onInput(result);
    }

    public void nativePhotoAlbumPopulated(long handle, String result) {
        AegisEngine.onInput(result);
    }

    public void nativeOnExternalImageClick(String pageId, String widgetId) {
        AegisEngine.onInput(pageId + "/" + widgetId);
    }

    public void nativeSensorEvent(AegisSensorEvent ev) {
        AegisEngine.onInput(ev);
    }

    public void nativeAuthorizeMessage(AuthorizeMessage message) {
        AegisEngine.onInput(message);
    }

    public void closeKeyboard() {
        TDPKitHelper.GetMediaManager().closeKeyboard();
    }
}
