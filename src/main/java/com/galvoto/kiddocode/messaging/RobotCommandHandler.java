/*
 * Handles every message whose first comma field starts with robot-. A few named commands are
 * served here, by querying RobotManager or calling CommandListener, and any other robot- command
 * is passed whole to RobotManager.sendCommand. robot-connected is the only branch that writes
 * result, as yes or no. Since handled becomes true as soon as the prefix matches, no robot-
 * message reaches the next handler in the chain.
 */
package com.galvoto.kiddocode.messaging;

import com.galvoto.kiddocode.robot.RobotManager;

import java.util.EnumSet;

import org.json.JSONObject;

/**
 * Robot commands.
 */

public class RobotCommandHandler extends CommandHandler {

    /**
     * The robot interface.
     */

    private RobotManager robot;


    /**
     * Inirialize the robot command handler.
     */

    public RobotCommandHandler(RobotManager robot, CommandListener listener) {
        super(listener);
        this.robot = robot;
    }

    @Override
    protected boolean handle(String msg, StringBuilder result) {
        boolean handled = false;

        result.setLength(0);

        String[] parts = msg.split(",", -1);

        if (parts[0].startsWith("robot-")) {
            handled = true;

            // This case is tested first, so robot-move,vector-y-speed,... is dropped instead of
            // falling through to sendCommand; other robot-move messages still go there.
            if (parts[0].equals("robot-move") && parts.length > 1 && parts[1].equals("vector-y-speed")) {
                // vector-y-speed moves are ignored.
            } else if (parts[0].equals("robot-connected")) {
                // With no second field the name is null. The count is read only as a yes/no flag,
                // so any nonzero count gives yes.
                String robotName = parts.length >= 2 ? parts[1] : null;
                int count;
                count = robot.checkRobotsConnected(true, robotName, listener);
                result.append(count != 0 ? "yes" : "no");
            } else if (parts[0].equals("robot-clear-ir")) {
                robot.requestAllRobotStatus();
                if (listener != null) listener.clearIr();
            } else if (parts[0].equals("robot-status-icons")) {
                // A fresh set is built for each message, holding only the icons named in it.
                // Unknown tokens are skipped and repeats collapse, so
                // robot-status-icons,battery,wifi,battery,x gives {Battery, WiFi}. IconMarker has
                // no token here.
                EnumSet<CommandListener.StatusIcon> statusIcons = EnumSet.noneOf(CommandListener.StatusIcon.class);

                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].equals("battery")) {
                        statusIcons.add(CommandListener.StatusIcon.Battery);
                    } else if (parts[i].equals("radar")) {
                        statusIcons.add(CommandListener.StatusIcon.Radar);
                    } else if (parts[i].equals("weight")) {
                        statusIcons.add(CommandListener.StatusIcon.Weight);
                    } else if (parts[i].equals("ir")) {
                        statusIcons.add(CommandListener.StatusIcon.IR);
                    } else if (parts[i].equals("detect-other-robot")) {
                        statusIcons.add(CommandListener.StatusIcon.OtherRobot);
                    } else if (parts[i].equals("wifi")) {
                        statusIcons.add(CommandListener.StatusIcon.WiFi);
                    } else if (parts[i].equals("remaining-blocks")) {
                        statusIcons.add(CommandListener.StatusIcon.RemainingBlocks);
                    } else if (parts[i].equals("ball")) {
                        statusIcons.add(CommandListener.StatusIcon.Ball);
                    } else if (parts[i].equals("download")) {
                        statusIcons.add(CommandListener.StatusIcon.Download);
                    }
                }

                if (listener != null) listener.setStatusIcons(statusIcons);
            } else if (parts[0].equals("robot-drawing")) {
                if (listener != null && parts.length > 1) listener.robotDrawing(parts[1]);
            } else if (parts[0].equals("robot-remaining-blocks")) {
                if (listener != null && parts.length > 1) listener.showRemainingBlocks(parts[1]);
            } else if (parts[0].equals("robot-JSON")) {
                try {
                    // The JSON body keeps its commas because it is cut from msg after the prefix
                    // rather than rebuilt from parts; a parse or send failure is only logged.
                    String remainder = msg.replaceFirst("^robot-JSON,", "");
                    JSONObject map = new JSONObject(remainder);
                    robot.sendJsonCommand(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (parts[0].equals("robot-mobile-control-JSON")) {
                try {
                    String remainder = msg.replaceFirst("^robot-mobile-control-JSON,", "");
                    // The remainder goes to the listener as raw, unparsed text; the catch also
                    // covers exceptions thrown by the listener.
                    listener.mobileControl(remainder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (parts[0].equals("robot-default-motions-JSON")) {
                try {
                    String remainder = msg.replaceFirst("^robot-default-motions-JSON,", "");
                    listener.defaultMotions(remainder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (parts[0].equals("robot-variations")) {
                try {
                    String remainder = msg.replaceFirst("^robot-variations,", "");
                    listener.variations(remainder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Every other robot- command is forwarded with all its comma fields, including the
                // command name in parts[0].
                robot.sendCommand(parts);
            }
        }

        return handled;
    }

}
