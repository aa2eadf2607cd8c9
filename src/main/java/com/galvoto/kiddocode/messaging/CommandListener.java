package com.galvoto.kiddocode.messaging;

import java.util.EnumSet;

/**
 * A CommandListener listens to incoming commands.
 */

public interface CommandListener {

    void showMessage(String msg);

    /**
     * Set status icons.
     */

    enum StatusIcon {
        /**
         * RobotCommandHandler maps lowercase tokens to these values, such as "detect-other-robot"
         * to OtherRobot; no token there maps to IconMarker.
         */
        Battery,
        Radar,
        IconMarker,
        Weight,
        IR,
        OtherRobot,
        WiFi,
        RemainingBlocks,
        Ball,
        Download
    }

    /**
     * Receives the set built from one robot-status-icons command; it is empty when none of its
     * tokens are known.
     */
    void setStatusIcons(EnumSet<StatusIcon> icons);

    /**
     * Show the console.
     */

    void showConsole();

    /**
     * Show remaining blocks.
     */

    void showRemainingBlocks(String msg);

    /**
     * Show search.
     */

    void showSearch();

    /**
     * Show the canvas.
     */

    void showCanvas();

    /**
     * Notify events.
     */

    void eventStart(String msg);

    /**
     * Called with the second comma field of an event-finish command.
     */
    void eventFinish(String msg);

    /**
     * Robot drawing
     */

    void robotDrawing(String msg);

    /**
     * Mobile controls
     */

    void mobileControl(String msg);

    /**
     * Default motions
     */

    void defaultMotions(String msg);

    /**
     * Variations
     */

    void variations(String msg);

    /**
     * Clear IR settings
     */

    void clearIr();

    /**
     * Show a debug message.
     */

    void printDebug(String msg);
}
