package com.galvoto.kiddocode.ml;

/**
 * Several of these are called from worker threads that MlCommandHandler starts.
 */
public interface MlCaptureListener {
    /**
     * MOTHODNAME: 模型云端加载结果回调接口，errmsg为空表示成功，callback为配置中指定的回调名称。
     * USAGE：模型云端加载结果回调接口，errmsg为空表示成功，callback为配置中指定的回调名称。
     */
    public void onModelLoaded(String errmsg, String callback);

    /**
     * MOTHODNAME: 错误回调接口，errmsg为错误信息。
     * USAGE：错误回调接口，errmsg为错误信息。
     */
    public void onError3(String errmsg);

    /**
     * MOTHODNAME: 预测结果回调接口，callback为用户输入的回调名称。
     * USAGE：预测结果回调接口，callback为用户输入的回调名称。
     */
    public void onPredictResult(String callback);

    /**
     * MOTHODNAME: 收集完成回调接口，callback为配置中指定的回调名称。
     * USAGE：收集完成回调接口，callback为配置中指定的回调名称。
     */
    public void onCaptureDone(String callback);

    /**
     * MOTHODNAME: 开始生成训练文件回调接口。
     * USAGE：开始生成训练文件回调接口。
     */
    public void onDownloadStarted();

    /**
     * MOTHODNAME: 模型配置加载成功后回调接口，参数为模型所在的云端槽位。
     * USAGE：模型配置加载成功后回调接口。
     */
    public void onSlotSelected(String callback);

    /**
     * MOTHODNAME: 文件生成回调接口，callback为用户输入的回调名称。
     * USAGE：文件生成回调接口，callback为用户输入的回调名称。
     */
    public void onFileGenerated(String callback);
}
