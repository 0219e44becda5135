/*
 * Counts playback seconds of a voice take onto a minute and a second view, once a second from a
 * start offset up to the take's length. Each second it shows is also kept in the shared
 * initialSeconds, so that after a pause the next timer (and the resumed player) starts from there;
 * the screen resets it to 0 when playback stops or completes. Either cancel(true) or cancelTimer
 * ends the counting, and no second is shown or kept after that.
 */
package com.fenmevia.voicerecording;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

public class RecordingTimerTask extends AsyncTask<Void, Integer, Void> {

    /**
     * The playback offset in seconds shared between successive timers of the voice screen.
     */
    public static int initialSeconds = 0;

    private Activity activity;
    private int startSeconds;
    private int totalSeconds;
    private TextView minuteView;
    private TextView secondView;
    private volatile boolean timerCancelled = false;

    public RecordingTimerTask(Activity activity, int startSeconds, int totalSeconds) {
        this.activity = activity;
        this.startSeconds = startSeconds;
        this.totalSeconds = totalSeconds;
    }

    /**
     * Returns the total of minutes and seconds as decimal seconds; 1 minute and 5 seconds gives
     * "65".
     */
    public static String toTotalSeconds(int minutes, int seconds) {
        return String.valueOf((minutes * 60) + seconds);
    }

    public void setTextViews(TextView minuteView, TextView secondView) {
        this.minuteView = minuteView;
        this.secondView = secondView;
    }

    public void cancelTimer() {
        timerCancelled = true;
    }

    @Override
    protected void onPreExecute() {
        showSeconds(startSeconds);
    }

    @Override
    protected Void doInBackground(Void... params) {
        int current = startSeconds;
        while (current < totalSeconds && !timerCancelled && !isCancelled()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
            if (timerCancelled || isCancelled()) {
                break;
            }
            current++;
            publishProgress(current);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // A second posted just before a cancel is dropped, so it cannot overwrite the offset that
        // the screen resets after cancelling.
        if (timerCancelled || isCancelled() || activity.isFinishing()) {
            return;
        }
        initialSeconds = values[0];
        showSeconds(values[0]);
    }

    private void showSeconds(int elapsed) {
        if (minuteView != null) {
            minuteView.setText(String.format("%02d", elapsed / 60));
        }
        if (secondView != null) {
            secondView.setText(String.format("%02d", elapsed % 60));
        }
    }
}
