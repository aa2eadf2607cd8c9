/*
 * Sizes an embedded canvas drawing fragment to match a background image and registers it with the
 * shared canvas controller. The size is read in a posted runnable because the image has no
 * measured size until layout has run. onDetach removes the listener so the controller no longer
 * calls a detached fragment.
 */
package com.galvoto.kiddocode.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.canvas.CanvasController2;
import com.galvoto.kiddocode.canvas.CanvasFragment;

public class CanvasConsoleFragment extends Fragment {
    private CanvasFragment canvasFragment;
    private ImageView bgImage;

    public CanvasConsoleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_canvas_console, container, false);
        canvasFragment = (CanvasFragment) getChildFragmentManager().findFragmentById(R.id.canvasDrawingFragment);
        bgImage = (ImageView) view.findViewById(R.id.canvasBgImg);

        view.post(new Runnable() {
            @Override
            public void run() {
                int width = bgImage.getWidth();
                int height = bgImage.getHeight();

                canvasFragment.setSize(width, height);

                // Link fragment to canvas controller
                CanvasController2 controller = CanvasController2.getInstance();
                // The canvas is registered only after its first size has been set.
                controller.setCanvasListener(canvasFragment);

                // Added after the first sizing, so each later layout change resizes the canvas to
                // the image's current size.
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        canvasFragment.setSize(bgImage.getWidth(), bgImage.getHeight());
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        CanvasController2.getInstance().setCanvasListener(null);
        super.onDetach();
    }
}
