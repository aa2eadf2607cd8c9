/*
 * Runs the kit manager inside a plain activity and checks how the engine answers JSON host
 * commands for a virtual robot, how the app's URL schemes set the launch file, and how touches and
 * back presses reach the engine. Each test first sends its commands through the manager. Running
 * the main looper delivers the engine's answers to the pages listener, which writes a short
 * summary of each into received. Touch input arrives from the GL thread, so it is read by polling
 * the static AegisEngine.lastInput.
 */
package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TDPKitTest {
    /**
     * Space-separated summaries of the messages received, such as "cdRxLogin:errNone"; host()
     * clears it.
     */
    private final StringBuilder received = new StringBuilder();
    private TDPKitView view;

    @Before
    public void startKitView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TDPKitManager.getInstance().onApplicationCreate(activity.getApplicationContext());
        TDPKitManager.getInstance().setTDPPagesListener(msg -> {
            try {
                JSONObject json = new JSONObject(msg);
                // A summary is the code followed by ":value" for each listed key that the message
                // holds, in the order of this list, so result comes before robotId.
                received.append(' ').append(json.getString("code"));
                for (String key : new String[]{"result", "robotId", "robotIds", "batteryLevel", "distCm"}) {
                    if (json.has(key)) received.append(':').append(json.get(key));
                }
            } catch (Exception e) {
                // A message that isn't JSON, or has no code, is rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });
        view = new TDPKitView(activity);
    }

    @After
    public void stopListening() {
        // The manager comes from getInstance, so the listener is removed to stop it writing into
        // this test's builder.
        TDPKitManager.getInstance().setTDPPagesListener(null);
    }

    /** What the engine answers to host commands, once the main looper has run for the given time. */
    private String host(long millis, String... commands) {
        // Clears the summaries of earlier calls.
        received.setLength(0);
        for (String command : commands) {
            TDPKitManager.getInstance().send(command);
        }
        // Runs main tasks due within the given time; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return received.toString().trim();
    }

    private static String robot(String action) {
        return "{code:kcCmdRobot,robotId:VR1," + action + "}";
    }

    @Test
    public void engineAnswersTheHostProtocolForAVirtualRobot() {
        // With no commands, only the ready message that startup queued is delivered.
        assertEquals("cdCmdReady", host(0));
        assertEquals("cdRxLogin:errNone", host(0, "{code:kcTxLogin,userId:u1}"));
        assertEquals("cdRxRobotList:[\"VR1\",\"VR2\",\"VR3\"]", host(0, "{code:kcTxRobotList}"));
        assertEquals("cdRxConnectRobot:errNone:VR1 cdCmdBatteryChanged:VR1:100",
                host(0, "{code:kcTxConnectRobot,robotId:VR1}"));
        // A second connect to VR1 answers errState; the unknown VR9 answers errNoRobot, and each
        // echoes its robot id.
        assertEquals("cdRxConnectRobot:errState:VR1 cdRxConnectRobot:errNoRobot:VR9",
                host(0, "{code:kcTxConnectRobot,robotId:VR1}", "{code:kcTxConnectRobot,robotId:VR9}"));

        // VR1 stands 100 cm from the wall it faces, beyond the radar's 50 cm.
        assertEquals("cdCmdRadarStateChanged:VR1:-1", host(0, robot("action:radar,on:yes")));
        // Each move or turn lowers the battery by 1 (99, then 98, 97, 96, 95 below); 60 cm forward
        // from 100 cm leaves 40 cm.
        assertEquals("cdCmdBatteryChanged:VR1:99 cdCmdRadarStateChanged:VR1:40",
                host(0, robot("action:move,dir:forward,distCm:'60'")));
        assertEquals("cdCmdBatteryChanged:VR1:98 cdCmdRadarStateChanged:VR1:-1",
                host(0, robot("action:turn,dir:right,degree:'90',speed:'5'")));
        assertEquals("cdCmdBatteryChanged:VR1:97 cdCmdBatteryChanged:VR1:96 cdCmdRadarStateChanged:VR1:30",
                host(0, robot("action:move,dir:backward,speed:'20',timeMs:'1000'"), robot("action:turn,dir:left,degree:'180'")));
        // Driven by a vector, it goes 3 cm each 100 ms tick until stopped.
        assertEquals("cdCmdBatteryChanged:VR1:95 cdCmdRadarStateChanged:VR1:27 cdCmdRadarStateChanged:VR1:24",
                host(200, robot("action:vector,dx:'0',dy:'1'")));
        // After stop and falldown, even a move brings no answer within 300 ms.
        assertEquals("", host(300, robot("action:stop"), robot("action:falldown"), robot("action:move,dir:forward,distCm:'10'")));

        assertEquals("cdRxDisconnectRobot:errNone:VR1", host(0, "{code:kcTxDisconnectRobot,robotId:VR1}"));
        // Once VR1 is disconnected, robot commands bring no answer.
        assertEquals("", host(0, robot("action:move,dir:forward,distCm:'10'")));
    }

    @Test
    public void pageOpensByTheAppsOwnUrlSchemeFromTheKitsPinnedStrings() {
        TDPKitManager.getInstance().openCustomUrl("kiddocodetdp://opentdpfile/stage%201.tdp");
        // %20 decodes to a space; each of the two schemes sets filepath from its own path.
        assertEquals("stage 1.tdp", TDPKitManager.getInstance().mLaunchParams.get("filepath"));
        TDPKitManager.getInstance().openCustomUrl("kiddocodeiqo://openiqofile/quiz.iqo");
        assertEquals("quiz.iqo", TDPKitManager.getInstance().mLaunchParams.get("filepath"));
    }

    private static <T> T awaitInput(Class<T> type) throws InterruptedException {
        // Polls for about 5 s; a value of another type left at the end makes the cast throw.
        for (int i = 0; i < 500 && !type.isInstance(AegisEngine.lastInput); i++) {
            Thread.sleep(10);
        }
        return type.cast(AegisEngine.lastInput);
    }

    @Test
    public void touchOnTheGlViewReachesTheEngineAndTheGlThreadLivesOn() throws Exception {
        // Cleared so that an earlier input can't pass as this touch.
        AegisEngine.lastInput = null;
        // Event time 7 with x 10.9, which reaches the engine as 10, as the assert below shows.
        view.getAegisGLView().onTouchEvent(MotionEvent.obtain(0, 7, MotionEvent.ACTION_DOWN, 10.9f, 20f, 0));

        AegisEvent touch = awaitInput(AegisEvent.class);
        assertEquals("10,20 id 1 state 1 gesture 1 at 7", touch.touchPtX + "," + touch.touchPtY + " id " + touch.touchId
                + " state " + touch.touchStatus + " gesture " + touch.gestureType + " at " + touch.timestamp);
        AegisEngine.lastInput = null;
        view.getAegisGLView().onTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 10f, 20f, 0));
        touch = awaitInput(AegisEvent.class);
        assertEquals("state 3 gesture 3", "state " + touch.touchStatus + " gesture " + touch.gestureType);

        // The back press reaches the engine as an AegisBackEvent named "Back".
        TDPKitManager.getInstance().onBackPressed();
        assertEquals("Back", awaitInput(AegisBackEvent.class).eventName);
    }
}
