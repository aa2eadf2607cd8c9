package com.galvoto.kiddocode.ui;

import android.content.DialogInterface;
import android.view.View;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.robot.RobotController;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.robot.RobotManager.RobotStatus;
import com.galvoto.kiddocode.robot.pose.MotionSequence;

/** This class retrieves the operator's robot.  It also provides an easy-to-use
 *  set of methods for robot commands.
 */
public class RobotFragment extends BaseDialogFragment2 {
  // Suppress spurious dialogs
  private boolean disconnectDialogShown;

  /** Optionally implemented handler for a onclick for the fragment view */
  public void onViewClicked(View v) {
  }

  /** Optionally implemented handler for a robot connected event */
  public void onRobotConnected() {
  }

  /** Optionally implemented handler for a robot stopped event */
  public void onStopped() {
  }

  /**
   * The base class reports no robot support; a subclass returns true to declare that it uses one.
   */
  public boolean supportsRobot() {
    return false;
  }

  /** Gets a robot.  If a dialog is shown saying that there is no
   *  robot to connect to then the result will be null.
   */
  protected RobotController getRobot() {
    // As a policy we assume the operator has one robot.
    RobotManager robots = RobotManager.getInstance();
    // Always asks for the robot at index 0, following the one-robot policy above.
    RobotController result = robots.getFirstRobot(0);
    // Every wrapper below goes through here, so a burst of calls with no robot would show one
    // dialog each. The flag allows only one until the user presses OK.
    if (result == null && disconnectDialogShown == false) {
      // A dialog can only be shown while the fragment is attached and started. Otherwise the flag
      // stays false, so a later call can still show it. Null is returned either way.
      if (isAdded() && isStarted()) {
        disconnectDialogShown = true;
        String due_to_disconnect = getResources().getString(R.string.robotDisconnected);
        String connect_again = getResources().getString(R.string.connectRobotAgain);
        showOkDialog(due_to_disconnect, connect_again,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Re-arms the dialog for the next failed lookup.
              disconnectDialogShown = false;
            }});
      }
    }
    return result;
  }

  /** This may be called before there is a robot connection. */
  protected void halt() {
    // Like every wrapper here, a null robot makes this a no-op, apart from the dialog getRobot may
    // show.
    RobotController robot = getRobot();
    if (robot != null) {
      robot.getImageInfo();
    }
  }

  public void stopRobot() {
    halt();
  }

  /** This may be called before there is a robot connection. */
  protected void resetRobot() {
    RobotController robot = getRobot();
    if (robot != null) {
    	robot.getStatus();
    }
  }

  /** This may be called before there is a robot connection. */
  protected void pauseRobot() {
    RobotController robot = getRobot();
    if (robot != null) {
      robot.getJointInfo();
    }
  }

  /** Returns the robot status. */
  protected boolean readRobotStatus() {
    RobotController robot = getRobot();
    if (robot != null) {
    	// A one-element array carries the result out of the call.
    	boolean[] array = new boolean[1];
      // Only RobotStatus.None counts as success. A failed call and a missing robot both yield
      // false, the same as a real false reading.
      if (RobotStatus.None == robot.setBooleans(array)) {
        return array[0];
      }
    }
    return false;
  }

  protected enum Position {
      HOME,

      MAX,

      MIN
  }

  protected void sendRobotCommand(MotionSequence sequence) {
    RobotController robot = getRobot();
    if (robot != null) {
      robot.setAnnotation(sequence);
    }
  }

  protected void setRobotRange(int sensorIdx, int newLow, boolean isLow) {
    RobotController robot = getRobot();
    if (robot != null) {
      robot.setIntIntBoolB(sensorIdx, newLow, isLow);
    }
  }

  protected void updateRobotRange(int sensorIdx, int newLow, boolean isLow) {
    RobotController robot = getRobot();
    if (robot != null) {
      robot.setIntIntBoolC(sensorIdx, newLow, isLow);
    }
  }

  protected void setRobotValue(int sensorIdx, int value) {
      RobotController robot = getRobot();
      if (robot != null) {
        robot.setParamInts(sensorIdx, value);
      }
    }

  protected void resetRobotValue(int sensorIdx) {
    RobotController robot = getRobot();
    if (robot != null) {
      robot.setIntParamC(sensorIdx);
    }
  }

  protected void setRobotEnabled(boolean isOn) {
    RobotController robot = getRobot();
    if (robot != null) {
      robot.setBoolB(isOn);
    }
  }

  protected void setRobotFloat(int sensorIdx, float newValue) {
    RobotController robot = getRobot();
    if (robot != null) {
      robot.setParamFloat(sensorIdx, newValue);
    }
  }

  protected void setRobotFlagged(int sensorIdx, int value, boolean isOn) {
    RobotController robot = getRobot();
    if (robot != null) {
      robot.setIntIntBool(sensorIdx, value, isOn);
    }
  }

  protected void setRobotBoolean(int sensorIdx, boolean on) {
    RobotController robot = getRobot();
    if (robot != null) {
      robot.setIntBoolB(sensorIdx, on);
    }
  }

  protected boolean readRobotBoolean(int sensorIdx) {
    RobotController robot = getRobot();
    if (robot != null) {
    	boolean[] array = new boolean[1];
      // Same out-array pattern as readRobotStatus; any status other than None reads as false.
      if (RobotStatus.None ==robot.setBoolArrayAt(sensorIdx, array)) {
        return array[0];
      }
    }
    return false;
  }

  /** Tells whether the servo on the given channel turns the other way round. */
  protected boolean isServoReversed(int servoIdx) {
    return readRobotBoolean(servoIdx);
  }

  protected void setServoReversed(int servoIdx, boolean reversed) {
    setRobotBoolean(servoIdx, reversed);
  }

  /** Tells whether the factory home position puts every joint at zero. */
  protected boolean isAllZeroesMode() {
    return readRobotStatus();
  }

  protected void setAllZeroesMode(boolean allZeroes) {
    setRobotEnabled(allZeroes);
  }

  protected boolean readRobotValues(int sensorIdx, int[] values) {
    RobotController robot = getRobot();
    if (robot != null) {
      // True only when a robot is present and the call reports RobotStatus.None.
      return RobotStatus.None ==robot.setIntArrayAt(sensorIdx, values);
    }
    // No robot connected
    return false;
  }

  protected boolean writeRobotValues(int sensorIdx, int[] values) {
    RobotController robot = getRobot();
    if (robot != null) {
      return RobotStatus.None == robot.setIntArrayB(sensorIdx, values);
    }
    // No robot connected
    return false;
  }

  protected boolean queryRobotValues(int sensorIdx, int[] values) {
    RobotController robot = getRobot();
    if (robot != null) {
      return RobotStatus.None == robot.setIntArrayD(sensorIdx, values);
    }
    // No robot connected
    return false;
  }
}
