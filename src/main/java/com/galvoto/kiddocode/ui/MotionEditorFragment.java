/*
 * Provides a screen for building a robot motion as an ordered list of poses, each holding one
 * value per joint plus a delay in milliseconds. A drag-and-drop list shows the pose rows followed
 * by one add row. Tapping a row either appends a pose or selects one, and the selected pose's
 * joints are then edited through a child drawing fragment, a seek bar or a value dialog. Edits are
 * written into the selected PoseItem's Pose through a per-joint sign flip, and reach the robot
 * only while the send switch is on. The loop switch and pose range feed buildMotion, whose
 * MotionSequence is used for testing and saving. A changed flag, reported to a weakly held
 * listener, triggers the unsaved-changes prompts.
 */
package com.galvoto.kiddocode.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.robot.pose.MotionSequence;
import com.galvoto.kiddocode.robot.pose.Pose;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the joint-value listener of the child drawing fragment and as the result listener of
 * the motion picker, pose range and save dialogs, each of which is handed this fragment through
 * setListener before it is shown.
 */
public class MotionEditorFragment extends RobotFragment
        implements DrawingDataFragment.JointValueListener, MotionPickerDialog.MotionSelectionListener,
        PoseSettingsDialog.PoseSettingsListener, SaveMotionDialog.MotionSaveListener{

    /**
     * Base holder for every row; it keeps the bound ListItem so that a tap can be routed to that
     * item's activate method.
     */
    private class BaseViewHolder extends DragItemAdapter.ViewHolder {
        ListItem item;
        BaseViewHolder(final View v, final int handleResId, final boolean dragOnLongPress) {
            super(v, handleResId, dragOnLongPress);
        }
        void bind(ListItem item) {
            this.item = item;
        }
        /**
         * Dispatches on the item type: the add row appends a pose (subject to the 20-pose limit)
         * and a pose row selects its pose.
         */
        @Override
        public void onItemClicked(final View view) {
            item.activate();
        }

    }

    /**
     * Adapter over the fragment's poseList; the fragment changes poseList directly and then calls
     * notifyDataSetChanged, so this class holds no data of its own.
     */
    private class PoseAdapter extends DragItemAdapter {

        PoseAdapter(final List<ListItem> list) {
            this.setItemList(list);
        }
        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            final View view;
            final BaseViewHolder holder;
            // These view-type codes must match getItemViewType: 1 is the add row and 2 is a pose
            // row. Any other code throws.
            switch (viewType) {
                case 1:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pose_add, parent, false);
                    holder = new AddPoseViewHolder(view,R.id.rootLayout,true);
                    break;

                case 2:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pose_info, parent, false);
                    holder = new PoseViewHolder(view,R.id.rootLayout,true);
                    break;

                default:
                    throw new RuntimeException(this.toString() + ": unknown view type " + viewType);
            }
            return holder;
        }

        /**
         * Both overrides below route here. The library's own binding runs first, and then the item
         * at this position is handed to the holder, which fills its views.
         */
        public void onBindViewHolder(@NonNull final BaseViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            holder.bind((ListItem) mItemList.get(position));
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates AddPoseViewHolder or
         * PoseViewHolder, and both extend BaseViewHolder.
         */
        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            this.onBindViewHolder((BaseViewHolder) holder, position);
        }

        @Override
        public void onBindViewHolder(@NonNull final DragItemAdapter.ViewHolder holder, final int position) {
            this.onBindViewHolder((BaseViewHolder) holder, position);
        }

        /**
         * Maps each item class to the code that onCreateViewHolder expects. A ListItem that is
         * neither a PoseItem nor an AddPoseItem throws.
         */
        @Override
        public int getItemViewType(final int position) {
            final ListItem item = (ListItem) mItemList.get(position);
            final int type;
            if (item instanceof PoseItem) {
                type = 2;
            } else if (item instanceof AddPoseItem) {
                type = 1;
            } else {
                throw new RuntimeException(this.toString() + ": can't resolve view type for position " + position);
            }
            return type;
        }
        /**
         * Returns the id fixed when the ListItem was built, so a row keeps its id when it is
         * dragged, renumbered by sortPoseNumbers, or when rows are inserted around it.
         */
        @Override
        public long getUniqueItemId(final int position) {
            final ListItem item = (ListItem) mItemList.get(position);
            return item.itemId;
        }
    }

    /**
     * The add row has no views to fill; the base bind only stores the item so that a tap reaches
     * AddPoseItem.activate.
     */
    private class AddPoseViewHolder extends BaseViewHolder {
        AddPoseViewHolder(final View v, final int handleResId, final boolean dragOnLongPress) {
            super(v, handleResId, dragOnLongPress);
        }
    }

    /**
     * Row for a single pose: its number, its delay, delete and insert buttons, and a centre area
     * that is highlighted while the pose is selected.
     */
    private class PoseViewHolder extends BaseViewHolder {
        TextView    poseNumView,
                    msView;
        Button      deleteButton,
                    insertButton;
        View        centerLayout;
        PoseViewHolder(final View v, final int handleResId, final boolean dragOnLongPress) {
            super(v, handleResId, dragOnLongPress);
            this.poseNumView = (TextView) v.findViewById(R.id.poseNumText);
            this.msView = (TextView) v.findViewById(R.id.msValueText);
            this.deleteButton = (Button) v.findViewById(R.id.deleteButton);
            this.insertButton = (Button) v.findViewById(R.id.insertButton);
            this.centerLayout = v.findViewById(R.id.centerLayout);
            // Swipe setup requires the row root to be a ListSwipeItem, configured to slide in and
            // swipe left only. A layout with any other root makes construction throw.
            if (v instanceof ListSwipeItem) {
                final ListSwipeItem row = ((ListSwipeItem) v);
                row.setSwipeInStyle(ListSwipeItem.SwipeInStyle.SLIDE);
                row.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT);
            } else {
                throw new RuntimeException(this.toString() + ": view doesn't belong to ListSwipeItem");
            }
        }

        void clearTag() {
            this.itemView.setTag("");
        }

        /**
         * Runs on every rebinding. The click listeners are created again each time because
         * RecyclerView reuses holders for other positions, and each listener must capture the
         * PoseItem currently bound.
         */
        @Override
        void bind(ListItem item) {
            super.bind(item);
            if (item instanceof PoseItem) {
                this.clearTag();

                final PoseItem poseItem = (PoseItem) item;

                // Rows are compared by pose number rather than by position, so setSelectedPose and
                // clearSelection only need to rebind the list to move the highlight.
                if (MotionEditorFragment.this.selectedPose == poseItem.poseNumber)
                    this.centerLayout.setBackgroundColor(MotionEditorFragment.this.getResources().getColor(R.color.colorKcOrange));
                else
                    this.centerLayout.setBackgroundColor(Color.TRANSPARENT);
                this.poseNumView.setText(String.format(MotionEditorFragment.this.getResources().getString(R.string.poseNum), poseItem.poseNumber));
                // The shown delay is also the starting text of the duration dialog below.
                if (poseItem.poseData != null)
                    this.msView.setText(String.valueOf(poseItem.poseData.delayMs));
                this.msView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog's field accepts digits only and is prefilled with the
                        // displayed delay.
                        EditText text = new EditText(PoseViewHolder.this.itemView.getContext());
                        text.setInputType(InputType.TYPE_CLASS_NUMBER);
                        text.append(PoseViewHolder.this.msView.getText().toString());
                        showInputDialog(getResources().getString(R.string.poseDur),
                                getResources().getString(R.string.inputPoseDurValue),
                                text,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button applies a change.
                                        // Integer.valueOf throws on empty text or on values beyond
                                        // int range; every exception lands in the catch and shows
                                        // an error before delayMs is assigned.
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            try {
                                                int duration = Integer.valueOf(text.getText().toString());
                                                PoseViewHolder.this.msView.setText(String.valueOf(duration));
                                                poseItem.poseData.delayMs = duration;
                                                MotionEditorFragment.this.setMotionChanged(true);
                                            } catch (Exception e) {
                                                showOkDialog(getResources().getString(R.string.error),
                                                        getResources().getString(R.string.inputValidPoseDuration),
                                                        null);
                                            }
                                        }
                                    }
                                });
                    }
                });
                // Deletion goes through removePose, which also handles the selection, the loop
                // range and the pose counter.
                this.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        poseItem.delete();
                    }
                });
                this.insertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The 20-pose limit is checked here and in AddPoseItem.activate, the two
                        // places where the user adds poses. onMotionChosen appends without this
                        // check.
                        if (getPoseCount() >= 20) {
                            showOkDialog(String.format(MotionEditorFragment.this.getResources().getString(R.string.tooMuchPoses), 20),
                                    MotionEditorFragment.this.getResources().getString(R.string.deleteUnusedPose),
                                    null);
                        } else {
                            // The popup is anchored on the insert button. Both menu entries insert
                            // a copy of this pose, either before it or after it.
                            PopupMenu popup = new PopupMenu(PoseViewHolder.this.itemView.getContext(), PoseViewHolder.this.insertButton);
                            popup.getMenuInflater().inflate(R.menu.insert_pose, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    boolean result = true;
                                    switch (menuItem.getItemId()) {
                                        case R.id.insertBefore:
                                            PoseViewHolder.this.clearTag();
                                            poseItem.insertBefore();
                                            break;
                                        case R.id.insertAfter:
                                            PoseViewHolder.this.clearTag();
                                            poseItem.insertAfter();
                                            break;
                                        default:
                                            result = false;
                                            break;
                                    }
                                    return result;
                                }
                            });
                            popup.show();
                        }
                    }
                });
            } else {
                throw new RuntimeException(this.toString() + ": item doesn't belong to PoseInfoItem");
            }
        }
    }

    /**
     * Every row takes its id from the fragment-wide nextItemId. That counter starts at 0 and is
     * never reset, so ids stay unique even across new and opened motions.
     */
    private abstract class ListItem {
        long itemId;
        ListItem(){
            this.itemId = MotionEditorFragment.this.nextItemId++;
        }
        abstract void activate();
    }

    /**
     * Row that adds a pose. resetPoses creates it, and addPose keeps it last by inserting new
     * poses at getPoseCount().
     */
    private class AddPoseItem extends ListItem {
        private AddPoseItem(){
            super();
        }
        @Override
        void activate() {
            // Past 20 poses the user gets a dialog and the list is left unchanged.
            if (MotionEditorFragment.this.getPoseCount() >= 20) {
                MotionEditorFragment.this.showOkDialog(String.format(MotionEditorFragment.this.getResources().getString(R.string.tooMuchPoses), 20),
                        MotionEditorFragment.this.getResources().getString(R.string.deleteUnusedPose),
                        null);
            } else
                MotionEditorFragment.this.addPose();
        }
    }

    /**
     * poseNumber is the label shown on the row and the key used by selection and loop ranges; it
     * is not the list position. Numbers come from ++poseCounter, so deletions and drags leave gaps
     * or out-of-order numbers until sortPoseNumbers renumbers the poses.
     */
    private class PoseItem extends ListItem {
        Pose poseData;
        private int poseNumber;
        PoseItem(int poseNumber) {
            super();
            this.poseNumber = poseNumber;
        }
        PoseItem(int poseNumber, Pose pd) {
            this(poseNumber);
            this.poseData = pd;
        }
        /**
         * jointId is one-based, so joint 1 reads joints[0]. Missing data or an id outside
         * 1..joints.length gives 0. The stored value goes through mirrorIfNeeded, so a flagged
         * joint shows the negated stored value.
         */
        float getDisplayValue(int jointId) {
            int i = jointId-1;
            if (this.poseData == null || i < 0 || i >= this.poseData.joints.length)
                return 0;
            return MotionEditorFragment.this.toDisplayValue(jointId, this.poseData.joints[i]);
        }
        @Override
        void activate() {
            MotionEditorFragment.this.selectPose(this.poseNumber);
        }
        /**
         * This is the inverse of getDisplayValue. For a flagged joint, setting 3.0 stores -3.0,
         * and getDisplayValue shows 3.0 again. It returns false for missing data or an unknown
         * joint, and setJointValue then skips the robot and UI updates.
         */
        boolean setValue(int jointId, float value){
            int i = jointId-1;
            if (this.poseData == null || i < 0 || i >= this.poseData.joints.length)
                return false;
            this.poseData.joints[i] = MotionEditorFragment.this.mirrorIfNeeded(jointId, value);
            return true;
        }
        void delete(){
            MotionEditorFragment.this.removePose(this);
        }
        void insertBefore(){
            MotionEditorFragment.this.insertPoseBefore(this);
        }
        void insertAfter(){
            MotionEditorFragment.this.insertPoseAfter(this);
        }
    }

    /**
     * Host callbacks. onRequestRefresh follows a successful save, onMotionNamed follows every name
     * change (including "" for a new motion), and onChangedState follows every write of the
     * changed flag, even when the value is the same.
     */
    interface MotionEditorListener {
        void onRequestRefresh();
        void onMotionNamed(String motionName);
        void onChangedState(boolean changed);
    }

    private String drawingDataPath, drawingDataFile;
    private DrawingDataFragment drawingFragment;
    /**
     * Held weakly so this fragment does not keep the host reachable. It is null when no listener
     * has been set.
     */
    private WeakReference<MotionEditorListener> listener;
    /**
     * Rows in display order: the pose rows, then the single AddPoseItem that resetPoses inserts.
     * getPoseCount, addPose and testMotion all rely on exactly one add row sitting at the end.
     */
    private List<ListItem> poseList = new ArrayList<>();
    private PoseAdapter poseAdapter;
    private Button  saveButton,
                    poseRangeButton,
                    homeButton,
                    testButton,
                    sortButton,
                    left2RightButton,
                    right2LeftButton,
                    swapButton;
    private TextView jointNumText,
                    jointValueText,
                    totalPosesText;
    private SeekBar jointSeekBar;
    private Switch  loopSwitch,
                    sendPoseSwitch;
    /**
     * Marks unsaved edits. The new and open buttons ask for confirmation while it is true.
     */
    private boolean isChanged;

    private long nextItemId;
    /**
     * poseCounter is the last pose number handed out. selectedPose and selectedJoint use 0 to mean
     * that nothing is selected.
     */
    private int poseCounter, selectedPose, selectedJoint;
    /**
     * Display value of the selected joint, as shown by the seek bar and value text. loadJointValue
     * reloads it from the pose after bulk edits.
     */
    private float jointValue;
    private String motionName = "";
    /**
     * When allFlag is true the loop covers every pose. Otherwise it runs from fromPoseNum to
     * toPoseNum, which are pose numbers rather than list indices, with 0 meaning unset.
     */
    private boolean allFlag = true;
    private int     fromPoseNum, toPoseNum;


    /**
     * The path and file are stored under the argument keys that onCreate reads back. onCreateView
     * then passes them on to DrawingDataFragment.
     */
    public static MotionEditorFragment newInstance(String dataPath, String dataFile) {
        MotionEditorFragment frag = new MotionEditorFragment();

        Bundle args = new Bundle();
        args.putString("robotDrawingDataPath", dataPath);
        args.putString("robotDrawingDataFile", dataFile);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Fixed at 18 joints. This sizes the first pose of a motion, and buildMirrorMap splits it in
     * half.
     */
    private int getJointCount() {
        return 18;
    }

    /**
     * Relies on drawingFragment, which only exists once onCreateView has run.
     */
    private List<Integer> getJointIds(){
        return this.drawingFragment.getJointIds();
    }

    /**
     * Order matters. The selection is cleared after the list is reset, so nothing still refers to
     * a removed pose. refreshList then disables buttons and unchecks the loop switch for the now
     * empty motion; the changed flag is cleared again after it, since the switch's listener marks
     * the motion changed.
     */
    private void newMotion() {
        this.setMotionChanged(false);
        this.setMotionName("");
        this.resetPoses();
        this.resetAllPoses();
        this.resetSelection();
        this.refreshList();
        this.setMotionChanged(false);
    }
    private void resetSelection(){
        this.clearSelection();
    }

    /**
     * Leaves the add row as the only item, so the pose count is 0 and the next pose gets number 1.
     */
    private void resetPoses() {
        this.poseList.clear();
        this.poseList.add(new AddPoseItem());
        this.poseCounter = 0;
    }
    /**
     * Returns the list index of the pose with this number, or -1 when none matches. Number 0 never
     * matches, because numbering starts at 1.
     */
    private int indexOfPose(int number) {
        ListItem findItem = this.findPoseByNum(number);
        if (findItem != null) {
            return this.poseList.indexOf(findItem);
        } else {
            return -1;
        }
    }
    /**
     * Reverse of indexOfPose. The index must be below getPoseCount, which excludes the slot of the
     * trailing add row; an index of -1 or out of range gives 0, which the range code treats as
     * unset.
     */
    private int poseNumAt(int idx) {
        if (idx >= 0 && idx < this.getPoseCount()) {
            if (this.poseList.get(idx) instanceof PoseItem) {
                return ((PoseItem)this.poseList.get(idx)).poseNumber;
            }
        }
        return 0;
    }

    /**
     * Linear scan that returns the first PoseItem carrying the number. The add row is skipped.
     */
    private PoseItem findPoseByNum(int number) {
        for (ListItem lItem: this.poseList) {
            if (lItem instanceof PoseItem) {
                PoseItem pItem = (PoseItem) lItem;
                if (number == pItem.poseNumber) {
                    return pItem;
                }
            }
        }
        return null;
    }


    /**
     * Called after any change in the pose count. Unchecking the loop switch on an empty motion
     * fires its listener, which marks the motion changed. updateRangeUi(false) leaves the switch
     * as it is.
     */
    private void refreshList() {
        this.poseAdapter.notifyDataSetChanged();

        if (this.getPoseCount() == 0) {
            this.saveButton.setEnabled(false);
            this.testButton.setEnabled(false);
            this.sortButton.setEnabled(false);
            this.loopSwitch.setChecked(false);
            this.loopSwitch.setEnabled(false);
        } else {
            this.saveButton.setEnabled(true);
            this.testButton.setEnabled(true);
            this.sortButton.setEnabled(true);
            this.loopSwitch.setEnabled(true);
        }
        this.updateRangeUi(false);
        this.totalPosesText.setText(String.format(
                this.getResources().getString(R.string.totalPoses),
                this.getPoseCount()
        ));
    }

    /**
     * A new pose copies the pose just before the add row, so it starts where the motion currently
     * ends; the first pose starts from an empty Pose of 18 joints. Example: [P1, P2, Add] copies
     * P2 and becomes [P1, P2, P3, Add].
     */
    private void addPose() {
        Pose copyPose = null;
        if (this.getPoseCount() != 0) {
            ListItem copyItem = this.poseList.get(this.getPoseCount()-1);
            if (copyItem instanceof PoseItem) {
                copyPose = new Pose(((PoseItem)copyItem).poseData);
            }
        }

        if (copyPose == null) {
            copyPose = new Pose(this.getJointCount());
        }
        this.poseList.add(this.getPoseCount(), new PoseItem(++this.poseCounter, copyPose));
        this.refreshList();

        this.setMotionChanged(true);
    }

    private boolean isSendToRobot(){
        return this.sendPoseSwitch.isChecked();
    }

    /**
     * With the send switch off, joint values are only stored and never sent to the robot. Every
     * robot write in this class goes through this override.
     */
    @Override
    protected void setRobotFloat(int jointId, float value) {
        if (this.isSendToRobot())
            super.setRobotFloat(jointId, value);
    }

    /**
     * Gated by the same switch, which covers the halts from clearSelection, resetToHome, startup
     * and onDestroy.
     */
    @Override
    protected void halt() {
        if (this.isSendToRobot())
            super.halt();
    }

    /**
     * Called by the drawing fragment when a joint is touched; the pose itself is not written here.
     */
    @Override
    public void onValueChanged(int jointId, float value) {
        this.setJointAndValue(jointId, value);
    }

    /**
     * Listener target of the loop switch. Any change of its checked state, including one made in
     * code, marks the motion changed.
     */
    private void setFromPoseEnabled(boolean enabled) {
        this.poseRangeButton.setEnabled(enabled);
        this.setMotionChanged(true);
    }

    /**
     * Pairs joint i with joint i+mid. With 18 joints, mid is 9, giving the nine pairs 1→10 up to
     * 9→18 with keys in ascending order. The copy and swap actions use this map.
     */
    private SparseIntArray buildMirrorMap() {
        int jointCount = this.getJointCount(),
                mid = jointCount/2;

        SparseIntArray mirror = new SparseIntArray();
        for (int i=1; i<=mid; i++)
            mirror.put(i, i+mid);
        return mirror;
    }

    private float toDisplayValue(int jointId, float value){
        return this.mirrorIfNeeded(jointId, value);
    }
    /**
     * The same function converts in both directions, since negating twice restores the value;
     * whether a joint flips depends on the robot's boolean for that joint.
     */
    private float mirrorIfNeeded(int jointId, float value){
        if (this.readRobotBoolean(jointId)) {
            // Mirror current value of the joint
            return -value;
        } else {
            return value;
        }
    }
    /**
     * Refreshes jointValue from the stored pose, which is needed after bulk edits have changed the
     * selected joint behind the seek bar.
     */
    private void loadJointValue() {
        if (this.selectedPose != 0 && this.selectedJoint != 0) {
            this.jointValue = this.getJointValue(this.selectedPose, this.selectedJoint);
        }
    }
    /**
     * Returns 0 when no joint is given or when no pose carries poseNum.
     */
    private float getJointValue(int poseNum, int jointId) {
        float result = 0;
        if (jointId != 0) {
            PoseItem pItem = this.findPoseByNum(poseNum);
            if (pItem != null)
                result = pItem.getDisplayValue(jointId);
        }
        return result;
    }


    private void selectPose(int number) {
        this.setSelectedPose(number);
    }
    /**
     * Clears the joint selection first, then sends every joint's display value so the robot takes
     * the pose (only while sending is on). An unknown number is still stored, but nothing is sent
     * and refreshJointUi disables the joint controls.
     */
    private void setSelectedPose(int number) {
        this.selectedPose = number;
        this.setSelectedJoint(0);
        this.jointValue = 0f;
        PoseItem pItem = this.findPoseByNum(this.selectedPose);
        if (pItem != null) {
            int jointId;
            for (Integer joint: this.getJointIds()) {
                jointId = joint;
                this.setRobotFloat(jointId, pItem.getDisplayValue(jointId));
            }
        }
        this.refreshJointUi();

        // Rebinding the rows moves the highlight to the newly selected pose.
        this.poseAdapter.notifyDataSetChanged();
    }

    /**
     * The number is read before removal, because removal loses it; the add row gives 0. The
     * counter restarts only when the list empties, so until then new poses keep getting higher
     * numbers. validateRange then drops a custom range whose endpoint was the deleted pose.
     */
    private void removePose(ListItem lItem) {
        int poseNum = this.getPoseNum(lItem);
        this.poseList.remove(lItem);
        this.refreshList();
        if (this.getPoseCount() == 0) {
            this.poseCounter = 0;
        }
        if (poseNum != 0 && poseNum == this.selectedPose) {
            this.clearSelection();
        }
        this.validateRange();

        this.setMotionChanged(true);
    }
    /**
     * Inserts a copy of the target's data under a new number at the target's index, which pushes
     * the target down. Example: with the counter at 2, inserting before P2 in [P1, P2, Add] gives
     * [P1, P3, P2, Add].
     */
    private void insertPoseBefore(ListItem item) {
        if (item instanceof PoseItem) {
            int targetIdx = this.poseList.indexOf(item);
            if (targetIdx != -1) {
                PoseItem newItem = new PoseItem(++this.poseCounter,
                        new Pose(((PoseItem)item).poseData));
                this.poseList.add(targetIdx, newItem);

                this.refreshList();

                this.setMotionChanged(true);
            }
        }
    }

    private void insertPoseAfter(ListItem item) {
        if (item instanceof PoseItem) {
            int targetIdx = this.poseList.indexOf(item);
            if (targetIdx != -1) {
                PoseItem newItem = new PoseItem(++this.poseCounter,
                        new Pose(((PoseItem)item).poseData));
                // Using targetIdx+1 still lands before the add row when the target is the last
                // pose: [P1, P2, Add] becomes [P1, P2, P3, Add].
                this.poseList.add(targetIdx+1, newItem);
                this.refreshList();

                this.setMotionChanged(true);
            }
        }
    }

    /**
     * The listener hears every name, including the empty name set by newMotion.
     */
    private void setMotionName(String name) {
        this.motionName = name;
        if (this.listener != null)
            this.listener.get().onMotionNamed(name);
    }

    private void setMotionChanged(boolean changed) {
        this.isChanged = changed;
        if (this.listener != null)
            this.listener.get().onChangedState(changed);
    }

    /**
     * Pose numbers in list order, given to the range dialog as its choices.
     */
    private ArrayList<Integer> getPoseNumbers() {
        ArrayList<Integer> poseNums = new ArrayList<>();
        for (ListItem item: this.poseList) {
            if (item instanceof PoseItem) {
                poseNums.add(((PoseItem)item).poseNumber);
            }
        }
        return poseNums;
    }

    /**
     * A custom range falls back to all poses when either endpoint pose is gone, or when a drag has
     * put the start after the end, and the loop switch is unchecked. Example: for the range 2..4,
     * dragging P4 above P2 gives startIdx > endIdx.
     */
    private void validateRange() {
        if (!this.allFlag) {
            int startIdx = this.indexOfPose(this.fromPoseNum),
                    endIdx = this.indexOfPose(this.toPoseNum);
            if (startIdx == -1 || endIdx == -1 || startIdx > endIdx) {
                this.allFlag = true;
                if (this.loopSwitch.isChecked())
                    this.loopSwitch.setChecked(false);
            }
        }
        if (this.getPoseCount() == 0)
            this.loopSwitch.setChecked(false);
        this.updateRangeUi(false);

    }

    /**
     * updateSwitch is true only when a motion is loaded. The switch is then checked for an
     * all-poses loop or for a custom range with both endpoints set. The button follows the switch,
     * and it names a range only when both endpoints are set.
     */
    private void updateRangeUi(boolean updateSwitch) {
        if (updateSwitch)
            this.loopSwitch.setChecked(this.allFlag || (this.fromPoseNum != 0 && this.toPoseNum != 0));
        String buttonText = this.getResources().getString(R.string.allPoses);
        if (!this.allFlag && this.fromPoseNum != 0 && this.toPoseNum != 0) {
            buttonText = String.format(
                    this.getResources().getString(R.string.fromPoseX2Y),
                    this.fromPoseNum,
                    this.toPoseNum
            );
        }
        this.poseRangeButton.setEnabled(this.loopSwitch.isChecked());
        this.poseRangeButton.setText(buttonText);

    }

    /**
     * Drops both the pose and joint selection, halts the robot (gated), and resets the joint
     * controls and the row highlight.
     */
    private void clearSelection() {
        this.selectedPose = 0;
        this.setSelectedJoint(0);
        this.jointValue = 0;
        this.drawingFragment.clearTouchRect();

        this.halt();
        this.refreshJointUi();

        this.poseAdapter.notifyDataSetChanged();
    }

    /**
     * Joint 0 means no joint is selected, so the touch highlight in the drawing is removed.
     */
    private void setSelectedJoint(int jointId) {
        this.selectedJoint = jointId;
        if (this.selectedJoint == 0)
            this.drawingFragment.clearTouchRect();
    }

    /**
     * The value from the drawing is only displayed; the pose is written later by setJointValue. A
     * touch made without a selected pose has its highlight removed and shows a warning.
     */
    private void setJointAndValue(int jointId, float value) {

        if (this.selectedPose != 0) {
            this.setSelectedJoint(jointId);
            this.jointValue = value;

            this.refreshJointUi();
        } else {
            // Can't select joints if a pose isn't selected
            this.drawingFragment.clearTouchRect();
            this.showOkDialog(
                    this.getResources().getString(R.string.warning),
                    this.getResources().getString(R.string.selectAPoseFirst),
                    null);
        }
    }

    /**
     * Shared by the seek bar and the value dialog. The value is a display value, which setValue
     * mirrors before storing it.
     */
    private void setJointValue(float value) {
        if (this.selectedPose != 0 && this.selectedJoint != 0) {
            PoseItem pItem = this.findPoseByNum(this.selectedPose);
            if (pItem != null) {
                if (pItem.setValue(this.selectedJoint, value)) {
                    this.jointValue = value;
                    this.setRobotFloat(this.selectedJoint, value);
                    this.refreshJointUi();

                    this.setMotionChanged(true);
                }
            }
        }
    }

    /**
     * Fills every joint's text from the selected pose, or with zeros when none is selected. The
     * home, copy and swap buttons are enabled only while a pose is selected.
     */
    private void refreshJointUi() {
        PoseItem pItem = this.findPoseByNum(this.selectedPose);
        if (pItem != null) {
            int jointId;
            for (Integer joint: this.drawingFragment.getJointIds()) {
                jointId = joint;
                this.drawingFragment.setValueText(jointId, pItem.getDisplayValue(jointId));
            }
            this.left2RightButton.setEnabled(true);
            this.right2LeftButton.setEnabled(true);
            this.swapButton.setEnabled(true);
            this.homeButton.setEnabled(true);
        } else {
            int jointId;
            for (Integer joint: this.drawingFragment.getJointIds()) {
                jointId = joint;
                this.drawingFragment.setValueText(jointId, 0f);
            }
            this.left2RightButton.setEnabled(false);
            this.right2LeftButton.setEnabled(false);
            this.swapButton.setEnabled(false);
            this.homeButton.setEnabled(false);
        }
        int progress;
        if (this.selectedJoint == 0) {
            this.jointNumText.setEnabled(false);
            this.jointNumText.setText(String.format(
                    this.getResources().getString(R.string.jointNo),
                    "-"));
            this.jointSeekBar.setEnabled(false);
            this.jointSeekBar.setProgress(this.jointSeekBar.getMax()/2);
            this.jointValueText.setEnabled(false);
            this.jointValueText.setText("0.0");
        } else {
            this.jointNumText.setEnabled(true);
            this.jointNumText.setText(String.format(
                    this.getResources().getString(R.string.jointNo),
                    String.valueOf(this.selectedJoint)));
            this.jointSeekBar.setEnabled(true);
            // The display value is scaled by ten and centred on max/2, truncating toward zero.
            // With max 200, 2.5 gives 125 and -1.27 gives -12+100=88. A progress set from code
            // reaches the listener with fromUser false, which it ignores, so nothing is written
            // back.
            progress = (int) (this.jointValue*10)+this.jointSeekBar.getMax()/2;
            if (this.jointSeekBar.getProgress() != progress)
                this.jointSeekBar.setProgress(progress);
            this.jointValueText.setEnabled(true);
            this.jointValueText.setText(String.format("%.1f", this.jointValue));
            // Written last, so the selected joint's text shows jointValue, which after
            // setJointAndValue is the drawing's value rather than the stored one.
            this.drawingFragment.setValueText(this.selectedJoint, this.jointValue);
        }
    }

    /**
     * Returns 0 for the add row or for any item that is not a PoseItem.
     */
    private int getPoseNum(ListItem item) {
        int result = 0;
        if (item instanceof PoseItem) {
            result = ((PoseItem)item).poseNumber;
        }
        return result;
    }

    private int getPoseCount() {
        // We have a additional element in poseList which represents an add button for pose.
        // So the actual count of poses should subtract one from poseList.size()
        return this.poseList.size()-1;
    }

    /**
     * Renumbers the poses 1..n by list position and maps the range endpoints by index. Example:
     * [P3, P1, P5, Add] with the range 1..5 gives indices 1 and 2, the poses become 1, 2, 3, and
     * the range becomes 2..3. The selection is cleared because its number may now name a different
     * pose.
     */
    private void sortPoseNumbers() {
        int startIdx = this.indexOfPose(this.fromPoseNum),
                endIdx = this.indexOfPose(this.toPoseNum);
        // Setting the counter to n means the next pose added gets n+1.
        this.poseCounter = this.getPoseCount();
        for (int i = 0; i < this.getPoseCount(); i++) {
            if (this.poseList.get(i) instanceof PoseItem) {
                ((PoseItem)this.poseList.get(i)).poseNumber = i + 1;
            }
        }
        this.fromPoseNum = this.poseNumAt(startIdx);
        this.toPoseNum = this.poseNumAt(endIdx);

        this.poseAdapter.notifyDataSetChanged();
        this.clearSelection();

        this.updateRangeUi(false);
    }

    /**
     * A custom range that runs from the first pose to the last is treated the same as all poses.
     * For example, with three poses a range whose endpoints sit at indices 0 and 2 is full.
     */
    private boolean isFullRange() {
        if (this.allFlag)
            return true;
        else if (this.getPoseCount() != 0) {
            int startIdx = this.indexOfPose(this.fromPoseNum),
                    endIdx = this.indexOfPose(this.toPoseNum);

            if (startIdx == 0 && endIdx == this.getPoseCount()-1)
                return true;
        }
        return false;
    }

    private void resetAllPoses(){
        this.allFlag = true;
    }

    /**
     * Zeros every joint; 0 stays 0 even for flagged joints. The robot is halted (gated) rather
     * than sent each zero, and loadJointValue then brings jointValue to 0.
     */
    private void resetToHome() {
        if (this.selectedPose != 0) {
            PoseItem pItem = this.findPoseByNum(this.selectedPose);
            if (pItem != null) {
                for (int jointId: this.getJointIds()) {
                    pItem.setValue(jointId, 0);
                }
                this.halt();
                this.loadJointValue();
                this.refreshJointUi();

                this.setMotionChanged(true);
            }
        }
    }
    /**
     * Copies the display values of joints 1–9 onto 10–18 and sends them. Because both the read and
     * the write go through mirrorIfNeeded, flips on either side are honoured: a flagged joint 2
     * storing 4.0 displays -4.0, and an unflagged joint 11 then stores -4.0.
     */
    private void copyLeftToRight() {
        if (this.selectedPose != 0) {
            PoseItem pItem = this.findPoseByNum(this.selectedPose);
            if (pItem != null) {
                SparseIntArray mirror = this.buildMirrorMap();
                int toJointId,
                        fromJointId;
                float value;
                for (int i = 0, len = mirror.size(); i < len; i++) {
                    fromJointId = mirror.keyAt(i);
                    toJointId = mirror.get(fromJointId);
                    value = pItem.getDisplayValue(fromJointId);
                    pItem.setValue(toJointId, value);
                    this.setRobotFloat(toJointId, value);
                }
                this.loadJointValue();
                this.refreshJointUi();

                this.setMotionChanged(true);
            }
        }
    }

    /**
     * Here the map key is the target and its value is the source, so joints 10–18 are copied onto
     * 1–9.
     */
    private void copyRightToLeft() {
        if (this.selectedPose != 0) {
            PoseItem pItem = this.findPoseByNum(this.selectedPose);
            if (pItem != null) {
                SparseIntArray mirror = this.buildMirrorMap();
                int toJointId,
                        fromJointId;
                float value;
                for (int i = 0, len = mirror.size(); i < len; i++) {
                    toJointId = mirror.keyAt(i);
                    fromJointId = mirror.get(toJointId);
                    value = pItem.getDisplayValue(fromJointId);
                    pItem.setValue(toJointId, value);
                    this.setRobotFloat(toJointId, value);
                }
                this.loadJointValue();
                this.refreshJointUi();

                this.setMotionChanged(true);
            }
        }
    }

    /**
     * Both values are read before either is written, so no temporary is lost. Example: if joint 1
     * shows 2.0 and joint 10 shows -1.0, afterwards joint 1 shows -1.0 and joint 10 shows 2.0.
     */
    private void swapRightLeft() {
        if (this.selectedPose != 0) {
            PoseItem pItem = this.findPoseByNum(this.selectedPose);
            if (pItem != null) {
                SparseIntArray mirror = this.buildMirrorMap();
                int firstJointId,
                    secondJointId;
                float firstValue, secondValue;
                for (int i = 0, len = mirror.size(); i < len; i++) {
                    firstJointId = mirror.keyAt(i);
                    firstValue = pItem.getDisplayValue(firstJointId);
                    secondJointId = mirror.get(firstJointId);
                    secondValue = pItem.getDisplayValue(secondJointId);

                    pItem.setValue(firstJointId, secondValue);
                    this.setRobotFloat(firstJointId, secondValue);
                    pItem.setValue(secondJointId, firstValue);
                    this.setRobotFloat(secondJointId, firstValue);
                }
                this.loadJointValue();
                this.refreshJointUi();

                this.setMotionChanged(true);
            }
        }
    }

    /**
     * Expects list indices 0..n-1 to hold only poses, meaning the add row is last; otherwise it
     * returns without sending. The Pose objects of the items go straight into the sequence.
     * Exceptions from sending are only printed.
     */
    private void testMotion() {
        if (this.getPoseCount() > 0) {
            Pose[] poseData = new Pose[this.getPoseCount()];
            for (int i = 0; i < this.getPoseCount(); i++) {
                if (this.poseList.get(i) instanceof PoseItem) {
                    poseData[i] = ((PoseItem)this.poseList.get(i)).poseData;
                } else
                    return;
            }
            try {
                this.sendRobotCommand(this.buildMotion(poseData));
                if (this.loopSwitch.isChecked()) {
                    // Dismissing this dialog resets the robot.
                    this.showOkDialog(
                            this.getResources().getString(R.string.stopTestMotion), "",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MotionEditorFragment.this.resetRobot();
                                }
                            });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The loop-all flag is true only when the switch is on and the range is full. The endpoints
     * are list indices, or -1 when the switch is off. Example: switch on, range P2..P3 in [P1, P2,
     * P3, Add] gives (false, 1, 2). With the all flag set and endpoints unset, it gives (true, -1,
     * -1).
     */
    private MotionSequence buildMotion(Pose[] poseData) {
        return new MotionSequence(
                this.loopSwitch.isChecked() && this.isFullRange(),
                this.loopSwitch.isChecked()?this.indexOfPose(this.fromPoseNum):-1,
                this.loopSwitch.isChecked()?this.indexOfPose(this.toPoseNum):-1,
                poseData);
    }

    /**
     * Passing null removes the listener, and the notify calls then skip it.
     */
    void setListener(MotionEditorListener listener) {
        if (listener == null) {
            this.listener = null;
        } else {
            this.listener = new WeakReference<>(listener);
        }
    }

    /**
     * Asks the host to refresh. It runs only after a successful save.
     */
    private void notifyListener() {
        if (this.listener != null) {
            this.listener.get().onRequestRefresh();
        }
    }

    /*
        implements PoseSettingsDialog.PoseSettingsListener
     */
    @Override
    public void onPosesChosen(boolean allPoses, int fromPose, int toPose) {
        // The dialog's choice is stored as given, without validateRange; the button text follows
        // through updateRangeUi.
        this.allFlag = allPoses;
        this.fromPoseNum = fromPose;
        this.toPoseNum = toPose;

        this.updateRangeUi(false);
        this.setMotionChanged(true);
    }

    /*
        implements MotionPickerDialog.MotionSelectionListener
     */
    @Override
    public void onMotionChosen(String name, MotionSequence motion){
        // A null motion is ignored. newMotion empties the list, then the poses are appended before
        // the add row with numbers 1..n.
        if (motion != null) {
            this.newMotion();
            this.setMotionName(name);

            for (Pose pose: motion.poses) {
                this.poseList.add(this.getPoseCount(), new PoseItem(++this.poseCounter, pose));
            }

            this.allFlag = motion.loopAllPoses;
            // Stored loop indices become pose numbers again; an index outside 0..n-1 becomes 0,
            // which leaves that endpoint unset.
            this.fromPoseNum = this.poseNumAt(motion.loopFromPoseIndex);
            this.toPoseNum = this.poseNumAt(motion.loopToPoseIndex);
            // Setting the switch fires its listener, which marks the motion changed; the
            // setMotionChanged(false) below undoes that, so a freshly opened motion counts as
            // unsaved-free.
            this.updateRangeUi(true);

            this.refreshList();

            this.setMotionChanged(false);
        }
    }

    @Override
    public void onMotionPicked(String name) {
        // The picked name is handed to RobotManager.removeMotion.
        RobotManager.getInstance().removeMotion(name);
    }

    /*
        implements SaveMotionDialog.MotionSaveListener
     */
    @Override
    public void onMotionSaved(String name) {
        // An empty motion is ignored. The name is set before building, so the listener hears it
        // even if saving throws; in that case an error dialog shows the message and the changed
        // flag stays set.
        try {
            if (this.getPoseCount() > 0) {
                this.setMotionName(name);
                Pose[] poseData = new Pose[this.getPoseCount()];
                int index = 0;
                // Walks the whole list and skips the add row, so the array is filled in display
                // order wherever that row sits.
                for (ListItem item: this.poseList) {
                    if (item instanceof PoseItem) {
                        poseData[index++] = ((PoseItem) item).poseData;
                    }
                }

                final MotionSequence motion = this.buildMotion(poseData);
                RobotManager.getInstance().setMotion(name, motion);
                this.notifyListener();
                this.setMotionChanged(false);
            }
        } catch (Exception e) {
            this.showOkDialog(this.getResources().getString(R.string.error),
                    e.getLocalizedMessage(),
                    null);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.drawingDataPath = this.getArguments().getString("robotDrawingDataPath");
            this.drawingDataFile = this.getArguments().getString("robotDrawingDataFile");
        }
        // Gives the list its add row before onCreateView builds the adapter over it.
        this.resetPoses();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_jrobot_motion_editor, container, false);

        // The drawing fragment is added as a child into its container, with this fragment
        // registered so that joint touches arrive in onValueChanged.
        this.drawingFragment = DrawingDataFragment.newInstance(drawingDataPath, drawingDataFile, true);
        this.drawingFragment.setValueListener(this);
        final FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.jrobotDrawing4MotionFragment, this.drawingFragment);
        fragmentTransaction.commit();

        this.poseAdapter = new PoseAdapter(this.poseList);
        final DragListView poseListView = (DragListView) view.findViewById(R.id.posesList);
        poseListView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        poseListView.setAdapter(this.poseAdapter, true);
        poseListView.setCanDragHorizontally(false);
        // The add row stays last only if nothing can be dropped below it, and addPose and
        // testMotion expect it there.
        poseListView.setCanNotDragBelowBottomItem(true);
        poseListView.setDisableReorderWhenDragging(true);
        poseListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(final int position) {
            }

            @Override
            public void onItemDragging(final int itemPosition, final float x, final float y) {
            }

            // A drag can move a range endpoint or reverse the order of the range, so the range is
            // checked on every drop; the motion counts as changed only if the row actually moved.
            @Override
            public void onItemDragEnded(final int fromPosition, final int toPosition) {
                MotionEditorFragment.this.validateRange();
                if (fromPosition != toPosition)
                    MotionEditorFragment.this.setMotionChanged(true);
            }
        });
        poseListView.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {
            @Override
            public void onItemSwipeStarted(ListSwipeItem item) {
            }

            @Override
            public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
            }
        });

        ((Button)view.findViewById(R.id.newMotionBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsaved edits must be confirmed before newMotion discards them; otherwise the
                // list is cleared at once.
                if (MotionEditorFragment.this.isChanged) {
                    MotionEditorFragment.this.showYesNoDialog(
                            MotionEditorFragment.this.getResources().getString(R.string.changedMotionNotSaved),
                            MotionEditorFragment.this.getResources().getString(R.string.confirmToCreateNewMotion),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        MotionEditorFragment.this.newMotion();
                                    }
                                }
                            });
                } else
                    MotionEditorFragment.this.newMotion();
            }
        });
        ((Button)view.findViewById(R.id.openMotionBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirmation as for a new motion, before the picker dialog opens.
                if (MotionEditorFragment.this.isChanged) {
                    MotionEditorFragment.this.showYesNoDialog(
                            MotionEditorFragment.this.getResources().getString(R.string.changedMotionNotSaved),
                            MotionEditorFragment.this.getResources().getString(R.string.confirmToOpenMotion),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        MotionEditorFragment.this.showOpenDialog();
                                    }
                                }
                            });
                } else
                    MotionEditorFragment.this.showOpenDialog();
            }
        });
        this.saveButton = (Button) view.findViewById(R.id.saveMotionBtn);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = MotionEditorFragment.this.getChildFragmentManager();
                // The tag check prevents a second save dialog when the button is tapped again
                // while one is already showing.
                if (fm.findFragmentByTag("dialog_save_motion") == null) {
                    SaveMotionDialog dialog = SaveMotionDialog.newInstance(MotionEditorFragment.this.motionName);
                    dialog.setListener(MotionEditorFragment.this);
                    dialog.show(MotionEditorFragment.this.getChildFragmentManager(), "dialog_save_motion");
                }
            }
        });
        this.testButton = (Button) view.findViewById(R.id.testMotionBtn);
        this.testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MotionEditorFragment.this.testMotion();
            }
        });
        this.loopSwitch = (Switch)view.findViewById(R.id.loopMotionSwitch);
        this.loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enables the range button and marks the motion changed.
                MotionEditorFragment.this.setFromPoseEnabled(isChecked);
            }
        });
        this.poseRangeButton = (Button) view.findViewById(R.id.fromPoseX2YBtn);
        this.poseRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = MotionEditorFragment.this.getChildFragmentManager();
                // The dialog gets the pose numbers in list order and the current range, and
                // answers through onPosesChosen.
                if (fm.findFragmentByTag("dialog_pose_settings") == null) {
                    PoseSettingsDialog dialog = PoseSettingsDialog.newInstance(
                            MotionEditorFragment.this.getPoseNumbers(),
                            MotionEditorFragment.this.allFlag,
                            MotionEditorFragment.this.fromPoseNum,
                            MotionEditorFragment.this.toPoseNum
                    );
                    dialog.setListener(MotionEditorFragment.this);
                    dialog.show(MotionEditorFragment.this.getChildFragmentManager(), "dialog_pose_settings");
                }
            }
        });
        this.left2RightButton = (Button) view.findViewById(R.id.left2RightBtn);
        this.left2RightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation text includes the selected pose number. The copy runs only on
                // the positive button.
                MotionEditorFragment.this.showYesNoDialog(
                        MotionEditorFragment.this.getResources().getString(R.string.copyLeft2Right),
                        String.format(
                                MotionEditorFragment.this.getResources().getString(R.string.confirmCopyLeftJointsToRight),
                                MotionEditorFragment.this.selectedPose),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    MotionEditorFragment.this.copyLeftToRight();
                                }
                            }
                        });
            }
        });
        this.right2LeftButton = (Button) view.findViewById(R.id.right2LeftBtn);
        this.right2LeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MotionEditorFragment.this.showYesNoDialog(
                        MotionEditorFragment.this.getResources().getString(R.string.copyRight2Left),
                        String.format(
                                MotionEditorFragment.this.getResources().getString(R.string.confirmCopyRightJointsToLeft),
                                MotionEditorFragment.this.selectedPose),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    MotionEditorFragment.this.copyRightToLeft();
                                }
                            }
                        });
            }
        });
        this.swapButton = (Button) view.findViewById(R.id.swapRightLeftBtn);
        this.swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MotionEditorFragment.this.showYesNoDialog(
                        MotionEditorFragment.this.getResources().getString(R.string.swapRightLeft),
                        String.format(
                                MotionEditorFragment.this.getResources().getString(R.string.confirmSwapRightLeftJoints),
                                MotionEditorFragment.this.selectedPose),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    MotionEditorFragment.this.swapRightLeft();
                                }
                            }
                        });
            }
        });
        this.homeButton = (Button) view.findViewById(R.id.homeBtn);
        this.homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MotionEditorFragment.this.showYesNoDialog(
                            MotionEditorFragment.this.getResources().getString(R.string.homePosition),
                            String.format(
                                    MotionEditorFragment.this.getResources().getString(R.string.confirmSetHomePos),
                                    MotionEditorFragment.this.selectedPose),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        MotionEditorFragment.this.resetToHome();
                                    }
                                }
                            });
                }
            });
        this.sortButton = (Button) view.findViewById(R.id.sortPoseNumsBtn);
        this.sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MotionEditorFragment.this.sortPoseNumbers();
                }
            });
        this.jointSeekBar = (SeekBar) view.findViewById(R.id.jointHomeValueSeekBar);
        this.jointSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Reverses the mapping in refreshJointUi: with max 200, progress 125 gives
                        // 2.5 and progress 0 gives -10.0. Only user moves write to the pose.
                        float newValue = (progress-seekBar.getMax()/2)/10f;
                        MotionEditorFragment.this.setJointValue(newValue);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        this.jointValueText = (TextView) view.findViewById(R.id.jointHomeValueEdit);
        this.jointValueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showValueDialog();
                }

                // After an error, the dialog's OK reopens this dialog, so the user is asked again
                // until a valid value is entered or the dialog is left without the positive
                // button.
                private void showValueDialog() {
                    final EditText input = new EditText(MotionEditorFragment.this.getContext());
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    input.append(MotionEditorFragment.this.jointValueText.getText());
                    // min is built with integer division before scaling, and max after it. With a
                    // max of 201, min is -10.0 and max is 10.05. The upper bound is inclusive, so
                    // with a max of 200 an entry of 10.0 is accepted.
                    final float minValue = -(float)(MotionEditorFragment.this.jointSeekBar.getMax()/2)/10f,
                            maxValue = MotionEditorFragment.this.jointSeekBar.getMax()/2f/10f;
                    MotionEditorFragment.this.showInputDialog(
                            String.format(
                                    MotionEditorFragment.this.getResources().getString(R.string.changeJointValue),
                                    MotionEditorFragment.this.selectedJoint),
                            String.format(
                                    MotionEditorFragment.this.getResources().getString(R.string.enterValueInRange),
                                    (int)minValue,
                                    (int)maxValue),
                            input,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        try {
                                            // Accepts signed decimals. A parse failure is logged
                                            // and, like a value out of range, falls through to the
                                            // error dialog.
                                            final float inputValue = Float.valueOf(input.getText().toString());
                                            if (inputValue >= minValue && inputValue <= maxValue) {
                                                MotionEditorFragment.this.setJointValue(inputValue);
                                                return;
                                            }
                                        } catch (Exception e) {
                                            Log.w(this.toString(), "Error when converting the value to float", e);
                                        }
                                        MotionEditorFragment.this.showOkDialog(
                                                MotionEditorFragment.this.getResources().getString(R.string.error),
                                                String.format(
                                                        MotionEditorFragment.this.getResources().getString(R.string.enterValueInRange),
                                                        minValue,
                                                        maxValue),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        showValueDialog();
                                                    }
                                                });
                                    }
                                }
                            });
                }
            });
        this.jointNumText = (TextView) view.findViewById(R.id.jointNumText);
        this.sendPoseSwitch = (Switch) view.findViewById(R.id.sendPoseToRobotSwitch);
        this.totalPosesText = (TextView) view.findViewById(R.id.totalPosesText);

        // Below code will be executed after the fragment's view is created.
        view.post(new Runnable() {
            @Override
            public void run() {
                // Resets the robot, halts it (gated), and brings the joint controls and list
                // buttons in line with the current state once the view exists.
                MotionEditorFragment.this.resetRobot();
                MotionEditorFragment.this.halt();
                MotionEditorFragment.this.refreshJointUi();
                MotionEditorFragment.this.refreshList();
            }
        });
        return view;
    }

    @Override
    public void stopRobot() {
        super.stopRobot();
        // After the base stop, the selection is dropped so no pose stays highlighted or editable.
        this.clearSelection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This halt is gated by the send switch like every other halt here.
        this.halt();
    }

    private void showOpenDialog() {
        FragmentManager fm = this.getChildFragmentManager();
        // Opens the motion picker only when no dialog with this tag is already showing; a choice
        // arrives through onMotionChosen.
        if (fm.findFragmentByTag("dialog_open_motion") == null) {
            MotionPickerDialog dialog = MotionPickerDialog.newInstance();
            dialog.setListener(this);
            dialog.show(this.getChildFragmentManager(), "dialog_open_motion");
        }
    }
}
