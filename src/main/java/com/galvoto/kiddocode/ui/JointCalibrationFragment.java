/*
 * Lets the user pick a joint in a nested DrawingDataFragment and edit its home, min and max values
 * with two seek bars, three tappable value texts that open a number dialog, and a mode radio
 * group. Selecting a joint reads all three values from the robot into the display. Home edits,
 * dialog edits and thumb drags go through computeRange, which keeps the home inside [min, max].
 * The new value is sent live with setRobotValue and committed by refreshJoint once the drag or
 * input ends. Shared state is jointId (0 means nothing selected), the mode field, and jointIds,
 * which refreshJointState or stopRobot must load before applyModeToAll does anything.
 */
package com.galvoto.kiddocode.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotReadyListener;

import java.util.ArrayList;
import java.util.List;

import org.florescu.android.rangeseekbar.DragRangeSeekBar;

/** This fragment provides user interface to calibrate the home, min and max values of the robot joints.
 */
public class JointCalibrationFragment extends RobotFragment implements RobotReadyListener,
        DrawingDataFragment.JointValueListener {
    /** Holds the drawing path and file.
     */
    private String drawingPath;
    /**
     * Both are read from the fragment arguments in onCreate and passed to the nested
     * DrawingDataFragment created in onCreateView.
     */
    private String drawingFile;

    /**
     * Changed by the radio group listener. selectJoint uses it to choose which value the drawing
     * shows, and stopRobot and onStopped use it to reapply the mode to all joints.
     */
    private Position mode = Position.HOME;
    /**
     * Child fragment created in onCreateView. It supplies the joint IDs, reports joint taps
     * through onValueChanged and shows per-joint value text.
     */
    private DrawingDataFragment drawingFragment;
    /** The currently selected joint.
     */
    private int jointId;
    /** The joints to which the current mode is applied.
     */
    private List<Integer> jointIds;
    /** The lowest value of the entire joint range.
     */
    private int minValue;
    /** The highest value of the entire joint range.
     */
    private int maxValue;
    /** The mode radio group.
     */
    private RadioGroup modeGroup;
    /** The home position control.
     */
    private DragRangeSeekBar homeSeekBar;
    /** The joint min/max range control.
     */
    private DragRangeSeekBar jointSeekBar;
    /** The joint ID displayed here.
     */
    private TextView jointNumText;
    /** The home position displayed here.
     */
    private TextView homeValueText;
    /** The lowest joint position displayed here.
     */
    private TextView minValueText;
    /** The highest joint position displayed here.
     */
    private TextView maxValueText;

    /** Calculates new values for the joint.
     *
     * @param mode the mode to modify.
     * @param newValue the new value.
     * @param min the minimum value.
     * @param max the maximum value.
     * @return the new list of [position, min, max].
     */
    private List<Integer> computeRange(Position mode, int newValue, int min, int max) {
        // HOME widens the range to include the new home, so home 50 with range [-10, 40] gives
        // [50, -10, 50]. MIN and MAX keep the edited bound and move the other bound and the home
        // to meet it, so MIN with home 0 and range [20, 10] gives [20, 20, 20]. Any other mode
        // returns null, and every caller checks for that before using the list.
        switch (mode) {
            case HOME:
                // make sure value is inside the min-max range
                if(newValue > max) {
                    max = newValue;
                }
                if(newValue < min) {
                    min = newValue;
                }
                break;
            case MIN:
                // make sure max is not below min
                if(min > max) {
                    max = min;
                }
                // make sure home is not below min
                if(newValue < min) {
                    newValue = min;
                }
                break;
            case MAX:
                // make sure min is not above max
                if(max < min) {
                    min = max;
                }
                // make sure home is not above max
                if(newValue > max) {
                    newValue = max;
                }
                break;
            default:
                return null;
        }
        // update the list
        List<Integer> newRange = new ArrayList<Integer>();
        // Fixed order: index 0 is home, 1 is min and 2 is max, as the callers read them back.
        newRange.add(newValue);
        newRange.add(min);
        newRange.add(max);

        return newRange;
    }

    /** Takes the joints of the drawing as the ones the mode is applied to. */
    private void refreshJointState() {
        // Called on robot connect and from onStopped. Until the first call, jointIds stays null
        // and applyModeToAll returns at once.
        jointIds = drawingFragment.getJointIds();
    }

    /** Moves the robot to its home position, so it shows the joints as calibrated. */
    private void refreshJointView() {
        halt();
    }

    /**
     * Commits a joint after an edit ends. It sends the home value, then the max and min bounds
     * (only the last call passes true), and finally halts through refreshJointView. It sets the
     * joint's own bounds again after the full-span setRobotRange/updateRobotRange calls made when
     * a drag or dialog edit starts.
     */
    private void refreshJoint(int joint, int newValue, int min, int max) {
        setRobotFlagged(joint, newValue, false);
        setRobotRange(joint, max, false);
        updateRobotRange(joint, min, true);
        refreshJointView();
    }

    /** Updates the controls displaying the new information.
     *
     * @param jointId the joint ID.
     * @param mode the mode last updated.
     * @param newValue the new value.
     * @param min the minimum value.
     * @param max the maximum value.
     */
    private void updateJointDisplay(int jointId, Position mode, int newValue, int min, int max) {
        // jointId 0 means no selection: the label shows "-" and every value control is disabled,
        // which is how the callers of clearSelection blank the panel.
        if (jointId != 0) {
            jointNumText.setText(String.format(getResources()
                    .getString(R.string.jointNo), String.valueOf(jointId)));
            homeValueText.setEnabled(true);
            minValueText.setEnabled(true);
            maxValueText.setEnabled(true);
            homeSeekBar.setEnabled(true);
            jointSeekBar.setEnabled(true);
        } else {
            jointNumText.setText(String.format(getResources()
                    .getString(R.string.jointNo), "-"));
            homeValueText.setEnabled(false);
            minValueText.setEnabled(false);
            maxValueText.setEnabled(false);
            homeSeekBar.setEnabled(false);
            jointSeekBar.setEnabled(false);
        }
        // Texts and seek bar thumbs are written only when they differ, so repeated calls during a
        // drag leave unchanged controls alone.
        if (!homeValueText.getText().toString().equals(String.valueOf(newValue))) {
            homeValueText.setText(String.valueOf(newValue));
        }
        if (!minValueText.getText().toString().equals(String.valueOf(min))) {
            minValueText.setText(String.valueOf(min));
        }
        if (!maxValueText.getText().toString().equals(String.valueOf(max))) {
            maxValueText.setText(String.valueOf(max));
        }
        // Joint values are shifted by maxValue, which equals -minValue, to get seek bar positions.
        // With an absolute max of 360, minValue is -180 and a home of 30 becomes position 210. The
        // home bar uses only its max thumb.
        int position = maxValue + newValue;
        if (position != homeSeekBar.getSelectedMaxValue().intValue()) {
            homeSeekBar.setSelectedMaxValue(position);
        }
        position = maxValue + min;
        if (position != jointSeekBar.getSelectedMinValue().intValue()) {
            jointSeekBar.setSelectedMinValue(position);
        }
        position = maxValue + max;
        if (position != jointSeekBar.getSelectedMaxValue().intValue()) {
            jointSeekBar.setSelectedMaxValue(position);
        }
        // update the view
        if (mode == Position.HOME) {
            drawingFragment.setValueText(jointId, newValue);
        } else if (mode == Position.MAX) {
            drawingFragment.setValueText(jointId, max);
        } else if (mode == Position.MIN) {
            drawingFragment.setValueText(jointId, min);
        }
    }

    /**
     * Checking the radio button switches the mode field through the group listener. When the
     * checked button changes, that listener also applies the new mode to all joints.
     */
    private void sendRobotCommand(final Position mode) {
        if (mode == Position.HOME) {
            modeGroup.check(R.id.homeRadio);
        } else if (mode == Position.MIN) {
            modeGroup.check(R.id.minRadio);
        } else if (mode == Position.MAX) {
            modeGroup.check(R.id.maxRadio);
        }

        // original values
        final int homeVal = Integer.valueOf(homeValueText.getText().toString());
        final int minVal = Integer.valueOf(minValueText.getText().toString());
        final int maxVal = Integer.valueOf(maxValueText.getText().toString());
        // input for the new value
        final EditText input = new EditText(getContext());
        // The signed flag allows negative joint values, which range down to minValue.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        String selectedValue = "";
        if (mode == Position.HOME) {
            selectedValue = String.valueOf(homeVal);
        } else if (mode == Position.MIN) {
            selectedValue = String.valueOf(minVal);
        } else if (mode == Position.MAX) {
            selectedValue = String.valueOf(maxVal);
        } else {
            // No dialog opens for any other mode.
            return;
        }
        input.append(selectedValue);

        showInputDialog(String.format(getResources()
                .getString(R.string.changeJointValue), jointId),
                String.format(getResources().getString(R.string.enterValueInRange), minValue, maxValue),
                input, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                int newValue = Integer.valueOf(input.getText().toString());
                                // Only values inside the full [minValue, maxValue] span are
                                // accepted. Anything else, or text that fails to parse, falls
                                // through to the error dialog below.
                                if (newValue >= minValue && newValue <= maxValue) {
                                    // compute new values
                                    int newHome = homeVal;
                                    int newMin = minVal;
                                    int newMax = maxVal;

                                    if(mode == Position.HOME) {
                                        newHome = newValue;
                                    }
                                    else if(mode == Position.MIN) {
                                        newMin  = newValue;
                                    }
                                    else if(mode == Position.MAX) {
                                        newMax  = newValue;
                                    }

                                    // computeRange reconciles the edited value with the other two;
                                    // for example, a new min above the home moves the home up to
                                    // it.
                                    List<Integer> newRange = computeRange(mode, newHome, newMin, newMax);
                                    if (newRange != null) {
                                        // The robot range is first opened to the full span, as at
                                        // the start of a drag. The display update, the live value
                                        // and refreshJoint follow, and refreshJoint sets the
                                        // joint's own bounds.
                                        setRobotRange(jointId, maxValue, false);
                                        updateRobotRange(jointId, minValue, false);
                                        newValue = newRange.get(0);
                                        int min = newRange.get(1);
                                        int max = newRange.get(2);

                                        updateJointDisplay(jointId, mode, newValue, min, max);
                                        setRobotValue(jointId, newValue);
                                        refreshJoint(jointId, newValue, min, max);
                                    }
                                    // Returning here skips the error dialog, even when
                                    // computeRange gave null.
                                    return;
                                }
                            } catch (Exception ex) {
                                Log.w(toString(), "Error when converting the value to integer", ex);
                            }
                            // Confirming the error reopens the input dialog for the same mode, so
                            // the user stays in the loop until a valid value is entered or the
                            // dialog is dismissed.
                            showOkDialog(getResources().getString(R.string.error),
                                    String.format(getResources()
                                            .getString(R.string.enterValueInRange), minValue, maxValue),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendRobotCommand(mode);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Fills value[0] for one mode of a joint: HOME uses readRobotValues, MAX uses writeRobotValues
     * and MIN uses queryRobotValues. Returns false for jointId 0 or when the matching call reports
     * failure.
     */
    private boolean readValue(Position mode, int jointId, int[] value) {
        if(jointId != 0) {
            if ((Position.HOME == mode) && readRobotValues(jointId, value)) {
                return true;
            } else if ((Position.MAX == mode) && writeRobotValues(jointId, value)) {
                return true;
            } else if ((Position.MIN == mode) && queryRobotValues(jointId, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The two values travel in the arguments Bundle under the keys onCreate reads back, so they
     * survive fragment recreation.
     */
    public static JointCalibrationFragment newInstance(String drawingPath, String drawingFile) {
        JointCalibrationFragment fragment = new JointCalibrationFragment();
        Bundle args = new Bundle();
        args.putString("robotDrawingDataPath", drawingPath);
        args.putString("robotDrawingDataFile", drawingFile);
        fragment.setArguments(args);
        return fragment;
    }

    /** Tells whether this fragment supports robot communication.
     *
     * @return true if supports, false otherwise.
     */
    @Override
    public boolean supportsRobot() {
        return true;
    }

    /** Applies the current mode to all joints.
     *
     * @param mode the mode.
     */
    private void applyModeToAll(Position mode) {
        // jointIds is null until refreshJointState or stopRobot has run; before that nothing is
        // applied.
        if(jointIds == null) {
            return;
        }
        if(Position.HOME == mode) {
            applyHomeToAll();
        }
        else if(Position.MAX == mode) {
            applyMaxToAll();
        }
        else if(Position.MIN == mode) {
            applyMinToAll();
        }
    }

    /**
     * jointId is stored even when a read fails, so a later onStopped selects it again. The display
     * and the robot value change only when all three reads succeed.
     */
    private void selectJoint(int joint) {
        jointId = joint;
        int[] value = new int[1];
        boolean success = readValue(Position.HOME, joint, value);
        int[] min = new int[1];
        boolean minSuccess = readValue(Position.MIN, joint, min);
        int[] max = new int[1];
        boolean maxSuccess = readValue(Position.MAX, joint, max);
        if(success && minSuccess && maxSuccess) {
            updateJointDisplay(joint, mode, value[0], min[0], max[0]);
            setRobotValue(jointId, value[0]);
        }
    }

    /**
     * Writes each joint's home value into the drawing; a joint whose read fails keeps its old
     * text. The one-element array is reused as the out parameter on each pass.
     */
    private void applyHomeToAll() {
        int[] val = new int[1];
        for(int jointId : jointIds) {
            if(!readRobotValues(jointId, val)) {
                continue;
            }
            drawingFragment.setValueText(jointId, val[0]);
        }
    }

    /**
     * Same loop as applyHomeToAll, but it reads through writeRobotValues, as readValue does for
     * MAX.
     */
    private void applyMaxToAll() {
        int[] val = new int[1];
        for(int jointId : jointIds) {
            if(!writeRobotValues(jointId, val)) {
                continue;
            }
            drawingFragment.setValueText(jointId, val[0]);
        }
    }

    /**
     * Same loop, reading through queryRobotValues, as readValue does for MIN.
     */
    private void applyMinToAll() {
        int[] val = new int[1];
        for(int jointId : jointIds) {
            if(!queryRobotValues(jointId, val)) {
                continue;
            }
            drawingFragment.setValueText(jointId, val[0]);
        }
    }

    /**
     * Resets only the selection state. Callers follow with updateJointDisplay(0, ...) to blank and
     * disable the controls.
     */
    private void clearSelection() {
        // clear the selection
        jointId = 0;
        drawingFragment.clearTouchRect();
    }

    /**
     * resetRobotValue must run before clearSelection, because clearSelection sets jointId to 0.
     * The popup offers this item only while a joint is selected.
     */
    private void confirmResetJoint() {
        showYesNoDialog(getResources()
                .getString(R.string.factorySetting), String.format(getResources()
                .getString(R.string.confirmResetThisJoint), jointId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    refreshJointView();
                    resetRobotValue(jointId);
                    clearSelection();
                    updateJointDisplay(0, Position.HOME, 0, 0, 0);
                }
            }
        });
    }

    /**
     * Resets every joint the drawing knows, taking the list fresh from it rather than from
     * jointIds. It then pauses the robot and clears the selection.
     */
    private void confirmResetAll() {
        showYesNoDialog(getResources()
                .getString(R.string.factorySetting), getResources().getString(R.string.confirmResetAllJoints), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    refreshJointView();
                    for (int joint : drawingFragment.getJointIds()) {
                        resetRobotValue(joint);
                    }
                    pauseRobot();
                    // clear the selection
                    clearSelection();
                    updateJointDisplay(0, Position.HOME, 0, 0, 0);
                }
            }
        });
    }

    /**
     * Paired with unregisterListener through onStart and onStop; with no robot, nothing is
     * registered.
     */
    private void registerListener() {
        RobotController robot = getRobot();
        if(robot != null) {
            robot.addListener(this);
        }
    }

    private void unregisterListener() {
        RobotController robot = getRobot();
        if(robot != null) {
            robot.removeListener(this);
        }
    }

    @Override
    public void onStopped() {
        // isAdded guards the getActivity call if the fragment is no longer attached. The work is
        // posted to the UI thread because it touches views and the drawing fragment.
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reloads the joint list, refreshes every joint's drawing value for the current
                // mode, then re-reads the selected joint. With jointId 0, readValue fails and the
                // display stays as it is.
                refreshJointState();
                applyModeToAll(mode);
                selectJoint(jointId);
            }
        });
    }

    @Override
    public void onValueChanged(final int jointId, float value) {
        // The reported value is ignored; the joint's values are read from the robot again.
        selectJoint(jointId);
    }

    @Override
    public void onViewClicked(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        // Menu item ID 0 resets the selected joint and appears only when a joint is selected; ID 1
        // resets all joints.
        if (jointId != 0) {
            popup.getMenu().add(0, 0, 0, getResources()
                    .getString(R.string.resetJointToFactory));
        }
        popup.getMenu().add(0, 1, 0, getResources()
                .getString(R.string.resetAllToFactory));
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == 0) {
                    confirmResetJoint();
                    return true;
                }
                else if(item.getItemId() == 1) {
                    confirmResetAll();
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void stopRobot() {
        // After the base stop, the drawing is refreshed for the current mode and the panel returns
        // to the no-selection state.
        super.stopRobot();
        // jointIds is assigned here and in refreshJointState. The apply*ToAll loops iterate over
        // it.
        jointIds = drawingFragment.getJointIds();
        applyModeToAll(mode);
        // clear the selection
        clearSelection();
        updateJointDisplay(0, Position.HOME, 0, 0, 0);
    }

    @Override
    public void onRobotConnected() {
        super.onRobotConnected();
        // Loads jointIds so that later mode changes can apply to all joints.
        refreshJointState();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set only through newInstance; without them, both fields stay null.
        if(getArguments() != null) {
            drawingPath = getArguments().getString("robotDrawingDataPath");
            drawingFile = getArguments().getString("robotDrawingDataFile");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The phone and tablet layouts must both contain the view IDs looked up below.
        final View view = inflater.inflate(isTabletMode() ? R.layout.fragment_jrobot_joint_calibration
                : R.layout.fragment_jrobot_joint_calibration_phone, container, false);
        // The value listener is set before the commit so that joint taps reach onValueChanged. The
        // child fragment manager ties the drawing's lifecycle to this fragment.
        drawingFragment = DrawingDataFragment.newInstance(drawingPath, drawingFile, false);
        drawingFragment.setValueListener(this);
        // put a nested frame for the drawing fragment
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        trans.replace(R.id.jrobotDrawingFragment, drawingFragment);
        trans.commit();

        modeGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        homeSeekBar = (DragRangeSeekBar) view.findViewById(R.id.jointHomeValueSeekBar);
        jointSeekBar = (DragRangeSeekBar) view.findViewById(R.id.jointMinMaxValueSeekBar);
        jointNumText = (TextView) view.findViewById(R.id.jointNumText);
        homeValueText = (TextView) view.findViewById(R.id.jointHomeValueEdit);
        minValueText = (TextView) view.findViewById(R.id.jointMinValueEdit);
        maxValueText = (TextView) view.findViewById(R.id.jointMaxValueEdit);
        // The joint span is centred on zero: an absolute max of 360 gives [-180, 180], matching
        // the seek bar offset used throughout.
        minValue = -homeSeekBar.getAbsoluteMaxValue().intValue() / 2;
        maxValue = homeSeekBar.getAbsoluteMaxValue().intValue() / 2;
        if (modeGroup != null) {
            modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // An unknown ID leaves the mode unchanged and applies nothing.
                    boolean newValue = true;
                    switch (checkedId) {
                        case R.id.homeRadio:
                            mode = Position.HOME;
                            break;
                        case R.id.minRadio:
                            mode = Position.MIN;
                            break;
                        case R.id.maxRadio:
                            mode = Position.MAX;
                            break;
                        default:
                            newValue = false;
                    }
                    if (newValue) {
                        applyModeToAll(mode);
                    }
                }
            });
        }

        // Notifying while dragging lets the home value and the robot follow the thumb live.
        homeSeekBar.setNotifyWhileDragging(true);
        // seek bar values are offset by minValue from the joint values
        homeSeekBar.setOnRangeSeekBarChangeListener(new DragRangeSeekBar.OnDragListener() {
            @Override
            public void onDragStarted(DragRangeSeekBar bar) {
                modeGroup.check(R.id.homeRadio);

                // Opens the robot range to the full span for the drag; refreshJoint sets the
                // joint's bounds again when the drag ends.
                setRobotRange(jointId, maxValue, false);
                updateRobotRange(jointId, minValue, false);
            }

            @Override
            public void onValuesChanged(DragRangeSeekBar bar, Number min, Number max) {
                // The max thumb carries the home: position 210 plus minValue -180 gives home 30. A
                // home outside the displayed range widens that range.
                int newHome = max.intValue();
                // first set the home
                newHome += minValue;

                // The current min and max come from the texts, which updateJointDisplay keeps in
                // sync.
                int currMin = Integer.valueOf(minValueText.getText().toString());
                int currMax = Integer.valueOf(maxValueText.getText().toString());
                List<Integer> newRange = computeRange(Position.HOME, newHome, currMin, currMax);
                if (newRange != null) {
                    int newValue = newRange.get(0);
                    int newMin = newRange.get(1);
                    int newMax = newRange.get(2);

                    updateJointDisplay(jointId, Position.HOME, newValue, newMin, newMax);
                    setRobotValue(jointId, newValue);
                    // The robot value is sent on every move, but refreshJoint runs only when
                    // bar.isDragging() is false.
                    if (!bar.isDragging()) {
                        refreshJoint(jointId, newValue, newMin, newMax);
                    }
                }
            }
        });

        jointSeekBar.setNotifyWhileDragging(true);
        jointSeekBar.setAllowDraggingBeyondMinMaxRange(true);
        // seek bar values are offset by minValue from the joint values
        jointSeekBar.setOnRangeSeekBarChangeListener(new DragRangeSeekBar.OnDragListener() {
            @Override
            public void onDragStarted(DragRangeSeekBar bar) {
                // bar.isMinThumbDragged() picks MIN or MAX for the radio button here and for the
                // mode in the value callback.
                int mode = bar.isMinThumbDragged() ? R.id.minRadio : R.id.maxRadio;
                modeGroup.check(mode);

                setRobotRange(jointId, maxValue, false);
                updateRobotRange(jointId, minValue, false);
            }

            @Override
            public void onValuesChanged(DragRangeSeekBar bar, Number min, Number max) {
                int currHome = Integer.valueOf(homeValueText.getText().toString());
                int newMin = min.intValue();
                int newMax = max.intValue();
                // first fix the min, max values
                newMin += minValue;
                newMax += minValue;

                // When bar.isDragging() is true, min and max are clamped around the home value.
                // Otherwise the bar values and the displayed home go to refreshJoint without
                // computeRange.
                if(bar.isDragging()) {
                    // For example, dragging min to 40 with home 30 and max 70 gives [40, 40, 70].
                    Position mode = bar.isMinThumbDragged() ? Position.MIN : Position.MAX;
                    List<Integer> newRange = computeRange(mode, currHome, newMin, newMax);
                    if (newRange != null) {
                        int newValue = newRange.get(0);
                        int currMin = newRange.get(1);
                        int currMax = newRange.get(2);

                        updateJointDisplay(jointId, mode, newValue, currMin, currMax);
                        setRobotValue(jointId, newValue);
                    }

                }
                else {
                    // On release, the range is committed exactly as the bar reports it, together
                    // with the home shown in the text.
                    refreshJoint(jointId, currHome, newMin, newMax);
                }
            }
        });

        // Tapping any value text opens the numeric input dialog for that mode.
        homeValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRobotCommand(Position.HOME);
            }
        });
        minValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRobotCommand(Position.MIN);
            }
        });
        maxValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRobotCommand(Position.MAX);
            }
        });
        // On first creation jointId is still 0, so the panel starts with "-" and disabled
        // controls.
        updateJointDisplay(jointId, Position.HOME, 0, 0, 0);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Robot callbacks are registered only while the fragment is started; onStop removes the
        // registration.
        registerListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterListener();
    }
}
