/*
 * Connects the Bluetooth robot library to RobotFinder. The constructor hands the system Bluetooth
 * adapter and the context to b.a(). start registers a broadcast receiver and then calls into
 * b.a(), and the receiver turns the found, list-cleared and error broadcasts into RobotFinder
 * notifications. createRobot wraps a listed entry in a MipRobot, and stop unregisters the
 * receiver.
 */
package com.galvoto.kiddocode.robot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.b.a;
import com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.b.b;

import java.util.ArrayList;
import java.util.List;

/**
 * BluetoothRobotFinder extends RobotFinder on Android to take care of Bluetooth
 * based robot connections.
 */
public class BluetoothRobotFinder extends RobotFinder {
    private BluetoothAdapter adapter;

    /**
     * Passes the type "MiP" up, so every notifyRobotsFound call from this finder is tagged with
     * it. this.context is read only after super has stored it.
     */
    public BluetoothRobotFinder(Context applicationContext, RobotFinderListener listener) {
        super ( "MiP", applicationContext, listener );
        BluetoothManager bluetoothManager = ((BluetoothManager)this.context.getSystemService( Context.BLUETOOTH_SERVICE ));
        adapter = bluetoothManager.getAdapter();
        b.a ().a( adapter );
        b.a().a( this.context );
    }

    @Override
    public RobotController createRobot(String name) {

        // Returns a MipRobot for the first entry in b.a().f() whose h() equals name, or null when
        // none matches. name must not be null.
        for ( a robot : b.a ().f() )
            if ( name.equals( robot.h() ) )
                return new MipRobot( robot, context );

        return null;
    }

    @Override
    public void start() {
        // A disabled adapter is only reported here; start still goes on to register the receiver
        // and make the calls below.
        if(adapter!=null && !adapter.isEnabled() && !adapter.isEnabled())
            notifyBluetoothDisabled();
        context.registerReceiver(receiver, b.b());
        b.a().e();
        b.a().d();
        b.a().c();
    }

    @Override
    public void stop() {
        // unregisterReceiver throws when the receiver is not registered, as when stop runs before
        // start or runs twice, and this catch keeps that from escaping stop.
        try {
        context.unregisterReceiver(receiver);
        } catch( Exception e ) {
            e.printStackTrace();
        }
        b.a().d();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wowwee.bluetoothrobotcontrollib.MipRobotFinder_MipFound".equals(action)) {
                // Each found broadcast reports the whole current list from f(), not just the newly
                // found robot.
                List<a> robots = b.a().f();
                List<String> names = new ArrayList<String>();
                for (a robot : robots) {
                    names.add(robot.h());
                }
                notifyRobotsFound(names);

            } else if ("com.wowwee.bluetoothrobotcontrollib.MipRobotFinder_MipListCleared".equals(action)) {
                // A cleared list is reported as an empty name list rather than as a separate
                // event.
                ArrayList<String> names = new ArrayList<String>();
                notifyRobotsFound(names);

            } else if ("com.wowwee.bluetoothrobotcontrollib.MipRobotFinder_BluetoothError".equals(action)) {
                notifyBluetoothError();
            }
        }
    };
}
