/*
 * Runs a background loop that takes queued image file paths, reads each full-resolution photo,
 * finds fingers in a 300x300 copy, crops each finding from the full image and scores its
 * sharpness, then hands the filled session to the listener. enqueue can be called from other
 * threads and shares the queue with run under the queue's monitor. run removes one task at a time,
 * calls processImage, passes the session to onSaveFrame with the file name minus its last
 * extension, releases it, then reports onSnapCount. requestStop ends the loop after the current
 * task, and tasks still queued are left unprocessed.
 */
package com.fenmevia.fourFingCapture;

import android.app.Activity;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Range;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import com.fenmevia.fourFingCapture.detector.DetectorFactory;
import com.fenmevia.fourFingCapture.detector.FingerDetector;

/**
 * This thread is used to locate finger images for selected frames, resize them, perform blur detection and store them
 */
public class PhotoSaveThread extends Thread {
    /**
     * Counts tasks taken from the queue and is bumped before processing, so failed tasks are
     * counted too; only the worker thread touches it.
     */
    private int processedCount = 0;
    
    //Callback to receive data
    public interface PhotoSaveListener {
        void onSaveFrame(FingerSegmenter saveFrame, String filename);
        void onSnapCount(int count);
        /**
         * Called once at the start of each task; the size of the returned fingerTraces list caps how
         * many finger crops get stored.
         */
        FingerSegmenter createSession();
    }
    
    private PhotoSaveListener listener;
    /**
     * Guarded by this object's monitor through requestStop and isRunning, so a stop set from
     * another thread is seen by the loop.
     */
    private boolean running = true;

    /**
     * First in, first out: enqueue appends and run removes index 0, both inside synchronized
     * (queue), so the empty check and the removal happen together.
     */
    private Vector<ImageTask> queue = new Vector<>(); //queue of items to process
    
    // Finger bounding box detector
    private FingerDetector detector;
    
    private class ImageTask {
        public String path;
        public int direction;
        
        public ImageTask(String path, int direction) {
            this.path = path;
            this.direction = direction;
        }
    }

    /**
     * The listener must be an Activity, since its assets supply the model; otherwise the cast
     * throws. An IOException while reading the labels is only printed and leaves detector null, so
     * every task then fails in processImage and run logs it.
     */
    public PhotoSaveThread(PhotoSaveListener listener) {
        this.listener = listener;
        
        //load detector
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
    
    //  Queue a request to process an image
    public void enqueue(String filename, int direction) {
        synchronized (queue) {
            Log.d("ProcessHighResThread", "Adding: " + filename + " direction:" + direction);
            queue.add(new ImageTask(filename, direction));
        }
    }

    
    public synchronized void requestStop() {
        this.running = false;
    }
    
    private synchronized boolean isRunning() {
        return this.running;
    }

    /**
     * tmp is the Mat owned by run and is overwritten on every call; the crops taken here share its
     * pixels, which is why they are cloned before being stored in the session.
     */
    private FingerSegmenter processImage(Mat tmp, ImageTask task) {
        //create a session to populate
        FingerSegmenter saveFrame = listener.createSession();
        
        //try to read the high res image and find finger regions
        Mat photo = Imgcodecs.imread(task.path);
        Imgproc.cvtColor(photo, photo, Imgproc.COLOR_BGR2RGB);
        // After this turn rgba is an alias of tmp with rows and columns swapped: a photo 4000 wide
        // and 3000 high gives 4000 rows and 3000 columns.
        Core.rotate(photo, tmp, Core.ROTATE_90_COUNTERCLOCKWISE);
        photo.release();
        Mat rgba = tmp;
        final float minConfidence = 0.3f;
        
        Mat resize = new Mat();
        Imgproc.resize(rgba, resize, new Size(300, 300));
        // Turning the 300x300 copy clockwise undoes the earlier counterclockwise turn, so the
        // detector sees the photo's original orientation and its boxes must be turned back below.
        Core.rotate(resize, resize, Core.ROTATE_90_CLOCKWISE);
        List<FingerDetector.Detection> detections = detector.detect(resize, minConfidence);
        resize.release();
        
        //process detections, add valid ones to frame marker list    
        List<FingerMarker> markers = new Vector<>();
        for (FingerDetector.Detection detection : detections) {
            if (detection.getConfidence() > 0.3) {
                RectF box = detection.getLocation();

                // With 4000 rows and 3000 columns, scaleH is about 13.33 and scaleV is 10.
                float scaleH = 1f * rgba.rows() / 300;
                float scaleV = 1f * rgba.cols() / 300;
                
                // Detector y maps to a column of rgba and detector x to a row counted up from the
                // bottom. In the example above, a box with left 60, right 120, top 30 and bottom
                // 90 gives columns 300 to 900 and rows 2400 to 3200.
                int left = (int) (detection.getLocation().top * scaleV);
                int top = rgba.rows() - (int) (detection.getLocation().left * scaleH);
                int right = (int) (detection.getLocation().bottom * scaleV);
                int bottom = rgba.rows() - (int) (detection.getLocation().right * scaleH);
                
                Mat cropped;
                try {
                    // If a range falls outside rgba or is reversed, OpenCV throws and that
                    // detection is skipped.
                    cropped = new Mat(rgba, new Range(bottom, top), new Range(left,  right));
                } catch (CvException e) {
                    e.printStackTrace();
                    continue;
                }
                
                // Dividing by the detector input size gives 0..1 coordinates that stay in the
                // detector's orientation, so left 60 becomes 0.2.
                RectF adjustedBox = new RectF(1f * box.left / 300f,
                        1f * box.top / 300f,
                        1f * box.right / 300f,
                        1f * box.bottom / 300f);

                double focus = FrameScanThread.computeSharpness(cropped);
                markers.add(new FingerMarker(
                        String.format("%.2f", focus),
                        detection.getConfidence(),
                        focus,
                        adjustedBox,
                        cropped,
                        null));
            }
        }

        //try to match up detected fingers with finger frames
        if (markers.size() > 0) {
            // After sorting, the k-th marker fills the k-th trace; extra markers are dropped,
            // and traces without a marker keep their buffer.
            Collections.sort(markers, new FingerRegion.CenterYComparator());
            for (int k = 0; k < saveFrame.fingerTraces.size(); k++) {
                if (markers.size() > k) {
                    saveFrame.fingerTraces.get(k).buffer = markers.get(k).crop.clone();
                }
            }
        }    
        //call GC
        System.gc();

        return saveFrame;
    }
    
    // Process queued images until stopped
    @Override
    public void run() {
        Mat rotate = new Mat();

        
        //continuously loop as long as this is running
        while (isRunning()) {
            try {
                ImageTask task;

                synchronized (queue) {
                    if (queue.size() == 0) {
                        // The sleep holds the queue lock, so enqueue can block for up to 10 ms;
                        // continue then rechecks isRunning.
                        Thread.sleep(10);
                        continue;
                    }
                    
                    task = queue.remove(0);
                }

                processedCount++;
                
                FingerSegmenter saveFrame = processImage(rotate, task);
                // Only the last extension is stripped: "a.b.jpg" becomes "a.b", and a name with no
                // dot stays whole.
                String onlyFilename = new File(task.path).getName().split("\\.(?=[^\\.]+$)")[0];
                listener.onSaveFrame(saveFrame, onlyFilename);
                // The session is released as soon as onSaveFrame returns, so the listener must not
                // keep using it afterwards.
                saveFrame.reset();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch(Exception e) {
                // Any other failure, such as a file imread cannot decode or a null detector, is
                // logged and the loop goes on to the next task.
                Log.d("ProcessHighResThread", "Exception caught while processing full res\n" + e.getMessage());
            }    
            // Reported after every task, failed or not; the empty-queue path skips it through
            // continue.
            listener.onSnapCount(processedCount);
            
            try {
                System.gc();
                Thread.yield();
                Thread.sleep(100); //add in a rest
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
