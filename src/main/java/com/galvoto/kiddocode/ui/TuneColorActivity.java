/*
 * Lets the user adjust six HSV bounds for one named tracking color with three range seekbars while
 * live frames from a tracking-capable robot are shown, then returns the bounds to the caller. The
 * starting bounds and the color name come from the launching intent's extras. Each finished
 * seekbar drag updates the stored bound, recolors the seekbar ends and sends the full range to the
 * robot's tracker controls. Robot frames arrive through the bitmap callback and are drawn on the
 * UI thread. Done packs the six bounds into a comma-separated result, and unbinding stops the
 * tracker both there and on destroy.
 */
package com.galvoto.kiddocode.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.tracking.BitmapCallback;
import com.galvoto.kiddocode.tracking.TrackerControls;

/**
 * TuneColorActivity class
 * Calibrate color range for color tracking
 */

public class TuneColorActivity extends BaseActivity implements BitmapCallback {
    /**
     * Name of the color being tuned. It is shown in the heading, sent as the tracker target on
     * resume and returned as colorName.
     */
    private String title;
    /**
     * Hue in degrees for the fixed bar color of all three seekbars; unlike the stored hue bounds
     * it is not doubled.
     */
    private float sweepHue = 216.0f;

    //min and max values for HSV
    //0 <= H <= 180, 0 <= S <= 255, 0 <= V <= 255

    private int hMin = 0, hMax = 0, sMin = 0, sMax = 0, vMin = 0, vMax = 0;

    private Button byPassButton, tuneColorButton;

    private ImageView frameView;

    private ImageView hueImage, saturateImage, valueImage;

    private CrystalRangeSeekbar hueSeekbar, saturateSeekbar, valueSeekbar;

    /**
     * Set only when the bound robot implements TrackerControls; while null, every tracker call is
     * skipped.
     */
    private TrackerControls controller;

    protected View rootView;

    private void applyMinColors() {
        int color;
        float[] hsvMin;

        // Stored hue is in half-degrees and saturation and value are in 0..255, while HSVToColor
        // wants degrees and 0..1 fractions. For example, hMin 60, sMin 255 and vMin 128 become 120
        // degrees, 1.0 and about 0.5.
        hsvMin = new float[]{
                hMin * 2, sMin / 255.f, vMin / 255.f};

        color = Color.HSVToColor(hsvMin);
        hueSeekbar.b(color);
        hueSeekbar.c(color);
        saturateSeekbar.b(color);
        saturateSeekbar.c(color);
        valueSeekbar.b(color);
        valueSeekbar.c(color);
        // Invalidated so the new end colors are redrawn right away.
        refreshSeekbars();
    }

    private void applyMaxColors() {
        int color;
        float[] hsvMax;
        // Same conversion as for the min colors, applied to the upper bounds.
        hsvMax = new float[]{
                hMax * 2, sMax / 255.f, vMax / 255.f};

        color = Color.HSVToColor(hsvMax);
        hueSeekbar.d(color);
        hueSeekbar.e(color);
        saturateSeekbar.d(color);
        saturateSeekbar.e(color);
        valueSeekbar.d(color);
        valueSeekbar.e(color);
        refreshSeekbars();
    }

    private void refreshSeekbars() {
        hueSeekbar.invalidate();
        saturateSeekbar.invalidate();
        valueSeekbar.invalidate();
    }

    private void bindRobot() {
        // Without the video frame view nothing is bound and controller stays null.
        frameView = rootView.findViewById(R.id.tc_videoframe);

        if (frameView != null) {
            //check if Robot is tunable
            final RobotController robot = RobotManager.getInstance().getFirstRobot(0);
            // Only a first robot whose name is one of the three listed is used as a frame source.
            // It is registered as a listener even when it lacks tracker controls.
            if (robot != null && (robot.getName().equals("JRobot")
                    || robot.getName().equals("Explorer")
                    || robot.getName().equals("Explorer2"))) {
                robot.addListener(this);
                if (robot instanceof TrackerControls) {
                    this.controller = (TrackerControls) robot;
                }
            }

        }
    }

    private void pushColorRange() {
        // Sends all six bounds, not just the one that changed.
        if (controller != null) {
            controller.setCalibration(hMin, hMax, sMin, sMax, vMin, vMax);
        }
    }

    private void buildHueGradient() {
        float[] hsvMax = new float[]{
                1.0f, 1.0f, 1.0f};

        int[] colors = new int[73]; // 72H gradients + 1 boundary (360 for 5)

        int color;
        int i = 0;

        // Steps of 5 from 0 through 360 inclusive give exactly 73 hues, matching the array size. A
        // different step or end would overrun the array or leave trailing entries at 0.
        for (int hue = 0; hue <= 360; hue += 5) {
            hsvMax[0] = hue;
            color = Color.HSVToColor(hsvMax);
            colors[i++] = color;
        }
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        hueImage = rootView.findViewById(R.id.imgHue);
        hueImage.setBackground(g);
    }

    private void buildSaturateGradient() {
        int[] colors = new int[2]; // 2 color for gradient

        int i = 0;
        // n runs 1 then 0, so the saturation strip goes from white on the left to black on the
        // right.
        for (int n = 1; n >= 0; --n) {
            colors[i++] = Color.argb(255, n * 255, n * 255, n * 255);
        }
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        saturateImage = rootView.findViewById(R.id.imgSaturate);
        saturateImage.setBackground(g);
    }

    private void buildValueGradient() {
        int[] colors = new int[2]; // 2 color for gradient

        int i = 0;
        // n runs 0 then 1, so the value strip goes from black to white, the reverse of the
        // saturation strip.
        for (int n = 0; n < 2; n++) {
            colors[i++] = Color.argb(255, n * 255, n * 255, n * 255);
        }
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        valueImage = rootView.findViewById(R.id.imgValue);
        valueImage.setBackground(g);
    }

    private void setupHueSeekbar() {
        hueSeekbar = rootView.findViewById(R.id.rangeHue);
        hueSeekbar.setClapped(false);
        hueSeekbar.a(0.0f).b(179.0f);
        hueSeekbar.c((float) hMin).d((float) hMax).b();
        int color = Color.HSVToColor(new float[]{
                sweepHue, 1f, 1f}); // fixed color
        hueSeekbar.a(color); // bar color

        final TextView tvMin = rootView.findViewById(R.id.textMin1);
        final TextView tvMax = rootView.findViewById(R.id.textMax1);

        // Runs during dragging and only updates the two labels; the stored bounds change in the
        // final-value listener.
        hueSeekbar.setOnRangeSeekbarChangeListener(new com.crystal.crystalrangeseekbar.a.a() {
            @Override
            public void a(Number minValue, Number maxValue) {
                tvMin.setText(String.valueOf(minValue));
                tvMax.setText(String.valueOf(maxValue));
            }
        });

        hueSeekbar.setOnRangeSeekbarFinalValueListener(new com.crystal.crystalrangeseekbar.a.b() {
            @Override
            public void a(Number minValue, Number maxValue) {
                // Compares with the stored bounds to tell which thumb moved. The min is tested
                // first, and the max is taken only when the min is unchanged. Either way the full
                // range is pushed.
                int min = minValue.intValue();
                int max = maxValue.intValue();
                if (min != hMin) {
                    hMin = min;
                    applyMinColors();
                } else if (max != hMax) {
                    hMax = max;
                    applyMaxColors();
                }
                pushColorRange();
            }
        });
    }

    private void setupSaturateSeekbar() {
        saturateSeekbar = rootView.findViewById(R.id.rangeSaturate);
        saturateSeekbar.a(0.0f).b(255.0f);
        saturateSeekbar.c((float) sMin).d((float) sMax).b();
        int color = Color.HSVToColor(new float[]{
                sweepHue, 1f, 1f}); // fixed color
        saturateSeekbar.a(color); // bar color

        final TextView tvMin = rootView.findViewById(R.id.textMin2);
        final TextView tvMax = rootView.findViewById(R.id.textMax2);

        saturateSeekbar.setOnRangeSeekbarChangeListener(new com.crystal.crystalrangeseekbar.a.a() {
            @Override
            public void a(Number minValue, Number maxValue) {
                tvMin.setText(String.valueOf(minValue));
                tvMax.setText(String.valueOf(maxValue));
            }
        });

        saturateSeekbar.setOnRangeSeekbarFinalValueListener(new com.crystal.crystalrangeseekbar.a.b() {
            @Override
            public void a(Number minValue, Number maxValue) {
                // Same min-first update as the hue seekbar, applied to the saturation bounds.
                int min = minValue.intValue();
                int max = maxValue.intValue();
                if (min != sMin) {
                    sMin = min;
                    applyMinColors();
                } else if (max != sMax) {
                    sMax = max;
                    applyMaxColors();
                }
                pushColorRange();
            }
        });
    }

    private void setupValueSeekbar() {
        valueSeekbar = rootView.findViewById(R.id.rangeValue);
        valueSeekbar.a(0.0f).b(255.0f);
        valueSeekbar.c((float) vMin).d((float) vMax).b();
        int color = Color.HSVToColor(new float[]{
                sweepHue, 1f, 1f}); // fixed color
        valueSeekbar.a(color); // bar color

        final TextView tvMin = rootView.findViewById(R.id.textMin3);
        final TextView tvMax = rootView.findViewById(R.id.textMax3);

        valueSeekbar.setOnRangeSeekbarChangeListener(new com.crystal.crystalrangeseekbar.a.a() {
            @Override
            public void a(Number minValue, Number maxValue) {
                tvMin.setText(String.valueOf(minValue));
                tvMax.setText(String.valueOf(maxValue));

            }
        });

        valueSeekbar.setOnRangeSeekbarFinalValueListener(new com.crystal.crystalrangeseekbar.a.b() {
            @Override
            public void a(Number minValue, Number maxValue) {
                // Same min-first update as the hue seekbar, applied to the value bounds.
                int min = minValue.intValue();
                int max = maxValue.intValue();
                if (min != vMin) {
                    vMin = min;
                    applyMinColors();
                } else if (max != vMax) {
                    vMax = max;
                    applyMaxColors();
                }
                pushColorRange();
            }
        });
    }

    private void setupButtons() {
        byPassButton = rootView.findViewById(R.id.btnByPass);
        tuneColorButton = rootView.findViewById(R.id.btnTuneColor);

        // Starts in bypass state: the active mode's button is white and the other uses the label
        // background.
        byPassButton.setBackgroundResource(R.color.colorWhite);
        tuneColorButton.setBackgroundResource(R.color.colorJointLabelBackground);
    }

    protected void unbindRobot() {
        // Nulling controller makes a second call, from onDestroy after onDoneBtnClick, do nothing.
        // The listener is removed from whichever first robot passes the same name check used when
        // binding.
        if (controller != null) {
            controller.stop();
            controller = null;
            // Remove Robot listener
            final RobotController robot = RobotManager.getInstance().getFirstRobot(0);
            if (robot != null && (robot.getName().equals("JRobot")
                    || robot.getName().equals("Explorer")
                    || robot.getName().equals("Explorer2"))) {
                robot.removeListener(this);
            }
        }
    }

    @Override
    public void onBitmap(final Bitmap bitmap) {
        // Views must be changed on the UI thread; runOnUiThread posts the frame there, or runs it
        // at once if already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                frameView.setImageBitmap(bitmap);
            }
        });
    }

    /*
    Actions for buttons clicked
     */

    public void onByPassBtnClicked(View view) {
        // Hides the tracker feature, then swaps button backgrounds so the white one marks bypass.
        if (controller != null) {
            controller.setFeatureVisible(false);
        }
        byPassButton.setBackgroundResource(R.color.colorWhite);
        tuneColorButton.setBackgroundResource(R.color.colorJointLabelBackground);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tune_color);
        rootView = findViewById(R.id.tune_color_activity);
        Bundle extras = getIntent().getExtras();
        title = extras.getString("title");
        //Set tune color title
        String tuneColorTitle = String.format(getResources().getString(R.string.tuneColorTitle), title);
        ((TextView) rootView.findViewById(R.id.tuneColorText)).setText(tuneColorTitle);
        //Get default color ranges
        hMin = extras.getInt("hMin");
        // Bounds missing from the extras read as 0.
        hMax = extras.getInt("hMax");
        sMin = extras.getInt("sMin");
        sMax = extras.getInt("sMax");
        vMin = extras.getInt("vMin");
        vMax = extras.getInt("vMax");

        // Bound before the seekbars exist. The seekbars must be set up before applyMinColors and
        // applyMaxColors, which recolor all three.
        bindRobot();
        buildHueGradient();
        buildSaturateGradient();
        buildValueGradient();

        setupHueSeekbar();
        setupSaturateSeekbar();
        setupValueSeekbar();
        setupButtons();

        applyMinColors();
        applyMaxColors();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindRobot();
    }

    public void onDoneBtnClick(View view) {
        unbindRobot();

        // The order is hMin,hMax,sMin,sMax,vMin,vMax, for example "10,30,100,255,50,255".
        String colors = String.format("%d,%d,%d,%d,%d,%d", hMin, hMax, sMin, sMax, vMin, vMax);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("colorName", title);
        resultIntent.putExtra("colors", colors);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The target is set again on every resume, so the tracker follows this color after
        // returning to the activity.
        if (controller != null) {
            controller.setTarget(title);
        }
    }

    public void onTuneColorBtnClicked(View view) {
        // Shows the tracker feature and marks the tune button white, the mirror of bypass.
        if (controller != null) {
            controller.setFeatureVisible(true);
        }
        byPassButton.setBackgroundResource(R.color.colorJointLabelBackground);
        tuneColorButton.setBackgroundResource(R.color.colorWhite);
    }
}
