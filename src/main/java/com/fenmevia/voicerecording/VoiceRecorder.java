/*
 * Records microphone audio into a fixed file for a set number of seconds as an AsyncTask, then
 * hands the file's Base64 text to a listener. The background step posts recorder setup and a
 * one-second countdown to the UI thread, then polls shared flags every 500 ms. It waits until the
 * countdown ends or setTimeElapsed(true) is called, then posts the stop step and polls again until
 * it has run. Each countdown tick publishes progress to refresh the minute and second views.
 * onPostExecute builds the result map from the returned text.
 */
package com.fenmevia.voicerecording;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.TextView;

import com.fenmevia.core.AppContext;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.helpers.LocaleHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class VoiceRecorder extends AsyncTask<String,String,String> {
    private MediaRecorder recorder;
    /**
     * Each run deletes this file before recording, so a new recording always replaces the previous
     * one.
     */
    private String filePath = SdkPaths.idValidationDir + File.separator + "voice_recording.mp3";
    private Activity activity;
    private int durationSeconds;
    private CountDownTimer timer;
    /**
     * Written on the UI thread or by callers and polled by the background thread; it is the only
     * condition that ends the first wait loop.
     */
    private volatile boolean timeElapsed = false;
    private volatile boolean recordingStopped = false;
    private VoiceRecordingListener2 listener;
    private int minutes;
    private int seconds;
    private TextView minutesView;
    private TextView secondsView;
    private boolean silent = false;

    /**
     * Passing true ends the wait early, so the recording stops at the next 500 ms poll rather than
     * when the countdown finishes.
     */
    public void setTimeElapsed(boolean timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    public boolean getRecordingStopped() {
        return recordingStopped;
    }

    /**
     * When true, no listener callback is made at all, not even with an empty map.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Resets the counters; either view may be null, in which case ticks still count but that view
     * is not updated.
     */
    public void setViews(TextView minutesView, TextView secondsView) {
        LocaleHelper.setLocale(AppContext.getContext(), "en");
        this.minutesView = minutesView;
        this.secondsView = secondsView;
        minutes = 0;
        seconds = 0;
    }

    public VoiceRecorder(Activity activity, int durationSeconds, VoiceRecordingListener2 listener) {
        this.activity = activity;
        this.durationSeconds = durationSeconds;
        this.listener = listener;
    }


    protected String recordAudio(String... params) {
        // Each flag is reset before the step that sets it is posted, so a step that runs at once on
        // the UI thread cannot have its flag cleared afterwards.
        timeElapsed = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteFile(new File(filePath));
                startRecording();

                // The total is durationSeconds * 1000 ms with 1000 ms ticks, so 5 seconds gives
                // 5000 ms; each tick adds one second to the display counter.
                timer = new CountDownTimer(durationSeconds * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.d("SDK", "VoiceRecordingCommandHandler.countDownTimer onTick");
                        seconds ++;
                        publishProgress();
                    }

                    @Override
                    public void onFinish() {
                        Log.d("SDK", "VoiceRecordingCommandHandler.countDownTimer onFinish");
                        timeElapsed = true;
                    }
                };
                timer.start();
            }
        });
        // Wait until the countdown has finished or the recording was ended externally
        while(!timeElapsed){
            try{
                Thread.sleep(500);
            }catch(Exception ex){}
        }
        recordingStopped = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopRecording();
                // onFinish is called directly so the flag is set even when the wait ended through
                // setTimeElapsed; cancel then stops any further ticks.
                timer.onFinish();
                timer.cancel();
                recordingStopped = true;
            }
        });
        // Wait until the recorder has been stopped on the UI thread
        while(!recordingStopped){
            try{
                Thread.sleep(500);
            }catch(Exception ex){}
        }

        // Stays empty when the file is missing or cannot be read; deliverResult treats that as no
        // recording and sends an empty map.
        String encodedData = "";
        File file = new File(filePath);
        if (file.exists()) {
            try {
                encodedData = FileUtils.readFileAsBase64Text(file);
            } catch (IOException e) {
                Log.d("SDK", "VoiceRecordingCommandHandler: encoding response");
            }
        }

        return encodedData;
    }

    protected void updateProgress(String... values) {
        super.onProgressUpdate(values);
        // The rollover happens only when minutesView is set; otherwise seconds keep counting past
        // 59. On the 60th tick with both views: minutes 1, seconds 0, shown as "01" and "00".
        if (seconds == 60) {
            if (minutesView != null) {
                minutes++;
                seconds = 0;
                minutesView.setText(String.format("%02d", minutes));
            }
        }
        if (secondsView != null) {
            secondsView.setText(String.format("%02d", seconds));
        }
        // Stored as total seconds, so 1 minute and 5 seconds becomes "65".
        VoiceRecordingActivity.lastVoiceData = formatElapsed(minutes, seconds);
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);
        if (!silent) {
            HashMap<String, String> resultValues = new HashMap<>();
            if (!SdkUtils.isBlank(result)) {
                resultValues.put("DATA", result);
                resultValues.put("FILEPATH", this.filePath);
                resultValues.put("RATEHERTZ", String.valueOf(VoiceRecordingActivity.sampleRate));
                resultValues.put("AUDIODURATION", VoiceRecordingActivity.lastVoiceData);
            }
            listener.onVoiceRecordingFinish(resultValues);
        }

    }

    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(filePath);
        // Newer devices record stereo AAC at 44100 Hz and 32 kbps; older ones keep the default
        // encoder at 12200 and 8000. The chosen rate is stored statically and later reported as
        // RATEHERTZ.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD){
            VoiceRecordingActivity.sampleRate = 44100;
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(2);
            recorder.setAudioEncodingBitRate(32000);
            recorder.setAudioSamplingRate(VoiceRecordingActivity.sampleRate);
        }else{
            VoiceRecordingActivity.sampleRate = 12200;
            recorder.setAudioEncodingBitRate(8000);
            recorder.setAudioSamplingRate(VoiceRecordingActivity.sampleRate);
        }

        // A prepare failure is only logged and the recorder is not started, so the take ends with
        // no file and an empty result.
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.d("SDK","VoiceRecordingCommandHandler.startRecording: " + e);
        }
    }

    /**
     * If stop throws, the error is logged and the unfinished file deleted; the recorder is released
     * and cleared either way.
     */
    private void stopRecording() {
        try {
            recorder.stop();
        } catch (Exception e) {
            Log.d("SDK","VoiceRecordingCommandHandler.stopRecording: " + e);
            FileUtils.deleteFile(new File(filePath));
        } finally {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Returns the elapsed time as a whole number of seconds in decimal text; both branches compute
     * the same value when minutes is zero.
     */
    private String formatElapsed(int minutes, int seconds) {
        String timerLabel = "";
        if (minutes != 0) {
            timerLabel = String.valueOf((minutes * 60) + seconds);
        } else {
            timerLabel = String.valueOf(seconds);
        }
        return timerLabel;
    }

    @Override
    protected void onProgressUpdate(String[] values) {
        updateProgress(values);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    @Override
    protected String doInBackground(String... params) {
        return recordAudio(params);
    }

    /**
     * Called on the UI thread from onPostExecute, with either an empty map or DATA, FILEPATH,
     * RATEHERTZ and AUDIODURATION.
     */
    public interface VoiceRecordingListener2 {
        void onVoiceRecordingFinish(HashMap<String, String> resultValues);
    }
}
