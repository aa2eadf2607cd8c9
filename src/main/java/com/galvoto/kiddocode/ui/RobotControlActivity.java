/*
 * Runs the robot programming screen: a block editor, ten joypad buttons, a live video view with a
 * drawing canvas on top, and a Wi-Fi quality icon. Robot start and stop callbacks switch the
 * connect button, menu icon, video and canvas between their connected and idle states. A program
 * is opened from an explicit program name, the saved file, the lesson default or a decoded QR
 * code. The title button shows the program being opened, and a callback clears it when loading
 * finishes. The canvas fragment is found lazily, so both the delayed setup in onCreate and
 * setCanvasVisible may be the first to assign it.
 */
package com.galvoto.kiddocode.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.api.FileUploadListener;
import com.galvoto.kiddocode.canvas.CanvasController2;
import com.galvoto.kiddocode.canvas.CanvasFragment;
import com.galvoto.kiddocode.media.PhotoStore;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotListener;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.storage.FileManager;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.util.DebugSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RobotControlActivity extends BlocklyActivity2
            implements FileUploadListener, BaseMenuActivity.CameraPermissionCallback, QrCodeReaderDialog.QrCodeReaderListener {

    /**
     * When set, onImagesNotDetected opens this program in preference to the saved or default file.
     * programNameFromSave then decides whether it opens read-only.
     */
    protected String    programName;
    protected boolean   programNameFromSave;

    private ImageView   wifiIcon;
    private ImageView   videoView;
    private Button      infoButton;
    private Button      titleButton;
    private CanvasFragment  canvasFragment;


    private Drawable toGrayDrawable(Drawable in) {
        if (in == null)
            return null;
        // mutate() gives this drawable its own state, so the gray filter does not tint other
        // drawables loaded from the same resource. SRC_IN paints gray wherever the source is
        // opaque, keeping its shape.
        Drawable grayDrawable = in.mutate();
        grayDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return grayDrawable;
    }

    private void setConnectButtonEnabled(boolean enabled) {
        Button connectButton = (Button)findViewById(R.id.connectBtn);
        connectButton.setEnabled(enabled);
        Drawable drawable = getResources().getDrawable(R.drawable.blockly_button_orange);
        // The disabled button gets the same orange background rendered gray.
        connectButton.setBackground(enabled ? drawable : toGrayDrawable(drawable));
    }

    /**
     * canvasFragment is looked up here if the delayed runnable in onCreate has not assigned it yet.
     * Hiding clears the canvas first, so old strokes are gone when it is shown again.
     */
    private void setCanvasVisible(boolean visible) {
        if (this.canvasFragment == null)
            this.canvasFragment = (CanvasFragment)getSupportFragmentManager().findFragmentById(R.id.videoViewDrawingFragment);
        if (this.canvasFragment == null)
            return;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (visible)
            fragmentTransaction.show(this.canvasFragment);
        else {
            this.canvasFragment.clearAll();
            fragmentTransaction.hide(this.canvasFragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * Maps joypad numbers 1 to 10 to their buttons and returns null for any other number, so
     * callers can skip unknown ids from loaded JSON.
     */
    private ImageButton getJoypadButton(int id) {
        final int idValue;
        switch (id) {
            case 1:
                idValue = R.id.joypad1Btn;
                break;
            case 2:
                idValue =  R.id.joypad2Btn;
                break;
            case 3:
                idValue =  R.id.joypad3Btn;
                break;
            case 4:
                idValue =  R.id.joypad4Btn;
                break;
            case 5:
                idValue =  R.id.joypad5Btn;
                break;
            case 6:
                idValue =  R.id.joypad6Btn;
                break;
            case 7:
                idValue =  R.id.joypad7Btn;
                break;
            case 8:
                idValue =  R.id.joypad8Btn;
                break;
            case 9:
                idValue =  R.id.joypad9Btn;
                break;
            case 10:
                idValue =  R.id.joypad10Btn;
                break;
            default:
                return null;
        }
        return (ImageButton)findViewById(idValue);
    }

    /**
     * A running robot disables connecting and shows that robot's icon on the menu button.
     * onRobotStopped undoes both.
     */
    private void updateForRobot(RobotController robot) {
        setConnectButtonEnabled(false);
        setRobotButtonIcon((ImageButton)findViewById(R.id.menuBtn), robot.getName(), robot.getLabel());
    }

    private MenuOptions buildMenuState() {
        final MenuOptions menuOptions = new MenuOptions();
        menuOptions.menuFlags = EnumSet.of(
                MenuFlag.LOGOUT, MenuFlag.COURSE, MenuFlag.LESSON, MenuFlag.ROBOT, MenuFlag.OPENFILE, MenuFlag.OPEN_QRCODE
        );
        RobotController robot;
        robot = RobotManager.getInstance().getFirstRobot(0);
        // By Java precedence this reads as (robot present, program open and robot named JRobot,
        // Explorer or Explorer2) OR (debug enabled and program open). Calibration therefore never
        // appears without an open program. In debug mode no robot is needed.
        if (robot != null &&
                (currentProgramName != null && (robot.getName().equals("JRobot") || robot.getName().equals("Explorer") || robot.getName().equals("Explorer2")))
                ||
                (DebugSettings.getInstance().isDebugEnabled() && currentProgramName != null)) {
            menuOptions.menuFlags.add(MenuFlag.ROBOT_CALIBRATION);
        }
        // lesson is dereferenced here, so this must only run once a lesson is set.
        menuOptions.userName = WebServiceClient.getInstance().getUserName();
        menuOptions.course = course;
        menuOptions.lesson = lesson;
        menuOptions.lessonSettings = lesson.settings;
        return menuOptions;
    }


    @Override
    public void onError4(String error) {
        dismissProgress();
        String errorString = resolveStringResource(error);
        showMessageDialog(getResources().getString(R.string.decodeQRCodeError), errorString, null);
    }


    @Override
    public void onSuccess(final String courseId, final String lessonId, final String fileName, final boolean isReadOnly) {
        String message = null;
        // IDs are compared only when the QR code carries both. A code with an empty course or
        // lesson id skips the check and opens the file directly.
        if (!courseId.isEmpty() && !lessonId.isEmpty()) {
            if (!course.id.equals(courseId))
                message = getResources().getString(R.string.courseIDincorrect);
            else if (!lesson.id.equals(lessonId))
                message = getResources().getString(R.string.lessonIDincorrect);
        }
        if (message != null) {
            dismissProgress();
            showMessageDialog(getResources().getString(R.string.decodeQRCodeError), message, null);
        }
        else {
            titleButton.setText("Program From QR Code");
            // The title shows the QR label while loading, and the callback clears it whether or
            // not an error came back.
            openFileWithCallback(courseId, lessonId, fileName, true, isReadOnly, new ItemFlags(false), new FileResultCallback() {
                @Override
                public void onResult(String fileName, String error) {
                    titleButton.setText("");
                }
            });
        }
    }

    @Override
    public void onLoadBlocks(JSONObject landscape) {
        super.onLoadBlocks(landscape);
        try {
            // Each "landscape" entry that has both "id" and "file" gives a joypad button its icon.
            // For example, {"id":3,"file":"a.png"} loads <scratch dir>/a.png into joypad3Btn
            // through PhotoStore. Entries missing either key or with an id outside 1 to 10 are
            // skipped. A JSON error stops the remaining entries and is only logged.
            if (landscape.has("landscape")) {
                JSONArray jsonArray = landscape.getJSONArray("landscape");
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject element = jsonArray.getJSONObject(i);
                    if (element.has("id") && element.has("file")) {
                        final int id = element.getInt("id");
                        ImageButton imageButton = getJoypadButton(id);
                        if (imageButton != null) {
                            final String imageName = FileManager.getInstance().getScratchDir() + "/" + element.getString("file");
                            Uri iconUri = PhotoStore.getInstance().getUri(new File(imageName));
                            imageButton.setImageURI(iconUri);
                        }
                    }
                }
            }
        }
        catch(JSONException e) {
            Log.e("RobotControl", "Error parsing mobile control JSON: " + e.toString());
        }
    }

    @Override
    protected void onCharChanged(char wifiQualityChar) {
        // pendingFileName holds the last quality string, not a file name. The icon is updated only
        // when the string changes, and it is made visible the first time after a stop.
        final String qualityString = signalQuality(wifiQualityChar - 255);
        if (pendingFileName == null || !qualityString.equals(pendingFileName)) {
            if (pendingFileName == null && wifiIcon != null)
                wifiIcon.setVisibility(View.VISIBLE);
            // Each quality level shows its custom photo URI if one is set, otherwise the built-in
            // drawable. Anything other than "Good" or "Normal" shows the poor icon.
            if ("Good".equals(qualityString)) {
                if (goodPhotoUri == null)
                    wifiIcon.setImageResource(R.drawable.wifi_good);
                else
                    wifiIcon.setImageURI(goodPhotoUri);
            }
            else if ("Normal".equals(qualityString)) {
                if (normalPhotoUri == null)
                    wifiIcon.setImageResource(R.drawable.wifi_normal);
                else
                    wifiIcon.setImageURI(normalPhotoUri);
            }
            else {
                if (poorPhotoUri == null)
                    wifiIcon.setImageResource(R.drawable.wifi_poor);
                else
                    wifiIcon.setImageURI(poorPhotoUri);
            }
            pendingFileName = qualityString;
        }
    }

    @Override
    protected void onBitmapChanged(Bitmap bitmap) {
        videoView.setImageBitmap(bitmap);
    }

    @Override
    protected void onRobotStarted(RobotController robot) {
        super.onRobotStarted(robot);
        updateForRobot(robot);
        // For these three robots, getPlayingMotion fills performingHomeOp[0] through the
        // one-element array. Status None with the flag set brings up the video view through
        // onStatusReset.
        if (robot.getName().equals("JRobot") || robot.getName().equals("Explorer") || robot.getName().equals("Explorer2")) {
            boolean performingHomeOp[] = new boolean[1];
            if (robot.getPlayingMotion(performingHomeOp) == RobotManager.RobotStatus.None && performingHomeOp[0]) {
                onStatusReset();
            }
        }
    }

    @Override
    protected void onRobotStopped(RobotController robot) {
        super.onRobotStopped(robot);
        if (wifiIcon != null) {
            // Clearing the stored quality means the next quality update shows the icon again and
            // redraws it, even if the level is unchanged.
            pendingFileName = null;
            wifiIcon.setVisibility(View.INVISIBLE);
        }
        setConnectButtonEnabled(true);
        setMenuButtonIcon((ImageButton)findViewById(R.id.menuBtn));
        videoView.setVisibility(View.INVISIBLE);
        // Hiding the canvas also clears its strokes, so a new session starts blank.
        setCanvasVisible(false);
    }


    @Override
    public void onImagesNotDetected() {
        super.onImagesNotDetected();
        if (supportsRobotMenu())
            infoButton.setVisibility(View.VISIBLE);

        // File choice, in order: programName (read-only per programNameFromSave), then the saved
        // file name (editable), then the lesson default file. If none apply, nothing is opened.
        boolean readOnly = false;
        String imageName = getSavedFileName();
        if (programName != null) {
            imageName = programName;
            readOnly = programNameFromSave;
        }
        else if (imageName == null && lesson.defaultFile != null)
            imageName = lesson.defaultFile;
        if (imageName != null) {
            if (imageName.equals(programName))
                titleButton.setText("Program From QR Code");
            else
                titleButton.setText(imageName);
            openFileWithCallback(course.id, lesson.id, imageName, true, readOnly, null, new FileResultCallback() {
                @Override
                public void onResult(String fileName, String error) {
                    titleButton.setText("");
                    // A failure to open the lesson default file gets no dialog. Other failures
                    // show the error. The title is cleared in every case.
                    if (error != null && !fileName.equals(lesson.defaultFile)) {
                        showMessageDialog(getResources().getString(R.string.openFileError), error, null);
                    }
                }
            });
        }
    }

    public void onConnectBtnClick(View view) {
        final MenuOptions menuOptions = buildMenuState();
        // Opens the same settings menu as the menu button, but tells it to go straight to robot
        // connection.
        menuOptions.autoOpenTarget = AutoOpenTarget.CONNECT_ROBOT;
        showSettingsPopup(view, menuOptions);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_robot_control);

        infoButton = (Button)findViewById(R.id.infoBtn);
        infoButton.setVisibility(View.INVISIBLE);
        videoView = (ImageView)findViewById(R.id.videoView);
        videoView.setVisibility(View.INVISIBLE);
        wifiIcon = findViewById(R.id.wifiIcon4rm);

        List<Integer> buttonIds = new ArrayList<>();
        buttonIds.add(R.id.joypad1Btn);
        buttonIds.add(R.id.joypad2Btn);
        buttonIds.add(R.id.joypad3Btn);
        buttonIds.add(R.id.joypad4Btn);
        buttonIds.add(R.id.joypad5Btn);
        buttonIds.add(R.id.joypad6Btn);
        buttonIds.add(R.id.joypad7Btn);
        buttonIds.add(R.id.joypad8Btn);
        buttonIds.add(R.id.joypad9Btn);
        buttonIds.add(R.id.joypad10Btn);

        titleButton = (Button) findViewById(R.id.titleBtn);

        // Each button's tag holds its joypad number. Down sets that number's flag to true and up
        // sets it to false. Both return true to consume the gesture, so the button keeps receiving
        // events until the finger lifts.
        for (int id : buttonIds) {
            ImageButton joypadImageButton = (ImageButton) findViewById(id);
            joypadImageButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    final int masterId = Integer.valueOf(view.getTag().toString());
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                                setFragmentFlag(masterId, true);
                        }
                            return true;
                        case MotionEvent.ACTION_UP: {
                                setFragmentFlag(masterId, false);
                        }
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        replaceFragment(R.id.blocklyFrame);

        // On restore, a robot still running from before is re-attached with the same setup
        // onRobotStarted would do, because no new start callback arrives.
        if (isFragmentRestored()) {
            RobotController robot = RobotManager.getInstance().getFirstRobot(0);
            if (robot != null && (robot.getName().equals("JRobot") || robot.getName().equals("Explorer") || robot.getName().equals("Explorer2"))) {
                robot.addListener(this);
                updateForRobot(robot);
                boolean performingHomeOp[] = new boolean[1];
                if (robot.getPlayingMotion(performingHomeOp) == RobotManager.RobotStatus.None && performingHomeOp[0]) {
                    onStatusReset();
                }
            }
        }
        observeStencils();

        // Attach the drawing canvas once the video view has been laid out
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (canvasFragment == null)
                    canvasFragment = (CanvasFragment)getSupportFragmentManager().findFragmentById(R.id.videoViewDrawingFragment);
                if (canvasFragment != null) {
                    canvasFragment.setSize(videoView.getWidth(), videoView.getHeight());
                    CanvasController2.getInstance().setVideoListener(canvasFragment);
                }
            }
        }, 1000);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        CanvasController2.getInstance().setVideoListener(null);
        // Skipped once instance state has been saved, so a re-created activity does not trigger
        // the robot send.
        if (!isStateSaved())
            RobotManager.getInstance().sendToRobots((RobotListener) this);
    }

    public void onInfoBtnClick(View view) {
        showLessonInfo(lesson.infoText, lesson.infoUrl);
    }


    public void onMenuBtnClick(View view) {
        showSettingsPopup(view, buildMenuState());
    }


    @Override
    public void onCodeScanned(String code) {
        showProgress();
        WebServiceClient.getInstance().decodeQRCode(this, code);
    }


    @Override
    protected void onStatusReset() {
        // Acts only when the video is hidden: it shows a black frame and the canvas until
        // onBitmapChanged delivers frames, so repeated resets do not clear the picture.
        if (videoView.getVisibility() != View.VISIBLE) {
            videoView.setImageResource(android.R.color.black);
            videoView.setVisibility(View.VISIBLE);
            setCanvasVisible(true);
        }
    }

    @Override
    protected void hidePopupAndKeyboard() {
        dismissPopup();
        hideKeyboard(this);
    }


    @Override
    public void showQrReader() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looked up by tag so repeated requests do not stack a second reader dialog.
        if (fragmentManager.findFragmentByTag("dialog_qrcode_reader") != null) {
            // The reader dialog is already shown
            return;
        }
        QrCodeReaderDialog.newInstance().show(fragmentManager, "dialog_qrcode_reader");
    }


    @Override
    protected void onCalibration() {
        Intent intent = new Intent(this, JRobotTuningActivity.class);
        // The tuning screen receives the open program's name and JSON.
        intent.putExtra("robotDrawingFile", currentProgramName);
        intent.putExtra("robotDrawingConfig", currentProgramJson);
        startActivity(intent);
    }

    @Override
    void onFileNameW(String fileName) {
        String currentFileName = titleButton.getText().toString();
        // The QR label and an unchanged name are left alone, so the title changes only for a
        // different file that is not from a QR code.
        if (!currentFileName.equals("Program From QR Code") && !currentFileName.equals(fileName)) {
            titleButton.setText(fileName);
        }
    }
}
