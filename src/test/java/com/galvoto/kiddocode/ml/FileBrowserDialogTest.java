/*
 * Opens FileBrowserDialog on two training files in ml/traindata and drives it through its views.
 * Selecting a row shows its check mark, and the trash button removes only that file, refreshes the
 * list and clears the selection. The model button then switches the list to the ml/model folder.
 */
package com.galvoto.kiddocode.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galvoto.kiddocode.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserDialogTest {

    @Test
    public void listsTrainingFilesAndDeletesTheSelectedOne() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // The folders FileManager makes when the lesson's web server starts.
        File dir = new File(activity.getFilesDir(), "ml/traindata");
        dir.mkdirs();
        new File(activity.getFilesDir(), "ml/model").mkdirs();
        for (String name : new String[]{"a.txt", "b.txt"}) {
            FileWriter w = new FileWriter(new File(dir, name));
            w.write("input|x\n");
            w.close();
        }
        FileBrowserDialog dialog = FileBrowserDialog.getInstance();
        dialog.show(activity.getSupportFragmentManager(), "ml");
        // Lets the dialog's fragment transaction and the list's layout run, so the rows exist
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getView();
        RecyclerView list = root.findViewById(R.id.skmfb_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View trash = root.findViewById(R.id.SKMFB_TrashBtn);
        // With no row selected, delete is off.
        assertFalse(trash.isEnabled());

        // Row order is not assumed; the chosen file name is read from the row itself.
        View row = list.getChildAt(0);
        String name = ((TextView) row.findViewById(R.id.mlfile_item_name)).getText().toString();
        // A click selects the row and enables delete.
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.mlfile_item_check).getVisibility());
        trash.performClick();

        // Only the selected file is gone, the list shrinks to one and the selection is cleared, so
        // delete is off again.
        assertFalse(new File(dir, name).exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(trash.isEnabled());
        // The model folder, which holds no file, is listed in place of the training data.
        root.findViewById(R.id.SKMFB_ModelDataBtn).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        // Switching folders deletes nothing, and the other training file is still there.
        assertTrue(new File(dir, name.equals("a.txt") ? "b.txt" : "a.txt").exists());
    }
}
