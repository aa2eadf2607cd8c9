/*
 * Manages an on-screen text entry overlay. The layout is inflated once; openKeyboard attaches it
 * to the TDPKit view's top-level RelativeLayout, sets up the EditText (lines, input type, IME
 * action, password masking, initial text), shows the soft keyboard and sets up an optional image
 * button and a done button. Text changes, editor actions and button clicks go to the GL view's
 * ForwardKeyboardText, which passes them to native code on the GL thread. closeKeyboard hides the
 * IME, detaches the layout and drops the text watcher, and openKeyboard calls it first. Most views
 * are found through the activity, so they are found only while the layout is attached.
 */
package hk.com.belnozo.TDPKit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class AegisKeyboardView implements View.OnClickListener {
    private static final String TAG = "TDPKit_AegisKeyboardView";
    /**
     * True from the end of openKeyboard until a closeKeyboard that gets past its early return.
     */
    private boolean bKeyboardShowing;
    /**
     * Set by openKeyboard; the text watcher and editor listener read this field, not their own
     * arguments.
     */
    private EditText edittext;
    /**
     * Non-null only while a watcher is registered; closeKeyboard removes and clears it, so the
     * next open adds exactly one.
     */
    private TextWatcher mTextWatcher;
    RelativeLayout keyboardLayout;
    /**
     * Widths read from the inflated layout, kept so openKeyboard can restore a button that an
     * earlier open shrank to width 0.
     */
    int nR1ImageBtnOriWidth = 0;
    int nDoneButtonOriWidth = 0;

    // the constructor
    public AegisKeyboardView() {

        AegisLog.d(TAG, "__AegisKeyboardView__");

        // Needs a non-null activity. The layout is inflated with no parent and stays detached
        // until openKeyboard adds it; findViewById on the layout itself works even while detached.
        Activity thisActivity = TDPKitHelper.getActivity();
        LayoutInflater inflater;
        inflater = (LayoutInflater) thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.keyboardLayout = (RelativeLayout) inflater.inflate(R.layout.tdpkit_keyboard, null);

        ImageButton imgBtnR1 = (ImageButton) this.keyboardLayout.findViewById(R.id.tdpkit_R1_button);
        if (imgBtnR1 != null) {
            this.nR1ImageBtnOriWidth = imgBtnR1.getLayoutParams().width;
        }

        Button btnDone = (Button) this.keyboardLayout.findViewById(R.id.tdpkit_done_button);
        if (btnDone != null) {
            this.nDoneButtonOriWidth = btnDone.getLayoutParams().width;
        }

        this.bKeyboardShowing = false;
        this.edittext = null;
        this.mTextWatcher = null;
    }

    /**
     * strEnterKey must not be null. Known names map to their localized labels; any other name
     * gives "return" for a single line and "done" for several lines. So ("next", true) gives the
     * next label, and ("other", false) gives return.
     */
    private String getEnterKeyLabel(String strEnterKey, boolean bMultiLine) {

        if (strEnterKey.equals("go")) {
            return TDPKitHelper.getActivity().getResources().getString(R.string.tdpkit_keyboard_go);
        } else if (strEnterKey.equals("done")) {
            return TDPKitHelper.getActivity().getResources().getString(R.string.tdpkit_keyboard_done);
        } else if (strEnterKey.equals("next")) {
            return TDPKitHelper.getActivity().getResources().getString(R.string.tdpkit_keyboard_next);
        } else if (strEnterKey.equals("search")) {
            return TDPKitHelper.getActivity().getResources().getString(R.string.tdpkit_keyboard_search);
        } else if (strEnterKey.equals("send")) {
            return TDPKitHelper.getActivity().getResources().getString(R.string.tdpkit_keyboard_send);
        } else if (bMultiLine == false) {
            return TDPKitHelper.getActivity().getResources().getString(R.string.tdpkit_keyboard_return);
        } else {
            return TDPKitHelper.getActivity().getResources().getString(R.string.tdpkit_keyboard_done);
        }
    }

    /**
     * Any name not listed falls back to IME_ACTION_DONE.
     */
    private int getImeOption(String strEnterKey) {

        if (strEnterKey.equals("go")) {
            return EditorInfo.IME_ACTION_GO;
        } else if (strEnterKey.equals("done")) {
            return EditorInfo.IME_ACTION_DONE;
        } else if (strEnterKey.equals("next")) {
            return EditorInfo.IME_ACTION_NEXT;
        } else if (strEnterKey.equals("search")) {
            return EditorInfo.IME_ACTION_SEARCH;
        } else if (strEnterKey.equals("send")) {
            return EditorInfo.IME_ACTION_SEND;
        } else {
            return EditorInfo.IME_ACTION_DONE;
        }
    }

    // close the keyboard view
    public void closeKeyboard() {
        // Returns without any change when no view has focus, so in that case bKeyboardShowing and
        // the watcher stay as they were.
        if (this.keyboardLayout == null
            || TDPKitHelper.getActivity() == null
            || TDPKitHelper.getActivity().getCurrentFocus() == null ) {
            return;
        }
        // The IME is hidden through the focused view's window token, which the check above made
        // sure exists.
        InputMethodManager inputManager = (InputMethodManager) TDPKitHelper.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(TDPKitHelper.getActivity().getCurrentFocus().getWindowToken(), 0);

        // remove the click event handler of the done button
        Button btnDone = (Button) TDPKitHelper.getActivity().findViewById(R.id.tdpkit_done_button);
        // Found through the activity, so it is found only while the layout is still attached,
        // which is why its listener is cleared before the layout is removed.
        if (btnDone != null) {
            btnDone.setOnClickListener(null);
        }


        RelativeLayout rlTopLevel = TDPKitManager.getInstance().getTDPKitView().getRelativeLayout();
        rlTopLevel.removeView(this.keyboardLayout);

        this.bKeyboardShowing = false;

        // With the watcher gone, the next open's setText runs with no watcher, so the initial text
        // is not forwarded; a new watcher is added after that.
        if (this.mTextWatcher != null) {
            edittext.removeTextChangedListener(this.mTextWatcher);
            this.mTextWatcher = null;
        }
    }

    public boolean isKeyboardShowing() {
        return bKeyboardShowing;
    }

    /**
     * The done button sends the current text as finished; the R1 image button sends it as not
     * finished, tagged "R1". Both then close. Clicks on the background image also come here but
     * match neither branch, so they do nothing.
     */
    @Override
    public void onClick(View v) {
        Button btnDone = (Button) TDPKitHelper.getActivity().findViewById(R.id.tdpkit_done_button);
        if (btnDone != null && btnDone.getId() == v.getId()) {
            EditText edittext = (EditText) TDPKitHelper.getActivity().findViewById(R.id.tdpkit_edittext);
            if (edittext != null) {
                TDPKitManager.getInstance().getTDPKitView().getAegisGLView()
                        .ForwardKeyboardText(edittext.getText().toString(), "", true);
            }
            closeKeyboard();
            return;
        }

        ImageButton imgBtnR1 = (ImageButton) TDPKitHelper.getActivity().findViewById(R.id.tdpkit_R1_button);
        if (imgBtnR1 != null && imgBtnR1.getId() == v.getId()) {
            EditText edittext = (EditText) TDPKitHelper.getActivity().findViewById(R.id.tdpkit_edittext);
            if (edittext != null) {
                TDPKitManager.getInstance().getTDPKitView().getAegisGLView()
                        .ForwardKeyboardText(edittext.getText().toString(), "R1", false);
            }
            closeKeyboard();
            return;
        }


    }

    // open the keyboard view
    public void openKeyboard(String strPlaceHolder, String strInitialText, String strImgUrl, String strImgPath,
            String strEnterKey, String strKeyboardType, int nMultiLine, int nIsPasswordField) {

        // Closing first detaches any earlier layout and watcher, so repeated opens do not stack
        // views or listeners, as long as some view had focus.
        closeKeyboard();

        boolean bMultiLine = (nMultiLine > 0);

        if (keyboardLayout != null) {

            // addView throws if the view still has a parent, so any parent left over is removed
            // first.
            ViewGroup vgKeyboardLayoutParent = (ViewGroup) this.keyboardLayout.getParent();
            if (vgKeyboardLayoutParent != null) {
                vgKeyboardLayoutParent.removeView(keyboardLayout);
            }

            RelativeLayout rlTopLevel = TDPKitManager.getInstance().getTDPKitView().getRelativeLayout();
            rlTopLevel.addView(keyboardLayout);

            // Found through the activity, which works only because the layout was just added to
            // its view tree.
            edittext = (EditText) TDPKitHelper.getActivity().findViewById(R.id.tdpkit_edittext);
            if (edittext != null) {
                // The IME action is set only for a single line; with several lines the enter key
                // is left to the field (see the editor listener) and the done button is shown
                // instead.
                if (bMultiLine == false) {
                    edittext.setSingleLine(true);
                    edittext.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | getImeOption(strEnterKey));
                } else {
                    edittext.setSingleLine(false);
                    edittext.setMaxLines(3);
                }

                // setRawInputType changes only the keyboard type, not how the text is shown; the
                // email case uses setInputType and adds the multi-line flag when needed.
                if (strKeyboardType.equals("numeric")) {
                    edittext.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (strKeyboardType.equals("email")) {
                    edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                            | (bMultiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
                } else {
                    edittext.setRawInputType(InputType.TYPE_CLASS_TEXT);
                }

                edittext.setText(strInitialText);

                // Only exactly 1 turns masking on; null removes any masking left over from an
                // earlier password field.
                if (1 == nIsPasswordField) {
                    edittext.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    edittext.setTransformationMethod(null);
                }

                // Puts the cursor after the initial text.
                edittext.setSelection(edittext.getText().length());

                if (mTextWatcher == null) {
                    mTextWatcher = new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Every edit sends the whole current text, not the change, marked as
                            // not finished.
                            if (edittext != null) {
                                TDPKitManager.getInstance().getTDPKitView().getAegisGLView()
                                        .ForwardKeyboardText(edittext.getText().toString(), "", false);
                            }
                        }
                    };
                    edittext.addTextChangedListener(mTextWatcher);
                }

                // A new listener is set on each open, so it sees the current bMultiLine. With
                // several lines, an action that comes with a key event is left to the field; an
                // action with a null event, from the IME action button, still finishes. Finishing
                // sends the text as done and closes the keyboard through the JNI bridge.
                edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (bMultiLine && (event != null)) {
                            // In multi-line mode key events are left to the text field
                            return false;
                        }
                        TDPKitManager.getInstance().getTDPKitView().getAegisGLView()
                                .ForwardKeyboardText(edittext.getText().toString(), "", true);
                        TDPKitHelper.GetJNIBridge().closeKeyboard();
                        return true;
                    }
                });

                // showSoftInput shows the IME only for the focused view, so focus must be
                // requested first.
                edittext.requestFocus();
                InputMethodManager imm = (InputMethodManager) TDPKitHelper.getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edittext, 0);
            }

            ImageButton imgBtnR1 = (ImageButton) TDPKitHelper.getActivity().findViewById(R.id.tdpkit_R1_button);
            if (imgBtnR1 != null) {

                // A local file takes priority over the URL; if decodeFile returns null, the URL is
                // tried.
                boolean bImageShowing = false;
                if (strImgPath.length() > 0) {
                    Bitmap bitmap = BitmapFactory.decodeFile(strImgPath);
                    if (bitmap != null) {
                        imgBtnR1.setImageBitmap(bitmap);
                        imgBtnR1.setVisibility(View.VISIBLE);
                        imgBtnR1.setOnClickListener(this);

                        bImageShowing = true;
                    }
                }

                if (bImageShowing == false) {
                    if (strImgUrl.length() > 0) {
                        // Only URLs starting with "http", which includes https, are downloaded;
                        // the button is hidden until the task sets the bitmap.
                        if (strImgUrl.startsWith("http")) {
                            new DownloadImageTask(imgBtnR1).execute(strImgUrl);
                            imgBtnR1.setVisibility(View.INVISIBLE);
                            imgBtnR1.setOnClickListener(this);

                            bImageShowing = true;
                        }

                    }
                }

                AegisLog.d(TAG, "nR1ImageBtnOriWidth :" + this.nR1ImageBtnOriWidth);

                // With no image the button shrinks to width 0 and takes no space; otherwise its
                // saved width is restored, because an earlier open may have shrunk it.
                if (bImageShowing == false) {
                    ViewGroup.LayoutParams layoutParams = imgBtnR1.getLayoutParams();
                    layoutParams.width = 0;
                    imgBtnR1.setLayoutParams(layoutParams);
                    imgBtnR1.setVisibility(View.INVISIBLE);
                    imgBtnR1.setOnClickListener(null);
                } else {
                    ViewGroup.LayoutParams layoutParams = imgBtnR1.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.width = this.nR1ImageBtnOriWidth;
                        imgBtnR1.setLayoutParams(layoutParams);
                    }
                }
            }

            Button btnDone = (Button) TDPKitHelper.getActivity().findViewById(R.id.tdpkit_done_button);
            if (btnDone != null) {

                // Shown at its saved width only with several lines, where the enter key does not
                // finish input; a single line shrinks it to 0. Its label comes from
                // getEnterKeyLabel.
                if (bMultiLine) {
                    ViewGroup.LayoutParams layoutParams = btnDone.getLayoutParams();
                    layoutParams.width = this.nDoneButtonOriWidth;
                    btnDone.setLayoutParams(layoutParams);
                    btnDone.setVisibility(View.VISIBLE);
                } else {
                    ViewGroup.LayoutParams layoutParams = btnDone.getLayoutParams();
                    layoutParams.width = 0;
                    btnDone.setLayoutParams(layoutParams);
                    btnDone.setVisibility(View.INVISIBLE);
                }
                btnDone.setOnClickListener(this);
                btnDone.setText(getEnterKeyLabel(strEnterKey, bMultiLine));
            }

            ImageView imgVTransparentBack = (ImageView) TDPKitHelper.getActivity().findViewById(R.id.tdpkit_background_image);
            if (imgVTransparentBack != null) {
                // A click listener makes the backdrop clickable, so taps on it are taken by
                // onClick, which ignores them, instead of reaching the views beneath it.
                imgVTransparentBack.setOnClickListener(this);
            }

            this.bKeyboardShowing = true;
        }
    }

    /**
     * Clears the button's image when created on the UI thread, downloads on a background thread,
     * and sets the result back on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageButton bmImage;

        public DownloadImageTask(ImageButton bmImage) {
            this.bmImage = bmImage;
            this.bmImage.setImageBitmap(null);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                try {
                    mIcon11 = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // Any failure, such as a bad URL, a network error or an undecodable stream, is
                // logged and null is returned.
                AegisLog.d("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // On failure the result is null, so the button becomes visible with no image.
            this.bmImage.setImageBitmap(result);
            this.bmImage.setVisibility(View.VISIBLE);
        }
    }
}
