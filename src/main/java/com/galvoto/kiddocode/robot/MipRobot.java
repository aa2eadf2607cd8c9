/*
 * Adapts the robot object given by the finder to the RobotController operations. Each command is
 * turned into calls on mipRobot, and the a, b and c overrides at the end (the a.a_2 methods) turn
 * robot reports back into RobotController notifications such as setOrientation, setRadarState,
 * setLevel and setIrBytes. For continuous driving, the setVector methods write a shared
 * two-element driveVector, and a 50 ms Timer resends it while it is non-zero; timed moves and
 * stops zero it first. The timer starts in the callback that calls notifyAttached and stops in
 * onStart and in the detach callback. driveVector and the turn fields are read and written under
 * the lock on mipRobot, because the timer runs on its own thread.
 */
package com.galvoto.kiddocode.robot;

import android.content.Context;

import com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.b.a;
import com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.d_2;
import com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.e;
import com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.f;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The a.a_2 interface implemented here is the type the constructor hands to mipRobot.a and that
 * b(a) later replaces with null.
 */
public class MipRobot extends RobotController implements a.a_2 {

    // Localy needed intermediate results.
    private int sequence;
    /**
     * timestamp, sequence and the two version fields are written only by the timestamp and version
     * callbacks below, under the mipRobot lock.
     */
    private Date timestamp;
    private int majorVersion;
    private int minorVersion;

    // Internal state for the setIntBoolC emulation.
    private int     turnAmount;
    /**
     * Set together with turnAmount by setIntBoolC. When false, getWeightLevel reports 0 and
     * getBattery resets turnOffset to 0.
     */
    private boolean turnEnabled;
    /**
     * Baseline that getWeightLevel subtracts from turnAmount; getBattery copies turnAmount into
     * it. Example: turnAmount 5, then getBattery, then setIntBoolC(8, true) makes getWeightLevel
     * report 3.
     */
    private int     turnOffset;

    // Task and timer constructs.
    class DriveTask extends TimerTask {
        /**
         * Runs on the Timer thread every 50 ms and resends the vector while either component is
         * non-zero, so a held vector keeps being repeated. A zero vector sends nothing, which is
         * why the timed commands clear it first.
         */
        @Override
        public void run() {
            // Takes the same lock as the setVector methods, so a vector is never read while half
            // written.
            synchronized (mipRobot) {
                if (0.0f != driveVector[0] || 0.0f != driveVector[1]) {
                    mipRobot.a(driveVector);
                } // End if
            }
        }
        // End run()
    }
    // End class DriveTask

    // Variables in the class.
    private a mipRobot;
    private Context context;

    /**
     * Null whenever no drive timer runs; startDriveTimer and stopDriveTimer rely on that to keep
     * at most one timer.
     */
    private Timer     driveTimer;
    /**
     * [forward, turn] pair shared with DriveTask: setVectorX writes index 0 and setVectorY writes
     * index 1.
     */
    private float[]   driveVector;

    /**
     * Zeroing both components under the lock stops DriveTask from resending the last continuous
     * vector.
     */
    private void clearDriveVector() {
        synchronized (mipRobot) {
            driveVector[0] = 0;
            driveVector[1] = 0;
        } // End synchronized
    } // End clearDriveVector()

    private void startDriveTimer() {
        // The null check keeps a repeated attach callback from starting a second timer.
        if (null == driveTimer) {
            driveTimer = new Timer();
            // First run after 50 ms, then a fixed-delay repeat every 50 ms.
            driveTimer.schedule(new DriveTask(), 50, 50); // 20 Hz
        } // End if
    } // End startDriveTimer()

    private void stopDriveTimer() {
        if (null != driveTimer) {
            driveTimer.cancel();
            driveTimer.purge();
            // A cancelled java.util.Timer cannot schedule again, so the field is nulled and the
            // next startDriveTimer builds a new one.
            driveTimer = null;
        } // End if
    } // End stopDriveTimer()

    // Methods for the class

    public MipRobot (a robot, Context context) {
        // Named after the robot's h() value, the same value BluetoothRobotFinder.createRobot
        // matched on.
        super ("MiP", robot.h ());

        // turnEnabled starts true, so getWeightLevel reports 0 - 0 until setIntBoolC changes
        // turnAmount.
        this.turnAmount = 0;
        this.turnEnabled = true;
        this.turnOffset = 0;

        // Remember the Context for later.
        this.context = context;
        // Remember the robot itself for the various queries and operations.
        this.mipRobot = robot;
        // Prepare the drive vector.
        this.driveVector = new float[2];
        this.driveVector[0] = 0.0f;
        this.driveVector[1] = 0.0f;
        // Connect the interface with the robot.
        mipRobot.a (this);
        // The preceding call passes this through the a.a_2 overload; b(a) later passes null
        // through that same overload.
        mipRobot.a (this.context);
    } // End MipRobot ()

    // Implementation of the RobotController interface.

    @Override
    protected RobotManager.RobotStatus setVector (float x, float y) {
        // Stores both components and sends the vector at once. DriveTask then repeats it every 50
        // ms until a zero vector or a timed command clears it.
        synchronized (mipRobot) {
            driveVector[0] = x;
            driveVector[1] = y;
            mipRobot.a (driveVector);
        } // End synchronized
        return RobotManager.RobotStatus.None;
    } // End setVector()

    @Override
    protected RobotManager.RobotStatus setVectorX (float forward) {
        // Replaces only the forward component, keeps the current turn and sends the combined
        // vector.
        synchronized (mipRobot) {
            driveVector[0] = forward;
            mipRobot.a (driveVector);
        } // End synchronized
        return RobotManager.RobotStatus.None;
    } // End setVectorX()

    @Override
    protected RobotManager.RobotStatus setVectorY (float turn) {
        // Replaces only the turn component and keeps the current forward value.
        synchronized (mipRobot) {
            driveVector[1] = turn;
            mipRobot.a (driveVector);
        } // End synchronized
        return RobotManager.RobotStatus.None;
    } // End setVectorY()

    @Override
    protected RobotManager.RobotStatus moveForward (int power, int time) {
        // Clearing first keeps DriveTask from resending an old continuous vector during the timed
        // move. This call takes time before power, while the turn calls below take power first.
        clearDriveVector();
        synchronized (mipRobot) {
            mipRobot.a (time, power);
        } // End synchronized
        return RobotManager.RobotStatus.None;
    } // End moveForward()

    @Override
    protected RobotManager.RobotStatus moveBackward (int power, int time) {
        // Same pattern as moveForward, through mipRobot.b with time first.
        clearDriveVector();
        synchronized (mipRobot) {
            mipRobot.b (time, power);
        } // End synchronized
        return RobotManager.RobotStatus.None;
    } // End moveBackward

    @Override
    protected RobotManager.RobotStatus turnLeft (int power, int time) {
        // Turns clear the vector too, then pass power first and time second.
        clearDriveVector();
        synchronized (mipRobot) {
            mipRobot.c (power, time);
        } // End synchronized
        return RobotManager.RobotStatus.None;
    } // End turnLeft()

    @Override
    protected RobotManager.RobotStatus turnRight (int power, int time) {
        clearDriveVector();
        synchronized (mipRobot) {
            mipRobot.d (power, time);
        } // End synchronized
        return RobotManager.RobotStatus.None;
    } // End turnRight()

    @Override
    protected RobotManager.RobotStatus setIntParamL (int value) {
        clearDriveVector();
        synchronized (mipRobot) {
            // The value goes out unchanged; setIntParamM sends the same call with the sign
            // flipped.
            mipRobot.a (value);
        } // End synchronized
        return RobotManager.RobotStatus.None;
    } // End setIntParamL()

    @Override
    protected RobotManager.RobotStatus setIntParamM (int value) {
        clearDriveVector();
        synchronized (mipRobot) {
            // For example, 90 goes out as -90.
            mipRobot.a (value * (-1));
        } // End synchronized
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus stopMoving () {
        // Zeroing the vector keeps DriveTask from restarting motion right after the stop command
        // is sent.
        clearDriveVector();
        synchronized (mipRobot) {
            mipRobot.a (f.a (d_2.y));
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus fallDown () {
        // Also clears the vector before its command, like the other motion calls.
        clearDriveVector();
        synchronized (mipRobot) {
            mipRobot.c ((byte) 0);
        }
        return RobotManager.RobotStatus.None;
    } // End fallDown()

    @Override
    protected RobotManager.RobotStatus setIntParamO (int value) {
        // Unlike the motion commands, this leaves driveVector untouched, so a continuous drive
        // goes on. The cast wraps values above 127; for example, 200 becomes -56.
        synchronized (mipRobot) {
            mipRobot.a (new e ((byte) value));
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus setIntBoolC (int value, boolean enabled) {
        synchronized (mipRobot) {
            // Only stores the values. When called from the button callback, the lock is already
            // held and is simply re-entered.
            turnAmount = value;
            turnEnabled = enabled;
        } // End synchronized
        notifyWeight();
        return RobotManager.RobotStatus.None;
    } // End setIntBoolC()

    @Override
    protected RobotManager.RobotStatus getWeightLevel (int[] weight) {
        synchronized (mipRobot) {
            // Writes into weight[0], so the caller must pass an array of at least one element. For
            // example, turnAmount 8 and turnOffset 5 give 3, and the disabled state gives 0
            // whatever the values.
            if (false == turnEnabled) {
                weight[0] = 0;
            } else {
                weight[0] = turnAmount - turnOffset;
            }
        } // End synchronized
        return RobotManager.RobotStatus.None;
    } // End getWeightLevel()

     @Override
    protected RobotManager.RobotStatus setVolume (int volume) {
         // Integer division truncates: 100 gives 7, 50 gives 3 (350 / 100), and anything below 15
         // gives 0.
         synchronized (mipRobot) {
             // Scale the 0 to 100 volume to the MiP's range of 0 to 7.
             mipRobot.a ((byte) (volume * 7 / 100));
         } // End synchronized
        return RobotManager.RobotStatus.None;
    } // End setVolume()

    @Override
    protected RobotManager.RobotStatus playSound (Sound soundIndex) {
        // soundCode stays 0x00 and foundEntry stays false for a sound without an entry in the
        // chosen table. Nothing is sent then, yet None is still returned.
        byte soundCode = 0x00;
        boolean foundEntry = false;
        // When mipRobot.C equals a.q (the case getLabel calls TurboDave), only eight sounds map to
        // codes from the a.a.a table. Sleepy, Tired, Bye, Dunno, Go, GoGoGo, Snore and Boost send
        // nothing there.
        if (a.q == mipRobot.C) {
            if (Sound.Angry == soundIndex) {
                foundEntry = true;
                soundCode = com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.a.a.a.o;
            } else if (Sound.Happy == soundIndex) {
                foundEntry = true;
                soundCode = com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.a.a.a.r;
            } else if (Sound.Sad == soundIndex) {
                foundEntry = true;
                soundCode = com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.a.a.a.Z;
            } else if (Sound.Sigh == soundIndex) {
                foundEntry = true;
                soundCode = com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.a.a.a.aa;
            } else if (Sound.Singing == soundIndex) {
                foundEntry = true;
                soundCode = com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.a.a.a.aF;
            } else if (Sound.Yeah == soundIndex) {
                foundEntry = true;
                soundCode = com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.a.a.a.bz;
            } else if (Sound.Guns == soundIndex) {
                foundEntry = true;
                soundCode = com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.a.a.a.ba;
            } else if (Sound.Ouch == soundIndex) {
                foundEntry = true;
                soundCode = com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.a.a.a.by;
            } // End if
        } else {
            // Every other value of mipRobot.C, including the CoderMiP case, uses sixteen codes
            // from d_2.
            if (Sound.Angry == soundIndex) {
                foundEntry = true;
                soundCode = d_2.cz;
            } else if (Sound.Sleepy == soundIndex) {
                foundEntry = true;
                soundCode = d_2.cN;
            } else if (Sound.Happy == soundIndex) {
                foundEntry = true;
                soundCode = d_2.cH;
            } else if (Sound.Sad == soundIndex) {
                foundEntry = true;
                soundCode = d_2.cL;
            } else if (Sound.Tired == soundIndex) {
                foundEntry = true;
                soundCode = d_2.cO;
            } else if (Sound.Bye == soundIndex) {
                foundEntry = true;
                soundCode = d_2.bl;
            } else if (Sound.Dunno == soundIndex) {
                foundEntry = true;
                soundCode = d_2.bp;
            } else if (Sound.Go == soundIndex) {
                foundEntry = true;
                soundCode = d_2.bv;
            } else if (Sound.GoGoGo == soundIndex) {
                foundEntry = true;
                soundCode = d_2.bw;
            } else if (Sound.Sigh == soundIndex) {
                foundEntry = true;
                soundCode = d_2.ce;
            } else if (Sound.Singing == soundIndex) {
                foundEntry = true;
                soundCode = d_2.cf;
            } else if (Sound.Yeah == soundIndex) {
                foundEntry = true;
                soundCode = d_2.cu;
            } else if (Sound.Snore == soundIndex) {
                foundEntry = true;
                soundCode = d_2.ch;
            } else if (Sound.Guns == soundIndex) {
                foundEntry = true;
                soundCode = d_2.cR;
            } else if (Sound.Ouch == soundIndex) {
                foundEntry = true;
                soundCode = d_2.bY;
            } else if (Sound.Boost == soundIndex) {
                foundEntry = true;
                soundCode = d_2.cP;
            }
        } // End if
        // Only a matched sound reaches the robot.
        if (false != foundEntry) {
            synchronized (mipRobot) {
                mipRobot.a (new e ((byte) soundCode));
            } // End synchronized
        }

        return RobotManager.RobotStatus.None;
    }

     /**
      * Sends nothing to the robot. It makes the current turnAmount the new baseline (or 0 when
      * disabled), so the next getWeightLevel reports 0 until setIntBoolC changes turnAmount.
      */
     @Override
    protected RobotManager.RobotStatus getBattery () {
        synchronized (mipRobot) {
            if (true == turnEnabled) {
                turnOffset = turnAmount;
            } else {
                turnOffset = 0;
            }
        } // End synchronized
        notifyWeight();
        return RobotManager.RobotStatus.None;
    } // End getBattery()

    @Override
    protected RobotManager.RobotStatus setOdometer (boolean enabled, int time) {
        // Not implemented on MiP.
        return RobotManager.RobotStatus.NotImplemented;
    } // End setOdometer

    @Override
    protected RobotManager.RobotStatus setIrOn (boolean enabled) {
        synchronized (mipRobot) {
            // The flag goes out as byte 1 or 0.
            mipRobot.a (f.a (d_2.a, (byte) (false == enabled ? 0 : 1)));
        } // End synchronized
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus setRadarOn (boolean enabled) {
        synchronized (mipRobot) {
            // Radar and gesture share mipRobot.b, enabling with 4 here and 2 in setGestureOn;
            // disabling either one sends 0.
            mipRobot.b ( (byte) (false == enabled ? 0 : 4));
        } // End synchronized
        return RobotManager.RobotStatus.None;
    } // End setRadarOn()

    @Override
    protected RobotManager.RobotStatus setGestureOn (boolean enabled) {
        synchronized (mipRobot) {
            mipRobot.b ( (byte) (false == enabled ? 0 : 2));
        } // End synchronized
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus setDetectRobot (boolean enabled, int msForPing, int msForReply) {
        // Not implemented on MiP.
        return RobotManager.RobotStatus.NotImplemented;
    } // End setDetectRobot

    @Override
    protected RobotManager.RobotStatus sendIrRepeat (byte[] data, int tenMilliSeconds) {
        // Only a four-byte payload is sent; any other length is dropped and None is still
        // returned. The ten-millisecond count is cast to byte, so 300 becomes 44.
        if (4 == data.length) {
            synchronized (mipRobot) {
                mipRobot.a ((byte) 32, (byte) data[0], (byte) data[1], (byte) data[2], (byte) data[3], (byte) tenMilliSeconds);
            }
        } // End if
        return RobotManager.RobotStatus.None;
    } // End sendIrRepeat()

    @Override
    protected RobotManager.RobotStatus setChestColor (int r, int g, int b) {
        synchronized (mipRobot) {
            // Each component is cast to byte, so 255 goes out as -1; the fourth byte is always 0.
            mipRobot.a ((byte) r, (byte) g, (byte) b, (byte) 0x00 );
        }
        return RobotManager.RobotStatus.None;
    } // End setChestColor()

    @Override
    protected RobotManager.RobotStatus setChestColorBlink (int r, int g, int b, int onTime, int offTime) {
        synchronized (mipRobot) {
            // On and off times become 20 ms units with integer division: 500 gives 25, and
            // anything below 20 gives 0.
            mipRobot.a ((byte) r, (byte) g, (byte) b, (byte) (onTime / 20), (byte) (offTime / 20));
        }
        return RobotManager.RobotStatus.None;
    } // End setChestColorBlink()

    @Override
    public void onStart() {
        // Stops any running drive timer; only the callback that calls notifyAttached starts it
        // again.
        stopDriveTimer();
    } // End onStart()

    @Override
    public void reset() {
        // Ask for reset.
        synchronized (mipRobot) {
            mipRobot.a();
        }
    } // End reset()

    @Override
    public String getLabel () {
        // Stays empty when mipRobot.C matches neither a.q nor a.p.
        String label = "";
        if (a.q == mipRobot.C) {
            label = "TurboDave";
        } else if (a.p == mipRobot.C) {
            label = "CoderMiP";
        }
        return label;
    } // End getLabel()

    // Implementation of the eye-mode enumeration.
    @Override
    protected RobotManager.RobotStatus setEye (Eye eye) {
        d_2.a headLed1;
        d_2.a headLed2;
        d_2.a headLed3;
        d_2.a headLed4;

        // LEDs 1 and 2 make the left eye and LEDs 3 and 4 the right eye, as OpenLeftEye and
        // OpenRightEye show. LookLeft lights 1 and 3, and LookRight lights 2 and 4.
        if (Eye.Open == eye) {
            headLed1 = d_2.a.kMipHeadLed_On;
            headLed2 = d_2.a.kMipHeadLed_On;
            headLed3 = d_2.a.kMipHeadLed_On;
            headLed4 = d_2.a.kMipHeadLed_On;

        } else if (Eye.Close == eye) {
            headLed1 = d_2.a.kMipHeadLed_Off;
            headLed2 = d_2.a.kMipHeadLed_Off;
            headLed3 = d_2.a.kMipHeadLed_Off;
            headLed4 = d_2.a.kMipHeadLed_Off;

        } else if (Eye.Blink == eye) {
            headLed1 = d_2.a.kMipHeadLed_BlinkFast;
            headLed2 = d_2.a.kMipHeadLed_BlinkFast;
            headLed3 = d_2.a.kMipHeadLed_BlinkFast;
            headLed4 = d_2.a.kMipHeadLed_BlinkFast;

        } else if (Eye.OpenLeftEye == eye) {
            headLed1 = d_2.a.kMipHeadLed_On;
            headLed2 = d_2.a.kMipHeadLed_On;
            headLed3 = d_2.a.kMipHeadLed_Off;
            headLed4 = d_2.a.kMipHeadLed_Off;

        } else if (Eye.OpenRightEye == eye) {
            headLed1 = d_2.a.kMipHeadLed_Off;
            headLed2 = d_2.a.kMipHeadLed_Off;
            headLed3 = d_2.a.kMipHeadLed_On;
            headLed4 = d_2.a.kMipHeadLed_On;

        } else if (Eye.BlinkLeftEye == eye) {
            headLed1 = d_2.a.kMipHeadLed_BlinkFast;
            headLed2 = d_2.a.kMipHeadLed_BlinkFast;
            headLed3 = d_2.a.kMipHeadLed_Off;
            headLed4 = d_2.a.kMipHeadLed_Off;

        } else if (Eye.BlinkRightEye == eye) {
            headLed1 = d_2.a.kMipHeadLed_Off;
            headLed2 = d_2.a.kMipHeadLed_Off;
            headLed3 = d_2.a.kMipHeadLed_BlinkFast;
            headLed4 = d_2.a.kMipHeadLed_BlinkFast;

        } else if (Eye.LookLeft == eye) {
            headLed1 = d_2.a.kMipHeadLed_On;
            headLed2 = d_2.a.kMipHeadLed_Off;
            headLed3 = d_2.a.kMipHeadLed_On;
            headLed4 = d_2.a.kMipHeadLed_Off;

        } else if (Eye.LookRight == eye) {
            headLed1 = d_2.a.kMipHeadLed_Off;
            headLed2 = d_2.a.kMipHeadLed_On;
            headLed3 = d_2.a.kMipHeadLed_Off;
            headLed4 = d_2.a.kMipHeadLed_On;

        } else if (Eye.Happy == eye) {
            headLed1 = d_2.a.kMipHeadLed_BlinkFast;
            headLed2 = d_2.a.kMipHeadLed_Off;
            headLed3 = d_2.a.kMipHeadLed_Off;
            headLed4 = d_2.a.kMipHeadLed_BlinkFast;

        } else if (Eye.Angry == eye) {
            headLed1 = d_2.a.kMipHeadLed_Off;
            headLed2 = d_2.a.kMipHeadLed_BlinkFast;
            headLed3 = d_2.a.kMipHeadLed_BlinkFast;
            headLed4 = d_2.a.kMipHeadLed_Off;

        } else {
            // Any other Eye value, null included, leaves all four LEDs on.
            headLed1 = d_2.a.kMipHeadLed_On;
            headLed2 = d_2.a.kMipHeadLed_On;
            headLed3 = d_2.a.kMipHeadLed_On;
            headLed4 = d_2.a.kMipHeadLed_On;
        }
        synchronized (mipRobot) {
            mipRobot.a (headLed1, headLed2, headLed3, headLed4);
        } // End synchronized

        return RobotManager.RobotStatus.None;
    } // End setEye

    @Override
    public void a (a robot) {
        // After notifying, starts the 50 ms drive timer, so continuous driving only works once
        // this callback has run.
        this.notifyAttached();
        startDriveTimer();
    } // End a()

    @Override
    public void a (a robot, int value) {
        // Events from any robot object other than mipRobot are ignored, as in the callbacks below.
        if (mipRobot == robot) {
            notifyIntEvent(value);
        }
    } // End a()

    @Override
    public void a (a robot, byte sensor) {
        // Translate the orientation reported by the robot and hand it to the RobotController.
        if (mipRobot == robot) {
            Orientation orientation = Orientation.Unknown;
            // Values 0 to 6 map to orientations. Any other value is still reported, as
            // Orientation.Unknown.
            if (0 == sensor) {
                orientation = Orientation.OnBack;
            } else if (1 == sensor) {
                orientation = Orientation.FaceDown;
            } else if (2 == sensor) {
                orientation = Orientation.Upright;
            } else if (3 == sensor) {
                orientation = Orientation.PickedUp;
            } else if (4 == sensor) {
                orientation = Orientation.HandStand;
            } else if (5 == sensor) {
                orientation = Orientation.FaceDownTray;
            } else if (6 == sensor) {
                orientation = Orientation.BackWithKickstand;
            } // End if
            setOrientation(orientation);
        } // End if
    } // End a()

    @Override
    public void b (com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.b.a robot, byte notUsed) {
        // Not implemented for MiP.
    } // End b()

    @Override
    public void a (com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.b.a robot, byte buttonCode, boolean state) {
        // Button events feed setIntBoolC, which takes this lock again; Java monitors allow that
        // re-entry.
        synchronized (mipRobot) {
            if (robot == mipRobot) {
                setIntBoolC (buttonCode, state);
            }
        } // End synchronized
    } // End a()

    @Override
    public void b (a robot, int level) {
        // Integer division: 7 gives 100, 3 gives 42 (300 / 7), and 0 gives 0.
        synchronized (mipRobot) {
            if (robot == mipRobot) {
                // Scale the MiP's 0 to 7 level to 0 to 100.
                setLevel (level * 100 / 7);
            }
        } // End synchronized
    } // End b()

    @Override
    public void c (a robot, int magnitude) {
        // Not implemented for MiP.
    } // End c()

    @Override
    public void c (a robot, byte sensor) {
        synchronized (mipRobot) {
            if (mipRobot == robot) {
                // Values 1 to 3 map to radar states. Anything else stays Invalid and is not
                // reported, unlike the orientation callback.
                RadarState radarState = RadarState.Invalid;
                if (1 == sensor) {
                    radarState = RadarState.NoObject;
                } else if (2 == sensor) {
                    radarState = RadarState.ObjectsIn30cm;
                } else if (3 == sensor) {
                    radarState = RadarState.ObjectsIn10cm;
                } // End if
                if (RadarState.Invalid != radarState) {
                    setRadarState(radarState);
                }
            }
        } // End synchronized
    } // End c()

    @Override
    public void a (com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.b.a robot, boolean notUsed1) {
        // Not implemented on MiP.
    } // End a()

    @Override
    public void a (com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.b.a robot, boolean eventState, long notUsed) {
        // Not implemented on MiP.
    } // End a()

    @Override
    public void a (a robot, ArrayList<Byte> test, int testLength) {
        // Only a five-element list is passed on; testLength is not consulted.
        synchronized (mipRobot) {
            // Take the IR bitstream and translate it.
            if (robot == mipRobot && 5 == test.size()) {
                setIrBytes(test);
            }
        } // End synchronized
    } // End a()

    @Override
    public void a (a robot, Date dateGot, int sequenceNumber) {
        synchronized (mipRobot) {
            // Make sure it is for us.
            if (robot == mipRobot) {
                sequence = sequenceNumber;
                timestamp = dateGot;
            }
        }
    } // End a()

    @Override
    public void a (a robot, int major, int minor) {
        synchronized (mipRobot) {
            if (robot == mipRobot) {
                majorVersion = major;
                minorVersion = minor;
            }
        } // End synchronized
    } // End a()

    @Override
    public void b (a robot) {
        // Reports the detach, passes null through the a.a_2 overload (the cast picks it over the
        // Context overload) and stops the timer, so DriveTask stops sending to this robot.
        notifyDetached();
        robot.a ((a.a_2) null );
        stopDriveTimer();
    } // End b()

} // End class MipRobot
