/*
 * Shows one text string, passed through the fragment arguments, with a button that dismisses the
 * dialog. newInstance stores the text under "textInfo". onCreate reads it back, which also works
 * after the system recreates the fragment, and onCreateView puts it into the view. onStart sizes
 * the window for tablet mode or makes it full screen.
 */
package com.galvoto.kiddocode.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.DebugSettings;

public class TextInfoDialog extends BaseDialogFragment {
    public static TextInfoDialog newInstance(String text) {
        TextInfoDialog result = new TextInfoDialog();
        Bundle bnds = new Bundle();
        bnds.putString("textInfo", text);
        result.setArguments(bnds);

        return result;
    }

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        Bundle args = getArguments();
        text = args.getString("textInfo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        super.onCreateView(inflater, parent, savedInstance);

        View result = inflater.inflate(R.layout.dialog_lesson_text_info, parent, false);
        TextView btn = (TextView) result.findViewById(R.id.infoBtn);
        btn.setText(text);

        Button okBtn = (Button) result.findViewById(R.id.doneBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (isTabletMode()) {
            Point size = DebugSettings.getInstance().getScreenSize(getActivity());
            int w = size.x / 2;
            // Half the screen width by four-fifths of its height; for example, a 1920 × 1200
            // screen gives 960 × 960.
            int h = size.y * 4 / 5;
            Window wnd = getDialog().getWindow();
            wnd.setLayout(w, h);
        } else
            makeWindowFullscreen();
    }

    private String text;
}
