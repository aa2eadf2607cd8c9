/*
 * Finds virtual robots by asking a TdpKitBridge for its robot list once and then checking the
 * bridge's id list, at once and then every second on an Android Handler, until the list is
 * non-empty. At that point the ids go to notifyRobotsFound and polling stops. createRobot wraps
 * any id in a VirtualRobot that shares the same bridge.
 */
package com.galvoto.kiddocode.robot;

import android.content.Context;
import android.os.Handler;

import com.galvoto.kiddocode.robot2.TdpKitBridge;

import java.util.List;

public class VirtualRobotFinder extends RobotFinder {
    private TdpKitBridge connection;
    private Handler handler;
    private Runnable pollTask;

    public VirtualRobotFinder(Context context, TdpKitBridge connection, RobotFinderListener listener) {
        super("Virtual", context, listener);
        this.connection = connection;
    }

    @Override
    public RobotController createRobot(String id) {
        return new VirtualRobot(id, connection);
    }

    @Override
    public void start() {
        // A non-null handler means polling is already active, so a second start call is ignored.
        if (handler != null) return;
        connection.requestRobotList();
        // The no-argument Handler binds to the calling thread's Looper, so start needs a thread
        // that has one, and every later poll runs on that thread.
        handler = new Handler();
        // Poll once per second until robots are reported
        pollTask = new Runnable() {
            @Override
            public void run() {
                List<String> robotList = connection.getRobotIds();
                if (robotList == null || robotList.size() == 0) {
                    handler.postDelayed(pollTask, 1000);
                    return;
                }
                notifyRobotsFound(robotList);
                stop();
            }
        };
        // The first check runs immediately on the caller's thread instead of after a one-second
        // delay.
        pollTask.run();
    }

    @Override
    public void stop() {
        if (handler != null) {
            // Cancels any pending poll. Clearing handler lets a later start begin polling again.
            handler.removeCallbacks(pollTask);
            handler = null;
            pollTask = null;
        }
    }
}
