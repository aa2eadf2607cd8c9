/*
 * Shows a small popup with two buttons, placed at an anchor point, that hands the chosen photo
 * source to the PhotosDialog singleton as a pending action and then closes. The caller sets the
 * anchor before the dialog is shown, and the position is applied once the view has been laid out.
 */
package com.galvoto.kiddocode.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.galvoto.kiddocode.R;

/**
 * AddPhotoDialog class
 * Dialog for taking picture with the camera
 * or chose photos from list
 */
public class AddPhotoDialog extends DialogFragment {
    /**
     * Kept so the posted positioning step can read the laid-out width.
     */
    private View contentView;
    private int anchorX;
    private int anchorY;

    /*
     Take a picture with the camera (1) or import existing picture (2)
     */
    private void pickPhoto(int action) {
        // Each button maps to its own action code. Any other value records nothing, but the dialog
        // is still dismissed.
        switch (action) {
            case 1:
                PhotosDialog.getInstance().setPendingAction(2006, null);
                break;
            case 2:
                PhotosDialog.getInstance().setPendingAction(2007, null);
                break;
        }
        dismiss();
    }

    /*
    set anchor X, Y coordinates for the dialog
     */
    public void setAnchor(int x, int y) {
        // Read only when the posted layout step runs, so set them before the dialog is shown; both
        // start at 0.
        anchorX = x;
        anchorY = y;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        contentView = inflater.inflate(R.layout.add_photo_fragment, container, false);

        Button addFromCamera = contentView.findViewById(R.id.addPhotosFromCamera);
        Button addFromFiles = contentView.findViewById(R.id.addPhotosFromFiles);

        addFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto(1);
            }
        });

        addFromFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto(2);
            }
        });

        // Posted so it runs after layout, when getWidth is known. With TOP|LEFT gravity, x and y
        // are offsets from the top-left, and subtracting half the width centers the dialog on the
        // anchor: anchorX 500 and width 200 give x 400.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                getDialog().getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
                WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
                layoutParams.x = anchorX - (int) ((float) contentView.getWidth() * 0.5f);
                layoutParams.y = anchorY;
                getDialog().getWindow().setAttributes(layoutParams);
            }
        });

        return contentView;
    }
}
