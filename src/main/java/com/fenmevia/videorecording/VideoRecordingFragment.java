/*
 * Records a video take from the device camera with a countdown limit, lets the user replay it, and
 * when the user finishes hands the file path and Base64 contents to the SDK response listener.
 * Unless is_appit_enable was passed, it also uploads the file inside an XML form request.
 * onCreateView reads the arguments, wires the views and opens the camera, then after one second
 * posts startRecording to the UI thread. A worker thread lowers the progress bar once per second
 * and posts the timer text; when progress reaches zero or the user stops, stopRecording finalises
 * the MediaRecorder and showPreview swaps the live surface for a VideoView. prepareRecorder
 * unlocks the shared camera for the recorder and releaseRecorder relocks it, and the finishing
 * paths call cleanUp to free both before reporting.
 */
package com.fenmevia.videorecording;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VideoRecordingListener;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.helpers.CameraUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.GenerateTokenTask;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class VideoRecordingFragment extends Fragment {
    private static String TAG = VideoRecordingFragment.class.getName();

    private SurfaceView previewSurface;
    private SurfaceHolder surfaceHolder;
    private ImageView recordButton;
    private ImageView toggleCameraButton;
    private ImageView exitPreviewButton; // Exit Live View
    private ImageView playPreviewButton; // Play button for playback video recording

    private TextView scrollText, minuteText, secondText;
    private VideoView videoView;

    private RelativeLayout previewContainer;
    private RelativeLayout footer;
    private RelativeLayout previewFooter;
    private ProgressBar progressBar;
    private ImageView doneButton;
    private ImageView muteButton;

    private ImageView maximizeButton;

    private FrameLayout videoParentLayout;

    /**
     * Opened by openCamera or prepareRecorder and set to null by releaseCamera; while a take runs
     * it is unlocked and used by mediaRecorder.
     */
    private Camera camera;

    /**
     * Created fresh by prepareRecorder for each take and nulled by releaseRecorder, so null means
     * no recorder is prepared or running.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Read by the countdown worker after its loop to decide whether it still has to post
     * stopRecording.
     */
    private boolean isRecording = false;
    /**
     * Static, so the path outlives this instance; prepareRecorder sets it and discardRecording
     * clears it, each together with VideoRecordingFragment2.recordedFilePath.
     */
    public static String outputFilePath = "";
    /**
     * Static so the chosen camera carries over to later instances; it starts at the front camera.
     */
    private static int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private View rootView;

    /**
     * Set true when the maximize button shrinks the video frame; updateControls then hides the
     * controls it names.
     */
    private boolean isFullScreen = false;

    /**
     * "nil" before any take, "true" while recording and "false" after a stop; updateControls maps
     * it to control visibility.
     */
    private String recordingState = "nil";
    /**
     * Recording limit in seconds from the video_recording_time argument; it is both the progress
     * bar's max and its starting value, one step per second.
     */
    private int maxRecordingTime = 0;
    /**
     * Seconds counted in the current take; it sets the playback timer's length and the time shown
     * when playback completes.
     */
    private int recordedSeconds = 0;

    public static Boolean sharedFlag = null;

    private CountDownTimer recordingTimer;
    private int minutes;
    private int seconds;

    private CountDownTimer playbackTimer;
    private int playbackMinutes = 0;
    private int playbackSeconds = 0;

    String environment = "";
    String loginId = "";
    String password = "";
    String applicationCode = "";

    String serverUrl = "";
    String extraField = "";
    String merchantId = "";
    String productId = "";
    String productName = "";
    String reservedField = "";
    String additionalData = "";

    /**
     * Bound to the looper of the thread that constructs the fragment, so posts from the worker
     * threads run there.
     */
    private Handler uiHandler = new Handler();
    public static boolean embedded = false;

    /**
     * When true, finishing skips the server upload and only reports to the listener.
     */
    private boolean appItEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts the timer whose elapsed value showPreview writes into the capture event.
        SdkXmlUtils.startTimer();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_video_recording, container, false);

        // getArguments() is used without a null check here and elsewhere, so the fragment must be
        // created with an arguments bundle.
        boolean showActionBar = getArguments().getBoolean("show_action_bar");

        appItEnabled = getArguments().getBoolean("is_appit_enable");

        if (!showActionBar) {
            // Only when show_action_bar is false; the cast needs the host to be an
            // AppCompatActivity.
            rootView.setSystemUiVisibility(View.INVISIBLE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }

        loadArguments();

        initViews();

        // initViews already tries to open the camera; this second attempt runs only if that left
        // camera null.
        if (null == camera) {
            Log.d(TAG, "onResume camera null");
            openCamera(cameraFacing);
        }
        // Gives the camera and preview a second to start before the take begins automatically.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // startRecording touches views and the recorder, so it runs on the UI thread.
                uiHandler.post(new Runnable() {
                    public void run() {
                        startRecording();
                    }
                });
            }
        }).start();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the recorder if a take was still open when the fragment goes; the camera itself is
        // released in onStop.
        releaseRecorder();
    }

    /**
     * Copies each string argument only when it is not blank, so missing keys keep the empty-string
     * defaults; these values feed buildUpdateRequest.
     */
    private void loadArguments() {
        // getInt gives 0 when the key is absent; the progress then starts at 0, the worker's loop
        // never runs, and the take is stopped at once.
        maxRecordingTime = getArguments().getInt("video_recording_time");

        if (!SdkUtils.isBlank(getArguments().getString("Environment"))) {
            environment = getArguments().getString("Environment");
        }

        if (!SdkUtils.isBlank(getArguments().getString("loginId"))) {
            loginId = getArguments().getString("loginId");
        }

        if (!SdkUtils.isBlank(getArguments().getString("password"))) {
            password = getArguments().getString("password");
        }

        if (!SdkUtils.isBlank(getArguments().getString("applicationCode"))) {
            applicationCode = getArguments().getString("applicationCode");
        }

        if (!SdkUtils.isBlank(getArguments().getString("merchantId"))) {
            merchantId = getArguments().getString("merchantId");
        }

        if (!SdkUtils.isBlank(getArguments().getString("productId"))) {
            productId = getArguments().getString("productId");
        }
        if (!SdkUtils.isBlank(getArguments().getString("productName"))) {
            productName = getArguments().getString("productName");
        }

        if (!SdkUtils.isBlank(getArguments().getString("IDServerUrl"))) {
            serverUrl = getArguments().getString("IDServerUrl");
        }

        if (!SdkUtils.isBlank(getArguments().getString("additionalDataJSON"))) {
            additionalData = getArguments().getString("additionalDataJSON");
        }
    }

    /**
     * Looks up the views, installs the surface callbacks and every click listener, sets the
     * progress range and opens the camera. The listeners share the camera, recorder, timer and
     * counter fields.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        previewSurface = (SurfaceView) rootView.findViewById(R.id.surface_view);

        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        recordButton = (ImageView) rootView.findViewById(R.id.record_button);
        toggleCameraButton = (ImageView) rootView.findViewById(R.id.toggle_camera_button);
        exitPreviewButton = (ImageView) rootView.findViewById(R.id.exit_video_preview);
        playPreviewButton = (ImageView) rootView.findViewById(R.id.play_preview_btn);
        previewContainer = (RelativeLayout) rootView.findViewById(R.id.preview_container);
        footer = (RelativeLayout) rootView.findViewById(R.id.footer);
        doneButton = (ImageView) rootView.findViewById(R.id.done_rec_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        previewFooter = (RelativeLayout) rootView.findViewById(R.id.preview_footer);
        muteButton = (ImageView) footer.findViewById(R.id.toggleMuteBtn);

        videoParentLayout = (FrameLayout) rootView.findViewById(R.id.videoParentFrameLayout);
        maximizeButton = (ImageView) rootView.findViewById(R.id.min_max_Screen);

        scrollText = (TextView) rootView.findViewById(R.id.editTextScrollData);

        minuteText = (TextView) rootView.findViewById(R.id.minute);
        secondText = (TextView) rootView.findViewById(R.id.second);

        // Lets long instruction text scroll inside its TextView.
        scrollText.setMovementMethod(new ScrollingMovementMethod());
        if (!SdkUtils.isBlank(getArguments().getString("text_on_video_screen"))) {
            scrollText.setText(getArguments().getString("text_on_video_screen"));
        }

        surfaceHolder = previewSurface.getHolder();

        // Attaches the camera preview to the surface whenever the surface is created or resized,
        // and reopens the camera if onStop or a camera switch released it.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "surfaceCreated");
                try {
                    if (null == camera) {
                        openCamera(cameraFacing);
                    }
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();   // Start the preview again
                } catch (Exception e) {
                    Log.d(TAG, "surfaceCreated " + e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(TAG, "surfaceChanged");

                if (holder.getSurface() == null) {
                    // preview surface does not exist
                    return;
                }

                // stop preview before making changes
                try {
                    // While recording, the camera is unlocked for the MediaRecorder, so the
                    // preview is left running rather than stopped and restarted.
                    if (!isRecording) {
                        camera.stopPreview();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "surfaceChanged: " + e);
                }

                // start preview with new settings
                try {
                    // Failures are ignored so that the preview restart below is still attempted.
                    CameraUtils.setCameraDisplayOrientation(getActivity(), cameraFacing, camera);
                } catch (Exception e) {

                }
                try {
                    if (!isRecording) {
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "surfaceChanged: " + e);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(TAG, "surfaceDestroyed");
            }
        });

        // Older platform versions need push buffers for a camera preview surface; newer ones
        // ignore this setting.
        @SuppressWarnings("deprecation")
        int surfaceType = SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS;
        surfaceHolder.setType(surfaceType);

        // Starts a take, or stops the running one. It repeats the steps of startRecording and also
        // hides the camera toggle directly.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint({"NewApi"})
            @Override
            public void onClick(View v) {
                minutes = 0;
                seconds = 0;

                // A visible VideoView means a previous take is on screen; the view returns to live
                // mode and the file is deleted before the new take.
                if (videoView.getVisibility() == View.VISIBLE) {
                    resumeLiveView();
                    discardRecording();
                }

                if (!isRecording) {
                    if (prepareRecorder()) {
                        recordingState = "true";
                        updateControls();

                        recordButton.setImageResource(R.drawable.pause_icon);

                        progressBar.setVisibility(View.GONE);
                        // The bar counts down from maxRecordingTime; with 90, the worker ticks 90
                        // times and the timer reads 01:30 when the take stops.
                        progressBar.setProgress(maxRecordingTime);

                        toggleCameraButton.setVisibility(View.GONE);

                        // start must follow a successful prepare; isRecording is set straight
                        // after so the worker below sees a live take.
                        mediaRecorder.start();

                        isRecording = true;

                        recordedSeconds = 0;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Background countdown: each second it lowers progress by one and
                                // posts the timer update. Progress reaching 0 ends the loop,
                                // either by counting down or because a stop set it to 0.
                                while (progressBar.getProgress() != 0) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception mainExc) {
                                        Log.d(TAG, String.valueOf(mainExc.getMessage()));
                                    }
                                    progressBar.setProgress(progressBar.getProgress()-1);
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            seconds++;
                                            recordedSeconds++;

                                            // Rolls seconds into minutes; the minute text changes
                                            // only on this rollover, e.g. the 60th tick shows
                                            // 01:00.
                                            if (seconds == 60) {
                                                minutes++;
                                                seconds = 0;

                                                minuteText.setText(String.format("%02d", minutes));
                                            }
                                            secondText.setText(String.format("%02d", seconds));
                                        }
                                    });
                                }

                                // Only a take that is still running, in a fragment still attached
                                // to an activity, is stopped here; a manual stop or exit has
                                // already cleared isRecording.
                                if (isRecording && getActivity() != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopRecording();
                                        }
                                    });
                                }
                            }
                        }).start();

                    } else {
                        // prepareRecorder already released the recorder on a prepare failure; this
                        // call then finds mediaRecorder null and does nothing.
                        releaseRecorder();
                    }
                } else {
                    // If the worker is in its one-second sleep, it still posts one more increment
                    // before it sees progress 0; this decrement offsets that tick.
                    recordedSeconds--;

                    // Zero progress ends the worker's loop, and stopRecording clears isRecording
                    // so the worker does not stop the take a second time.
                    progressBar.setProgress(0);

                    stopRecording();

                }
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the device-wide microphone mute and switches the audio mode to
                // communication; cleanUp restores normal mode and unmutes on the finishing paths.
                AudioManager audio = (AudioManager)getActivity().getSystemService(getActivity().AUDIO_SERVICE);
                if (audio.isMicrophoneMute() == false) {
                    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    muteButton.setImageResource(R.drawable.mute_vid_rec);
                    audio.setMicrophoneMute(true);
                } else {
                    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    muteButton.setImageResource(R.drawable.unmute_vid_rec);
                    audio.setMicrophoneMute(false);
                }

            }
        });

        maximizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFullScreen true means resizeVideoParent has shrunk the video frame to the
                // corner; false restores the frame to fill its parent.
                if(!isFullScreen) {
                    maximizeButton.setImageResource(R.drawable.maxrec);
                    resizeVideoParent();
                    isFullScreen = true;
                    updateControls();

                    videoParentLayout.setPadding(10,10,10,10);
                    videoParentLayout.setBackgroundResource(R.drawable.edit_shape);

                    exitPreviewButton.setVisibility(View.GONE);
                }
                else {
                    maximizeButton.setImageResource(R.drawable.minrec);
                    resetVideoLayout();
                    isFullScreen = false;
                    updateControls();

                    videoParentLayout.setPadding(0,0,0,0);
                    videoParentLayout.setBackground(null);

                    exitPreviewButton.setVisibility(View.VISIBLE);
                }
            }
        });

        toggleCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases the current camera first, then opens the other facing through
                // openCamera, which also restarts the preview; the new icon shows the camera a
                // further tap switches to.
                releaseCamera();
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    toggleCameraButton.setImageResource(R.drawable.back_cam);
                } else {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    toggleCameraButton.setImageResource(R.drawable.front_cam);
                }
                openCamera(cameraFacing);
            }
        });

        exitPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VideoRecordingFragment2.activityFinishDisabled lets the host keep its activity
                // open; the cleanup and cancel report below run in both cases.
                if (!VideoRecordingFragment2.activityFinishDisabled) {
                    getActivity().finish();
                }

                // Clearing isRecording and zeroing progress end the countdown worker without it
                // posting stopRecording.
                isRecording = false;
                progressBar.setProgress(0);

                if (null != recordingTimer) {
                    // onFinish is called before cancel because CountDownTimer.cancel does not call
                    // it.
                    recordingTimer.onFinish();
                    recordingTimer.cancel();
                }

                if (playbackTimer != null) {
                    playbackTimer.onFinish();
                    playbackTimer.cancel();
                }

                cleanUp();
                removeContentFragment();

                // Reports a cancel with no data, preferring the image-processing listener and
                // otherwise casting the SDK listener to VideoRecordingListener.
                if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(null,
                            ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                } else {
                    ((VideoRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(
                            null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                }
            }
        });

        playPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secondText.setText(String.format("%02d", 1));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A tap during playback pauses it and resets the counter to 00:00; otherwise
                // playback restarts from the beginning with fresh counters.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playPreviewButton.setImageResource(R.drawable.play_icon);

                    if (playbackTimer != null) {
                        playbackTimer.onFinish();
                        playbackTimer.cancel();

                        minuteText.setText(String.format("%02d", 0));
                        secondText.setText(String.format("%02d", 0));
                    }
                } else {
                    videoView.seekTo(0);
                    videoView.start();
                    playPreviewButton.setImageResource(R.drawable.pause_icon);

                    minutes = 0;
                    seconds = 0;

                    playbackMinutes = 0;
                    playbackSeconds = 0;

                    minuteText.setText(String.format("%02d", 0));
                    // Runs for recordedSeconds*1000 ms with one tick per second; e.g. a 75 second
                    // take gives 75000 ms.
                    playbackTimer = new CountDownTimer(recordedSeconds * 1000, 1000) {
                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onTick(long milliSecondsLeft) {
                            Log.d("SDK", "VoiceRecordingCommandHandler.countDownRecordedTimer onTick");

                            playbackSeconds++;

                            // Updates the text only while playbackSeconds does not exceed
                            // recordedSeconds; at 60 the count rolls into playbackMinutes.
                            if (recordedSeconds >= playbackSeconds) {
                                if (playbackSeconds == 60) {
                                    playbackMinutes++;
                                    playbackSeconds = 0;

                                    minuteText.setText(String.format("%02d", playbackMinutes));
                                }

                                secondText.setText(String.format("%02d", playbackSeconds));
                            }
                        }
                    };

                    playbackTimer.start();
                }
            }
        });

        // Finishes with the recorded video, following the same steps as finishRecording.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!VideoRecordingFragment2.activityFinishDisabled) {
                    getActivity().finish();
                }

                // cleanUp releases the recorder and camera and stops playback before the file is
                // read and reported.
                cleanUp();
                removeContentFragment();

                HashMap<String, String> responseHashMap = new HashMap<>();
                // FILEPATH is added only for a non-blank path, and DATA only when the file exists
                // and its Base64 read succeeds; with neither, an empty map is still reported as
                // success.
                if (!SdkUtils.isBlank(outputFilePath)) {
                    responseHashMap.put("FILEPATH", outputFilePath);
                }

                File videoFile = new File(outputFilePath);
                if (videoFile.exists()) {
                    try {
                        String fileStr = FileUtils.readFileAsBase64Text(videoFile);
                        responseHashMap.put("DATA", fileStr);
                    } catch (IOException e) {
                        Log.d("SDK", "VideoRecording: encoding response");
                    }
                }

                // The upload runs asynchronously and makes its own Base64 copy of the file from
                // outputFilePath; the report below does not wait for it.
                if (!appItEnabled) {
                    UploadTask uploadTask = new UploadTask();
                    uploadTask.execute();
                }

                if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(responseHashMap,
                            ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                } else {
                    ((VideoRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(
                            responseHashMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playPreviewButton.setImageResource(R.drawable.play_icon);
                // Shows the full length of the take when playback ends; e.g. 75 recorded seconds
                // gives 75/60 = 1 and 75%60 = 15, shown as 01:15.
                int minutesValue = recordedSeconds/60;
                int secondsValue = recordedSeconds%60;

                minuteText.setText(String.format("%02d", minutesValue));
                secondText.setText(String.format("%02d", secondsValue));
            }
        });

        // The max is the limit in seconds, so each progress step stands for one second.
        progressBar.setMax(maxRecordingTime);

        // Opens the camera once surfaceHolder is set, then shrinks the video frame as the starting
        // layout.
        openCamera(cameraFacing);

        resizeVideoParent();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the camera while the fragment is stopped; surfaceCreated reopens it when the
        // surface comes back.
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * reset before release returns the recorder to its idle state; relocking gives the camera back
     * to this Camera object after prepareRecorder unlocked it.
     */
    @SuppressLint("NewApi")
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null) {
                camera.lock();
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();        // release the camera for other applications
            camera = null;
        }
    }

    /**
     * Opens the requested camera through CameraUtils, orients it and starts the preview on
     * surfaceHolder. Any failure is only logged, so afterwards camera may be null, or open with no
     * preview.
     */
    private void openCamera(int cameraFacing) {
        try {
            camera = CameraUtils.openCamera(cameraFacing);
            CameraUtils.setCameraDisplayOrientation(getActivity(), cameraFacing, camera);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, "refreshCamera : " + e);
        }
    }

    @SuppressLint("NewApi")
    private boolean prepareRecorder() {
        // The scrolling instruction text stays visible while recording; showPreview hides it
        // again.
        scrollText.setVisibility(View.VISIBLE);
        if(null==camera){
            camera = CameraUtils.openCamera(cameraFacing);
        }
        mediaRecorder = new MediaRecorder();

        // The camera must be unlocked before setCamera so the recorder can use it; releaseRecorder
        // and stopRecording lock it again.
        camera.unlock();

        mediaRecorder.setCamera(camera);

        // MediaRecorder needs the sources set before the output format, and the encoders, size and
        // bit rates set after it, all before prepare.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncodingBitRate(270000);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        mediaRecorder.setVideoFrameRate(30);

        mediaRecorder.setVideoSize(640, 480);

        mediaRecorder.setAudioChannels(2);

        mediaRecorder.setAudioEncodingBitRate(32000);
        mediaRecorder.setAudioSamplingRate(44100);

        // Every take writes to the same fixed path, so a new take replaces the previous file.
        outputFilePath = VideoRecordingFragment2.recordedFilePath = buildOutputPath("");
        mediaRecorder.setOutputFile(outputFilePath);
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

        // The front camera in portrait gets a fixed 270 degree hint, or 90 on one named device
        // model; every other case uses CameraUtils.displayOrientation.
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && getDisplayOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            if (Build.MODEL.equalsIgnoreCase("Nexus 6")) {
                mediaRecorder.setOrientationHint(90);
            } else {
                mediaRecorder.setOrientationHint(270);
            }
        } else {
            mediaRecorder.setOrientationHint(CameraUtils.displayOrientation);
        }

        try {
            // On failure the recorder is released and false is returned, so callers must not call
            // start.
            mediaRecorder.prepare();
        } catch (Exception exp) {

            Log.d(TAG, "prepareVideoRecorder exc:" + exp);
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * Joins SdkPaths.idValidationDir with a fixed file name; localPath does not change the result.
     */
    private String buildOutputPath(String localPath) {
        String fileName = SdkPaths.idValidationDir + File.separator + "video_recording.mp4";
        return fileName;
    }

    /**
     * Ends the current take: it resets the controls, stops and releases the recorder, relocks the
     * camera, cancels the timers and shows the preview of the saved file.
     */
    public void stopRecording() {

        recordingState = "false";
        updateControls();
        recordButton.setImageResource(R.drawable.start_recording_video);
        toggleCameraButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        try {
            // MediaRecorder.stop throws when the take holds no valid data, as with a stop right
            // after start; the partial file is then deleted, so showPreview finds no file and
            // hides playback and done.
            mediaRecorder.stop();
        } catch (Exception exception) {
            exception.getMessage();
            releaseRecorder();
            discardRecording();
        }
        // Also runs after a failed stop; that second call finds mediaRecorder null and does
        // nothing.
        releaseRecorder();
        if (camera != null) {
            camera.lock();
        }
        isRecording = false;

        if (null != recordingTimer) {
            recordingTimer.onFinish();
            recordingTimer.cancel();
        }

        if (playbackTimer != null) {
            playbackTimer.onFinish();
            playbackTimer.cancel();
        }

        showPreview(false);
    }

    /**
     * Replaces the live view with the player; playback and done are offered only when
     * outputFilePath is set and the file exists.
     */
    public void showPreview(boolean enablePlayback) {
        scrollText.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        previewFooter.setVisibility(View.VISIBLE);
        previewSurface.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        File videoFile = new File(outputFilePath);
        if (StringUtils.isEmpty(outputFilePath) || !videoFile.exists()) {
            doneButton.setVisibility(View.GONE);
            playPreviewButton.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
        } else {
            doneButton.setVisibility(View.VISIBLE);
            playPreviewButton.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            playPreviewButton.setImageResource(R.drawable.play_icon);
            Uri video = Uri.parse(this.outputFilePath);
            videoView.setVideoURI(video);
            videoView.requestFocus();
            // Seeks to one second so the player shows a frame of the take rather than an empty
            // view.
            videoView.seekTo(1000);
            recordingState = "false";
            updateControls();

            // Logs a Video Capture event whose value is the on-screen mm:ss duration, together
            // with the time elapsed since onCreate started the timer.
            JSONObject eventPayload = KinesisFirehose.getEventRecordJson("", "Video Capture","Video Capture", "" + minuteText.getText().toString() + ":" + secondText.getText().toString(), "Camera" , String.valueOf(SdkXmlUtils.getElapsedMillis()),SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose.getInstance(getActivity()).saveKinesisRecords(getActivity(),eventPayload);
        }
        // Orientation stays fixed while the preview is shown; resumeLiveView restores sensor
        // orientation.
        CameraUtils.lockOrientation(getActivity());
    }

    public void resumeLiveView() {
        // Acts only when a preview is on screen, returning to the camera surface and the recording
        // controls.
        if (videoView.getVisibility() == View.VISIBLE && previewFooter.getVisibility() == View.VISIBLE) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            previewFooter.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            playPreviewButton.setImageResource(R.drawable.pause_icon);
            previewSurface.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
            CameraUtils.setSensorOrientation(getActivity());
        }
    }

    protected int getDisplayOrientation() {
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        // Compares the display's sides; e.g. 1080 by 1920 is portrait, and equal sides count as
        // landscape.
        return size.x < size.y ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    // delete recorded file
    protected void discardRecording() {
        // Also clears the path in VideoRecordingFragment2, so later showPreview and finish calls
        // see no file.
        FileUtils.deleteFile(new File(outputFilePath));
        this.outputFilePath = VideoRecordingFragment2.recordedFilePath = "";
    }

    /**
     * Releases the recorder before the camera, nulls the holder, and restores normal audio mode
     * and any microphone mute set by the mute button.
     */
    private void cleanUp() {
        releaseRecorder();
        releaseCamera();
        surfaceHolder = null;

        AudioManager audio = (AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_NORMAL);
        if (audio.isMicrophoneMute() == true) {
            audio.setMicrophoneMute(false);
        }

        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.stopPlayback();
        }
    }

    private void removeContentFragment() {
        // Removes whatever fragment sits in the activity's content container, if there is one.
        if(getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content)!=null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content)).commit();
        }
    }

    /**
     * Shrinks the video frame to one percent of the screen in each direction, pinned top right;
     * with a 1080x1920 screen, integer division gives 10 wide by 19 high.
     */
    private void resizeVideoParent() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoParentLayout.getLayoutParams();

        int height = getScreenHeight() /100 * 1;
        int width = getScreenWidth() /100 * 1;


        params.height = height;
        params.width = width;
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        videoParentLayout.setLayoutParams (params);
    }

    /**
     * Restores the frame to fill its parent; the new params replace the old ones and so drop the
     * top-right gravity.
     */
    private void resetVideoLayout() {
        videoParentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    }


    private int getScreenHeight() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        return height;
    }

    private int getScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        return width;
    }

    /**
     * Sets control visibility from recordingState and isFullScreen. While recording, both modes
     * hide the four controls; in the shrunk mode every state hides the controls it names. Controls
     * a state does not name keep their current visibility.
     */
    private void updateControls() {
        if(!isFullScreen) {
            if (recordingState.equalsIgnoreCase("true")) {
                toggleCameraButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
                playPreviewButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            } else if (recordingState.equalsIgnoreCase("false")) {
                playPreviewButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);
            } else if (recordingState.equalsIgnoreCase("nil")) {
                toggleCameraButton.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (recordingState.equalsIgnoreCase("true")) {
                toggleCameraButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
                playPreviewButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            } else if (recordingState.equalsIgnoreCase("false")) {
                playPreviewButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            } else if (recordingState.equalsIgnoreCase("nil")) {
                toggleCameraButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uploads the recorded video to serverUrl in the background as an XML form update.
     */
    private class UploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Makes sure a session id exists before the request is built, since the request uses
            // it as FormKey and in the video JSON.
            SessionState.ensureSessionId();
        }

        @Override
        protected String doInBackground(String... params) {
            String serverResponseXml = null;
            try {
                // Runs on the background thread, so buildUpdateRequest reads and encodes the video
                // file off the UI thread.
                String xmlRequest = buildUpdateRequest(loginId, applicationCode, password, merchantId, productId, productName, additionalData);
                // the password is masked before the request is logged
                SdkUtils.logBlock("video recording on server Request XML", xmlRequest.replaceAll("(?s)<Password>.*?</Password>", "<Password>****</Password>"));
                HttpXmlClient client = new HttpXmlClient(true);
                String xmlResponse = client.postXml(xmlRequest, serverUrl);
                SdkUtils.logBlock("video recording  On Server Response XML", xmlResponse);
                // After logging, the response is only kept in a local; the method returns null, so
                // nothing is passed to onPostExecute.
                if( !SdkUtils.isBlank(xmlResponse) ){
                    serverResponseXml = xmlResponse;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds the form-update XML: security data, form key and product, signature and barcode XML,
     * additional data, the video as JSON in Video_Data, a Draft transition and optional
     * geolocation.
     */
    protected String buildUpdateRequest(String loginId, String applicationCode, String password, String merchantId, String productId,
                                               String productName, String additionalData) {

        String videoString = "";
        String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalData, loginId, merchantId, getActivity());
        // If reading the file fails, the error is printed and an empty video string is sent.
        try {
            File videoFile = new File(outputFilePath);
            videoString = FileUtils.readFileAsBase64Text(videoFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String videoJson = ImageUtils.buildVideoUploadJson(videoString, SessionState.ensureSessionId());
        // Only loginId and password are XML-escaped; the other values go in as given, and
        // productName becomes an element name, so it must be a valid XML name.
        StringBuilder request = new StringBuilder()
                .append("<ThirdPartyFormUpdateRQ>")
                .append("<Security_Data>")
                .append("<Unique_Data>")
                .append("<Login_Data>")
                .append("<Login_Id>"+ StringEscapeUtils.escapeXml10(loginId) +"</Login_Id>")
                .append("<Application_Code>"+ applicationCode +"</Application_Code>")
                .append("</Login_Data>")
                .append("</Unique_Data>")
                .append("<Password>"+ StringEscapeUtils.escapeXml10(password) +"</Password>")
                .append("<Merchant_Id>"+ merchantId +"</Merchant_Id>")
                .append(GenerateTokenTask.buildAuthHeader())
                .append("</Security_Data>")
                .append("<FormDetails>")
                .append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
                .append("<ProductId>" + productId + "</ProductId>")
                .append("<" + productName + ">")
                .append("<IDmission_Image_Processing>")
                .append(CaptureSignatureActivity.buildSignatureXml())
                .append(BarcodeScannerActivity.buildXml())
                .append("<Additional_Data>")
                .append(additionalDataXml)
                .append("</Additional_Data>")
                .append("<Biometric_Information>")
                .append("<Video_Data>" + videoJson + "</Video_Data>")
                .append("</Biometric_Information>")
                .append("</IDmission_Image_Processing>")
                .append("</" + productName + ">")
                .append("<Transition>")
                .append("<Name>Draft</Name>")
                .append("</Transition>")
                .append("<SearchName>IDS_DRAFT</SearchName>");

        // Adds location only when both coordinates are non-blank and both parse to non-zero; e.g.
        // a latitude of "0" skips the block. A non-numeric value makes parseFloat throw, and the
        // catch in doInBackground absorbs it.
        if( !SdkUtils.isBlank( GeoLocation.getLatitude() ) && !SdkUtils.isBlank( GeoLocation.getLongitude() ) ) {
            if( 0 != Float.parseFloat(GeoLocation.getLatitude()) && 0 != Float.parseFloat(GeoLocation.getLongitude()) ) {
                request.append("<GeoLocationDetail>")
                        .append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>")
                        .append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>")
                        .append("</GeoLocationDetail>");
            }
        }

        request.append("</FormDetails>")
                .append("</ThirdPartyFormUpdateRQ>");
        return request.toString();
    }

    /**
     * Same flow as the record button, run automatically from onCreateView; here the camera toggle
     * is hidden only through updateControls, which does so when the frame is not shrunk.
     */
    public void startRecording() {
        minutes = 0;
        seconds = 0;

        if (videoView.getVisibility() == View.VISIBLE) {
            resumeLiveView();
            discardRecording();
        }

        if (!isRecording) {
            if (prepareRecorder()) {
                recordingState = "true";
                updateControls();
                recordButton.setImageResource(R.drawable.pause_icon);

                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(maxRecordingTime);
                mediaRecorder.start();

                isRecording = true;

                recordedSeconds = 0;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (progressBar.getProgress() != 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception mainExc) {
                                Log.d(TAG, String.valueOf(mainExc.getMessage()));
                            }
                            progressBar.setProgress(progressBar.getProgress()-1);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    seconds++;
                                    recordedSeconds++;

                                    if (seconds == 60) {
                                        minutes++;
                                        seconds = 0;

                                        minuteText.setText(String.format("%02d", minutes));
                                    }
                                    secondText.setText(String.format("%02d", seconds));
                                }
                            });
                        }

                        if (isRecording && getActivity() != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stopRecording();
                                }
                            });
                        }
                    }
                }).start();

            } else {
                releaseRecorder();
            }
        } else {
            // As in the record button, this offsets the extra tick the worker posts after its
            // current sleep.
            recordedSeconds--;

            progressBar.setProgress(0);

            stopRecording();

        }
    }

    /**
     * Ends the session with the recorded video and reports it as success, like the done button;
     * clearing isRecording first stops the countdown worker from posting stopRecording later.
     */
    public void finishRecording() {
        if(!VideoRecordingFragment2.activityFinishDisabled) {
            ((AppCompatActivity) getActivity()).finish();
        }
        isRecording = false;
        cleanUp();
        removeContentFragment();

        HashMap<String, String> responseHashMap = new HashMap<>();
        if (!SdkUtils.isBlank(outputFilePath)) {
            responseHashMap.put("FILEPATH", outputFilePath);
        }

        File videoFile = new File(outputFilePath);
        if (videoFile.exists()) {
            try {
                String fileStr = FileUtils.readFileAsBase64Text(videoFile);
                responseHashMap.put("DATA", fileStr);
            } catch (IOException e) {
                Log.d("SDK", "VideoRecording: encoding response");
            }
        }

        // Skipped when is_appit_enable was set; otherwise the upload runs in the background while
        // the result is reported.
        if (!appItEnabled) {
            UploadTask uploadTask = new UploadTask();
            uploadTask.execute();
        }

        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(responseHashMap,
                    ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
        } else {
            ((VideoRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(
                    responseHashMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
        }
    }
}
