/*
 * Holds the login reply's user fields and five permission flags as values that cannot be
 * reassigned. WebServiceClient's can* checks read the flags, and SessionManager gives out the
 * token, ids and names from here.
 */
package com.galvoto.kiddocode.model;

import org.json.JSONObject;

/**
 * The signed-in user as the login reply describes them: token, names, role, language and what
 * they may do. motionsJson holds the robot motions that come with the user; never null.
 */
public class Project
{
    public final String tokenId;
    public final String userName;
    public final String userId;
    public final String userDisplayName;
    public final String role;
    public final String lang;
    public final boolean enableOpenBlocksFile;
    public final boolean enableOpenBlocksFileFromQRCode;
    public final boolean enableSaveBlocksFile;
    public final boolean enableShowBlocksFileAsQRCode;
    public final boolean enableRobot;
    /**
     * Every instance starts with an empty object that the constructor does not fill; the reference
     * is final, but the object's contents can still change.
     */
    public final JSONObject motionsJson = new JSONObject();

    public Project(String tokenId, String userName, String userId, String userDisplayName,
                   String userImageUrl, String role, String lang, boolean enableQRCode,
                   boolean enableOpenBlocksFile, boolean enableOpenBlocksFileFromQRCode,
                   boolean enableSaveBlocksFile, boolean enableShowBlocksFileAsQRCode,
                   boolean enableRobot, boolean enableRobotCalibration) {
        this.tokenId = tokenId;
        this.userName = userName;
        this.userId = userId;
        this.userDisplayName = userDisplayName;
        this.role = role;
        this.lang = lang;
        this.enableOpenBlocksFile = enableOpenBlocksFile;
        this.enableOpenBlocksFileFromQRCode = enableOpenBlocksFileFromQRCode;
        this.enableSaveBlocksFile = enableSaveBlocksFile;
        this.enableShowBlocksFileAsQRCode = enableShowBlocksFileAsQRCode;
        this.enableRobot = enableRobot;
    }
}
