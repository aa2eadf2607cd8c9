package com.galvoto.kiddocode.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.galvoto.kiddocode.model.ListItem;
import com.galvoto.kiddocode.standin.StandInData;
import com.galvoto.kiddocode.standin.WebServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric the way a person would: from the launcher intent, against the
 * stand-in server on this machine, following each activity the app starts.
 */
class AppRunner {
    final WebServiceStandIn server;

    /** Starts the stand-in server on a copy of stubs/server-data and points the app at it. */
    AppRunner() throws IOException {
        server = StandInData.start(StandInData.copy());
    }

    /** The intent the launcher sends: the manifest's MAIN/LAUNCHER activity. */
    static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity an intent names. */
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, and returns that one's intent. */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the row of a list whose label is the given one, and returns its position. */
    static int row(Activity activity, int listId, String label) {
        ListView list = activity.findViewById(listId);
        waitFor(() -> find(list, label) >= 0);
        return find(list, label);
    }

    /** Clicks a row of a list, as a tap on it would. */
    static void click(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** The position of the row whose label is the given one, or -1. */
    static int find(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++)
            if (label.equals(((ListItem) list.getItemAtPosition(i)).label))
                return i;
        return -1;
    }

    /** Draws the activity's window into a PNG file. */
    static void capture(Activity activity, File file) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
