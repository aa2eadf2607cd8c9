/*
 * Builds the robot settings screen as a ListView of mixed rows: a header, nine servo rotation
 * rows, a second header and a factory home mode row. Each row type inflates its own layout and
 * binds its own widgets, and SettingsAdapter only forwards getView to the row at that position.
 * Switch and radio changes are written straight through setServoReversed and setAllZeroesMode.
 * Each time a row is bound, its current state is read back through isServoReversed or
 * isAllZeroesMode.
 */
package com.galvoto.kiddocode.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.galvoto.kiddocode.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends RobotFragment {
    /**
     * Each row builds or rebinds its own view. prev is the recycled view, which may come from a
     * different row type.
     */
    private abstract class SettingsRow {
        @NonNull
        abstract View getRowView(Context ctx, View prev, ViewGroup parent);
    }

    private class HeaderRow extends SettingsRow {
        String title;

        HeaderRow(String title) {
            this.title = title;
        }

        private class HeaderHolder {
            TextView titleText;

            private HeaderHolder(View view) {
                titleText = (TextView) view.findViewById(R.id.titleText);
            }
        }

        @NonNull
        @Override
        View getRowView(Context ctx, View prev, ViewGroup parent) {
            // The adapter reports a single view type, so a recycled view may belong to another
            // kind of row. The tag check catches that and inflates a fresh header instead.
            HeaderHolder holder = null;
            if(prev != null && prev.getTag() instanceof HeaderHolder) {
                holder = (HeaderHolder)prev.getTag();
            }
            if(prev == null || holder == null) {
                prev = LayoutInflater.from(ctx).inflate(R.layout.row_settings_jrobot_header, parent, false);
                holder = new HeaderHolder(prev);
                prev.setTag(holder);
            }
            holder.titleText.setText(title);

            return prev;
        }
    }

    private class ServoRotationRow extends SettingsRow {
        /**
         * Rows 1 to 9 label servos n and n + 9, but the switch reads and writes only servo n + 9.
         */
        int servoIndex;

        ServoRotationRow(int servoIndex) {
            this.servoIndex = servoIndex;
        }

        private class ServoRotationHolder {
            TextView firstNumText;
            TextView secondNumText;
            Switch modeSwitch;

            private ServoRotationHolder(View view) {
                firstNumText = (TextView) view.findViewById(R.id.firstServoNumText);
                secondNumText = (TextView) view.findViewById(R.id.secondServoNumText);
                modeSwitch = (Switch) view.findViewById(R.id.modeSwitch);
            }
        }

        @NonNull
        @Override
        View getRowView(Context ctx, View prev, ViewGroup parent) {
            ServoRotationHolder holder = null;
            if(prev != null && prev.getTag() instanceof ServoRotationHolder) {
                holder = (ServoRotationHolder)prev.getTag();
            }
            if(prev == null || holder == null) {
                prev = LayoutInflater.from(ctx).inflate(R.layout.row_settings_jrobot_servo_rot, parent, false);
                holder = new ServoRotationHolder(prev);
                prev.setTag(holder);
            }
            // For example, row 3 shows 3 and 12, and its switch controls servo 12.
            holder.firstNumText.setText(String.valueOf(servoIndex));
            holder.secondNumText.setText(String.valueOf(servoIndex + 9));
            boolean checked = isServoReversed(servoIndex + 9);
            // Removing the listener first keeps setChecked on a recycled view from firing the
            // previous binding's listener and writing to its servo.
            holder.modeSwitch.setOnCheckedChangeListener(null);
            holder.modeSwitch.setChecked(checked);
            holder.modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setServoReversed(servoIndex + 9, isChecked);
                }
            });
            return prev;
        }
    }

    private class FactoryResetRow extends SettingsRow {
        private class FactoryResetHolder {
            RadioGroup modeGroup;

            private FactoryResetHolder(View view) {
                modeGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
            }
        }

        @NonNull
        @Override
        View getRowView(Context ctx, View prev, ViewGroup parent) {
            FactoryResetHolder holder = null;
            if(prev != null && prev.getTag() instanceof FactoryResetHolder) {
                holder = (FactoryResetHolder)prev.getTag();
            }
            if(prev == null || holder == null) {
                prev = LayoutInflater.from(ctx).inflate(R.layout.row_settings_jrobot_factory_home, parent, false);
                holder = new FactoryResetHolder(prev);
                prev.setTag(holder);
            }

            // The radio reflects the stored mode on every bind. The new listener is attached after
            // the check, so the check itself writes nothing through it.
            if(isAllZeroesMode()) {
                holder.modeGroup.check(R.id.allZeroesRadio);
            }
            else {
                holder.modeGroup.check(R.id.jrobotRadio);
            }
            holder.modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any checked ID other than allZeroesRadio, including the jrobot one, turns
                    // all-zeroes mode off.
                    boolean all0 = (checkedId == R.id.allZeroesRadio);
                    setAllZeroesMode(all0);
                }
            });
            return prev;
        }
    }

    private class SettingsAdapter extends ArrayAdapter<SettingsRow> {
        SettingsAdapter(Context ctx, List<SettingsRow> rows) {
            // The resource ID 0 is never used, because getView is overridden and the adapter never
            // inflates views itself.
            super(ctx, 0, rows);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getItem(position).getRowView(getContext(), convertView, parent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jrobot_settings, container, false);
        List<SettingsRow> rows = new ArrayList<SettingsRow>();
        // The order of adds sets the screen: header, servo rows 1 to 9, joint settings header,
        // then the factory home row.
        rows.add(new HeaderRow(getResources().getString(R.string.reverseServoRotation)));
        rows.add(new ServoRotationRow(1));
        rows.add(new ServoRotationRow(2));
        rows.add(new ServoRotationRow(3));
        rows.add(new ServoRotationRow(4));
        rows.add(new ServoRotationRow(5));
        rows.add(new ServoRotationRow(6));
        rows.add(new ServoRotationRow(7));
        rows.add(new ServoRotationRow(8));
        rows.add(new ServoRotationRow(9));
        rows.add(new HeaderRow(getResources().getString(R.string.jointSettings)));
        rows.add(new FactoryResetRow());
        SettingsAdapter adapter = new SettingsAdapter(getContext(), rows);
        ((ListView)view.findViewById(R.id.settingsList)).setAdapter(adapter);
        return view;
    }
}
