/*
 * The video screen that startVideoRecording opens when it is not in fragment mode. It hosts a
 * VideoRecordingFragment2 in android.R.id.content with the "VIDEO_RECORDING_BUNDLE" extra as its
 * arguments (recording time, screen text, camera facing, server values); the fragment does the
 * recording, reports to the SDK listener and finishes this activity. The fragment opens the camera
 * and the microphone at once, so CAMERA and RECORD_AUDIO are asked for first; a denial is reported
 * as PERMISSION_NOT_GRANTED and closes the screen.
 */
package com.fenmevia.videorecording;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VideoRecordingListener;

public class VideoRecordingActivity extends AppCompatActivity {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
        } else {
            showVideoFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 0) {
            return;
        }
        // An interrupted or cancelled request delivers no results; it counts as not granted.
        if (grantResults.length == 0) {
            grantResults = new int[]{PackageManager.PERMISSION_DENIED};
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                } else {
                    ((VideoRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                }
                finish();
                return;
            }
        }
        showVideoFragment();
    }

    private void showVideoFragment() {
        VideoRecordingFragment2 videoFragment = new VideoRecordingFragment2();
        videoFragment.setArguments(getIntent().getBundleExtra("VIDEO_RECORDING_BUNDLE"));
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, videoFragment).commit();
    }

    /**
     * Back navigation is ignored; the screen closes through the fragment's exit and done buttons
     * or a denied permission.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }
}
