/*
 * Base lesson screen that joins a Blockly web page to the app's robot, tracking, ML, media, photo
 * and canvas services. onCreate reads the course, lesson and default program from the launching
 * Intent, then registers this screen as listener or sink with those singletons; onDestroy clears
 * them, and drops every robot only when the screen is really finishing. replaceFragment must run
 * before anything touches fragment: the canvas sink, observeStencils, the tracker and ML callbacks
 * and photoSync all write through it. Robot events are re-posted to the UI thread before reaching
 * empty protected hooks, while page events are renamed onto other empty hooks that subclasses fill
 * in.
 */
package com.galvoto.kiddocode.ui;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.api.StartStopListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.canvas.CanvasController2;
import com.galvoto.kiddocode.media.MediaManager;
import com.galvoto.kiddocode.media.PhotoStore;
import com.galvoto.kiddocode.messaging.CommandListener;
import com.galvoto.kiddocode.ml.FileBrowserDialog;
import com.galvoto.kiddocode.ml.MlCaptureListener;
import com.galvoto.kiddocode.ml.MlCommandHandler;
import com.galvoto.kiddocode.model.Course;
import com.galvoto.kiddocode.model.Lesson;
import com.galvoto.kiddocode.robot.ImageListener;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotEventListener;
import com.galvoto.kiddocode.robot.RobotEventListener2;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.storage.FileManager;
import com.galvoto.kiddocode.tracking.ResultListener;
import com.galvoto.kiddocode.tracking.TrackerListener;
import com.galvoto.kiddocode.util.PhotoEdit;
import com.galvoto.kiddocode.viewmodel.BlocklyViewModel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lesson screens' common part: reads the lesson CourseSelectionActivity hands on, hosts the
 * Blockly page (BlocklyWebViewFragment) and its programs (BlocklyViewModel), applies the lesson's
 * stencils, feeds the page's, the robots', the trackers', ML's, the canvas's, media's and photos'
 * events to the screens' hooks or the page, and answers the settings menu's robot, program, photo
 * and lesson items.
 */
public class BlocklyActivity2 extends BaseMenuActivity implements BlocklyWebViewFragment.BlocklyWebViewListener,
        RobotEventListener, RobotEventListener2, ImageListener, ResultListener, TrackerListener,
        com.galvoto.kiddocode.tracking.ResultListener2, MlCaptureListener, MediaManager.MediaListener {

    /**
     * Loaded into the fragment only after the stencils have been written; see observeStencils.
     */
    private static final String PAGE = "index.html";
    /**
     * Request code that lets onActivityResult tell TuneColorActivity's answer apart from other
     * results.
     */
    private static final int TUNE_COLOR = 1;

    /**
     * Both come from the launching Intent; lesson must be present, since onCreate reads
     * lesson.maxRobots without a null check.
     */
    protected Course course;
    protected Lesson lesson;
    /**
     * Taken from Intent extras; defaultProgramPublic is false when the extra is absent.
     */
    protected String defaultProgram;
    protected boolean defaultProgramPublic;
    /** The robot drawing file the page named, and its contents. */
    protected String currentProgramName;
    /**
     * Null when the named file could not be read; see onFileRequested.
     */
    protected String currentProgramJson;
    /** The Wi-Fi quality label last shown; null while the icon is hidden. */
    protected String pendingFileName;
    /** The user's own Wi-Fi icons; null shows the built-in ones. */
    protected Uri goodPhotoUri, normalPhotoUri, poorPhotoUri;

    /**
     * Set by replaceFragment and used by every call to the page, including calls made from
     * listeners registered in onCreate.
     */
    private BlocklyWebViewFragment fragment;
    /**
     * True when the fragment manager already held a fragment in the container, so no new one was
     * created; read through isFragmentRestored.
     */
    private boolean fragmentRestored;
    private BlocklyViewModel viewModel;
    /**
     * Null until the first stencil load completes; it keeps the page from being loaded twice and
     * tells onPageReady whether there are stencils to apply.
     */
    private String stencilNames;
    /**
     * Last robot reported connected; onIntEvent carries no robot, so its value is credited to this
     * one.
     */
    private RobotController eventRobot;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        course = intent.getParcelableExtra("course");
        lesson = intent.getParcelableExtra("lesson");
        defaultProgram = intent.getStringExtra("defaultProgram");
        defaultProgramPublic = intent.getBooleanExtra("defaultProgramPublic", false);
        // Missing lesson list leaves openableFiles as an empty list rather than null.
        List<Lesson> lessons = intent.getParcelableArrayListExtra("lessonList");
        openableFiles = (lessons != null) ? lessons : new ArrayList<Lesson>();

        // The robot manager's mode is set from the lesson's robot limit before any robot can
        // connect.
        RobotManager.getInstance().setMode(lesson.maxRobots);
        // NewInstanceFactory builds the view model with its no-argument constructor; the provider
        // keeps the same instance for this activity across configuration changes.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(BlocklyViewModel.class);

        MediaManager.getInstance().setListener(this);
        MlCommandHandler.getInstance().setListener(this);
        // Photos are kept under a folder named after the signed-in user.
        PhotoStore.getInstance().setRootFolder(WebServiceClient.getInstance().getUserName());
        // photoSync is an instance field initialised at construction, so it is already non-null
        // here.
        PhotoStore.getInstance().setCallback(photoSync);
        // The sink reads fragment only when write is called, so canvas output must not arrive
        // before replaceFragment has set it.
        CanvasController2.getInstance().setOutputSink(new CanvasController2.OutputSink() {
            @Override
            public void write(String text) {
                fragment.sendCallbackFunc(text);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are cleared so the singletons stop calling into a destroyed screen.
        MediaManager.getInstance().setListener(null);
        MlCommandHandler.getInstance().setListener(null);
        PhotoStore.getInstance().reset();
        CanvasController2.getInstance().detachOutputSink();
        // A lesson screen that ends lets the next one find, connect and hear its own robots; a
        // recreation keeps them.
        if (isFinishing()) {
            RobotManager.getInstance().disconnectAllRobots();
            RobotManager.getInstance().disconnectAllDrivers();
        }
    }

    // ---- the page ----

    protected void replaceFragment(int containerId) {
        // After a recreation the fragment manager returns the fragment it restored, and that one
        // is reused.
        fragment = (BlocklyWebViewFragment) getSupportFragmentManager().findFragmentById(containerId);
        fragmentRestored = (fragment != null);
        if (!fragmentRestored) {
            fragment = BlocklyWebViewFragment.newInstance(course.id, lesson.id);
            // commitNow attaches the new fragment synchronously, so fragment can be used as soon
            // as this method returns.
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitNow();
        }
    }

    protected boolean isFragmentRestored() {
        return fragmentRestored;
    }

    /**
     * Loads the lesson's stencils into the page folder, with progress; once they are in, the page
     * loads and gets them when it is ready.
     */
    protected void observeStencils() {
        // The view model reports progress as an Integer percentage, failure as a String, and
        // completion as anything else with the stencil names in title; for example a value of 40
        // shows or updates a dialog reading "40%".
        viewModel.loadBlocks(lesson.stencils).observe(this, new Observer<BlocklyViewModel.Result>() {
            @Override
            public void onChanged(@Nullable BlocklyViewModel.Result result) {
                if (result == null)
                    return;
                if (result.value instanceof Integer) {
                    // The first progress value opens the dialog; later ones only change its
                    // message.
                    if (progressDialog == null)
                        showProgressWithMessage(result.value + "%");
                    else
                        progressDialog.setMessage(result.value + "%");
                } else if (result.value instanceof String) {
                    // A failure closes the progress dialog and shows the error, and the page is
                    // not loaded.
                    dismissProgress();
                    showMessageDialog(getResources().getString(R.string.openFileError), resolveStringResource((String) result.value), null);
                } else if (stencilNames == null) {
                    stencilNames = result.title;
                    fragment.loadPage(PAGE);
                }
            }
        });
    }

    @Override
    public void onPageReady() {
        dismissProgress();
        // If the page reports ready before any stencil names are known, no stencils are sent and
        // onImagesNotDetected is not called.
        if (stencilNames != null) {
            applyStencil(stencilNames);
            // The subclass hook runs only after the stencils have been sent to the page.
            onImagesNotDetected();
        }
    }

    protected void applyStencil(String names) {
        fragment.sendUpdateStencils(names);
    }

    protected void setBlocklyName(String radarState) {
        fragment.sendRadarData(radarState);
    }

    protected void setBlocklyProgram(String blockType, String blockMoreInfo) {
        fragment.sendFind(blockType, blockMoreInfo);
    }

    protected void setFragmentFlag(int button, boolean pressed) {
        fragment.sendButtonEvent(button, pressed);
    }

    protected void requestBlocklyContent(BridgeWebViewClient.BridgeResponder responder) {
        fragment.exportBlocks(responder);
    }

    protected void updateMotionData(Map<String, Integer> motions) {
        fragment.updateMotionData(motions);
    }

    /**
     * The five lettered helpers each forward one command to the page: stop the script, weight
     * changed, IR command received, find next and find previous.
     */
    protected void fragmentResetA() {
        fragment.sendStopScript();
    }

    protected void fragmentResetB() {
        fragment.sendWeightChanged();
    }

    protected void fragmentResetC() {
        fragment.sendIrCommandReceived();
    }

    protected void fragmentResetD() {
        fragment.sendFindNext();
    }

    protected void fragmentResetE() {
        fragment.sendFindPrev();
    }

    // ---- programs ----

    protected void openFile(String courseId, String lessonId, String fileName, boolean useCache, boolean readOnly, ItemFlags flags) {
        // Opens with no callback, so any error is shown in a dialog.
        openFileWithCallback(courseId, lessonId, fileName, useCache, readOnly, flags, null);
    }

    /**
     * Loads a program from the server into the page; the callback hears the name and the error,
     * which is null when it opened.
     */
    protected void openFileWithCallback(String courseId, String lessonId, final String fileName, boolean useCache, boolean readOnly, ItemFlags flags, final FileResultCallback callback) {
        showProgress();
        // The view model can publish states for other files, so states whose title differs from
        // fileName are skipped and each call reacts only to its own file.
        viewModel.requestGeneration(courseId, lessonId, fileName, useCache, readOnly, flags).observe(this, new Observer<BlocklyViewModel.ViewState>() {
            @Override
            public void onChanged(@Nullable BlocklyViewModel.ViewState state) {
                if (state == null || !fileName.equals(state.title))
                    return;
                dismissProgress();
                String error = null;
                if (state.code != null) {
                    try {
                        // Robots load the program before the page; if parsing throws, the page
                        // load and onFileNameW are skipped and the exception's message becomes the
                        // error.
                        RobotManager.getInstance().loadFromXml(state.code);
                        // The page imports the program from a program.xml scratch file written by
                        // FileManager, not from the text itself.
                        fragment.loadImportedProject(FileManager.getInstance().writeScratchText("program.xml", state.code));
                        onFileNameW(fileName);
                    } catch (Exception e) {
                        error = e.getLocalizedMessage();
                    }
                } else {
                    // With no code, the state's tag holds the error, which is resolved to display
                    // text.
                    error = resolveStringResource((String) state.tag);
                }
                // A callback takes over error reporting entirely; without one, only a failure
                // shows a dialog.
                if (callback != null)
                    callback.onResult(fileName, error);
                else if (error != null)
                    showMessageDialog(getResources().getString(R.string.openFileError), error, null);
            }
        });
    }

    @Override
    protected String getSavedFileName() {
        return viewModel.getLastTitle();
    }

    /**
     * The program just saved under fileName stays open under that name.
     */
    protected void onLessonSelected(String fileName) {
        // Recording the title makes getSavedFileName return the name just saved.
        viewModel.setLastTitle(fileName);
        onFileNameW(fileName);
    }

    /**
     * Empty hook run whenever a program becomes the open one, after opening or saving.
     */
    void onFileNameW(String fileName) {
    }

    @Override
    protected void onConfirmFileAction(String scope, String folder, String filename, boolean forceRefresh) {
        dismissPopup();
        // Opens the chosen file writable; forceRefresh is passed where openFile expects useCache.
        openFile(scope, folder, filename, forceRefresh, false, new ItemFlags(true));
    }

    // ---- the settings menu ----

    @Override
    protected void showSettingsPopup(View view, MenuOptions options) {
        // The menu is given the lesson's robot type before the base class builds it.
        options.robotType = lesson.robotType;
        super.showSettingsPopup(view, options);
    }

    protected void showWebPage(String title, String url) {
        showLessonInfo(title, url);
    }

    @Override
    protected boolean supportsRobotMenu() {
        // Lesson screens always offer the robot items in the settings menu.
        return true;
    }

    @Override
    protected void onCourseExit() {
        // finish leads to onDestroy with isFinishing true, which disconnects every robot and
        // driver.
        finish();
    }

    /** The "Disconnect robot" row drops the robot's connection; the screen then hears it stop or come back. */
    @Override
    protected boolean canReconnect(String robotType, String robotToken) {
        return RobotManager.getInstance().disconnectRobot(robotType, robotToken);
    }

    @Override
    protected void onReconnectNeeded(String robotType, String robotToken) {
        // The base class runs first; then the robot is connected with this screen passed in, so
        // its events can reach the robot hooks below.
        super.onReconnectNeeded(robotType, robotToken);
        RobotManager.getInstance().connectRobotAndStart(robotType, robotToken, this);
    }

    @Override
    protected void onConnectRobotSelected() {
        dismissPopup();
        WifiConfigDialog.newInstance().show(getSupportFragmentManager(), "dialog_wifi_config");
    }

    @Override
    protected void onUpdateWifiSelected() {
        // Updating Wi-Fi opens the same configuration dialog as connecting a robot.
        onConnectRobotSelected();
    }

    @Override
    protected void onRobotExplorerSelected() {
        dismissPopup();
        IpConnectDialog dialog = IpConnectDialog.newInstance();
        // The dialog gets this screen as listener and the lesson's robot type.
        dialog.setListener(this);
        dialog.setRobotId(lesson.robotType);
        dialog.show(getSupportFragmentManager(), "dialog_ip_connect");
    }

    @Override
    protected void onRobotAction(String robotName, String token) {
        dismissPopup();
        FirmwareUpdateDialog.newInstance(robotName, token).show(getSupportFragmentManager(), "dialog_firmware_update");
    }

    /** A robot IpConnectDialog made for an address. */
    void connectRobot(RobotController robot) {
        // Both the manager and this screen listen to the robot before notifyAttached reports it.
        robot.addListener(RobotManager.getInstance());
        robot.addListener(this);
        robot.notifyAttached();
    }

    /** Sends the photo edits made in PhotosDialog to the server; the page gets the photos once done. */
    void syncMediaFiles() {
        PhotoStore store = PhotoStore.getInstance();
        // A copy of the edits map is iterated, so the loop is not disturbed if editPhoto changes
        // the store's edits.
        for (Map.Entry<String, PhotoEdit> edit : new HashMap<>(store.getEdits()).entrySet())
            WebServiceClient.getInstance().editPhoto(store, edit.getKey(), edit.getValue());
    }

    @Override
    protected void onMyPhotosSelected() {
        dismissPopup();
        PhotosDialog.getInstance().show(getSupportFragmentManager(), "dialog_photos");
    }

    @Override
    protected void onMlDataSelected() {
        dismissPopup();
        FileBrowserDialog.getInstance().show(getSupportFragmentManager(), "dialog_ml_files");
    }

    @Override
    protected void onOpenQrCode() {
        hidePopupAndKeyboard();
        // The cast succeeds only when the running screen implements CameraPermissionCallback,
        // which this class does not declare.
        requestCameraPermission((CameraPermissionCallback) this);
    }

    protected void hidePopupAndKeyboard() {
        // The base version only dismisses the popup.
        dismissPopup();
    }

    /**
     * Empty hook run on the UI thread when the robot's image stream stops.
     */
    protected void onStatusReset() {
    }

    protected void setMenuButtonIcon(ImageButton button) {
        button.setImageResource(R.drawable.menu_settings);
        button.setContentDescription(getResources().getString(R.string.menu));
    }

    protected void setMenuButtonIcon(ImageButton button, String robotName, String robotLabel) {
        button.setImageResource(R.drawable.menu_robot);
        button.setContentDescription(robotName + " " + robotLabel);
    }

    protected void setRobotButtonIcon(ImageButton button, String robotName, String robotLabel) {
        // The robot button uses the same robot icon and description as the menu button.
        setMenuButtonIcon(button, robotName, robotLabel);
    }

    /** Good from -60 dBm, normal from -70 dBm, else poor. */
    protected String signalQuality(int rssi) {
        // For example -60 dBm gives Good, -65 gives Normal and -71 gives Poor.
        return rssi >= -60 ? "Good" : rssi >= -70 ? "Normal" : "Poor";
    }

    protected void showMotionDownloadNotice() {
        showMessageDialog(getResources().getString(R.string.changeOfMotionDataNotSave), getResources().getString(R.string.motionDownloadNotice), null);
    }

    // ---- the page's events ----

    @Override
    public void onClearIr() {
    }

    @Override
    public void onStatusIconsChanged(EnumSet<CommandListener.StatusIcon> icons) {
    }

    @Override
    public void onShowMessage(String text) {
        showMessageDialog(getResources().getString(R.string.app_name), text, null);
    }

    @Override
    public void onPrintDebug(String text) {
        // Page events are renamed onto hooks: debug print to onCallbackFunc, event start and
        // finish to onDataSelected and onDataChanged, console to onStopRequested, drawing to
        // onFileRequested, search to onClearRequested, canvas to onReadyRequested, variations to
        // onCodeChanged and mobile control to onLoadBlocks.
        onCallbackFunc(text);
    }

    @Override
    public void onEventStart(String text) {
        onDataSelected(text);
    }

    @Override
    public void onEventFinish(String text) {
        onDataChanged(text);
    }

    @Override
    public void onShowConsole() {
        onStopRequested();
    }

    @Override
    public void onRobotDrawing(String path) {
        onFileRequested(path);
    }

    @Override
    public void onShowSearch() {
        onClearRequested();
    }

    @Override
    public void onShowCanvas() {
        onReadyRequested();
    }

    @Override
    public void onShowRemainingBlocks(String text) {
    }

    @Override
    public void onVariations(String text) {
        onCodeChanged(text);
    }

    @Override
    public void onMobileControl(JSONObject json) {
        onLoadBlocks(json);
    }

    @Override
    public void onDefaultMotions(JSONObject json) {
        // The page's default motions are loaded into the robot manager, and the resulting values
        // are sent straight back so page and robots agree.
        RobotManager.getInstance().loadMotionsFromJson(json);
        updateMotionData(RobotManager.getInstance().getMotionValues());
    }

    public void onCallbackFunc(String text) {
    }

    public void onCodeChanged(String variation) {
    }

    public void onDataSelected(String eventName) {
    }

    public void onDataChanged(String eventName) {
    }

    public void onStopRequested() {
    }

    /**
     * The page names the robot drawing file of its program, in the page folder.
     */
    public void onFileRequested(String path) {
        // The name is kept even when reading fails; currentProgramJson is then null, which tells a
        // missing or unreadable file apart from a read one.
        currentProgramName = path;
        try {
            currentProgramJson = FileManager.getInstance().readScratchFile(path);
        } catch (Exception e) {
            currentProgramJson = null;
        }
    }

    public void onClearRequested() {
    }

    public void onReadyRequested() {
    }

    public void onLoadBlocks(JSONObject json) {
    }

    /**
     * The page is ready with the lesson's stencils.
     */
    public void onImagesNotDetected() {
    }

    // ---- robots ----

    @Override
    public void onRobotConnected(final RobotController robot) {
        // Set on the calling thread before the UI hook is posted, so an onIntEvent that follows
        // already sees this robot.
        eventRobot = robot;
        // Each robot callback is re-posted with runOnUiThread, so the hooks always run on the UI
        // thread whatever thread reported the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRobotStarted(robot);
            }
        });
    }

    @Override
    public void onRobotDisconnected(final RobotController robot) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRobotStopped(robot);
            }
        });
    }

    @Override
    public void onCharEvent(final char value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCharChanged(value);
            }
        });
    }

    @Override
    public void onIntEvent(final int value) {
        // The robot is captured now rather than inside the Runnable, so a connect that changes
        // eventRobot before it runs cannot change which robot gets the value.
        final RobotController robot = eventRobot;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRobotStatusChanged(robot, value);
            }
        });
    }

    @Override
    public void onRobotBytesEvent(final RobotController robot, final ArrayList<Byte> bytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBytesChanged(robot, bytes);
            }
        });
    }

    @Override
    public void onRobotTextEvent(final RobotController robot, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onTextChanged2(robot, text);
            }
        });
    }

    /**
     * Orientation events are dropped.
     */
    @Override
    public void onRobotStateEvent(RobotController robot, RobotController.Orientation state) {
    }

    @Override
    public void onRobotSensorEvent(final RobotController robot, final RobotController.RadarState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStateChanged(robot, state);
            }
        });
    }

    @Override
    public void onRobotIntEvent(final RobotController robot, final int event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same hook as onIntEvent, but with the robot the event names.
                onRobotStatusChanged(robot, event);
            }
        });
    }

    @Override
    public void onRobotValueChanged(final RobotController robot, final int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Value-changed events reach the hook named for a robot stopping with a code.
                onRobotStoppedWithCode(robot, value);
            }
        });
    }

    @Override
    public void onImage(final Bitmap image) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBitmapChanged(image);
            }
        });
    }

    @Override
    public void onImageStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStatusReset();
            }
        });
    }

    // ---- markers (ObjectTracker) and images (ImageTracker) found and lost ----

    @Override
    public void onChanged2() {
        // Found and lost markers are forwarded to the page without detail; found images carry
        // their JSON array.
        fragment.sendMarkersDetected();
    }

    @Override
    public void onEmpty2() {
        fragment.sendMarkersNotDetected();
    }

    @Override
    public void onResult(JSONArray images) {
        fragment.sendImagesDetected(images);
    }

    @Override
    public void onEmpty() {
        fragment.sendImagesNotDetected();
    }

    /**
     * The page asked to tune a colour (devTuneColor): the robot's tracking waits while
     * TuneColorActivity runs.
     */
    @Override
    public void onResult(final String colorName) {
        // The tuner is started on the UI thread, whatever thread the colour request came in on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BlocklyActivity2.this, TuneColorActivity.class).putExtra("title", colorName);
                // A known range is passed as six extras in array order: hue min and max,
                // saturation min and max, value min and max; with no range the tuner gets only the
                // title.
                int[] range = RobotManager.getInstance().getColorRange(colorName);
                if (range != null) {
                    intent.putExtra("hMin", range[0]).putExtra("hMax", range[1]).putExtra("sMin", range[2])
                            .putExtra("sMax", range[3]).putExtra("vMin", range[4]).putExtra("vMax", range[5]);
                }
                startActivityForResult(intent, TUNE_COLOR);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TUNE_COLOR) {
            if (resultCode == RESULT_OK)
                RobotManager.getInstance().setColorRange(data.getStringExtra("colorName"), data.getStringExtra("colors"));
            // Tracking resumes whether the tuner was accepted or cancelled; only RESULT_OK stores
            // the new range.
            RobotManager.getInstance().setPaused(false);
        }
    }

    /**
     * A robot connected (or reported again): the page gets the robot's motions.
     */
    protected void onRobotStarted(RobotController robot) {
        dismissAndCancel();
        // The page gets the current motion values each time a robot reports connected.
        updateMotionData(RobotManager.getInstance().getMotionValues());
    }

    protected void onRobotStopped(RobotController robot) {
        // Stopping only clears the dialog and leaves the page's motion data as it was.
        dismissAndCancel();
    }

    protected void onCharChanged(char value) {
    }

    protected void onRobotStatusChanged(RobotController robot, int status) {
    }

    protected void onBytesChanged(RobotController robot, ArrayList<Byte> bytes) {
    }

    protected void onTextChanged2(RobotController robot, String text) {
    }

    protected void onStateChanged(RobotController robot, RobotController.RadarState state) {
    }

    protected void onRobotStoppedWithCode(RobotController robot, int value) {
    }

    protected void onBitmapChanged(Bitmap bitmap) {
    }

    // ---- ML, media and photos ----

    @Override
    public void onModelLoaded(String errmsg, String callback) {
        // When the model fails to load, the page's callback is never sent.
        if (errmsg == null)
            fragment.sendCallbackFunc(callback);
    }

    @Override
    public void onError3(String errmsg) {
        // ML errors are only logged, not shown.
        Log.e("BlocklyActivity2", errmsg);
    }

    @Override
    public void onPredictResult(String callback) {
        fragment.sendCallbackFunc(callback);
    }

    @Override
    public void onCaptureDone(String callback) {
        fragment.sendCallbackFunc(callback);
    }

    @Override
    public void onDownloadStarted() {
    }

    @Override
    public void onSlotSelected(String slot) {
    }

    @Override
    public void onFileGenerated(String callback) {
        fragment.sendCallbackFunc(callback);
    }

    @Override
    public void onEvent(Map<String, String> datamap) {
        // Image-picker data goes to the page as it is.
        fragment.sendImagePickerUpdate(datamap);
    }

    @Override
    public void onFileHashed(String blockId) {
    }

    /**
     * The photos the page asks for (media-features) are synchronised with the server's, then
     * handed to the page.
     */
    private final StartStopListener photoSync = new StartStopListener() {
        @Override
        public void onStart() {
            // onStart asks the server to fill the store with the user's photo list.
            WebServiceClient.getInstance().listPhotos(PhotoStore.getInstance());
        }

        @Override
        public void onStop() {
            // The page is reached on the UI thread, whatever thread reports the end of syncing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.sendUserPhotoMedia(PhotoStore.getInstance().mapPathsToIds());
                }
            });
        }
    };
}
