// Stand-in for the kit's missing InputManagerCompat (not served): hands on to the platform's
// android.hardware.input.InputManager, which every supported SDK (21 and later) has.
package hk.com.belnozo.TDPKit.inputmanagercompat;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public interface InputManagerCompat {
    /**
     * The listener hears of game controllers being added, removed or changed, on the handler's
     * thread (the caller's when null), while the owner is resumed.
     */
    void registerInputDeviceListener(InputDeviceListener listener, Handler handler);

    void onPause();

    void onResume();

    interface InputDeviceListener {
        void onInputDeviceAdded(int deviceId);

        void onInputDeviceRemoved(int deviceId);

        void onInputDeviceChanged(int deviceId);
    }

    class Factory {
        public static InputManagerCompat getInputManager(Context context) {
            return new Platform((InputManager) context.getSystemService(Context.INPUT_SERVICE));
        }
    }

    class Platform implements InputManagerCompat {
        private final InputManager inputManager;
        private final Map<InputManager.InputDeviceListener, Handler> listeners = new HashMap<>();

        Platform(InputManager inputManager) {
            this.inputManager = inputManager;
        }

        @Override
        public void registerInputDeviceListener(final InputDeviceListener listener, Handler handler) {
            InputManager.InputDeviceListener platformListener = new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int deviceId) {
                    listener.onInputDeviceAdded(deviceId);
                }

                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    listener.onInputDeviceRemoved(deviceId);
                }

                @Override
                public void onInputDeviceChanged(int deviceId) {
                    listener.onInputDeviceChanged(deviceId);
                }
            };
            listeners.put(platformListener, handler);
            inputManager.registerInputDeviceListener(platformListener, handler);
        }

        @Override
        public void onPause() {
            for (InputManager.InputDeviceListener l : listeners.keySet()) {
                inputManager.unregisterInputDeviceListener(l);
            }
        }

        @Override
        public void onResume() {
            for (Map.Entry<InputManager.InputDeviceListener, Handler> e : listeners.entrySet()) {
                inputManager.registerInputDeviceListener(e.getKey(), e.getValue());
            }
        }
    }
}
