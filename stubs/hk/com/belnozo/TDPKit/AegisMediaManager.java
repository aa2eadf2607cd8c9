// Stand-in for the kit's missing media manager that TDPKitHelper.GetMediaManager() returns (not
// served). It holds the kit's on-screen keyboard state; the keyboard itself (AegisKeyboardView)
// comes in with the kit's services, and until then none is opened.
package hk.com.belnozo.TDPKit;

public class AegisMediaManager {
    private boolean keyboardShowing;

    public boolean isKeyboardShowing() {
        return keyboardShowing;
    }

    public void closeKeyboard() {
        keyboardShowing = false;
    }
}
