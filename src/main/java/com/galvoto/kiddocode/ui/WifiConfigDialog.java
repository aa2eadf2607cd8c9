package com.galvoto.kiddocode.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.provision.wifi.task.ConfigResult;
import com.provision.wifi.task.ConfigTask;
import com.provision.wifi.task.ResultListener;
import com.provision.wifi.task.SmartConfigTask;
import com.provision.wifi.task.util.BssidParser;
import com.provision.wifi.task.util.ByteConverter;
import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.DeviceUtils;

import java.util.List;

/**
 * Dialog that takes the network name and password, runs a SmartConfigTask to send them to robots,
 * and counts the robots that report back. It listens for network changes to prefill the SSID and
 * to remember the BSSID sent with the credentials.
 */
public class WifiConfigDialog extends BaseDialogFragment
{
    private EditText ssidEdit;
    private EditText passwordEdit;
    private TextView numRobotText;
    /**
     * Robots reported since the last Start. Each Start resets it to 0, and the field outlives the
     * views, so onCreateView can show it again.
     */
    private int connectedCount;
    private Button startStopButton;
    private ProgressBar progressBar;
    private String pendingSsid; // SSID received before the views were created
    private String bssid;
    /**
     * Set in onDestroy so that a late permission result does not register the receiver on a
     * destroyed fragment.
     */
    private boolean destroyed;
    /**
     * Registration is skipped while location permission is pending, so onDestroy unregisters only
     * when this is set.
     */
    private boolean receiverRegistered;
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            assert wifiManager != null;

            switch (action) {
                // This action is registered only on API 28 and higher. A change in location
                // providers re-reads the current connection info.
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    applyWifiInfo(wifiManager.getConnectionInfo());
                    break;
                case android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    android.net.wifi.WifiInfo wifiInfo;
                    // Use the WifiInfo carried by the broadcast, and ask the manager only when the
                    // extra is absent.
                    if (intent.hasExtra(android.net.wifi.WifiManager.EXTRA_WIFI_INFO))
                        wifiInfo = intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_WIFI_INFO);
                    else
                        wifiInfo = wifiManager.getConnectionInfo();
                    applyWifiInfo(wifiInfo);
                    break;
                }
                default: return;
            }

        }
    };

    private ResultListener robotListener = new ResultListener()
    {
        @Override
        public void onResultAdded(ConfigResult robot)
        {
            onRobotConnected(robot);
        }
    };

    public static WifiConfigDialog newInstance()
    {
        return new WifiConfigDialog();
    }

    /**
     * More than one robot uses the plural string, while 0 and 1 use the singular one. Nothing
     * happens while the fragment is not attached.
     */
    private void updateRobotCount(int number) {
        if (!isAdded()) {
            return;
        }

        if (number > 1) {
            numRobotText.setText(String.format(getResources().getString(R.string.numRobotsConfigured), number));
        } else {
            numRobotText.setText(String.format(getResources().getString(R.string.numRobotConfigured), number));
        }
    }
    private void applyWifiInfo(android.net.wifi.WifiInfo wifiInfo)
    {
        // A network id of -1 means no configured network is connected. Nothing changes then, so an
        // earlier SSID and BSSID stay.
        if (wifiInfo == null || wifiInfo.getNetworkId() == -1) {
            return;
        }

        String ssid = wifiInfo.getSSID();
        // Only one leading and one trailing quote are stripped, e.g. "\"Home\"" becomes "Home".
        ssid = ssid.replaceAll("^\"|\"$", ""); // remove quotes
        // A broadcast can arrive before onCreateView. In that case the SSID waits in pendingSsid
        // until the field exists.
        if (ssidEdit != null) {
            ssidEdit.setText(ssid);
        } else {
            pendingSsid = ssid;
        }

        // Kept for the next Start, which passes it to BssidParser.toBytes as it is.
        bssid = wifiInfo.getBSSID();
    }

    private void onRobotConnected(ConfigResult robot) {
        // Results are reported from the configuration task. The count and the text view are
        // updated on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(toString(), robot.getDeviceId() + " is connected to the wifi");
                updateRobotCount(++connectedCount);
            }
        });
    }
    private boolean isApi28OrHigher()
    {
        return Build.VERSION.SDK_INT >= 28; // Android P
    }

    private void registerWifiReceiver() {
        IntentFilter intentFilter = new IntentFilter(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (isApi28OrHigher()) {
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }

        getActivity().registerReceiver(wifiStateReceiver, intentFilter);
        receiverRegistered = true;
    }

    private void updateStartButtonState() {
        // Start is enabled only when both the SSID and the password are non-empty.
        if (ssidEdit.getText().toString().length() == 0 || passwordEdit.getText().toString().length() == 0) {
            startStopButton.setEnabled(false);
        } else {
            startStopButton.setEnabled(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On API 28 and higher without coarse location permission, ask for it under request code
        // 1. Registering waits for onRequestPermissionsResult.
        if (isApi28OrHigher() && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION};
            requestPermissions(permissions, 1);
            return;
        }

        registerWifiReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View dialogView = inflater.inflate(R.layout.dialog_auto_wifi, container, false);

        progressBar = dialogView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        ssidEdit = dialogView.findViewById(R.id.ssidEdit);
        ssidEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateStartButtonState();
            }
        });
        if (pendingSsid != null) {
            ssidEdit.setText(pendingSsid);
            pendingSsid = null;
        }
        passwordEdit = dialogView.findViewById(R.id.passwordEdit);
        passwordEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateStartButtonState();
            }
        });

        Switch showPasswordSwitch = dialogView.findViewById(R.id.showPasswordSwitch);
        showPasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    passwordEdit.setTransformationMethod(null); // show plain text
                else
                    passwordEdit.setTransformationMethod(new PasswordTransformationMethod()); // show asterisks
            }
        });

        numRobotText = dialogView.findViewById(R.id.numRobotConfigText);
        // Shows the count kept from before the view was recreated.
        updateRobotCount(connectedCount);

        startStopButton = dialogView.findViewById(R.id.startStopButton);
        startStopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button text decides between start and stop. showRunning and showStopped
                // switch that text.
                if (startStopButton.getText().equals(getResources().getString(R.string.start))) {
                    connectedCount = 0;
                    updateRobotCount(connectedCount);
                    // Stays disabled until onPreExecute re-enables it as Stop.
                    startStopButton.setEnabled(false);
                    String ssidText = ssidEdit.getText().toString();
                    String passwordText = passwordEdit.getText().toString();
                    task = new ConfigureTask();
                    // Parameter order is ssid, password, bssid, and connect() reads them by these
                    // positions.
                    task.execute(ByteConverter.fromString(ssidText), ByteConverter.fromString(passwordText), BssidParser.toBytes(bssid));
                } else {
                    // Stays disabled until the task ends and showStopped re-enables it as Start.
                    startStopButton.setEnabled(false);
                    task.cancelConnection();
                }
            }
        });

        Button doneBtn = dialogView.findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        Button helpBtn = dialogView.findViewById(R.id.helpBtn);
        helpBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMessageDialog(getResources().getString(R.string.help), getResources().getString(R.string.autoWiFiInstruction), null);
            }
        });

        // in landscape mode on a phone there isn't much free space for UI - hide some elements
        if (isTabletMode() || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // With enough room the instruction text stays and the help button is hidden. On a
            // landscape phone it is the other way round.
            helpBtn.setVisibility(View.GONE);
        } else {
            TextView instructionText = dialogView.findViewById(R.id.instructionText);
            instructionText.setVisibility(View.GONE);
        }

        return dialogView;
    }
    private ConfigureTask task;
    /**
     * Called from onPreExecute. Nothing happens once the fragment is detached.
     */
    void showRunning()
    {
        if (!isAdded()) {
            return;
        }

        startStopButton.setEnabled(true);
        startStopButton.setText(getResources().getString(R.string.stop));
        ssidEdit.setEnabled(false);
        passwordEdit.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    void showStopped()
    {
        if (!isAdded()) {
            return;
        }

        // A null task tells onStop that no run is in progress.
        task = null;

        startStopButton.setEnabled(true);
        startStopButton.setText(getResources().getString(R.string.start));
        ssidEdit.setEnabled(true);
        passwordEdit.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        destroyed = true;

        if (receiverRegistered) {
            getActivity().unregisterReceiver(wifiStateReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 from onCreate counts here. A denial, an empty result or a destroyed
        // fragment leaves the receiver unregistered.
        if (requestCode != 1 || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || destroyed) {
            return;
        }

        registerWifiReceiver();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (isTabletMode()) {
            // On tablets the window is a square with each side 90% of the screen height, e.g. a
            // height of 1200 gives 1080 x 1080.
            int size = DeviceUtils.getInstance().getScreenSize(getActivity()).y * 9 / 10;
            getDialog().getWindow().setLayout(size, size);
        } else {
            makeWindowFullscreen();
        }

        onDialogStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Leaving the screen stops any configuration run.
        if (task != null) {
            task.cancelConnection();
            task = null;
        }

        onDialogStop();
    }

    /**
     * Runs SmartConfigTask off the UI thread with ssid, password and bssid bytes. Finishing and
     * cancelling both end in showStopped.
     */
    class ConfigureTask extends AsyncTask<byte[], Void, List<ConfigResult>>
    {
        private ConfigTask connection;
        private volatile boolean started;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showRunning();
        }

        void cancelConnection()
        {
            // cancel(true) interrupts the worker thread and sends completion to onCancelled
            // instead of onPostExecute. A task cancelled while still queued never runs
            // doInBackground(), so there is no connection to wait for; one that has not yet
            // started its connection stops in connect() instead.
            cancel(true);

            if (started) {
                connection.interrupt();
            }
        }

        @Override
        protected List<ConfigResult> doInBackground(byte[]... params)
        {
            return connect(params);
        }


        protected List<ConfigResult> connect(byte[]... params)
        {
            byte[] ssid = params[0];
            byte[] password = params[1];
            byte[] bssid = params[2];

            // Uses the application context rather than the activity.
            connection = new SmartConfigTask(ssid, bssid, password, getActivity().getApplicationContext());
            connection.setResultListener(robotListener);
            // Set only after connection is assigned, so cancelConnection can use connection once
            // this is true.
            started = true;
            if (isCancelled()) {
                return null;
            }
            List<ConfigResult> result = connection.runForResults(-1);

            return result;
        }

        @Override
        protected void onCancelled(List<ConfigResult> result)
        {
            onConnectionCancelled(result);
        }

        protected void onConnectionCancelled(List<ConfigResult> result)
        {
            super.onCancelled(result);

            showStopped();
        }

        @Override
        protected void onPostExecute(List<ConfigResult> result)
        {
            onFinished(result);
        }

        protected void onFinished(List<ConfigResult> result)
        {
            super.onPostExecute(result);

            showStopped();
        }
    }
}
