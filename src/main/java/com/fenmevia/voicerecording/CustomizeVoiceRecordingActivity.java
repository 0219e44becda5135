/*
 * Runs a customizable voice-capture screen. It asks for microphone permission, records through
 * VoiceRecorder, and lets the user play, pause, stop, re-record or discard the clip, then reports
 * the outcome to whichever SDK listener is registered. initViews wires the buttons and then calls
 * loadLabels and applyStyles, which read label overrides and a "voiceBundle" of colors, sizes,
 * duration and placement from the launching intent. The record button's tag holds a RecordingState
 * number and its click handler dispatches on that number, so every method that changes the UI also
 * rewrites the tag. On save, RecordingTask builds an XML request carrying the Base64 recording and
 * posts it to the server URL taken from the intent.
 */
package com.fenmevia.voicerecording;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VoiceRecordingListener;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.GenerateTokenTask;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.apache.commons.lang3.StringEscapeUtils;

public class CustomizeVoiceRecordingActivity extends AppCompatActivity implements VoiceRecorder.VoiceRecordingListener2 {

    /**
     * The integer behind each constant is what the click handler switches on as raw numbers 1 to
     * 5, so renumbering a constant changes which action the button performs. The meanings are: 1
     * recording running (a tap stops it), 2 recording finished (a tap plays it), 3 playing (a tap
     * pauses), 4 paused (a tap resumes), and 5 reset (a tap starts a new recording).
     */
    private enum RecordingState {
        /**
         * Values stored in the record button's tag to track the current recording/playback state.
         */
        RECORDING_START(1), RECORDING_STOP(2), RECORDING_PLAY(3), RECORDING_PAUSE(4), RECORDING_DELETE(5);

        private int state;

        private RecordingState(int state) {
            this.state = state;
        }

        public int getRecordingState() {
            return this.state;
        }
    }

    /**
     * This is the current recorder. startRecording refuses to create another while this one
     * reports it has not stopped, and stopRecording signals it through setTimeElapsed.
     */
    private VoiceRecorder recorderTask;

    /**
     * playRecording keeps this player only when resuming and otherwise replaces it. stopRecording
     * releases it and sets it to null only when it is playing.
     */
    private MediaPlayer mediaPlayer;
    private TextView statusText;

    private TextView headerText, footerText, playLabel, stopLabel, deleteLabel, saveLabel, replayLabel, pauseLabel;
    private TextView minuteCounter, secondCounter, rerecordMinute, rerecordSecond, timeSeparator, rerecordTimeSeparator;
    /**
     * applyStyles overwrites this from the "timing" value before any recording starts, so 15 holds
     * only until then.
     */
    private int maxDuration = 15;
    private ImageView playButton, stopButton, recordButton, reRecordButton, deleteButton, doneButton, pauseButton;
    private ImageView micImage;
    private LinearLayout recordingLayout, rerecordLayout, playLayout, pauseLayout;
    /**
     * This timer advances the re-record counters during playback. The play button creates it, and
     * pause, stop, re-record, delete and playback completion cancel it.
     */
    private RecordingTimerTask currentTimer;
    private Bundle voiceBundle;
    private String timingText, buttonColorHex, backgroundColorHex, displayPosition, textLabelColorHex, titleLabelColorHex, titleLabelSize, textLabelSize, counterLabelSize;
    private float buttonAlpha, backgroundAlpha, textLabelAlpha, titleLabelAlpha;
    /**
     * autoPlay starts a recording as soon as the views are ready and again after a re-record.
     * titleLabelTop chooses between showing the title in the header and in the footer.
     */
    private boolean autoPlay=true, titleLabelTop=true;
    /**
     * Each color stays 0 when its hex value is blank or fails to parse, and applyStyles still
     * applies that 0 to the views.
     */
    private int buttonColor=0, backgroundColor=0, textLabelColor=0, titleLabelColor=0;
    private String titleLabelText, startLabelText, playLabelText, pauseLabelText, stopLabelText, deleteLabelText, saveLabelText, retryLabelText;

    /**
     * These connection and form values are copied from intent extras in onCreate. Each stays an
     * empty string when its extra is absent, and they are used only when RecordingTask builds the
     * upload request.
     */
    String environment = "", loginId = "", password = "", applicationCode = "",
            idServerUrl = "", emptyText = "", merchantId = "", productId = "", productName = "", placeholderText = "",
            additionalDataJson = "";

    private String defaultFilePath = SdkPaths.idValidationDir + File.separator + "voice_recording.mp3";
    /**
     * Holds the path from the "FILEPATH" entry of the last finished take. resetRecording empties
     * it, and playRecording treats an empty path as nothing to play.
     */
    private String recordedFilePath;

    /**
     * Holds the map from the last finished take, or null after a reset or after a finish without a
     * file path. The done button uses null to choose between reporting success and reporting an
     * error.
     */
    private HashMap<String, String> resultData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before setContentView so that the inflated layout resolves its
        // strings in the SDK language.
        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());

        setContentView(R.layout.customize_voice_recording_layout);
        getSupportActionBar().hide();
        SdkXmlUtils.startTimer();

        // Views are wired only once RECORD_AUDIO is granted. Otherwise onRequestPermissionsResult
        // calls initViews after the user answers, so no view field is set before that point.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},0);

        }else {
            initViews();
        }

        // These extras are read after initViews may already have started an auto-play recording.
        // That order is harmless because only RecordingTask reads them, when the user saves.
        if (getIntent().hasExtra("Environment")) {
            environment = getIntent().getStringExtra("Environment");
        }
        if (getIntent().hasExtra("loginId")) {
            loginId = getIntent().getStringExtra("loginId");
        }
        if (getIntent().hasExtra("password")) {
            password = getIntent().getStringExtra("password");
        }
        if (getIntent().hasExtra("applicationCode")) {
            applicationCode = getIntent().getStringExtra("applicationCode");
        }
        if (getIntent().hasExtra("merchantId")) {
            merchantId = getIntent().getStringExtra("merchantId");
        }
        if (getIntent().hasExtra("productId")) {
            productId = getIntent().getStringExtra("productId");
        }
        if (getIntent().hasExtra("productName")) {
            productName = getIntent().getStringExtra("productName");
        }
        if (getIntent().hasExtra("IDServerUrl")) {
            idServerUrl = getIntent().getStringExtra("IDServerUrl");
        }
        if (getIntent().hasExtra("additionalDataJSON")) {
            additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 matches the one passed to requestPermissions in onCreate. An empty
        // grantResults does nothing and leaves the screen without wired views.
        switch (requestCode){
            case 0:
                if(grantResults.length > 0){
                    boolean cellPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED ;
                    if(cellPermission)
                        initViews();
                    else {
                        // A denial is reported as PERMISSION_NOT_GRANTED, with resultData still
                        // null because no take has finished. The image-processing listener is
                        // preferred, and the general SDK listener cast to VoiceRecordingListener
                        // is the fallback; the delete and done handlers make the same choice.
                        if (null != ImageProcessingSDK.getInstance() &&
                                null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else {
                            ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                        finish();
                    }
                }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released when the screen leaves the foreground and the field is cleared, so
        // a later play creates a new player.
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * This must run only after RECORD_AUDIO is granted. Every lookup below comes before
     * loadLabels, applyStyles and the click listeners, all of which use these views.
     */
    private void initViews() {
        recordingLayout = (LinearLayout) findViewById(R.id.linear_layout_recording);
        rerecordLayout = (LinearLayout) findViewById(R.id.linear_layout_rerecording_view);
        playLayout = (LinearLayout) findViewById(R.id.layout_play);
        pauseLayout=(LinearLayout) findViewById(R.id.layout_pause);
        recordButton = (ImageView) findViewById(R.id.recording_button);
        reRecordButton = (ImageView) findViewById(R.id.re_record_button);
        deleteButton = (ImageView) findViewById(R.id.delete_recording_button);
        doneButton = (ImageView) findViewById(R.id.done_button);
        minuteCounter = (TextView) findViewById(R.id.minute);
        secondCounter = (TextView) findViewById(R.id.second);
        playButton = (ImageView) findViewById(R.id.image_view_play);
        stopButton = (ImageView) findViewById(R.id.image_view_stop);
        pauseButton = (ImageView) findViewById(R.id.image_view_pause);
        micImage = (ImageView) findViewById(R.id.image_view_mic);
        statusText = (TextView) findViewById(R.id.text_view_recording_status);
        rerecordMinute = (TextView) findViewById(R.id.minute_rerecording_view);
        rerecordSecond = (TextView) findViewById(R.id.second_rerecording_view);
        headerText = (TextView) findViewById(R.id.text_view_header);
        footerText = (TextView) findViewById(R.id.text_view_footer);
        playLabel = (TextView) findViewById(R.id.text_view_play);
        stopLabel = (TextView) findViewById(R.id.text_view_stop);
        deleteLabel = (TextView) findViewById(R.id.text_view_delete);
        saveLabel = (TextView) findViewById(R.id.text_view_save);
        replayLabel = (TextView) findViewById(R.id.text_view_replay);
        timeSeparator = (TextView) findViewById(R.id.time_separator);
        pauseLabel = (TextView) findViewById(R.id.text_view_pause);
        rerecordTimeSeparator = (TextView) findViewById(R.id.time_separator_rerecording_view);

        // loadLabels must run first, because applyStyles writes the label texts that loadLabels
        // produces onto the views.
        loadLabels();
        applyStyles();

       playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            // Playback progress restarts at 00:00 on the re-record counters. The length handed to
            // the timer is read from the main counters, which still show the final recording time.
            rerecordMinute.setText("00");
            rerecordSecond.setText("00");
            reRecordButton.setEnabled(true);
            String duration = RecordingTimerTask.toTotalSeconds(Integer.valueOf(minuteCounter.getText().toString()), Integer.valueOf(secondCounter.getText().toString()));
            // A non-zero shared RecordingTimerTask.initialSeconds means playback was left partway.
            // In that case the timer starts from that offset, and playRecording(true) continues
            // the existing player instead of creating a new one.
            if (RecordingTimerTask.initialSeconds != 0) {
                currentTimer = new RecordingTimerTask(CustomizeVoiceRecordingActivity.this, RecordingTimerTask.initialSeconds, Integer.parseInt(duration));
                playRecording(true);

            } else {
                currentTimer = new RecordingTimerTask(CustomizeVoiceRecordingActivity.this, 0, Integer.valueOf(duration));
                        playRecording(false);
            }
            // The timer writes into the re-record counters, which are the ones visible while the
            // playback panel is shown.
            currentTimer.setTextViews(rerecordMinute, rerecordSecond);
            currentTimer.execute();
            }
                });

        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // cancel(true) stops the AsyncTask and cancelTimer stops the task's own counting.
                // Both are called so that no counter updates arrive after the pause.
                if (currentTimer != null) {
                    currentTimer.cancel(true);
                    currentTimer.cancelTimer();

                }
                reRecordButton.setEnabled(true);
                pauseRecording();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTimer != null) {
                    currentTimer.cancel(true);
                    currentTimer.cancelTimer();
                }

                // stopRecording(false) only halts the recorder and a playing player, without
                // switching panels. The lines after it rewind the shared offset and the counters
                // so the next play starts from 00:00.
                stopRecording(false);
                RecordingTimerTask.initialSeconds=0;
                reRecordButton.setEnabled(true);
                rerecordMinute.setText("00");
                rerecordSecond.setText("00");
                playLayout.setVisibility(View.VISIBLE);
                pauseLayout.setVisibility(View.GONE);
            }

        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dispatches on the RecordingState number last stored by startRecording,
                // stopRecording, playRecording, pauseRecording or resetRecording. For example,
                // after a finished take the tag is 2, so a tap calls playRecording(false), which
                // sets 3. The next tap pauses and sets 4, and the tap after that resumes and sets
                // 3 again.
                switch ((int) recordButton.getTag()) {
                    // With tag 1 a recording is running, so the tap only signals the recorder. The
                    // switch to the playback panel is done by stopRecording(true), which
                    // onVoiceRecordingFinish calls.
                    case 1:
                        //VOICE_RECORDING_START;
                        stopRecording(false);
                        break;
                    case 2:
                        //VOICE_RECORDING_STOP
                        playRecording(false);
                        break;
                    case 3:
                        //VOICE_RECORING_PLAY
                        pauseRecording();
                        break;
                    case 4:
                        //VOICE_RECORING_PAUSE
                        playRecording(true);
                        break;
                    case 5:
                        //VOICE_RECORDING_DELETE
                        startRecording();
                        break;

                }
            }
        });

        reRecordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // resetRecording clears the path and result before the new take. A save made
                // before the re-recording finishes therefore reports an error rather than sending
                // the earlier clip.
                resetRecording();
                // Without autoPlay the reset leaves tag 5, so the next tap on the record button
                // starts the take.
                if (autoPlay) {
                    startRecording();
                }
                rerecordLayout.setVisibility(View.GONE);
                recordingLayout.setVisibility(View.VISIBLE);
                // This stops a playback timer that may still be counting from before the
                // re-record.
                if (currentTimer != null) {
                    currentTimer.cancelTimer();

                }

            }

        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Delete discards the take and closes the screen, reporting OPERATION_CANCEL with
                // an empty map rather than null.
                resetRecording();
                if (currentTimer != null)
                    currentTimer.cancelTimer();
                RecordingTimerTask.initialSeconds = 0;
                if (null != ImageProcessingSDK.getInstance() &&
                        null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                } else {
                    ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                }
                finish();
            }

        });

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A non-null resultData means a take finished with a file path. The upload starts
                // on a background thread, and the listener is told SUCCESS as soon as it starts
                // rather than when the server answers.
                if (null != resultData) {
                    RecordingTask recordingTask = new RecordingTask();
                    recordingTask.execute();

                    if (null != ImageProcessingSDK.getInstance() &&
                            null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                } else {
                    if (null != ImageProcessingSDK.getInstance() &&
                            null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                    } else {
                        ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                    }
                }

                finish();
            }

        });

        // The record button is put into state 5 with zeroed counters before the first take, so a
        // manual start works when autoPlay is off.
        resetRecording();
        if (autoPlay)
            startRecording();
    }

    /**
     * Each label prefers the SDK's override for its key and falls back to the bundled string
     * resource when SdkUtils.isBlank reports the override as blank.
     */
    private void loadLabels() {

        titleLabelText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("voice_title_label_message"))? ImageProcessingSDK.getLabelForKey("voice_title_label_message") : getString(R.string.voice_title_label_message);
        startLabelText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("voice_start")) ? ImageProcessingSDK.getLabelForKey("voice_start") : getString(R.string.voice_start);
        playLabelText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("voice_play")) ? ImageProcessingSDK.getLabelForKey("voice_play") : getString(R.string.voice_play);
        pauseLabelText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("voice_pause")) ? ImageProcessingSDK.getLabelForKey("voice_pause") : getString(R.string.voice_pause);
        stopLabelText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("voice_stop")) ? ImageProcessingSDK.getLabelForKey("voice_stop") : getString(R.string.voice_stop);
        deleteLabelText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("voice_delete")) ? ImageProcessingSDK.getLabelForKey("voice_delete") : getString(R.string.voice_delete);
        saveLabelText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("voice_save")) ? ImageProcessingSDK.getLabelForKey("voice_save") : getString(R.string.voice_save);
        retryLabelText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("voice_retry")) ? ImageProcessingSDK.getLabelForKey("voice_retry") : getString(R.string.voice_retry);

    }

    private void applyStyles() {

        // The "voiceBundle" extra must be present, because a missing bundle makes the first
        // getString call throw. Defaults apply key by key; for example, a bundle without "timing"
        // gives 15.
        voiceBundle = getIntent().getBundleExtra("voiceBundle");
        buttonColorHex = voiceBundle.getString("voiceButtonColor", "FFFFFF");
        buttonAlpha = voiceBundle.getFloat("voiceButtonColorAlpha", 1.00f);
        backgroundColorHex = voiceBundle.getString("voiceBackgroundColor", "000000");
        backgroundAlpha = voiceBundle.getFloat("voiceBackgroundColorAlpha", 1.00f);
        timingText = voiceBundle.getString("timing", "15");
        displayPosition = voiceBundle.getString("voiceDisplayPosition", "Center");
        autoPlay = voiceBundle.getBoolean("voiceAutoPlay", true);
        titleLabelTop = voiceBundle.getBoolean("voiceTitleLabelTop", true);
        textLabelColorHex = voiceBundle.getString("voiceTextLabelColor", "FFFFFF");
        textLabelAlpha = voiceBundle.getFloat("voiceTextLabelColorAlpha", 1.00f);
        titleLabelColorHex = voiceBundle.getString("voiceTitleLabelColor", "FFFFFF");
        titleLabelAlpha = voiceBundle.getFloat("voiceTitleLabelColorAlpha", 1.00f);
        titleLabelSize = voiceBundle.getString("voiceTitleLabelSize", "18");
        textLabelSize = voiceBundle.getString("voiceTextLabelSize", "18");
        counterLabelSize = voiceBundle.getString("voiceCounterLabelSize", "38");

        // On these two device models one is added, so a "timing" of "15" becomes 16, while every
        // other model uses the value as given. A non-numeric timing makes Integer.valueOf throw
        // NumberFormatException.
        if (Build.MODEL.equalsIgnoreCase("Nexus 6") || Build.MODEL.equalsIgnoreCase("SM-T813")) {
            maxDuration = Integer.valueOf(timingText) + 1;
        } else {
            maxDuration = Integer.valueOf(timingText);
        }

        // Hex values arrive without the leading '#', so it is prepended; for example, "FFFFFF"
        // becomes "#FFFFFF". A malformed value is logged and its color field keeps 0.
        try {
            if (!SdkUtils.isBlank(buttonColorHex)) {
                buttonColor = Color.parseColor("#" + buttonColorHex);
            }
        } catch (Exception e) {
            Logger2.logDebug("VoiceRecordingActivity", "Unable to parse playButtonColor " + e);
        }
        try {
            if (!SdkUtils.isBlank(backgroundColorHex)) {
                backgroundColor = Color.parseColor("#" + backgroundColorHex);
            }
        } catch (Exception e) {
            Logger2.logDebug("VoiceRecordingActivity", "Unable to parse backgroundColor " + e);
        }
        try {
            if (!SdkUtils.isBlank(textLabelColorHex)) {
                textLabelColor = Color.parseColor("#" + textLabelColorHex);
            }
        } catch (Exception e) {
            Logger2.logDebug("VoiceRecordingActivity", "Unable to parse textLabelColor " + e);
        }
        try {
            if (!SdkUtils.isBlank(titleLabelColorHex)) {
                titleLabelColor = Color.parseColor("#" + titleLabelColorHex);
            }
        } catch (Exception e) {
            Logger2.logDebug("VoiceRecordingActivity", "Unable to parse titleLabelColor " + e);
        }

        // All buttons share one tint and one alpha. Header and footer use the title color, and
        // every other label and counter uses the text color.
        playButton.setColorFilter(buttonColor);
        playButton.setAlpha(buttonAlpha);
        stopButton.setColorFilter(buttonColor);
        stopButton.setAlpha(buttonAlpha);
        recordButton.setColorFilter(buttonColor);
        recordButton.setAlpha(buttonAlpha);
        reRecordButton.setColorFilter(buttonColor);
        reRecordButton.setAlpha(buttonAlpha);
        deleteButton.setColorFilter(buttonColor);
        deleteButton.setAlpha(buttonAlpha);
        doneButton.setColorFilter(buttonColor);
        doneButton.setAlpha(buttonAlpha);
        pauseButton.setColorFilter(buttonColor);
        pauseButton.setAlpha(buttonAlpha);
        headerText.setTextColor(titleLabelColor);
        headerText.setAlpha(titleLabelAlpha);
        footerText.setTextColor(titleLabelColor);
        footerText.setAlpha(titleLabelAlpha);
        statusText.setTextColor(textLabelColor);
        statusText.setAlpha(textLabelAlpha);
        playLabel.setTextColor(textLabelColor);
        playLabel.setAlpha(textLabelAlpha);
        pauseLabel.setTextColor(textLabelColor);
        pauseLabel.setAlpha(textLabelAlpha);
        stopLabel.setTextColor(textLabelColor);
        stopLabel.setAlpha(textLabelAlpha);
        deleteLabel.setTextColor(textLabelColor);
        deleteLabel.setAlpha(textLabelAlpha);
        saveLabel.setTextColor(textLabelColor);
        saveLabel.setAlpha(textLabelAlpha);
        replayLabel.setTextColor(textLabelColor);
        replayLabel.setAlpha(textLabelAlpha);
        minuteCounter.setTextColor(textLabelColor);
        minuteCounter.setAlpha(textLabelAlpha);
        secondCounter.setTextColor(textLabelColor);
        secondCounter.setAlpha(textLabelAlpha);
        rerecordMinute.setTextColor(textLabelColor);
        rerecordMinute.setAlpha(textLabelAlpha);
        rerecordSecond.setTextColor(textLabelColor);
        rerecordSecond.setAlpha(textLabelAlpha);
        timeSeparator.setTextColor(textLabelColor);
        timeSeparator.setAlpha(textLabelAlpha);
        rerecordTimeSeparator.setTextColor(textLabelColor);
        rerecordTimeSeparator.setAlpha(textLabelAlpha);
        // Both panels get the same placement, so switching between recording and playback does not
        // move the panel.
        alignLayout(recordingLayout,displayPosition);
        alignLayout(rerecordLayout,displayPosition);

        // Size strings are parsed as whole numbers and passed to setTextSize, which treats them as
        // scaled pixels. A value such as "18.5" makes Integer.valueOf throw.
        minuteCounter.setTextSize(Integer.valueOf(counterLabelSize));
        secondCounter.setTextSize(Integer.valueOf(counterLabelSize));
        rerecordMinute.setTextSize(Integer.valueOf(counterLabelSize));
        rerecordSecond.setTextSize(Integer.valueOf(counterLabelSize));
        timeSeparator.setTextSize(Integer.valueOf(counterLabelSize));
        rerecordTimeSeparator.setTextSize(Integer.valueOf(counterLabelSize));
        headerText.setTextSize(Integer.valueOf(titleLabelSize));
        footerText.setTextSize(Integer.valueOf(titleLabelSize));
        statusText.setTextSize(Integer.valueOf(textLabelSize));
        playLabel.setTextSize(Integer.valueOf(textLabelSize));
        stopLabel.setTextSize(Integer.valueOf(textLabelSize));
        deleteLabel.setTextSize(Integer.valueOf(textLabelSize));
        saveLabel.setTextSize(Integer.valueOf(textLabelSize));
        replayLabel.setTextSize(Integer.valueOf(textLabelSize));
        pauseLabel.setTextSize(Integer.valueOf(textLabelSize));
        // The title appears in only one place: the header when titleLabelTop is set, otherwise the
        // footer.
        if (titleLabelTop){
            headerText.setVisibility(View.VISIBLE);
            footerText.setVisibility(View.GONE);
        }else{
            headerText.setVisibility(View.GONE);
            footerText.setVisibility(View.VISIBLE);
        }

        //Set the Background of Layout based on the backgroundColor received with the SDK call
        GradientDrawable recordingShape = new GradientDrawable();
        // Each panel gets its own drawable with the bundle color and a corner radius of 15 pixels.
        // Alpha is set on the whole layout, so it also fades the buttons and text inside the
        // panel.
        recordingShape.setShape(GradientDrawable.RECTANGLE);
        recordingShape.setColor(backgroundColor);
        recordingShape.setCornerRadius(15);
        recordingLayout.setBackgroundDrawable(recordingShape);
        recordingLayout.setAlpha(backgroundAlpha);

        GradientDrawable recordingShape2 = new GradientDrawable();
        recordingShape2.setShape(GradientDrawable.RECTANGLE);
        recordingShape2.setColor(backgroundColor);
        recordingShape2.setCornerRadius(15);
        rerecordLayout.setBackgroundDrawable(recordingShape2);
        rerecordLayout.setAlpha(backgroundAlpha);

        headerText.setText(titleLabelText);
        footerText.setText(titleLabelText);
        playLabel.setText(playLabelText);
        stopLabel.setText(stopLabelText);
        deleteLabel.setText(deleteLabelText);
        saveLabel.setText(saveLabelText);
        replayLabel.setText(retryLabelText);
        pauseLabel.setText(pauseLabelText);
        // The status line starts with the start label. startRecording, playRecording,
        // pauseRecording and stopRecording later switch it between the stop, play and start
        // labels.
        statusText.setText(startLabelText);


    }

    /**
     * This works only for views whose parent is a RelativeLayout, because the params are cast.
     * "Top" and "Bottom" match in any case; any other value, including the "Center" default,
     * centers the view. addRule adds to the existing params rather than replacing them.
     */
    private void alignLayout(View v,String position){

        RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) v.getLayoutParams();
        if(position.equalsIgnoreCase("Top")){
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }else if(position.equalsIgnoreCase("Bottom")){
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }else {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        v.setLayoutParams(layoutParams);
    }

    /**
     * Uploads the recording after the user saves. doInBackground always returns null, the response
     * is only logged, and exceptions are printed and swallowed, so the result reported to the
     * listener never depends on this task.
     */
    private class RecordingTask extends AsyncTask<String, Void, String> {

        long startTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The start time is taken just before the background work begins, so timeTaken covers
            // building the request and the network round trip.
            startTime = System.currentTimeMillis();
            SessionState.ensureSessionId();
        }

        @Override
        protected String doInBackground(String... args) {
            String response = "";
            try {

                final String xml = buildRequestXml(loginId, applicationCode, password, merchantId, productId,
                        productName, additionalDataJson);

                // The password is masked so that it never reaches the log
                SdkUtils.logBlock("voiceRecording on server Request XML",
                        xml.replace("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>", "<Password>****</Password>"));

                HttpXmlClient client = new HttpXmlClient(true);
                response = client.postXml(xml, idServerUrl);

                SdkUtils.logBlock("voiceRecording On Server Response XML", response);
                long timeTaken = System.currentTimeMillis() - startTime;

                // timeTaken is recorded as the duration of a background-call event, stamped with
                // the current time and saved through saveKinesisRecords.
                JSONObject event = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(), "", "BACKGROUND_CALL", "",
                        "VOICE_RECORDING", String.valueOf(timeTaken), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
                KinesisFirehose.getInstance(CustomizeVoiceRecordingActivity.this).saveKinesisRecords(CustomizeVoiceRecordingActivity.this, event);

                if (!SdkUtils.isBlank(response)) {

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Assembles the upload request by string concatenation. productName is also used as the
     * element name around the image-processing section; for example, "Foo" yields <Foo>...</Foo>.
     */
    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId,
                                     String productId, String productName, String additionalDataJson) {
        String xmlString = "";

        String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalDataJson, loginId, merchantId, this);
        try {
            // The file at recordedFilePath is read into the shared static
            // VoiceRecordingActivity.recordedVoiceData as Base64. Line breaks are removed so the
            // text sits on one line inside the XML. If reading fails, the exception is printed and
            // the static keeps whatever it held before.
            VoiceRecordingActivity.recordedVoiceData = FileUtils.readFileAsBase64Text(new File(recordedFilePath));
            if (!SdkUtils.isBlank(VoiceRecordingActivity.recordedVoiceData)) {
                VoiceRecordingActivity.recordedVoiceData = VoiceRecordingActivity.recordedVoiceData.replaceAll("[\r\n]+", "");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        // The encoded audio and the session id are wrapped by ImageUtils.buildVoiceUploadJson, and
        // that result becomes the content of Voice_Data.
        String voiceData = ImageUtils.buildVoiceUploadJson(VoiceRecordingActivity.recordedVoiceData, SessionState.ensureSessionId());
        StringBuilder voiceRequestXml = new StringBuilder();

        // The signature and barcode sections come from static builders on those activities, so
        // data captured on other screens travels in this request too.
        voiceRequestXml.append("<ThirdPartyFormUpdateRQ>").append("<Security_Data>").append("<Unique_Data>")
                .append("<Login_Data>").append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>")
                .append("<Application_Code>" + applicationCode + "</Application_Code>").append("</Login_Data>")
                .append("</Unique_Data>").append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>")
                .append("<Merchant_Id>" + merchantId + "</Merchant_Id>")
                .append(GenerateTokenTask.buildAuthHeader()).append("</Security_Data>")
                .append("<FormDetails>").append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
                .append("<ProductId>" + productId + "</ProductId>").append("<" + productName + ">")
                .append("<IDmission_Image_Processing>")
                .append(CaptureSignatureActivity.buildSignatureXml()).append(BarcodeScannerActivity.buildXml())
                .append("<Additional_Data>").append(additionalDataXml).append("</Additional_Data>")
                .append("<Biometric_Information>")
                .append("<Voice_Data>" + voiceData + "</Voice_Data>")
                .append("</Biometric_Information>").append("</IDmission_Image_Processing>")
                .append("</" + productName + ">").append("<Transition>").append("<Name>Draft</Name>")
                .append("</Transition>").append("<SearchName>IDS_DRAFT</SearchName>");

        // Location is added only when both coordinates are non-blank and non-zero; for example,
        // a latitude of "0.0" drops the block. A
        // non-numeric coordinate throws out of this method into RecordingTask's catch, so nothing
        // is posted.
        if (!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude())
                && 0 != Float.parseFloat(GeoLocation.getLatitude())
                && 0 != Float.parseFloat(GeoLocation.getLongitude())) {
            voiceRequestXml.append("<GeoLocationDetail>")
                    .append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>")
                    .append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>")
                    .append("</GeoLocationDetail>");
        }
        voiceRequestXml.append("</FormDetails>")
                .append("</ThirdPartyFormUpdateRQ>");

        return voiceRequestXml.toString();
    }

    /**
     * Starts a new recording task and switches the UI to the recording layout
     */
    private void startRecording() {
        // A recorder that has not reported stopping blocks a second one, so the user gets a
        // message instead of two overlapping recordings.
        if (null != recorderTask && !recorderTask.getRecordingStopped()) {
            Toast.makeText(this, getString(R.string.voice_record_already_running_msg), Toast.LENGTH_LONG).show();
        } else {
            // The stop icon and tag 1 route the next tap on the record button to stopping this
            // recording.
            recordButton.setImageResource(R.drawable.voice_stop);

            recordButton.setTag(RecordingState.RECORDING_START.getRecordingState());
            statusText.setText(stopLabelText);
            recordingLayout.setVisibility(View.VISIBLE);
            rerecordLayout.setVisibility(View.GONE);
            // The activity is passed both as context and as the VoiceRecordingListener2 that
            // receives onVoiceRecordingFinish. THREAD_POOL_EXECUTOR lets the recorder run
            // alongside other AsyncTasks instead of queueing behind them on the serial executor.
            recorderTask = new VoiceRecorder(CustomizeVoiceRecordingActivity.this, maxDuration, CustomizeVoiceRecordingActivity.this);
            recorderTask.setViews(minuteCounter, secondCounter);
            recorderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * This method stops recording and performs respective UI actions
     *
     * @param timerFinished - If its set to true the recording or playback has finished
     * and the UI is switched to the playback layout.
     */
    private void stopRecording(boolean timerFinished) {
        // Only the finished case switches to the playback panel. Its counters receive the final
        // time from the main counters, so a take ending at 00:12 shows 00:12 there as well.
        if (timerFinished) {
            recordButton.setImageResource(R.drawable.voice_play);
            recordButton.setTag(RecordingState.RECORDING_STOP.getRecordingState());
            deleteButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            reRecordButton.setVisibility(View.VISIBLE);
            statusText.setText(startLabelText);
            recordingLayout.setVisibility(View.GONE);
            rerecordLayout.setVisibility(View.VISIBLE);
            rerecordMinute.setText(minuteCounter.getText().toString());
            rerecordSecond.setText(secondCounter.getText().toString());

        }

        // The recorder is told its time is up for both finished and manual stops.
        if (null != recorderTask) {
            recorderTask.setTimeElapsed(true);
        }

        // The player is stopped, released and cleared only while it is playing. A paused or
        // completed player is left as it is.
        if (null != mediaPlayer) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } catch (Exception e) {
                Log.d("SDK", "Voice Recording stop: " + e);
            }
        }
    }

    /**
     * With resume true an existing player continues from where it paused. With resume false, or
     * when there is no player yet, a new one is created for recordedFilePath. Tag 3 routes the
     * next tap on the record button to pausing.
     */
    private void playRecording(boolean resume) {
        recordButton.setImageResource(R.drawable.voice_pause);
        recordButton.setTag(RecordingState.RECORDING_PLAY.getRecordingState());
        reRecordButton.setEnabled(false);
        statusText.setText(playLabelText);
        recordingLayout.setVisibility(View.GONE);
        rerecordLayout.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.GONE);
        pauseLayout.setVisibility(View.VISIBLE);
        // An empty path, as left by resetRecording or by a finish without FILEPATH, or a file that
        // MediaPlayer.create cannot play (it then gives null) only shows a toast. By then the panels
        // and tag have already switched to the playing state.
        if (!SdkUtils.isBlank(recordedFilePath) && (mediaPlayer == null || !resume)) {
            if (null != mediaPlayer)
                mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(CustomizeVoiceRecordingActivity.this, Uri.parse(recordedFilePath));
        }
        if (!SdkUtils.isBlank(recordedFilePath) && null != mediaPlayer) {
            // On completion the UI returns to the play state, the timer is cancelled, and the
            // shared offset is reset so the next play starts from the beginning.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopRecording(true);
                    pauseLayout.setVisibility(View.GONE);
                    playLayout.setVisibility(View.VISIBLE);
                    if (currentTimer != null)
                        currentTimer.cancel(true);
                    RecordingTimerTask.initialSeconds=0;
                    reRecordButton.setEnabled(true);
                }
            });
            mediaPlayer.start();
            Log.d("SDK", "Voice Recording Duration: " + mediaPlayer.getDuration());
        } else {
            Toast.makeText(CustomizeVoiceRecordingActivity.this, getString(R.string.unable_to_record_audio), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The player is paused rather than released, so playRecording(true) can continue from the same
     * position. Tag 4 routes the next tap on the record button to resuming.
     */
    private void pauseRecording() {
        recordButton.setImageResource(R.drawable.voice_play);
        recordButton.setTag(RecordingState.RECORDING_PAUSE.getRecordingState());
        if (null != mediaPlayer)
            mediaPlayer.pause();
        statusText.setText(startLabelText);
        recordingLayout.setVisibility(View.GONE);
        rerecordLayout.setVisibility(View.VISIBLE);
        playButton.setImageResource(R.drawable.voice_play);
        pauseLayout.setVisibility(View.GONE);
        playLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Back navigation is ignored, so the screen closes only through the delete button, the done
     * button or a denied permission.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }

    /**
     * Returns the button to state 5 with zeroed counters and clears the last take's path and
     * result, along with the shared playback offset.
     */
    private void resetRecording() {
        recordButton.setImageResource(R.drawable.voice_play);
        recordButton.setTag(RecordingState.RECORDING_DELETE.getRecordingState());
        minuteCounter.setText("00");
        secondCounter.setText("00");
        rerecordMinute.setText("00");
        rerecordSecond.setText("00");
        recordedFilePath = "";
        resultData = null;
        RecordingTimerTask.initialSeconds = 0;
    }

    /**
     * Called by VoiceRecorder when a take ends. stopRecording(true) runs first because it copies
     * the final time into the re-record counters, which the event below reads as the capture
     * length, such as "00:12".
     */
    @Override
    public void onVoiceRecordingFinish(HashMap<String, String> voiceRecordData) {
        stopRecording(true);
        // Only a map containing "FILEPATH" counts as a usable take. Anything else, including null,
        // clears the path and result, so a later save reports SOME_ERROR_OCCURRED.
        if (null != voiceRecordData && voiceRecordData.containsKey("FILEPATH")) {
            recordedFilePath = voiceRecordData.get("FILEPATH");
            resultData = voiceRecordData;
            JSONObject eventRecord= KinesisFirehose.getEventRecordJson("", "Voice Capture", "Voice Capture", "" + rerecordMinute.getText().toString() + ":" + rerecordSecond.getText().toString(), "Click", String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose.getInstance(this).saveKinesisRecords(this, eventRecord);
        }else {
            recordedFilePath = "";
            resultData = null;

        }

    }
}
