/*
 * Takes one JPEG photo with the default camera and returns the saved File to the caller. The
 * camera follows onResume and onPause, the preview surface comes from the SurfaceHolder callbacks,
 * and startPreview needs both. The taking flag allows a single takePicture until the JPEG callback
 * saves the bytes or an error clears the flag. A saved file finishes the activity with RESULT_OK,
 * while a failed write deletes the file and restarts the preview.
 */
package io.stefan.tata.common;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.stefan.tata.R;

/**
 * 拍照：预览 + 快门，照片存为 JPEG，以 File 放在 extra "file" 中返回 RESULT_OK；返回键为 RESULT_CANCELED。
 */
public class VirtualCameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG = "VirtualCameraActivity";

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * Set before takePicture and cleared on any failure or in releaseCamera, so a pause during
     * capture does not leave the shutter blocked after resume.
     */
    private boolean taking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.virtual_camera_activity);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(this);
        findViewById(R.id.btnShutter).setOnClickListener(v -> takePicture());
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void openCamera() {
        if (camera != null) return;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera", e);
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, R.string.photo_camera_open_fail, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            // 竖屏预览，照片按同样方向保存
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            // setRotation marks the JPEG itself, while setDisplayOrientation turns only the
            // preview. A failure here is logged and the preview still starts.
            parameters.setRotation(90);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "camera parameters", e);
        }
        startPreview();
    }

    private void startPreview() {
        if (camera == null || surfaceHolder == null) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start preview", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        taking = false;
    }

    private void takePicture() {
        if (camera == null || taking) return;
        taking = true;
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, (data, cam) -> savePicture(data));
        } catch (RuntimeException e) {
            Log.e(TAG, "take picture", e);
            taking = false;
            Toast.makeText(this, R.string.photo_save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void savePicture(byte[] data) {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = getFilesDir();
        // Falls back to internal storage when the external pictures directory is unavailable, and
        // builds the name from the current time in milliseconds.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        dir.mkdirs();
        // 写入相机给出的字节（JPEG）；字节为空时也保存为文件
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (data != null) out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "save picture", e);
            // Deletes whatever partial file the failed write left and restarts the preview, which
            // the camera stops after taking a picture.
            file.delete();
            taking = false;
            Toast.makeText(this, R.string.photo_save_fail, Toast.LENGTH_SHORT).show();
            startPreview();
            return;
        }
        Intent intent = new Intent();
        // The File travels as a Serializable extra.
        intent.putExtra("file", file);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // The preview is stopped here because its display surface is gone, and surfaceCreated
        // starts it again.
        if (camera != null) camera.stopPreview();
    }
}
