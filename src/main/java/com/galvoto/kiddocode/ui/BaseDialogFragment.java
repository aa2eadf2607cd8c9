/*
 * Base dialog fragment with the same dialog helpers as the activity base. OK and Yes/No alert
 * dialogs are tracked in openDialogs, removed when a button is clicked, and dismissed together
 * with any progress dialog in onStop. tabletMode is read from DeviceUtils when the fragment
 * attaches. onCreateView strips the dialog title and makeWindowFullscreen stretches the window.
 * onDialogStart and onDialogStop are empty hooks for subclasses.
 */
package com.galvoto.kiddocode.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseDialogFragment extends DialogFragment
{
    private boolean tabletMode;
    /**
     * Alert dialogs opened through the helpers; a dialog leaves the list when one of its buttons
     * is clicked or when onStop dismisses it.
     */
    protected List<AlertDialog> openDialogs = new ArrayList<>();
    /**
     * Null when no progress dialog is showing; dismissProgress closes it and resets the field.
     */
    protected ProgressDialog progressDialog;

    private void removeDialog(DialogInterface dialogInterface)
    {
        // Non-AlertDialog interfaces and dialogs that are not in the list are ignored.
        if ((dialogInterface instanceof AlertDialog)) {
            AlertDialog alertDialog = (AlertDialog) dialogInterface;
            if (openDialogs.contains(alertDialog)) {
                openDialogs.remove(alertDialog);
            }
        }
    }

    protected void showMessageDialog(String title, String message, DialogInterface.OnClickListener listener)
    {
        if (null == message) {
            message = "";
        }
        // The listener is copied into a final local so that the anonymous button handler can call
        // it.
        final DialogInterface.OnClickListener l = listener;
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Removing the dialog before calling the listener keeps onStop from
                        // dismissing a dialog that is already closing.
                        removeDialog(dialog);
                        if (null != l) {
                            l.onClick(dialog, which);
                        }
                    }
                })
                .show();

        openDialogs.add(alertDialog);
    }

    protected void showYesNoDialog(String title, String message, final DialogInterface.OnClickListener listener)
    {
        // Both buttons go to the same listener, with which set to BUTTON_POSITIVE for Yes and
        // BUTTON_NEGATIVE for No.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.dialogBtnYes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        removeDialog(dialog);
                        if (null != listener) {
                            listener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(R.string.dialogBtnNo, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        removeDialog(dialog);
                        if (null != listener) {
                            listener.onClick(dialog, which);
                        }
                    }
                })
                .show();

        openDialogs.add(alertDialog);
    }

    protected boolean isTabletMode()
    {
        return tabletMode;
    }

    protected void makeWindowFullscreen()
    {
        // Gives the dialog window a white background and a MATCH_PARENT layout. getDialog() must
        // already be non-null; WifiConfigDialog calls this from onStart.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected void dismissProgress()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Empty hook that subclasses override and call themselves, as WifiConfigDialog does at the end
     * of onStart.
     */
    protected void onDialogStart()
    {
    }

    /**
     * Empty counterpart that WifiConfigDialog calls at the end of onStop.
     */
    protected void onDialogStop()
    {
    }

    /*
    Lifecycle
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Evaluated on each attach; isTabletMode() returns this stored result.
        tabletMode = DeviceUtils.getInstance().isTablet(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // requestFeature only takes effect before the dialog receives its content view, which
        // DialogFragment sets after onCreateView returns, so the title is removed here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Open alert dialogs and the progress dialog are closed whenever the fragment stops, and
        // the list is emptied.
        for (AlertDialog alertDialog : openDialogs) {
            alertDialog.dismiss();
        }
        openDialogs.clear();

        dismissProgress();
    }
}
