/*
 * Shows a scrolling, timestamped debug log with a clear button, trimmed to about 500 lines.
 * appendLog needs logView, which is set only in onCreateView.
 */
package com.galvoto.kiddocode.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galvoto.kiddocode.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DebugConsoleFragment extends Fragment {
    private TextView logView;

    public DebugConsoleFragment() {
        // Required empty public constructor
    }

    public void appendLog(String text) {
        // Remove old log if we have too much log
        int MAX_LINES = 500;
        // For each surplus line, the inner loop moves indexMarker forward to the next newline, so
        // after n passes it sits on the nth newline. Deleting through it drops the first n lines:
        // 502 lines give 2 passes. If there are fewer newlines than that, the marker runs past the
        // end and the whole text is cleared.
        int linesToRemove = logView.getLineCount() - MAX_LINES;
        if (linesToRemove > 0) {
            CharSequence allText = logView.getText();

            // Find the indices of the unwanted logs
            int indexMarker = -1;
            for (int i = 0; i < linesToRemove; i++) {
                do {
                    indexMarker++;
                } while (indexMarker < allText.length() && allText.charAt(indexMarker) != '\n');
            }

            // Remove old log
            if (indexMarker < allText.length()) {
                logView.getEditableText().delete(0, indexMarker + 1);
            } else {
                logView.setText("");
            }
        }

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        logView.append(String.format("[%s] %s\n", sdf.format(cal.getTime()), text));

        // Scroll log view
        int scrollAmount = logView.getLayout().getLineTop(logView.getLineCount()) - logView.getHeight();
        if (scrollAmount > 0)
            logView.scrollTo(0, scrollAmount);
        else
            logView.scrollTo(0, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_debug_console, container, false);
        logView = (TextView) view.findViewById(R.id.logText);
        logView.setMovementMethod(new ScrollingMovementMethod());
        Button clearBtn = (Button) view.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logView.setText("");
            }
        });

        return view;
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
