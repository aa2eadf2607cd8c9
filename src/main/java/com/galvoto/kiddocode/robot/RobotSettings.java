package com.galvoto.kiddocode.robot;

import java.net.InetAddress;

/**
 * Ports and addresses the robot finders and controllers use. The defaults are the robots' own;
 * runs and tests on one machine point them at loopback.
 */
public class RobotSettings {
    /** TCP command port of Explorer and JRobot. */
    public static int controlPort = 23;
    /** TCP port Explorer streams video on, until a videoPort command changes it. */
    public static int videoPort = 8080;
    /** HTTP port the robots take firmware uploads on. */
    public static int firmwarePort = 80;
    /** UDP port JRobot announces its name on. */
    public static int announcePort = 6000;
    /** Address JRobot is told to stream video to; null takes the first non-loopback IPv4. */
    public static InetAddress videoAddress = null;
    /** Interface jmDNS binds to; null takes the Wi-Fi address. */
    public static InetAddress mdnsAddress = null;
}
