package com.galvoto.kiddocode.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.databinding.DataBindingUtil;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.galvoto.kiddocode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabsBindingTest {

    @Test
    public void tuningLayoutIsBoundThroughTheAppMapper() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MainTabsBinding binding = DataBindingUtil.setContentView(activity, R.layout.activity_jrobot_tuning);

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content.getChildAt(0), binding.getRoot());
        assertSame(activity.findViewById(R.id.container), binding.container);
        assertSame(activity.findViewById(R.id.doneBtn), binding.doneBtn);
        assertSame(activity.findViewById(R.id.titleText), binding.titleText);
        assertEquals(3, binding.tabs.getTabCount());
        assertEquals(activity.getString(R.string.jointCalibration), binding.tabs.getTabAt(1).getText().toString());
    }
}
