/*
 * Runs a firmware update for one robot, found by type and id, as a chain of asynchronous callbacks
 * that each end in a message box whose OK button dismisses this dialog. After the view is created,
 * it asks WebServiceClient for firmware info for the robot's label. onFirmwareLoaded compares the
 * offered revision with the robot's own and asks whether to update. A yes starts a download
 * through submitReport, which ends in onSuccess or onError(String, String). onSuccess registers
 * this dialog as a robot listener and sends the image with sendIr, and the robot's outcome comes
 * back through onReady or onError(String).
 */
package com.galvoto.kiddocode.ui;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.api.FirmwareListener;
import com.galvoto.kiddocode.api.FirmwareListener2;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.robot.RobotConnectionListener;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.util.DebugSettings;

public class FirmwareUpdateDialog extends BaseDialogFragment
        implements FirmwareListener, FirmwareListener2, RobotConnectionListener {

    /**
     * Read from the fragment arguments in onCreate. Every callback looks the robot up again
     * through getRobot, so a robot that has gone away shows up as null and is reported as not
     * connected.
     */
    private String robotType = null;
    private String robotId = null;
    private TextView messageText = null;
    private Button cancelButton = null;

    private RobotController getRobot() {
        return RobotManager.getInstance().getRobot(robotType, robotId);
    }

    /**
     * The values are stored in the arguments Bundle rather than in fields, so they survive the
     * fragment being recreated.
     */
    public static FirmwareUpdateDialog newInstance(String type, String id) {
        FirmwareUpdateDialog dialog = new FirmwareUpdateDialog();
        Bundle args = new Bundle();
        args.putString("robotType", type);
        args.putString("robotId", id);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onReady() {
        // Callbacks can arrive after the dialog has been removed. getResources needs an attached
        // fragment, so every callback stops here when the dialog is not added.
        if (!isAdded()) { return; }
        RobotController robot = getRobot();
        if (robot != null) {
            // The listener is removed and the robot reset before the result is shown, so later
            // robot events no longer reach this dialog.
            robot.removeListener(this);
            robot.reset();

            String message = getResources().getString(R.string.firmwareUpdate);
            String text;
            // Only the message text depends on the label. getLabel() must not return null here.
            if (robot.getLabel().equals("JRobot")) {
                text = getResources().getString(R.string.jrobotFirmwareUpdateDone);
            } else {
                text = getResources().getString(R.string.robotFirmwareUpdateDone);
            }

            showMessageDialog(message, text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
        } else {
            String message = getResources().getString(R.string.robotNotConnected);
            // A robot that is missing at this point is reported through the same path as a failed
            // write.
            onError(message);
        }
    }

    @Override
    public void onError(String error) {
        if (!isAdded()) { return; }
        RobotController robot = getRobot();
        if (robot != null) {
            robot.removeListener(this);
            robot.reset();
        }

        String message = getResources().getString(R.string.firmwareUpdate);
        String text = String.format(getResources().getString(R.string.failedUpdateFirmware),
                error);
        showMessageDialog(message, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    @Override
    public void onFirmwareLoaded(final String label, final int major, final int minor,
                                 final int revision, final String remote, final String checksum) {
        if (!isAdded()) { return; }
        final RobotController robot = getRobot();
        String message = null;
        if (robot != null) {
            // version[0] is used only when setIntArray returns None, and only the revision numbers
            // are compared, never major or minor. For example, a robot at revision 5 offered
            // revision 7 gets the update prompt, while an offer of revision 5 reports up to date.
            // Any other status is reported as unsupported.
            int[] version = new int[1];
            if (robot.setIntArray(version) == RobotManager.RobotStatus.None) {
                if (revision > version[0]) {
                    message = getResources().getString(R.string.newFirmwareAvailableUpdateNow);
                    showYesNoDialog(getResources().getString(R.string.firmwareUpdate), message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // The dialog stays open during the download. The result
                                        // arrives at onSuccess or onError(String, String).
                                        messageText.setText(getResources().getString(R.string.downloadingFirmware));
                                        WebServiceClient.getInstance().submitReport(
                                                FirmwareUpdateDialog.this, label, major, minor,
                                                revision, remote, checksum);
                                    } else {
                                        dismiss();
                                    }
                                }
                            });
                } else {
                    message = getResources().getString(R.string.firmwareUpToDate);
                    showMessageDialog(getResources().getString(R.string.firmwareUpdate), message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            });
                }
            } else {
                message = getResources().getString(R.string.robotNotSupportFirmwareUpdate);
                onFirmwareError(message, label);
            }
        } else {
            message = getResources().getString(R.string.robotNotConnected);
            onFirmwareError(message, label);
        }
    }

    @Override
    public void onError(String error, String label) {
        if (!isAdded()) { return; }
        String message = getResources().getString(R.string.firmwareUpdate);
        String text = String.format(getResources().getString(R.string.failedDownloadFirmware),
                error);
        showMessageDialog(message, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    @Override
    public void onSuccess(final byte[] buffer, String label,
                          int size, int major, int minor) {
        if (!isAdded()) { return; }
        RobotController robot = getRobot();
        if (robot != null) {
            // The listener is added before sendIr, so an onReady or onError(String) that the robot
            // raises during the write reaches this dialog.
            robot.addListener(this);
            RobotManager.RobotStatus status = robot.sendIr(buffer);
            if (status == RobotManager.RobotStatus.None) {
                messageText.setText(getResources().getString(R.string.updatingFirmware));
                // Cancel and the back key are disabled once the firmware is being written, so the
                // dialog cannot be closed mid-update.
                cancelButton.setEnabled(false);
                setCancelable(false);
            } else {
                // When the robot refuses the image, the listener is taken off again, so only a
                // write that has started leaves the dialog registered.
                robot.removeListener(this);
                String error = getResources().getString(R.string.robotNotSupportFirmwareUpdate);
                onError(error, label);
            }
        } else {
            String error = getResources().getString(R.string.robotNotConnected);
            onError(error, label);
        }
    }

    @Override
    public void onFirmwareError(String error, String message) {
        // Shows the failedCheckFirmware text for failures before any download starts: no robot, or
        // a version that cannot be read.
        if (!isAdded()) { return; }
        String text = getResources().getString(R.string.firmwareUpdate);
        String content = String.format(getResources().getString(R.string.failedCheckFirmware),
                error);
        showMessageDialog(text, content, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            robotType = getArguments().getString("robotType");
            robotId = getArguments().getString("robotId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_firmware_update, parent, false);

        messageText = view.findViewById(R.id.messageText);
        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Posted so the request starts only after messageText and cancelButton are set, since
        // later callbacks write to them. With no robot, nothing is requested and the dialog stays
        // until Cancel is pressed.
        view.post(new Runnable() {
            @Override
            public void run() {
                RobotController robot = getRobot();
                if (robot != null) {
                    WebServiceClient.getInstance().getFirmwareInfo(FirmwareUpdateDialog.this, robot.getLabel());
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isTabletMode()) {
            Point size = DebugSettings.getInstance().getDisplaySize(getActivity());
            // On a tablet the window is a square 90% of the display height; for example, a
            // 1200-pixel-tall display gives 1080 by 1080.
            int h = 9 * size.y / 10;
            getDialog().getWindow().setLayout(h, h);
        } else {
            makeWindowFullscreen();
        }

        // onDialogStart and onDialogStop are called in pairs from onStart and onStop.
        onDialogStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        onDialogStop();
    }
}
