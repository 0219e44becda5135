/*
 * Turns per-frame face detections into liveness scores and a saved record of the capture session.
 * processFrame picks the largest face and advances a chain of states that test whether the face
 * contour lies inside an on-screen ellipse. When eye, pose and light checks also pass, it writes
 * the frame and a face crop as JPEGs and queues the frame path to one of two ScoreDispatcher
 * threads. Scores come back through onScore and onScoreAlt, which store them by index in the
 * history and recordings vectors. Once the state reaches Finished, onIdle stops both threads,
 * writes a JSON summary and signals completion.
 */
package com.fenmevia.passivefacedetection;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.location.GeoLocation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OvalCheckState.checkInOval writes the oval flags and areas below, and processFrame reads them
 * afterwards. They therefore describe the most recent frame that had a face contour.
 */
public class FaceProcessor implements ScoreDispatcher.ScoreListener {

    /**
     * Chooses the starting state in the constructor. DataCollection starts with CountingState,
     * which can go on to Finished. LivenessPrediction starts with IdleState, whose advance never
     * returns another state.
     */
    public enum CaptureMode {
        DataCollection,
        LivenessPrediction
    }

    /**
     * Two classifiers are built from the same decrypted model, one per dispatcher. The primary
     * scores frames queued for history and the secondary scores frames queued for recordings.
     */
    public TfLiteClassifier primaryModel, secondaryModel;
    ScoreDispatcher primaryThread, secondaryThread;

    /**
     * Set from the last processed bitmap. Starting at 1 keeps the divisions in getNormalizedBox
     * finite before the first frame arrives.
     */
    public float frameWidth = 1;
    public float frameHeight = 1;

    /**
     * eyesOpen changes only inside the oval branch of processFrame, and only when both eye
     * probabilities are present, so it can keep an earlier frame's value.
     */
    public boolean eyesOpen = false;
    public boolean faceValid = false;
    public boolean faceStable = false;

    /**
     * allPointsInOval needs every contour point strictly inside the ellipse. mostlyInOval and
     * largelyInOval need the face box to exceed 50% and 85% of the ellipse's bounding rectangle.
     * Frames without a face contour leave all three unchanged.
     */
    public boolean allPointsInOval = false, mostlyInOval = false, largelyInOval = false;
    /**
     * ovalArea is π/2 times the product of the two semi-axes, faceArea is the face box area in
     * pixels, and ovalCoverage is their ratio. In this class they are only logged.
     */
    public double ovalArea = 0, faceArea = 0, ovalCoverage = 0;

    /**
     * Each value is an inset per side as a fraction of frame size, giving semi-axis a =
     * frameWidth·(1 − 2·ovalWidthScale)/2. On a 480-pixel frame, 0.05 gives a = 216 and 0.25 gives
     * 120. processFrame overwrites ovalWidthScale with the running state's targetScale;
     * ovalHeightScale is not changed here.
     */
    public float ovalWidthScale = .95f;
    public float ovalHeightScale = PassiveFaceDetectionActivity.minThreshold;
    /**
     * When set, processFrame saves the classifier frame cropped by the current insets, but only
     * while ovalWidthScale is below 0.15.
     */
    public static boolean cropToOval = false;

    /**
     * Stores one frame worth of data.
     */
    class FaceEvent {
        /**
         * Set at construction and also used to name the saved JPEGs, so onScore can rebuild a
         * frame's path from it.
         */
        long timestamp = 0;
        /**
         * Holds the whole detection list, not only the largest face. getNormalizedBox reads
         * element 0.
         */
        List<Face> faces;
        ProcessingState task;
        /**
         * Stays −1 until a dispatcher reports a score. onScore averages only values above 0, so
         * unscored events are skipped.
         */
        float liveness = -1;
        /**
         * For history events, onScore sets this when the event is counted in the average. For
         * recordings, it holds whether the face was inside the oval.
         */
        boolean used;

        public FaceEvent(List<Face> faces, ProcessingState task) {
            this.timestamp = System.currentTimeMillis();
            this.faces = faces;
            this.task = task;
        }

        /**
         * Returns a normalized region based on the coordinates of the first face.
         */
        public RectF getNormalizedBox() {
            // Uses the first face in the list, not the largest. The x axis is mirrored, so left
            // ends up larger than right: with frameWidth 480 and a box from 100 to 400, left is
            // 380/480 ≈ 0.79 and right 80/480 ≈ 0.17.
            Rect rect = faces.get(0).getBoundingBox();

            return new RectF((frameWidth - rect.left) / frameWidth,
                    rect.top / frameHeight,
                    (frameWidth - rect.right) / frameWidth,
                    rect.bottom / frameHeight);
        }

        JSONObject rectToJson(Rect rect) throws JSONException {
            JSONObject jObject = new JSONObject();

            jObject.put("left", rect.left);
            jObject.put("right", rect.right);
            jObject.put("top", rect.top);
            jObject.put("bottom", rect.bottom);

            return jObject;
        }

        JSONObject pointToJson(PointF point) throws JSONException {
            JSONObject jObject = new JSONObject();

            jObject.put("x", point.x);
            jObject.put("y", point.y);

            return jObject;
        }

        JSONArray pointsToJson(List<PointF> points) throws JSONException {
            JSONArray jarr = new JSONArray();
            for (PointF point : points) {
                jarr.put(pointToJson(point));
            }
            return jarr;
        }

        /**
         * Eye, smile and tracking values are boxed and may be null; org.json's put drops a key
         * whose value is null. The contour is written only when a face contour exists.
         */
        JSONObject faceToJson(Face face) throws JSONException {
            JSONObject jObject = new JSONObject();
            jObject.put("headEulerAngleY", face.getHeadEulerAngleY());
            jObject.put("headEulerAngleZ", face.getHeadEulerAngleZ());
            jObject.put("leftEyeOpenProbability", face.getLeftEyeOpenProbability());
            jObject.put("rightEyeOpenProbability", face.getRightEyeOpenProbability());
            jObject.put("trackingId", face.getTrackingId());
            jObject.put("smilingProbability", face.getSmilingProbability());

            jObject.put("boundingBox", rectToJson(face.getBoundingBox()));
            FaceContour faceContour = face.getContour(FaceContour.FACE);
            if (faceContour != null) {
                jObject.put("contour", pointsToJson(faceContour.getPoints()));
            }

            return jObject;
        }

        JSONArray facesToJson(List<Face> faces) throws JSONException {
            JSONArray jarr = new JSONArray();
            for (Face face : faces) {
                jarr.put(faceToJson(face));
            }
            return jarr;
        }

        /**
         * Serialized by dumpHistory, one object per event. stateToJson adds ellipseGoal only for
         * OvalCheckState and its subclasses.
         */
        JSONObject toJson() throws JSONException {
            JSONObject jObject = new JSONObject();
            jObject.put("timestamp", timestamp);
            jObject.put("faces", facesToJson(faces));
            jObject.put("task", stateToJson(task));
            jObject.put("livenessPrediction", liveness);
            jObject.put("isUsed", used ? "Y" : "N");

            return jObject;
        }

        private JSONObject stateToJson(ProcessingState task) throws JSONException {
            JSONObject taskObject = new JSONObject();
            taskObject.put("state", task.phase);

            try {
                // CountingState and FinishedState are not OvalCheckState, so the cast throws and
                // only the phase is written. IdleState and OvalConfirmState pass the cast.
                OvalCheckState ovalState = (OvalCheckState) task;
                taskObject.put("ellipseGoal", ovalState.targetScale);
            } catch (ClassCastException e) {
                // not an oval task
            }

            return taskObject;
        }
    }


    /**
     * Init covers CountingState, Running covers every OvalCheckState, and Finished marks
     * FinishedState. Finished stops frame processing and lets onIdle end the session.
     */
    enum Phase {
        Init,
        Running,
        Finished
    }

    /**
     * Represents the current processing state, including what the task at hand is
     * and how far along it is (ready/processing/completed).
     */
    public abstract class ProcessingState {
        /**
         * Stays Init unless a subclass constructor changes it. processFrame relies on this to skip
         * oval resizing while counting.
         */
        Phase phase = Phase.Init;

        /**
         * Called once per processed frame with the largest face. Returns the state for the next
         * frame: either this one or a new one.
         */
        public abstract ProcessingState advance(Face face);
    }

    /**
     * Runs the oval check every frame so the shared flags stay current, but discards the next
     * state from super.advance and never leaves itself. Its targetScale, minThreshold, is copied
     * into ovalWidthScale on each frame.
     */
    public class IdleState extends OvalCheckState {
        public IdleState() {
            super(PassiveFaceDetectionActivity.minThreshold);
        }

        @Override
        public ProcessingState advance(Face face) {
            super.advance(face);
            return this;
        }
    }

    /**
     * Performs a simple count of enough video frames.
     */
    public class CountingState extends ProcessingState {
        int frameCount = 0;

        @Override
        public ProcessingState advance(Face face) {
            // frameCount++ compares before incrementing, so the first five calls return this and
            // the sixth moves on. CountingState runs no oval check, so on a new processor the oval
            // flags are still false and no event has reached history. The averages are then 0/0 =
            // NaN, the width test is false and 0.05 is chosen.
            if (frameCount++ >= 5) {
                RectF mfr = getRecentAverageRect();
                float targetScale;

                if (mfr.width() > 0.6) {
                    targetScale = 0.25f;
                } else {
                    targetScale = 0.05f;
                }

                Log.d("FaceProcessor", "mfr.width():" + (double) mfr.width());
                return new OvalCheckState(targetScale);
            } else {
                Log.d("FaceProcessor", "frameCount:" + frameCount);
                return this;
            }
        }
    }

    /**
     * Needs requiredHits passing frames, counted cumulatively: a failing frame does not reset
     * hits. Subclasses share checkInOval and the counter.
     */
    public class OvalCheckState extends ProcessingState {
        int requiredHits = 10; // Number of successful hits required
        int hits;
        /**
         * Copied into ovalWidthScale after each frame that ends in this state.
         */
        float targetScale;

        public OvalCheckState(float targetScale) {
            this.phase = Phase.Running;
            this.targetScale = targetScale;
            this.hits = 0;
        }

        /**
         * Stores its results in the outer fields and returns mostlyInOval && allPointsInOval.
         * Without a contour nothing is recomputed, and the previous frame's flags are returned.
         */
        protected boolean checkInOval(Face face) {
            FaceContour contour = face.getContour(FaceContour.FACE);
            if (contour != null) {
                List<PointF> points = contour.getPoints();
                // Starts true and is ANDed per point, so an empty point list counts as inside.
                allPointsInOval = true;

                // Check if all contour points are inside the oval
                for (int i = 0; i < points.size(); i++) {
                    PointF point = points.get(i);
                    // x is mirrored about the frame centre and y grows upward; a result below 1
                    // means inside. Example: frame 480×640 with insets 0.05 and 0.1 gives a = 216
                    // and b = 256. A point at px = 10 on the centre row has x = 230 and value
                    // 230²/216² ≈ 1.13, so it is outside.
                    float distance = ellipseDistance(0, 0, frameWidth - point.x - frameWidth / 2.0f,
                            frameHeight / 2.0f - point.y, frameWidth * (1.0f - ovalWidthScale * 2.0f) / 2.0f,
                            frameHeight * (1.0f - ovalHeightScale * 2.0f) / 2.0f);

                    allPointsInOval &= distance < 1.0f;
                }

                // Calculate the area of the face and the oval
                faceArea = face.getBoundingBox().width() * face.getBoundingBox().height();
                // With a = 216 and b = 256, this is about 86 859 square pixels.
                ovalArea = Math.PI / 2 * frameWidth * (1.0f - ovalWidthScale * 2.0f) / 2.0f * frameHeight
                        * (1.0f - ovalHeightScale * 2.0f) / 2.0f;
                ovalCoverage = faceArea / ovalArea;

                // Calculate the percentage of the face inside the ROI
                double ovalAreaInRegion = (frameWidth - frameWidth * ovalWidthScale * 2.0f) * (frameHeight - frameHeight * ovalHeightScale * 2.0f);
                double facePercentageInOval = (faceArea / ovalAreaInRegion) * 100.0;

                Log.d("FaceProcessor", "Face percentage in oval: " + facePercentageInOval);
                mostlyInOval = facePercentageInOval > 50.0;
                largelyInOval = facePercentageInOval > 85.0;
            }

            return mostlyInOval && allPointsInOval;
        }



        @Override
        public ProcessingState advance(Face face) {
            boolean didPass = checkInOval(face);
            hits += didPass ? 1 : 0;
            Log.d("FaceProcessor", ovalArea + ", " + faceArea + ", " + ovalCoverage + ", all_in:" + allPointsInOval);
            if (hits < requiredHits) {
                return this;
            }

            // Picks the confirm state's inset from up to five recent history boxes. A normalized
            // width above 0.6 gives 0.25, otherwise 0.05; an empty history gives NaN, which falls
            // to 0.05.
            RectF mfr = getRecentAverageRect();

            float targetScale;
            if (mfr.width() > 0.6) {
                targetScale = 0.25f;
            } else {
                targetScale = 0.05f;
            }
            // OvalConfirmState starts with hits at 0, so another requiredHits passes are needed at
            // the new inset.
            return new OvalConfirmState(targetScale);
        }
    }

    /**
     * A second oval pass at the adjusted inset. Unlike its parent, it goes straight to
     * FinishedState after requiredHits passes.
     */
    public class OvalConfirmState extends OvalCheckState {
        public OvalConfirmState(float targetScale) {
            super(targetScale);
        }

        @Override
        public ProcessingState advance(Face face) {
            hits += checkInOval(face) ? 1 : 0;
            if (hits < requiredHits) {
                return this;
            } else {
                return new FinishedState();
            }
        }
    }


    /**
     * Terminal state: advance returns itself, processFrame returns early on it, and onIdle treats
     * it as the signal to end the session.
     */
    public class FinishedState extends ProcessingState {
        public FinishedState() {
            phase = Phase.Finished;
        }

        @Override
        public ProcessingState advance(Face face) {
            return this;
        }
    }

    /**
     * Set through setOutcome and written by dumpHistory as real, spoof or timeout. Default is
     * written as an empty label.
     */
    enum Outcome {Real, Spoof, Timeout, Default}

    /**
     * Holds events that passed the oval, eye, pose and light gates, in arrival order. An event's
     * position is the index queued to the primary dispatcher and passed back to onScore. Compound
     * access synchronizes on the vector, the same monitor Vector's own methods use.
     */
    public Vector<FaceEvent> history = new Vector<>();
    /**
     * Holds data-collection events, recorded only when recordEvents and useDefaultHistory are both
     * set, regardless of oval position. Their indexes return through onScoreAlt.
     */
    public Vector<FaceEvent> recordings = new Vector<>();

    /**
     * Replaced by the result of advance on every frame. It is assigned before the dispatcher
     * threads start, because onIdle reads it.
     */
    public ProcessingState state;
    public static boolean recordEvents = false;
    /**
     * Both eye-open probabilities must exceed this for a frame to be saved or chosen as the result
     * image.
     */
    public double eyeOpenThreshold = .4f;
    private ResultListener resultListener;
    public FileManager sessionDirectory;
    public Outcome outcome = Outcome.Default;
    private Activity activity;
    /**
     * Supplied through setLivenessAverage and only written to the dump, where it is omitted on
     * timeout.
     */
    public float livenessAverage;
    public static int counter = 0;
    EncryptedModelLoader modelLoader;

    public FaceProcessor(Activity activity,
                         CaptureMode mode,
                         String recentCaptureDirectory,
                         String frontEyes,
                         ResultListener resultListener) throws IOException {
        this.activity = activity;
        // The session directory is named by the current time in milliseconds.
        sessionDirectory = new FileManager(new File(SdkPaths.dataRootDir + "/faceid/" + System.currentTimeMillis()));
        String modelPath = SdkPaths.faceModelDirWithSep + "PassiveFaceTrainingModel_" +
                FormData.getExtraFieldFour() + File.separator + SdkPaths.faceModelFileName;
        // Falls back to the default model, with getExtraFieldOne as key, when field four or field
        // two is blank or no file exists at the path built from field four. Otherwise that model
        // is used with field two as the key, and the SDK is marked as having a downloaded model.
        if (SdkUtils.isBlank(FormData.getExtraFieldFour()) || SdkUtils.isBlank(FormData.getExtraFieldTwo()) || !FileUtils.fileExists(modelPath)) {
            String key = FormData.getExtraFieldOne();
            modelPath = SdkPaths.faceModelDirWithSep + SdkPaths.defaultPath + File.separator + SdkPaths.faceModelFileName;
            modelLoader = new EncryptedModelLoader(modelPath, key);
        } else {
            String key = FormData.getExtraFieldTwo();
            modelLoader = new EncryptedModelLoader(modelPath, key);
            ImageProcessingSDK.setIsModelDownloaded(true);
        }


        // Assigned before the threads start, since their callbacks call into the listener.
        this.resultListener = resultListener;

        if (mode == CaptureMode.DataCollection) {
            state = new CountingState();
        } else {
            state = new IdleState();
        }

        // Each thread gets its own classifier from a separate getDecryptedModel call, so the two
        // never share one classifier object.
        primaryModel = new TfLiteClassifier(activity, modelLoader.getDecryptedModel());
        primaryThread = new ScoreDispatcher(primaryModel, this, false);
        primaryThread.start();

        secondaryModel = new TfLiteClassifier(activity, modelLoader.getDecryptedModel());
        secondaryThread = new ScoreDispatcher(secondaryModel, this, true);
        secondaryThread.start();
    }

    /**
     * Clears each running flag and joins that thread before closing the classifiers, so neither
     * thread is still scoring with a closed model. If a join is interrupted, the exception
     * propagates and the models and directory are left as they are.
     */
    public void stop() throws InterruptedException {
        primaryThread.setRunning(false);
        primaryThread.join();
        secondaryThread.setRunning(false);
        secondaryThread.join();
        primaryModel.close();
        secondaryModel.close();

        sessionDirectory.clear();
    }

    /**
     * Returns a running average face square from latest subset of history faces.
     */
    public RectF getRecentAverageRect() {
        // Averages the normalized boxes of at most the five newest history events, holding the
        // history lock. getNormalizedBox mirrors x, so the averaged right is passed as left and
        // vice versa, giving a positive width: boxes at 380/480 and 80/480 give a width of about
        // 0.63.
        RectF mfr;

        synchronized (history) {
            float right = 0, left = 0, bottom = 0, top = 0;
            int count = 0;
            int numberOfHistoryTaken = 5;

            int historyLen = history.size();
            // Computes max(historyLen − 5, 0): with 3 events it starts at 0, with 12 at 7.
            int startIdx = (historyLen - numberOfHistoryTaken) > 0 ? historyLen - numberOfHistoryTaken : 0;

            for (int i = startIdx; i < historyLen; i++) {
                RectF normalizedRect = history.get(i).getNormalizedBox();

                left += normalizedRect.left;
                right += normalizedRect.right;
                top += normalizedRect.top;
                bottom += normalizedRect.bottom;
                count += 1;
            }
            // With empty history, count is 0 and every coordinate is 0/0 = NaN.
            mfr = new RectF(right / count, top / count, left / count, bottom / count);
        }

        return mfr;
    }

    public int getHistorySize() {
        synchronized (history) {
            return history.size();
        }
    }

    /**
     * Evaluates ((x−h)/a)² + ((y−k)/b)² for an ellipse centred at (h, k): below 1 is inside, 1 is
     * on the edge, above 1 is outside. Squaring makes the sign of a and b irrelevant.
     */
    static float ellipseDistance(float h, float k, float x, float y, float a, float b) {
        return (float) (Math.pow(x - h, 2) / Math.pow(a, 2) +
                Math.pow(y - k, 2) / Math.pow(b, 2));
    }

    /**
     * Processes a frame from the video feed through face detection and classification.
     * Video frame is forwarded along with face data only if the face was detected and
     * inside the oval outline, the eyes were open, pose valid and light was adequate.
     */
    public void processFrame(InputImage mediaImage,
                             List<Face> faces,
                             FaceImageAnalyzer analyzer,
                             Bitmap bitmap) {
        // A null face list means the frame is ignored entirely.
        if (faces != null) {

            // Frames arriving before a state exists or after the sequence has finished are
            // dropped.
            if (state == null || state.phase == Phase.Finished) {
                return;
            }

            // face crops are taken from the uncropped frame
            Bitmap originalBitmap = bitmap;
            // Size comes from the uncropped bitmap, so the ellipse test and normalized boxes use
            // full-frame coordinates.
            frameWidth = bitmap.getWidth();
            frameHeight = bitmap.getHeight();
            if (cropToOval) {
                // Example: with frameWidth 480 and ovalWidthScale 0.05, 24 pixels are cut from
                // each side, leaving 432. The height is cut by ovalHeightScale the same way.
                if (ovalWidthScale < 0.15) {
                    float leftCut = (frameWidth * ovalWidthScale);
                    float topCut = (frameHeight * ovalHeightScale);
                    int width = (int) (frameWidth - 2.0 * leftCut);
                    int height = (int) (frameHeight - 2.0 * topCut);
                    bitmap = Bitmap.createBitmap(bitmap, (int) leftCut, (int) topCut,
                            width, height);
                }
            }

            // The state sees only the largest face. Its oval check refreshes the flags that the
            // branches below read.
            Face face = selectLargestFace(faces);
            state = state.advance(face);

            // create history of frames if they are good and conditions met
            faceStable = analyzer.checkFacePose(faces);
            // Pose, threshold and light results come from the analyzer that produced this frame.
            if (!analyzer.isOverThreshold) {
                faceValid = false;
            } else faceValid = true;
            boolean isDark = analyzer.isDark;

            // On the data-collection path, a frame is recorded whenever both eyes exceed
            // eyeOpenThreshold and the pose, threshold and light checks pass, inside the oval or
            // not. The oval result goes into the event's used flag.
            if (recordEvents) {
                if (PassiveFaceDetectionActivity.useDefaultHistory) {
                    if (face != null && face.getLeftEyeOpenProbability() != null && face.getRightEyeOpenProbability() != null) {
                        if (face.getLeftEyeOpenProbability() > eyeOpenThreshold && face.getRightEyeOpenProbability() > eyeOpenThreshold) {

                            if (faceValid && faceStable && !isDark) {

                                boolean isUsed = allPointsInOval && mostlyInOval;

                                int imageIndex;
                                long timestamp;
                                // Append, index and timestamp are read under one lock, so
                                // imageIndex names this event even while other threads access the
                                // vector.
                                synchronized (recordings) {
                                    recordings.add(new FaceEvent(faces, state));
                                    imageIndex = recordings.size() - 1;
                                    timestamp = recordings.lastElement().timestamp;
                                }

                                // Cut from the uncropped frame, because the bounding box is in its
                                // coordinates.
                                File faceFile = new File(sessionDirectory.dataDir + "/" + timestamp + "-facecrop.jpg");
                                try (FileOutputStream out = new FileOutputStream(faceFile)) {
                                    Rect rect = face.getBoundingBox();
                                    Log.d("FaceProcessor", rect.left + ", " + rect.top + " : " + rect.width() + "x" + rect.height() + " | " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
                                    // Negative left and top are clamped to 0, and the size is
                                    // shortened to end at the frame edge. A 200-wide box at left
                                    // 400 in a 480-wide frame keeps 80 columns.
                                    rect.left = Math.max(rect.left, 0);
                                    rect.top = Math.max(rect.top, 0);
                                    Bitmap faceBitmap = Bitmap.createBitmap(originalBitmap, rect.left, rect.top,
                                            rect.left + rect.width() > originalBitmap.getWidth() ? originalBitmap.getWidth() - Math.max(rect.left, 0) : rect.width(),
                                            rect.top + rect.height() > originalBitmap.getHeight() ? originalBitmap.getHeight() - Math.max(rect.top, 0) : rect.height());
                                    faceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                } catch (IOException e) {
                                    // ignored
                                }

                                // save the queued video frame
                                File file = new File(sessionDirectory.dataDir + "/" + timestamp + ".jpg");
                                try (FileOutputStream out = new FileOutputStream(file)) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    secondaryThread.enqueue(file.getPath(), imageIndex);
                                    // Set only after the frame is written and queued. If writing
                                    // fails, the event stays in recordings unscored, with used
                                    // false.
                                    recordings.elementAt(imageIndex).used = isUsed;
                                } catch (IOException e) {
                                    // ignored
                                }
                            }
                        }
                    }
                }
            }

            // On the scoring path, only frames inside the oval by both tests reach history and the
            // primary dispatcher.
            if (allPointsInOval && mostlyInOval) {
                Log.d("FaceProcessor", "FaceProcessor.processFaceFrame face INSIDE oval");
                if (face != null) {
                    // eye check
                    if (face.getLeftEyeOpenProbability() != null && face.getRightEyeOpenProbability() != null) {
                        if (face.getLeftEyeOpenProbability() > eyeOpenThreshold && face.getRightEyeOpenProbability() > eyeOpenThreshold) {
                            eyesOpen = true;

                            if (faceValid && faceStable && !isDark) {


                                Log.d("FaceProcessor", "FaceProcessor.processFaceFrame face ADDED in history");
                                int imageIndex;
                                long timestamp;
                                synchronized (history) {
                                    history.add(new FaceEvent(faces, state));
                                    imageIndex = history.size() - 1;
                                    timestamp = history.lastElement().timestamp;
                                }
                                // Files go to baseDir, where onScore later rebuilds the chosen
                                // image's path from the event timestamp.
                                File faceFile = new File(sessionDirectory.baseDir + "/" + timestamp + "-facecrop.jpg");

                                try (FileOutputStream out = new FileOutputStream(faceFile)) {
                                    Rect rect = face.getBoundingBox();
                                    Log.d("FaceProcessor", rect.left + ", " + rect.top + " : " + rect.width() + "x" + rect.height() + " | " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
                                    rect.left = Math.max(rect.left, 0);
                                    rect.top = Math.max(rect.top, 0);
                                    Bitmap faceBitmap = Bitmap.createBitmap(originalBitmap, rect.left, rect.top,
                                            rect.left + rect.width() > originalBitmap.getWidth() ? originalBitmap.getWidth() - Math.max(rect.left, 0) : rect.width(),
                                            rect.top + rect.height() > originalBitmap.getHeight() ? originalBitmap.getHeight() - Math.max(rect.top, 0) : rect.height());
                                    faceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                } catch (IOException e) {
                                    // ignored
                                }

                                // save the queued video frame
                                File file = new File(sessionDirectory.baseDir + "/" + timestamp + ".jpg");
                                try (FileOutputStream out = new FileOutputStream(file)) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    // The history index travels with the path so onScore can store
                                    // the score on this event. If the write fails, the event stays
                                    // at liveness −1 and is never averaged.
                                    primaryThread.enqueue(file.getPath(), imageIndex);
                                } catch (IOException e) {
                                    // ignored
                                }
                            }
                        } else {
                            eyesOpen = false;
                        }
                    }
                }
            } else {
                Log.d("FaceProcessor", "FaceProcessor.processFaceFrame face NOT-INSIDE oval");
            }
            // CountingState is Init, so the inset is left alone until an OvalCheckState takes
            // over.
            if (state.phase == Phase.Init) {
                return;
            }
            // scale ellipse
            if (state.phase != Phase.Finished) {
                // Only OvalCheckState and its subclasses set Running, so the cast holds. The new
                // inset applies from the next frame's check; a state that has just become Finished
                // keeps the last inset.
                OvalCheckState ovalState = (OvalCheckState) state;
                ovalWidthScale = ovalState.targetScale;
            }
        }
    }

    /**
     * Outputs the history array as a JSON file.
     */
    void dumpHistory() {
        // Writes one JSON file per call. With useDefaultHistory it writes recordings to dataDir;
        // otherwise it writes history to baseDir. Each branch holds that vector's lock and builds
        // the same fields.
        if (PassiveFaceDetectionActivity.useDefaultHistory) {

            synchronized (recordings) {
                Log.d("FaceProcessor", "Dumping History of len=" + recordings.size());
                try {

                    JSONArray jArray = new JSONArray();
                    for (int i = 0; i < recordings.size(); i++) {
                        jArray.put(recordings.get(i).toJson());
                    }

                    String outcomeName = "";
                    if (outcome == Outcome.Real) {
                        outcomeName = "real";
                    } else if (outcome == Outcome.Spoof) {
                        outcomeName = "spoof";
                    } else if (outcome == Outcome.Timeout) {
                        outcomeName = "timeout";
                    }

                    JSONObject jObject = new JSONObject();
                    jObject.put("events", jArray);
                    jObject.put("realOrSpoofLabel", outcomeName);
                    jObject.put("livenessModel", TfLiteClassifier.getDebugInfo());
                    jObject.put("sdkVersion", SdkXmlUtils.getSdkVersionName(activity));
                    jObject.put("liveThreshold", "" + PassiveFaceDetectionActivity.realThreshold);
                    jObject.put("spoofThreshold", "" + PassiveFaceDetectionActivity.spoofThreshold);
                    // Timeouts omit the average. Thresholds, average and coordinates are written
                    // as strings.
                    if (!"timeout".equalsIgnoreCase(outcomeName)) {
                        jObject.put("livelinessAverage", "" + livenessAverage);
                    }
                    // Location is written only when both coordinates are non-blank.
                    if (!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude())) {
                        jObject.put("latitude", "" + GeoLocation.getLatitude());
                        jObject.put("longitude", "" + GeoLocation.getLongitude());
                    }


                    try (FileWriter writer = new FileWriter(sessionDirectory.dataDir + "/history.json")) {
                        writer.write(jObject.toString()); // Write the JSON object to the file
                        writer.flush(); // Flush the writer to ensure all data is written
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {

            synchronized (history) {
                Log.d("FaceProcessor", "Dumping History of len=" + history.size());
                try {

                    JSONArray jArray = new JSONArray();
                    for (int i = 0; i < history.size(); i++) {
                        jArray.put(history.get(i).toJson());
                    }

                    String outcomeName = "";
                    if (outcome == Outcome.Real) {
                        outcomeName = "real";
                    } else if (outcome == Outcome.Spoof) {
                        outcomeName = "spoof";
                    } else if (outcome == Outcome.Timeout) {
                        outcomeName = "timeout";
                    }

                    JSONObject jObject = new JSONObject();
                    jObject.put("events", jArray);
                    jObject.put("realOrSpoofLabel", outcomeName);
                    jObject.put("livenessModel", TfLiteClassifier.getDebugInfo());
                    jObject.put("sdkVersion", SdkXmlUtils.getSdkVersionName(activity));
                    jObject.put("liveThreshold", "" + PassiveFaceDetectionActivity.realThreshold);
                    jObject.put("spoofThreshold", "" + PassiveFaceDetectionActivity.spoofThreshold);
                    if (!"timeout".equalsIgnoreCase(outcomeName)) {
                        jObject.put("livelinessAverage", "" + livenessAverage);
                    }
                    if (!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude())) {
                        jObject.put("latitude", "" + GeoLocation.getLatitude());
                        jObject.put("longitude", "" + GeoLocation.getLongitude());
                    }


                    try (FileWriter writer = new FileWriter(sessionDirectory.baseDir + "/history.json")) {
                        writer.write(jObject.toString()); // Write the JSON object to the file
                        writer.flush(); // Flush the writer to ensure all data is written
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public void setLivenessAverage(float livenessAverage) {
        this.livenessAverage = livenessAverage;
    }

    /**
     * Stores a score on the history event at index, then averages the positive liveness values
     * among the newest faceCountLimit events, or fewer if history is shorter, marking each counted
     * event used. Any exception is logged and swallowed, and the listener is then not called.
     */
    @Override
    public void onScore(int index, float score) {
        Log.d("FACE_TIMING", "FACE_TIMING ::: " + "onResultReady" + " " + "score: " + score);

        try {
            int count = 0;
            int range = PassiveFaceDetectionActivity.faceCountLimit;
            float avg = 0;

            Vector<FaceEvent> taskList = new Vector<>();

            synchronized (history) {
                history.elementAt(index).liveness = score;
                Log.d("FaceProcessor", "index: " + index + " liveness:" + score);

                // range = min(faceCountLimit, history size): with a limit of 5 and 3 events, all 3
                // are scanned.
                range = history.size() >= range ? range : history.size();

                // Walks newest to oldest, so taskList starts with the newest event of the window
                // and ends with the oldest.
                for (int i = history.size() - 1; i >= history.size() - range; i--) {
                    taskList.add(history.elementAt(i));
                    if (history.elementAt(i).liveness > 0) {
                        avg += history.elementAt(i).liveness;
                        count += 1;
                        history.elementAt(i).used = true;
                    }
                }

                // Example: scores 0.9, −1 and 0.7 give count 2 and avg 0.8. With no positive
                // score, avg is 0.
                avg = count > 0 ? avg / count : 0;

                if (range == PassiveFaceDetectionActivity.faceCountLimit) {
                    Log.d("FaceProcessor", "onResultReady #### avg count: " + count + " range: " + range);
                }
            }

            Log.d("FaceProcessor", "onResultReady" + " " + "liveliness: " + score + " avg liveliness: " + avg + " count: " + count);

            //process final result
            boolean isResultReady = false;
            String imagePath = "";
            Rect boundingBox = null;
            // A final result needs at least faceCountLimit + retryLimit events and a positive
            // score on every event in the window. For example, limits of 5 and 3 need 8 events,
            // with the newest 5 all scored.
            if (history.size() >= PassiveFaceDetectionActivity.faceCountLimit + PassiveFaceDetectionActivity.retryLimit && count == PassiveFaceDetectionActivity.faceCountLimit) {
                isResultReady = true;
                Log.d("FaceProcessor", "onResultReady " + "image: " + "count: " + count + " avg: " + avg + " hist size: " + history.size());
                double max = 0;
                for (int i = 0; i < taskList.size(); i++) {
                    // The newest and oldest events of the window are never image candidates.
                    if (i == 0 || i == taskList.size() - 1) continue;

                    FaceEvent hist = taskList.elementAt(i);
                    if (hist != null && hist.faces != null && hist.faces.size() > 0) {
                        Face face = selectLargestFace(hist.faces);
                        if (face != null) {
                            // The frame whose two eye probabilities have the highest sum, and
                            // whose own liveness reaches realThreshold, supplies the path and box.
                            // If none qualifies, the path stays empty and the box null even though
                            // isResultReady is true.
                            if (face.getLeftEyeOpenProbability() > eyeOpenThreshold && face.getRightEyeOpenProbability() > eyeOpenThreshold) {
                                double mean = face.getLeftEyeOpenProbability() + face.getRightEyeOpenProbability();
                                if (mean > max) {
                                    if (hist.liveness >= PassiveFaceDetectionActivity.realThreshold) {
                                        max = mean;
                                        imagePath = new File(sessionDirectory.baseDir + "/" + hist.timestamp + ".jpg").getPath();
                                        boundingBox = face.getBoundingBox();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Log.d("FaceProcessor", "onResultReady ### history count: " + history.size());
            // Called for every score, with isResultReady false until the window condition holds.
            this.resultListener.onAnalysisResult(score, avg, imagePath, boundingBox, isResultReady);
        } catch (Exception ex) {
            Log.d("FaceProcessor", "onResultReady ### exception: " + ex);
        }
    }

    @Override
    public void onIdle() {
        // Ignored until the state is Finished. It then clears both running flags without joining,
        // writes the dump and reports completion.
        if (state.phase == Phase.Finished) {
            primaryThread.setRunning(false);
            secondaryThread.setRunning(false);
            dumpHistory();
            resultListener.onFinished();
        }
    }

    @Override
    public void onScoreAlt(int imageIndex, float score) {
        Log.d("FACE_TIMING", "FACE_TIMING ::: " + "onResultReadyForFaceData" + " " + "score: " + score);
        // Stores the score on the recordings event at imageIndex, with no averaging and no
        // listener call.
        recordings.elementAt(imageIndex).liveness = score;
    }

    /**
     * Compares bounding-box areas with a strict greater-than, so among equal areas the earliest
     * face wins. Null or empty input gives null.
     */
    protected Face selectLargestFace(List<Face> faces) {
        if (faces != null && faces.size() > 0) {
            Face largestFace = faces.get(0);

            for (Face face : faces) {
                if (face.getBoundingBox().width() * face.getBoundingBox().height() > largestFace.getBoundingBox().width() * largestFace.getBoundingBox().height()) {
                    largestFace = face;
                }
            }

            return largestFace;
        } else {
            return null;
        }

    }

    /**
     * onAnalysisResult receives each raw score with the window average and, once isResultReady,
     * the chosen path (possibly empty) and its box. onFinished follows the session dump.
     */
    interface ResultListener {
        void onAnalysisResult(float score, float avg, String imagePath, Rect boundingBox, boolean isResultReady);

        void onFinished();
    }

    /**
     * Vector.clear holds the same monitor as the synchronized(history) blocks, so it cannot
     * interleave with them.
     */
    public void clearHistory() {
        history.clear();
    }

}
