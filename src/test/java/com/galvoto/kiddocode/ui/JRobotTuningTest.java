package com.galvoto.kiddocode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotEventListener;
import com.galvoto.kiddocode.robot.RobotFinderListener;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.robot.RobotSettings;
import com.galvoto.kiddocode.standin.StandInRobot;
import com.galvoto.kiddocode.storage.FileManager;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The tuning jobs on a wide screen, with the stand-in JRobot connected as the lesson screen has it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class JRobotTuningTest {
    private static final String DRAWING = "{drawingFile:'jrobot.png',jointSize:{w:10,h:10},joints:["
            + "{id:1,info:{jointPos:{x:20,y:20},labelOffset:'top'}},{id:10,info:{jointPos:{x:70,y:20},labelOffset:'top'}}]}";

    private final RobotManager manager = RobotManager.getInstance();
    private final List<String> names = new CopyOnWriteArrayList<>();
    private StandInRobot stand;
    private JRobotTuningActivity activity;

    private final RobotEventListener events = new RobotEventListener() {
        public void onCharEvent(char value) {}
        public void onIntEvent(int value) {}
        public void onRobotConnected(RobotController robot) {}
        public void onRobotDisconnected(RobotController robot) {}
    };

    @Before
    public void connectRobotAndOpenTuning() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DatagramSocket udp = new DatagramSocket(0, loopback)) {
            RobotSettings.announcePort = udp.getLocalPort();
        }
        stand = new StandInRobot(StandInRobot.Kind.JROBOT, "JR-9");
        RobotSettings.controlPort = stand.start(0);
        stand.announce(RobotSettings.announcePort);
        manager.addDriver("JRobot", new RobotFinderListener() {
            public void onRobotsFound(String type, List<String> list) { names.addAll(list); }
            public void onBluetoothDisabled() {}
            public void onBluetoothError() {}
        });
        manager.startDriver("JRobot");
        await(() -> names.contains("JR-9"));
        manager.connectRobotAndStart("JRobot", "JR-9", events);
        await(() -> manager.getFirstRobot(0) != null && stand.commands().size() > 1);

        Bitmap drawing = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        drawing.compress(Bitmap.CompressFormat.PNG, 100, png);
        new File(FileManager.getInstance().getScratchDir()).mkdirs(); // as copyWebAssets leaves it
        FileManager.getInstance().saveScratchFileWithDirs("jrobot.png", png.toByteArray());
        // As the lesson screen opens it
        Intent intent = new Intent().putExtra("robotDrawingFile", "lesson1").putExtra("robotDrawingConfig", DRAWING);
        ActivityController<JRobotTuningActivity> controller =
                Robolectric.buildActivity(JRobotTuningActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void disconnect() {
        manager.disconnectAllRobots();
        manager.disconnectAllDrivers();
        stand.stop();
    }

    @Test
    public void calibrateEditMotionsReverseServoAndFinish() throws Exception {
        // Joint calibration: pick joint 1 on the drawing and type its minimum.
        Fragment calibration = select(1);
        tapJoint(calibration, 20, 20);
        await(() -> ((TextView) calibration.getView().findViewById(R.id.jointNumText)).getText().toString()
                .equals(activity.getString(R.string.jointNo, "1")));
        calibration.getView().findViewById(R.id.jointMinValueEdit).performClick();
        AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("-300");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> sent(">mi00") != null && signed(sent(">mi00")) == -300);
        // Then drag the maximum (its thumb sits mid-bar at 0) to the right and let go.
        View bar = calibration.getView().findViewById(R.id.jointMinMaxValueSeekBar);
        TextView maxText = calibration.getView().findViewById(R.id.jointMaxValueEdit);
        assertEquals("0", maxText.getText().toString());
        int homes = count("$hp");
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        assertTrue(((android.widget.RadioButton) calibration.getView().findViewById(R.id.maxRadio)).isChecked());
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.7f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, y, 0));
        int max = Integer.parseInt(maxText.getText().toString());
        assertTrue(max > 0);
        await(() -> signed(sent(">ma00")) == max && signed(sent(">mi00")) == -300 && count("$hp") > homes);

        // Motion editor: two poses, tested on the robot, saved, picked again, deleted.
        Fragment editor = select(0);
        RecyclerView poses = ((DragListView) editor.getView().findViewById(R.id.posesList)).getRecyclerView();
        clickLastRow(poses);
        clickLastRow(poses);
        assertEquals(activity.getString(R.string.totalPoses, 2),
                ((TextView) editor.getView().findViewById(R.id.totalPosesText)).getText().toString());
        editor.getView().findViewById(R.id.testMotionBtn).performClick();
        await(() -> stand.commands().contains("$mp45"));

        editor.getView().findViewById(R.id.saveMotionBtn).performClick();
        idle();
        SaveMotionDialog save = (SaveMotionDialog) editor.getChildFragmentManager().findFragmentByTag("dialog_save_motion");
        ((EditText) save.getView().findViewById(R.id.motionNameEdit)).setText("wave");
        save.getView().findViewById(R.id.saveButton).performClick();
        idle();
        assertTrue(manager.getMotionNames().contains("wave"));

        editor.getView().findViewById(R.id.newMotionBtn).performClick();
        idle();
        editor.getView().findViewById(R.id.openMotionBtn).performClick();
        idle();
        MotionPickerDialog picker = (MotionPickerDialog) editor.getChildFragmentManager().findFragmentByTag("dialog_open_motion");
        RecyclerView yours = ((DragListView) picker.getChildFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.textListView)).getRecyclerView();
        layOut(yours);
        yours.getChildAt(0).performClick();
        idle();
        assertEquals(activity.getString(R.string.motionEditor) + " : wave",
                ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        assertEquals(activity.getString(R.string.totalPoses, 2),
                ((TextView) editor.getView().findViewById(R.id.totalPosesText)).getText().toString());

        editor.getView().findViewById(R.id.saveMotionBtn).performClick();
        idle();
        save = (SaveMotionDialog) editor.getChildFragmentManager().findFragmentByTag("dialog_save_motion");
        RecyclerView saved = ((DragListView) save.getView().findViewById(R.id.textListView)).getRecyclerView();
        layOut(saved);
        saved.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        assertFalse(manager.getMotionNames().contains("wave"));
        save.getView().findViewById(R.id.cancelButton).performClick();
        idle();

        // Settings: reverse servo 10, the second of the first pair (slot 0x0c on the robot).
        Fragment settings = select(2);
        ListView rows = settings.getView().findViewById(R.id.settingsList);
        layOut(rows);
        ((Switch) rows.getChildAt(1).findViewById(R.id.modeSwitch)).setChecked(true);
        await(() -> stand.commands().contains(">jf0c1"));

        activity.findViewById(R.id.doneBtn).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("resultMotionDataChanged", false));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void narrowScreenKeepsCalibrationAloneAndStopsWhenTheRobotDisconnects() throws Exception {
        android.support.design.widget.TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(1, tabs.getTabCount());
        assertEquals(activity.getString(R.string.jointCalibration), tabs.getTabAt(0).getText().toString());
        Fragment calibration = select(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moreBtn).getVisibility());
        tapJoint(calibration, 70, 20);
        TextView jointNum = calibration.getView().findViewById(R.id.jointNumText);
        await(() -> jointNum.getText().toString().equals(activity.getString(R.string.jointNo, "10")));

        manager.disconnectRobot("JRobot", "JR-9");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                        .equals(activity.getString(R.string.robotDisconnected)));
        assertEquals(activity.getString(R.string.jointNo, "-"), jointNum.getText().toString());
    }

    /** Selects a tab as a tap does and returns the page shown. */
    private Fragment select(int tab) throws Exception {
        ((android.support.design.widget.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().getParent() != null && f.isVisible() && f.getUserVisibleHint())
                return f;
        }
        throw new AssertionError("no page " + tab);
    }

    /** Taps a joint of the drawing where DrawingDataFragment draws it. */
    private void tapJoint(Fragment page, int x, int y) {
        DrawingDataFragment drawing = (DrawingDataFragment) page.getChildFragmentManager().getFragments().get(0);
        ViewGroup root = (ViewGroup) drawing.getView();
        View overlay = null;
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof DrawingDataFragment.TouchOverlayView)
                overlay = root.getChildAt(i);
        float scale = Math.min(overlay.getWidth(), overlay.getHeight()) / 100f;
        float left = (overlay.getWidth() - 100 * scale) / 2, top = (overlay.getHeight() - 100 * scale) / 2;
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                left + (x + 5) * scale, top + (y + 5) * scale, 0));
    }

    private void clickLastRow(RecyclerView list) {
        layOut(list);
        list.getChildAt(list.getChildCount() - 1).performClick();
        idle();
    }

    private String sent(String prefix) {
        String last = null;
        for (String c : stand.commands())
            if (c.startsWith(prefix))
                last = c;
        return last;
    }

    private int count(String command) {
        int n = 0;
        for (String c : stand.commands())
            if (c.equals(command))
                n++;
        return n;
    }

    private static int signed(String command) {
        int v = Integer.parseInt(command.substring(5, 8), 16);
        return v >= 0x800 ? v - 0x1000 : v;
    }

    private static void layOut(View view) {
        idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 1200);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
