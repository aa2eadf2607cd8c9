/*
 * Shows a dialog that lists the files under the app's files/ml/traindata or files/ml/model
 * directory, one row per file with its name, modification time and size in MB, and lets the user
 * select a row to share or delete it. onCreateView builds the views, wires each button to a
 * handler and loads the training data listing; the two tab buttons change the dataDir field and
 * reload the list. Selection lives in selectedId and selectedView and is cleared on reload,
 * delete, share and Done, which also greys out the action buttons. getInstance hands out one
 * shared instance, so Done puts dataDir back to traindata for the next showing.
 */
package com.galvoto.kiddocode.ml;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvoto.kiddocode.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileBrowserDialog extends DialogFragment {
    /**
     * Created on the first getInstance call and reused afterwards, so the same fragment and its
     * dataDir field carry over from one showing to the next.
     */
    private static FileBrowserDialog instance = null;

    private View rootView = null;
    private TextView titleText = null;
    private RecyclerView recyclerView = null;
    /**
     * Backing list given to the adapter in onCreateView; reloadFiles clears and refills this same
     * list rather than replacing it, so the adapter keeps seeing the current rows.
     */
    private List<MlFileItem> fileItems = null;
    private MlFileAdapter adapter = null;

    private Button shareButton = null;
    private Button renameButton = null;
    private Button trashButton = null;
    private Button trainDataButton = null;
    private Button modelDataButton = null;

    /**
     * Index of the selected row as carried in MlFileItem.index, or -1 when nothing is selected;
     * the index is the file's position in the last directory listing.
     */
    private int selectedId = -1;
    /**
     * Thumbnail view of the selected row; making it visible is what marks the row as selected.
     */
    private ImageView selectedView = null;

    /**
     * Subdirectory of files/ml that is listed, either traindata or model.
     */
    private String dataDir = "traindata";

    public static FileBrowserDialog getInstance() {
        if (instance == null) {
            instance = new FileBrowserDialog();
        }
        return instance;
    }

    /**
     * Toggles the selection. Clicking the selected row again clears it; selecting from no
     * selection enables the action buttons; moving to another row only moves the mark. E.g. with
     * selectedId -1, clicking row 2 enables the actions and marks row 2, clicking row 5 hides row
     * 2's mark and shows row 5's, and clicking row 5 again clears everything.
     */
    private void selectItem(int id, ImageView view) {
        if (id == selectedId) {
            clearSelection();
            return;
        }
        if (-1 == selectedId) {
            enableActions();
        } else {
            hideSelectionMark();
        }
        selectedId = id;
        showSelectionMark(view);
    }

    private void enableButton(Button button) {
        button.setEnabled(true);
        button.setTextColor(getContext().getColor(R.color.colorLightGrayTop));
        button.setCompoundDrawableTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorLightGrayTop)));
    }

    private void showSelectionMark(ImageView view) {
        if (view != null) {
            selectedView = view;
            selectedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes the file from the directory currently listed, then removes its row from the backing
     * list and refreshes the adapter.
     */
    private void deleteFile(MlFileItem item) {
        File mlDirFile = new File(getContext().getFilesDir(), "ml");
        File trainDataDir = new File(mlDirFile, dataDir);
        File file = new File(trainDataDir, item.name);
        file.delete();
        fileItems.remove(item);
        adapter.notifyDataSetChanged();
    }

    private void resetAndDismiss() {
        resetDataDir();
        dismiss();
    }

    private void disableButton(Button button) {
        button.setTextColor(getContext().getColor(R.color.colorLightBlue));
        button.setCompoundDrawableTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorLightBlue)));
        button.setEnabled(false);
    }

    /**
     * Builds a content URI through the app's FileProvider authority (package name plus
     * .PhotosSelectorProvider) so another app can read the private file, and offers it through the
     * system chooser as a generic binary stream. showModelData hides the share button, so sharing
     * is reached from the training data view.
     */
    private void shareFile() {
        MlFileItem item = getSelectedItem();
        if (item != null) {
            File mlDirFile = new File(getContext().getFilesDir(), "ml");
            File trainDataDir = new File(mlDirFile, "traindata");
            File file = new File(trainDataDir, item.name);
            Uri fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".PhotosSelectorProvider", file);
            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sharingIntent.setDataAndType(fileUri, "application/octet-stream");
            startActivity(Intent.createChooser(sharingIntent, "Share Tarining Data"));
            clearSelection();
        }
    }

    private void deleteSelected() {
        MlFileItem item = getSelectedItem();
        if (item != null) {
            deleteFile(item);
            clearSelection();
        }
    }

    /**
     * Switches to the training data view: this tab's button is disabled as the current one, the
     * other tab is enabled, and the list is reloaded from the new dataDir.
     */
    private void showTrainData() {
        titleText.setText("ML Training Data");
        shareButton.setVisibility(View.VISIBLE);
        disableButton(trainDataButton);
        enableButton(modelDataButton);
        dataDir = "traindata";
        reloadFiles();
        adapter.notifyDataSetChanged();
    }

    /**
     * Same as showTrainData for the model directory, and also hides the share button.
     */
    private void showModelData() {
        titleText.setText("ML Model Data");
        shareButton.setVisibility(View.INVISIBLE);
        disableButton(modelDataButton);
        enableButton(trainDataButton);
        dataDir = "model";
        reloadFiles();
        adapter.notifyDataSetChanged();
    }

    /**
     * Enabled actions use colorLightBlue; the rename button gets a text colour while share and
     * trash get their drawables tinted.
     */
    private void enableActions() {
        shareButton.setEnabled(true);
        renameButton.setEnabled(true);
        trashButton.setEnabled(true);

        shareButton.setCompoundDrawableTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorLightBlue)));;
        renameButton.setTextColor(getContext().getColor(R.color.colorLightBlue));
        trashButton.setCompoundDrawableTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorLightBlue)));
    }

    private void disableActions() {
        shareButton.setEnabled(false);
        renameButton.setEnabled(false);
        trashButton.setEnabled(false);

        shareButton.setCompoundDrawableTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorLightGrayBg)));
        renameButton.setTextColor(getContext().getColor(R.color.colorLightGrayBg));
        trashButton.setCompoundDrawableTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorLightGrayBg)));
    }

    private void clearSelection() {
        selectedId = -1;
        hideSelectionMark();
        disableActions();
    }

    private void hideSelectionMark() {
        if (selectedView != null) {
            selectedView.setVisibility(View.INVISIBLE);
            selectedView = null;
        }
    }

    /**
     * Finds the item whose index equals selectedId by linear search; returns null when nothing is
     * selected or no item carries that index.
     */
    private MlFileItem getSelectedItem() {
        MlFileItem item = null;
        if (selectedId != -1 && fileItems.size() > 0) {
            for (MlFileItem fileItem : fileItems) {
                if (fileItem.index == selectedId){
                    item = fileItem;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Clears the selection first because indices are reassigned from the new listing, then
     * rebuilds fileItems from listFiles; listFiles returns null when the directory is missing or
     * unreadable, which leaves the list empty.
     */
    private void reloadFiles(){
        clearSelection();

        fileItems.clear();

        File mlDirFile = new File(getContext().getFilesDir(), "ml");
        File trainDataDir = new File(mlDirFile, dataDir);
        File[] files = trainDataDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                File f = files[i];
                String fileName = f.getName();
                // The date comes from the file's modification time in milliseconds, and the size
                // is bytes divided by 1048576 shown with two decimals, e.g. 1572864 bytes gives
                // 1.50.
                Date lastModDate = new Date(f.lastModified());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = sdf.format(lastModDate);
                // size in MB
                String size = String.format("%.2f", (float)f.length()/((float)1024*1024));

                // The loop position i becomes the item's index, which selection uses as its id.
                MlFileItem item = new MlFileItem(i, fileName, date, size);
                fileItems.add(item);
            } catch (Exception e) {
                // A file that throws here is logged and skipped, so its index is simply absent
                // from the list.
                Log.e(this.toString(), "*** read base64 error: " + e.getMessage());
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Puts the dialog back on the training data directory, because the shared instance carries
     * dataDir into its next showing.
     */
    private void resetDataDir() {
        dataDir = "traindata";
        clearSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_sk_ml_file_browser,container,false);
        titleText = (TextView)rootView.findViewById(R.id.SKMFB_TitleText);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.skmfb_recycler_view);
        fileItems = new ArrayList<>();
        adapter = new MlFileAdapter(fileItems);
        // A row click passes the item's thumbnail view along so selection can show or hide the
        // mark on it.
        adapter.setOnItemClickListener(new MlFileItem.OnItemClickListener() {
            @Override public void onItemClick(MlFileItem item) {
                selectItem(item.index, item.thumbnail);
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.skmfb_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        Button doneButton = (Button) rootView.findViewById(R.id.SKMFB_DoneBtn);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAndDismiss();
            }
        });

        shareButton = (Button)rootView.findViewById(R.id.SKMFB_ShareBtn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile();
            }
        });

        renameButton = (Button)rootView.findViewById(R.id.SKMFB_Rename);
        renameButton.setVisibility(View.INVISIBLE);
        trashButton = (Button)rootView.findViewById(R.id.SKMFB_TrashBtn);
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });

        trainDataButton = (Button)rootView.findViewById(R.id.SKMFB_TrainDataBtn);
        trainDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTrainData();
            }
        });
        modelDataButton = (Button)rootView.findViewById(R.id.SKMFB_ModelDataBtn);
        modelDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModelData();
            }
        });

        // Starting state matches what showTrainData sets up: nothing selected, actions greyed out,
        // and the training data tab marked as current.
        disableActions();
        disableButton(trainDataButton);
        enableButton(modelDataButton);
        dataDir = "traindata";

        reloadFiles();
        return rootView;
    }

    /**
     * Sizes the dialog window once it exists: full screen height, and a width equal to the larger
     * of 60% of the screen width and the screen width capped at 1500 px. E.g. a 2000 px screen
     * gives 1200 versus 1500, so 1500; a 1000 px screen gives 600 versus 1000, so 1000.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        DisplayMetrics metrics = new DisplayMetrics();
        getDialog().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = (int)(metrics.heightPixels);
        int width = (int)(metrics.widthPixels * 0.6);
        int maxWidth = metrics.widthPixels > 1500 ? 1500: metrics.widthPixels;
        width = width >= maxWidth ? width: maxWidth;
        getDialog().getWindow().setLayout(width, height);
    }
}
