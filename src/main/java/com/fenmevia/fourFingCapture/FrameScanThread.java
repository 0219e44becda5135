/*
 * Runs a high-priority loop that checks whether the fingers in the latest camera frame are sharp
 * enough to capture. submit stores a cloned frame only when none is waiting, and run takes and
 * clears that slot under the object's monitor. Each frame is shrunk to 300x300, turned and passed
 * to the detector. Every confident box is mapped back to the frame, cropped, turned and scored
 * with computeSharpness. The sorted markers go to showFingerMarkers on every pass, and
 * onCaptureFinished gets the frame's settings only when each scored box passed the focus check.
 * PhotoSaveThread uses computeSharpness as well.
 */
package com.fenmevia.fourFingCapture;

import android.app.Activity;
import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Range;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.fourFingCapture.detector.DetectorFactory;
import com.fenmevia.fourFingCapture.detector.FingerDetector;

/**
 * This thread is used to locate finger images for a frame and perform blur detection
 */
public class FrameScanThread extends Thread {
    //Callback to receive data
    public interface ScanListener {
        /**
         * Called on this thread after showFingerMarkers, and only for a frame whose every scored
         * box passed the focus check.
         */
        void onCaptureFinished(FingerSegmenter frame);
        void showFingerMarkers(List<FingerMarker> markers);
    }
    
    //Frame to scan (or null if empty)
    private FocusFrame pendingFrame;
    private ScanListener listener;
    private int count;
    /**
     * Guarded by the object's monitor through requestStop and isRunning.
     */
    private boolean running = true;
    
    // Object to represent one frame and its associated data
    class FocusFrame {
        FingerSegmenter resultSet;
        Mat frame;
        
        FocusFrame(FingerSegmenter frame, Mat rgba) {
            this.resultSet = frame;
            // The frame is cloned so the caller may reuse or release its own Mat right after
            // submit returns.
            this.frame = rgba.clone();
        }
    }
    
    // Finger bounding box detector
    private FingerDetector detector;

    /**
     * Same detector setup as PhotoSaveThread: the listener must be an Activity, and a failed label
     * read leaves detector null, so every pass throws inside run, where the error is printed.
     */
    public FrameScanThread(ScanListener listener) {
        //load detector
        this.listener = listener;
        count = 0;
        try {
            detector = DetectorFactory.create(((Activity)listener).
                                                        getAssets(), 
                                                        "detect.tflite", 
                                                        "file:///android_asset/export_dict.txt", 
                                                       300, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    //queue a frame for processing
    public synchronized void submit(FingerSegmenter frame, Mat rgba) {
        // While a frame waits, newer ones are dropped rather than queued, so at most one frame is
        // ever pending.
        if (this.pendingFrame == null) {
            this.pendingFrame = new FocusFrame(frame, rgba);
        }
    }

    public synchronized void requestStop() {
        this.running = false;
    }
    
    private synchronized boolean isRunning() {
        return this.running;
    }
    
    // Evaluate focus of the finger regions in each submitted frame and report whether all are sharp enough to capture
    @Override
    public void run() {
        System.out.println("Thread Running");
        setPriority(Thread.MAX_PRIORITY);
        
        //continuously loop as long as this is running
        while (isRunning()) {
            //take the pending frame
            FocusFrame frame;
            // Taking and clearing the slot under the same lock as submit lets the next submit be
            // accepted as soon as this frame is taken.
            synchronized (this) {
                frame = pendingFrame;
                pendingFrame = null;
            }
            try {
                //process frame
                boolean canCapture = false;
                List<FingerMarker> markers = new Vector<>();
                if (frame != null) {
                    // The copy made in submit, released at the end of the pass.
                    Mat rgba = frame.frame;
                    Mat resize = new Mat();
                    
                    final float minConfidence = 0.3f;
                    
                    Imgproc.resize(rgba, resize, new Size(300, 300));
                    // Turning clockwise gives the detector the orientation it expects, so boxes
                    // are mapped back from that turned 300x300 space below.
                    Core.rotate(resize, resize, Core.ROTATE_90_CLOCKWISE);
                    
                    List<FingerDetector.Detection> detections = detector.detect(resize, minConfidence);
                    
                    // Ends true only if at least one box was scored and every scored box passed.
                    // With focus values 150, 120 and 90, the loop breaks at the third with
                    // foundAll false and two markers kept. With no confident boxes it stays false,
                    // and crops that throw are skipped without counting.
                    boolean foundAll = false;
                    for (FingerDetector.Detection detection : detections) {
                        if (detection.getConfidence() > 0.3) {
                            RectF box = detection.getLocation();

                            float scaleH = 1f * rgba.rows() / 300;
                            float scaleV = 1f * rgba.cols() / 300;
                            
                            // Same mapping as in PhotoSaveThread: detector y gives an rgba column
                            // and detector x a row counted up from the bottom, scaled by rows/300
                            // and cols/300.
                            int left = (int) (detection.getLocation().top * scaleV);
                            int top = rgba.rows() - (int) (detection.getLocation().left * scaleH);
                            int right = (int) (detection.getLocation().bottom * scaleV);
                            int bottom = rgba.rows() - (int) (detection.getLocation().right * scaleH);
                            
                            Mat cropped;
                            try {
                                cropped = new Mat(rgba, new Range(bottom, top), new Range(left,  right));
                                // Turns the crop to match the detector's orientation and swaps its
                                // first and third channels before scoring.
                                Core.rotate(cropped, cropped, Core.ROTATE_90_CLOCKWISE);
                                Imgproc.cvtColor(cropped, cropped, Imgproc.COLOR_BGR2RGB);
                            } catch (CvException e) {
                                e.printStackTrace();
                                continue;
                            }
                            
                            RectF adjustedBox = new RectF(1f * box.left / 300f,
                                    1f * box.top / 300f,
                                    1f * box.right / 300f,
                                    1f * box.bottom / 300f);

                            double focus = computeSharpness(cropped);
                            Log.d("FINGER", "FINGER FOCUS: " + focus);
                            // The check is strictly above 100 on the Laplacian variance, so a
                            // score of exactly 100 fails.
                            if (focus > 100) {
                                foundAll = true;
                                markers.add(new FingerMarker(
                                        String.format("%.2f", focus) + ", " + detection.getConfidence(),
                                        detection.getConfidence(),
                                        focus,
                                        adjustedBox,
                                        cropped,
                                        null));
                            } else {
                                foundAll = false;
                                break;
                            }
                        }
                    }
                    
                    if (foundAll) {
                        canCapture = true;
                    }
                    
                    
                    resize.release();
                    rgba.release();
                } else
                    Thread.sleep(10);
                
                
                // Markers are sent on every pass, including an empty list when no frame was
                // pending or the first scored box failed.
                Collections.sort(markers, new FingerRegion.CenterYComparator());
                listener.showFingerMarkers(markers);
                if (canCapture) {
                    // frame is non-null here because canCapture is only set inside the frame !=
                    // null branch.
                    listener.onCaptureFinished(frame.resultSet);
                }
                
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Any failure is printed and that frame is dropped, while the loop keeps running.
                e.printStackTrace();
            }
        }
    }

    // Computes the variance of the laplacian to approximate rate of change in edges, assume more edges =
    // better focus
    static double computeSharpness(Mat imageGray) {
        // The score is the squared standard deviation of the Laplacian response, which is its
        // variance; crops with stronger edge responses spread wider and score higher.
        Mat laplacian = new Mat();
        Mat small = new Mat();
        Imgproc.cvtColor(imageGray, small, Imgproc.COLOR_RGB2GRAY);
        Imgproc.Laplacian(small, laplacian, 3);
        MatOfDouble mu = new MatOfDouble();
        MatOfDouble sigma = new MatOfDouble();
        // The Laplacian runs on the grey copy, so meanStdDev gives one deviation. A sigma of 12
        // returns 144, which passes the check in run, while a sigma of 10 returns exactly 100 and
        // fails.
        Core.meanStdDev(laplacian, mu, sigma);
        
        ImageUtils.releaseMat(small);
        ImageUtils.releaseMat(laplacian);
        return Math.pow(sigma.get(0, 0)[0], 2);
    }
}
