/*
 * Collects labeled frames as base64 PNG text in a temporary store, then merges them into one
 * training file. addFrame saves each frame under its label, names it with a running counter and
 * records the label. generateTrainingFile writes a header line, then one line per stored frame
 * with that label's one-hot vector. After that it clears the counter, the label set and the
 * temporary store. reset clears the same state without writing anything. All three methods lock
 * this object, so a frame cannot be added while a file is being built.
 */
package com.galvoto.kiddocode.ml;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.galvoto.kiddocode.storage.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MlCaptureDataHandler {
    private final String inputLayerName = "input";
    private final String dataPrefix = "data:image/png;base64, ";
    private final String separator = "|";

    /**
     * Counts frames saved since the last reset or generated file, across all labels. It names the
     * next frame and grows only after a save succeeds.
     */
    private int frameCount = 0;
    private Set<String> labels = new HashSet<String>();

    // 生成 one-hot 标签向量，例如 "0,1,0"
    private String buildLabelVector(int labelIndex, int labelCount) {
        // A comma follows every digit but the last. A count of 1 gives "1" and a count of 0 gives
        // an empty string; an index outside 0..count-1 gives all zeros.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labelCount; i++) {
            sb.append((i == labelIndex) ? "1" : "0");
            if (i != labelCount - 1) {
                sb.append(",");
            }
        }
        return String.valueOf(sb);
    }

    /**
     * MOTHODNAME: 重置变量。
     * USAGE：重置变量。
     */
    public void reset() {
        synchronized (this) {
            frameCount = 0;
            labels.clear();
            FileManager.getInstance().clearTmpTrainData();
        }
    }

    /**
     * MOTHODNAME: 生成训练数据文件,再清理暂存区。
     * USAGE：生成训练数据文件
     */
    public boolean generateTrainingFile(String filename) {
        synchronized (this) {
            if (this.labels.isEmpty()) {
                String errmsg = String.format("Generate Traing Data Error: labels are empty");
                MlCommandHandler.getInstance().notifyError(errmsg);
                return false;
            }
            if (filename.isEmpty()) {
                String errmsg = String.format("Generate Traing Data Error: filename is empty");
                MlCommandHandler.getInstance().notifyError(errmsg);
                return false;
            }

            // The set is copied into a list once, so the header order and the index used for each
            // label's vector come from the same sequence. Brackets and ", " are stripped from
            // toString, so labels cat and dog give the header "input|cat,dog".
            List<String> labels = new ArrayList<String>(this.labels);
            String heads = inputLayerName + separator + labels.toString().replace("[", "")
                    .replace("]", "").replace(", ", ",") + "\n";
            try {
                FileManager.getInstance().saveTrainData(filename, heads);
            } catch (Exception ex) {
                String errmsg = String.format("create model file failed: %s", ex.getMessage());
                MlCommandHandler.getInstance().notifyError(errmsg);
                return false;
            }

            int labelsLength = labels.size();
            // Label i in the header gets a vector with its 1 at position i. With labels cat and
            // dog, every dog frame line ends in "|0,1".
            for (int i = 0; i < labelsLength; i++) {
                String labelVector = buildLabelVector(i, labelsLength);
                String label = labels.get(i);
                String labelDataPath = FileManager.getInstance().getTmpTrainDataPath(label);
                File labelFiles = new File(labelDataPath);
                File[] files = labelFiles.listFiles();
                for (int j = 0; j < files.length; j++) {
                    try {
                        String base64Data = FileManager.getInstance().readFileRaw(files[j].getPath());
                        String frameData = dataPrefix + base64Data + separator + labelVector + "\n";
                        FileManager.getInstance().appendTrainData(filename, frameData);
                    } catch (Exception ex) {
                        // A frame that fails to read or append is reported and skipped, and the
                        // loop moves on; such failures do not stop the method from returning true.
                        String errmsg = String.format("ead base64 error: %s", ex.getMessage());
                        MlCommandHandler.getInstance().notifyError(errmsg);
                    }
                }
            }

            // 清空临时数据，准备生成下个数据
            frameCount = 0;
            this.labels.clear();
            FileManager.getInstance().clearTmpTrainData();

            return true;
        }
    }

    /**
     * MOTHODNAME: 处理一帧图像，并写入临时文件。
     * USAGE：处理一帧图像
     */
    public boolean addFrame(String label, Bitmap bitmap) {
        synchronized (this) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 with PNG keeps the pixels lossless, and NO_WRAP keeps the base64 on one
            // line, so each frame later fits on a single training-file line.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            try {
                FileManager.getInstance().saveTmpTrainData(label, String.valueOf(frameCount), base64);
                frameCount++;
                labels.add(label);
                return true;
            } catch (Exception ex) {
                Log.e("SK_MLCaptureDataHandler", "processOneFrame failed: " + ex.getMessage());
                return false;
            }
        }
    }
}
