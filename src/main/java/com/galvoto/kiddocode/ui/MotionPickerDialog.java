/*
 * Shows a two-tab picker for loading a motion: one tab lists the user's motions from RobotManager,
 * and the other lists sample motion files found by FileManager. onCreate indexes the sample files
 * by name, and onCreateView builds one pager page per tab declared in the layout. Each page is a
 * TextListFragment that calls back into onSelect, which turns the chosen entry into a
 * MotionSequence, hands it to the listener set through setListener, and dismisses. onStart sizes
 * the window to a square nine tenths of the screen height.
 */
package com.galvoto.kiddocode.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.robot.pose.MotionSequence;
import com.galvoto.kiddocode.storage.FileManager;
import com.galvoto.kiddocode.util.DebugSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog to load a saved motion
 */
public class MotionPickerDialog extends BaseDialogFragment implements TextListFragment.TextListCallback {
    interface MotionSelectionListener {
        void onMotionChosen(String motionName, MotionSequence motion);
    }

    public static MotionPickerDialog newInstance() {
        return new MotionPickerDialog();
    }

    /**
     * Held weakly so the dialog does not keep its caller alive; if the caller is gone by selection
     * time, the choice is dropped and the dialog just closes.
     */
    private WeakReference<MotionSelectionListener> listener;
    /**
     * Maps a sample motion's display name to its file name; filled in onCreate and read both to
     * list the sample names and to find the file to load.
     */
    private Map<String, String> sampleMotionFiles;

    public MotionPickerDialog() {
        sampleMotionFiles = new HashMap<>();
    }

    void setListener(MotionSelectionListener listener) {
        if (listener == null) {
            this.listener = null;
        } else {
            this.listener = new WeakReference<MotionSelectionListener>(listener);
        }
    }

    @Override
    public void onSelect(String listId, String text) {
        try {
            MotionSelectionListener target = listener == null ? null : listener.get();
            if (target != null) {
                String motionName = "";
                MotionSequence motion = null;
                // listId names the tab the text came from, matching the tags given in getItem; an
                // unknown listId passes a null motion to the listener.
                if (listId.equals("tagUserMotion")) {
                    motionName = text;  // text is actually the name of the selected motion
                    motion = RobotManager.getInstance().getMotion(text);
                } else if (listId.equals("tagSampleMotion")) {
                    // For a sample, the shown name is looked up to get its file, which is read and
                    // parsed; motionName is not set from text in this branch, so only the motion
                    // carries the choice.
                    String motionFile = sampleMotionFiles.get(text); // text is actually the name of the selected sample motion

                    String motionString = FileManager.getInstance().readScratchFile(motionFile);
                    motion = new MotionSequence(motionString);
                }
                target.onMotionChosen(motionName, motion);
            }
            dismiss();
        } catch (Exception e) {
            // Reached when loading, parsing or the listener throws; dismiss is skipped, so the
            // picker stays open behind the error message.
            showMessageDialog(getResources().getString(R.string.error),
                    e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void onDelete(String listId, String text) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        for (String file : FileManager.getInstance().listJmotionFiles()) {
            // Drops everything from the last dot, so "dance.v2.x" is keyed as "dance.v2". Two
            // files that differ only after that dot share a key, and the one listed later replaces
            // the earlier.
            String name = file.substring(0, file.lastIndexOf("."));
            sampleMotionFiles.put(name, file);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_open_motion, container, false);

        Button cancelBtn = view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MotionPickerDialog.this.dismiss();
            }
        });

        List<String> motionNames = new ArrayList<>();
        TabLayout tabLayout = view.findViewById(R.id.motionTabs);

        // Tab titles come from the layout, and each title becomes one pager page, so a tab added
        // in the layout gets a real page only if getItem recognises its text.
        for (int i=0; i<tabLayout.getTabCount(); i++) {
            motionNames.add(tabLayout.getTabAt(i).getText().toString());
        }

        MotionPagerAdapter adapter = new MotionPagerAdapter(getChildFragmentManager(), motionNames);
        ViewPager viewPager = view.findViewById(R.id.container);
        viewPager.setAdapter(adapter);

        TabLayout.ViewPagerOnTabSelectedListener tabSelectionListener =
                new TabLayout.ViewPagerOnTabSelectedListener(viewPager);

        // These two listeners keep pager and tabs in step both ways: swiping moves the tab
        // indicator, and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(tabSelectionListener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        DebugSettings debugSettings = DebugSettings.getInstance();
        Point screenSize = debugSettings.getScreenSize(getActivity());
        // Multiplication comes before integer division, so a screen 1080 pixels high gives a
        // 972-pixel square.
        int side = 9*screenSize.y/10;

        //noinspection ConstantConditions
        getDialog().getWindow().setLayout(side, side);
    }

    private class MotionPagerAdapter extends FragmentPagerAdapter {
        List<String> motionNames;

        MotionPagerAdapter(FragmentManager fm, List<String> names) {
            super(fm);
            this.motionNames = names;
        }

        @Override
        public int getCount() {
            return motionNames.size();
        }

        @Override
        public Fragment getItem(int position) {
            String titleText = motionNames.get(position);
            if (titleText == null) {
                return null;
            }
            String listId = "";
            List<String> list = null;
            // Pages are chosen by comparing the tab title with string resources, so the layout's
            // titles must use these same strings; any other title yields a null page.
            if (titleText.equals(getResources().getString(R.string.yourMotions))) {
                listId = "tagUserMotion";
                list = RobotManager.getInstance().getMotionNames();
            } else if (titleText.equals(getResources().getString(R.string.sampleMotions))) {
                listId = "tagSampleMotion";
                // A fresh list of the keys in the HashMap's iteration order, not sorted.
                list = new ArrayList<>(sampleMotionFiles.keySet());
            } else {
                return null;
            }

            Fragment fragment = TextListFragment.newInstance(listId, list, false);
            ((TextListFragment) fragment).setListener(MotionPickerDialog.this);
            return fragment;
        }
    }
}
