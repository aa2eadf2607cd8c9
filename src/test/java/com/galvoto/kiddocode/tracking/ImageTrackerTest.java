/*
 * Checks that ImageTracker finds a stored reference photo inside a larger camera frame and reports
 * where. The reference picture is drawn from a fixed seed, saved as PNG through PhotoStore under
 * the name ref, loaded with addReference, then pasted into a grey frame at a known place; process
 * followed by update hands the match to the listener, and getBoundingBox returns its corners.
 */
package com.galvoto.kiddocode.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvoto.kiddocode.api.StartStopListener;
import com.galvoto.kiddocode.media.PhotoStore;

import java.lang.reflect.Proxy;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTrackerTest {

    private JSONArray found;

    /** A 160x120 picture of coloured rectangles and circles, the same every run. */
    private static Mat reference() {
        Mat ref = new Mat(120, 160, CvType.CV_8UC3, new Scalar(255, 255, 255));
        // The fixed seed 7 gives the same 40 shapes every run, so the match is reproducible.
        Random rnd = new Random(7);
        for (int i = 0; i < 40; i++) {
            Scalar c = new Scalar(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
            Point p = new Point(rnd.nextInt(160), rnd.nextInt(120));
            // Even passes draw filled rectangles 10 to 39 px on a side, odd passes filled circles
            // of radius 5 to 19; shapes may run past the edge and are clipped.
            if (i % 2 == 0) {
                Imgproc.rectangle(ref, p, new Point(p.x + 10 + rnd.nextInt(30), p.y + 10 + rnd.nextInt(30)), c, -1);
            } else {
                Imgproc.circle(ref, p, 5 + rnd.nextInt(15), c, -1);
            }
        }
        return ref;
    }

    @Test
    public void referencePhotoIsFoundAndBoxedInAFrame() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        Mat ref = reference();
        MatOfByte png = new MatOfByte();
        Imgcodecs.imencode(".png", ref, png);
        PhotoStore store = PhotoStore.getInstance();
        store.setRootFolder("image-tracker-test");
        // A proxy that returns null for every call satisfies the store's callback.
        store.setCallback((StartStopListener) Proxy.newProxyInstance(StartStopListener.class.getClassLoader(),
                new Class<?>[]{StartStopListener.class}, (proxy, method, args) -> null));
        // The store is marked loaded and checked before writing, so writeFile has a ready store.
        store.markLoaded();
        store.ensureLoaded();
        store.writeFile(png.toArray(), "ref", "ref");

        ImageTracker tracker = new ImageTracker();
        tracker.setListener(new ResultListener2() {
            public void onResult(JSONArray results) { found = results; }
            public void onEmpty() { }
        });
        assertTrue(tracker.addReference("ref"));
        Mat frame = new Mat(240, 320, CvType.CV_8UC3, new Scalar(128, 128, 128));
        // submat takes rows 80 to 200 and columns 100 to 260, exactly the 120x160 reference, so
        // the expected box runs from (100, 80) to (260, 200).
        ref.copyTo(frame.submat(80, 200, 100, 260));

        tracker.process(frame);
        // The listener is checked only after update, so found must be set by then.
        tracker.update();

        assertEquals(1, found.length());
        assertEquals("ref", found.getJSONObject(0).getString("name"));
        JSONObject box = new JSONObject(tracker.getBoundingBox("ref"));
        // A 3 px tolerance on each corner allows for the tracker's estimate of where the reference
        // lies.
        assertEquals(100, box.getDouble("topleft_x"), 3);
        assertEquals(80, box.getDouble("topleft_y"), 3);
        assertEquals(260, box.getDouble("bottomright_x"), 3);
        assertEquals(200, box.getDouble("bottomright_y"), 3);
    }
}
