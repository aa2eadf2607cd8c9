/*
 * Lets the user set the range of poses to loop over, either every pose or a from–to span picked
 * from two spinners. newInstance packs the pose numbers and current settings into arguments, and
 * onCreate unpacks them. onCreateView wires the spinners and a loop-all switch so the from
 * position never exceeds the to position and narrowing the range turns the switch off. Done
 * reports the chosen range to the listener set through setListener. poseNums needs at least one
 * entry, since its first and last items are read.
 */
package com.galvoto.kiddocode.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.DebugSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PoseSettingsDialog extends BaseDialogFragment {
    interface PoseSettingsListener {
        void onPosesChosen(boolean loopAll, int loopFromPoseNum, int loopToPoseNum);
    }

    public static PoseSettingsDialog newInstance(ArrayList<Integer> poseNums,
                                                 boolean loopAllPoses,
                                                 int loopFromPoseNum,
                                                 int loopToPoseNum) {
        PoseSettingsDialog dialog = new PoseSettingsDialog();
        Bundle args = new Bundle();
        args.putIntegerArrayList("poseNums", poseNums);
        args.putBoolean("loopAllPoses", loopAllPoses);
        args.putInt("loopFromPoseNum", loopFromPoseNum);
        args.putInt("loopToPoseNum", loopToPoseNum);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Held weakly so this dialog does not keep its caller alive.
     */
    private WeakReference<PoseSettingsListener> listener;

    /**
     * Mirrors the switch while the dialog is open, and Done also sets it when the chosen range
     * covers every pose.
     */
    private boolean loopAllPoses;
    private List<Integer> poseNums;
    private int loopFromPoseNum, loopToPoseNum;

    private Switch loopAllSwitch;
    private Spinner loopFromSpinner, loopToSpinner;

    /**
     * Parses the selected spinner text back to a pose number; the spinner items are the string
     * forms of poseNums.
     */
    private int getFromPoseNum() {
        return Integer.valueOf(loopFromSpinner.getSelectedItem().toString());
    }

    private int getToPoseNum() {
        return Integer.valueOf(loopToSpinner.getSelectedItem().toString());
    }

    /**
     * Gives the spinner position of a pose number, or -1 when the number is not in the list.
     */
    private int indexOfPose(int poseNum) {
        return poseNums.indexOf(poseNum);
    }

    void setListener(PoseSettingsListener listener) {
        if (listener == null) {
            this.listener = null;
        } else {
            this.listener = new WeakReference<PoseSettingsListener>(listener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            poseNums = getArguments().getIntegerArrayList("poseNums");
            loopAllPoses = getArguments().getBoolean("loopAllPoses");
            loopFromPoseNum = getArguments().getInt("loopFromPoseNum");
            loopToPoseNum = getArguments().getInt("loopToPoseNum");

            // With loop-all on, the passed bounds are replaced by the first and last pose so the
            // spinners open on the full range; for poses [2, 5, 7] the range becomes 2 to 7.
            if (loopAllPoses) {
                loopFromPoseNum = poseNums.get(0);
                loopToPoseNum = poseNums.get(poseNums.size() - 1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.dialog_pose_settings, container, false);

        List<String> poses = new ArrayList<>();
        for (Integer i : poseNums) {
            poses.add(String.valueOf(i));
        }

        // Both spinners share this adapter, so a position means the same pose in each and the two
        // positions can be compared directly.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, poses);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        loopFromSpinner = rootView.findViewById(R.id.loopFromPoseSpinner);
        loopFromSpinner.setAdapter(adapter);
        loopFromSpinner.setSelection(indexOfPose(loopFromPoseNum), false);
        // Picking a bound that narrows the range clears "loop all". Moving "from" past "to" drags
        // "to" along, so from never exceeds to.
        loopFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // loopToSpinner and loopAllSwitch are assigned further down in this method; Java
                // reads those fields when the callback runs, not when it is created.
                if (position != 0) {
                    loopAllSwitch.setChecked(false);
                }
                // For poses [1, 2, 3, 4] with "to" at position 1, picking "from" at position 3
                // moves "to" to position 3 as well.
                if (position > loopToSpinner.getSelectedItemPosition()) {
                    loopToSpinner.setSelection(position, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        loopToSpinner = rootView.findViewById(R.id.loopToPoseSpinner);
        loopToSpinner.setAdapter(adapter);
        loopToSpinner.setSelection(indexOfPose(loopToPoseNum), false);
        loopToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the last position keeps loop-all on this end; any earlier position turns
                // the switch off, which also clears loopAllPoses through the switch listener.
                if (position != poseNums.size() - 1) {
                    loopAllSwitch.setChecked(false);
                }
                // This mirrors the rule in the "from" spinner: pulling "to" below "from" pulls
                // "from" down to the same position.
                if (loopFromSpinner.getSelectedItemPosition() > position) {
                    loopFromSpinner.setSelection(position, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        loopAllSwitch = rootView.findViewById(R.id.loopAllPosesSwitch);
        loopAllSwitch.setChecked(loopAllPoses);
        loopAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking leaves both selections where they are; only checking resets them.
                loopAllPoses = isChecked;
                if (isChecked) {
                    // Moving to the two ends cannot turn the switch back off, since the spinner
                    // callbacks clear it only for positions other than 0 and the last.
                    loopFromSpinner.setSelection(0, false);
                    loopToSpinner.setSelection(poseNums.size() - 1, false);
                }
            }
        });

        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoseSettingsDialog.this.dismiss();
            }
        });

        Button doneButton = rootView.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, Done behaves like Cancel.
                if (listener != null) {
                    int fromPoseNum = getFromPoseNum();
                    int toPoseNum = getToPoseNum();
                    // A span covering every pose counts as loop-all even with the switch off: for
                    // poses [1, 2, 3, 4], choosing 1 to 4 reports true. A narrower span reports
                    // whatever the switch last set.
                    if ((fromPoseNum == poseNums.get(0)) &&
                        (toPoseNum == poseNums.get(poseNums.size() - 1))) {
                        loopAllPoses = true;
                    }

                    listener.get().onPosesChosen(loopAllPoses, fromPoseNum, toPoseNum);
                }
                PoseSettingsDialog.this.dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        DebugSettings debugSettings = DebugSettings.getInstance();
        Point screenSize = debugSettings.getScreenSize(getActivity());
        // Same square as the other dialogs, nine tenths of the screen height computed in integers.
        int side = 9*screenSize.y/10;

        //noinspection ConstantConditions
        getDialog().getWindow().setLayout(side, side);
    }
}
