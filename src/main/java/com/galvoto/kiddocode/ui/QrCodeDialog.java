/*
 * Renders the text passed to newInstance as a QR code that fills the dialog's image view, with a
 * Done button that closes the dialog. Encoding waits for the first layout pass so the code can be
 * sized to the view's measured width and height.
 */
package com.galvoto.kiddocode.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.DebugSettings;

/**
 * A dialog to display generated QR code
 */
public class QrCodeDialog extends BaseDialogFragment {
    public static QrCodeDialog newInstance(String text) {
        QrCodeDialog dialog = new QrCodeDialog();
        Bundle args = new Bundle();
        args.putString("text", text);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Read from the arguments in onCreate and encoded once the image view has a size.
     */
    private String qrText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            qrText = getArguments().getString("text");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.dialog_qrcode, container, false);

        final ImageView imageView = rootView.findViewById(R.id.imageView);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the code is generated a single time, not on every later
                // layout pass.
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                QRCodeWriter writer = new QRCodeWriter();
                try {
                    // The view's pixel size is passed as the target size, so the matrix comes back
                    // at roughly the view's resolution.
                    com.google.zxing.common.BitMatrix matrix = writer.encode(qrText, BarcodeFormat.QR_CODE,
                            imageView.getWidth(), imageView.getHeight());

                    // The bitmap size comes from the returned matrix rather than the view, so the
                    // pixel loop below stays inside both.
                    int w = matrix.getWidth();
                    int h = matrix.getHeight();

                    // Only black and white are drawn, so a format without alpha is enough.
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

                    for (int x = 0; x < w; x++) {
                        for (int y = 0; y < h; y++) {
                            bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }

                    imageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    // On failure, such as text the writer rejects, the image view stays empty and
                    // the dialog still opens.
                    e.printStackTrace();
                }
            }
        });

        Button backBtn = rootView.findViewById(R.id.doneBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrCodeDialog.this.dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        DebugSettings debugSettings = DebugSettings.getInstance();
        Point screenSize = debugSettings.getScreenSize(getActivity());
        // Same square as the other dialogs: nine tenths of the screen height, with 1080 pixels
        // giving 972.
        int side = 9*screenSize.y/10;

        //noinspection ConstantConditions
        getDialog().getWindow().setLayout(side, side);
    }
}
