/*
 * Wraps a TensorFlow Lite interpreter that scores an input against a list of labels and returns
 * label and score pairs sorted from highest to lowest score. loadModel comes first: it loads the
 * native library once, creates the interpreter, allocates a float input buffer when the model's
 * first input has four or more dimensions, and keeps the labels only if their count equals the
 * last dimension of the first output. Images go through fillInputFromBitmap and then
 * predictFromInputBuffer, while predict takes a raw float array. Most failures are reported
 * through MlCommandHandler's notifyError and signalled by a false or null return.
 */
package com.galvoto.kiddocode.ml;

import android.graphics.Bitmap;
import android.util.Log;

import com.galvoto.kiddocode.util.DebugSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TfLiteModel{
    /**
     * Null until loadModel creates an interpreter; the predict methods return null while it is
     * null.
     */
    private org.tensorflow.lite.Interpreter interpreter;
    private org.tensorflow.lite.Interpreter.Options options;
    private List<String> labels = new ArrayList<>();

    /**
     * Direct, native-order buffer of 4-byte floats sized from the input tensor shape; it stays
     * null when the model input has fewer than four dimensions, and fillInputFromBitmap then
     * refuses images.
     */
    private ByteBuffer inputBuffer = null;
    private int[] pixels = null;
    /**
     * True only after fillInputFromBitmap has filled inputBuffer for the current model; loadModel
     * and a failed size check set it back to false.
     */
    private boolean inputReady = false;
    /**
     * Static, so the native library is loaded at most once per process no matter how many models
     * are created.
     */
    private static boolean nativeLoaded = false;

    public TfLiteModel() {
        interpreter = null;
        inputBuffer = null;
        pixels = null;
        inputReady = false;
    }

    /**
     * Pairs label i with score data[i] and sorts by descending score; Collections.sort is stable,
     * so equal scores keep label order. E.g. labels [cat, dog] with scores [0.2, 0.8] give dog 0.8
     * first, then cat 0.2.
     */
    private List<PredictResult> rankLabels(float[] data){
        List<PredictResult> results = new ArrayList<>();
        for(int i=0; i<labels.size(); i++){
            results.add(new PredictResult(labels.get(i), data[i]));
        }
        Collections.sort(results, new ScoreComparator());
        return results;
    }

    private void closeInterpreter() {
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
    }

    /**
     * Runs the model on the buffer filled by fillInputFromBitmap; the output array of shape
     * [1][labels.size()] relies on the label count checked against the output tensor in loadModel.
     */
    public List<PredictResult> predictFromInputBuffer() {
        if (!inputReady || interpreter == null) {
            return null;
        }

        try {
            float[][] outputs = new float[1][labels.size()];
            interpreter.run(this.inputBuffer);
            interpreter.getOutputTensor(0).copyTo(outputs);
            return rankLabels(outputs[0]);
        } catch (Exception e) {
            MlCommandHandler.getInstance().notifyError("predict failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Works like predictFromInputBuffer but passes the float array straight to the interpreter; an
     * array that does not fit the model input throws, and the exception is logged and reported.
     */
    public List<PredictResult> predict(float[] data) {
        if (data == null || interpreter == null) {
            return null;
        }

        try {
            float[][] outputs = new float[1][labels.size()];
            interpreter.run(data);
            interpreter.getOutputTensor(0).copyTo(outputs);
            return rankLabels(outputs[0]);
        } catch (Exception e) {
            Log.d("SK_TFLiteModel", "predict error: " + e.getMessage());
            MlCommandHandler.getInstance().notifyError("predict error: " + e.getMessage());
        }

        return null;
    }

    public boolean fillInputFromBitmap(Bitmap bitmap, boolean gray) {
        if (bitmap == null) {
            return false;
        }
        String errMsg = "";
        // The do/while(false) acts as a breakable block, so each failure below falls through to a
        // single notifyError call.
        do {
            if (inputBuffer == null) {
                errMsg = String.format("predict failed: the tflite model is not for predicting image");
                break;
            }
            inputReady = false;
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final int  channel = (gray)? 1: 3;

            // The buffer needs 4 bytes per channel per pixel, so a 28x28 gray bitmap needs
            // 28*28*1*4 = 3136 bytes and a 224x224 colour one 602112; the bitmap is not scaled to
            // fit.
            if (inputBuffer.capacity() != width*height*channel*4 || pixels.length != width*height) {
                errMsg = String.format("predict failed: Provided data count %d must match the required count %d.",
                        width*height*channel*4, inputBuffer.capacity());
                break;
            }

            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            inputBuffer.rewind();
            // Pixels are written row by row from their packed ARGB ints. Colour mode writes red,
            // then green, then blue, each scaled to 0..1; gray mode writes only the lowest byte,
            // the blue channel, as the single value.
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    final int pixelValue = pixels[i * width + j];
                    if (!gray) {
                        inputBuffer.putFloat(((pixelValue >> 16) & 0xFF) / 255.0f);
                        inputBuffer.putFloat(((pixelValue >> 8) & 0xFF) / 255.0f);
                    }
                    inputBuffer.putFloat((pixelValue & 0xFF) / 255.0f);
                }
            }
            inputReady = true;
            return true;
        } while(false);
        MlCommandHandler.getInstance().notifyError(errMsg);
        return false;
    }

    /**
     * Orders results by descending score so the best match comes first.
     */
    private class ScoreComparator implements Comparator<PredictResult> {
        public int compare(PredictResult a, PredictResult b) {
            if (a.score > b.score) {
                return -1;
            } else if (a.score < b.score) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * State from any previous model is dropped before loading, so a failed load leaves no input
     * buffer and an empty label list.
     */
    public boolean loadModel(String modelPath, List<String> labels) {
        this.labels = new ArrayList<>();
        closeInterpreter();
        inputBuffer = null;
        pixels = null;
        inputReady = false;

        try {
            File modelFile = new File(modelPath);
            loadNativeLibrary();
            interpreter = new org.tensorflow.lite.Interpreter(modelFile, options);
            if (interpreter == null) {
                MlCommandHandler.getInstance().notifyError("Load Model Failed: model file failed to parse");
                return false;
            }
            org.tensorflow.lite.Tensor inputTensor = interpreter.getInputTensor(0);
            // Inputs with four or more dimensions are taken as images laid out batch, height,
            // width, channels: pixels gets height*width entries and the buffer room for
            // batch*height*width*channels floats. Only the first four dimensions are used.
            if (inputTensor.numDimensions() > 3) {
                int[] inputShape = inputTensor.shape();
                this.inputBuffer = ByteBuffer.allocateDirect(inputShape[0] * inputShape[1] * inputShape[2] * inputShape[3] * 4);
                this.inputBuffer.order(ByteOrder.nativeOrder());
                pixels = new int[inputShape[1] * inputShape[2]];
                inputReady = false;
            }
            if (DebugSettings.getInstance().isDebugEnabled()) {
                int[] inputShape = inputTensor.shape();
                for (int i=0; i< inputTensor.numDimensions(); ++i) {
                    Log.d("SK_TFLiteModel", "*** inputTensor " + i + ": " +  inputShape[i]);
                }
                Log.d("SK_TFLiteModel", "dataType: " + inputTensor.dataType().toString());
            }
            org.tensorflow.lite.Tensor outputTensor = interpreter.getOutputTensor(0);
            int[] outputShape = outputTensor.shape();
            // The labels are kept only when their count equals the last output dimension, e.g. an
            // output shape of [1, 10] needs exactly 10 labels.
            if (outputShape[outputTensor.numDimensions()-1] != labels.size()) {
                String errMsg = "Load Model Failed: the number of Labels does not match the output tensor";
                MlCommandHandler.getInstance().notifyError(errMsg);
                return false;
            }
            this.labels = labels;
            return true;
        } catch (Exception ex) {
            String errMsg = "Load Model Failed: " + ex.getMessage();
            MlCommandHandler.getInstance().notifyError(errMsg);;
        }
        return false;
    }

    /**
     * The served org.tensorflow.lite classes do not load their JNI library: it is copied out of
     * the class path (native/lib/) and loaded once, before the first Interpreter. Only x86_64
     * Linux has one.
     */
    private static synchronized void loadNativeLibrary() throws IOException {
        if (nativeLoaded) {
            return;
        }
        String name = System.mapLibraryName("tensorflowlite_jni");
        InputStream in = TfLiteModel.class.getResourceAsStream("/native/lib/" + name);
        if (in == null) {
            throw new IOException("no " + name + " on the class path");
        }
        // The library is copied to a temporary file because System.load needs a file system path
        // rather than a class path resource, and the file is removed when the JVM exits.
        File lib = File.createTempFile("tflite", name);
        lib.deleteOnExit();
        try {
            Files.copy(in, lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        try {
            System.load(lib.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            throw new IOException(e.getMessage());
        }
        nativeLoaded = true;
    }
}
