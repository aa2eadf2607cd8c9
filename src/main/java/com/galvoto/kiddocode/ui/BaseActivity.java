/*
 * Base activity that runs fullscreen without an action bar and gives subclasses shared helpers:
 * keyboard hiding, OK, Yes/No and text-input alert dialogs, a single progress dialog and lifecycle
 * flags. Every alert dialog shown by the helpers is added to openDialogs. It is taken out again by
 * removeDialog when one of its buttons is clicked. Whatever is still listed is dismissed in onStop
 * together with the progress dialog, so no helper dialog stays open past onStop. The started flag
 * follows onStart and onStop, stateSaved is set once onSaveInstanceState has run, and wideLayout
 * is computed in onCreate.
 */
package com.galvoto.kiddocode.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity
{
    /**
     * True between onStart and onStop; read through isStarted().
     */
    private boolean started;
    /**
     * Set to true once onSaveInstanceState has run; reported by isStateSaved().
     */
    protected boolean stateSaved;

    /**
     * Alert dialogs currently shown by the helper methods; onStop dismisses every one still listed
     * and then clears the list.
     */
    protected List<AlertDialog> openDialogs = new ArrayList<>();
    /**
     * At most one progress dialog; null when none is showing, which is what showProgress and
     * dismissProgress test.
     */
    protected ProgressDialog progressDialog;
    private boolean wideLayout;

    protected void hideKeyboard(Activity activity)
    {
        // The keyboard is hidden through the window token of the focused view; with no focused
        // view there is nothing to hide and the call is skipped.
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View w = activity.getCurrentFocus();
        if (w != null) {
            inputManager.hideSoftInputFromWindow(w.getWindowToken(), 0);
        }
    }
    private void removeDialog(DialogInterface dialogInterface)
    {
        // Only AlertDialog instances are tracked, so any other DialogInterface is ignored, and a
        // dialog that is not in the list is left alone.
        if ((dialogInterface instanceof AlertDialog)) {
            AlertDialog alertDialog = (AlertDialog) dialogInterface;
            if (openDialogs.contains(alertDialog)) {
                openDialogs.remove(alertDialog);
            }
        }
    }

    // Hides the soft keyboard when any view other than a text field is touched
    protected void installTouchToHideKeyboard(View view)
    {
        // Text fields are skipped so tapping them still opens the keyboard. Example: a layout
        // holding a Button and an EditText gives the layout and the Button the listener, but not
        // the EditText.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    hideKeyboard(BaseActivity.this);
                    // Returning false leaves the touch unconsumed, so the view still handles it
                    // normally after the keyboard is hidden.
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                installTouchToHideKeyboard(innerView);
            }
        }
    }

    protected void showMessageDialog(String title, String message, DialogInterface.OnClickListener listener)
    {
        // A null message is shown as an empty message.
        if (null == message) {
            message = "";
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        // The dialog is dropped from openDialogs before the caller's listener
                        // runs, so onStop will not try to dismiss it again.
                        removeDialog(arg0);
                        if (null != listener) {
                            listener.onClick(arg0, arg1);
                        }
                    }
                })
                .show();

        openDialogs.add(alertDialog);
    }

    /**
     * Both buttons forward to the same listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for Cancel.
     */
    protected void showInputDialog(String title, String message, final View view, final DialogInterface.OnClickListener listener)
    {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.dialogBtnOk), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        removeDialog(dialog);
                        if (null != listener)
                            listener.onClick(dialog, which);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogBtnCancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        removeDialog(dialog);
                        if (null != listener)
                            listener.onClick(dialog, which);
                    }
                })
                .show();
        openDialogs.add(dialog);
        // When the view is an EditText, OK is enabled only while the field holds text, and any
        // line breaks typed into it are removed.
        if (view instanceof EditText) {
            ((EditText)view).addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Walks backwards and removes each newline. Editing s inside afterTextChanged
                    // calls this watcher again, which can shorten s further, so the i <=
                    // s.length() check keeps subSequence in range. Example: "a\nb" keeps 'b' at
                    // i=3, removes the newline at i=2 giving "ab", then keeps 'a' at i=1.
                    for (int i = s.length(); i > 0; i--) {
                        if (i <= s.length() && s.subSequence(i - 1, i).toString().equals("\n")) {
                            s.replace(i - 1, i, "");
                        }
                    }

                    if (s.toString().length() == 0) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });
            // getButton only returns the button after show(), so the initial OK state is set here
            // from the current text; an empty field starts with OK disabled.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(((EditText)view).getText().length() > 0);
        }
    }

    /**
     * Yes and No both reach the listener, with which set to BUTTON_POSITIVE for Yes and
     * BUTTON_NEGATIVE for No.
     */
    protected void showYesNoDialog(String title, String message, final DialogInterface.OnClickListener listener)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.dialogBtnYes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        removeDialog(dialog);
                        if (null != listener)
                            listener.onClick(dialog, which);
                    }
                })
                .setNegativeButton(R.string.dialogBtnNo, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        removeDialog(dialog);
                        if (null != listener)
                            listener.onClick(dialog, which);
                    }
                })
                .show();

        openDialogs.add(alertDialog);
    }

    protected boolean isStateSaved()
    {
        return stateSaved;
    }

    /**
     * Treats value as the name of a string resource in this package and returns its text.
     * getIdentifier gives 0 for an unknown name, getString(0) then throws NotFoundException, and
     * the input comes back unchanged. A null input returns the text "null". Example: "start"
     * returns the text of R.string.start.
     */
    protected String resolveStringResource(String value)
    {
        if (null == value) {
            return "null";
        }
        try {
            String packageName = getBaseContext().getPackageName();
            int resourceId = getResources().getIdentifier(value, "string", packageName);
            value = getString(resourceId);
        } catch (Resources.NotFoundException e) {
            // no such resource: keep the value as it is
        }

        return value;
    }

    protected boolean isStarted()
    {
        return started;
    }

    protected void showProgressWithMessage(String message)
    {
        // Only one progress dialog exists at a time; while one is showing, another call does
        // nothing and does not change its message.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(BaseActivity.this, getResources().getString(R.string.pleaseWait), message);
        }
    }

    protected boolean isWideLayout()
    {
        return wideLayout;
    }

    protected void showProgress()
    {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(BaseActivity.this, getResources().getString(R.string.pleaseWait), null);
        }
    }

    protected void dismissProgress()
    {
        // Resetting the field lets the next showProgress call create a fresh dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Computed once per creation; isWideLayout() returns this stored value.
        wideLayout = DeviceUtils.getInstance().isTablet(this);
        // Every subclass runs without an action bar and with the status bar hidden through
        // FLAG_FULLSCREEN.
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        started = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        started = false;
        // Dialogs still open are dismissed here; clearing the list drops their references, so
        // tracking starts empty the next time the activity is shown.
        for (AlertDialog alertDialog : openDialogs) {
            alertDialog.dismiss();
        }
        openDialogs.clear();

        dismissProgress();
    }
}
