package com.galvoto.kiddocode.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment with common functionality for showing and tracking dialogs
 */
public class BaseDialogFragment2 extends Fragment {
    // if this is for tablet or phone
    
    private boolean tabletMode;

    // helper member to track if the fragment was stopped or not
    private boolean started;
    
    //helper member to track if the view was destroyed (or not)
    private boolean viewDestroyed;

    /** list of dialogs which will be dismissed when this fragment is stopped */
    protected List<AlertDialog> dialogs = new ArrayList<AlertDialog>();

    /** Progress dialog for generic use */
    protected ProgressDialog progressDialog;

    private void untrackDialog(DialogInterface dialog) {
        // Only AlertDialogs are ever added to the list; other dialog types are ignored.
        if (dialog instanceof AlertDialog) {
            final AlertDialog alertDialog = (AlertDialog) dialog;
            // remove the dialog from the list.
            if (dialogs.contains(alertDialog)) {
                dialogs.remove(alertDialog);
            }
        }
    }

    /**
     * A simple alert dialog with an ok button.
     * <p>
     * The dialog is dismissed when this fragment is stopped.
     * 
     * @param title
     *            title of dialog
     * @param msg
     *            message to shown in the dialog
     * @param listener
     *            listener to be notified of the click event
     */
    protected void showOkDialog(final String title, final String msg, final OnClickListener listener) {
        // Display an empty string if the msg is null
        String finalMsg = msg == null ? "" : msg;

        // Needs the fragment to be attached, since the builder uses the fragment's context. The
        // dialog is added to the list only after show() returns.
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(finalMsg).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every close of this dialog goes through a button because it is not
                        // cancelable, so it is removed here and onStop only dismisses dialogs that
                        // are still open.
                        untrackDialog(dialog);
                        if (listener != null)
                            listener.onClick(dialog, which);
                    }

                }).show();
        // add the dialog to the list
        dialogs.add(dialog);
    }

    /**
     * Construct a dialog with ok and cancel buttons around the given view.
     * 
     * @param title
     *            title of dialog
     * @param msg
     *            message to shown in the dialog
     * @param view
     *            view shown in the dialog, typically an EditText
     * @param listener
     *            listener to be notified of the click event
     */
    protected void showInputDialog(final String title, final String msg, final View view, final OnClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(msg)
                .setView(view).setCancelable(false).setPositiveButton(getResources().getString(R.string.dialogBtnOk), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        untrackDialog(dialogInterface);
                        if (listener != null)
                            listener.onClick(dialogInterface, i);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogBtnCancel),new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        untrackDialog(dialogInterface);
                        if (listener != null)
                            listener.onClick(dialogInterface, i);
                    }
                }).show();
        dialogs.add(dialog);

        // Only an EditText gets the watcher; with any other view both buttons stay enabled.
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            // strip new lines and disable the positive button while the text is empty
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // remove new lines
                    for (int i = editable.length(); i > 0; i--) {
                        if (i <= editable.length() && editable.subSequence(i - 1, i).toString().equals("\n")) {
                            editable.replace(i - 1, i, "");
                        }
                    }
                    // Checked after newlines are stripped, so text made only of newlines counts as
                    // empty and keeps the positive button disabled.
                    if (editable.toString().length() == 0) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editText.getText().length() > 0);
        }
    }

    /**
     * A simple dialog with yes and no buttons. Typically used, for user confirmation (ex. Clear your notes?)
     * 
     * @param title
     *            title of dialog, ex. Confirm
     * @param msg
     *            the message to display, ex. Are you sure you want to clear?
     * @param listener
     *            listener used to call back when the user responds to the dialog
     */
    protected void showYesNoDialog(final String title, final String msg, final OnClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(msg)
                .setCancelable(false).setPositiveButton(getResources().getString(R.string.dialogBtnYes), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        untrackDialog(dialogInterface);
                        if (listener != null)
                            listener.onClick(dialogInterface, i);
                    }
                })
                .setNegativeButton(R.string.dialogBtnNo, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        untrackDialog(dialogInterface);
                        if (listener != null)
                            listener.onClick(dialogInterface, i);
                    }
                }).show();
        dialogs.add(dialog);
    }

    /**
     * @return Whether the fragment has been started or not
     */
    protected boolean isStarted() {
        return started;
    }

    protected boolean isViewDestroyed() {
        return viewDestroyed;
    }
    
    /**
     * @return If the tablet layout is running
     */
    protected boolean isTabletMode(){
        return tabletMode;
    }
    
    /**
     * general function for showing a progress dialog
     * <ul>
     * <li>Only creates one progress dialog.</li>
     * </ul>
     */
    protected void showProgress() {
        // Repeated calls reuse the open dialog, so a single hideProgress closes it no matter how
        // many times this was called.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.pleaseWait), null);
        }
    }

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so the next showProgress builds a new dialog instead of reusing a dismissed
            // one.
            progressDialog = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set once per attach, so it reads false until onAttach has run.
        tabletMode = DeviceUtils.getInstance().isTablet(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewDestroyed = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        // dismiss() does not run the button listeners, so untrackDialog is not called and the list
        // is not changed while this loop runs.
        for (AlertDialog dialog : dialogs) {
            dialog.dismiss();
        }
        // Cleared after the loop rather than inside it, so the list is not changed while it is
        // being iterated.
        dialogs.clear();
        hideProgress();
    }
}
