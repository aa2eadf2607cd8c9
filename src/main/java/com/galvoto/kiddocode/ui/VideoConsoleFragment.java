/*
 * Shows robot video frames in an ImageView and keeps a child CanvasFragment, taken from the
 * inflated layout, at that view's size. Once the first layout has run, the canvas gets the image
 * size and is handed to CanvasController2 as its video listener. Each later layout of the root
 * repeats the resize, and onDetach removes the listener again.
 */
package com.galvoto.kiddocode.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.canvas.CanvasController2;
import com.galvoto.kiddocode.canvas.CanvasFragment;

/**
 * Shows the robot's video frames with a CanvasFragment child on top, sized to the video and
 * registered with CanvasController2 as the video canvas.
 */
public class VideoConsoleFragment extends Fragment {
    private CanvasFragment canvasFragment;
    private ImageView videoImage;

    public VideoConsoleFragment() {
        // Required empty public constructor
    }

    /**
     * Needs onCreateView to have run first, since videoImage is only set there.
     */
    public void setFrame(Bitmap bitmap) {
        videoImage.setImageBitmap(bitmap);
    }

    public void clearVideo() {
        videoImage.setImageDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_video_console, container, false);
        // The child is declared in fragment_video_console, so it can be found as soon as inflate
        // returns.
        canvasFragment = (CanvasFragment) getChildFragmentManager().findFragmentById(R.id.videoDrawingFragment);
        videoImage = (ImageView) view.findViewById(R.id.videoImg);

        // Posted so it runs after layout, when the video view has its size.
        view.post(new Runnable() {
            @Override
            public void run() {
                canvasFragment.setSize(videoImage.getWidth(), videoImage.getHeight());
                // Registered only after the canvas has a real size, so drawings sent by the
                // controller land on a sized canvas.
                CanvasController2.getInstance().setVideoListener(canvasFragment);

                // Later layout passes, as after a rotation, change the image size, so the canvas
                // is resized to follow it.
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        canvasFragment.setSize(videoImage.getWidth(), videoImage.getHeight());
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        // Cleared before the fragment goes, so the controller stops drawing to this fragment's
        // canvas.
        CanvasController2.getInstance().setVideoListener(null);
        super.onDetach();
    }
}
