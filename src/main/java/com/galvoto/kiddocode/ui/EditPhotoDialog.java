/*
 * Shows a small menu of three buttons for the photo the user picked. Each button records a
 * numbered pending action on the PhotosDialog singleton and closes the menu. The caller supplies
 * an anchor point through setPosition before showing the menu. Once the view has been laid out,
 * the window is moved so that it is centred on that x and has its top edge at that y.
 */
package com.galvoto.kiddocode.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.galvoto.kiddocode.R;

public class EditPhotoDialog extends DialogFragment {

    /**
     * Anchor point for the window, read only when the posted runnable runs, so setPosition must be
     * called before the first layout pass.
     */
    private int posX = 0;
    private int posY = 0;
    private View rootView = null;

    // Forwards the chosen edit action (1 = crop, 2 = rename, 3 = delete) to the photos dialog
    private void dispatchAction(int action) {
        switch (action) {
            case 1:
                PhotosDialog.getInstance().setPendingAction(2001, null);
                break;
            case 2:
                PhotosDialog.getInstance().setPendingAction(2002, null);
                break;
            case 3:
                PhotosDialog.getInstance().setPendingAction(2003, null);
                break;
        }

        // An action value other than 1 to 3 records nothing, but the menu is still dismissed.
        dismiss();
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        rootView = inflater.inflate(R.layout.edit_photo_fragment, parent, false);

        Button cropFile = rootView.findViewById(R.id.cropPhotoFile);
        cropFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchAction(1);
            }
        });

        Button renameFile = rootView.findViewById(R.id.renamePhotoFile);
        renameFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchAction(2);
            }
        });

        Button deleteFile = rootView.findViewById(R.id.deletePhotoFile);
        deleteFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchAction(3);
            }
        });

        // Posted so it runs after layout, when rootView.getWidth() is known. For example, with
        // posX 400 and a width of 200, attr.x becomes 300, which centres the menu on 400.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                Window dialog = getDialog().getWindow();
                // TOP|LEFT gravity makes attr.x and attr.y absolute offsets from the top-left
                // corner, not offsets from the centre.
                dialog.setGravity(Gravity.TOP|Gravity.LEFT);

                WindowManager.LayoutParams attr = getDialog().getWindow().getAttributes();
                attr.x = posX - (int)(0.5f * rootView.getWidth());
                attr.y = posY;

                getDialog().getWindow().setAttributes(attr);
            }
        });

        return rootView;
    }
}
