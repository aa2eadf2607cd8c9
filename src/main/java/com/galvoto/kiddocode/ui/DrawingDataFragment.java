/*
 * Shows a robot drawing with a text label beside each joint, and reports the label value of a
 * joint when that joint is tapped. onCreate parses the JSON description and decodes the bitmap
 * into DrawingInfo. onCreateView builds the image, a touch overlay and one label per joint. A
 * one-shot global layout callback then computes the bitmap-to-view ViewTransform and moves each
 * label next to its joint. After that, handleTouch uses the same transform for hit testing, and
 * setValueText and setValueListener let the host push values in and receive taps.
 */
package com.galvoto.kiddocode.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.storage.FileManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A fragment representing drawings with touch locations of joints and their current status, used for jRobot
public class DrawingDataFragment extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PATH = "path";
    private static final String ARG_JSON_STR = "jsonFile";
    private static final String ARG_FLOAT_VALUE = "jointValueInFloat";

    private String imagePath, jsonFilePath;
    private boolean floatValues;
    /**
     * Held weakly so the fragment does not keep the listener alive; once it is collected, get()
     * returns null and tap notifications are dropped.
     */
    private WeakReference<JointValueListener> valueListener;
    /**
     * Stays null when there are no arguments, the JSON fails to parse or the bitmap cannot be
     * decoded; the methods below check for null before using it.
     */
    private DrawingInfo drawing;
    /**
     * Assigned only inside the global layout callback, because the image view has a real size only
     * after layout.
     */
    private ViewTransform transform;
    private TouchOverlayView overlay;

    enum LabelSide {LEFT, RIGHT, TOP, BOTTOM}

    public DrawingDataFragment() {
    }

    // Use this when creating a new instance of this fragment using the provided parameters.
    public static DrawingDataFragment newInstance(String path, String jsonFilePath, boolean floatValue) {
        DrawingDataFragment fragment = new DrawingDataFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_JSON_STR, jsonFilePath);
        args.putBoolean(ARG_FLOAT_VALUE, floatValue);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Finds the first joint whose scaled square contains the touch, highlights that square and
     * sends the value currently shown on the joint's label to the listener; the label itself is
     * not changed. When squares overlap, the HashMap iteration order decides which joint wins.
     */
    private void handleTouch(int x, int y) {
        if (drawing == null) {
            // Nothing has been initialized yet
            return;
        }

        for (Map.Entry<Integer, JointInfo> pair : drawing.joints.entrySet()) {
            // Maps the stored joint position and size into view pixels: with scale 0.75 and offset
            // (0,75), a joint at (100,40) of size 40x40 becomes a 30x30 box at (75,105).
            HitRect hitBox = new HitRect(new Point2(pair.getValue().position, transform.scale, transform.offset),
                    new Size(drawing.jointSize, transform.scale));
            if (hitBox.contains(new Point2(x, y))) {
                overlay.setTouchRect(hitBox);
                TextView textView = (TextView) getView().findViewWithTag(pair.getKey());
                if (textView != null) {
                    // The label text is "0", "0.0" or text written by setValueText, and all of
                    // these parse as floats.
                    float newRotation = Float.valueOf(textView.getText().toString());
                    if (valueListener != null && valueListener.get() != null) {
                        valueListener.get().onValueChanged(pair.getKey(), newRotation);
                    }
                }
                break;
            }
        }
    }

    /**
     * Hides the highlight circle; overlay exists only once onCreateView has run.
     */
    void clearTouchRect() {
        overlay.setTouchRect(null);
    }

    /**
     * Shows newValue on the label tagged with id. Float mode uses one decimal with Locale.US, so
     * the separator is always '.' for Float.valueOf in handleTouch. Integer mode truncates, so 7.9
     * shows as "7".
     */
    void setValueText(int id, float newValue) {
        if (!isAdded()) {
            // It has not been created yet, nothing would happen
            return;
        }

        TextView view = (TextView) getView().findViewWithTag(id);
        // The comparison uses the full float string, so 12.0 in float mode matches "12.0" and is
        // skipped, while 12.34 compares "12.34" with "12.3" and the text is set again.
        if (view != null && !view.getText().toString().equals(String.valueOf(newValue))) {
            view.setText(floatValues ? String.format(Locale.US, "%.1f", newValue) : String.valueOf((int) newValue));
        }
    }

    /**
     * Passing null detaches the listener; any other value replaces the previous one.
     */
    void setValueListener(JointValueListener listener) {
        if (listener == null) {
            valueListener = null;
        } else {
            valueListener = new WeakReference<>(listener);
        }
    }

    /**
     * Returns a fresh list that is empty when no drawing was loaded; the order follows the HashMap
     * and is unspecified.
     */
    List<Integer> getJointIds() {
        List<Integer> result = new ArrayList<>();
        if (drawing != null) {
            result.addAll(drawing.joints.keySet());
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default and drawing stays null, so the view
        // shows no image and no labels.
        if (getArguments() != null) {
            imagePath = getArguments().getString(ARG_PATH);
            jsonFilePath = getArguments().getString(ARG_JSON_STR);
            floatValues = getArguments().getBoolean(ARG_FLOAT_VALUE);

            try {
                // The second value is parsed as JSON text by DrawingInfo, not opened as a file.
                DrawingInfo info = new DrawingInfo(imagePath, jsonFilePath);
                // BitmapFactory.decodeFile returns null when the image cannot be read, and such a
                // drawing is discarded.
                drawing = info.image != null ? info : null;
            } catch (Exception ex) {
                // Any parse error, including a missing key, leaves drawing null.
                Log.e(toString(), "Error when decoding json to get drawing info", ex);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_jrboot_drawing, container, false);

        final ImageView imageView = rootView.findViewById(R.id.jrobotImage);
        // A null bitmap leaves the image view empty.
        imageView.setImageBitmap(drawing != null ? drawing.image : null);

        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        // Wait for the drawing to be layed out, and then set the labels to the correct positions relative to joints
        if (drawing != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the placement runs only once; later layout passes would
                    // otherwise recompute the transform and margins each time.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    transform = new ViewTransform(new Size(drawing.image.getWidth(), drawing.image.getHeight()),
                            new Size(imageView.getWidth(), imageView.getHeight()));

                    Size transformedJointSize = transform.transformSize(drawing.jointSize);

                    for (Map.Entry<Integer, JointInfo> jointInfoEntry : drawing.joints.entrySet()) {
                        // Labels carry their joint id as an Integer tag, and findViewWithTag
                        // matches it by equals.
                        TextView view = rootView.findViewWithTag(jointInfoEntry.getKey());
                        if (view == null) {
                            continue;
                        }

                        Point2 position = transform.transformPoint(jointInfoEntry.getValue().position);
                        LabelSide side = jointInfoEntry.getValue().labelSide;

                        // These sizes are valid here because the labels were added before this
                        // layout pass measured them.
                        int tvWidth = view.getWidth();
                        int tvHeight = view.getHeight();
                        int x = 0, y = 0;

                        // TOP and BOTTOM centre the label horizontally on the joint square; for
                        // example, a 60 px label over a 30 px joint starts 15 px left of it. LEFT
                        // and RIGHT centre it vertically. Each side leaves a 2 px gap.
                        switch (side) {
                            case TOP:
                                x = position.coordX - (tvWidth - transformedJointSize.width) / 2;
                                y = position.coordY - tvHeight - 2;
                                break;
                            case BOTTOM:
                                x = position.coordX - (tvWidth - transformedJointSize.width) / 2;
                                y = position.coordY + transformedJointSize.height + 2;
                                break;
                            case RIGHT:
                                x = position.coordX + transformedJointSize.width + 2;
                                y = position.coordY + (transformedJointSize.height - tvHeight) / 2;
                                break;
                            case LEFT:
                                x = position.coordX - tvWidth - 2;
                                y = position.coordY + (transformedJointSize.height - tvHeight) / 2;
                                break;
                        }

                        // The cast holds because each label was added with
                        // RelativeLayout.LayoutParams; its top-left margins set where the label
                        // sits.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        lp.setMargins(x, y, 0, 0);
                    }
                    RelativeLayout relativeLayout = rootView.findViewById(R.id.relativeLayout);
                    // The margins were changed outside a layout pass, so a new layout is requested
                    // to apply them.
                    relativeLayout.requestLayout();
                }
            });
        }

        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

            }
        });

        RelativeLayout relativeLayout = rootView.findViewById(R.id.relativeLayout);
        // The overlay is added before the labels, so the labels are drawn above it.
        overlay = new TouchOverlayView(getContext());
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.addView(overlay);
        // Returning true claims the whole gesture for the overlay, but only ACTION_DOWN triggers
        // hit testing.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        handleTouch((int) event.getX(), (int) event.getY());
                        break;
                }
                return true;
            }
        });

        // Without a drawing there are no joints to label, so the bare layout is returned.
        if (drawing == null) {
            return rootView;
        }
        for (Map.Entry<Integer, JointInfo> jointInfoEntry : drawing.joints.entrySet()) {
            TextView view = new TextView(getActivity());
            view.setTag(jointInfoEntry.getKey());
            view.setBackgroundColor(getResources().getColor(R.color.colorJointLabelBackground));
            // Every label gets a fixed width equal to the measured width of "00000", so its size
            // does not change with the value shown.
            view.setWidth((int) view.getPaint().measureText("00000"));
            view.setGravity(Gravity.CENTER);
            view.setText(floatValues ? "0.0" : "0");

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayout.addView(view, lp);
        }


        return rootView;
    }


    /**
     * Receives the joint id and the label value when a joint is tapped.
     */
    public interface JointValueListener {
        void onValueChanged(int id, float newValue);
    }

    /**
     * A transparent view covering the layout that catches touches and draws a circle over the last
     * hit joint.
     */
    public class TouchOverlayView extends View {
        private HitRect touchRect;
        private Paint paint = new Paint();

        public TouchOverlayView(Context context) {
            super(context);
            paint.setColor(-R.anim.abc_fade_in);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (touchRect != null) {
                // The circle fits the square's width and is centred in it; the height is not used.
                int radius = touchRect.size.width / 2;
                canvas.drawCircle(touchRect.origin.coordX + radius, touchRect.origin.coordY + radius, radius,                        paint);
            }
        }

        /**
         * invalidate schedules onDraw so the circle appears or disappears.
         */
        public void setTouchRect(HitRect r) {
            touchRect = r;
            invalidate();
        }
    }

    /**
     * An integer point that the JSON, transform and hit test code share.
     */
    class Point2 {
        final int coordX, coordY;

        Point2(int x, int y) {
            coordX = x;
            coordY = y;
        }

        Point2(Point2 another) {
            coordX = another.coordX;
            coordY = another.coordY;
        }

        /**
         * Scales first, truncates to int, then adds the offset: (100,40) with 0.75 and (0,75)
         * gives (75,105).
         */
        Point2(Point2 another, float scale, Point2 offset) {
            coordX = (int) (another.coordX * scale) + offset.coordX;
            coordY = (int) (another.coordY * scale) + offset.coordY;
        }

        Point2(JSONObject jsonObject) throws JSONException {
            coordX = jsonObject.getInt("x");
            coordY = jsonObject.getInt("y");
        }
    }

    /**
     * Integer width and height, read from JSON keys "w" and "h" or derived by scaling.
     */
    class Size {
        final int width, height;

        Size(int w, int h) {
            width = w;
            height = h;
        }

        Size(Size another) {
            width = another.width;
            height = another.height;
        }

        /**
         * Truncates after scaling, so 41 at 0.75 becomes 30.
         */
        Size(Size another, float scale) {
            width = (int) (another.width * scale);
            height = (int) (another.height * scale);
        }

        Size(JSONObject jsonObject) throws JSONException {
            width = jsonObject.getInt("w");
            height = jsonObject.getInt("h");
        }
    }

    /**
     * Fits the bitmap inside the view while keeping its aspect ratio, centring it along the axis
     * that has spare room.
     */
    class ViewTransform {
        final float scale;
        final Point2 offset;

        ViewTransform(Size original, Size view) {
            Point2 centerOffset;
            float scale;
            // If the bitmap is relatively wider than the view, width limits the scale. For
            // example, 400x200 in 300x300 gives scale 0.75, a height of 150 and a vertical offset
            // of 75.
            if ((float) original.width / original.height > (float) view.width / view.height) {
                // Integer arithmetic: the product is computed before the division, so only the
                // final result is truncated.
                int newHeight = original.height * view.width / original.width;
                scale = (float) view.width / original.width;
                centerOffset = new Point2(0, (view.height - newHeight) / 2);
            } else {
                int newWidth = original.width * view.height / original.height;
                scale = (float) view.height / original.height;
                centerOffset = new Point2((view.width - newWidth) / 2, 0);
            }
            this.scale = scale;
            offset = centerOffset;
        }

        Point2 transformPoint(Point2 p) {
            return new Point2(p, scale, offset);
        }

        Size transformSize(Size s) {
            return new Size(s, scale);
        }
    }

    /**
     * A rectangle in view pixels that copies its origin and size, so the caller's objects stay
     * separate from it.
     */
    class HitRect {
        Point2 origin;
        Size size;

        HitRect(Point2 topleft, Size size) {
            origin = new Point2(topleft);
            this.size = new Size(size);
        }

        /**
         * The left and top edges are inside and the right and bottom edges are not: a 30-wide box
         * at 75 contains x from 75 to 104.
         */
        boolean contains(Point2 p) {
            return p.coordX >= origin.coordX && p.coordX < origin.coordX + size.width
                    && p.coordY >= origin.coordY && p.coordY < origin.coordY + size.height;
        }
    }

    /**
     * One joint's position in bitmap pixels and the side of the joint where its label goes.
     */
    class JointInfo {
        Point2 position;
        LabelSide labelSide;

        JointInfo(JSONObject jsonObject) throws JSONException {
            position = new Point2(jsonObject.getJSONObject("jointPos"));
            // Unknown label offsets keep the top side
            labelSide = LabelSide.TOP;
            // getString throws when "labelOffset" is missing, which makes the whole drawing fail
            // to load.
            String labelOffsetStr = jsonObject.getString("labelOffset");
            if (labelOffsetStr.equals("left")) {
                labelSide = LabelSide.LEFT;
            } else if (labelOffsetStr.equals("right")) {
                labelSide = LabelSide.RIGHT;
            } else if (labelOffsetStr.equals("top")) {
                labelSide = LabelSide.TOP;
            } else if (labelOffsetStr.equals("bottom")) {
                labelSide = LabelSide.BOTTOM;
            }
        }
    }

    /**
     * Parsed drawing description: the object has "drawingFile", "jointSize" and "joints" keys, and
     * each joint entry has an "id" and an "info" object.
     */
    class DrawingInfo {
        Bitmap image;
        Size jointSize;
        Map<Integer, JointInfo> joints;

        DrawingInfo(String path, String jsonFile) throws JSONException {
            JSONObject jsonObject = new JSONObject(jsonFile);
            String imageFile = jsonObject.getString("drawingFile");
            // The bitmap file is resolved relative to the directory passed to newInstance.
            image = BitmapFactory.decodeFile(FileManager.getInstance().joinPath(path, imageFile));
            jointSize = new Size(jsonObject.getJSONObject("jointSize"));

            JSONArray jointList = jsonObject.getJSONArray("joints");
            joints = new HashMap<>();
            // A repeated id overwrites the earlier joint, so only the last entry with that id is
            // kept.
            for (int i = 0; i < jointList.length(); ++i) {
                JSONObject jointJson = jointList.getJSONObject(i);
                JointInfo joint = new JointInfo(jointJson.getJSONObject("info"));
                joints.put(jointJson.getInt("id"), joint);
            }
        }
    }
}
