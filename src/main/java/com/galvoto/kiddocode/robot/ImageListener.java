/*
 * RobotListener that receives Bitmap frames through onImage, plus a separate call when the frames
 * stop.
 */
package com.galvoto.kiddocode.robot;

import android.graphics.Bitmap;

public interface ImageListener extends RobotListener {
    void onImage(Bitmap image);

    void onImageStopped();
}
