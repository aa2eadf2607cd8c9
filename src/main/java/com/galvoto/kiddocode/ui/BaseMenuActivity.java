package com.galvoto.kiddocode.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.api.FileListListener;
import com.galvoto.kiddocode.api.ResultListener2;
import com.galvoto.kiddocode.api.TaggedListener2;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.model.Action;
import com.galvoto.kiddocode.model.Block;
import com.galvoto.kiddocode.model.BooleanListener;
import com.galvoto.kiddocode.model.Course;
import com.galvoto.kiddocode.model.ControlBlock;
import com.galvoto.kiddocode.model.EmptyBlock;
import com.galvoto.kiddocode.model.FileEntry;
import com.galvoto.kiddocode.model.Lesson;
import com.galvoto.kiddocode.model.TextBlock;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotFinderListener;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.robot2.TdpKitBridge;
import com.galvoto.kiddocode.util.AppPreferences;
import com.galvoto.kiddocode.util.DebugSettings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BaseMenuActivity extends BaseActivity
        implements FileListListener, ResultListener2, TaggedListener2, RobotFinderListener {

    enum MenuFlag {
        COURSE,
        LESSON,
        REOPEN_LESSON,
        LESSON_INFO,
        LOGOUT,
        ROBOT,
        ROBOT_CALIBRATION,
        OPENFILE,
        OPENFILE_OTHER,
        SAVEFILE,
        OPEN_QRCODE,
        SAVE_QRCODE,
        MY_PHOTOS,
        ML_DATA,
    }

    enum AutoOpenTarget {
        NONE, CONNECT_ROBOT
    }

    interface MenuCallback {
        void onResult(boolean success, String resultString);

        void onCancel();
    }

    /**
     * Lessons listed as folder choices in showOpenOptions; must be non-null before that runs.
     */
    protected List<Lesson> openableFiles;
    protected List<Block> menuItems;
    /**
     * Row index of the Explorer Wi-Fi row, or -1; set only when the robot section is built.
     */
    protected int insertPosition;
    protected MenuAdapter menuAdapter;
    protected PopupWindow popupWindow;
    /**
     * True only while the top-level settings list is shown; every sub-list sets it to false.
     */
    protected boolean isSettingsMenu;
    protected String pendingSelection = null;
    protected final Handler uiHandler = new Handler();
    protected boolean hasMlData = false;
    private Runnable autoDismissTask;

    protected class MenuOptions {
        EnumSet<MenuFlag> menuFlags;
        Lesson lesson;
        Course course;
        String userName;
        String robotType;
        TdpKitBridge robotBridge;
        String lessonSettings;
        /**
         * NONE leaves the popup untouched; CONNECT_ROBOT clicks the connect row once the list is
         * laid out.
         */
        AutoOpenTarget autoOpenTarget = AutoOpenTarget.NONE;
    }

    public class ItemFlags {
        public boolean enabled;

        ItemFlags(boolean enabled) {
            this.enabled = enabled;
        }
    }

    private class MenuAdapter extends ArrayAdapter<Block> {
        MenuAdapter(Context context, List<Block> list) {
            super(context, 0, list);
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Block block = getItem(position);

            if (block instanceof TextBlock) {
                TextBlock textBlock = (TextBlock) block;
                // Every row is inflated fresh and the recycled view is ignored. Rows come from
                // three different layouts and carry per-block listeners, so reusing a row of
                // another type would show stale content. An unknown Block subtype returns the
                // passed-in view unchanged.
                final View convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_settings_group, parent, false);
                TextView titleText = convertView.findViewById(R.id.titleText);
                titleText.setText(textBlock.label);
                view = convertView;
            } else if (block instanceof ControlBlock) {
                ControlBlock controlBlock = (ControlBlock) block;
                final View convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_settings_menu, parent, false);
                TextView titleText = convertView.findViewById(R.id.titleText);
                titleText.setText(controlBlock.label);

                ImageView disclosureImage = convertView.findViewById(R.id.disclosureImage);
                if (controlBlock.nested) {
                    disclosureImage.setVisibility(View.VISIBLE);
                } else {
                    disclosureImage.setVisibility(View.GONE);
                }

                ImageButton infoBtn = convertView.findViewById(R.id.infoBtn);
                if (controlBlock.onEnd != null) {
                    infoBtn.setVisibility(View.VISIBLE);
                    infoBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            controlBlock.onEnd.run2();
                        }
                    });
                } else {
                    infoBtn.setVisibility(View.GONE);
                    infoBtn.setOnClickListener(null);
                }

                ImageButton deleteBtn = convertView.findViewById(R.id.deleteBtn);
                if (controlBlock.onLongClick != null) {
                    deleteBtn.setVisibility(View.VISIBLE);
                    deleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            controlBlock.onLongClick.run2();
                        }
                    });
                } else {
                    deleteBtn.setVisibility(View.GONE);
                    deleteBtn.setOnClickListener(null);
                }

                Switch switchBtn = convertView.findViewById(R.id.switchBtn);
                if (controlBlock.listener != null) {
                    switchBtn.setVisibility(View.VISIBLE);
                    // The switch is checked before its listener is attached on this new view, so
                    // the initial state does not call controlBlock.listener.
                    switchBtn.setChecked(controlBlock.toggleable);
                    switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                            controlBlock.listener.onChanged(isChecked);
                        }
                    });
                } else {
                    switchBtn.setVisibility(View.GONE);
                }

                // Only the disabled case needs work here: a freshly inflated row is already
                // enabled, so there is no earlier state to undo.
                if (controlBlock.disabled) {
                    titleText.setTextColor(Color.LTGRAY);
                    setViewTreeEnabled(convertView, false);
                }
                view = convertView;
            } else if (block instanceof EmptyBlock) {
                final View convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_settings_progress, parent, false);
                view = convertView;
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Tap handling follows Block.enabled, which is separate from the ControlBlock.disabled
            // greying applied in getView.
            Block block = getItem(position);
            return block.enabled;
        }
    }

    private void setViewTreeEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                setViewTreeEnabled(group.getChildAt(idx), enabled);
            }
        }
    }

    private Button showDoneButton(View layout) {
        Button doneButton = layout.findViewById(R.id.doneBtn);
        doneButton.setText(R.string.done);
        doneButton.setVisibility(View.VISIBLE);
        return doneButton;
    }

    private Button showBackButton(View layout) {
        Button doneButton = layout.findViewById(R.id.doneBtn);
        doneButton.setText(R.string.btnBack);
        doneButton.setVisibility(View.VISIBLE);
        return doneButton;
    }

    private Button hideDoneButton(View layout) {
        Button doneButton = layout.findViewById(R.id.doneBtn);
        // INVISIBLE keeps the button's space, so the title bar layout does not shift between
        // modes.
        doneButton.setVisibility(View.INVISIBLE);
        return doneButton;
    }

    private void showLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // If LoginActivity is already in the task, the activities above it are finished instead of
        // stacking another login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void setLanguage(String language) {
        String newLang = language;
        // The Locale constructor takes a bare language code, so the "zh-Hant" tag is reduced to
        // "zh"; only the language part reaches the resources.
        if (newLang.equals("zh-Hant")) {
            newLang = "zh";
        }
        Locale locale = new Locale(newLang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Saved ids form a chain: a new token clears the course and lesson, and a new course clears
     * the lesson. A stored lesson therefore always belongs to the stored course. Wide layouts
     * never persist any of them.
     */
    protected void saveLastTokenId(String tokenId) {
        boolean isWideLayout = isWideLayout();
        if (isWideLayout) {
            return;
        }

        AppPreferences.getInstance().putPreference("lastTokenId", tokenId);
        AppPreferences.getInstance().putPreference("lastCourseId", "");
        AppPreferences.getInstance().putPreference("lastLessonId", "");
    }

    protected void saveLastCourseId(String courseId) {
        boolean isWideLayout = isWideLayout();
        if (isWideLayout) {
            return;
        }

        AppPreferences.getInstance().putPreference("lastCourseId", courseId);
        AppPreferences.getInstance().putPreference("lastLessonId", "");
    }

    protected void saveLastLessonId(String lessonId) {
        boolean isWideLayout = isWideLayout();
        if (isWideLayout) {
            return;
        }

        AppPreferences.getInstance().putPreference("lastLessonId", lessonId);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        // Closes the popup so it does not stay tied to a stopped window. This also stops the robot
        // driver through the dismiss listener.
        super.onStop();

        dismissPopup();
    }

    protected void onSessionStart() {
    }

    @Override
    public void onSuccess() {
        dismissProgress();
        showLogin();
    }

    /**
     * A failed logout still leads to the login screen once the dialog is acknowledged.
     */
    @Override
    public void onError(String message) {
        dismissProgress();

        String title = getResources().getString(R.string.logoutError);
        String resourceName = resolveStringResource(message);
        showMessageDialog(title, resourceName,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        showLogin();
                    }
                });
    }

    @Override
    public void onError(String errorKey, String detail, Object tag) {
        dismissProgress();

        String title = getResources().getString(R.string.logoutError);
        String message = resolveStringResource(errorKey);
        showMessageDialog(title, message, null);
    }

    protected void onCourseExit() {
    }

    protected boolean supportsRobotMenu() {
        return false;
    }

    /**
     * By default a reconnect request only arms the 10 s auto-dismiss, so the progress started by
     * RobotSelectAction cannot spin forever.
     */
    protected void onReconnectNeeded(String robotType, String robotToken) {
        scheduleAutoDismiss();
    }

    protected boolean canReconnect(String robotType, String robotToken) {
        return false;
    }

    @Override
    public void onFileListError(String errorKey, boolean retry, Object tag) {
        dismissProgress();

        String title = getResources().getString(R.string.openFileError);
        String message = resolveStringResource(errorKey);
        showMessageDialog(title, message, null);
    }

    @Override
    public void onBluetoothDisabled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getResources().getString(R.string.connectRobotError);
                String message = getResources().getString(R.string.bluetoothNotEnabled);
                showMessageDialog(title, message, null);
            }
        });
    }

    @Override
    public void onBluetoothError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getResources().getString(R.string.connectRobotError);
                String message = getResources().getString(R.string.bluetoothError);
                showMessageDialog(title, message, null);
            }
        });

    }

    @Override
    public void onRobotsFound(final String controller, final List<String> nameList) {
        // Robot finder callbacks may arrive off the main thread, so adapter changes are moved to
        // the UI thread. Results that arrive after the popup is closed are dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popupWindow != null) {
                    isSettingsMenu = false;

                    View layout = popupWindow.getContentView();
                    ListView menuList = (ListView) layout.findViewById(R.id.menuList);
                    MenuAdapter adapt = (MenuAdapter) menuList.getAdapter();
                    // Each call rebuilds the list from the full nameList. Robots not allowed for
                    // this controller are listed but disabled. The trailing EmptyBlock keeps the
                    // progress row while scanning goes on.
                    adapt.clear();

                    for (int nameIdx = 0; nameIdx < nameList.size(); nameIdx++) {
                        String name = nameList.get(nameIdx);
                        boolean disabled = !RobotManager.getInstance().isAllowed(controller, name);
                        adapt.add(new ControlBlock(name, false, disabled, new RobotSelectAction(controller, name)));
                    }
                    adapt.add(new EmptyBlock());
                    adapt.notifyDataSetChanged();
                }
            }
        });
    }

    protected class SaveCallback {
        boolean keepOpen;
        MenuCallback cancelCallback;

        SaveCallback(boolean keepOpen, MenuCallback cancelCallback) {
            this.keepOpen = keepOpen;
            this.cancelCallback = cancelCallback;
        }
    }

    private class ReloadFlag {
        final boolean usesCache;

        ReloadFlag(boolean useCache) {
            usesCache = useCache;
        }
    }

    /**
     * Uses the same three keys and the same non-empty rule as loadAutoSignIn. The tag is assumed
     * to map strings to strings.
     */
    protected boolean hasAutoSignIn(Object tag) {
        boolean hasIt = false;

        if (tag instanceof HashMap) {
            HashMap<String, String> autoSignInInfo = (HashMap<String, String>) tag;
            String tokenId = autoSignInInfo.get("autoSignInTokenId");
            String courseId = autoSignInInfo.get("autoSignInCourseId");
            String lessonId = autoSignInInfo.get("autoSignInLessonId");
            if (tokenId != null && tokenId.length() != 0) {
                if (courseId != null && courseId.length() != 0) {
                    if (lessonId != null && lessonId.length() != 0) {
                        hasIt = true;
                    }
                }
            }
        }


        return hasIt;
    }

    protected void clearLastIds() {
        boolean isWideLayout = isWideLayout();
        if (isWideLayout) {
            return;
        }

        AppPreferences.getInstance().putPreference("lastTokenId", "");
        AppPreferences.getInstance().putPreference("lastCourseId", "");
        AppPreferences.getInstance().putPreference("lastLessonId", "");
    }

    @Override
    public void onSuccess(String text, Object tag) {
        dismissProgress();
    }

    private class MyPhotosAction implements Action {
        MyPhotosAction() {
        }

        @Override
        public void run2() {
            onMyPhotosSelected();
        }
    }

    private class MlDataAction implements Action {
        MlDataAction() {
        }

        @Override
        public void run2() {
            onMlDataSelected();
        }
    }

    private class CalibrationAction implements Action {
        CalibrationAction() {
        }

        @Override
        public void run2() {
            onCalibration();
        }
    }

    protected void onCalibration() {
    }

    private class FirmwareAction implements Action {
        private String robotName;
        private String robotToken;

        FirmwareAction(String name, String token) {
            robotName = name;
            robotToken = token;
        }

        @Override
        public void run2() {
            onRobotAction(robotName, robotToken);
        }
    }

    protected void onRobotAction(String robotName, String token) {
    }

    private class ApModeAction implements BooleanListener {
        private RobotController robotController;

        private ApModeAction(RobotController controller) {
            robotController = controller;
        }

        @Override
        public void onChanged(boolean enabled) {
            robotController.setBoolC(enabled);
        }
    }

    private class ApChannelAction implements Action {
        private RobotController robotController;

        private ApChannelAction(RobotController controller) {
            robotController = controller;
        }

        /**
         * The popup is closed before the input dialog opens. The current channel is read to
         * prefill the field; if that read fails, no dialog appears.
         */
        @Override
        public void run2() {
            dismissPopup();
            int[] apChannel = new int[1];

            RobotManager.RobotStatus result = robotController.setIntArrayE(apChannel);
            if (result == RobotManager.RobotStatus.None) {
                EditText channel = new EditText(BaseMenuActivity.this);
                channel.setInputType(InputType.TYPE_CLASS_NUMBER);
                channel.append(String.valueOf(apChannel[0]));

                String title = getResources().getString(R.string.apDefaultChannel);
                String message = getResources().getString(R.string.enterApChannel);
                showInputDialog(title, message, channel, new DialogInterface.OnClickListener() {
                    private void showError() {
                        String title = getResources().getString(R.string.error);
                        String message = getResources().getString(R.string.invalidApChannel);
                        showMessageDialog(title, message, null);
                    }

                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            try {
                                // An empty entry or a number past int range makes Integer.valueOf
                                // throw, which shows the same error as a rejected channel. The
                                // allowed range is whatever setIntParamE accepts.
                                int channelNo = Integer.valueOf(channel.getText().toString());
                                if (robotController.setIntParamE(channelNo) != RobotManager.RobotStatus.None) {
                                    showError();
                                }
                            } catch (Exception exc) {
                                showError();
                            }
                        }
                    }
                });
            }
        }
    }

    private class OledRotationAction implements BooleanListener {
        private RobotController robotController;

        private OledRotationAction(RobotController controller) {
            robotController = controller;
        }

        @Override
        public void onChanged(boolean enabled) {
            // Writes 2 when on and 0 when off, the same values showRobotInfo reads back when it
            // sets the switch.
            if (enabled) {
                robotController.setIntParamB(2);
            } else {
                robotController.setIntParamB(0);
            }
        }
    }

    private class RobotDisconnectAction implements Action {
        private RobotController robotController;

        private RobotDisconnectAction(RobotController controller) {
            robotController = controller;
        }

        @Override
        public void run2() {
            showRobotInfo(robotController);
        }
    }

    /**
     * Builds the robot detail list in the open popup. Each row is added only when its read returns
     * RobotStatus.None, so rows that fail to read are left out rather than shown empty.
     */
    private void showRobotInfo(RobotController controller) {
        isSettingsMenu = false;

        View layout = popupWindow.getContentView();
        TextView titleText = layout.findViewById(R.id.titleText);
        titleText.setText(getResources().getString(R.string.robotInfo));

        Button backBtn = showBackButton(layout);
        // Back rebuilds the top-level settings list from menuItems.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoutRequest();
            }
        });

        MenuAdapter adapt = (MenuAdapter) ((ListView) layout.findViewById(R.id.menuList)).getAdapter();
        adapt.clear();

        String idText = String.format(getResources().getString(R.string.robotIdPlaceHolder), controller.getToken());
        adapt.add(new ControlBlock(idText, false, false, null));

        String[] name = new String[1];
        if (controller.setStrings(name) == RobotManager.RobotStatus.None) {
            String text = String.format(getResources().getString(R.string.robotNamePlaceholder), name[0]);
            adapt.add(new ControlBlock(text, true, false, new RobotNameAction(controller)));
        }

        String[] firmwareVersion = new String[1];
        if (controller.getFirmwareVersion(firmwareVersion) == RobotManager.RobotStatus.None) {
            String text = String.format(getResources().getString(R.string.firmwareVersionPlaceHolder), firmwareVersion[0]);
            adapt.add(new ControlBlock(text, true, false, new FirmwareAction(controller.getName(), controller.getToken())));
        }

        String[] ipAddress = new String[1];
        if (controller.getIpAddress(ipAddress) == RobotManager.RobotStatus.None) {
            String text = String.format(getResources().getString(R.string.ipAddressPlaceHolder), ipAddress[0]);
            adapt.add(new ControlBlock(text, false, false, null));
        }

        boolean[] apMode = new boolean[1];
        if (controller.getApMode(apMode) == RobotManager.RobotStatus.None) {
            String text = getResources().getString(R.string.apMode);
            adapt.add(new ControlBlock(text, apMode[0], new ApModeAction(controller)));
        }

        int[] apChannel = new int[1];
        if (controller.setIntArrayE(apChannel) == RobotManager.RobotStatus.None) {
            String text = String.format(getResources().getString(R.string.apModeDefaultChannelPlaceHolder),
                    Integer.valueOf(apChannel[0]));
            adapt.add(new ControlBlock(text, true, false, new ApChannelAction(controller)));
        }

        // The OLED rotation row is offered only for robots named "Explorer" or "Explorer2".
        if ("Explorer".equals(controller.getName()) || "Explorer2".equals(controller.getName())) {
            int[] rotation = new int[1];
            if (controller.getOledRotation(rotation) == RobotManager.RobotStatus.None) {
                String text = getResources().getString(R.string.oledRotation);
                // A rotation value of 2 means the display is flipped.
                boolean rotated = rotation[0] == 2;
                adapt.add(new ControlBlock(text, rotated, new OledRotationAction(controller)));
            }
        }
    }

    private class RobotNameAction implements Action {
        private final int maxNameBytes = 15;
        private RobotController robotController;

        private RobotNameAction(RobotController controller) {
            robotController = controller;
        }

        @Override
        public void run2() {
            final String[] name = new String[1];
            RobotManager.RobotStatus result = robotController.setStrings(name);
            if (result == RobotManager.RobotStatus.None) {
                String title = getResources().getString(R.string.robotName);
                String message = getResources().getString(R.string.continueEvenReconnectRobotRequired);
                // The user must confirm first, because a new name requires reconnecting. The popup
                // stays open if they decline.
                showYesNoDialog(title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            dismissPopup();

                            final EditText nameEntry = new EditText(BaseMenuActivity.this);
                            nameEntry.append(name[0]);

                            String title = getResources().getString(R.string.robotName);
                            String message = getResources().getString(R.string.enterRobotName);
                            showInputDialog(title, message, nameEntry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == AlertDialog.BUTTON_POSITIVE) {
                                        String newName = nameEntry.getText().toString();
                                        // The name must be non-empty and at most maxNameBytes (15)
                                        // bytes in UTF-8, not 15 characters. For example, "Robo1"
                                        // is 5 bytes, while five 3-byte CJK characters reach
                                        // exactly 15 and a sixth is rejected. A failed setStringE
                                        // gets the same "too long" message.
                                        if (newName.length() != 0 && newName.getBytes(StandardCharsets.UTF_8).length <= maxNameBytes
                                                && robotController.setStringE(newName) == RobotManager.RobotStatus.None) {
                                            showProgress();
                                            // Poll until the robot reports the new name, or give up after the timeout.
                                            new CountDownTimer(5000, 200) {
                                                @Override
                                                public void onTick(long millisUntilFinished) {
                                                    // Reuses the name array from the first read, so
                                                    // name[0] is overwritten by each poll.
                                                    if (robotController.setStrings(name) == RobotManager.RobotStatus.None) {
                                                        if (name[0].equals(newName)) {
                                                            cancel();
                                                            finishCheck();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFinish() {
                                                    finishCheck();
                                                }

                                                private void finishCheck() {
                                                    dismissProgress();
                                                    robotController.reset();
                                                }
                                            }.start();
                                        } else {
                                            String title = getResources().getString(R.string.error);
                                            String message = getResources().getString(R.string.robotNameTooLong);
                                            showMessageDialog(title, message, null);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    public interface CameraPermissionCallback {
        void showQrReader();
    }

    private CameraPermissionCallback cameraPermissionCallback;

    public void requestCameraPermission(CameraPermissionCallback cb) {
        String cameraPermission = Manifest.permission.CAMERA;
        int hasPermission = ActivityCompat.checkSelfPermission(this, cameraPermission);

        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            if (cb != null) {
                cb.showQrReader();
            }
        } else {
            String[] permissions = {cameraPermission};
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, cameraPermission);
            // When a rationale is due, only a message is shown. No request is made and cb is
            // neither stored nor called.
            if (needRationale) {
                String message = getResources().getString(R.string.noCameraPermission);
                String title = getResources().getString(R.string.app_name);
                showMessageDialog(title, message, null);
            } else {
                // Request code 2 must match the case in onRequestPermissionsResult; that is the
                // only link between the request and its result.
                int requestCode = 2;
                cameraPermissionCallback = cb;
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (cameraPermissionCallback != null) {
                        cameraPermissionCallback.showQrReader();
                    }
                } else {
                    String mineType = this.toString();
                    String err = "Permission not granted: results len = " + grantResults.length +
                            " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)");
                    Log.e(mineType, err);
                    String title = getResources().getString(R.string.app_name);
                    String message = getResources().getString(R.string.noCameraPermission);
                    showMessageDialog(title, message, null);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Dismisses progress and cancels any pending auto-dismiss, so that timer cannot fire later.
     */
    protected void dismissAndCancel() {
        dismissProgress();
        onStop2();
    }

    protected void dismissMenu() {
        dismissProgress();
        dismissPopup();
    }

    /**
     * Safe to call repeatedly: after the first call popupWindow is null. Popup-scoped state is
     * cleared with it.
     */
    protected void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
            pendingSelection = null;
            menuAdapter = null;
        }
    }

    /**
     * Saved ids are cleared before the logout request, so a failed logout still does not sign in
     * again automatically. Both success and error end on the login screen.
     */
    protected void logout() {
        dismissPopup();
        clearLastIds();
        showProgress();
        onSessionStart();
        WebServiceClient.getInstance().logout(this);
    }

    /**
     * Returns a map only when all three saved ids are non-empty; a partial set gives null. The
     * wide layout always returns null.
     */
    protected HashMap<String, String> loadAutoSignIn() {
        boolean isWideLayout = isWideLayout();
        if (isWideLayout) {
            return null;
        }

        String tokenId = AppPreferences.getInstance().getPreference("lastTokenId");
        String courseId = AppPreferences.getInstance().getPreference("lastCourseId");
        String lessonId = AppPreferences.getInstance().getPreference("lastLessonId");
        if (tokenId != null && tokenId.length() != 0) {
            if (courseId != null && courseId.length() != 0) {
                if (lessonId != null && lessonId.length() != 0) {
                    HashMap<String, String> autoSignInInfo = new HashMap<String, String>();
                    autoSignInInfo.put("autoSignInTokenId", tokenId);
                    autoSignInInfo.put("autoSignInCourseId", courseId);
                    autoSignInInfo.put("autoSignInLessonId", lessonId);

                    return autoSignInInfo;
                }
            }
        }

        return null;
    }

    /**
     * Builds the top-level settings list from menuOptions.menuFlags. Flags for OPENFILE, SAVEFILE,
     * LESSON and COURSE expect menuOptions.course and, where lesson fields are used,
     * menuOptions.lesson to be non-null.
     */
    protected void showSettingsPopup(View view, final MenuOptions menuOptions) {
        final View layout = getLayoutInflater().inflate(R.layout.popup_settings, null);

        menuItems = new ArrayList<>();

        // The robot section needs both the ROBOT flag and download permission. insertPosition is
        // reset only here, so without this section it keeps its earlier value.
        if (menuOptions.menuFlags.contains(MenuFlag.ROBOT) && WebServiceClient.getInstance().canDownload()) {
            insertPosition = -1;
            isSettingsMenu = true;

            menuItems.add(new TextBlock(getResources().getString(R.string.menuGroupRobot)));

            List<RobotController> robotList = RobotManager.getInstance().getRobots();
            boolean hasRobot = robotList.size() > 0;
            // The connect row appears only while fewer robots are connected than getMode()
            // returns. For example, with getMode() = 2, one connected robot shows the row and two
            // hide it.
            boolean hasCapacity = robotList.size() < RobotManager.getInstance().getMode();
            if (hasCapacity) {
                ConnectRobotAction action = new ConnectRobotAction(menuOptions.robotType, menuOptions.robotBridge);
                menuItems.add(new ControlBlock(getResources().getString(R.string.menuConnectRobot), true, false, action));
            }

            for (RobotController controller : robotList) {
                String message = String.format(getResources().getString(R.string.menuDisconnectRobot), controller.getToken());
                RobotReconnectAction reconnectAction = new RobotReconnectAction(controller.getName(), controller.getToken());
                RobotDisconnectAction disconnectAction = new RobotDisconnectAction(controller);
                menuItems.add(new ControlBlock(message, false, false, reconnectAction, disconnectAction));
            }

            if (menuOptions.robotType.equals("JRobot")) {
                WifiConfigAction action = new WifiConfigAction();
                menuItems.add(new ControlBlock(getResources().getString(R.string.autoWiFiConfig), true, false, action));
            }

            if (menuOptions.robotType.equals("Explorer") || menuOptions.robotType.equals("Explorer2")) {
                // insertPosition records the row index of the Explorer Wi-Fi row, or -1 when there
                // is none.
                insertPosition = menuItems.size();

                if (hasRobot) {
                    UpdateWifiAction action = new UpdateWifiAction();
                    menuItems.add(new ControlBlock(getResources().getString(R.string.updateWifi), true, false, action));
                } else {
                    IpConnectAction action = new IpConnectAction();
                    menuItems.add(new ControlBlock(getResources().getString(R.string.ipConnect), true, false, action));
                }
            }

            if (menuOptions.menuFlags.contains(MenuFlag.ROBOT_CALIBRATION)) {
                CalibrationAction action = new CalibrationAction();
                menuItems.add(new ControlBlock(getResources().getString(R.string.calibration), true, false, action));
            }
        }

        // hasMlData is reset on every build and set only when the ML data row is added, which
        // requires the wide layout.
        hasMlData = false;
        if (isWideLayout() && (menuOptions.menuFlags.contains(MenuFlag.MY_PHOTOS) || menuOptions.menuFlags.contains(MenuFlag.ML_DATA))) {
            menuItems.add(new TextBlock(getResources().getString(R.string.menuGroupMedia)));
            if (menuOptions.menuFlags.contains(MenuFlag.MY_PHOTOS)) {
                MyPhotosAction action = new MyPhotosAction();
                menuItems.add(new ControlBlock(getResources().getString(R.string.menuMyPhotosMedia), true, false, action));
            }
            if (menuOptions.menuFlags.contains(MenuFlag.ML_DATA)) {
                hasMlData = true;
                MlDataAction action = new MlDataAction();
                menuItems.add(new ControlBlock(getResources().getString(R.string.menuMLData), true, false, action));
            }
        }

        if (menuOptions.menuFlags.contains(MenuFlag.OPENFILE) || menuOptions.menuFlags.contains(MenuFlag.SAVEFILE)) {
            if (WebServiceClient.getInstance().canEdit() || WebServiceClient.getInstance().canView() || WebServiceClient.getInstance().canShare() || WebServiceClient.getInstance().canPrint()) {
                menuItems.add(new TextBlock(getResources().getString(R.string.menuGroupProgram)));

                if (menuOptions.menuFlags.contains(MenuFlag.OPENFILE)) {
                    if (WebServiceClient.getInstance().canEdit()) {
                        OpenFileAction openAction = new OpenFileAction(
                                menuOptions.course.id, menuOptions.lesson.id,
                                true, menuOptions.menuFlags.contains(MenuFlag.OPENFILE_OTHER), null, null);
                        menuItems.add(new ControlBlock(getResources().getString(R.string.menuOpenProgram), true, false, openAction));
                    }
                    if (menuOptions.menuFlags.contains(MenuFlag.OPEN_QRCODE)) {
                        if (WebServiceClient.getInstance().canView()) {
                            OpenQrCodeAction action = new OpenQrCodeAction();
                            menuItems.add(new ControlBlock(getResources().getString(R.string.menuOpenFromQRCode), false, false, action));
                        }
                    }
                }
                if (menuOptions.menuFlags.contains(MenuFlag.SAVEFILE)) {
                    if (WebServiceClient.getInstance().canShare()) {
                        // A plain "save" row appears only once there is a saved file name, and its
                        // title shows that name.
                        if (getSavedFileName() != null) {
                            SaveProgramAction saveAction = new SaveProgramAction(
                                    menuOptions.course.id, menuOptions.lesson.id, getSavedFileName());
                            String title = String.format(getResources().getString(R.string.menuSaveProgram), getSavedFileName());
                            menuItems.add(new ControlBlock(title, false, false, saveAction));
                        }

                        SaveAsProgramAction saveAsAction = new SaveAsProgramAction(
                                menuOptions.course.id, menuOptions.lesson.id);
                        menuItems.add(new ControlBlock(getResources().getString(R.string.menuSaveAsProgram), true, false, saveAsAction));
                    }
                    if (menuOptions.menuFlags.contains(MenuFlag.SAVE_QRCODE)) {
                        if (WebServiceClient.getInstance().canPrint()) {
                            SaveQrCodeAction action = new SaveQrCodeAction();
                            menuItems.add(new ControlBlock(getResources().getString(R.string.menuSaveAsQRCode), false, false, action));
                        }
                    }
                }
            }
        }

        if (menuOptions.menuFlags.contains(MenuFlag.LESSON)) {
            menuItems.add(new TextBlock(getResources().getString(R.string.menuGroupLesson)));

            if (menuOptions.menuFlags.contains(MenuFlag.LESSON_INFO)) {
                LessonInfoAction action = new LessonInfoAction();
                menuItems.add(new ControlBlock(getResources().getString(R.string.menuLessonInfo), false, false, action));
            }

            if (menuOptions.menuFlags.contains(MenuFlag.REOPEN_LESSON)) {
                // The reopen row depends on course.name, though its title uses lesson.name.
                if (menuOptions.course.name != null) {
                    String title = String.format(getResources().getString(R.string.menuReopenLesson), menuOptions.lesson.name);
                    LessonExitAction reopenAction = new LessonExitAction(menuOptions.lesson.name, true);
                    menuItems.add(new ControlBlock(title, false, false, reopenAction));
                }
            }
            String title = String.format(getResources().getString(R.string.menuExitLesson), menuOptions.lesson.name);
            LessonExitAction exitAction = new LessonExitAction(menuOptions.lesson.name, false);
            menuItems.add(new ControlBlock(title, false, false, exitAction));
        }

        if (menuOptions.menuFlags.contains(MenuFlag.COURSE)) {
            if (menuOptions.course.name != null) {
                menuItems.add(new TextBlock(getResources().getString(R.string.menuGroupCourse)));
                String title = String.format(getResources().getString(R.string.menuExitCourse), menuOptions.course.name);
                CourseExitAction exitAction = new CourseExitAction(menuOptions.course.name);
                menuItems.add(new ControlBlock(title, false, false, exitAction));
            }
        }

        if (menuOptions.menuFlags.contains(MenuFlag.LOGOUT)) {
            menuItems.add(new TextBlock(getResources().getString(R.string.menuGroupAccount)));
            String title = String.format(getResources().getString(R.string.menuLogout), menuOptions.userName);
            LogoutAction logoutAction = new LogoutAction();
            menuItems.add(new ControlBlock(title, false, false, logoutAction));
        }

        // The adapter gets its own empty list and a copy of the items, because
        // ArrayAdapter.clear() empties the list it wraps; wrapping menuItems directly would wipe
        // the top-level menu that onLogoutRequest restores later.
        menuAdapter = new MenuAdapter(this, new ArrayList<>());
        menuAdapter.addAll(menuItems);

        final ListView menuList = (ListView) layout.findViewById(R.id.menuList);
        menuList.setAdapter(menuAdapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuAdapter menuAdapter = (MenuAdapter) parent.getAdapter();
                Block block = (Block) menuAdapter.getItem(position);
                if (block instanceof ControlBlock) {
                    ControlBlock controlBlock = (ControlBlock) block;
                    if (controlBlock.onClick != null) {
                        controlBlock.onClick.run2();
                    }
                }
            }
        });

        // Any dismissal stops the driver named by menuOptions.robotType, and the virtual driver
        // when there is a bridge, including outside touches, the done button and dismissPopup().
        // Scanning started from this popup does not outlive it.
        popupWindow = new PopupWindow(BaseMenuActivity.this);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                RobotManager.getInstance().stopDriver(menuOptions.robotType);
                if (menuOptions.robotBridge != null) {
                    RobotManager.getInstance().stopDriver("Virtual");
                }
            }
        });

        popupWindow.setContentView(layout);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        // In the wide layout the popup drops down from the anchor, and tapping outside closes it,
        // so the done button is hidden. In the narrow layout it fills the screen and needs the
        // done button to close.
        if (isWideLayout()) {
            hideDoneButton(layout);
            popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.showAsDropDown(view);
        } else {
            showDoneButton(layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                }
            });
            popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
            popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        }

        // Auto-open finds the row whose label equals the "connect robot" string and clicks it. If
        // no row matches, position ends at menuItems.size(), one past the last row, and nothing
        // is clicked.
        if (menuOptions.autoOpenTarget != AutoOpenTarget.NONE) {
            int position = 0;

            for (Block block : menuItems) {
                if (menuOptions.autoOpenTarget == AutoOpenTarget.CONNECT_ROBOT) {
                    if (block instanceof ControlBlock) {
                        if (block.label.equals(getResources().getString(R.string.menuConnectRobot))) {
                            break;
                        }
                    }
                }

                position++;
            }

            final int targetPosition = position;

            // Posted so the click runs after the ListView has laid out its rows. Before layout,
            // getChildAt has no row views to return.
            if (targetPosition < menuItems.size()) {
                menuList.post(new Runnable() {
                    @Override
                    public void run() {
                        // getChildAt counts visible rows, not adapter positions, so this pairs with
                        // targetPosition only while the target row is on screen.
                        View item = menuList.getChildAt(targetPosition);
                        menuList.performItemClick(item, targetPosition, menuList.getItemIdAtPosition(targetPosition));
                    }
                });
            }
        }
    }

    protected void onConnectRobotSelected() {
    }

    private void showConnectRobot(String controller, TdpKitBridge tdpKitBridge) {
        isSettingsMenu = false;

        View layout = popupWindow.getContentView();
        ListView menuList = (ListView) layout.findViewById(R.id.menuList);
        MenuAdapter adapt = (MenuAdapter) menuList.getAdapter();
        adapt.clear();
        // The EmptyBlock shows the progress row until onRobotsFound replaces the list with the
        // robots found.
        adapt.add(new EmptyBlock());
        adapt.notifyDataSetChanged();
        menuList.setSelection(0);

        TextView titleText = popupWindow.getContentView().findViewById(R.id.titleText);
        titleText.setText(getResources().getString(R.string.connectARobot));

        View view = popupWindow.getContentView();
        Button backBtn = showBackButton(view);
        backBtn.setOnClickListener(new DisconnectClickListener(controller, tdpKitBridge));

        if (tdpKitBridge != null) {
            // A bridge always takes the "Virtual" driver path. DisconnectClickListener stops the
            // same driver names, so both places must use matching names.
            RobotManager.getInstance().addVirtualDriver(tdpKitBridge, this);
            RobotManager.getInstance().startDriver("Virtual");
        } else {
            RobotManager.getInstance().addDriver(controller, this);
            RobotManager.getInstance().startDriver(controller);
        }
    }

    private class DisconnectClickListener implements View.OnClickListener {
        private String controller;
        private TdpKitBridge tdpKitBridge;

        private DisconnectClickListener(String controllerName, TdpKitBridge tdpKitBridge) {
            this.controller = controllerName;
            this.tdpKitBridge = tdpKitBridge;
        }

        @Override
        public void onClick(View v) {
            if (controller != null) {
                RobotManager.getInstance().stopDriver(controller);
            }
            if (tdpKitBridge != null) {
                RobotManager.getInstance().stopDriver("Virtual");
            }
            onLogoutRequest();
        }
    }

    private class IpConnectAction implements Action {
        IpConnectAction() {
        }

        @Override
        public void run2() {
            onRobotExplorerSelected();
        }
    }

    protected void onRobotExplorerSelected() {
    }

    private class ConnectRobotAction implements Action {
        private String robotName;
        private TdpKitBridge tdpKitBridge;

        ConnectRobotAction(String name, TdpKitBridge bridge) {
            robotName = name;
            tdpKitBridge = bridge;
        }

        @Override
        public void run2() {
            showConnectRobot(robotName, tdpKitBridge);
        }
    }

    private class WifiConfigAction implements Action {
        WifiConfigAction() {
        }

        @Override
        public void run2() {
            onConnectRobotSelected();
        }
    }

    protected void onUpdateWifiSelected() {
    }

    private class UpdateWifiAction implements Action {
        UpdateWifiAction() {
        }

        @Override
        public void run2() {
            onUpdateWifiSelected();
        }
    }

    private class CourseExitAction implements Action {
        private final String courseName;

        private CourseExitAction(String courseName) {
            this.courseName = courseName;
        }

        @Override
        public void run2() {
            String message = String.format(getResources().getString(R.string.exitCourseLessonConfirmMessage), courseName);
            showYesNoDialog(message, "",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@NonNull DialogInterface dialog, int which) {
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                dismissPopup();
                                Intent intent = new Intent();
                                intent.putExtra("showCourses", true);
                                // Result code 2 with showCourses = true asks the caller to return
                                // to the course list. LessonExitAction uses the same code with
                                // false.
                                setResult(2, intent);
                                onCourseExit();
                            }
                        }
                    });
        }
    }

    private class LessonExitAction implements Action {
        private final boolean reopen;
        private final String lessonName;

        private LessonExitAction(String lessonName, boolean reopen) {
            this.lessonName = lessonName;
            this.reopen = reopen;
        }

        @Override
        public void run2() {
            String s = (reopen) ?
                    getResources().getString(R.string.reopenLessonConfirmMessage) :
                    getResources().getString(R.string.exitCourseLessonConfirmMessage);
            String message = String.format(s, lessonName);
            showYesNoDialog(message, "",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@NonNull DialogInterface dialog, int which) {
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                dismissPopup();
                                // The reopen flag is stored before the result is set, so the
                                // caller can read it when handling code 2.
                                DebugSettings.getInstance().reopenLesson = reopen;
                                Intent intent = new Intent();
                                intent.putExtra("showCourses", false);
                                setResult(2, intent);
                                onCourseExit();
                            }
                        }
                    });
        }
    }

    private class LessonInfoAction implements Action {
        LessonInfoAction() {
        }

        @Override
        public void run2() {
            dismissPopup();

            // Lesson info is requested only when this activity is a BlocklyActivity.
            if (BaseMenuActivity.this instanceof BlocklyActivity) {
                onLessonInfoRequested();
            }
        }
    }

    protected void onLessonInfoRequested() {
    }

    private class OpenQrCodeAction implements Action {
        OpenQrCodeAction() {
        }

        @Override
        public void run2() {
            onOpenQrCode();
        }
    }

    protected void onOpenQrCode() {
    }

    private class SaveAsProgramAction implements Action {
        private final String scope;
        private final String folder;

        public SaveAsProgramAction(String scope, String folder) {
            this.scope = scope;
            this.folder = folder;
        }

        @Override
        public void run2() {
            onModelLoaded(scope, folder);
        }
    }

    private class SaveProgramAction implements Action {
        private String scope;
        private String folder;
        private String filename;

        public SaveProgramAction(String scope, String folder, String filename) {
            this.scope = scope;
            this.folder = folder;
            this.filename = filename;
        }

        @Override
        public void run2() {
            String message = getResources().getString(R.string.saveConfirmMessage);
            showYesNoDialog(message, "",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@NonNull DialogInterface dialog, int which) {
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                saveProgramWithName(scope, folder, filename);
                            }
                        }
                    });

        }
    }

    protected String getSavedFileName() {
        return null;
    }

    protected void onMyPhotosSelected() {
    }

    protected void onMlDataSelected() {
    }

    protected void onTextReceived(String text) {
    }

    private class SaveQrCodeAction implements Action {
        public SaveQrCodeAction() {
        }

        @Override
        public void run2() {
            onSaveQrCode();
        }
    }

    protected void onSaveQrCode() {
    }

    private class LogoutAction implements Action {
        @Override
        public void run2() {
            String message = getResources().getString(R.string.logoutConfirmMessage);
            showYesNoDialog(message, "",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@NonNull DialogInterface dialog, int which) {
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                logout();
                            }
                        }
                    });
        }
    }

    private class OpenOtherOptionsAction implements Action {
        private final String scope;
        private final String folder;
        private List<FileEntry> entryList;

        private OpenOtherOptionsAction(String scope, String folder, List<FileEntry> entryList) {
            this.scope = scope;
            this.folder = folder;
            this.entryList = entryList;
        }

        @Override
        public void run2() {
            showOpenOptions(scope, folder, entryList);
        }
    }

    protected void showOpenOptions(final String scope, final String folder, final List<FileEntry> entryList) {
        isSettingsMenu = false;

        final View layout = popupWindow.getContentView();
        ListView menuList = (ListView) layout.findViewById(R.id.menuList);
        MenuAdapter adapt = (MenuAdapter) menuList.getAdapter();
        adapt.clear();

        String title = getResources().getString(R.string.menuOpenFilesOnDevice);
        // The first row opens device files without reloading; subFolder is set to this folder so
        // Back from the file list returns here.
        OpenFileAction openAction = new OpenFileAction(scope, folder, false, false, folder, entryList);
        adapt.add(new ControlBlock(title, true, false, openAction));

        title = getResources().getString(R.string.menuGroupOpenFilesForWhichChapter);
        adapt.add(new TextBlock(title));

        // openableFiles must be filled before this runs. Each lesson row lists files from that
        // lesson's id as the folder.
        for (Lesson lesson : openableFiles) {
            String lessonName = lesson.name;
            OpenFileAction chapterAction = new OpenFileAction(scope, lesson.id, true, false, folder, entryList);
            adapt.add(new ControlBlock(lessonName, true, false, chapterAction));
        }

        adapt.notifyDataSetChanged();
        menuList.setSelection(0);

        title = getResources().getString(R.string.menuOpenOtherOptions);
        TextView titleText = popupWindow.getContentView().findViewById(R.id.titleText);
        titleText.setText(title);

        View view = popupWindow.getContentView();
        Button backBtn = showBackButton(view);
        // Back shows the previous entries again without a reload.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpenFiles(scope, folder, true, entryList, true, null, null);
            }
        });
    }

    /**
     * Restores the top-level settings list and title. Every sub-list's Back button ends here.
     */
    private void onLogoutRequest() {
        isSettingsMenu = true;

        View layout = popupWindow.getContentView();
        ListView menuList = (ListView) layout.findViewById(R.id.menuList);
        MenuAdapter adapt = (MenuAdapter) menuList.getAdapter();
        adapt.clear();
        adapt.addAll(menuItems);
        adapt.notifyDataSetChanged();
        menuList.setSelection(0);

        TextView titleText = layout.findViewById(R.id.titleText);
        titleText.setText(getResources().getString(R.string.settings));

        View view = popupWindow.getContentView();
        // Mirrors the done-button rule in showSettingsPopup for each layout.
        if (isWideLayout()) {
            Button doneButton = hideDoneButton(view);
        } else {
            Button doneButton = showDoneButton(view);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                }
            });
        }
    }

    @Override
    public void onFileListLoaded(String scope, String folder, List<FileEntry> entries, boolean forceRefresh, Object tag) {
        dismissProgress();

        // A tag other than ReloadFlag counts as usePublic = true.
        boolean useCache = true;
        if (tag instanceof ReloadFlag) {
            useCache = ((ReloadFlag) tag).usesCache;
        }
        showFileList(scope, folder, entries, useCache, forceRefresh);
    }

    private class OpenFileAction implements Action {
        private final String scope;
        private final String folder;
        private final boolean forceReload;
        private final boolean showOther;
        private String subFolder;
        private List<FileEntry> entryList;

        private OpenFileAction(String scope, String folder, boolean forceReload, boolean showOther, String subFolder, List<FileEntry> entryList) {
            this.scope = scope;
            this.folder = folder;
            this.forceReload = forceReload;
            this.showOther = showOther;
            this.subFolder = subFolder;
            this.entryList = entryList;
        }

        @Override
        public void run2() {
            openFiles(scope, folder, forceReload, showOther, subFolder, entryList);
        }
    }


    private class FileOptionsAction implements Action {
        private final String scope;
        private final String folder;
        private final String filename;
        private final boolean forceRefresh;

        private FileOptionsAction(String scope, String folder, String filename, boolean forceRefresh) {
            this.scope = scope;
            this.folder = folder;
            this.filename = filename;
            this.forceRefresh = forceRefresh;
        }

        @Override
        public void run2() {
            onConfirmFileAction(scope, folder, filename, forceRefresh);
        }
    }

    protected void onConfirmFileAction(String scope, String folder, String filename, boolean forceRefresh) {
    }

    private class DeleteFileAction implements Action {
        private final String scope;
        private final String folder;
        private final String filename;
        private final boolean forceRefresh;

        private DeleteFileAction(String scope, String folder, String filename, boolean forceRefresh) {
            this.scope = scope;
            this.folder = folder;
            this.filename = filename;
            this.forceRefresh = forceRefresh;
        }

        @Override
        public void run2() {
            confirmDeleteFile(scope, folder, filename, forceRefresh);
        }
    }

    protected void confirmDeleteFile(final String scope, final String folder, final String filename, final boolean forceRefresh) {
        String message = String.format(getResources().getString(R.string.deleteConfirmMessage), filename);
        showYesNoDialog(message, "",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            // The popup is closed and progress shown first. The outcome arrives
                            // through the listener callbacks, which dismiss the progress.
                            dismissPopup();
                            showProgress();
                            WebServiceClient.getInstance().removeBlocksFile(BaseMenuActivity.this, scope, folder, filename, forceRefresh, null);
                        }
                    }
                });
    }


    private class RobotSelectAction implements Action {
        private String controller;
        private String name;

        private RobotSelectAction(String controller, String name) {
            this.controller = controller;
            this.name = name;
        }

        @Override
        public void run2() {
            dismissPopup();
            showProgress();
            // Scanning is stopped before reconnecting so the finder does not keep delivering
            // onRobotsFound into a closed popup.
            RobotManager.getInstance().stopDriver(controller);
            onReconnectNeeded(controller, name);
        }
    }

    private class RobotReconnectAction implements Action {
        private String name;
        private String token;

        private RobotReconnectAction(String name, String token) {
            this.name = name;
            this.token = token;
        }

        @Override
        public void run2() {
            dismissPopup();
            // Progress is shown only when canReconnect accepts. The base implementation always
            // returns false.
            if (canReconnect(name, token)) {
                showProgress();
            }
        }
    }

    protected void showLessonInfo(String lessonInfo, String url) {
        FragmentManager fm = getSupportFragmentManager();

        // A URL takes precedence over text. Any open dialog with the same tag is dismissed first
        // so only one shows. Empty text with no URL shows nothing.
        if (url != null) {
            final String DIALOG_TAG = "dialog_lesson_url_info";
            UrlInfoDialog fragment = (UrlInfoDialog) fm.findFragmentByTag(DIALOG_TAG);
            if (fragment != null) {
                fragment.dismiss();
            }

            fragment = UrlInfoDialog.newInstance(url);
            fragment.show(fm, DIALOG_TAG);
        } else {
            if (lessonInfo == null || lessonInfo.length() == 0) {
                return;
            }

            final String DIALOG_TAG = "dialog_lesson_text_info";

            TextInfoDialog fragment = (TextInfoDialog) fm.findFragmentByTag(DIALOG_TAG);
            if (fragment != null) {
                fragment.dismiss();
            }

            fragment = TextInfoDialog.newInstance(lessonInfo);
            fragment.show(fm, DIALOG_TAG);
        }
    }

    protected void scheduleAutoDismiss() {
        // The null check keeps repeated calls from stacking timers; only the first pending task
        // counts. onStop2 clears the field so a later call can schedule again.
        if (autoDismissTask == null) {
            autoDismissTask = new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    onStop2();
                }
            };
            // After 10000 ms (10 s) the progress indicator is dismissed if nothing cancelled it
            // first.
            uiHandler.postDelayed(autoDismissTask, 10000);
        }
    }

    private void onStop2() {
        if (autoDismissTask != null) {
            uiHandler.removeCallbacks(autoDismissTask);
            autoDismissTask = null;
        }
    }

    private void showOpenFiles(
            final String scope,
            final String folder,
            boolean forceRefresh,
            List<FileEntry> entries,
            boolean usePublic,
            String newFolder,
            final List<FileEntry> menuFiles) {

        isSettingsMenu = false;

        View layout = popupWindow.getContentView();
        TextView titleText = layout.findViewById(R.id.titleText);
        titleText.setText(getResources().getString(R.string.open));

        View view = popupWindow.getContentView();
        Button doneButton = showBackButton(view);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newFolder is null when the list was opened from settings, so Back returns to the
                // top level. Otherwise Back returns to the open options for newFolder.
                if (newFolder == null) {
                    onLogoutRequest();
                } else {
                    showOpenOptions(scope, newFolder, menuFiles);
                }
            }
        });

        // Without entries, the list is emptied and a load is started. usePublic travels in the
        // ReloadFlag tag so onFileListLoaded can pass it on.
        if (entries == null) {
            ListView menuList = (ListView) layout.findViewById(R.id.menuList);
            MenuAdapter adapt = (MenuAdapter) menuList.getAdapter();
            adapt.clear();
            adapt.notifyDataSetChanged();
            menuList.setSelection(0);

            showProgress();
            ReloadFlag reloadFlag = new ReloadFlag(usePublic);
            WebServiceClient.getInstance().loadBlocksFileList(this, scope, folder, forceRefresh, reloadFlag);
        } else {
            showFileList(scope, folder, entries, usePublic, forceRefresh);
        }
    }

    private void showFileList(String scope, String folder, List<FileEntry> entries, boolean usePublic, boolean forceRefresh) {
        isSettingsMenu = false;

        View layout = popupWindow.getContentView();
        ListView menuList = (ListView) layout.findViewById(R.id.menuList);
        MenuAdapter adapt = (MenuAdapter) menuList.getAdapter();
        adapt.clear();

        for (FileEntry entry : entries) {
            String name = entry.name;
            String desc = entry.name;
            boolean canRefresh = forceRefresh;
            FileOptionsAction action = new FileOptionsAction(scope, folder, desc, canRefresh);
            desc = entry.name;
            canRefresh = forceRefresh;
            DeleteFileAction deleteFileAction = new DeleteFileAction(scope, folder, desc, canRefresh);
            adapt.add(new ControlBlock(name, false, action, deleteFileAction));
        }

        // The "other options" row needs usePublic and no demo mode. The blank TextBlock only adds
        // space above it.
        if (usePublic && !WebServiceClient.getInstance().isDemoMode()) {
            adapt.add(new TextBlock(""));
            String title = getResources().getString(R.string.menuOpenOtherOptions);
            OpenOtherOptionsAction action = new OpenOtherOptionsAction(scope, folder, entries);
            adapt.add(new ControlBlock(title, true, false, action));
        }

        adapt.notifyDataSetChanged();
        menuList.setSelection(0);
    }

    protected void showSaveDialog(final String scope, final String folder, final SaveCallback callback) {
        // The popup is closed before the save dialog, so both are never open at once.
        dismissPopup();

        final EditText input = new EditText(BaseMenuActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        String title = getResources().getString(R.string.dialogSaveFileTitle);
        String message = "";

        showInputDialog(title, message, input, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel calls cancelCallback only when one was given. OK passes the name exactly
                // as typed; any checking is left to onSaveHook.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (callback.cancelCallback != null) {
                            callback.cancelCallback.onCancel();
                        }
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        String filename = input.getText().toString();
                        onSaveHook(scope, folder, filename, callback);

                        break;
                }
            }
        });
    }

    protected void onSaveHook(String scope, String folder, String filename, SaveCallback callback) {
    }

    private void onModelLoaded(String scope, String folder) {
        SaveCallback callback = new SaveCallback(true, null);
        showSaveDialog(scope, folder, callback);
    }

    private void saveProgramWithName(String scope, String folder, String filename) {
        SaveCallback callback = new SaveCallback(true, null);
        onSaveHook(scope, folder, filename, callback);
    }

    private void openFiles(
            final String scope,
            final String folder,
            boolean forceRefresh,
            boolean usePublic,
            String newFolder,
            List<FileEntry> menuFiles) {
        // entries is always null here, so opening files always requests the list from the server.
        showOpenFiles(scope, folder, forceRefresh, null, usePublic, newFolder, menuFiles);
    }
}
