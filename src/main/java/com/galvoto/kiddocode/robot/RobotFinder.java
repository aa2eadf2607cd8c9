/*
 * Base class for robot finders. It keeps a type name, a Context and a list of RobotFinderListener
 * objects, and each notify method calls the matching listener method on every entry in list order.
 * Subclasses implement createRobot, start and stop, and call the notify methods when they learn of
 * robots or Bluetooth problems.
 */
package com.galvoto.kiddocode.robot;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

abstract class RobotFinder {
    protected Context context;
    protected String name;
    private List<RobotFinderListener> robots = new ArrayList<RobotFinderListener>();

    /**
     * Leaves name and context null and the list empty, so notifications reach no one.
     */
    RobotFinder() {

    }

    RobotFinder(String name, Context ctx, RobotFinderListener listener) {
        this.name = name;
        this.context = ctx;
        // This constructor is the only place in the class that adds a listener; clearListeners
        // removes them all.
        robots.add(listener);
    }

    public abstract RobotController createRobot(String robotId);

    public abstract void start();
    public abstract void stop();

    public void release() {

    }


    protected void notifyRobotsFound( List<String> names ) {
        for ( RobotFinderListener listener : robots )
            listener.onRobotsFound(name, names);
    }

    protected void notifyBluetoothDisabled( ) {
        for ( RobotFinderListener listener : robots )
            listener.onBluetoothDisabled();
    }

    protected void notifyBluetoothError() {
        for ( RobotFinderListener listener : robots )
            listener.onBluetoothError();

    }

    public void clearListeners() {
        robots.clear();
    }
}
