package com.galvoto.kiddocode.robot2;

public interface TdpKitCallback {
    // called when login is succeeded.
    void onLoginSucceeded();
    // called when login is failed.
    void onLoginFailed();
    // called when connecting a robot succeeded and no listener is set.
    void onRobotConnected(String robotId);
    // called when a view change is requested
    void onViewChangeRequest(String request,int iXOffset,int iYOffset,int nWidth,int nHeight);
    // called when a program action is requested.
    void onProgramRequest(String action);
    // called when a stencil update is requested
    void onUpdateStencil(String stencilId);
    // called when logout is requested
    void onLogoutRequest();
}
