/*
 * The default-UI voice screen that startVoiceRecording opens when displayDefaultUI is true. It is the
 * customizable screen with its default look: onCreate puts a "voiceBundle" holding only the
 * RECORDING_TIME extra as "timing" into the intent, so every other style takes the default of
 * CustomizeVoiceRecordingActivity.applyStyles. It also holds the voice values shared across the
 * SDK: VoiceRecorder writes the sample rate and the elapsed seconds, the save step writes the
 * Base64 clip, and the request builders read the clip through getVoiceDataXml.
 */
package com.fenmevia.voicerecording;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.imageprocessing.FormData;

public class VoiceRecordingActivity extends CustomizeVoiceRecordingActivity {

    /**
     * Elapsed seconds of the running or last take as decimal text, such as "65" for 1:05; it is
     * reported as AUDIODURATION.
     */
    public static String lastVoiceData = "0";
    /**
     * Sample rate in Hz that VoiceRecorder chose for the last take; it is reported as RATEHERTZ.
     */
    public static int sampleRate;
    /**
     * One-line Base64 text of the last saved clip, empty when there is none.
     */
    public static String recordedVoiceData = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (!getIntent().hasExtra("voiceBundle")) {
            Bundle voiceBundle = new Bundle();
            voiceBundle.putString("timing", String.valueOf(getIntent().getIntExtra("RECORDING_TIME",
                    Integer.parseInt(ImageProcessingSDK.dVoiceRecordingTime))));
            getIntent().putExtra("voiceBundle", voiceBundle);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the Voice_Data element of the last saved clip, or "" when no clip is held.
     */
    public static String getVoiceDataXml() {
        if (SdkUtils.isBlank(recordedVoiceData)) {
            return "";
        }
        return "<Voice_Data>" + FormData.getEncryptedVoiceData() + "</Voice_Data>";
    }

    public static void setVoiceData(String voiceData) {
        recordedVoiceData = voiceData;
    }
}
