/*
 * Lets the user edit a photo's name and, on OK, hands the new name to PhotosDialog as a pending
 * action; Cancel only closes. setCurrentName must be called before the view is shown, since the
 * posted setup reads the name's length.
 */
package com.galvoto.kiddocode.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvoto.kiddocode.R;

/**
 * A dialog to change the name of a saved photo
 */
public class RenamePhotoDialog extends DialogFragment {
    private EditText renameEdit;

    private String currentName;

    public void setCurrentName(String name) {
        currentName = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept in a field so the posted runnable can reach it after this method returns.
        rootView = inflater.inflate(R.layout.rename_photo_fragment, container, false);

        Button cancelBtn = rootView.findViewById(R.id.rename_photo_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenamePhotoDialog.this.onButtonClicked(1);
            }
        });

        Button okayBtn = rootView.findViewById(R.id.rename_photo_ok);
        okayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenamePhotoDialog.this.onButtonClicked(2);
            }
        });

        // Posted so it runs after the view is attached, when the dialog window exists and can be
        // moved to the top.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                renameEdit = rootView.findViewById(R.id.rename_photo_edit);
                renameEdit.setText(currentName, TextView.BufferType.EDITABLE);
                // Puts the cursor after the existing name so typing appends to it.
                renameEdit.setSelection(currentName.length());
                //noinspection ConstantConditions
                getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
        });

        return rootView;
    }

    private View rootView;

    // 1 = cancel, 2 = ok
    private void onButtonClicked(int which) {
        if (2 == which) {
            // The edited text goes under the key "name", with action code 2005, for PhotosDialog
            // to carry out later.
            Bundle args = new Bundle();
            args.putString("name", renameEdit.getText().toString());

            PhotosDialog.getInstance().setPendingAction(2005, args);
        }
        // Both buttons end here, so the dialog closes whether or not a name was sent.
        RenamePhotoDialog.this.dismiss();
    }
}
