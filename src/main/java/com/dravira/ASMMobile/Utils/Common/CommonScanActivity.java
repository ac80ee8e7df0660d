/*
 * Scans a barcode from the camera preview. onCreate sets the cancel result and the reader's hints
 * and registers for the preview surface. onResume opens the camera and starts the preview with
 * this activity as the frame callback, and onPause stops and releases the camera. Each frame goes
 * to onPreviewFrame, which tries to decode it; on success it sets the result and finishes.
 */
package com.dravira.ASMMobile.Utils.Common;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravira.ASMMobile.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Camera preview whose frames are decoded by ZXing (QR codes only when extra scan_type is
 * "qrCode"). A decoded code returns RESULT_OK with extra `qrcode`; leaving without one returns
 * RESULT_CANCELED.
 */
public class CommonScanActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Null while paused. The camera is opened in each onResume and released in each onPause, so
     * the device's camera is free whenever this screen is not in front.
     */
    private Camera camera;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_scan);
        // Set first, before any frame can arrive, so that only a successful decode replaces it.
        setResult(RESULT_CANCELED);
        // An empty hint map lets the reader try every format it supports; only the "qrCode" scan
        // type narrows it to QR codes.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if ("qrCode".equals(getIntent().getStringExtra("scan_type"))) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        }
        reader.setHints(hints);
        SurfaceView sv_scan_preview = findViewById(R.id.sv_scan_preview);
        sv_scan_preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Uses the frame's leading luminance plane as a grayscale image of the full preview size,
        // starting at (0,0) and not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("qrcode", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // no code in this frame: wait for the next
        } finally {
            // Runs after every attempt, found or not, so state from this frame does not carry into
            // the next decode.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
