/*
 * Acts as the one controller for on-device machine-learning commands. JSON commands arrive through
 * dispatchCommand, camera frames through onImage, cloud config results through onSuccess and
 * onError, and text queries through handle. A network config builds the input transforms and asks
 * the web service for a slot's config. A successful reply downloads and loads the model, which
 * enables prediction. Predict-snapshot and capture commands only arm flags; the next frame from
 * onImage is copied and handled on a new thread. Results reach the listener by callback name, and
 * threads lock on the current frame and the results list.
 */
package com.galvoto.kiddocode.ml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galvoto.kiddocode.api.LabelsListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.media.MediaManager;
import com.galvoto.kiddocode.network.CommandHandler;
import com.galvoto.kiddocode.robot.ImageListener;
import com.galvoto.kiddocode.storage.FileManager;
import com.galvoto.kiddocode.util.RandomStringGenerator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MlCommandHandler implements LabelsListener, CommandHandler, ImageListener {

    /**
     * Created lazily by getInstance; the private constructor keeps every caller on this one
     * object.
     */
    private static MlCommandHandler instance = null;

    private String modelCallback = "";
    private String predictCallback = "";
    private String slot = "";
    /**
     * Labels from the last successful cloud config; they are handed to the engine together with
     * the downloaded model file.
     */
    private List<String> labels;
    /**
     * Set only when a model load reports no error, and cleared by each network config, so predict
     * commands are refused until the new model loads.
     */
    private boolean modelLoaded = false;
    /**
     * Becomes true only after a capture config's array has been read, and gates capture_one_frame.
     */
    private boolean paramsConfigured = false;
    /**
     * A one-shot request that the next onImage call clears. A pending snapshot on the same frame
     * takes priority.
     */
    private boolean captureRequested = false;
    private String captureLabel = "";
    private String captureCallback = "";
    private String trainingCallback = "";
    private MlCaptureListener listener = null;
    private TfLiteModel engine = new TfLiteModel();

    /**
     * Random text refreshed after each successful image prediction. getFrameForToken gives out the
     * frame only for this value, and handle reports it after the "mlPImg," prefix.
     */
    private String imageToken = "";
    /**
     * The bitmap being predicted on. Each input transform replaces it, and releaseFrame recycles
     * it.
     */
    private Bitmap currentFrame = null;
    /**
     * Latest predictions, read by index in getPredictResultText. Prediction threads assign a new
     * list here, an empty one when the engine returns null.
     */
    private List<PredictResult> predictResults = new ArrayList<PredictResult>();
    private boolean pendingSnapshot = false;

    /**
     * inputMono governs the model's input frames and outputMono the captured training frames. Both
     * start true, and reset restores them.
     */
    private boolean inputMono = true;
    private boolean outputMono = true;
    /**
     * Input transforms are rebuilt by each network config and output transforms by each capture
     * config. Each list is applied in the order its entries appeared in the config.
     */
    private List<ImageTransform> inputTransforms = new ArrayList<ImageTransform>();
    private List<ImageTransform> outputTransforms = new ArrayList<ImageTransform>();

    private MonoConverter monoConverter = new MonoConverter();
    private MlCaptureDataHandler dataHandler = new MlCaptureDataHandler();

    private MlCommandHandler() {
        super();
    }

    public static synchronized MlCommandHandler getInstance() {
        if (null == instance) {
            instance = new MlCommandHandler();
        }
        return instance;
    }

    /**
     * 解析颜色模式，inout为true时设置输入端，否则设置采集端。
     */
    private void parseColorMode(JSONObject cmd, boolean inout) {
        try {
            String value = cmd.getString("value");
            // Any value other than "mono" selects colour. A missing "value" key throws, is
            // printed, and leaves the mode unchanged.
            boolean mono = (value.equals("mono")) ? true : false;
            if (null != value) {
                if (inout) {
                    inputMono = mono;
                } else {
                    outputMono = mono;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processCapturedFrame(Bitmap bitmap) {
        if (null == bitmap) {
            return;
        }
        // Each transform may recycle the bitmap it receives, so only the latest result is kept and
        // used.
        Bitmap frameImg = bitmap;
        for (int i = 0; i < outputTransforms.size(); i++) {
            frameImg = outputTransforms.get(i).transform(frameImg);
        }
        if (outputMono) {
            frameImg = monoConverter.convert(frameImg);
        }

        // addFrame has already turned the bitmap into text, so the final bitmap is recycled here
        // whether or not the save worked.
        boolean result = dataHandler.addFrame(captureLabel, frameImg);
        if (!frameImg.isRecycled()) {
            frameImg.recycle();
        }

        // The capture callback fires only after a successful save, and then only if a listener and
        // a callback name exist.
        if (result) {
            notifyCaptureDone();
        }
    }

    private void handleNeuralNetworkConfig(JSONObject cmd) {
        // Input transforms and modelLoaded are reset before parsing, so predictions are refused
        // until the model from this config has loaded. The slot keeps its earlier value when the
        // array has no loadCloud entry.
        inputTransforms.clear();
        modelLoaded = false;

        try {
            JSONArray configs = cmd.getJSONArray("config");
            if (null != configs) {
                for (int i = 0; i < configs.length(); i++) {
                    JSONObject config = configs.getJSONObject(i);
                    String type = config.getString("type");
                    if (type.equals("loadCloud")) {
                        parseSlot(config);
                    } else if (type.equals("colorMode")) {
                        parseColorMode(config, true);
                    } else if (type.equals("resizeImage")) {
                        parseResizeConfig(config, true);
                    } else if (type.equals("cropImage")) {
                        parseCropConfig(config, true);
                    } else if (type.equals("onModelReady")) {
                        String callback = config.getString("callback");
                        if (null == callback) {
                            callback = "";
                        }
                        modelCallback = callback;
                    } else {
                        Log.d("SK_MLCmd", "*** unhandled type: " + type);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only a non-empty slot starts a cloud config request; its outcome returns through
        // onSuccess or onError.
        if (!slot.isEmpty()) {
            try {
                WebServiceClient.getInstance().loadConfig(this, slot);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseResizeConfig(JSONObject cmd, boolean inputend) {
        try {
            int width = cmd.getInt("width");
            int height = cmd.getInt("height");
            // Only positive sizes add a step. inputend true extends the model-input chain and
            // false the capture chain.
            if (width > 0 && height > 0) {
                ImageTransform transform = new ScaleTransform(width, height);
                if (inputend) {
                    inputTransforms.add(transform);
                } else {
                    outputTransforms.add(transform);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * MOTHODNAME: 根据传入数据是数组还是角色图片，分别进行预测。
     * USAGE：根据传入数据是数组还是角色图片，分别进行预测。
     */
    private void handlePredict(JSONObject cmd) {
        if (!modelLoaded) {
            notifyError("Model is not loaded yet");
            return;
        }
        try {
            String callback = cmd.getString("callback");
            if (null == callback) {
                callback = "";
            }
            predictCallback = callback;

            // optJSONArray returns null when "data" is not an array, which routes the command to
            // the sprite branch below.
            JSONArray dataArray = cmd.optJSONArray("data");
            if (null != dataArray) {
                final int dataLength = dataArray.length();
                if (dataLength > 0) {
                    final float[] values = new float[dataLength];
                    for (int i = 0; i < dataLength; i++) {
                        // Each element is parsed as text, so ["0.5","1"] becomes {0.5f, 1.0f}. A
                        // non-numeric element throws NumberFormatException, which is caught below,
                        // and no prediction starts.
                        values[i] = Float.valueOf(dataArray.getString(i));
                    }

                    // Inference runs off the caller's thread. The callback fires only when the
                    // engine returned results; a null result leaves an empty list instead.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            List<PredictResult> results = engine.predict(values);
                            synchronized (predictResults) {
                                predictResults = (null != results) ? results : new ArrayList<PredictResult>();
                                if (null != results) {
                                    notifyPredictResult();
                                }
                            }
                        }
                    });
                    thread.start();
                }
            } else {
                // 参数是角色标识，使用其图片进行预测
                String data_json = cmd.getString("data");
                if (null != data_json) {
                    // Clearing the token stops the previous image from being fetched until this
                    // prediction succeeds and issues a new one.
                    imageToken = "";
                    final MediaManager.SpriteInfo sprite = MediaManager.getInstance().getSprite(data_json);
                    if (null != sprite) {
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                releaseFrame();
                                // The sprite's md5 field is used as the image file path. If
                                // decoding fails, currentFrame stays null and no prediction runs.
                                currentFrame = BitmapFactory.decodeFile(sprite.md5);
                                if (null == currentFrame) {
                                    return;
                                }
                                runPredict();
                            }
                        });
                        thread.start();
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void parseCropConfig(JSONObject cmd, boolean inputend) {
        try {
            int left = cmd.getInt("left");
            int top = cmd.getInt("top");
            int width = cmd.getInt("width");
            int height = cmd.getInt("height");
            // left and top pass through unchecked. CropTransform returns the frame uncropped when
            // the rectangle runs past its edges.
            if (width > 0 && height > 0) {
                ImageTransform transform = new CropTransform(left, top, width, height);
                if (inputend) {
                    inputTransforms.add(transform);
                } else {
                    outputTransforms.add(transform);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * MOTHODNAME: 请求对下一帧进行预测；预测结束后调用用户指定的回调函数。
     * USAGE：请求对下一帧进行预测；预测结束后调用用户指定的回调函数。
     */
    private void handlePredictSnapshot(JSONObject cmd) {
        if (!modelLoaded) {
            notifyError("Model is not loaded yet");
            return;
        }
        try {
            String callback = cmd.getString("callback");
            if (null == callback) {
                callback = "";
            }
            predictCallback = callback;

            // Only arms the request; the prediction itself starts when onImage next delivers a
            // frame.
            pendingSnapshot = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * MOTHODNAME: 释放当前帧。
     * USAGE：释放当前帧。
     */
    private void releaseFrame() {
        // The field is read into a local so the lock is on a fixed bitmap. Inside the lock the
        // field is checked again, because another thread may have released or replaced it
        // meanwhile.
        Bitmap frame = currentFrame;
        if (null == frame) {
            return;
        }

        synchronized (frame) {
            if (null != currentFrame) {
                if (!currentFrame.isRecycled()) {
                    currentFrame.recycle();
                }
                currentFrame = null;
            }
        }
    }

    private void handleCaptureVideoConfig(JSONObject cmd) {
        // Output transforms and paramsConfigured are reset before parsing, so captures are refused
        // if the config array cannot be read.
        outputTransforms.clear();
        paramsConfigured = false;

        try {
            JSONArray configs = cmd.getJSONArray("config");
            if (null != configs) {
                for (int i = 0; i < configs.length(); i++) {
                    JSONObject config = configs.getJSONObject(i);
                    String type = config.getString("type");
                    if (type.equals("colorMode")) {
                        parseColorMode(config, false);
                    } else if (type.equals("resizeImage")) {
                        parseResizeConfig(config, false);
                    } else if (type.equals("cropImage")) {
                        parseCropConfig(config, false);
                    } else {
                        Log.d("SK_MLCmd", "*** unhandled type: " + type);
                    }
                }
                paramsConfigured = true;
                // Resetting the data handler discards frames captured under the previous settings,
                // so one training file never mixes two capture configs.
                dataHandler.reset();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleCaptureOneFrame(JSONObject cmd) {
        if (!paramsConfigured) {
            notifyError("Capture parameters are not configured yet");
            return;
        }
        try {
            String label = cmd.getString("label");
            if (null != label) {
                if (label.isEmpty()) {
                    String errmsg = String.format("Capture Data Error: label is empty");
                    notifyError(errmsg);
                    return;
                }
                // Arms a one-shot capture. The next frame that onImage does not take for a
                // snapshot is stored under this label.
                captureRequested = true;
                captureLabel = label;

                String callback = cmd.getString("callback");
                if (null == callback) {
                    callback = "";
                }
                captureCallback = callback;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * MOTHODNAME: 解析模型所在的云端槽位。
     * USAGE：解析模型所在的云端槽位。
     */
    private void parseSlot(JSONObject config) {
        try {
            String slotid = config.getString("slot");
            if (null == slotid) {
                slotid = "";
            }
            slot = slotid;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * MOTHODNAME: 生成训练数据文件。
     * USAGE：生成训练数据文件，完成后调用用户指定的回调函数。
     */
    private void handleGenerateTrainingFile(JSONObject cmd) {
        try {
            final String filename = cmd.getString("name");
            if (null != filename) {
                String callback = cmd.getString("callback");
                if (null == callback) {
                    callback = "";
                }
                trainingCallback = callback;
                // The listener hears that work has started before the file is built; the file is
                // then built on its own thread.
                notifyDownloadStarted();

                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        boolean result = dataHandler.generateTrainingFile(filename);
                        // The file callback fires only when the training file was written.
                        // Failures have already been reported by the data handler.
                        if (result) {
                            notifyFileGenerated();
                        }
                    }
                });
                thread.start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void notifyPredictResult() {
        if (null == listener) {
            return;
        }
        // Silent when there is no listener or no callback name. The same rule holds for
        // capture-done and file-generated notices.
        if (predictCallback.isEmpty()) {
            return;
        }
        listener.onPredictResult(predictCallback);
    }

    private void notifyCaptureDone() {
        if (null == listener) {
            return;
        }
        if (captureCallback.isEmpty()) {
            return;
        }
        listener.onCaptureDone(captureCallback);
    }

    private void notifyDownloadStarted() {
        if (null != listener) {
            listener.onDownloadStarted();
        }
    }

    private void notifyFileGenerated() {
        if (null == listener) {
            return;
        }
        if (trainingCallback.isEmpty()) {
            return;
        }
        listener.onFileGenerated(trainingCallback);
    }

    private void notifySlotChanged() {
        if (null != listener) {
            // Passes the slot id to onSelected even though the parameter is named callback.
            listener.onSlotSelected(slot);
        }
    }

    /**
     * 对当前帧依次执行输入端的图片处理，并填入模型输入。
     */
    private boolean runPipelineOnFrame() {
        // Each transform's result replaces currentFrame, and the transforms recycle the bitmap
        // they replace, so the field always holds the live bitmap.
        if (null != currentFrame) {
            for (int i = 0; i < inputTransforms.size(); i++) {
                currentFrame = inputTransforms.get(i).transform(currentFrame);
            }
            if (inputMono) {
                currentFrame = monoConverter.convert(currentFrame);
            }
            // The engine fills its input buffer from the processed bitmap. This boolean decides
            // whether runPredict goes on to inference.
            boolean result = engine.fillInputFromBitmap(currentFrame, inputMono);
            return result;
        }
        return true;
    }

    /**
     * MOTHODNAME: 更新帧字串。
     * USAGE：更新帧字串。
     */
    private void refreshImageToken() {
        RandomStringGenerator generator = new RandomStringGenerator();
        imageToken = generator.generate();
    }

    public String getPredictResultText(int index) {
        synchronized (predictResults) {
            // For index 0 holding label "cat" with score 0.9, this returns "cat, 0.9". A negative
            // or too-large index gives "".
            if (null != predictResults && index >= 0 && predictResults.size() > index) {
                PredictResult result = predictResults.get(index);
                return result.label + ", " + result.score;
            }
            return "";
        }
    }

    @Override
    public String handle(String[] parts, Map<String, String> jsonData) {
        // parts[2] selects the query, and for result queries parts[3] is the result index. A
        // non-numeric index gives "", and an unknown query returns null.
        if (parts[2].equals("devGetMLPredictResult")) {
            try {
                return getPredictResultText(Integer.valueOf(parts[3]));
            } catch (NumberFormatException e) {
                return "";
            }
        } else if (parts[2].equals("devGetMLPredictImage")) {
            return "mlPImg," + imageToken;
        }
        return null;
    }

    @Override
    public void onImage(Bitmap bitmap) {
        // A snapshot wins over a capture on the same frame. Each flag is cleared before work
        // starts, so one request takes exactly one frame.
        if (pendingSnapshot) {
            pendingSnapshot = false;
            releaseFrame();
            // The incoming bitmap is copied as mutable, so the worker thread owns pixels it can
            // transform and recycle.
            currentFrame = bitmap.copy(bitmap.getConfig(), true);
            if (null != currentFrame) {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        runPredict();
                    }
                });
                thread.start();
            }
        } else if (captureRequested) {
            captureRequested = false;
            final Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
            if (null != copy) {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        processCapturedFrame(copy);
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * MOTHODNAME: 设置回调接口。
     * USAGE：设置回调接口。
     */
    public void setListener(MlCaptureListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(final String errmsg) {
        notifyError("ML model config failed: " + errmsg);
    }

    public void notifyError(final String errmsg) {
        if (null != listener) {
            listener.onError3(errmsg);
        }
    }

    @Override
    public void onSuccess(final String pathname, final String filename, List<String> labels) {
        // With labels, the slot is announced and the model is downloaded on a new thread. With
        // none, the stored labels are cleared and an error is reported, and modelLoaded stays
        // false from the config.
        if (!labels.isEmpty()) {
            this.labels = labels;
            notifySlotChanged();
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    downloadModel(pathname, filename);
                }
            });
            thread.start();
        } else {
            if (null != this.labels) {
                this.labels.clear();
            }
            notifyError("ML model config failed: the labels are empty");
        }
    }

    /**
     * 下载模型文件。
     */
    private void downloadModel(String userid, String filename) {
        String fullpath = null;

        try {
            // The download URL is built from the pathname given to onSuccess, passed here as
            // userid, plus the file name. An encoding failure leaves it null, which is reported
            // below as a failed download.
            fullpath = WebServiceClient.getInstance().buildUserDataUrl(userid, filename);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            String localpath = FileManager.getInstance().getModelPath(filename);
            FileOutputStream fos = new FileOutputStream(new File(localpath));
            try {
                if (fullpath != null) {
                    URL url = new URL(fullpath);
                    InputStream in = url.openStream();
                    DataInputStream dis = new DataInputStream(in);
                    try {
                        byte[] buffer = new byte[8192];
                        int length = 0;
                        // read returns -1 at end of stream; the loop also stops on a zero count.
                        // Data is copied in 8 KB chunks.
                        while ((length = dis.read(buffer)) > 0) {
                            fos.write(buffer, 0, length);
                        }
                    } finally {
                        dis.close();
                    }
                    fos.close();

                    // The model is loaded only after the whole stream has been written to the
                    // local file.
                    getInstance().onModelDownloaded(fullpath, localpath);
                } else {
                    getInstance().notifyDownloadFailed("file open failed");
                    return;
                }
            } finally {
                fos.close();
            }
        } catch (MalformedURLException e) {
            Log.e("SYNC getUpdate", "malformed url error", e);
            getInstance().notifyDownloadFailed(e.getMessage());
        } catch (IOException e) {
            Log.e("SYNC getUpdate", "io error", e);
            getInstance().notifyDownloadFailed(e.getMessage());
        } catch (SecurityException e) {
            Log.e("SYNC getUpdate", "security error", e);
            getInstance().notifyDownloadFailed(e.getMessage());
        }
    }

    @Override
    public void onImageStopped() {
    }

    /**
     * 模型下载完成后加载模型，成功则通知监听者。
     *
     * @param pathname 模型下载地址
     * @param filename 本地模型文件路径
     */
    public void onModelDownloaded(String pathname, String filename) {
        // The labels from the last successful config are passed with the local model path. A null
        // error then marks the model as loaded.
        boolean result = engine.loadModel(filename, labels);
        if (result) {
            notifyModelLoaded(null);
        } else {
            notifyModelLoaded("ML model load failed");
        }
    }

    public void dispatchCommand(JSONObject cmd) {
        String command = null;
        // A command without a "cmd" key prints the exception and leaves command null, so nothing
        // is dispatched.
        try {
            command = cmd.getString("cmd");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != command) {
            if (command.equals("neural_network_config")) {
                handleNeuralNetworkConfig(cmd);
            } else if (command.equals("neural_network_predict")) {
                handlePredict(cmd);
            } else if (command.equals("neural_network_predict_snapshot")) {
                handlePredictSnapshot(cmd);
            } else if (command.equals("capture_video_config")) {
                handleCaptureVideoConfig(cmd);
            } else if (command.equals("capture_one_frame")) {
                handleCaptureOneFrame(cmd);
            } else if (command.equals("generate_training_file")) {
                handleGenerateTrainingFile(cmd);
            } else {
                Log.d("SK_MLCmd", "*** unhandled command: " + command);
            }
        }
    }

    private void runPredict() {
        boolean pipelineResult = false;
        // The field is read into a local and locked. The pipeline runs only if the field still
        // holds that bitmap; otherwise pipelineResult stays false and nothing is predicted.
        Bitmap frame = currentFrame;
        if (null == frame) {
            return;
        }
        synchronized (frame) {
            if (frame == currentFrame) {
                pipelineResult = runPipelineOnFrame();
            }
        }
        if (false == pipelineResult) {
            return;
        }

        // Inference runs outside the frame lock, on the input buffer that the pipeline filled.
        List<PredictResult> results = engine.predictFromInputBuffer();
        synchronized (predictResults) {
            predictResults = (null != results) ? results : new ArrayList<PredictResult>();
            if (null != results) {
                // A fresh token is made only with results, so a client can fetch the processed
                // frame only after a successful prediction.
                refreshImageToken();
                notifyPredictResult();
            }
        }
    }

    private void notifyModelLoaded(String errmsg) {
        // 判断是否加载成功，如果error==null，表示加载成功
        if (null == errmsg) {
            // A failed load never clears modelLoaded here. modelCallback is passed whether the
            // load succeeded or not.
            modelLoaded = true;
        }
        if (null != listener) {
            listener.onModelLoaded(errmsg, modelCallback);
        }
    }

    public void notifyDownloadFailed(String message) {
        notifyError("ML model download failed: " + message);
    }

    public Bitmap getFrameForToken(String token) {
        Bitmap frame = currentFrame;
        if (null == frame) {
            return null;
        }
        synchronized (frame) {
            // Locks the same bitmap object that releaseFrame and runPredict lock. A token that
            // does not match, including after clearFrame empties it, gives null.
            if (imageToken.equals(token)) {
                return currentFrame;
            }
            return null;
        }
    }

    /**
     * MOTHODNAME: 重置变量。
     * USAGE：重置变量。
     */
    public void reset() {
        // Restores callbacks, flags and colour modes and drops the listener. The transform lists,
        // the labels and the data handler's stored frames are not touched.
        listener = null;
        modelCallback = "";
        predictCallback = "";
        slot = "";
        modelLoaded = false;
        paramsConfigured = false;
        captureCallback = "";
        inputMono = true;
        outputMono = true;
        clearFrame();
    }

    /**
     * MOTHODNAME: 清除当前帧。
     * USAGE：清除当前帧。
     */
    public void clearFrame() {
        // Cancels any armed snapshot or capture, empties the results, blanks the token and
        // recycles the frame.
        pendingSnapshot = false;
        captureRequested = false;
        synchronized (predictResults) {
            predictResults.clear();
        }
        imageToken = "";
        releaseFrame();
    }
}
