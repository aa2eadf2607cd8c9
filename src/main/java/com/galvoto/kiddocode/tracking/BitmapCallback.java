/*
 * Callback that receives a Bitmap and also acts as a robot listener.
 */
package com.galvoto.kiddocode.tracking;

import android.graphics.Bitmap;

import com.galvoto.kiddocode.robot.RobotListener;

public interface BitmapCallback extends RobotListener {
    public void onBitmap(Bitmap bitmap);
}
