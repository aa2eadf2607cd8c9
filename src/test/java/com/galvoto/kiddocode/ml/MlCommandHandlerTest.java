/*
 * Tests MlCommandHandler's capture and training-file path and TfLiteModel's prediction. The
 * handler from getInstance is reset before each test and given a listener that turns each callback
 * into a string in a queue. Commands go in as JSON, frames go in through onImage, and next() waits
 * for the events in order. The prediction test builds a tiny TensorFlow Lite model with
 * FlatBuffers, so its scores can be worked out by hand.
 */
package com.galvoto.kiddocode.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.galvoto.kiddocode.storage.FileManager;
import com.google.flatbuffers.FlatBufferBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MlCommandHandlerTest {

    /**
     * A blocking queue, so next() can wait up to 10 seconds for events that may arrive from
     * another thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final MlCommandHandler handler = MlCommandHandler.getInstance();

    @Before
    public void setUp() {
        // Clears capture settings and samples an earlier test left on the instance getInstance
        // returns.
        handler.reset();
        handler.setListener(new MlCaptureListener() {
            public void onModelLoaded(String errmsg, String callback) { events.add("loaded:" + errmsg); }
            public void onError3(String errmsg) { events.add("error:" + errmsg); }
            public void onPredictResult(String callback) { events.add("predict:" + callback); }
            public void onCaptureDone(String callback) { events.add("captured:" + callback); }
            public void onDownloadStarted() { events.add("started"); }
            public void onSlotSelected(String callback) { events.add("slot:" + callback); }
            public void onFileGenerated(String callback) { events.add("generated:" + callback); }
        });
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void capturedFramesOfTwoLabelsMakeATrainingFile() throws Exception {
        // A capture sent before capture_video_config is refused with an error event.
        handler.dispatchCommand(new JSONObject("{cmd:capture_one_frame,label:cat,callback:c}"));
        assertEquals("error:Capture parameters are not configured yet", next());
        // Crops the 8x8 frame to its left 4x8, shrinks that to 2x2 and turns it gray.
        handler.dispatchCommand(new JSONObject("{cmd:capture_video_config,config:["
                + "{type:cropImage,left:0,top:0,width:4,height:8},{type:resizeImage,width:2,height:2},"
                + "{type:colorMode,value:mono}]}"));
        handler.dispatchCommand(new JSONObject("{cmd:capture_one_frame,label:'',callback:c}"));
        assertEquals("error:Capture Data Error: label is empty", next());

        handler.dispatchCommand(new JSONObject("{cmd:capture_one_frame,label:cat,callback:c1}"));
        // The pending capture takes the next frame given to onImage, so white is labelled cat and
        // red dog.
        handler.onImage(solid(Color.WHITE));
        assertEquals("captured:c1", next());
        handler.dispatchCommand(new JSONObject("{cmd:capture_one_frame,label:dog,callback:c2}"));
        handler.onImage(solid(Color.RED));
        assertEquals("captured:c2", next());
        // Writing the file reports started first, then generated with the callback.
        handler.dispatchCommand(new JSONObject("{cmd:generate_training_file,name:t.txt,callback:g}"));
        assertEquals("started", next());
        assertEquals("generated:g", next());

        // getModelPath points into ml/model, so two parents up is the ml folder that holds
        // traindata.
        File ml = new File(FileManager.getInstance().getModelPath("t.txt")).getParentFile().getParentFile();
        File file = new File(ml, "traindata/t.txt");
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // One header line plus one line per captured frame: 1 + 2 = 3.
        assertEquals(3, lines.size());
        // After "input|" the header lists the labels, separated by commas, in an order the test
        // does not assume.
        List<String> labels = Arrays.asList(lines.get(0).replace("input|", "").split(","));
        assertEquals(2, labels.size());
        for (String line : lines.subList(1, 3)) {
            // Each sample is a PNG data URL, then "|", then a one-hot vector over the header's
            // labels.
            String[] parts = line.replace("data:image/png;base64, ", "").split("\\|");
            byte[] png = Base64.decode(parts[0], Base64.DEFAULT);
            Bitmap frame = BitmapFactory.decodeByteArray(png, 0, png.length);
            // The resize step gave a frame 2 pixels wide.
            assertEquals(2, frame.getWidth());
            // White stays white; red becomes the gray of its luma (0.299 * 255 = 76).
            String label = frame.getPixel(1, 1) == Color.WHITE ? "cat" : "dog";
            if (label.equals("dog")) {
                assertEquals(Color.rgb(76, 76, 76), frame.getPixel(1, 1));
            }
            // The label at header position 0 must carry "1,0" and the other "0,1".
            assertEquals(labels.indexOf(label) == 0 ? "1,0" : "0,1", parts[1]);
        }
    }

    @Test
    public void predictRanksLabelsByScore() throws Exception {
        // The model bytes go to a temp file because loadModel takes a path.
        File model = File.createTempFile("model", ".tflite");
        FileOutputStream out = new FileOutputStream(model);
        out.write(fullyConnectedModel());
        out.close();
        TfLiteModel engine = new TfLiteModel();
        // The served TensorFlow Lite runtime exists for x86_64 only (see README): elsewhere the
        // model fails to load, which is reported instead of crashing.
        boolean served = System.getProperty("os.arch").matches("amd64|x86_64");
        assertEquals(served, engine.loadModel(model.getPath(), Arrays.asList("a", "b", "c")));
        if (!served)
            return;

        // Scores are inputs 0, 1 and 3, so a = 0.2, b = 0.9 and c = 0.5, ranked highest first as
        // b, c, a.
        List<PredictResult> ranked = engine.predict(new float[]{0.2f, 0.9f, 0f, 0.5f});
        assertEquals("b c a", ranked.get(0).label + " " + ranked.get(1).label + " " + ranked.get(2).label);
        assertEquals(0.9f, ranked.get(0).score, 1e-6);

        // A 2x2 gray frame fills the [1,2,2,1] input from each pixel's low byte.
        Bitmap frame = Bitmap.createBitmap(new int[]{Color.WHITE, Color.BLACK, Color.BLACK, Color.rgb(51, 51, 51)},
                2, 2, Bitmap.Config.ARGB_8888);
        // Inputs become 1, 0, 0 and 51 / 255 = 0.2, so a = 1, b = 0 and c = 0.2, ranked a, c, b.
        assertTrue(engine.fillInputFromBitmap(frame, true));
        ranked = engine.predictFromInputBuffer();
        assertEquals("a c b", ranked.get(0).label + " " + ranked.get(1).label + " " + ranked.get(2).label);
        assertEquals(0.2f, ranked.get(1).score, 1e-6);
    }

    /**
     * A TensorFlow Lite model: input [1,2,2,1] float32, one FULLY_CONNECTED op whose weights pick
     * inputs 0, 1 and 3 as the scores of labels a, b and c; output [1,3].
     */
    private static byte[] fullyConnectedModel() {
        // FlatBuffers are built back to front, so each vector, string and child table is made
        // before the table that points at it.
        FlatBufferBuilder b = new FlatBufferBuilder(1024);
        // Buffer 0 holds no data; the input and output tensors use it because they have no
        // constant contents.
        int empty = table(b, 1);
        // Twelve weights form three rows of four, one row per label, each with a single 1 at the
        // input it picks.
        int weights = table(b, 1, floats(b, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1));
        // A zero bias, so each score equals its picked input.
        int bias = table(b, 1, floats(b, 0, 0, 0));
        int buffers = offsets(b, empty, weights, bias);
        // Tensor indices 0 to 3 are in, w, b and out; after each name come its buffer index and
        // then its shape.
        int[] tensors = {
                tensor(b, "in", 0, 1, 2, 2, 1), tensor(b, "w", 1, 3, 4),
                tensor(b, "b", 2, 3), tensor(b, "out", 0, 1, 3)};
        // The op reads tensors 0, 1 and 2 and writes tensor 3.
        int opInputs = ints(b, 0, 1, 2);
        int opOutputs = ints(b, 3);
        // An empty options table, which the op still links to.
        b.startTable(0);
        int options = b.endTable();
        // The operator table: opcode index 0, then its inputs, its outputs, the options type and
        // the options.
        b.startTable(5);
        b.addInt(0, 0, -1);
        b.addOffset(1, opInputs, 0);
        b.addOffset(2, opOutputs, 0);
        b.addByte(3, (byte) 8, -1); // BuiltinOptions.FullyConnectedOptions
        b.addOffset(4, options, 0);
        int op = b.endTable();
        // The subgraph takes tensor 0 as input and tensor 3 as output and runs the single
        // operator.
        int subgraph = table(b, 4, offsets(b, tensors), ints(b, 0), ints(b, 3), offsets(b, op));
        b.startTable(4);
        b.addByte(0, (byte) 9, -1); // BuiltinOperator.FULLY_CONNECTED
        b.addInt(2, 1, -1);
        b.addInt(3, 9, -1);
        int opcode = b.endTable();
        int opcodes = offsets(b, opcode);
        int subgraphs = offsets(b, subgraph);
        b.startTable(5);
        b.addInt(0, 3, -1);
        b.addOffset(1, opcodes, 0);
        b.addOffset(2, subgraphs, 0);
        b.addOffset(4, buffers, 0);
        // Finishes the model table, which holds opcodes, subgraphs and buffers, with the "TFL3"
        // file identifier.
        b.finish(b.endTable(), "TFL3");
        return b.sizedByteArray();
    }

    private static int tensor(FlatBufferBuilder b, String name, int buffer, int... shape) {
        // Shape and name are created before startTable, because FlatBuffers cannot build another
        // object while a table is open.
        int shapeVector = ints(b, shape);
        int nameString = b.createString(name);
        b.startTable(4);
        b.addOffset(0, shapeVector, 0);
        b.addByte(1, (byte) 0, -1); // FLOAT32
        b.addInt(2, buffer, -1);
        b.addOffset(3, nameString, 0);
        return b.endTable();
    }

    /** A table whose fields are the given offsets, in order. */
    private static int table(FlatBufferBuilder b, int fields, int... values) {
        // Fields without a value stay unset, as with table(b, 1) for the empty buffer.
        b.startTable(fields);
        for (int i = 0; i < values.length; i++) {
            b.addOffset(i, values[i], 0);
        }
        return b.endTable();
    }

    private static int floats(FlatBufferBuilder b, float... values) {
        // Floats are laid out little-endian, as FlatBuffers stores them, then copied into a byte
        // vector aligned to 16.
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) {
            bytes.putFloat(v);
        }
        b.startVector(1, bytes.capacity(), 16);
        // Bytes are added last to first because the builder prepends, so the vector reads in the
        // original order.
        for (int i = bytes.capacity() - 1; i >= 0; i--) {
            b.addByte(bytes.get(i));
        }
        return b.endVector();
    }

    private static int ints(FlatBufferBuilder b, int... values) {
        b.startVector(4, values.length, 4);
        // Added in reverse for the same reason as the bytes in floats.
        for (int i = values.length - 1; i >= 0; i--) {
            b.addInt(values[i]);
        }
        return b.endVector();
    }

    private static int offsets(FlatBufferBuilder b, int... values) {
        b.startVector(4, values.length, 4);
        for (int i = values.length - 1; i >= 0; i--) {
            // addOffset turns each earlier table offset into a relative one as it goes in.
            b.addOffset(values[i]);
        }
        return b.endVector();
    }
}
