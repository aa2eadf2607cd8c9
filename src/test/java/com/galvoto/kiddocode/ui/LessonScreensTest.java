package com.galvoto.kiddocode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.Recorder;
import com.galvoto.kiddocode.api.LessonsListener;
import com.galvoto.kiddocode.api.ProjectListener;
import com.galvoto.kiddocode.api.ResultListener3;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.model.Block;
import com.galvoto.kiddocode.model.ControlBlock;
import com.galvoto.kiddocode.model.Course;
import com.galvoto.kiddocode.ml.MlCommandHandler;
import com.galvoto.kiddocode.model.Lesson;
import com.galvoto.kiddocode.session.SessionManager;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotEventListener2;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.robot.RobotSettings;
import com.galvoto.kiddocode.standin.StandInRobot;
import com.galvoto.kiddocode.standin.StandInData;
import com.galvoto.kiddocode.standin.WebServiceStandIn;
import com.galvoto.kiddocode.storage.FileManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lesson screens as the app opens them: the intent CourseSelectionActivity writes, against the
 * stand-in server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LessonScreensTest.Page.class)
public class LessonScreensTest {
    /** The WebView as the page sees it: every script Java hands it, in order. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        /** The messages sent to the page so far that contain part. */
        static List<String> sent(String part) {
            List<String> found = new ArrayList<>();
            for (String script : scripts)
                if (script.contains(part))
                    found.add(script);
            return found;
        }
    }

    private WebServiceStandIn server;
    private Path data;
    private StandInRobot robot;
    private final List<Object[]> calls = new ArrayList<>();
    private ActivityController<? extends Activity> screen;

    @Before
    public void startServerAndLogIn() throws Exception {
        Page.scripts.clear();
        data = StandInData.copy();
        server = StandInData.start(data);
        SessionManager.getInstance().setProject(null);
        WebServiceClient.getInstance().loginWithCredentials(listener(ProjectListener.class), "alice", "secret", null);
        assertEquals("onProjectLoaded", next()[0]);
    }

    @After
    public void stop() {
        if (screen != null)
            screen.pause().stop().destroy();
        RobotManager.getInstance().disconnectAllRobots();
        RobotManager.getInstance().disconnectAllDrivers();
        if (robot != null)
            robot.stop();
        server.stop();
    }

    private <T> T listener(Class<T> type) {
        return Recorder.listener(calls, type);
    }

    private Object[] next() {
        waitFor(() -> !calls.isEmpty());
        return calls.remove(0);
    }

    /** Runs the main looper until the condition holds (servers answer on their own threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens a lesson as CourseSelectionActivity does (launchBlockly / launchRobotControl). */
    @SuppressWarnings("unchecked")
    private <A extends Activity> A openLesson(Class<A> type, String courseId, String lessonId, String robotType) {
        WebServiceClient.getInstance().listCourses(listener(ResultListener3.class), Arrays.asList(robotType), null);
        Course course = null;
        for (Object c : (List<?>) next()[1])
            if (((Course) c).id.equals(courseId))
                course = (Course) c;
        WebServiceClient.getInstance().listLessons(listener(LessonsListener.class), courseId, null, Arrays.asList(robotType));
        ArrayList<Lesson> lessons = (ArrayList<Lesson>) next()[1];
        Lesson lesson = null;
        for (Lesson l : lessons)
            if (l.id.equals(lessonId))
                lesson = l;
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.galvoto.kiddocode", type.getName());
        intent.putExtra("course", course);
        intent.putExtra("lesson", lesson);
        intent.putExtra("lessonList", lessons);
        screen = Robolectric.buildActivity(type, intent).setup();
        return (A) screen.get();
    }

    /** The page loads once its stencils are in; it is told it finished as the WebView would. */
    static ShadowWebView pageOf(Activity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        waitFor(() -> page.getLastLoadedUrl() != null);
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        return page;
    }

    static String waitForScript(String part) {
        waitFor(() -> !Page.sent(part).isEmpty());
        return Page.sent(part).get(0);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void wideScreenOpensTheLessonWithItsStencilsAndDefaultProgram() throws Exception {
        BlocklyActivity activity = openLesson(BlocklyActivity.class, "c1", "l1", "Explorer");
        WebView webView = activity.findViewById(R.id.webView);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(shadowOf(progress).getMessage().toString().endsWith("0%"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches("http://localhost:\\d+/mScratch/index\\.html.*"));
        try (Scanner served = new Scanner(new URL(shadowOf(webView).getLastLoadedUrl()).openStream(), "UTF-8")) {
            assertTrue(served.useDelimiter("\\A").next().contains("lesson.js"));
        }

        Page.scripts.clear();
        pageOf(activity);
        assertTrue(!progress.isShowing());
        assertTrue(waitForScript("import:").contains("mScratch\\\\\\/program.xml"));
        assertEquals(1, Page.sent("updateStencils:basic.xml,explorer.json").size());
        assertTrue(Page.scripts.get(0).contains("updateStencils"));
        assertNull(activity.getSavedFileName());

        // Each stencil is a toolbox category as lesson.js reads it, and they define the program's
        // blocks, whose commands make the lesson's robot act.
        standIn(StandInRobot.Kind.EXPLORER, "Explorer-01");
        menu(activity, "Connect robot", true);
        menu(activity, "Explorer-01", true);
        waitFor(() -> RobotManager.getInstance().getRobot("Explorer", "Explorer-01") != null);
        Matcher block = Pattern.compile("block type=\"(\\w+)\"").matcher(FileManager.getInstance().readScratchFile("program.xml"));
        assertTrue(block.find());
        do
            pageSends(activity, command(block.group(1), "basic.xml", "explorer.json"));
        while (block.find());
        waitFor(() -> robot.commands().contains("$mp01"));
    }

    /** The command lesson.js sends for a block of these stencils, its fields at their toolbox values. */
    static String command(String type, String... stencils) throws Exception {
        for (String stencil : stencils) {
            JSONArray blocks = new JSONObject(FileManager.getInstance().readScratchFile(stencil)).getJSONArray("blocks");
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block == null || !block.getString("type").equals(type))
                    continue;
                String command = block.getString("command");
                JSONArray fields = block.optJSONArray("args0");
                for (int f = 0; fields != null && f < fields.length(); f++) {
                    JSONObject field = fields.getJSONObject(f);
                    Object value = field.has("options") ? field.getJSONArray("options").getJSONArray(0).get(1) : field.get("value");
                    command = command.replace("{" + field.getString("name") + "}", String.valueOf(value));
                }
                return command;
            }
        }
        throw new AssertionError(type + " is in no stencil");
    }

    /** The page sends these commands through its bridge, as bridge.js queues them. */
    static void pageSends(Activity activity, String... commands) throws JSONException {
        JSONArray queue = new JSONArray();
        for (String command : commands)
            queue.put(new JSONObject().put("data", command));
        pageQueues(activity, queue);
    }

    static void pageQueues(Activity activity, JSONArray queue) {
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "wvjbscheme://__WVJB_QUEUE_MESSAGE__"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(queue.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The toolbar button with this label. */
    static View toolbarButton(Activity activity, String label) {
        ViewGroup buttons = activity.findViewById(R.id.buttonsLayout);
        return buttons.getChildAt(toolbar(activity).indexOf(label)).findViewById(R.id.button);
    }

    static List<String> toolbar(Activity activity) {
        List<String> labels = new ArrayList<>();
        ViewGroup buttons = activity.findViewById(R.id.buttonsLayout);
        for (int i = 0; i < buttons.getChildCount(); i++)
            labels.add(((Button) buttons.getChildAt(i).findViewById(R.id.button)).getText().toString());
        return labels;
    }

    private BlocklyActivity openWideLesson() {
        BlocklyActivity activity = openLesson(BlocklyActivity.class, "c1", "l1", "Explorer");
        pageOf(activity);
        waitForScript("import:");
        return activity;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void pageCommandsReachTheConsoleServerBlockSearchAndCanvas() throws Exception {
        BlocklyActivity activity = openWideLesson();
        pageSends(activity, "debug-features,console,search,canvas", "debug-print,hello, robot", "server-send-message,from lesson 1",
                "search-JSON,{\"cmd\":\"blockCreated\",\"blockId\":\"b1\",\"type\":\"blockTypeFunction\",\"value\":\"dance\"}");
        assertTrue(toolbar(activity).containsAll(Arrays.asList("Info", "Console", "Search", "Canvas")));
        assertTrue(((TextView) activity.findViewById(R.id.logText)).getText().toString().contains("hello, robot"));
        Path log = data.resolve("messages/c1_l1.csv");
        waitFor(() -> Files.exists(log));
        assertTrue(new String(Files.readAllBytes(log), "UTF-8").contains("from lesson 1"));

        ListView found = activity.findViewById(R.id.blockMoreInfoList);
        assertEquals("dance", found.getItemAtPosition(0));
        found.performItemClick(null, 0, 0);
        activity.findViewById(R.id.buttonFind).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String find = Page.sent("blockTypeFunction").get(0);
        assertTrue(find, find.contains("blockTypeFunction") && find.contains("dance"));

        Fragment canvas = activity.getSupportFragmentManager().findFragmentById(R.id.canvasView)
                .getChildFragmentManager().findFragmentById(R.id.canvasDrawingFragment);
        ViewGroup drawn = canvas.getView().findViewById(R.id.canvasImg);
        int before = drawn.getChildCount();
        pageSends(activity, "canvas-JSON,{\"cmd\":\"draw-symbol\",\"symbol\":\"circle\",\"x\":1,\"y\":1,\"size\":1}");
        assertEquals(before + 1, drawn.getChildCount());

        // A move ends with its callback label sent back to the page.
        toolbarButton(activity, "Canvas").performClick();
        pageSends(activity, "canvas-JSON,{cmd:'draw-image',url:'mlPImg,none',name:'s1',x:1,y:1,w:1,h:1,anchor:'center',aspect:'fill'}",
                "canvas-JSON,{cmd:'move-image',name:'s1',x:3,y:1,dur:'100',funcId:'moved'}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(waitForScript("callbackFunc").contains("moved"));
    }

    @Test
    @Config(qualifiers = "sw360dp-w640dp-h360dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured in real fonts
    public void narrowScreenOpensRobotControlWithItsJoypad() {
        RobotControlActivity activity = openLesson(RobotControlActivity.class, "c1", "l1", "Explorer");
        pageOf(activity);
        assertTrue(waitForScript("import:").contains("program.xml"));
        assertEquals("", ((Button) activity.findViewById(R.id.titleBtn)).getText().toString());
        // Every control of the top row shows on a landscape phone, and the menu button opens the menu.
        ViewGroup top = (ViewGroup) activity.findViewById(R.id.menuBtn).getParent();
        for (int i = 0; i < top.getChildCount(); i++) {
            int[] at = new int[2];
            top.getChildAt(i).getLocationInWindow(at);
            assertTrue(i + " at " + at[0], at[0] >= 0 && at[0] + top.getChildAt(i).getWidth() <= activity.getWindow().getDecorView().getWidth());
        }
        // A program's name keeps to one line, so the row keeps its height.
        int height = top.getHeight();
        activity.onLessonSelected("marten-walk");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(height, top.getHeight());
        activity.findViewById(R.id.menuBtn).performClick();
        assertTrue(activity.popupWindow.isShowing());
        View joypad = activity.findViewById(R.id.joypad3Btn);
        joypad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        joypad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Page.sent("btn3-pressed").size());
        assertEquals(1, Page.sent("btn3-released").size());
    }

    /** The page answers the app's request for its blocks (export:) with this program. */
    static void pageExports(Activity activity, String xml) throws JSONException {
        waitFor(() -> !Page.sent("export:").isEmpty());
        List<String> exports = Page.sent("export:");
        Matcher id = Pattern.compile("java_cb_\\d+").matcher(exports.get(exports.size() - 1));
        assertTrue(id.find());
        Page.scripts.removeAll(exports);
        pageQueues(activity, new JSONArray().put(new JSONObject().put("responseId", id.group()).put("responseData", xml)));
    }

    /** Clicks the settings menu's row with this label, opening the menu first. */
    static ControlBlock menu(BaseMenuActivity activity, String label, boolean click) {
        if (activity.popupWindow == null && activity instanceof BlocklyActivity)
            ((BlocklyActivity) activity).onMenuBtnClick(activity.findViewById(R.id.menuButton));
        else if (activity.popupWindow == null)
            ((RobotControlActivity) activity).onMenuBtnClick(activity.findViewById(R.id.menuBtn));
        ListView rows = activity.popupWindow.getContentView().findViewById(R.id.menuList);
        waitFor(() -> row(rows, label) >= 0);
        int position = row(rows, label);
        ControlBlock item = (ControlBlock) rows.getItemAtPosition(position);
        if (click)
            rows.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return item;
    }

    static String text(Path path) {
        try {
            return new String(Files.readAllBytes(path), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static int row(ListView rows, String label) {
        for (int i = 0; i < rows.getCount(); i++)
            if (label.equals(((Block) rows.getItemAtPosition(i)).label))
                return i;
        return -1;
    }

    /** Answers the latest dialog with its positive button, typing text first if it asks for some. */
    static void confirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null)
            ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void programsAreSavedListedOpenedSavedAsAndDeleted() throws Exception {
        BlocklyActivity activity = openWideLesson();
        menu(activity, "Save program as", true);
        confirm("mine");
        pageExports(activity, "<xml><block type=\"robot_move\"></block></xml>");
        waitFor(() -> "mine".equals(activity.getSavedFileName()));
        Path mine = data.resolve("users/u1/programs/c1/l1/mine");
        assertTrue(text(mine).contains("robot_move"));

        menu(activity, "Save program mine", true);
        confirm(null);
        pageExports(activity, "<xml><block type=\"robot_turn\"></block></xml>");
        waitFor(() -> text(mine).contains("robot_turn"));

        activity.dismissPopup();
        menu(activity, "Save program as", true);
        confirm("copy\n\n");
        pageExports(activity, "<xml><block type=\"robot_turn\"></block></xml>");
        waitFor(() -> "copy".equals(activity.getSavedFileName()));

        activity.dismissPopup();
        Page.scripts.clear();
        menu(activity, "Open program", true);
        menu(activity, "mine", true);
        assertTrue(waitForScript("import:").contains("program.xml"));
        assertTrue(FileManager.getInstance().readScratchFile("program.xml").contains("robot_turn"));
        assertEquals("mine", activity.getSavedFileName());

        menu(activity, "Open program", true);
        menu(activity, "copy", false).onLongClick.run2();
        confirm(null);
        waitFor(() -> !Files.exists(data.resolve("users/u1/programs/c1/l1/copy")));
        assertTrue(Files.exists(mine));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aProgramIsSharedAsQrCodeAndSavedOnTheDeviceWhenTheServerRefuses() throws Exception {
        BlocklyActivity activity = openWideLesson();
        menu(activity, "Share as QR code", true);
        pageExports(activity, "<xml><block type=\"robot_move\"></block></xml>");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog_qrcode") != null);
        Path shared = data.resolve("shared/" + FileManager.getInstance().getSessionId() + ",c1,l1");
        assertTrue(text(shared).contains("robot_move"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu(activity, "Open from QR code", true);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_qrcode_reader"));

        server.stop();
        menu(activity, "Save program as", true);
        confirm("offline");
        pageExports(activity, "<xml><block type=\"robot_turn\"></block></xml>");
        waitFor(() -> "Could not save the program".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        confirm(null);
        waitFor(() -> "offline".equals(activity.getSavedFileName()));
        assertTrue(FileManager.getInstance().readUserFile("offline").contains("robot_turn"));
    }

    /** A stand-in robot on loopback ports: a JRobot announces itself, an Explorer registers over mDNS. */
    private void standIn(StandInRobot.Kind kind, String name) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DatagramSocket udp = new DatagramSocket(0, loopback); ServerSocket tcp = new ServerSocket(0, 1, loopback)) {
            RobotSettings.announcePort = udp.getLocalPort();
            RobotSettings.videoPort = tcp.getLocalPort();
        }
        RobotSettings.videoAddress = loopback;
        RobotSettings.mdnsAddress = loopback;
        robot = new StandInRobot(kind, name);
        RobotSettings.controlPort = robot.start(0);
        if (kind == StandInRobot.Kind.JROBOT)
            robot.announce(RobotSettings.announcePort);
        else
            robot.registerMdns(RobotSettings.controlPort);
    }

    /** Opens "Walk like JRobot" on the phone and connects JR-7 with its Connect button. */
    private RobotControlActivity openAndConnectJR7() {
        RobotControlActivity activity = openLesson(RobotControlActivity.class, "c1", "l2", "JRobot");
        pageOf(activity);
        assertNotNull(((ImageButton) activity.findViewById(R.id.menuBtn)).getDrawable());
        View connect = activity.findViewById(R.id.connectBtn);
        activity.onConnectBtnClick(connect);
        menu(activity, "JR-7", true);
        waitFor(() -> !connect.isEnabled());
        return activity;
    }

    @Test
    @Config(qualifiers = "sw360dp-w640dp-h360dp-land")
    public void narrowScreenConnectsARobotWithItsConnectButtonAndShowsItsVideo() throws Exception {
        standIn(StandInRobot.Kind.JROBOT, "JR-7");
        // A lesson screen that ends with its robot on releases it: the next one finds, connects and hears it.
        menu(openAndConnectJR7(), "Exit lesson Walk like JRobot", true);
        confirm(null);
        screen.pause().stop().destroy();

        RobotControlActivity activity = openAndConnectJR7();
        View connect = activity.findViewById(R.id.connectBtn);

        pageSends(activity, "robot-video-on,0");
        ImageView video = activity.findViewById(R.id.videoView);
        waitFor(() -> video.getDrawable() instanceof BitmapDrawable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the canvas joins the video a second in
        assertTrue(RobotManager.getInstance().disconnectRobot("JRobot", "JR-7"));
        waitFor(() -> connect.isEnabled());
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.videoViewDrawingFragment).isHidden());
    }

    @Test
    @Config(qualifiers = "sw360dp-w640dp-h360dp-land")
    public void withoutRobotRightsTheConnectButtonOpensTheMenuWithNoRobotRows() throws Exception {
        Path users = data.resolve("users.json");
        Files.write(users, new String(Files.readAllBytes(users), "UTF-8").replaceFirst("\"enableRobot\": \"true\",", "").getBytes("UTF-8"));
        WebServiceClient.getInstance().loginWithCredentials(listener(ProjectListener.class), "alice", "secret", null);
        assertEquals("onProjectLoaded", next()[0]);
        RobotControlActivity activity = openLesson(RobotControlActivity.class, "c1", "l2", "JRobot");
        activity.onConnectBtnClick(activity.findViewById(R.id.connectBtn));
        menu(activity, "Exit lesson Walk like JRobot", false);
        assertEquals(-1, row(activity.popupWindow.getContentView().findViewById(R.id.menuList), "Connect robot"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aRobotConnectedFromTheMenuIsDrivenByThePageAndStreamsVideoUnderTheCanvas() throws Exception {
        standIn(StandInRobot.Kind.JROBOT, "JR-7");
        BlocklyActivity activity = openLesson(BlocklyActivity.class, "c1", "l2", "JRobot");
        pageOf(activity);
        ImageButton menuButton = activity.findViewById(R.id.menuButton);
        assertNotNull(menuButton.getDrawable());
        // The lesson's stencil names its status icons as the page loads, before a robot connects.
        JSONArray stencilCommands = new JSONObject(FileManager.getInstance().readScratchFile("jrobot.json")).getJSONArray("commands");
        pageSends(activity, stencilCommands.getString(0));

        menu(activity, "Connect robot", true);
        menu(activity, "JR-7", true);
        waitFor(() -> RobotManager.getInstance().getRobot("JRobot", "JR-7") != null);
        waitFor(() -> menuButton.getContentDescription().toString().startsWith("JRobot"));

        pageSends(activity, command("robot_play_motion", "jrobot.json"), "robot-video-on,0");
        ViewGroup icons = activity.findViewById(R.id.iconsLayout);
        assertEquals(2, icons.getChildCount());
        assertEquals(View.VISIBLE, icons.getChildAt(1).getVisibility());
        waitFor(() -> robot.playingMotion() == 1);
        // The robot reports its battery (80 %) and, once on, its video: the Video button shows it.
        TextView battery = icons.getChildAt(1).findViewById(R.id.textView);
        waitFor(() -> "80".equals(battery.getText().toString()));
        waitFor(() -> toolbar(activity).contains("Video"));
        toolbarButton(activity, "Video").performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoView).getVisibility());
        ImageView video = activity.findViewById(R.id.videoImg);
        waitFor(() -> video.getDrawable() != null);

        // Markers and images the robot's trackers find and lose reach the page.
        assertTrue(OpenCVLoader.initDebug()); // as LoginActivity does
        pageSends(activity, "robot-JSON,{action:imageDetection,on:'true',robotIndexes:'0'}");
        RobotController tracked = RobotManager.getInstance().getRobot("JRobot", "JR-7");
        tracked.onChanged2();
        tracked.onEmpty2();
        tracked.onResult(new JSONArray("[{\"name\":\"star\"}]"));
        tracked.onEmpty();
        for (String found : new String[] {"markersDetected", "markersNotDetected", "imagesNotDetected"})
            waitForScript(found);
        assertTrue(waitForScript("imagesDetected").contains("star"));
        Fragment console = activity.getSupportFragmentManager().findFragmentById(R.id.videoView);
        assertNotNull(console.getChildFragmentManager().findFragmentById(R.id.videoDrawingFragment));

        activity.onCharEvent((char) 200); // the robot's Wi-Fi signal, as Explorer reports it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-55 dBm", ((TextView) icons.getChildAt(0).findViewById(R.id.textView)).getText().toString());

        pageSends(activity, "robot-drawing,motions.json");
        toolbarButton(activity, "Robot").performClick();
        Intent tuning = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("motions.json", tuning.getStringExtra("robotDrawingFile"));
        Page.scripts.clear();
        shadowOf(activity).receiveResult(tuning, Activity.RESULT_OK, new Intent().putExtra("resultMotionDataChanged", true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Page.sent("motionDataChanged").size());

        // The menu row that names the robot drops its connection; the screen hears it stop.
        activity.dismissPopup();
        menu(activity, "Disconnect robot JR-7", true);
        waitFor(() -> icons.getChildAt(0).getVisibility() != View.VISIBLE);
        assertEquals(activity.getString(R.string.menu), menuButton.getContentDescription());
        activity.dismissPopup();
        menu(activity, "Connect robot", false);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void anExplorer2WithVideoOnFeedsItsFramesToMlCaptureAndPredict() throws Exception {
        standIn(StandInRobot.Kind.EXPLORER2, "EXP2-1");
        BlocklyActivity activity = openLesson(BlocklyActivity.class, "c1", "l3", "Explorer2");
        pageOf(activity);
        assertTrue(text(data.resolve("stencils/ml.json")).contains("media-features,ml-data"));
        pageSends(activity, "media-features,ml-data"); // the ML stencil's command, as the page sends it
        menu(activity, "ML data", false);
        menu(activity, "Connect robot", true);
        menu(activity, "EXP2-1", true);
        waitFor(() -> toolbar(activity).contains("Video"));

        pageSends(activity, "robot-video-on,0",
                "ml-JSON,{cmd:'capture_video_config',config:[{type:'resizeImage',width:2,height:2},{type:'colorMode',value:'mono'}]}",
                "ml-JSON,{cmd:'capture_one_frame',label:'red',callback:'ml-captured'}",
                "ml-JSON,{cmd:'neural_network_config',config:[{type:'loadCloud',slot:'shapes'},{type:'resizeImage',width:2,height:2},"
                        + "{type:'colorMode',value:'mono'},{type:'onModelReady',callback:'ml-model-ready'}]}");
        waitForScript("ml-captured");
        if (!System.getProperty("os.arch").matches("amd64|x86_64")) {
            // No served TensorFlow Lite runtime here (see README): the model fails to load with an error.
            TextView log = activity.findViewById(R.id.logText);
            waitFor(() -> log.getText().toString().contains("Load Model Failed"));
            return;
        }
        waitForScript("ml-model-ready");
        pageSends(activity, "ml-JSON,{cmd:'neural_network_predict_snapshot',callback:'ml-predicted'}");
        waitForScript("ml-predicted");
        assertTrue(MlCommandHandler.getInstance().getPredictResultText(0).matches("(top left|top right|bottom right), .+"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theVirtualWorldShowsAndAVirtualRobotConnects() throws Exception {
        BlocklyActivity activity = openLesson(BlocklyActivity.class, "c2", "v1", "MiP");
        pageOf(activity);
        waitFor(() -> toolbar(activity).contains("3D world"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.tdpView) instanceof TdpViewFragment);
        toolbarButton(activity, "3D world").performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tdpView).getVisibility());

        menu(activity, "Connect robot", true);
        menu(activity, "VR2", true);
        waitFor(() -> RobotManager.getInstance().getRobot("Virtual", "VR2") != null);
        ImageButton menuButton = activity.findViewById(R.id.menuButton);
        waitFor(() -> !activity.getString(R.string.menu).equals(String.valueOf(menuButton.getContentDescription())));

        // The rover drives with the lesson's blocks: each move costs the battery a percent.
        RobotManager.getInstance().getRobot("Virtual", "VR2").addListener(listener(RobotEventListener2.class));
        pageSends(activity, command("robot_move", "basic.xml", "motion.xml"));
        waitFor(() -> calls.stream().anyMatch(call -> call[0].equals("onRobotIntEvent") && call[2].equals(99)));
    }
}
