/*
 * Hosts robot tuning pages (motion editor, joint calibration and settings) in a non-swipeable
 * pager and reports on close whether motion data changed. The tab titles from the layout define
 * the pages; the narrow layout removes the motion editor and settings tabs. TuningPagerAdapter
 * creates each fragment by matching its title text and tracks fragments by position through weak
 * references, so disconnect handling and the more button can reach the current page. The activity
 * listens to the first robot between onStart and onStop, while motion editor callbacks update the
 * title and the unsaved flag that the Done button checks.
 */
package com.galvoto.kiddocode.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.binding.MainTabsBinding;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotEventListener;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.storage.FileManager;
import com.galvoto.kiddocode.util.DebugSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class JRobotTuningActivity extends BaseActivity implements RobotEventListener,
        MotionEditorFragment.MotionEditorListener {

    private NonSwipeableViewPager viewPager;
    private TabLayout tabLayout;
    private TextView titleText;

    private List<String> tabTitles = new ArrayList<>();
    private TuningPagerAdapter pagerAdapter;

    private String drawingFile;
    private String drawingConfig;
    /**
     * Appended to the motion editor title once the editor reports a name; empty means nothing is
     * appended.
     */
    private String motionName = "";

    private boolean motionDataChanged; // reported back to the caller on finish
    private boolean hasUnsavedChanges; // unsaved changes in the motion editor

    /**
     * Requires a selected tab; a null tab at that position would fail on getText.
     */
    private void updateTitleFromTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        String title = tab.getText().toString();
        setTitleText(title);
    }

    /**
     * With the motion editor title "Motion Editor" and motionName "walk", this shows "Motion
     * Editor : walk"; other tabs, or an empty name, show the title unchanged.
     */
    private void setTitleText(final String title) {
        String str = title;
        if (str.equals(getResources().getString(R.string.motionEditor))) {
            if (motionName.length() != 0) {
                str += " : " + motionName;
            }
        }
        titleText.setText(str);
    }

    private void showRobotDisconnected() {
        showMessageDialog(getResources().getString(R.string.robotDisconnected), getResources().getString(R.string.connectRobotAgain), null);
    }

    /**
     * Returns RESULT_OK in every case; the extra tells the caller whether to reload motion data.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("resultMotionDataChanged", motionDataChanged);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onRequestRefresh() {
        // Only ever set to true, so any refresh during the session makes finishWithResult report a
        // change.
        motionDataChanged = true;
    }

    @Override
    public void onCharEvent(char i) {

    }

    @Override
    public void onIntEvent(int i) {

    }

    @Override
    public void onRobotConnected(RobotController robot) {
    }

    @Override
    public void onRobotDisconnected(final RobotController robot) {
        // The disconnect may be reported off the UI thread, so listener removal, the dialog and
        // stopping the current page run on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                robot.removeListener(JRobotTuningActivity.this);

                showRobotDisconnected();

                RobotFragment fragment = pagerAdapter.getPage(viewPager.getCurrentItem());
                if(null != fragment)
                    fragment.stopRobot();
            }
        });
    }

    @Override
    public void onMotionNamed(String name) {
        motionName = name;
        updateTitleFromTab();
    }

    @Override
    public void onChangedState(boolean hasChanges) {
        this.hasUnsavedChanges = hasChanges;
    }

    private class TuningPagerAdapter extends FragmentPagerAdapter {

        private List<String> tabNames;
        /**
         * Weak references keep the adapter from holding fragments alive, so getPage can return
         * null for a page that was never created or has been collected.
         */
        private SparseArray<WeakReference<RobotFragment>> pages;

        public TuningPagerAdapter(FragmentManager fm, List<String> tabNames) {
            super(fm);
            pages = new SparseArray<>();
            this.tabNames = new ArrayList<>(tabNames);
        }

        public RobotFragment getPage(int position) {
            RobotFragment page = null;
            WeakReference<RobotFragment> ref = pages.get(position);
            if (null != ref)
                page = ref.get();
            return page;
        }

        @Override
        public int getCount() {
            return tabNames.size();
        }

        @Override
        public Fragment getItem(int position) {
            RobotFragment fragment = getPage(position);
            if(null == fragment) {
                String name = tabNames.get(position);
                if(null != name) {
                    // Pages are chosen by comparing against localized title strings; a title
                    // matching none of them yields a null fragment.
                    if(name.equals(getResources().getString(R.string.motionEditor))) {
                        fragment = MotionEditorFragment.newInstance(FileManager.getInstance().getScratchDir(), drawingConfig);
                        MotionEditorFragment editorFragment = (MotionEditorFragment)fragment;
                        editorFragment.setListener(JRobotTuningActivity.this);
                    } else if(name.equals(getResources().getString(R.string.jointCalibration)))
                        fragment = JointCalibrationFragment.newInstance(FileManager.getInstance().getScratchDir(), drawingConfig);
                    else if(name.equals(getResources().getString(R.string.settings)))
                        fragment = new SettingsFragment();
                }

                if(null != fragment)
                    pages.put(position, new WeakReference<>(fragment));
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may hand back a fragment restored by the FragmentManager
            // without calling getItem, so it is recorded here as well.
            RobotFragment fragment = (RobotFragment)super.instantiateItem(container, position);
            pages.put(position, new WeakReference<RobotFragment>(fragment));
            return fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(isWideLayout() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_jrobot_tuning);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; robotDrawingConfig is passed to the editor and
        // calibration pages.
        drawingFile = extras.getString("robotDrawingFile");
        drawingConfig = extras.getString("robotDrawingConfig");

        final MainTabsBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_jrobot_tuning);
        titleText = binding.titleText;
        tabLayout = binding.tabs;

        if(!isWideLayout()) {
            // Tabs are collected first and removed afterwards, because removing them inside the
            // index loop would shift later tabs past the counter.
            List<TabLayout.Tab> savedTabs = new ArrayList<>();

            for(int i = 0; i < tabLayout.getTabCount(); ++i) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);

                if(tab.getText().toString().equals(getResources().getString(R.string.motionEditor)))
                    savedTabs.add(tab);
                if(tab.getText().toString().equals(getResources().getString(R.string.settings)))
                    savedTabs.add(tab);
            }

            for(TabLayout.Tab i : savedTabs)
                tabLayout.removeTab(i);
        }

        // Create an adapter that when requested, will return a fragment corresponding to
        // one of the sections or tabs.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tabTitles.add(tab.getText().toString());
        }
        pagerAdapter = new TuningPagerAdapter(getSupportFragmentManager(), tabTitles);

        // Set up the ViewPager with the sections adapter.
        viewPager = binding.container;
        viewPager.setAdapter(pagerAdapter);

        TabLayout.ViewPagerOnTabSelectedListener tabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Each page change updates the title, calls onStopped on the new page and shows the more
        // button only for pages that support a robot.
        TabLayout.TabLayoutOnPageChangeListener pageChanged = new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                updateTitleFromTab();

                RobotFragment fragment = pagerAdapter.getPage(viewPager.getCurrentItem());
                if(null != fragment) {
                    fragment.onStopped();
                    binding.moreBtn.setVisibility(fragment.supportsRobot() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        };
        viewPager.addOnPageChangeListener(pageChanged);
        // onPageSelected is not fired for the initial page, so it is triggered after layout; the
        // isStarted check skips it if the activity has already stopped.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if(isStarted()) {
                    // trigger the selection of the first page manually
                    pageChanged.onPageSelected(0);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onDoneButtonClick(View view) {
        // With unsaved editor changes, the activity closes only after the positive button is
        // pressed.
        if(hasUnsavedChanges) {
            showYesNoDialog(getResources().getString(R.string.changedMotionNotSaved), getResources().getString(R.string.confirmToCloseMotionEditor),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE)
                                finishWithResult();
                        }
                    });
        } else
            finishWithResult();
    }

    /**
     * The more button has no action of its own and forwards the click to the current page, if it
     * exists.
     */
    public void onMoreButtonClick(View view) {
        RobotFragment fragment = pagerAdapter.getPage(viewPager.getCurrentItem());
        if(null != fragment)
            fragment.onViewClicked(view);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Robot index 0 is the only one observed; without it, the disconnected dialog is shown
        // unless the robot is simulated.
        RobotController robot = RobotManager.getInstance().getFirstRobot(0);
        if(null != robot)
            robot.addListener(this);
        else if(!DebugSettings.getInstance().isRobotSimulated())
            showRobotDisconnected();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Mirrors onStart so the robot holds no listener on a stopped activity.
        RobotController robot = RobotManager.getInstance().getFirstRobot(0);
        if(null != robot)
            robot.removeListener(this);
    }
}
