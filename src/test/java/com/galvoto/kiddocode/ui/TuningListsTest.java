/*
 * Tests two pieces of the tuning screens inside a bare AppCompatActivity: TextListFragment's list
 * of names, and PoseSettingsDialog's pair of loop-range spinners. Every callback appends a string
 * to events, so a single list assertion checks both which calls happened and in what order. layOut
 * idles the main looper and forces an 800 by 800 measure and layout, so the RecyclerView has child
 * rows to click.
 */
package com.galvoto.kiddocode.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TuningListsTest {
    private AppCompatActivity activity;
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup runs the activity through create, start and resume so fragments can be added to
        // it.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void motionListIsSortedSelectsAndDeletes() {
        // Names go in as wave, bow, yet the first row below shows bow, so the list is sorted.
        TextListFragment fragment = TextListFragment.newInstance("tagUserMotion", Arrays.asList("wave", "bow"), true);
        TextListFragment.TextListCallback callback = new TextListFragment.TextListCallback() {
            @Override
            public void onSelect(String tag, String name) {
                events.add("select " + tag + " " + name);
            }

            @Override
            public void onDelete(String tag, String name) {
                events.add("delete " + name);
            }
        };
        fragment.setListener(callback);
        // commitNow attaches the fragment synchronously, so getView on the next line is not null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = ((DragListView) fragment.getView().findViewById(R.id.textListView)).getRecyclerView();
        layOut(list);

        View first = list.getChildAt(0);
        assertEquals("bow", ((TextView) first.findViewById(R.id.textView)).getText().toString());
        // A row click reports a select with its tag; the delete button reports only the name in
        // the recorded string.
        first.performClick();
        first.findViewById(R.id.deleteButton).performClick();
        // Laid out again after the delete so child 0 is the remaining row, wave.
        layOut(list);

        assertEquals(Arrays.asList("select tagUserMotion bow", "delete bow"), events);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("wave", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void loopRangeFollowsTheSpinners() {
        // The poses are 1, 4 and 7 with loop all off and the range 4 to 7; spinner position 0
        // stands for pose 1.
        PoseSettingsDialog dialog = PoseSettingsDialog.newInstance(new ArrayList<>(Arrays.asList(1, 4, 7)), false, 4, 7);
        PoseSettingsDialog.PoseSettingsListener listener = new PoseSettingsDialog.PoseSettingsListener() {
            @Override
            public void onPosesChosen(boolean loopAll, int from, int to) {
                events.add(loopAll + " " + from + "-" + to);
            }
        };
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "poses");
        // Idling lets the dialog create its view before getView is read.
        shadowOf(Looper.getMainLooper()).idle();
        View view = dialog.getView();
        Spinner from = view.findViewById(R.id.loopFromPoseSpinner);
        Spinner to = view.findViewById(R.id.loopToPoseSpinner);

        // Lowering "to" below "from" pulls "from" down with it.
        to.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // to is now pose 1 and from was pulled down to it, so the listener gets "false 1-1".
        view.findViewById(R.id.doneButton).performClick();
        // Picking the whole range again counts as "loop all" with the switch off.
        dialog = PoseSettingsDialog.newInstance(new ArrayList<>(Arrays.asList(1, 4, 7)), false, 4, 4);
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "poses");
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) dialog.getView().findViewById(R.id.loopToPoseSpinner)).setSelection(2);
        ((Spinner) dialog.getView().findViewById(R.id.loopFromPoseSpinner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getView().findViewById(R.id.doneButton).performClick();

        // Each done click reports exactly once, in order.
        assertEquals(Arrays.asList("false 1-1", "true 1-7"), events);
    }

    private static void layOut(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        // Exact 800-pixel specs keep the layout from depending on the test's screen configuration.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 800);
    }
}
