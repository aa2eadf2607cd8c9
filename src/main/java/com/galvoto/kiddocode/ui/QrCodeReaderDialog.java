/*
 * Scans QR codes with the camera and passes the first decoded text to the host activity, which
 * must implement QrCodeReaderListener or onAttach throws. onCreateView limits decoding to QR codes
 * and scans continuously; each result beeps, goes to the listener and closes the dialog. onPause
 * and onResume stop and restart the camera with the fragment, and onStart sizes the window to a
 * square.
 */
package com.galvoto.kiddocode.ui;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.DebugSettings;

import java.util.Arrays;
import java.util.List;

/**
 * A dialog to scan a QR code
 */
public class QrCodeReaderDialog extends BaseDialogFragment {
    public interface QrCodeReaderListener {
        void onCodeScanned(String name);
    }

    public static QrCodeReaderDialog newInstance() {
        return new QrCodeReaderDialog();
    }

    /**
     * The attached activity itself, set in onAttach and held strongly.
     */
    private QrCodeReaderListener listener;
    private DecoratedBarcodeView barcodeView;
    private TextView titleView;
    /**
     * Beep and vibration feedback for a scan; assigned after the scan callback is registered, and
     * the callback reads the field only when it runs.
     */
    private com.google.zxing.client.android.BeepManager activityTimer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast doubles as the check that the host implements the listener; the rethrow
            // names the activity in its message.
            listener = (QrCodeReaderListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement QRCodeReaderDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.dialog_qrcode_reader, container, false);

        titleView = rootView.findViewById(R.id.titleText);

        Button backBtn = rootView.findViewById(R.id.doneBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrCodeReaderDialog.this.dismiss();
            }
        });

        barcodeView = rootView.findViewById(R.id.cameraView);
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE);
        // Restricting the decoder to QR codes keeps other barcode types from producing results.
        barcodeView.getBarcodeView().setDecoderFactory(new com.journeyapps.barcodescanner.DefaultDecoderFactory(formats));
        // Takes any scan options from the intent that started the host activity.
        barcodeView.initializeFromIntent(getActivity().getIntent());

        barcodeView.decodeContinuous(new com.journeyapps.barcodescanner.BarcodeCallback() {
            @Override
            public void barcodeResult(com.journeyapps.barcodescanner.BarcodeResult result) {
                // A result whose getText() is null is ignored and scanning goes on.
                if (result.getText() == null) {
                    return;
                }

                activityTimer.playBeepSoundAndVibrate();

                // With no listener, the beep still plays but the dialog stays open and scanning
                // continues.
                if (listener != null) {
                    listener.onCodeScanned(result.getText());
                    QrCodeReaderDialog.this.dismiss();
                }
            }

            @Override
            public void possibleResultPoints(List<com.google.zxing.ResultPoint> resultPoints) {

            }
        });

        activityTimer = new com.google.zxing.client.android.BeepManager(getActivity());

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // barcodeView is null until onCreateView has run, hence the checks here and in onResume.
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        DebugSettings debugSettings = DebugSettings.getInstance();
        Point screenSize = debugSettings.getScreenSize(getActivity());
        // Uses the shorter screen side: 1920 by 1080 gives 1080, times 0.9, truncated to 972.
        int side = (int)(Math.min(screenSize.x, screenSize.y)*0.9f);

        //noinspection ConstantConditions
        getDialog().getWindow().setLayout(side, side);
    }
}
