package com.galvoto.kiddocode.robot2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.ViewGroup;

import com.galvoto.kiddocode.session.SessionManager;

import hk.com.belnozo.TDPKit.TDPKitManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TdpKitBridge extends BroadcastReceiver
{
    private enum ConnectState
    {
        StateIdle,
        StateLogin,
        StateReady
    }

    private Context context;
    private ConnectState state;
    private TdpKitCallback callback;
    private RobotEventListener listener;
    private boolean maxRestoreEnabled;
    private List<String> robotIds;

    public TdpKitBridge(TdpKitCallback cb,Context c, String openPage)
    {
        context = c;
        state = ConnectState.StateIdle;
        callback = cb;
        maxRestoreEnabled = true;

        // Create the TDP singleton engine
        TDPKitManager.getInstance().onApplicationCreate(context);

        // Configure the engine (orientation 6: sensor landscape)
        TDPKitManager.getInstance().setDefaultOrientation(6);
        TDPKitManager.getInstance().setAllowAutoRotate(false);
        TDPKitManager.getInstance().setApiKey("YOUR_TDPKIT_API_KEY");
        TDPKitManager.getInstance().openCustomUrl(openPage);

        // Register broadcast receiver (only broadcasts from within this app are delivered)
        IntentFilter filter = new IntentFilter("FROM_TDPKIT_COMMAND");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            // Before Android 13 a receiver is exported: the signature permission keeps other
            // apps' broadcasts out.
            context.registerReceiver(this, filter, context.getPackageName() + ".permission.TDPKIT_COMMAND", null);
        }
    }

    public void close()
    {
        // Unregister broadcast receiver
        context.unregisterReceiver(this);
    }

    public void setViewSize(int nWidth,int nHeight)
    {
        // Set the size (width and height) of the view.
        ViewGroup.LayoutParams layoutParams = TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().getLayoutParams();
        layoutParams.width = nWidth;
        layoutParams.height = nHeight;
        TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().setLayoutParams(layoutParams);
    }

    public void setListener(RobotEventListener l)
    {
        listener = l;
    }

    public void connectRobot(String robotId)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("code","kcTxConnectRobot");
            json.put("robotId",robotId);
            sendIfInState(json, ConnectState.StateReady);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void sendCommand(JSONObject json)
    {
        try
        {
            json.put("code","kcCmdRobot");
            sendIfInState(json, ConnectState.StateReady);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void sendIfInState(JSONObject json, ConnectState reqState)
    {
        if(reqState==state)
        {
            TDPKitManager.getInstance().send(json.toString());
        }
    }

    public void disconnectRobot(String robotId)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("code","kcTxDisconnectRobot");
            json.put("robotId",robotId);
            sendIfInState(json, ConnectState.StateReady);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void sendEvent(JSONObject json)
    {
        try
        {
            json.put("code","kcCmdEvent");
            sendIfInState(json, ConnectState.StateReady);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public boolean isMaxRestoreEnabled()
    {
        return maxRestoreEnabled;
    }

    public List<String> getRobotIds()
    {
        return robotIds;
    }

    public void requestRobotList()
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("code","kcTxRobotList");
            sendIfInState(json,ConnectState.StateReady);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void sendLoginRequest()
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("code","kcTxLogin");
            json.put("userId", SessionManager.getInstance().getUserId());
            json.put("username", SessionManager.getInstance().getUsername());
            json.put("userDisplayName", SessionManager.getInstance().getUserDisplayName());
            json.put("tokenId", SessionManager.getInstance().getTokenId());
            json.put("appVer", SessionManager.getInstance().getAppVersion());
            json.put("appBuild", String.valueOf(SessionManager.getInstance().getAppBuild()));
            sendIfInState(json,ConnectState.StateLogin);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void sendUserInfoRequest()
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("code","kcTxUserInfo");
            json.put("userId", SessionManager.getInstance().getUserId());
            json.put("username", SessionManager.getInstance().getUsername());
            json.put("userDisplayName", SessionManager.getInstance().getUserDisplayName());
            json.put("tokenId", SessionManager.getInstance().getTokenId());
            sendIfInState(json,ConnectState.StateReady);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String strCommand = intent.getStringExtra("Command");
        if (strCommand == null || strCommand.length() == 0)
        {
            return;
        }

        try
        {
            JSONObject json = new JSONObject(strCommand);
            String code = json.getString("code");
            if(code!=null)
            {
                if(code.equals("cdCmdReady"))
                {
                    // Hide the maximize and restore buttons on view if flag is "No"
                    String showMaxRestoreBtn = null;
                    if(json.has("showMaxRestoreBtn"))
                    {
                        showMaxRestoreBtn = json.getString("showMaxRestoreBtn");
                    }
                    if(showMaxRestoreBtn!=null&&showMaxRestoreBtn.equals("No"))
                    {
                        maxRestoreEnabled = false;
                    }
                    if(ConnectState.StateIdle==state)
                    {
                        state = ConnectState.StateLogin;
                        sendLoginRequest();
                    }
                }
                else if(code.equals("cdRxLogin"))
                {
                    String result = json.getString("result");
                    if(result.equals("errNone"))
                    {
                        state = ConnectState.StateReady;
                        if(callback!=null)
                        {
                            callback.onLoginSucceeded();
                        }
                    }
                    else
                    {
                        if(callback!=null)
                        {
                            callback.onLoginFailed();
                        }
                    }
                }
                else if(code.equals("cdRxRobotList"))
                {
                    JSONArray array = json.getJSONArray("robotIds");
                    if(array!=null)
                    {
                        robotIds = new ArrayList<String>();
                        for(int i=0;i<array.length();++i)
                        {
                            robotIds.add(array.get(i).toString());
                        }
                    }
                }
                else if(code.equals("cdRxConnectRobot"))
                {
                    String result = json.getString("result");
                    if(result.equals("errNone"))
                    {
                        String robotId = json.getString("robotId");
                        if(listener!=null)
                        {
                            listener.onRobotConnected(robotId);
                        }
                        else
                        if(callback!=null)
                        {
                            callback.onRobotConnected(robotId);
                        }
                    }
                }
                else if(code.equals("cdRxDisconnectRobot"))
                {
                    String result = json.getString("result");
                    if(result.equals("errNone"))
                    {
                        String robotId = json.getString("robotId");
                        if(listener!=null)
                        {
                            listener.onRobotDisconnected(robotId);
                        }
                    }
                }
                else if(code.equals("cdCmdRadarStateChanged"))
                {
                    String robotId = json.getString("robotId");
                    String distCm = json.getString("distCm");
                    if(listener!=null)
                    {
                        listener.onRadarDistance(robotId,Integer.parseInt(distCm));
                    }
                }
                else if(code.equals("cdCmdBatteryChanged"))
                {
                    String robotId = json.getString("robotId");
                    String level = json.getString("batteryLevel");
                    if(listener!=null)
                    {
                        listener.onBatteryLevel(robotId,Integer.parseInt(level));
                    }
                }
                else if(code.equals("cdCmdViewChangeRequest"))
                {
                    String request = json.getString("request");
                    String xOffset = "0";
                    String yOffset = "0";
                    String w = "0";
                    String h = "0";
                    if(json.has("xOffset"))
                    {
                        xOffset = json.getString("xOffset");
                    }
                    if(json.has("yOffset"))
                    {
                        yOffset = json.getString("yOffset");
                    }
                    if(json.has("w"))
                    {
                        w = json.getString("w");
                    }
                    if(json.has("h"))
                    {
                        h = json.getString("h");
                    }
                    if(callback!=null)
                    {
                        callback.onViewChangeRequest(request,Integer.parseInt(xOffset),Integer.parseInt(yOffset),Integer.parseInt(w),Integer.parseInt(h));
                    }
                }
                else if(code.equals("cdCmdProgramRequest"))
                {
                    String action = json.getString("action");
                    if(callback!=null)
                    {
                        callback.onProgramRequest(action);
                    }
                }
                else if(code.equals("cdTxUserInfo"))
                {
                    sendUserInfoRequest();
                }
                else if(code.equals("cdCmdLogoutRequest"))
                {
                    if(callback!=null)
                    {
                        callback.onLogoutRequest();
                    }
                }
                else if(code.equals("cdCmdUpdateStencil"))
                {
                    String stencilId = json.getString("stencilId");
                    if(callback!=null)
                    {
                        callback.onUpdateStencil(stencilId);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
