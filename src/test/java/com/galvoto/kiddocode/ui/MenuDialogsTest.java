package com.galvoto.kiddocode.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.api.ProjectListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.canvas.MediaBrowserFragment;
import com.galvoto.kiddocode.media.MediaManager;
import com.galvoto.kiddocode.media.PhotoStore;
import com.galvoto.kiddocode.model.Course;
import com.galvoto.kiddocode.model.Lesson;
import com.galvoto.kiddocode.api.StartStopListener;
import com.galvoto.kiddocode.util.Md5Util;
import com.galvoto.kiddocode.robot.ExplorerRobot;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.robot.RobotSettings;
import com.galvoto.kiddocode.standin.StandInRobot;
import com.galvoto.kiddocode.standin.StandInData;
import com.galvoto.kiddocode.standin.WebServiceStandIn;
import com.google.zxing.RGBLuminanceSource;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

/** The lesson menu's dialogs and screens, each hosted in an activity, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuDialogsTest.ShadowUriImageDecoder.class)
public class MenuDialogsTest {
    private final RobotManager manager = RobotManager.getInstance();
    private final List<StandInRobot> robots = new ArrayList<>();
    private WebServiceStandIn server;
    private Path data;
    private FragmentActivity activity;

    /** The lesson screen's stand-in: it opens the dialogs and takes the scanned codes. */
    public static class Host extends FragmentActivity implements QrCodeReaderDialog.QrCodeReaderListener {
        final List<String> scanned = new ArrayList<>();

        @Override
        public void onCodeScanned(String name) {
            scanned.add(name);
        }
    }

    @Before
    public void start() throws Exception {
        data = StandInData.copy();
        server = StandInData.start(data);
        final boolean[] in = {false};
        WebServiceClient.getInstance().loginWithCredentials((ProjectListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProjectListener.class}, (proxy, method, args) -> in[0] = true), "alice", "secret", null);
        await(() -> in[0]);
        activity = Robolectric.setupActivity(Host.class);
        // FileProvider keeps each authority's folders, which are another test's on this host.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stop() {
        manager.disconnectAllRobots();
        for (StandInRobot robot : robots)
            robot.stop();
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A stand-in Explorer connected by address, as the menu's IP connection makes it. */
    private RobotController explorer(StandInRobot stand) throws Exception {
        robots.add(stand);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket video = new ServerSocket(0, 1, loopback)) {
            RobotSettings.videoPort = video.getLocalPort();
        }
        RobotSettings.controlPort = stand.start(0);
        RobotController robot = new ExplorerRobot("Explorer", "127.0.0.1", loopback);
        robot.addListener(manager);
        robot.notifyAttached();
        await(() -> manager.getRobot("Explorer", "127.0.0.1") != null && stand.commands().size() > 1);
        return robot;
    }

    private static String message(AlertDialog dialog) {
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    /** Checks the server's firmware for the robot and waits for the question to update. */
    private StandInRobot askToUpdate() throws Exception {
        Files.write(data.resolve("firmware/Explorer/1.2.21.bin"), "KCFW-Explorer-1.2.21\n".getBytes("UTF-8"));
        StandInRobot stand = new StandInRobot(StandInRobot.Kind.EXPLORER, "EXP-1");
        explorer(stand);
        RobotSettings.firmwarePort = stand.startFirmwareServer(0);
        FirmwareUpdateDialog.newInstance("Explorer", "127.0.0.1").show(activity.getSupportFragmentManager(), "firmware");
        await(() -> string(R.string.newFirmwareAvailableUpdateNow).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        return stand;
    }

    @Test
    public void firmwareUpdateRunsFromTheCheckToTheRobotsReturn() throws Exception {
        StandInRobot stand = askToUpdate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> string(R.string.robotFirmwareUpdateDone).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals(21, stand.firmwareBytes());
    }

    @Test
    public void firmwareWithABadMd5IsRefused() throws Exception {
        StandInRobot stand = askToUpdate();
        // Damaged on the server after its MD5 was given
        Files.write(data.resolve("firmware/Explorer/1.2.21.bin"), "KCFW-damaged\n".getBytes("UTF-8"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String refused = string(R.string.failedDownloadFirmware, string(R.string.firmwareMD5Error));
        await(() -> refused.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals(0, stand.firmwareBytes());
    }

    @Test
    public void wifiProvisioningCountsTheRobotsThatAnswer() throws Exception {
        StandInRobot jrobot = new StandInRobot(StandInRobot.Kind.JROBOT, "JR-1"), explorer = new StandInRobot(StandInRobot.Kind.EXPLORER, "EXP-2");
        robots.add(jrobot);
        robots.add(explorer);
        System.setProperty("kiddocode.smartconfig.ports", jrobot.listenForWifi(0) + "," + explorer.listenForWifi(0));
        WifiConfigDialog dialog = WifiConfigDialog.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "wifi");
        shadowOf(Looper.getMainLooper()).idle();
        // The location permission the network's name needs reaches the dialog.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("01:02:03:04:05:06");
        shadowOf(info).setNetworkId(3);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(info);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getView();
        assertEquals("Home", ((EditText) root.findViewById(R.id.ssidEdit)).getText().toString());
        ((EditText) root.findViewById(R.id.passwordEdit)).setText("pass word");

        TextView button = root.findViewById(R.id.startStopButton);
        button.performClick();
        TextView count = root.findViewById(R.id.numRobotConfigText);
        await(() -> count.getText().toString().equals(string(R.string.numRobotsConfigured, 2)));
        assertEquals("Home/pass word", jrobot.wifi());
        assertEquals("Home/pass word", explorer.wifi());
        button.performClick();
        await(() -> button.getText().toString().equals(string(R.string.start)) && button.isEnabled());

        // Stopped while still queued behind other background work, it stops without running.
        PausedExecutorService queue = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(queue);
        button.performClick();
        button.performClick();
        await(() -> button.getText().toString().equals(string(R.string.start)) && button.isEnabled());
        queue.runAll();
        assertEquals(string(R.string.numRobotConfigured, 0), count.getText().toString());
    }

    private static void drag(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? from : to, view.getHeight() / 2f, 0));
    }

    private static int centre(ImageView view) {
        Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return frame.getPixel(frame.getWidth() / 2, 20) & 0xffffff;
    }

    @Test
    public void tunedColourRangeIsWhatTheTrackerMasksWith() throws Exception {
        OpenCVLoader.initDebug();
        explorer(new StandInRobot(StandInRobot.Kind.EXPLORER, "EXP-3"));
        Intent intent = new Intent(activity, TuneColorActivity.class).putExtra("title", "red")
                .putExtra("hMin", 0).putExtra("hMax", 179).putExtra("sMin", 0).putExtra("sMax", 255).putExtra("vMin", 0).putExtra("vMax", 10);
        TuneColorActivity tune = Robolectric.buildActivity(TuneColorActivity.class, intent).setup().get();
        tune.findViewById(R.id.btnTuneColor).performClick();
        ImageView frame = tune.findViewById(R.id.tc_videoframe);
        // Nothing in the camera's picture is as dark as brightness 10.
        await(() -> frame.getDrawable() != null && centre(frame) == 0);
        View value = tune.findViewById(R.id.rangeValue);
        drag(value, value.getWidth() - 1, value.getWidth());
        await(() -> centre(frame) == 0xffffff);

        tune.onDoneBtnClick(null);
        Intent result = shadowOf(tune).getResultIntent();
        assertEquals("red", result.getStringExtra("colorName"));
        assertEquals("0,179,0,255,0,255", result.getStringExtra("colors"));
    }

    @Test
    public void spritePickedInTheMediaBrowserGoesToTheCanvasListener() throws Exception {
        // Ten images fill exactly one page of ten.
        for (int i = 0; i < 7; i++)
            Files.copy(data.resolve("media/image/ball.png"), data.resolve("media/image/more" + i + ".png"));
        List<Map<String, String>> events = new ArrayList<>();
        MediaManager.getInstance().setListener(new MediaManager.MediaListener() {
            public void onEvent(Map<String, String> datamap) { events.add(datamap); }
            public void onFileHashed(String path) {}
        });
        // As the lesson screen opens it for a block's sprite
        MediaBrowserFragment browser = MediaBrowserFragment.getInstance();
        browser.setTargetKey("block7");
        browser.markReloadPending();
        browser.show(activity.getSupportFragmentManager(), "dialog_sk_media_browser");
        shadowOf(Looper.getMainLooper()).idle();
        View root = browser.getView();
        RecyclerView media = root.findViewById(R.id.media_recycler_view), pages = root.findViewById(R.id.SKMBPageIndicator);
        await(() -> media.getAdapter().getItemCount() == 10);
        assertEquals(1, pages.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.SKMBNext).getVisibility());

        root.findViewById(R.id.SKMBBtnSprite).performClick();
        String sprite = "/media/sprite/walker.png";
        await(() -> media.getAdapter().getItemCount() == 1 && MediaManager.getInstance().getSpritePath(sprite) != null
                && media.getChildCount() == 1);
        media.getChildAt(0).performClick();
        root.findViewById(R.id.SKMBBtnChoose).performClick();
        assertEquals(1, events.size());
        assertEquals("block7", events.get(0).get("id"));
        assertEquals(sprite, events.get(0).get("url"));
        assertEquals("sprite", events.get(0).get("type"));
    }

    @Test
    public void sharedCodeIsScannedBackFromItsQrImage() throws Exception {
        String code = "http://127.0.0.1/qr/x1,c1,l1";
        QrCodeDialog share = QrCodeDialog.newInstance(code);
        share.show(activity.getSupportFragmentManager(), "share");
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap image = ((BitmapDrawable) ((ImageView) share.getView().findViewById(R.id.imageView)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        share.dismiss();

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the beep
        QrCodeReaderDialog reader = QrCodeReaderDialog.newInstance();
        reader.show(activity.getSupportFragmentManager(), "scan");
        shadowOf(Looper.getMainLooper()).idle();
        BarcodeView view = ((DecoratedBarcodeView) reader.getView().findViewById(R.id.cameraView)).getBarcodeView();
        com.google.zxing.Result decoded = view.getDecoderFactory().createDecoder(new HashMap<>())
                .decode(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels));
        // As the camera's decoder thread hands its result over
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        ((android.os.Handler) handler.get(view)).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(decoded, null)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, ((Host) activity).scanned.get(0));
        assertTrue(reader.isRemoving() || reader.getDialog() == null);
    }

    /** A lesson screen on the stand-in course's first lesson. */
    private BlocklyActivity2 lessonScreen() {
        Intent intent = new Intent(activity, RobotControlActivity.class).putExtra("course", new Course("c1", "Course", ""))
                .putExtra("lesson", new Lesson("l1", "Lesson", "", null, "Explorer", 1, null, null, null, 0, 0, new ArrayList<>(), null));
        return Robolectric.buildActivity(RobotControlActivity.class, intent).setup().get();
    }

    @Test
    public void robotIsConnectedByTheAddressTyped() throws Exception {
        StandInRobot stand = new StandInRobot(StandInRobot.Kind.EXPLORER, "EXP-4");
        robots.add(stand);
        RobotSettings.controlPort = stand.start(0);
        BlocklyActivity2 lesson = lessonScreen();
        lesson.onRobotExplorerSelected();
        shadowOf(Looper.getMainLooper()).idle();
        View root = ((IpConnectDialog) lesson.getSupportFragmentManager().findFragmentByTag("dialog_ip_connect")).getView();
        int[] fields = {R.id.ip_edit_ip_1, R.id.ip_edit_ip_2, R.id.ip_edit_ip_3, R.id.ip_edit_ip_4};
        String[] octets = "127.0.0.1".split("\\.");
        for (int i = 0; i < 4; i++)
            ((EditText) root.findViewById(fields[i])).setText(octets[i]);
        root.findViewById(R.id.ip_btnConnect).performClick();
        await(() -> manager.getRobot("Explorer", "127.0.0.1") != null && stand.connected());
    }

    /**
     * The host's legacy graphics decode no image through ImageDecoder on SDK 35, which
     * ImageView.setImageURI and PhotoStore use: BitmapFactory does.
     */
    @Implements(android.graphics.ImageDecoder.class)
    public static class ShadowUriImageDecoder extends org.robolectric.shadows.ShadowImageDecoder {
        @Implementation
        protected static android.graphics.drawable.Drawable decodeDrawable(android.graphics.ImageDecoder.Source source,
                android.graphics.ImageDecoder.OnHeaderDecodedListener listener) throws Exception {
            if (!source.getClass().getSimpleName().equals("ContentResolverSource"))
                return org.robolectric.shadow.api.Shadow.directlyOn(android.graphics.ImageDecoder.class, "decodeDrawable",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.graphics.ImageDecoder.Source.class, source),
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.graphics.ImageDecoder.OnHeaderDecodedListener.class, listener));
            return new android.graphics.drawable.BitmapDrawable(decodeBitmap(source));
        }

        @Implementation
        protected static Bitmap decodeBitmap(android.graphics.ImageDecoder.Source source) throws Exception {
            Field uri = source.getClass().getDeclaredField("mUri"), resolver = source.getClass().getDeclaredField("mResolver");
            uri.setAccessible(true);
            resolver.setAccessible(true);
            try (InputStream in = ((android.content.ContentResolver) resolver.get(source)).openInputStream((Uri) uri.get(source))) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The photos dialog's window gets the focus back, as when a dialog above it closes. */
    private static void refocus() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        java.lang.reflect.Method focus = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnWindowFocusChange", boolean.class);
        focus.setAccessible(true);
        focus.invoke(PhotosDialog.getInstance().getView().getViewTreeObserver(), true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a photo's thumbnail and an action of the menu it opens. */
    private static void edit(RecyclerView grid, int position, int action) throws Exception {
        grid.getChildAt(position).findViewById(R.id.photoThumbnail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v4.app.DialogFragment) PhotosDialog.getInstance().getFragmentManager().findFragmentByTag("edit_photo_fragment"))
                .getView().findViewById(action).performClick();
        refocus();
    }

    @Test
    public void photoIsAddedCroppedRenamedAndDeletedInThePhotosDialog() throws Exception {
        BlocklyActivity2 lesson = lessonScreen();
        PhotoStore store = PhotoStore.getInstance();
        store.release();
        store.setRootFolder("alice");
        store.markLoaded();
        store.setCallback(new StartStopListener() {
            public void onStart() { WebServiceClient.getInstance().listPhotos(store); }
            public void onStop() {}
        });
        store.ensureLoaded();
        await(() -> store.listEntries().size() == 1);
        shadowOf(lesson.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.ComponentName cropApp = new android.content.ComponentName("com.example.crop", "Crop");
        android.content.IntentFilter crops = new android.content.IntentFilter("com.android.camera.action.CROP", "image/*");
        crops.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(lesson.getPackageManager()).addActivityIfNotPresent(cropApp);
        shadowOf(lesson.getPackageManager()).addIntentFilterForActivity(cropApp, crops);

        lesson.onMyPhotosSelected();
        shadowOf(Looper.getMainLooper()).idle();
        PhotosDialog photos = PhotosDialog.getInstance();
        RecyclerView grid = photos.getView().findViewById(R.id.photos_recycler_view);
        // Add: a picked picture
        photos.getView().findViewById(R.id.photosBtnAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AddPhotoDialog) photos.getFragmentManager().findFragmentByTag("add_photo_fragment")).getView().findViewById(R.id.addPhotosFromFiles).performClick();
        refocus();
        File picture = new File(lesson.getFilesDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(lesson).getNextStartedActivityForResult();
        shadowOf(lesson).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getItemCount());
        // Crop the first
        edit(grid, 0, R.id.cropPhotoFile);
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(lesson).getNextStartedActivityForResult();
        java.io.ByteArrayOutputStream cropped = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cropped);
        try (java.io.OutputStream out = lesson.getContentResolver().openOutputStream((Uri) crop.intent.getParcelableExtra("output"))) {
            out.write(cropped.toByteArray());
        }
        shadowOf(lesson).receiveResult(crop.intent, android.app.Activity.RESULT_OK, new Intent());
        // Rename it
        edit(grid, 0, R.id.renamePhotoFile);
        RenamePhotoDialog rename = (RenamePhotoDialog) photos.getFragmentManager().findFragmentByTag("rename_photo_fragment");
        ((EditText) rename.getView().findViewById(R.id.rename_photo_edit)).setText("Cat");
        rename.getView().findViewById(R.id.rename_photo_ok).performClick();
        refocus();
        assertEquals("Cat", ((TextView) grid.getChildAt(0).findViewById(R.id.photoTitle)).getText().toString());
        // Closing sends the edits to the server
        photos.getView().findViewById(R.id.photosBtnDone).performClick();
        await(() -> store.getEdits().isEmpty());
        Path server = data.resolve("users/u1/photos");
        assertArrayEquals(cropped.toByteArray(), Files.readAllBytes(server.resolve("Cat.jpg")));
        assertTrue(Files.exists(server.resolve("IMG1.jpg")));
        assertFalse(Files.exists(server.resolve("IMG0.jpg")));
        // The crop is known by its own MD5, as the server lists it.
        assertEquals(Md5Util.md5Hex(cropped.toByteArray()), store.listEntries().get(0).getPath());
        // Delete the added one
        lesson.onMyPhotosSelected();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView again = photos.getView().findViewById(R.id.photos_recycler_view);
        edit(again, 1, R.id.deletePhotoFile);
        assertEquals(1, again.getAdapter().getItemCount());
        photos.getView().findViewById(R.id.photosBtnDone).performClick();
        await(() -> store.getEdits().isEmpty() && !Files.exists(server.resolve("IMG1.jpg")));
    }
}
