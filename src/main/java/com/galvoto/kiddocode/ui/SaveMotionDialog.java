/*
 * Lets the user type or pick a name and save the current motion under it, checking length, total
 * motion count and overwrites before notifying a weakly held listener. The embedded text list of
 * existing motion names fills the edit box on select and forwards deletes to the same listener.
 * The dialog is created through newInstance, so the starting name lives in its arguments and is
 * read back in onCreate.
 */
package com.galvoto.kiddocode.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.util.DebugSettings;

import java.lang.ref.WeakReference;
import java.util.List;

public class SaveMotionDialog extends BaseDialogFragment {
    private String motionName;
    private EditText nameEdit;
    /**
     * Weak so the dialog does not keep its caller alive; null means nobody is told of saves or
     * deletes.
     */
    private WeakReference<MotionSaveListener> listener;
    // The list holds its callback weakly, so the dialog keeps it.
    private TextListFragment.TextListCallback listCallback;

    /**
     * Stores the starting name in the arguments bundle, which onCreate reads back into motionName.
     */
    public static SaveMotionDialog newInstance(String motionName) {
        SaveMotionDialog fragment = new SaveMotionDialog();
        Bundle args = new Bundle();
        args.putString("motionName", motionName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Notifies the listener first, then closes. Used both by the direct save and by the confirmed
     * overwrite.
     */
    private void saveMotion(String name) {
        if (listener != null) {
            listener.get().onMotionSaved(name);
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            motionName = getArguments().getString("motionName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_save_motion, container, false);

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        final Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name = nameEdit.getText().toString();
                List<String> names = RobotManager.getInstance().getMotionNames();
                int motionCount = names.size();

                // Names over 20 characters are rejected before any count or overwrite check.
                if (name.length() > 20) {
                    showMessageDialog(getResources().getString(R.string.error),
                            String.format(getResources().getString(R.string.motionNameTooLong), 20),
                            null);

                    return;
                } else if ((names.contains(name) ? motionCount : ++motionCount) > 15) {
                    showMessageDialog(
                            String.format(getResources().getString(R.string.tooMuchMotion), 15),
                            getResources().getString(R.string.removeUnusedMotion),
                            null);

                    return;
                } else if (!name.equals(motionName) && names.contains(name)) {
                    showYesNoDialog(getResources().getString(R.string.warning),
                            String.format(getResources().getString(R.string.confirmMotionOverride), name),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int x) {
                                    if (x == DialogInterface.BUTTON_POSITIVE) {
                                        saveMotion(name);
                                    }
                                }
                            });

                    return;
                }

                saveMotion(name);
            }
        });

        nameEdit = (EditText) view.findViewById(R.id.motionNameEdit);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps save disabled while the box is empty.
                saveButton.setEnabled(editable.toString().length() == 0 ? false : true);
            }
        });
        // Appended after the watcher is attached, so a non-empty starting name enables the save
        // button.
        nameEdit.append(motionName);
        
        TextListFragment fragment = TextListFragment.newInstance(toString(),
                RobotManager.getInstance().getMotionNames(),
                true);
        listCallback = new TextListFragment.TextListCallback() {
            @Override
            public void onSelect(String id, String name) {
                // Clearing then appending replaces the text with the picked name and passes
                // through the watcher, so the save button state follows.
                nameEdit.setText("");
                nameEdit.append(name);
            }

            @Override
            public void onDelete(String id, String name) {
                if (listener != null) {
                    listener.get().onMotionPicked(name);
                }
            }
        };
        fragment.setListener(listCallback);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.textListFragment, fragment);
        ft.commit();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog is made square at 90% of the y size DebugSettings reports: 800 gives 720 by
        // 720, and integer division drops any remainder.
        int screenMin = DebugSettings.getInstance().getScreenSize(getActivity()).y;
        int size = (screenMin * 9) / 10;

        getDialog().getWindow().setLayout(size, size);
    }

    void setListener(MotionSaveListener listener) {
        // Passing null drops the current listener rather than wrapping null.
        if (listener == null) {
            this.listener = null;
        } else {
            this.listener = new WeakReference<>(listener);
        }
    }

    interface MotionSaveListener {
        void onMotionSaved(String name);

        void onMotionPicked(String name);
    }
}
