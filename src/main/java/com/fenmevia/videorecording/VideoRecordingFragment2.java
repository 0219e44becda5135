/*
 * Records a short MP4 clip from the device camera inside a fragment, lets the user replay it, and
 * on confirmation reports the file path and its Base64 content to the SDK listener. Unless the
 * app-it flag is set, it also posts the clip to a server in an XML form-update request.
 * onCreateView reads the arguments and then bindViews wires the preview surface, the buttons and
 * the camera. A record click prepares a MediaRecorder on the unlocked camera and starts a thread
 * that counts the progress bar down once per second until stopRecording switches to playback. The
 * done and exit buttons release the camera, recorder and audio settings, remove the fragment and
 * report success or cancellation.
 */
package com.fenmevia.videorecording;

import android.app.Activity;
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

import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VideoRecordingListener;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.GenerateTokenTask;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * recordedFilePath, pendingFlag, activityFinishDisabled and cameraFacing are static, so their
 * values outlive any one instance of this fragment.
 */
@SuppressWarnings("deprecation")
public class VideoRecordingFragment2 extends Fragment {
	
	private static String TAG = VideoRecordingFragment2.class.getName();

	/**
	 * Camera id passed to CameraUtils.openCamera. onCreateView overwrites it from the
	 * "camera_facing" argument, and the toggle button flips it between 0 and 1.
	 */
	private static int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * When true, the done and exit buttons leave the host activity running and only remove this
	 * fragment.
	 */
	public static boolean activityFinishDisabled = false;
	private SurfaceView surfaceView;
	private VideoView videoView;
	private ImageView recordButton, toggleCameraButton, exitPreviewButton, playPreviewButton,doneRecordingButton,muteButton,minMaxScreenButton;
	private SurfaceHolder surfaceHolder;
	private RelativeLayout previewContainer,footer,previewFooter;
	private ProgressBar progressBar;
	private FrameLayout videoParentLayout;
	private TextView scrollDataText, minuteText, secondText;
	private Camera camera;
	private MediaRecorder mediaRecorder;
	private boolean isRecording = false;
	/**
	 * Output path of the current take. prepareVideoRecorder sets it and deleteRecording clears it
	 * to empty; showPreview, the done button and buildRequestXml read it.
	 */
	public static  String recordedFilePath = "";
	public static Boolean pendingFlag = null;
	private View rootView;
	private boolean isMaximized=false;
	/**
	 * Takes one of three values: "nil" (nothing recorded yet), "true" (recording) or "false"
	 * (stopped with a take to review). updateButtons picks button visibility from it.
	 */
	private String recordingState = "nil";
	/**
	 * Seconds allowed for one take. It is the progress bar's maximum and its starting value, which
	 * the recording thread counts down to zero.
	 */
	private int recordingTimeLimit =0;
	/**
	 * Grows by one on each tick of the recording thread. It sets the length of the playback timer
	 * and the final clock shown when playback completes.
	 */
	private int totalRecordedSeconds = 0; //in seconds
	private CountDownTimer recordCountDownTimer;
	private CountDownTimer playbackCountDownTimer;
	/**
	 * Clock shown in minuteText and secondText while recording.
	 */
	private int elapsedMinutes;
	private int elapsedSeconds;
	/**
	 * Separate clock advanced by the playback timer.
	 */
	private int playbackMinutes = 0;
	private int playbackSeconds = 0;
	String environment="";
	String loginId="";
	String password="";
	String applicationCode="";
	String idServerUrl="";
	String pendingText="";
	String merchantId="";
	String productId="";
	String productName="";
	String spareText="";
	String additionalDataJson="";
	private Handler handler = new Handler();
	private boolean isAppItEnabled = false;

/////////////////////////////////////////////////////Life cycle methods////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate( Bundle savedInstanceState) {
		// Starts the SdkXmlUtils timer whose elapsed value showPreview later puts into its event
		// record.
		SdkXmlUtils.startTimer();
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_video_recording, container, false);
		// getArguments() must not be null here. A missing boolean key reads as false, and a
		// missing camera_facing reads as 0, the back camera.
		boolean showActionBar = getArguments().getBoolean("show_action_bar");
		isAppItEnabled = getArguments().getBoolean("is_appit_enable");
		cameraFacing = getArguments().getInt("camera_facing");

		// Hiding the bar requires the host to be an AppCompatActivity that has a support action
		// bar.
		if(!showActionBar){
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			((AppCompatActivity) getActivity()).getSupportActionBar().hide();
		}

		// readArguments must run before bindViews, because bindViews sizes the progress bar from
		// recordingTimeLimit.
		readArguments();
		bindViews();
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the recorder is released here; onStop already released the camera.
		releaseRecorder();
	}
	
	/**
	 * Copies each non-blank string argument into its field; a blank or absent key leaves the
	 * empty-string default in place.
	 */
	private void readArguments(){
		// An absent key gives 0. The bar then starts at zero, so the recording thread skips its
		// loop and stops the take at once.
		recordingTimeLimit = (int)getArguments().getInt("video_recording_time");
		if(!SdkUtils.isBlank(getArguments().getString("Environment"))){
			environment = getArguments().getString("Environment");
		}
		if(!SdkUtils.isBlank(getArguments().getString("loginId")))
		{
			loginId = getArguments().getString("loginId");
		}
		if(!SdkUtils.isBlank(getArguments().getString("password")))
		{
			password = getArguments().getString("password");
		}
		if(!SdkUtils.isBlank(getArguments().getString("applicationCode")))
		{
			applicationCode  = getArguments().getString("applicationCode");
		}
		if(!SdkUtils.isBlank(getArguments().getString("merchantId")))
		{
			merchantId  = getArguments().getString("merchantId");
		}
		if(!SdkUtils.isBlank(getArguments().getString("productId")))
		{
			productId  = getArguments().getString("productId");
		}
		if(!SdkUtils.isBlank(getArguments().getString("productName")))
		{
			productName  = getArguments().getString("productName");
		}
		if(!SdkUtils.isBlank(getArguments().getString("IDServerUrl")))
		{
			idServerUrl = getArguments().getString("IDServerUrl");
		}
		if(!SdkUtils.isBlank(getArguments().getString("additionalDataJSON"))){
			additionalDataJson  = getArguments().getString("additionalDataJSON");
		}
	}
	/**
	 * Runs once from onCreateView. It looks up the views, installs the surface callback and every
	 * click listener, then sets the bar maximum and opens the camera.
	 */
	private void bindViews() {
		surfaceView = (SurfaceView) rootView.findViewById(R.id.surface_view);
		videoView = (VideoView) rootView.findViewById(R.id.video_view);
		recordButton = (ImageView) rootView.findViewById(R.id.record_button);
		toggleCameraButton = (ImageView) rootView.findViewById(R.id.toggle_camera_button);
		exitPreviewButton = (ImageView)rootView.findViewById(R.id.exit_video_preview);
		playPreviewButton =(ImageView) rootView.findViewById(R.id.play_preview_btn);
		previewContainer = (RelativeLayout)rootView.findViewById(R.id.preview_container);
		footer = (RelativeLayout)rootView.findViewById(R.id.footer);
		doneRecordingButton = (ImageView) rootView.findViewById(R.id.done_rec_button);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressbar);
		previewFooter = (RelativeLayout)rootView.findViewById(R.id.preview_footer);
		// The mute button is looked up inside the footer rather than the root view.
		muteButton = (ImageView) footer.findViewById(R.id.toggleMuteBtn);
		videoParentLayout = (FrameLayout)rootView.findViewById(R.id.videoParentFrameLayout);
		minMaxScreenButton = (ImageView) rootView.findViewById(R.id.min_max_Screen);
		scrollDataText = (TextView)rootView.findViewById(R.id.editTextScrollData);
		minuteText = (TextView)rootView.findViewById(R.id.minute);
		secondText = (TextView)rootView.findViewById(R.id.second);
		scrollDataText.setMovementMethod(new ScrollingMovementMethod());
		// Overlay text for the recording screen. prepareVideoRecorder shows it and showPreview
		// hides it.
		if(!SdkUtils.isBlank(getArguments().getString("text_on_video_screen"))){
			scrollDataText.setText(getArguments().getString("text_on_video_screen"));
		}
		
		surfaceHolder = surfaceView.getHolder();
		// Keeps the camera preview attached to the surface as the surface is created or resized.
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.d(TAG,"surfaceDestroyed");
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.d(TAG,"surfaceCreated");
				// camera is null if startCamera failed; the resulting exception is caught and only
				// logged.
				try {
					camera.setPreviewDisplay(holder);
					camera.startPreview();
				} catch (Exception e) {
					Log.d(TAG,"surfaceCreated "+e);
				}
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
				Log.d(TAG,"surfaceChanged");
				// With no surface there is nothing to attach the preview to.
				if (holder.getSurface() == null){
					return;
				}

				try {
					// While recording, the camera is unlocked and driven by the MediaRecorder, so
					// the preview is stopped and restarted only between takes.
					if(!isRecording) {
						camera.stopPreview();
					}
				}catch (Exception e){
					Log.d(TAG,"surfaceChanged: "+e);
				}
				// start preview with new settings
				try {
					// Orientation is reapplied on every surface change, and any failure is
					// ignored.
					com.fenmevia.helpers.CameraUtils.setCameraDisplayOrientation(getActivity(), cameraFacing, camera);
				}catch (Exception e){
				}
				try {
					if(!isRecording) {
						camera.setPreviewDisplay(holder);
						camera.startPreview();
					}
				}catch (Exception e){
					Log.d(TAG,"surfaceChanged: "+e);
				}
			}
		});

		// Camera preview needs this surface type on old API levels; later versions set it
		// automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// The same button starts a take or stops the one in progress, depending on isRecording.
		recordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				elapsedMinutes = 0;
				elapsedSeconds = 0;
				// A visible video view means an earlier take is on screen; it is hidden and its
				// file deleted before a new take starts.
				if(videoView.getVisibility() == View.VISIBLE){
					hidePreview();
					deleteRecording();
				}

				if (!isRecording) {
					if (prepareVideoRecorder()) {
						recordingState = "true";
						updateButtons();
						recordButton.setImageResource(R.drawable.pause_icon);
						progressBar.setVisibility(View.GONE);
						// The bar counts down from the limit; a limit of 30 gives 30 one-second
						// ticks before the thread stops the take.
						progressBar.setProgress((int)recordingTimeLimit);
						toggleCameraButton.setVisibility(View.GONE);
						// start is only valid after a successful prepare, which
						// prepareVideoRecorder has just done.
						mediaRecorder.start();
						isRecording = true;
						totalRecordedSeconds = 0;
						// The thread sleeps and decrements off the main thread; clock text is
						// changed only through runOnUiThread.
						new Thread(new Runnable() {
							public void run() {
								// The loop ends when the bar reaches zero, either through the
								// countdown or because the stop branch set it to zero.
								while (progressBar.getProgress() != 0) {
									try {
										Thread.sleep(1000); // not 100%reliable
										// mechanism
									} catch (Exception e) {
										Log.d(TAG, String.valueOf(e.getMessage()));
									}
									progressBar.setProgress(progressBar
											.getProgress() - 1);
									final Activity activity = getActivity();
									// Once the fragment is detached, the thread returns without
									// touching any views.
									if (activity == null) {
										return;
									}
									activity
											.runOnUiThread(new Runnable() {
												public void run() {
													// Seconds roll over at 60: the tick after 59 shows
													// 01 minute and 00 seconds.
													elapsedSeconds++;
													totalRecordedSeconds++;
													// Max out at 60, then bump
													// the minutes.
													if (elapsedSeconds == 60) {
														elapsedMinutes++;
														elapsedSeconds = 0;
														minuteText
																.setText(String
																		.format("%02d",
																				elapsedMinutes));
													}
													secondText.setText(String
															.format("%02d",
																	elapsedSeconds));
												}
											});
								}
								
								final Activity activity = getActivity();
								// After a manual stop, isRecording is already false, so the thread
								// exits without calling stopRecording a second time.
								if (isRecording && activity != null) {
									activity
											.runOnUiThread(new Runnable() {
												public void run() {
													stopRecording();
													
												}
											});
								}
							}
						}).start();
					} else {
						// A failed prepare leaves recordingState and the record button as they
						// were.
						releaseRecorder();
					}
				}
				else{
					// Manual stop: one second is taken off the tick count, and zeroing the bar
					// makes the counting thread leave its loop.
					totalRecordedSeconds--;
					progressBar.setProgress(0);
					stopRecording();
				}
			}
		});
		
		// Both branches put audio into MODE_IN_COMMUNICATION and only flip the microphone mute;
		// releaseResources restores normal mode and unmutes.
		muteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AudioManager am = (AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE);
				if(!am.isMicrophoneMute()){
					am.setMode(AudioManager.MODE_IN_COMMUNICATION);
					muteButton.setImageResource(R.drawable.mute_vid_rec);
					am.setMicrophoneMute(true);
				}
				else {
					am.setMode(AudioManager.MODE_IN_COMMUNICATION);
					muteButton.setImageResource(R.drawable.unmute_vid_rec);
					am.setMicrophoneMute(false);
				}
			}
		});
		
		minMaxScreenButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When isMaximized is false, the frame shrinks to a 30% top-right window and the
				// flag becomes true; the next click restores full size and clears the flag.
				if(!isMaximized){
					minMaxScreenButton.setImageResource(R.drawable.maxrec);
					setSmallScreen();
					isMaximized = true;
					updateButtons();
					videoParentLayout.setPadding(10, 10, 10, 10);
					videoParentLayout.setBackgroundResource(R.drawable.edit_shape);
					exitPreviewButton.setVisibility(View.GONE);
				}
				else{
					minMaxScreenButton.setImageResource(R.drawable.minrec);
					setFullScreen();
					isMaximized=false;
					updateButtons();
					videoParentLayout.setPadding(0, 0, 0, 0);
					videoParentLayout.setBackground(null);
					exitPreviewButton.setVisibility(View.VISIBLE);
				}
			}
		});

		// Toggle camera
		toggleCameraButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The open camera must be released before the other one can be opened.
				releaseCamera();

				// Switches between camera ids 0 and 1, then reopens the preview on the new id.
				if(cameraFacing == 0){
					cameraFacing = 1;
					toggleCameraButton.setImageResource(R.drawable.back_cam);
				}
				else{
					cameraFacing = 0;
					toggleCameraButton.setImageResource(R.drawable.front_cam);
				}
				startCamera(cameraFacing);
			}
		});
				
		// Manage cancel video recording
		exitPreviewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel path: it finishes the activity unless that is disabled, stops the
				// counters, releases everything and reports OPERATION_CANCEL with no records.
				if(!activityFinishDisabled) {
					getActivity().finish();
				}
				isRecording =false;
				progressBar.setProgress(0);
				if (null != recordCountDownTimer) {
					// CountDownTimer.cancel does not call onFinish, so onFinish is called directly
					// first.
					recordCountDownTimer.onFinish();
					recordCountDownTimer.cancel();
				}

				if (playbackCountDownTimer != null) {
					playbackCountDownTimer.onFinish();
					playbackCountDownTimer.cancel();
				}

				releaseResources();
				removeFragment();
				// A registered image-processing listener takes precedence; otherwise the SDK
				// response listener is cast to VideoRecordingListener.
				if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
					ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
				}

				else{
					((VideoRecordingListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
				}
			}
		});
		
		// Manage play video recording
		playPreviewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shows 01 seconds, then blocks the main thread for one second before starting or
				// pausing playback.
				secondText.setText(String.format("%02d", 1));
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Pausing cancels the playback timer and resets the clock to 00:00.
				if(videoView.isPlaying()){
					videoView.pause();
					playPreviewButton.setImageResource(R.drawable.play_icon);
					if(playbackCountDownTimer != null){
						playbackCountDownTimer.onFinish();
						playbackCountDownTimer.cancel();
						minuteText.setText(String.format("%02d",  0));
						secondText.setText(String.format("%02d",  0));
					}
				}
				else{
					// Playback always restarts from the beginning. A timer lasting
					// totalRecordedSeconds seconds then advances the clock once per second,
					// rolling 60 seconds into a minute.
					videoView.seekTo(0);
					videoView.start();
					playPreviewButton.setImageResource(R.drawable.pause_icon);
					elapsedMinutes = 0;
					elapsedSeconds = 0;
					playbackMinutes = 0;
					playbackSeconds = 0;
					minuteText.setText(String.format("%02d", 0));
					playbackCountDownTimer  = new CountDownTimer(totalRecordedSeconds * 1000, 1000){

						@Override
						public void onTick(long millisUntilFinished) {
							Log.d("SDK", "VoiceRecordingCommandHandler.countDownRecordedTimer onTick");
							playbackSeconds++;
							if(totalRecordedSeconds >= playbackSeconds){
								if (playbackSeconds == 60) {
									playbackMinutes++;
									playbackSeconds = 0;
									minuteText
											.setText(String
													.format("%02d",
															playbackMinutes));
								}
								secondText.setText(String.format("%02d", playbackSeconds));
							}
						}

						@Override
						public void onFinish() {
						}
					};
					playbackCountDownTimer.start();
				}
				
			}
		});

		// Manage done video recording
		doneRecordingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Success path: it releases resources and removes the fragment before building the
				// result, so only the file and the field values are used afterwards.
				if(!activityFinishDisabled) {
					getActivity().finish();
				}
				releaseResources();
				removeFragment();
				HashMap<String, String> records = new HashMap<String, String>();

				// FILEPATH is added only for a non-blank path. DATA is added only when the file
				// exists and reads without an IOException.
				if(!SdkUtils.isBlank(recordedFilePath)){
					records.put("FILEPATH", recordedFilePath);
				}
				File file = new File(recordedFilePath);
				if(file.exists()) {
					try {
						records.put("DATA", com.fenmevia.core.FileUtils.readFileAsBase64Text(file));
					} catch (IOException e) {
						Log.d("SDK", "VideoRecording: encoding response");
					}
				}

				// The upload runs asynchronously; the listener below is called right away, without
				// waiting for the server response.
				if(!isAppItEnabled) {
					new VideoUploadTask().execute();
				}

				// The listener choice matches the exit button: image-processing listener first,
				// otherwise the SDK listener cast to VideoRecordingListener.
				if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
					ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(records, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
				}
				else{
					((VideoRecordingListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(records, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

				}
			}
		});
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				playPreviewButton.setImageResource(R.drawable.play_icon);

				// Writes the exact recorded length: 75 seconds gives 75 / 60 = 1 and 75 % 60 = 15,
				// shown as 01:15.
				int minutes = totalRecordedSeconds / 60;
				int seconds = totalRecordedSeconds % 60;
				minuteText.setText(String.format("%02d", minutes));
				secondText.setText(String.format("%02d", seconds));
				
			}
		});
		// The maximum must be set before startCamera and before any take begins, since the record
		// click sets the progress to this limit.
		progressBar.setMax(recordingTimeLimit);
		startCamera(cameraFacing);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The camera is released whenever the fragment stops; onResume reopens it if it is null.
		releaseCamera();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(null == camera){
			Log.d(TAG,"onResume camera null");
			startCamera(cameraFacing);
		}
	}
/////////////////////////////////////////////////////End life cycle methods////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void releaseRecorder(){
		// reset then release frees the recorder; camera.lock takes the camera back from the
		// MediaRecorder so preview can use it again.
		if(mediaRecorder!= null){
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			if (camera != null) {
				camera.lock();
			}
		}
	}
	
	private void releaseCamera(){
		if(camera!= null){
			camera.release();
			camera = null;
		}
	}

	/**
	 * Opens the camera, sets its orientation and starts the preview on the current holder. Any
	 * failure is only logged, which can leave camera null.
	 */
	private void startCamera(int cameraFacing){
		try{
			camera = com.fenmevia.helpers.CameraUtils.openCamera(cameraFacing);
			com.fenmevia.helpers.CameraUtils.setCameraDisplayOrientation(getActivity(), cameraFacing, camera);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		}
		catch(Exception e){
			Log.d(TAG,"refreshCamera : "+e);
		}
	}
	
	
	/**
	 * Settings follow the order MediaRecorder requires: sources, then output format, then encoders
	 * and sizes, then output file and preview surface, then prepare. Changing that order makes
	 * MediaRecorder throw IllegalStateException.
	 */
	private boolean prepareVideoRecorder(){
		scrollDataText.setVisibility(View.VISIBLE);
		
		if(null == camera){
			camera = com.fenmevia.helpers.CameraUtils.openCamera(cameraFacing);
		}

		mediaRecorder = new MediaRecorder();

		// The camera is unlocked so the MediaRecorder can use it; releaseRecorder locks it again.
		camera.unlock();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// 270000 bits per second, with 640x480 frames at 30 fps; audio is stereo AAC at 32 kbps
		// and 44.1 kHz.
		mediaRecorder.setVideoEncodingBitRate(270000);//translates to 270 kbps
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setVideoFrameRate(30);
		mediaRecorder.setVideoSize(640, 480);
		mediaRecorder.setAudioChannels(2);
		mediaRecorder.setAudioEncodingBitRate(32000);
		mediaRecorder.setAudioSamplingRate(44100);

		// The file name is fixed, so each new take overwrites the previous file.
		recordedFilePath = buildOutputPath("");
		mediaRecorder.setOutputFile(recordedFilePath);
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

		// A front camera in portrait uses an orientation hint of 270, or 90 on one specific device
		// model; every other case uses the orientation CameraUtils last computed.
		if(cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
			if(Build.MODEL.equalsIgnoreCase("Nexus 6")){
				mediaRecorder.setOrientationHint(90);
			} else{
				mediaRecorder.setOrientationHint(270);
			}
		}else{
			mediaRecorder.setOrientationHint(com.fenmevia.helpers.CameraUtils.displayOrientation);
		}
		 // If prepare fails, the recorder is released and false is returned, so the record click
		 // does not start recording.
		 try {
			mediaRecorder.prepare();
		} catch (Exception e) {
			Log.d(TAG, "prepareVideoRecorder exc:"+e);
			releaseRecorder();
			return false;
		} 
		 
		return true;
	}

	/**
	 * The argument has no effect; the result is always video_recording.mp4 inside
	 * SdkPaths.idValidationDir.
	 */
	private String buildOutputPath(String desiredImageFormat) {
		final String fileName = "video_recording.mp4";
		return com.fenmevia.core.SdkPaths.idValidationDir + File.separator + fileName;
	}


	/**
	 * Moves the UI to the stopped state, finalises the file, cancels both timers and shows the
	 * preview.
	 */
	public void stopRecording(){
		recordingState = "false";
		updateButtons();
		recordButton.setImageResource(R.drawable.start_recording_video);
		toggleCameraButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
            // example on an immediate stop. The file is then deleted, and showPreview hides the
            // done and play buttons.
            mediaRecorder.stop();
        } catch (Exception e) {
                    e.getMessage();
                    releaseRecorder();
                    deleteRecording();
        }
		// Has no effect if the catch block above already released the recorder.
		releaseRecorder();
		if (camera != null) {
			camera.lock();
		}
		isRecording = false;
		if (null != recordCountDownTimer) {
			recordCountDownTimer.onFinish();
			recordCountDownTimer.cancel();
		}

		if (playbackCountDownTimer != null) {
			playbackCountDownTimer.onFinish();
			playbackCountDownTimer.cancel();
		}
		
		showPreview(false);
	}
	
	/**
	 * Swaps the camera surface for the video view. Done and play appear only if the recorded file
	 * still exists, and only then is an event record saved with the clock text in MM:SS form.
	 */
	public void showPreview(boolean removeAdditinalTime){
		scrollDataText.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);
		previewFooter.setVisibility(View.VISIBLE);
		surfaceView.setVisibility(View.GONE);
		footer.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		File file = new File(recordedFilePath);
		if (!StringUtils.isEmpty(recordedFilePath) && file.exists()) {
			doneRecordingButton.setVisibility(View.VISIBLE);
			playPreviewButton.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.VISIBLE);
			playPreviewButton.setImageResource(R.drawable.play_icon);
			Uri vidFileUri = Uri.parse(recordedFilePath);
			videoView.setVideoURI(vidFileUri);
			videoView.requestFocus();
			// Seeking to one second shows a frame in the video view before playback starts.
			videoView.seekTo(1000);// Just to display thumbnail
			recordingState = "false";
			updateButtons();

			JSONObject jsonObject = com.fenmevia.client.KinesisFirehose.getEventRecordJson("", "Video Capture", "Video Capture",""+ minuteText.getText().toString()+ ":" +secondText.getText().toString(), "Camera", String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
			KinesisFirehose.getInstance(getActivity()).saveKinesisRecords(getActivity(), jsonObject);
		}
		else{
			doneRecordingButton.setVisibility(View.GONE);
			playPreviewButton.setVisibility(View.GONE);
			videoView.setVisibility(View.GONE);
		}
		// Orientation stays locked while a take is under review; hidePreview restores sensor
		// orientation.
		com.fenmevia.helpers.CameraUtils.lockOrientation(getActivity());
	}

	/**
	 * Acts only when both the video view and its footer are showing, so calling it outside review
	 * does nothing.
	 */
	public void hidePreview(){
		if(videoView.getVisibility() == View.VISIBLE && previewFooter.getVisibility() == View.VISIBLE){
			videoView.stopPlayback();
			videoView.setVisibility(View.GONE);
			previewFooter.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			playPreviewButton.setImageResource(R.drawable.pause_icon);
			surfaceView.setVisibility(View.VISIBLE);
			footer.setVisibility(View.VISIBLE);
			com.fenmevia.helpers.CameraUtils.setSensorOrientation(getActivity());
		}
	}

	/**
	 * Compares the display's width and height; a square display counts as landscape.
	 */
	protected int getScreenOrientation(){
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);

		return size.x < size.y ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Afterwards recordedFilePath is empty, which makes showPreview and the done button treat the
	 * take as missing.
	 */
	protected void deleteRecording() {
		com.fenmevia.core.FileUtils.deleteFile(new File(recordedFilePath));
		recordedFilePath = "";
	}

	/**
	 * Posts the request built by buildRequestXml to idServerUrl off the main thread. It always
	 * returns null, and the response is only logged.
	 */
	private class VideoUploadTask extends AsyncTask<String, Void, String> {

		long startTime;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Start time used to compute the call duration reported in the event record.
			startTime = System.currentTimeMillis();
			com.fenmevia.acquisitionapp.templates.SessionState.ensureSessionId();
		}

		@Override
		protected String doInBackground(String... params) {
			return sendVideoRequest(params);
		}

		protected String sendVideoRequest(String... params) {
			String responseXml = "";
			try {
				String requestXml = buildRequestXml(loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson);
				// keep the password out of the log
				SdkUtils.logBlock("video recording on server Request XML", requestXml.replace("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>", "<Password>****</Password>"));
				HttpXmlClient client = new HttpXmlClient(true);
				responseXml = client.postXml(requestXml, idServerUrl);
				SdkUtils.logBlock("video recording  On Server Response XML", responseXml);
				long endTime = System.currentTimeMillis();
				long elapsed = endTime - startTime;

				final JSONObject idVerifyEvent = com.fenmevia.client.KinesisFirehose.getEventRecordJson(
						com.fenmevia.acquisitionapp.templates.SessionState.ensureSessionId(),
						"",
						"BACKGROUND_CALL",
						"",
						"VIDEO_RECORDING",
						String.valueOf(elapsed),
						SdkXmlUtils.formatTimestamp(System.currentTimeMillis())
				);
				KinesisFirehose.getInstance(getActivity()).saveKinesisRecords(getActivity(), idVerifyEvent);

				if(!SdkUtils.isBlank(responseXml)){
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}

/**
 * Builds a ThirdPartyFormUpdateRQ. It holds the login data, the form key taken from the session
 * id, and the Base64 video wrapped in JSON. productName becomes the element name around the
 * image-processing section. If the file cannot be read, the video JSON is built from an empty
 * string.
 */
protected String buildRequestXml(String loginId,String applicationCode,String password,String merchantId,String productId,String productName,String additionalData) {
	StringBuilder xmlBuilder = new StringBuilder();
	String xml = SdkXmlUtils.buildAdditionalDataXml(additionalData, loginId, merchantId, getActivity());
	String base64="";
	try {
		base64 = com.fenmevia.core.FileUtils.readFileAsBase64Text(new File(recordedFilePath));
	} catch (Exception e) {
		e.printStackTrace();
	}

	String videoJson = com.fenmevia.acquisitionapp.scan.ImageUtils.buildVideoUploadJson(base64, com.fenmevia.acquisitionapp.templates.SessionState.ensureSessionId());
	xmlBuilder.append("<ThirdPartyFormUpdateRQ>")
			.append("<Security_Data>")
			.append("<Unique_Data>")
			.append("<Login_Data>")
			.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>")
			.append("<Application_Code>" + applicationCode + "</Application_Code>")
			.append("</Login_Data>")
			.append("</Unique_Data>")
			.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>")
			.append("<Merchant_Id>" + merchantId + "</Merchant_Id>")
			.append(GenerateTokenTask.buildAuthHeader())
			.append("</Security_Data>")

			.append("<FormDetails>")
			.append("<FormKey>" + com.fenmevia.acquisitionapp.templates.SessionState.ensureSessionId() + "</FormKey>")
			.append("<ProductId>" + productId + "</ProductId>")

			.append("<" + productName + ">")
			.append("<IDmission_Image_Processing>")
			.append(CaptureSignatureActivity.buildSignatureXml())
			.append(BarcodeScannerActivity.buildXml())
			.append("<Additional_Data>" + xml + "</Additional_Data>")
			.append("<Biometric_Information>")
			.append("<Video_Data>" + videoJson + "</Video_Data>")
			.append("</Biometric_Information>")
			.append("</IDmission_Image_Processing>")
			.append("</" + productName + ">")

			.append("<Transition>")
			.append("<Name>Draft</Name>")

			.append("</Transition>")
			.append("<SearchName>IDS_DRAFT</SearchName>");
		// The location block is added only when both coordinates are non-blank and non-zero. A
		// non-numeric coordinate throws NumberFormatException, which sendVideoRequest catches, so
		// nothing is posted.
		if(!SdkUtils.isBlank(com.fenmevia.location.GeoLocation.getLatitude()) && !SdkUtils.isBlank(com.fenmevia.location.GeoLocation.getLongitude())
				&& 0 != Float.parseFloat(com.fenmevia.location.GeoLocation.getLatitude())
				&& 0 != Float.parseFloat(com.fenmevia.location.GeoLocation.getLongitude())) {
			xmlBuilder.append("<GeoLocationDetail>")
					.append("<Latitude>" + com.fenmevia.location.GeoLocation.getLatitude() + "</Latitude>")
					.append("<Longitude>" + com.fenmevia.location.GeoLocation.getLongitude() + "</Longitude>")
					.append("</GeoLocationDetail>");
		}
		xmlBuilder.append("</FormDetails>")
			.append("</ThirdPartyFormUpdateRQ>");
	return xmlBuilder.toString();
}

	



	/**
	 * Releases the recorder before the camera, so the camera is relocked first. It then undoes the
	 * mute button's audio changes.
	 */
	private void releaseResources(){
		releaseRecorder();
		releaseCamera();
		surfaceHolder= null;
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		if(audioManager.isMicrophoneMute())
			audioManager.setMicrophoneMute(false); // mute off.
		if(videoView.getVisibility() == View.VISIBLE) {
			videoView.stopPlayback();

		}
	}

	/**
	 * Removes whichever fragment is in android.R.id.content, looked up again at commit time.
	 */
	private void removeFragment(){
		if ( getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content) != null ) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content))
					.commit();
		}
	}

	private void setSmallScreen(){
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)videoParentLayout.getLayoutParams();
		// Integer division comes first: a height of 1920 gives 1920 / 100 = 19, and 19 * 30 = 570
		// pixels.
		layoutParams.height = (int)((getScreenHeight() / 100) * 30);
		layoutParams.width = (int)((getScreenWidth() / 100) * 30);
		layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		videoParentLayout.setLayoutParams(layoutParams);
	}

	private void setFullScreen(){
		// New parameters without gravity replace the corner placement that setSmallScreen set.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		videoParentLayout.setLayoutParams(layoutParams);
	}

	private int getScreenHeight(){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}

	private int getScreenWidth(){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
	}

	// Shows or hides the control buttons for the current recording state and screen size
	private void updateButtons(){
		// With isMaximized true (the small window), the stopped and initial states hide their
		// buttons; at full size they show them, and recording hides all four either way. Each
		// state changes only the buttons it lists, so the others keep their current visibility.
		if(!isMaximized){
			if(recordingState.equalsIgnoreCase("true")) {
				toggleCameraButton.setVisibility(View.GONE);
				muteButton.setVisibility(View.GONE);
				playPreviewButton.setVisibility(View.GONE);
				doneRecordingButton.setVisibility(View.GONE);
			}
			else{
				if(recordingState.equalsIgnoreCase("false")){
					playPreviewButton.setVisibility(View.VISIBLE);
					doneRecordingButton.setVisibility(View.VISIBLE);
				}
				else if(recordingState.equalsIgnoreCase("nil")){
					toggleCameraButton.setVisibility(View.VISIBLE);
					muteButton.setVisibility(View.VISIBLE);
				}
			}
		}
		else{
			if(recordingState.equalsIgnoreCase("true")) {
				toggleCameraButton.setVisibility(View.GONE);
				muteButton.setVisibility(View.GONE);
				playPreviewButton.setVisibility(View.GONE);
				doneRecordingButton.setVisibility(View.GONE);
			}
			else{
				if(recordingState.equalsIgnoreCase("false")){
					playPreviewButton.setVisibility(View.GONE);
					doneRecordingButton.setVisibility(View.GONE);
				}
				else if(recordingState.equalsIgnoreCase("nil")){
					toggleCameraButton.setVisibility(View.GONE);
					muteButton.setVisibility(View.GONE);
				}
			}
		}
	}

}
