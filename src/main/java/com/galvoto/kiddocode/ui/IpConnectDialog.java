/*
 * Collects an IPv4 address in four separate octet fields and connects a new ExplorerRobot to it.
 * Text watchers keep each field in range and, below Android P, move focus forward after three
 * digits. Connect is enabled only while all four fields are non-empty. connect joins the octets,
 * resolves them with InetAddress.getByName, builds the robot with the configured id and connection
 * mode, and passes it to the listener. The dialog then closes whether or not that succeeded.
 * setListener and setRobotId must be called before the user connects, or no robot is passed on.
 */
package com.galvoto.kiddocode.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.robot.ExplorerRobot;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.util.DebugSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpConnectDialog extends BaseDialogFragment {
    private EditText ipPart1;
    private EditText ipPart2;
    private EditText ipPart3;
    private EditText ipPart4;
    private Button connectButton;

    /**
     * Set through setListener. While it is null, connect only dismisses the dialog.
     */
    private BlocklyActivity2 listener;
    private String robotId;
    /**
     * Passed to setParam on every robot built here. Nothing in this class changes it from 0.
     */
    private int connectionMode = 0;

    public static IpConnectDialog newInstance() {
        return new IpConnectDialog();
    }

    /**
     * Keeps each field within octet rules. A leading '0' before other digits clears the whole
     * field, so "07" becomes empty while "0" stays, and values above 255 become "255". setText
     * re-enters this watcher, but the second pass sees "" or "255" and stops.
     */
    private void clampOctet(Editable s, EditText editText) {
        String octetStr = "";
        if (s.length() > 0) {
            if ('0' == s.charAt(0) && s.length() > 1) {
                editText.setText(octetStr);
            }
            else if (Integer.parseInt(s.toString()) > 255) {
                octetStr = "255";
                editText.setText(octetStr);
            }
        }

        // Runs on every edit, including the re-entrant pass caused by setText, so the button
        // always matches the final field contents.
        updateConnectButton();
    }

    // Called when user inputs 3 characters in ip fields to auto move to next octet
    private void moveFocusIfFull(CharSequence s, EditText nextField) {
        // Only a length of exactly three moves focus; for example, typing "192" in the first field
        // jumps to the second. A null target leaves focus where it is.
        if (s.length() == 3) {
            if (nextField != null) {
                nextField.requestFocus();
            }
        }
    }

    private void updateConnectButton() {
        // Only emptiness is checked here, because clampOctet already limits each value to 0–255.
        if (ipPart1.getText().length() > 0 && ipPart2.getText().length() > 0 &&
                ipPart3.getText().length() > 0 && ipPart4.getText().length() > 0) {
            connectButton.setEnabled(true);
        } else {
            connectButton.setEnabled(false);
        }
    }

    private void connect() {
        String address = String.format("%s.%s.%s.%s",
                ipPart1.getText(), ipPart2.getText(), ipPart3.getText(), ipPart4.getText());
        try {
            if (listener != null) {
                InetAddress inetAddress = InetAddress.getByName(address);
                if (inetAddress != null) {
                    RobotController robot = new ExplorerRobot(robotId, address, inetAddress);
                    robot.setParam(connectionMode);
                    listener.connectRobot(robot);
                }
            }
        } catch (UnknownHostException ex) {
            Log.e("galvoto_ipconnect", "Could not find IP address for: " + address);
        }

        // Reached on every path, so any press of Connect closes the dialog.
        dismiss();
    }

    public void setListener(BlocklyActivity2 listener) {
        this.listener = listener;
    }

    public void setRobotId(String value) {
        robotId = value;
    }

    @SuppressLint("ResourceAsColor")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_ip_connect, container,false);

        Button doneButton = view.findViewById(R.id.ip_btnDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The instruction text is shown only in tablet mode.
        if (!isTabletMode()) {
            TextView instructionText = view.findViewById(R.id.ip_txtInstruction);
            instructionText.setVisibility(View.GONE);
        }

        connectButton = view.findViewById(R.id.ip_btnConnect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               connect();
            }
        });

        ipPart1 = view.findViewById(R.id.ip_edit_ip_1);
        ipPart1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Auto-advance is active only below Android P (API 28). On newer versions, focus
                // stays in the field until the user moves it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    moveFocusIfFull(s, ipPart2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                clampOctet(s,ipPart1);
            }
        });
        ipPart2 = view.findViewById(R.id.ip_edit_ip_2);
        ipPart2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    moveFocusIfFull(s, ipPart3);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                clampOctet(s,ipPart2);
            }
        });

        ipPart3 = view.findViewById(R.id.ip_edit_ip_3);
        ipPart3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    moveFocusIfFull(s, ipPart4);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                clampOctet(s,ipPart3);
            }
        });

        ipPart4 = view.findViewById(R.id.ip_edit_ip_4);
        ipPart4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    if (s.length() == 3) {
                        // The last field has no next octet, so three digits move focus to the
                        // Connect button instead.
                        connectButton.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                clampOctet(s,ipPart4);
            }
        });

        ipPart4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Also limited to versions below P. Done hides the keyboard and connects only when
                // all four fields are filled. Returning false otherwise lets the editor handle the
                // action as it normally would.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(ipPart4.getWindowToken(), 0);

                        if (ipPart1.getText().length() > 0 && ipPart2.getText().length() > 0 &&
                                ipPart3.getText().length() > 0 && ipPart4.getText().length() > 0) {
                            connect();
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        // Pan the window instead of resizing it when the keyboard is shown
        final Window window = getDialog().getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Point size = DebugSettings.getInstance().getDisplaySize(getActivity());
        if (isTabletMode()) {
            int h = 9 * size.y / 10;
            getDialog().getWindow().setLayout(h, h);
        } else {
            // On phones the window takes 90% of each dimension; for example, a 1920 by 1080
            // display gives 1728 by 972. Tablets get the same square, 90% of the height, as
            // FirmwareUpdateDialog.
            int h = 9 * size.y / 10;
            int w = 9 * size.x / 10;
            getDialog().getWindow().setLayout(w, h);
        }
    }
}
