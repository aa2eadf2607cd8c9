/*
 * Hosts the block-programming screen and lays floating panels over it: a debug console, a video
 * display, a block search panel, a canvas, and a TDP view that is built only when the lesson names
 * a model. onCreate builds these panels hidden. Each panel gets one-finger drag, and all but the
 * search panel get pinch resizing, all through moveViewWithinBounds, resizeView and
 * fitViewToScreen. Toolbar buttons that toggle the panels are added later by callbacks, with one
 * flag per button so each is added once. Robot, upload, QR-code and kit callbacks update the
 * status icons, show dialogs and write text to the debug console fragment. The TDP view moves
 * between UNINIT, RESTORE and MAXIMIZED, and its restored position and layout are kept while it is
 * maximized.
 */
package com.galvoto.kiddocode.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.api.FileUploadListener;
import com.galvoto.kiddocode.api.UploadListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.canvas.CanvasController2;
import com.galvoto.kiddocode.canvas.MediaBrowserFragment;
import com.galvoto.kiddocode.media.PhotoStore;
import com.galvoto.kiddocode.messaging.CommandListener;
import com.galvoto.kiddocode.ml.MlCommandHandler;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.robot2.TdpKitBridge;
import com.galvoto.kiddocode.robot2.TdpKitCallback;
import com.galvoto.kiddocode.storage.FileManager;
import com.galvoto.kiddocode.util.BlockRegistry;
import com.galvoto.kiddocode.util.DebugSettings;

import hk.com.belnozo.TDPKit.TDPKitManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;

import org.json.JSONObject;

public class BlocklyActivity extends BlocklyActivity2 implements UploadListener, FileUploadListener, TdpKitCallback, BlockSearchFragment.OnInteractionListener, BaseMenuActivity.CameraPermissionCallback, QrCodeReaderDialog.QrCodeReaderListener
{
    /**
     * Size states of the TDP view. UNINIT holds until the first restore. The size button and the
     * touch handlers act on RESTORE and MAXIMIZED only.
     */
    enum ViewState
    {
        UNINIT,
        RESTORE,
        MAXIMIZED
    }

    /**
     * Starts at UNINIT so that onLoginSucceeded can tell that the view has never been sized and
     * must be restored once.
     */
    private ViewState tdpViewState = ViewState.UNINIT;
    /**
     * Status icons in iconsLayout. Each stays null until onStatusIconsChanged first asks for it,
     * which is why every use checks for null.
     */
    private View downloadIcon = null, wifiIcon = null, otherRobotIcon = null, irIcon = null, weightIcon = null, radarIcon = null, batteryIcon = null;
    /**
     * One flag per toolbar button so that repeated callbacks never add the same button twice. The
     * remove methods clear the flag so the button can be added again.
     */
    private boolean infoButtonAdded = false, consoleButtonAdded = false, videoButtonAdded = false, tdpButtonAdded = false, robotButtonAdded = false, searchButtonAdded = false, canvasButtonAdded = false;
    /**
     * True between a one-finger ACTION_DOWN and the next multi-finger event on that panel. A move
     * after a pinch then waits for a new DOWN and does not jump.
     */
    private boolean debugDragging, videoDragging, canvasDragging, tdpDragging, searchDragging;
    /**
     * The distance from the panel's top-left corner to the finger, taken on ACTION_DOWN. Adding it
     * to later raw touch positions keeps the same point of the panel under the finger.
     */
    private float debugDragOffsetX, debugDragOffsetY, videoDragOffsetX, videoDragOffsetY, canvasDragOffsetX, canvasDragOffsetY, tdpDragOffsetX, tdpDragOffsetY, searchDragOffsetX, searchDragOffsetY;
    private ScaleGestureDetector debugScaleDetector, videoScaleDetector, canvasScaleDetector, tdpScaleDetector;
    /**
     * The layout width and height of each panel at the start of a pinch. Every onScale multiplies
     * these base values, not the current size.
     */
    private int debugWidth, debugHeight, videoWidth, videoHeight, canvasWidth, canvasHeight, tdpWidth, tdpHeight;
    /**
     * Created in setupTdpView only when the lesson has a TDP model. Otherwise it stays null and
     * every use checks for it.
     */
    private TdpKitBridge tdpController;
    /**
     * originalX/Y hold the layout position from before any drag and are used as the maximized
     * position. restoredX/Y hold where the user left the view before it was maximized.
     */
    private float originalX, originalY, restoredX, restoredY;
    /**
     * A copy of the restored layout, made when the view goes from RESTORE to MAXIMIZED. While
     * null, a restore falls back to 70% of the screen.
     */
    private ConstraintLayout.LayoutParams savedTdpLayoutParams = null;

    /**
     * Moves the view at once (zero-length animation) to the requested position, clamped so that
     * part of it stays reachable. Horizontally at least border pixels stay on screen. For example,
     * with a 500 px wide view, a 200 px border and a 1080 px screen, x = -400 becomes -300 and x =
     * 1000 becomes 880, so 200 px show in both cases. Vertically top is 0, so the view may slide
     * until only its bottom edge meets the top of the screen, or its top edge meets the bottom.
     */
    private void moveViewWithinBounds(View view, float x, float y)
    {
        // Get the screen size
        Point screenSize = DebugSettings.getInstance().getScreenSize(this);

        // Get the child view's current size
        float childWidth = view.getWidth();
        float childHeight = view.getHeight();

        // The border is fixed in dp, so the visible strip is the same physical size on every
        // screen density.
        float border = DebugSettings.getInstance().dpToPx((float) 100, this);
        float top = DebugSettings.getInstance().dpToPx((float) 0, this);

        // Constrain the child view's position within the screen
        if (y + childHeight < top)
            y = top - childHeight;
        else if (y + top > screenSize.y)
            y = screenSize.y - top;
        if (x + childWidth < border)
            x = border - childWidth;
        else if (x + border > screenSize.x)
            x = screenSize.x - border;

        // Set the child view's position
        view.animate()
                .x(x)
                .y(y)
                .setDuration(0)
                .start();
    }

    /**
     * Maps a radar state to the short label shown on the radar icon and to a name passed to
     * setBlocklyName. A null or unlisted state keeps the "object-clear"/"clear" defaults.
     * setBlocklyName is called even when no radar icon exists yet.
     */
    private void showRadarState(RobotController.RadarState state)
    {
        String name = "object-clear", value = "clear";

        if (RobotController.RadarState.NoObject == state) {
            name = "object-clear";
            value = "clear";
        }
        else if (RobotController.RadarState.ObjectsIn10cm == state) {
            name = "object-10cm";
            value = "10cm";
        }
        else if (RobotController.RadarState.ObjectsIn30cm == state) {
            name = "object-30cm";
            value = "30cm";
        }
        else if (RobotController.RadarState.SwipeFrontLR == state) {
            name = "swipe-LR";
            value = "L-R";
        }
        else if (RobotController.RadarState.SwipeFrontRL == state) {
            name = "swipe-RL";
            value = "R-L";
        }
        else if (RobotController.RadarState.SwipeAroundLRB == state) {
            name = "swipe-around-LRB";
            value = "L-R-B";
        }
        else if (RobotController.RadarState.SwipeAroundRLB == state) {
            name = "swipe-around-RLB";
            value = "R-L-B";
        }
        else if (RobotController.RadarState.HoldFrontBack == state) {
            name = "hold-front-back";
            value = "->FB<-";
        }
        else if (RobotController.RadarState.FrontTowards == state) {
            name = "front-towards";
            value = "->front";
        }
        else if (RobotController.RadarState.BackTowards == state) {
            name = "back-towards";
            value = "->back";
        }
        else if (RobotController.RadarState.Pulled == state) {
            name = "pulled";
            value = "pulled";
        }
        else if (RobotController.RadarState.Pushed == state) {
            name = "pushed";
            value = "pushed";
        }
        else if (RobotController.RadarState.SeatedBackward == state) {
            name = "seated-backward";
            value = "back";
        }
        else if (RobotController.RadarState.SeatedLeft == state) {
            name = "seated-left";
            value = "left";
        }
        else if (RobotController.RadarState.SeatedRight == state) {
            name = "seated-right";
            value = "right";
        }
        else if (RobotController.RadarState.SeatedCenter == state) {
            name = "seated-center";
            value = "center";
        }
        // The label is updated only after onStatusIconsChanged has inflated the radar icon.
        if (null != radarIcon) {
            TextView radarText = radarIcon.findViewById(R.id.textView);
            radarText.setText(value);
        }

        setBlocklyName(name);
    }

    /**
     * Shows an IR reading on the IR icon and then calls fragmentResetC whether or not the icon
     * exists. A null list, an empty list, or a list with only one byte all show "0". Four or more
     * trailing bytes shift the earliest ones out of the int.
     */
    private void showIrValue(ArrayList<Byte> bytes)
    {
        if (null != irIcon)
        {
            TextView irText = irIcon.findViewById(R.id.textView);
            String value = "0";
            if (null != bytes) {
                if (bytes.size() != 0) {
                    // Combine the bytes after the first one into a big-endian value
                    int ich = 0;
                    // The first byte is skipped. For example, [0x05, 0x01, 0x2C] gives (0x01 << 8)
                    // | 0x2C = 300. The mask stops a negative Java byte from filling the high bits
                    // with ones.
                    for (int i = 1; i < bytes.size(); i++) {
                        ich = (ich << 8) | (bytes.get(i) & 0xFF);
                    }
                    value = String.valueOf(ich);
                }
            }
            irText.setText(value);
        }

        fragmentResetC();
    }

    /**
     * The argument is true after a restore and false after a maximize. The button therefore offers
     * to maximize while the view is restored and to restore while it is maximized.
     */
    private void updateTdpSizeButton(boolean isMaximized)
    {
        Button sizeBtn = findViewById(R.id.tdpViewSizeButton);
        if (null != sizeBtn)
            sizeBtn.setText(isMaximized ? getResources().getString(R.string.btnMaximize) : getResources().getString(R.string.btnRestore));
    }

    /**
     * Adds the info button only when supportsRobotMenu allows it. If that check fails, the flag
     * stays false and a later call can still add the button.
     */
    private void addInfoButton()
    {
        final LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);

        if (supportsRobotMenu())
        {
            if (!infoButtonAdded)
            {
                View v = getLayoutInflater().inflate(R.layout.blockly_button, null);
                Button button = v.findViewById(R.id.button);
                button.setText(getResources().getString(R.string.btnInfo));
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onInfoBtnClick(v);
                    }
                });

                buttonsLayout.addView(v);
                infoButtonAdded = true;
            }
        }
    }

    /**
     * Adds a toolbar button that toggles the debug console between visible and invisible.
     * INVISIBLE keeps the panel's layout and its console fragment in place while it is hidden.
     */
    private void addConsoleButton()
    {
        final LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);

        if (!consoleButtonAdded)
        {
            View v = getLayoutInflater().inflate(R.layout.blockly_button, null);
            Button button = v.findViewById(R.id.button);
            button.setText(getResources().getString(R.string.btnConsole));
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final FrameLayout debugView = findViewById(R.id.debugView);
                    int visibility = debugView.getVisibility();
                    if (visibility == View.VISIBLE)
                        visibility = View.INVISIBLE;
                    else
                        visibility = View.VISIBLE;
                    debugView.setVisibility(visibility);
                }
            });

            buttonsLayout.addView(v);
            consoleButtonAdded = true;
        }
    }

    /**
     * Adds a toolbar button that toggles the video panel. Clearing the old frame before showing it
     * means stale video from an earlier session is not seen again.
     */
    private void addVideoButton()
    {
        final LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);

        if (!videoButtonAdded)
        {
            View v = getLayoutInflater().inflate(R.layout.blockly_button, null);
            Button button = v.findViewById(R.id.button);
            button.setText(getResources().getString(R.string.btnVideo));
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final FrameLayout videoView = findViewById(R.id.videoView);
                    int visibility = videoView.getVisibility();
                    if (visibility == View.VISIBLE)
                        visibility = View.INVISIBLE;
                    else
                    {
                        // Expects the VideoConsoleFragment that setupVideoView added in onCreate.
                        // The cast and the call assume it is present.
                        VideoConsoleFragment fragment = (VideoConsoleFragment) getSupportFragmentManager().findFragmentById(R.id.videoView);
                        fragment.clearVideo();
                        visibility = View.VISIBLE;
                    }
                    videoView.setVisibility(visibility);
                }
            });

            buttonsLayout.addView(v);
            videoButtonAdded = true;
        }
    }

    /**
     * Finds the video button by comparing each button's text with the video label, because the
     * inflated button views are not kept in a field. The loop stops right after removing one view,
     * so the cached child count never goes past the shrunken list.
     */
    private void removeVideoButton()
    {
        final LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);

        if (videoButtonAdded)
        {
            int count = buttonsLayout.getChildCount();
            for (int ii = 0; ii < count; ii++)
            {
                final View v = buttonsLayout.getChildAt(ii);
                final Button button = v.findViewById(R.id.button);
                if ((null != button) && button.getText().equals(getResources().getString(R.string.btnVideo)))
                {
                    buttonsLayout.removeView(v);
                    videoButtonAdded = false;
                    break;
                }
            }
        }
    }

    /**
     * Adds a toolbar button that shows or hides the TDP view through setTdpViewVisible. The view's
     * current size state is left as it is.
     */
    private void addTdpButton()
    {
        final LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);

        if (!tdpButtonAdded)
        {
            View v = getLayoutInflater().inflate(R.layout.blockly_button, null);
            Button button = v.findViewById(R.id.button);
            button.setText(getResources().getString(R.string.btnTDP));
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final FrameLayout tdpView = findViewById(R.id.tdpView);
                    int visibility = tdpView.getVisibility();
                    setTdpViewVisible(visibility != View.VISIBLE);
                }
            });

            buttonsLayout.addView(v);
            tdpButtonAdded = true;
        }
    }

    /**
     * Adds the calibration button only when the first robot has one of the three accepted names
     * and a program name is already set. onRobotStarted and onFileRequested both call this, so the
     * button appears after whichever of the two events comes second.
     */
    private void addRobotButton()
    {
        final LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);

        if (!robotButtonAdded)
        {
            // Returns without setting the flag when no robot is connected, so a later call can try
            // again.
            RobotController robot = RobotManager.getInstance().getFirstRobot(0);

            if (null != robot)
            {
                String name = robot.getName();
                if ((name.equals("JRobot") || name.equals("Explorer") || name.equals("Explorer2")) && (null != currentProgramName))
                {
                    View v = getLayoutInflater().inflate(R.layout.blockly_button, null);
                    Button button = v.findViewById(R.id.button);
                    button.setText(getResources().getString(R.string.btnRobot));
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            onCalibration();
                        }
                    });

                    buttonsLayout.addView(v);
                    robotButtonAdded = true;
                }
            }
        }
    }

    /**
     * Finds the robot button by its label text, like removeVideoButton, and removes it at most
     * once.
     */
    private void removeRobotButton()
    {
        final LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);

        if (robotButtonAdded)
        {
            int count = buttonsLayout.getChildCount();
            for (int ii = 0; ii < count; ii++)
            {
                final View v = buttonsLayout.getChildAt(ii);
                final Button button = v.findViewById(R.id.button);
                if ((null != button) && button.getText().equals(getResources().getString(R.string.btnRobot)))
                {
                    buttonsLayout.removeView(v);
                    robotButtonAdded = false;
                    break;
                }
            }
        }
    }

    /**
     * Adds a toolbar button that toggles the block search panel built by setupSearchView.
     */
    private void addSearchButton()
    {
        final LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);

        if (!searchButtonAdded)
        {
            View v = getLayoutInflater().inflate(R.layout.blockly_button, null);
            Button button = v.findViewById(R.id.button);
            button.setText(getResources().getString(R.string.search));
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final FrameLayout searchView = findViewById(R.id.searchView);
                    int visibility = searchView.getVisibility();
                    if (visibility == View.VISIBLE)
                        visibility = View.INVISIBLE;
                    else
                        visibility = View.VISIBLE;
                    searchView.setVisibility(visibility);
                }
            });

            buttonsLayout.addView(v);
            searchButtonAdded = true;
        }
    }

    /**
     * Adds a toolbar button that toggles the canvas panel built by setupCanvasView.
     */
    private void addCanvasButton()
    {
        final LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);

        if (!canvasButtonAdded)
        {
            View v = getLayoutInflater().inflate(R.layout.blockly_button, null);
            Button button = v.findViewById(R.id.button);
            button.setText(getResources().getString(R.string.canvas));
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final FrameLayout canvasView = findViewById(R.id.canvasView);
                    int visibility = canvasView.getVisibility();
                    if (visibility == View.VISIBLE)
                        visibility = View.INVISIBLE;
                    else
                        visibility = View.VISIBLE;
                    canvasView.setVisibility(visibility);
                }
            });

            buttonsLayout.addView(v);
            canvasButtonAdded = true;
        }
    }

    /**
     * Builds the hidden debug console panel. It is centred, square and sized from the shorter
     * screen side. It gets pinch resizing, one-finger drag, and a DebugConsoleFragment, which
     * onCallbackFunc later looks up to append log text.
     */
    private void setupDebugView()
    {
        // Hidden by default
        final FrameLayout debugView = findViewById(R.id.debugView);
        debugView.setVisibility(View.INVISIBLE);

        // Set initial size -- 70% of screen
        Point dimension = DebugSettings.getInstance().getScreenSize(this);
        // Using the shorter side keeps the square inside both orientations. A 1920x1080 screen
        // gives (int)(1080 * 0.7) = 756 px per side.
        int width = (dimension.x > dimension.y) ? dimension.y : dimension.x;
        int debugSize = (int) (width * 0.7);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(debugSize, debugSize);
        // Constraining all four edges to the parent with 0.5 bias centres the panel until a drag
        // moves it.
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.horizontalBias = 0.5f;
        layoutParams.verticalBias = 0.5f;
        debugView.setLayoutParams(layoutParams);

        // Create a ScaleGestureDetector
        debugScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener()
        {
            // Always returning false tells ScaleGestureDetector that the event was not handled.
            // The detector then keeps measuring from the span at the start of the gesture, so the
            // factor stays cumulative and fits the base size saved in onScaleBegin.
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // Get scale factor from detector
                final FrameLayout debugView = findViewById(R.id.debugView);
                float scaleFactor = detector.getScaleFactor();

                resizeView(debugView, (debugWidth * scaleFactor), (debugHeight * scaleFactor));
                return false;
            }

            // Saves the layout size at the start of the pinch as the base that each onScale scales
            // from.
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                final FrameLayout debugView = findViewById(R.id.debugView);

                // Get current size
                ViewGroup.LayoutParams layoutParams = debugView.getLayoutParams();
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)layoutParams;
                debugWidth = params.width;
                debugHeight = params.height;
                return true;
            }

            // Once the pinch ends, the final size is clamped to the screen with its aspect ratio
            // kept, and the panel is pulled back within the drag bounds.
            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
                final FrameLayout debugView = findViewById(R.id.debugView);
                float scaleFactor = detector.getScaleFactor();
                fitViewToScreen(debugView, (debugWidth * scaleFactor), (debugHeight * scaleFactor));
            }
        });

        final FrameLayout debugViewDrag = findViewById(R.id.debugView);
        debugViewDrag.setOnTouchListener(new View.OnTouchListener()
        {
            // The scale detector sees every event before the drag logic, so a pinch keeps working
            // while a drag is in progress.
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Forward to scale detector to handle pinch zoom
                debugScaleDetector.onTouchEvent(event);

                // Handle drag
                int pointers = event.getPointerCount();
                // Only single-finger events drag the panel. Events with more fingers clear the
                // drag flag and return false, leaving them to the scale detector.
                if (1 == pointers)
                {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The offset is taken in raw screen coordinates, because the view's
                            // own coordinates change as the view moves under the finger.
                            debugDragOffsetX = v.getX() - event.getRawX();
                            debugDragOffsetY = v.getY() - event.getRawY();
                            debugDragging = true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (debugDragging)
                            {
                                float newX = event.getRawX() + debugDragOffsetX;
                                float newY = event.getRawY() + debugDragOffsetY;
                                moveViewWithinBounds(v, newX, newY);
                            }
                            break;

                        // Other actions, such as ACTION_UP, are not consumed. The drag flag stays
                        // set until the next multi-finger event or DOWN.
                        default:
                            return false;
                    }
                    return true;
                }
                else
                    debugDragging = false;

                return false;
            }
        });

        // Add console dialog to the debug view
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added once per onCreate. The commit is asynchronous, so the fragment can
        // be found only after the transaction runs.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        DebugConsoleFragment fragment = new DebugConsoleFragment();
        fragmentTransaction.add(R.id.debugView, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Hides the video panel. INVISIBLE keeps its layout and fragment in place. onRobotStopped
     * calls this as well as setupVideoView.
     */
    private void hideVideoView()
    {
        // Hidden by default
        final FrameLayout videoView = findViewById(R.id.videoView);
        videoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the hidden video panel in the same way as the debug console: a centred square of 70%
     * of the shorter screen side, pinch resizing, one-finger drag, and a VideoConsoleFragment that
     * onBitmapChanged and the video button look up.
     */
    private void setupVideoView()
    {
        hideVideoView();

        // Set initial size -- 70% of screen
        final FrameLayout videoView = findViewById(R.id.videoView);
        Point dimension = DebugSettings.getInstance().getScreenSize(this);
        int width = (dimension.x > dimension.y) ? dimension.y : dimension.x;
        int videoSize = (int) (width * 0.7);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(videoSize, videoSize);
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.horizontalBias = 0.5f;
        layoutParams.verticalBias = 0.5f;
        videoView.setLayoutParams(layoutParams);

        // Create a ScaleGestureDetector
        videoScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener()
        {
            // Returns false so that the scale factor stays relative to the start of the pinch (see
            // the debug panel).
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // Get scale factor from detector
                final FrameLayout videoView = findViewById(R.id.videoView);
                float scaleFactor = detector.getScaleFactor();

                resizeView(videoView, (videoWidth * scaleFactor), (videoHeight * scaleFactor));
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                final FrameLayout videoView = findViewById(R.id.videoView);

                // Get current size
                ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)layoutParams;
                videoWidth = params.width;
                videoHeight = params.height;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
                final FrameLayout videoView = findViewById(R.id.videoView);
                float scaleFactor = detector.getScaleFactor();
                fitViewToScreen(videoView, (videoWidth * scaleFactor), (videoHeight * scaleFactor));
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Forward to scale detector to handle pinch zoom
                videoScaleDetector.onTouchEvent(event);

                // Handle drag
                int pointers = event.getPointerCount();
                // The drag logic matches the debug panel: offset on DOWN, clamped move on MOVE,
                // and the flag cleared on multi-finger events.
                if (1 == pointers)
                {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            videoDragOffsetX = v.getX() - event.getRawX();
                            videoDragOffsetY = v.getY() - event.getRawY();
                            videoDragging = true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (videoDragging)
                            {
                                float newX = event.getRawX() + videoDragOffsetX;
                                float newY = event.getRawY() + videoDragOffsetY;
                                moveViewWithinBounds(v, newX, newY);
                            }
                            break;

                        default:
                            return false;
                    }
                    return true;
                }
                else
                    videoDragging = false;

                return false;
            }
        });

        // Add console dialog to the video view
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        VideoConsoleFragment fragment = new VideoConsoleFragment();
        fragmentTransaction.add(R.id.videoView, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Does nothing unless the lesson has a non-empty TDP model. Otherwise it records the view's
     * starting position for later maximizes, creates the controller that drives the kit, and adds
     * the fragment that holds the kit's view.
     */
    private void setupTdpView()
    {
        // The TDP view
        final FrameLayout tdpView = findViewById(R.id.tdpView);

        if ((null != lesson.tdpModel) && (0 != lesson.tdpModel.length())) {
            // The position is taken before any user drag, so maximizing always sends the view back
            // to its layout origin.
            originalX = tdpView.getX();
            originalY = tdpView.getY();

            // Create instance to control TDP kit
            tdpController = new TdpKitBridge(this, getApplicationContext(), lesson.tdpModel);

            // Add TDP Kit dialog to the tdpView
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            TdpViewFragment fragment = new TdpViewFragment();
            fragmentTransaction.add(R.id.tdpView, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Switches the TDP view to RESTORE, or does nothing if it is already restored. If a maximize
     * saved a layout, that position and size come back. Otherwise the view gets 70% of each screen
     * dimension, so 1920x1080 gives 1344x756. The controller is told the new size before the view
     * is laid out.
     */
    private void restoreTdpViewSize()
    {
        if (ViewState.RESTORE != tdpViewState)
        {
            tdpViewState = ViewState.RESTORE;

            final FrameLayout tdpView = findViewById(R.id.tdpView);

            // Null both at the first restore from UNINIT and while no maximize has started from
            // RESTORE.
            if (null != savedTdpLayoutParams)
            {
                // Update TDP kit size
                if (null != tdpController)
                    tdpController.setViewSize(savedTdpLayoutParams.width, savedTdpLayoutParams.height);

                tdpView.setX(restoredX);
                tdpView.setY(restoredY);
                tdpView.setLayoutParams(savedTdpLayoutParams);
            }
            else
            {
                // Set initial size -- 70% of screen
                Point dimension = DebugSettings.getInstance().getScreenSize(this);
                int width = (int) (dimension.x * 0.7);
                int height = (int) (dimension.y * 0.7);

                // Update TDP kit size
                if (null != tdpController)
                    tdpController.setViewSize(width, height);

                ViewGroup.LayoutParams layoutParams = tdpView.getLayoutParams();
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                params.width = width;
                params.height = height;
                tdpView.setLayoutParams(params);
            }

            updateTdpSizeButton(true);
        }
    }

    /**
     * Fills the screen with the TDP view and moves it back to its original position. The current
     * layout is saved first only when leaving RESTORE. From UNINIT nothing is saved, and a later
     * restore falls back to the 70% default.
     */
    private void maximizeTdpView()
    {
        if (ViewState.MAXIMIZED != tdpViewState)
        {
            final FrameLayout tdpView = findViewById(R.id.tdpView);

            ViewGroup.LayoutParams layoutParams = tdpView.getLayoutParams();
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)layoutParams;

            if (ViewState.RESTORE == tdpViewState)
            {
                // Save current size
                restoredX = tdpView.getX();
                restoredY = tdpView.getY();
                // The layout params are copied because the same params object is changed to
                // full-screen size below.
                savedTdpLayoutParams = new ConstraintLayout.LayoutParams(params);
            }

            tdpViewState = ViewState.MAXIMIZED;

            // Full screen size
            Point dimension = DebugSettings.getInstance().getScreenSize(this);

            // Update TDP kit size
            if (null != tdpController)
                tdpController.setViewSize(dimension.x, dimension.y);

            tdpView.setX(originalX);
            tdpView.setY(originalY);
            params.width = dimension.x;
            params.height = dimension.y;

            tdpView.setLayoutParams(params);

            updateTdpSizeButton(false);
        }
    }

    /**
     * Wires the size button to toggle between maximized and restored. A click in UNINIT does
     * nothing. The button's visibility is set only when a controller exists and depends on whether
     * the controller allows max/restore.
     */
    private void setupTdpSizeButton()
    {
        Button sizeBtn = findViewById(R.id.tdpViewSizeButton);
        sizeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (ViewState.RESTORE == tdpViewState)
                    maximizeTdpView();
                else if (ViewState.MAXIMIZED == tdpViewState)
                    restoreTdpViewSize();
            }
        });

        // Set visibility
        if (null != tdpController)
            sizeBtn.setVisibility(tdpController.isMaxRestoreEnabled() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Hides the search panel, keeping its layout and fragment in place.
     */
    private void hideSearchView()
    {
        // Hidden by default
        final FrameLayout searchView = findViewById(R.id.searchView);
        searchView.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the hidden search panel at a fixed 500x350 dp, placed 5 dp from the top-right corner.
     * Unlike the other panels it has drag but no pinch resizing. Its size is changed instead
     * through onResize, which BlockSearchFragment drives.
     */
    private void setupSearchView()
    {
        hideSearchView();

        // Set initial size
        final FrameLayout searchView = findViewById(R.id.searchView);
        float maxWidth = DebugSettings.getInstance().dpToPx((float) 500, this);
        float maxHeight = DebugSettings.getInstance().dpToPx((float) 350, this);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams((int) maxWidth, (int) maxHeight);
        searchView.setLayoutParams(layoutParams);

        Point dimension = DebugSettings.getInstance().getScreenSize(this);
        searchView.setY(DebugSettings.getInstance().dpToPx((float) 5, this));
        // x is the screen width minus the panel width minus a 5 dp margin, so the right edge sits
        // 5 dp from the screen edge.
        searchView.setX(dimension.x - maxWidth - DebugSettings.getInstance().dpToPx((float) 5, this));

        searchView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Handle drag
                int pointers = event.getPointerCount();
                if (1 == pointers)
                {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            searchDragOffsetX = v.getX() - event.getRawX();
                            searchDragOffsetY = v.getY() - event.getRawY();
                            searchDragging = true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (searchDragging)
                            {
                                float newX = event.getRawX() + searchDragOffsetX;
                                float newY = event.getRawY() + searchDragOffsetY;
                                moveViewWithinBounds(v, newX, newY);
                            }
                            break;

                        default:
                            return false;
                    }
                    return true;
                }
                else
                    searchDragging = false;

                return false;
            }
        });

        // Add search dialog to the search view
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        BlockSearchFragment fragment = BlockSearchFragment.newInstance();
        fragmentTransaction.add(R.id.searchView, fragment);
        fragmentTransaction.commit();
    }

    private void hideCanvasView()
    {
        // Hidden by default
        final FrameLayout canvasView = findViewById(R.id.canvasView);
        canvasView.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the hidden canvas panel like the debug and video panels: a centred square of 70% of
     * the shorter side, pinch resizing, one-finger drag, and a CanvasConsoleFragment.
     */
    private void setupCanvasView()
    {
        hideCanvasView();

        // Set initial size -- 70% of screen
        final FrameLayout canvasView = findViewById(R.id.canvasView);
        Point dimension = DebugSettings.getInstance().getScreenSize(this);
        int width = (dimension.x > dimension.y) ? dimension.y : dimension.x;
        int canvasSize = (int) (width * 0.7);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(canvasSize, canvasSize);
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.horizontalBias = 0.5f;
        layoutParams.verticalBias = 0.5f;
        canvasView.setLayoutParams(layoutParams);

        // Create a ScaleGestureDetector
        canvasScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener()
        {
            // Returns false so that the factor stays cumulative from the start of the pinch (see
            // the debug panel).
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // Get scale factor from detector
                final FrameLayout canvasView = findViewById(R.id.canvasView);
                float scaleFactor = detector.getScaleFactor();

                resizeView(canvasView, (canvasWidth * scaleFactor), (canvasHeight * scaleFactor));
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                final FrameLayout canvasView = findViewById(R.id.canvasView);

                // Get current size
                ViewGroup.LayoutParams layoutParams = canvasView.getLayoutParams();
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)layoutParams;
                canvasWidth = params.width;
                canvasHeight = params.height;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
                final FrameLayout canvasView = findViewById(R.id.canvasView);
                float scaleFactor = detector.getScaleFactor();
                fitViewToScreen(canvasView, (canvasWidth * scaleFactor), (canvasHeight * scaleFactor));
            }
        });

        final FrameLayout canvasViewDrag = findViewById(R.id.canvasView);
        canvasViewDrag.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Forward to scale detector to handle pinch zoom
                canvasScaleDetector.onTouchEvent(event);

                // Handle drag
                int pointers = event.getPointerCount();
                // The drag logic matches the other panels, with its own offset and flag fields so
                // that drags on different panels do not affect each other.
                if (1 == pointers)
                {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            canvasDragOffsetX = v.getX() - event.getRawX();
                            canvasDragOffsetY = v.getY() - event.getRawY();
                            canvasDragging = true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (canvasDragging)
                            {
                                float newX = event.getRawX() + canvasDragOffsetX;
                                float newY = event.getRawY() + canvasDragOffsetY;
                                moveViewWithinBounds(v, newX, newY);
                            }
                            break;

                        default:
                            return false;
                    }
                    return true;
                }
                else
                    canvasDragging = false;

                return false;
            }
        });

        // Add console dialog to the canvas view
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        CanvasConsoleFragment fragment = new CanvasConsoleFragment();
        fragmentTransaction.add(R.id.canvasView, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Reloads the motion values from RobotManager into the current program and then shows the
     * motion download notice. Both outcomes of the save prompt in onActivityResult lead here.
     */
    private void refreshMotionData()
    {
        Map<String, Integer> motions = RobotManager.getInstance().getMotionValues();
        updateMotionData(motions);

        showMotionDownloadNotice();
    }

    /**
     * Writes the size into the view's ConstraintLayout params, truncating to whole pixels. The
     * cast assumes the view's parent is a ConstraintLayout.
     */
    private void resizeView(View view, float width, float height)
    {
        // Resize to the requested size
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)layoutParams;
        params.width = (int) width;
        params.height = (int) height;
        view.setLayoutParams(params);
    }

    /**
     * Saving is asynchronous. Blockly is first asked for the workspace content, and the upload
     * starts only in the responder. The upload reports back through onUploadSuccess or
     * onUploadFailed, and callbackFunc is passed through so those handlers can finish the caller's
     * flow.
     */
    private void saveProgram(String courseId, String lessonId, String fileName, boolean showErrorDialog, Object callbackFunc)
    {
        // Close the settings menu panel
        dismissPopup();

        // Ask blockly to provide page content to save
        requestBlocklyContent(new BridgeWebViewClient.BridgeResponder()
        {
            @Override
            public void onResponse(Object contents)
            {
                // The content is available now
                String data = RobotManager.getInstance().saveToXml((String) contents);

                // Save data to WebService
                showProgress();

                WebServiceClient.getInstance().saveBlocksFile(BlocklyActivity.this, courseId, lessonId, fileName, data, showErrorDialog, true, callbackFunc);
            }
        });
    }

    private void setTdpViewVisible(boolean visible)
    {
        // Show / hide the view
        final FrameLayout tdpView = findViewById(R.id.tdpView);
        tdpView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shrinks a requested size to fit the screen while keeping its aspect ratio, then clamps the
     * position. For example, 1200x800 on a 1080x1920 screen has ratio 1.5, so the width becomes
     * 1080 and the height 720. The height is checked after the width, so both limits hold.
     */
    private void fitViewToScreen(View view, float width, float height)
    {
        float ratio = width / height;
        Point dimension = DebugSettings.getInstance().getScreenSize(this);

        // Adjust if size is large than screen
        if (width > dimension.x) {
            width = dimension.x;
            height = width / ratio;
        }
        if (height > dimension.y)
        {
            height = dimension.y;
            width = height * ratio;
        }
        resizeView(view, width, height);

        // Make sure visible to user
        moveViewWithinBounds(view, view.getX(), view.getY());
    }

    /**
     * Applies the same visibility to every status icon created so far. Icons that have not been
     * created are skipped.
     */
    private void setStatusIconsVisible(boolean visible)
    {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        if (null != downloadIcon)
            downloadIcon.setVisibility(visibility);
        if (null != wifiIcon)
            wifiIcon.setVisibility(visibility);
        if (null != otherRobotIcon)
            otherRobotIcon.setVisibility(visibility);
        if (null != irIcon)
            irIcon.setVisibility(visibility);
        if (null != weightIcon)
            weightIcon.setVisibility(visibility);
        if (null != radarIcon)
            radarIcon.setVisibility(visibility);
        if (null != batteryIcon)
            batteryIcon.setVisibility(visibility);
    }

    /**
     * Shows the raw status value from onRobotStatusChanged on the battery icon, with no unit or
     * scaling.
     */
    private void setBatteryLevel(int level)
    {
        if (null != batteryIcon)
        {
            TextView voltsText = batteryIcon.findViewById(R.id.textView);
            voltsText.setText(String.valueOf(level));
        }
    }

    /**
     * Shows the code from onRobotStoppedWithCode on the weight icon and then always calls
     * fragmentResetB.
     */
    private void setWeightValue(int weight)
    {
        if (null != weightIcon)
        {
            TextView weightText = weightIcon.findViewById(R.id.textView);
            weightText.setText(String.valueOf(weight));
        }

        fragmentResetB();
    }

    /**
     * Called by the search fragment with a new size. The panel is first kept inside the screen,
     * with its top reset to 5 dp if it is above the screen and its right edge pulled in to 5 dp
     * from the screen edge. For example, on a 1080 px wide screen with width 600 and x 600, x
     * becomes 480 minus 5 dp. The params are then resized.
     */
    @Override
    public void onResize(float width, float height)
    {
        final FrameLayout searchView = findViewById(R.id.searchView);

        // Adjust location if necessary
        Point dimension = DebugSettings.getInstance().getScreenSize(this);
        if (searchView.getY() < 0)
            searchView.setY(DebugSettings.getInstance().dpToPx((float) 5, this));
        // Uses the new width, not the old one, so the panel stays on screen after it grows.
        if ((searchView.getX() + width) > dimension.x)
            searchView.setX(dimension.x - width - DebugSettings.getInstance().dpToPx((float) 5, this));

        // Resize to the requested size
        ViewGroup.LayoutParams layoutParams = searchView.getLayoutParams();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)layoutParams;
        params.width = (int) width;
        params.height = (int) height;
        searchView.setLayoutParams(params);
    }

    /**
     * QR-code decoding failed. The progress indicator started in onCodeScanned is dismissed before
     * the resolved error text is shown.
     */
    @Override
    public void onError4(String error)
    {
        dismissProgress();

        String errmsg = resolveStringResource(error);
        showMessageDialog(getResources().getString(R.string.decodeQRCodeError), errmsg, (DialogInterface.OnClickListener) null);
    }

    /**
     * Requests from the TDP kit to change its view. Restore and maximize also show the view. Show
     * and hide only change visibility. A custom request and any other action are ignored, and the
     * coordinates are not used.
     */
    @Override
    public void onViewChangeRequest(String action, int x, int y, int width, int height)
    {
        // To restore the size and position of the tdp view, and show it
        if (action.equals("restore"))
        {
            restoreTdpViewSize();
            setTdpViewVisible(true);
        }

        // To maximize the tdp view, and show it
        else if (action.equals("maximize"))
        {
            maximizeTdpView();
            setTdpViewVisible(true);
        }

        // Show the tdp view window
        else if (action.equals("show"))
            setTdpViewVisible(true);

        // Hide the tdp view window
        else if (action.equals("hide"))
            setTdpViewVisible(false);

        // A custom resize is not handled
        else if (action.equals("custom"))
            ;
    }

    /**
     * The model-loaded callback may arrive off the main thread. Logging to the debug console is
     * therefore posted to the UI thread, and a null or empty name is skipped.
     */
    @Override
    public void onModelLoaded(String name, String path)
    {
        // Call base
        super.onModelLoaded(name, path);

        // Specific handler for Blockly activity
        final String file = name;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (null != file)
                {
                    if (!file.isEmpty())
                        onCallbackFunc(file);
                }
            }
        });
    }

    /**
     * Saves explicitly from the menu, with no error dialog on failure. The SaveCallback comes back
     * in onUploadSuccess or onUploadFailed.
     */
    @Override
    protected void onSaveHook(String courseId, String lessonId, String targetFile, BaseMenuActivity.SaveCallback callbackFunc)
    {
        // Explicitly save to file from menu
        saveProgram(courseId, lessonId, targetFile, false, callbackFunc);
    }

    /**
     * QR-code decoding succeeded. If the code carries both a course and a lesson, they must match
     * the open lesson, or an error is shown instead of opening the file. A code with an empty
     * course or lesson skips the check and opens the file directly.
     */
    @Override
    public void onSuccess(String course, String lesson, String filename, boolean readOnly)
    {
        // Check if course and lesson match the Activity
        String errmsg = null;
        if (!course.isEmpty() && !lesson.isEmpty())
        {
            // The parameters shadow the fields of the same name, so the activity's own values are
            // reached through this.
            if (!this.course.id.equals(course))
                errmsg = getResources().getString(R.string.courseIDincorrect);
            else if (!this.lesson.id.equals(lesson))
                errmsg = getResources().getString(R.string.lessonIDincorrect);
        }
        if (null != errmsg)
        {
            dismissProgress();
            showMessageDialog(getResources().getString(R.string.decodeQRCodeError), errmsg, (DialogInterface.OnClickListener) null);
        }
        else
            openFile(course, lesson, filename, true, readOnly, new BaseMenuActivity.ItemFlags(false));
    }

    /**
     * Only a SaveCallback is handled, so other callback objects are ignored after the progress
     * indicator is dismissed. keepOpen switches the lesson to the saved file before the callback
     * hears whether the save went to the server.
     */
    @Override
    public void onUploadSuccess(String course, String lesson, String filename, boolean toServer, Object callbackFunc)
    {
        // Server file name is available to client
        dismissProgress();

        // Handle the SaveCallback
        if (callbackFunc instanceof BaseMenuActivity.SaveCallback)
        {
            BaseMenuActivity.SaveCallback callback = (BaseMenuActivity.SaveCallback)callbackFunc;
            if (callback.keepOpen)
                onLessonSelected(filename);
            if (null != callback.cancelCallback)
                callback.cancelCallback.onResult(toServer, filename);
        }
    }

    /**
     * When a local save is possible, the user is asked whether to save to the device. Yes re-sends
     * the same contents with a local save. No, and the case where a local save is not possible,
     * both cancel the caller's SaveCallback so that its flow can finish.
     */
    @Override
    public void onUploadFailed(final String course, final String lesson, final String filename, boolean localSave, final Object callbackFunc, final String contents, String errmsg)
    {
        // Allow to save user file if possible
        dismissProgress();
        if (localSave)
        {
            // Joins the resolved server error and the save-to-device question, separated by a
            // blank line.
            String errTitle = resolveStringResource(errmsg) + System.getProperty("line.separator") + System.getProperty("line.separator") + getResources().getString(R.string.saveUserFileToLocalDeviceMessage);
            showYesNoDialog(getResources().getString(R.string.saveFileError), errTitle, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Save user program to local
                            showProgress();
                            // The cast assumes the callback is a SaveCallback, unlike the
                            // instanceof checks in the other branches.
                            WebServiceClient.getInstance().saveBlocksFile(BlocklyActivity.this, course, lesson, filename, contents, false, false, (BaseMenuActivity.SaveCallback)callbackFunc);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Handle the SaveCallback
                            if (callbackFunc instanceof BaseMenuActivity.SaveCallback)
                            {
                                BaseMenuActivity.SaveCallback callback = (BaseMenuActivity.SaveCallback) callbackFunc;
                                if (null != callback.cancelCallback)
                                    callback.cancelCallback.onCancel();
                            }
                            break;
                    }
                }
            });
        }
        else
        {
            // Handle the SaveCallback
            if (callbackFunc instanceof BaseMenuActivity.SaveCallback) {
                BaseMenuActivity.SaveCallback callback = (BaseMenuActivity.SaveCallback) callbackFunc;
                if (null != callback.cancelCallback)
                    callback.cancelCallback.onCancel();
            }
        }
    }

    /**
     * Creates each requested status icon once, hidden, and adds it to iconsLayout. Flags that are
     * no longer set never remove an icon. The radar icon is created for either the Radar or the
     * IconMarker flag. All icons then become visible only if a robot is connected.
     */
    @Override
    public void onStatusIconsChanged(EnumSet<CommandListener.StatusIcon> iconFlags)
    {
        LinearLayout layout = findViewById(R.id.iconsLayout);

        if (iconFlags.contains(CommandListener.StatusIcon.Download))
        {
            // If enabled, add a downloading icon to the top of code page
            if (null == downloadIcon)
            {
                downloadIcon = getLayoutInflater().inflate(R.layout.blockly_status_icon, null);
                downloadIcon.setVisibility(View.INVISIBLE);

                ImageView dl = (ImageView) downloadIcon.findViewById(R.id.imageView);
                dl.setImageResource(R.drawable.download);

                layout.addView(downloadIcon);
            }
        }

        if (iconFlags.contains(CommandListener.StatusIcon.WiFi))
        {
            // If WiFi signal is available
            if (null == wifiIcon)
            {
                wifiIcon = getLayoutInflater().inflate(R.layout.blockly_status_icon, null);
                wifiIcon.setVisibility(View.INVISIBLE);

                ImageView wifi = (ImageView) wifiIcon.findViewById(R.id.imageView);
                wifi.setImageResource(R.drawable.wifi);

                layout.addView(wifiIcon);
            }
        }

        if (iconFlags.contains(CommandListener.StatusIcon.OtherRobot))
        {
            // If communication with other robots is enabled
            if (null == otherRobotIcon)
            {
                otherRobotIcon = getLayoutInflater().inflate(R.layout.blockly_status_icon, null);
                otherRobotIcon.setVisibility(View.INVISIBLE);

                ImageView orb = (ImageView)otherRobotIcon.findViewById(R.id.imageView);
                orb.setImageResource(R.drawable.other);

                layout.addView(otherRobotIcon);
            }
        }

        if (iconFlags.contains(CommandListener.StatusIcon.IR))
        {
            // If IR sensor is enabled
            if (null == irIcon)
            {
                irIcon = getLayoutInflater().inflate(R.layout.blockly_status_icon, null);
                irIcon.setVisibility(View.INVISIBLE);

                ImageView ir = (ImageView)irIcon.findViewById(R.id.imageView);
                ir.setImageResource(R.drawable.remote);

                // Initialize IR value
                showIrValue(null);

                layout.addView(irIcon);
            }
        }

        if (iconFlags.contains(CommandListener.StatusIcon.Weight))
        {
            // If weight sensor is enabled
            if (null == weightIcon)
            {
                weightIcon = getLayoutInflater().inflate(R.layout.blockly_status_icon, null);
                weightIcon.setVisibility(View.INVISIBLE);

                ImageView weight = (ImageView)weightIcon.findViewById(R.id.imageView);
                weight.setImageResource(R.drawable.weight);

                layout.addView(weightIcon);
            }
        }

        if (iconFlags.contains(CommandListener.StatusIcon.Radar) || iconFlags.contains(CommandListener.StatusIcon.IconMarker))
        {
            // If sonar is enabled
            if (null == radarIcon)
            {
                radarIcon = getLayoutInflater().inflate(R.layout.blockly_status_icon, null);
                radarIcon.setVisibility(View.INVISIBLE);

                ImageView radar = (ImageView)radarIcon.findViewById(R.id.imageView);
                radar.setImageResource(R.drawable.radar);

                // Initialize the radar state
                showRadarState(RobotController.RadarState.NoObject);

                layout.addView(radarIcon);
            }
        }

        if (iconFlags.contains(CommandListener.StatusIcon.Battery))
        {
            // If battery information is available
            if (null == batteryIcon)
            {
                batteryIcon = getLayoutInflater().inflate(R.layout.blockly_status_icon, null);
                batteryIcon.setVisibility(View.INVISIBLE);

                ImageView battery = (ImageView)batteryIcon.findViewById(R.id.imageView);
                battery.setImageResource(R.drawable.battery);

                // Initialize the battery icon
                setBatteryLevel(0);

                layout.addView(batteryIcon);
            }
        }

        if (iconFlags.contains(CommandListener.StatusIcon.RemainingBlocks))
        {
            // The number of remaining blocks has no icon
        }

        // Only when robot is connected
        setStatusIconsVisible(RobotManager.getInstance().getRobots().size() != 0);
    }

    @Override
    public void onProgramRequest(String programName)
    {
        if (programName.equals("stopAll"))
        {
            fragmentResetA();
        }
    }

    /**
     * Updates the WiFi icon from a signal character. The rssi is the distance of chp from a fixed
     * character constant, and signalQuality turns it into a quality name. pendingFileName holds
     * the last quality name shown, so the image and the dBm text change only when the quality
     * changes. A null value means no reading yet, and the first reading makes the icon visible.
     */
    @Override
    protected void onCharChanged(char chp)
    {
        if (wifiIcon == null) return;

        int rssi = (chp - 'ÿ');
        String name = signalQuality(rssi);

        if ((null == pendingFileName) || !name.equals(pendingFileName))
        {
            if (null == pendingFileName) {
                // First reading, show the icon
                wifiIcon.setVisibility(View.VISIBLE);
            }
            ImageView wifi = (ImageView) wifiIcon.findViewById(R.id.imageView);
            // A user-supplied photo for the quality level takes the place of the built-in drawable
            // when its URI is set. Any name other than Good or Normal uses the poor image.
            if ("Good".equals(name))
            {
                if (goodPhotoUri == null)
                    wifi.setImageResource(R.drawable.wifi_good);
                else
                    wifi.setImageURI(goodPhotoUri);
            }
            else if ("Normal".equals(name))
            {
                if (normalPhotoUri == null)
                    wifi.setImageResource(R.drawable.wifi_normal);
                else
                    wifi.setImageURI(normalPhotoUri);
            }
            else
            {
                if (poorPhotoUri == null)
                    wifi.setImageResource(R.drawable.wifi_poor);
                else
                    wifi.setImageURI(poorPhotoUri);
            }
            TextView dbmText = wifiIcon.findViewById(R.id.textView);
            dbmText.setText(String.format("%d dBm", rssi));

            pendingFileName = name;
        }
    }

    /**
     * Passes each new video frame to the video fragment, if one is attached.
     */
    @Override
    protected void onBitmapChanged(Bitmap bmp)
    {
        VideoConsoleFragment fragment = (VideoConsoleFragment) getSupportFragmentManager().findFragmentById(R.id.videoView);
        if (null != fragment)
            fragment.setFrame(bmp);
    }

    @Override
    protected void onStateChanged(RobotController robot, RobotController.RadarState state)
    {
        showRadarState(state);
    }

    @Override
    protected void onTextChanged2(RobotController robot, String text)
    {
        onCallbackFunc(text);
    }

    @Override
    protected void onBytesChanged(RobotController robot, ArrayList<Byte> bytes)
    {
        showIrValue(bytes);
    }

    @Override
    public void onFind(String type, String identifier)
    {
        setBlocklyProgram(type, identifier);
    }

    @Override
    public void onUpdateStencil(String identifier)
    {
        applyStencil(identifier);
    }

    @Override
    public void onLogoutRequest()
    {
        logout();
    }

    /**
     * Once a robot starts, the menu icon shows the robot, the calibration button is tried, and the
     * status icons appear. For the three accepted robot names, the playing motion is read with a
     * one-element array as an out parameter. Only when nothing is playing and that flag is set
     * does onStatusReset add the video button.
     */
    @Override
    public void onRobotStarted(RobotController robot)
    {
        // Call base
        super.onRobotStarted(robot);

        setMenuButtonIcon((ImageButton)findViewById(R.id.menuButton), robot.getName(), robot.getLabel());

        // Add robot button to top toolbar
        addRobotButton();

        // Status now relevant
        setStatusIconsVisible(true);

        boolean validRobot = false;
        if (robot.getName().equals("JRobot") || robot.getName().equals("Explorer") || robot.getName().equals("Explorer2"))
            validRobot = true;

        if (validRobot)
        {
            boolean fullscreen[] = new boolean[1];
            RobotManager.RobotStatus playing = robot.getPlayingMotion(fullscreen);
            if ((playing == RobotManager.RobotStatus.None) && fullscreen[0]) {
                onStatusReset();

                // Explorer2 with ML data gets the ML command handler
                if (robot.getName().equals("Explorer2") && hasMlData)
                    robot.addListener(MlCommandHandler.getInstance());
            }
        }
    }

    @Override
    protected void onRobotStatusChanged(RobotController robot, int status)
    {
        // Update battery level
        setBatteryLevel(status);
    }

    /**
     * Opens the media browser for the hashed file, unless a browser dialog with the same tag is
     * already showing. The tag guard stops repeated hash callbacks from stacking dialogs.
     */
    @Override
    public void onFileHashed(String hashCode)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (null != fragmentManager.findFragmentByTag("dialog_sk_media_browser"))
            return;

        MediaBrowserFragment dialog = MediaBrowserFragment.getInstance();
        dialog.setTargetKey(hashCode);
        dialog.markReloadPending();
        dialog.show(fragmentManager, "dialog_sk_media_browser");
    }

    /**
     * Undoes what onRobotStarted set up. Clearing pendingFileName makes the next WiFi reading
     * re-show the icon after reconnecting.
     */
    @Override
    public void onRobotStopped(RobotController robot)
    {
        // Call base
        super.onRobotStopped(robot);

        setMenuButtonIcon((ImageButton)findViewById(R.id.menuButton));
        pendingFileName = null;

        // Status not relevant for now
        setStatusIconsVisible(false);

        // Remove button, if any
        removeVideoButton();
        removeRobotButton();

        // Hide video view now
        hideVideoView();
    }

    @Override
    protected void onRobotStoppedWithCode(RobotController robot, int status)
    {
        setWeightValue(status);
    }

    /**
     * After login the TDP view is sized once, from UNINIT to RESTORE. Then the size button, the
     * TDP toolbar button and the pinch and drag handling on the kit's GL view are set up. The
     * touch listener goes on the kit's view, not on tdpView, so gestures on the rendered scene
     * move and resize the panel.
     */
    @Override
    public void onLoginSucceeded()
    {
        // Show the TDP kit now
        if (ViewState.UNINIT == tdpViewState)
            restoreTdpViewSize();

        setupTdpSizeButton();

        // Show TDP button now
        addTdpButton();

        final FrameLayout tdpView = findViewById(R.id.tdpView);

        // Create a ScaleGestureDetector
        tdpScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // Get scale factor from detector
                float scaleFactor = detector.getScaleFactor();

                // The kit is told the same scaled size as the panel on every pinch step, so its
                // rendering follows the panel.
                resizeView(tdpView, (tdpWidth * scaleFactor), (tdpHeight * scaleFactor));

                // Update TDP kit size
                if (null != tdpController)
                    tdpController.setViewSize((int)(tdpWidth * scaleFactor), (int)(tdpHeight * scaleFactor));

                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                // Get current size
                ViewGroup.LayoutParams layoutParams = tdpView.getLayoutParams();
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)layoutParams;
                tdpWidth = params.width;
                tdpHeight = params.height;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
                final FrameLayout tdpView = findViewById(R.id.tdpView);
                float scaleFactor = detector.getScaleFactor();
                fitViewToScreen(tdpView, (tdpWidth * scaleFactor), (tdpHeight * scaleFactor));
            }
        });

        // Pinch and drag run only when the view is not maximized. Two-finger events are consumed
        // so the kit does not treat them as its own input. DOWN and unhandled events return false
        // so the kit still receives them.
        TDPKitManager.getInstance().getTDPKitView().getAegisGLView().setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only if not maximized
                if (ViewState.MAXIMIZED != tdpViewState)
                {
                    // Forward to scale detector to handle pinch zoom
                    tdpScaleDetector.onTouchEvent(event);

                    // Handle drag
                    int pointers = event.getPointerCount();
                    if (1 == pointers) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                tdpDragOffsetX = tdpView.getX() - event.getRawX();
                                tdpDragOffsetY = tdpView.getY() - event.getRawY();
                                tdpDragging = true;
                                break;

                            case MotionEvent.ACTION_MOVE:
                                if (tdpDragging) {
                                    float newX = event.getRawX() + tdpDragOffsetX;
                                    float newY = event.getRawY() + tdpDragOffsetY;
                                    moveViewWithinBounds(tdpView, newX, newY);
                                    // Only an active drag move is consumed. A move without a drag
                                    // passes through to the kit.
                                    return true;
                                }
                                break;
                        }
                    } else if (2 == pointers)
                        return true;
                    else
                        tdpDragging = false;
                }

                return false;
            }
        });
    }

    /**
     * Registers tdpController as a virtual robot driver before connecting to "Virtual". The
     * connection then goes to the kit, which may be null if the lesson has no model.
     */
    @Override
    public void onRobotConnected(String motions)
    {
        RobotManager.getInstance().addVirtualDriver(tdpController, this);

        RobotManager.getInstance().connectRobotAndStart("Virtual", motions, this);
    }

    @Override
    public void onLoginFailed()
    {
    }

    /**
     * Posts the error text to the debug console on the UI thread, skipping null or empty text,
     * after the base handler runs.
     */
    @Override
    public void onError3(String error)
    {
        // Call base
        super.onError3(error);

        // Specific handler for Blockly activity
        final String file = error;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (null != file)
                {
                    if (!file.isEmpty())
                        onCallbackFunc(file);
                }
            }
        });
    }

    /**
     * The base handler processes the code only while no default program is set and a robot is
     * active. Otherwise the text is read as a demo button key. For example, "btn100-pressed"
     * splits into ["btn100", "pressed"], so button ID 100 opens that button's demo page for the
     * default program.
     */
    @Override
    public void onCodeChanged(String javascript)
    {
        if ((null == defaultProgram) && RobotManager.getInstance().isActive())
            super.onCodeChanged(javascript);
        else
        {
            // The demo button key, such as btn100-pressed
            String[] tokens = javascript.split("-", -1);
            if (tokens[0].startsWith("btn") && tokens[1].equals("pressed"))
            {
                // The button ID, such as 100
                String buttonId = tokens[0].replaceAll("^btn", "");
                String url = WebServiceClient.getInstance().getDemoWebpageUrl(course.id, lesson.id, defaultProgram, buttonId);
                showWebPage(null, url);
            }
        }
    }

    /**
     * Appends text to the debug console fragment added in setupDebugView. The console is the
     * shared log for model-load, error and program text callbacks.
     */
    @Override
    public void onCallbackFunc(String code)
    {
        final DebugConsoleFragment fragment = (DebugConsoleFragment) getSupportFragmentManager().findFragmentById(R.id.debugView);
        fragment.appendLog(code);
    }

    @Override
    protected void onLessonInfoRequested()
    {
        showWebPage(lesson.infoTitle, lesson.infoUrl);
    }

    /**
     * Sends a "start" event with the selected ID to the TDP kit, if one exists. A failure to build
     * the JSON is printed and dropped.
     */
    @Override
    public void onDataSelected(String eventId)
    {
        try
        {
            if (null != tdpController) {
                JSONObject msg = new JSONObject();
                msg.put("type", "start");
                msg.put("eventId", eventId);
                tdpController.sendEvent(msg);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Always adds the info button and builds the TDP view. It then opens a default file if there
     * is one. A default program from the activity, with its public flag, wins over the lesson's
     * defaultFile, which opens as not public. With neither set, no file is opened.
     */
    @Override
    public void onImagesNotDetected()
    {
        // Call base
        super.onImagesNotDetected();

        // Info button shall always be present
        addInfoButton();

        // Setup the TDP view
        setupTdpView();

        // Open the default program, if any
        String course, lesson, path;
        boolean isPublic;
        if (null != defaultProgram)
        {
            course = this.course.id;
            lesson = this.lesson.id;
            path = defaultProgram;
            isPublic = defaultProgramPublic;
        }
        else if ((null != this.lesson.defaultFile) && (this.lesson.defaultFile.length() > 0))
        {
            course = this.course.id;
            lesson = this.lesson.id;
            path = this.lesson.defaultFile;
            isPublic = false;
        }
        else
            return;
        openFile(course, lesson, path, true, isPublic, null);
    }

    /**
     * Sends a "finish" event with the changed ID to the TDP kit, if one exists. A failure to build
     * the JSON is printed and dropped.
     */
    @Override
    public void onDataChanged(String eventId)
    {
        try
        {
            if (null != tdpController) {
                JSONObject msg = new JSONObject();
                msg.put("type", "finish");
                msg.put("eventId", eventId);
                tdpController.sendEvent(msg);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Request code 0 is the one onCalibration uses for the tuning screen. When that screen reports
     * changed motion data, the program is saved so the data is not lost. An unnamed program asks
     * first, and a named one is saved directly. Every path, including cancel and decline, ends in
     * refreshMotionData.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        // Call base
        super.onActivityResult(reqCode, resCode, data);

        if ((reqCode == 0) && (resCode == RESULT_OK)) {
            if (data.getBooleanExtra("resultMotionDataChanged", false))
            {
                // Saving is recommended after the motion data changed
                final BaseMenuActivity.SaveCallback saveCallback = new BaseMenuActivity.SaveCallback(true, new BaseMenuActivity.MenuCallback()
                {
                    @Override
                    public void onCancel()
                    {
                        refreshMotionData();
                    }

                    @Override
                    public void onResult(boolean readOnly, String fileName)
                    {
                        refreshMotionData();
                    }
                });

                if (null == getSavedFileName())
                {
                    showYesNoDialog(getResources().getString(R.string.changeOfMotionDataNotSave), getResources().getString(R.string.confirmToSaveNow), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Open a save dialog when user confirmed to save program
                                    showSaveDialog(course.id, lesson.id, saveCallback);
                                    break;

                                default:
                                    // Refresh the motion data for current program
                                    refreshMotionData();
                                    break;
                            }
                        }
                    });
                }
                else
                    onSaveHook(course.id, lesson.id, getSavedFileName(), saveCallback);
            }
        }
    }

    /**
     * setContentView has to come before every setup step, because each one looks up its views by
     * ID. The console fragment is set up here, before any callback can log to it. The TDP view
     * starts hidden until login or a view-change request shows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blockly);

        // The block registry and the canvas controller are singletons, so they are cleared to drop
        // state left by an earlier instance of this screen.
        BlockRegistry.getInstance().clear2();

        CanvasController2.getInstance().resetAll();

        // Render the WebView
        replaceFragment(R.id.blocklyFrame);

        // Setup the debug view to give user access to console
        setupDebugView();

        // Setup the video view to give user access to video display
        setupVideoView();

        // Setup the search view to give user access to search blocks
        setupSearchView();

        // Setup the canvas view to give user access to canvas
        setupCanvasView();

        // The TDP view is hidden at first
        setTdpViewVisible(false);

        // Ready to observe the Stencils
        observeStencils();
    }

    /**
     * Closes the kit controller, if one was created, and drops the reference so that later null
     * checks skip it.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Close the TDP kit
        if (null != tdpController)
        {
            tdpController.close();
            tdpController = null;
        }
    }

    public void onInfoBtnClick(View v)
    {
        onLessonInfoRequested();
    }

    /**
     * Builds the settings menu for this screen. The fixed set of items is extended with photo and
     * ML-data entries only when PhotoStore reports loaded or edited data. The kit controller,
     * which may be null, is passed as the robot bridge.
     */
    public void onMenuBtnClick(View v)
    {
        BaseMenuActivity.MenuOptions options = new BaseMenuActivity.MenuOptions();
        options.menuFlags = EnumSet.of(
                BaseMenuActivity.MenuFlag.LOGOUT, BaseMenuActivity.MenuFlag.COURSE, BaseMenuActivity.MenuFlag.LESSON, BaseMenuActivity.MenuFlag.REOPEN_LESSON,
                BaseMenuActivity.MenuFlag.LESSON_INFO, BaseMenuActivity.MenuFlag.ROBOT,
                BaseMenuActivity.MenuFlag.OPENFILE, BaseMenuActivity.MenuFlag.OPENFILE_OTHER, BaseMenuActivity.MenuFlag.OPEN_QRCODE,
                BaseMenuActivity.MenuFlag.SAVEFILE, BaseMenuActivity.MenuFlag.SAVE_QRCODE
        );

        // When the user has any "My Photos" or "ML Data"
        if (PhotoStore.getInstance().isLoaded())
            options.menuFlags.add(BaseMenuActivity.MenuFlag.MY_PHOTOS);

        if (PhotoStore.getInstance().isEdited())
            options.menuFlags.add(BaseMenuActivity.MenuFlag.ML_DATA);

        options.robotBridge = tdpController;
        options.userName = WebServiceClient.getInstance().getUserName();
        options.course = course;
        options.lesson = lesson;
        options.lessonSettings = lesson.settings;

        showSettingsPopup(v, options);
    }

    @Override
    public void onStopRequested()
    {
        // Show console button on toolbar now
        addConsoleButton();
    }

    @Override
    public void onFileRequested(String javascript)
    {
        super.onFileRequested(javascript);

        addRobotButton();
    }

    @Override
    public void onClearRequested()
    {
        addSearchButton();
    }

    /**
     * Starts decoding a scanned QR code on the web service. The result arrives in onSuccess or
     * onError4, and both dismiss the progress indicator shown here.
     */
    @Override
    public void onCodeScanned(String content)
    {
        showProgress();
        WebServiceClient.getInstance().decodeQRCode(this, content);
    }

    @Override
    public void onReadyRequested()
    {
        // Show canvas button now
        addCanvasButton();
    }

    @Override
    protected void onStatusReset()
    {
        addVideoButton();
    }

    /**
     * Closes the menu and the keyboard, then asks for camera permission with this activity as the
     * callback. The QR reader is opened through showQrReader.
     */
    @Override
    protected void onOpenQrCode()
    {
        // Close the settings menu panel
        dismissPopup();

        hideKeyboard(this);

        requestCameraPermission(this);
    }

    /**
     * Saves the program with an empty course and lesson, a file name built as
     * "sessionId,courseId,lessonId", and the error dialog enabled. On a server save it shows a QR
     * code for the saved file name.
     */
    @Override
    protected void onSaveQrCode()
    {
        // Save the program, then show its QR code
        saveProgram("", "", String.format("%s,%s,%s", FileManager.getInstance().getSessionId(), course.id, lesson.id), true,
                new BaseMenuActivity.SaveCallback(false, new BaseMenuActivity.MenuCallback()
                {
                    @Override
                    public void onCancel()
                    {
                    }

                    @Override
                    public void onResult(boolean toServer, String fileName)
                    {
                        // The first argument is the toServer flag that onUploadSuccess passes to the
                        // listener. So the QR dialog appears only when the program was saved on the
                        // server, not after the device-save fallback.
                        if (toServer)
                        {
                            // Show QR code for the lesson
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            // The tag guard stops a second QR dialog from opening while one is
                            // already showing.
                            if (null != fragmentManager.findFragmentByTag("dialog_qrcode"))
                                return;

                            QrCodeDialog dialog = QrCodeDialog.newInstance("https://share.example/programs/" + fileName);
                            dialog.show(fragmentManager, "dialog_qrcode");
                        }
                    }
                }));
    }

    /**
     * Opens the QR reader dialog unless one with the same tag is already showing. The dialog
     * reports back through onCodeScanned.
     */
    @Override
    public void showQrReader()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (null != fragmentManager.findFragmentByTag("dialog_qrcode_reader"))
            return;

        QrCodeReaderDialog dialog = QrCodeReaderDialog.newInstance();
        dialog.show(fragmentManager, "dialog_qrcode_reader");
    }

    /**
     * Opens the robot tuning screen with the current program's name and JSON. Request code 0 is
     * what onActivityResult checks for.
     */
    @Override
    protected void onCalibration()
    {
        // Fire intent
        Intent intent = new Intent(BlocklyActivity.this, JRobotTuningActivity.class);

        // Pass parameters for Tuning UI
        intent.putExtra("robotDrawingFile", currentProgramName);
        intent.putExtra("robotDrawingConfig", currentProgramJson);

        startActivityForResult(intent, 0);
    }

    /**
     * Forwards the next-step request to fragmentResetD.
     */
    @Override
    public void onNext()
    {
        fragmentResetD();
    }

    /**
     * Forwards the previous-step request to fragmentResetE.
     */
    @Override
    public void onPrevious()
    {
        fragmentResetE();
    }
}
