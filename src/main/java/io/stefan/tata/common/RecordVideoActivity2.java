/*
 * Records an MP4 clip from the default camera with a live preview and returns the file to the
 * caller. The camera is opened in onResume and released in onPause, while the preview surface
 * arrives separately through the SurfaceHolder callbacks. startPreview is called from both paths
 * and proceeds only once a camera and a surface exist and no recording is running. One button
 * toggles between startRecording and stopRecording through the recording flag.
 */
package io.stefan.tata.common;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import io.stefan.tata.R;

/**
 * 录制视频：按钮开始/停止，停止后以 File 放在 extra "file" 中返回 RESULT_OK；返回键为 RESULT_CANCELED。
 */
public class RecordVideoActivity2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG = "RecordVideoActivity2";

    private Button btnRecord;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private SurfaceHolder surfaceHolder;
    private File videoFile;
    /**
     * True only between a successful MediaRecorder.start and the next stop or pause. It decides
     * what the button does and blocks startPreview while the recorder owns the camera.
     */
    private boolean recording;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_video_activity);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(this);
        btnRecord = (Button) findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(v -> {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (recording) {
            // 录制中离开页面：放弃本次录制
            releaseRecorder();
            recording = false;
            btnRecord.setText(R.string.photo_record_start);
            if (videoFile != null) videoFile.delete();
        }
        // This runs after releaseRecorder has relocked the camera, so the camera is released in
        // its normal locked state.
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
        // Camera.open returns null when the device has no back-facing camera and throws when the
        // camera cannot be opened, so both cases end the activity with RESULT_CANCELED.
        if (camera == null) {
            Toast.makeText(this, R.string.photo_camera_open_fail, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // This turns only the preview by 90 degrees for portrait; the recorded file gets the same
        // turn through setOrientationHint.
        camera.setDisplayOrientation(90);
        startPreview();
    }

    private void startPreview() {
        if (camera == null || surfaceHolder == null || recording) return;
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
    }

    private void startRecording() {
        if (camera == null) return;
        // Prefers the app's external movies directory and falls back to internal files when that
        // directory is unavailable. The file name is built from the current time in milliseconds.
        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) dir = getFilesDir();
        dir.mkdirs();
        videoFile = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
        mediaRecorder = new MediaRecorder();
        try {
            videoFile.createNewFile();
            // MediaRecorder calls must follow its state order: unlock the camera before setCamera,
            // set sources before the output format, set encoders and size after it, and call
            // prepare only once the output file is set.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(640, 480);
            // 1500 * 1000 gives a target of 1,500,000 bits per second.
            mediaRecorder.setVideoEncodingBitRate(1500 * 1000);
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
            if (surfaceHolder != null) mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start recording", e);
            // releaseRecorder resets the recorder and relocks the camera, so the preview can carry
            // on after the failure.
            releaseRecorder();
            videoFile.delete();
            Toast.makeText(this, R.string.photo_record_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        recording = true;
        btnRecord.setText(R.string.photo_record_stop);
    }

    private void stopRecording() {
        boolean ok = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // 刚开始就停止时没有有效数据
            Log.e(TAG, "stop recording", e);
            ok = false;
        }
        // The recorder is released on both paths, so the camera is relocked before startPreview or
        // finish.
        releaseRecorder();
        recording = false;
        btnRecord.setText(R.string.photo_record_start);
        if (!ok) {
            videoFile.delete();
            Toast.makeText(this, R.string.photo_record_fail, Toast.LENGTH_SHORT).show();
            startPreview();
            return;
        }
        Intent intent = new Intent();
        // File is Serializable, so the caller reads it back with getSerializableExtra("file").
        intent.putExtra("file", videoFile);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // Reclaims the camera that startRecording unlocked for MediaRecorder, and skips this
            // when the camera has already been released.
            if (camera != null) camera.lock();
        }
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
        // Only the reference is dropped; a later surfaceCreated supplies the new holder and starts
        // the preview again.
        surfaceHolder = null;
    }
}
