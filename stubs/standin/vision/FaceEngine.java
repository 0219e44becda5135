/*
 * Own helper of the face-detection stand-ins in stubs/ (ML Kit com.google.mlkit.vision.face and
 * Mobile Vision com.google.android.gms.vision.face); it stands in for no library class. It hands an
 * upright gray image on to OpenCV's Haar cascades from Debian's opencv-data
 * (/usr/share/opencv4/haarcascades) and derives everything else from the boxes they give:
 * - faces: haarcascade_frontalface_alt2 on the histogram-equalised image (3 neighbours, 24 px and up);
 * - eyes: haarcascade_eye, ungrouped (scale step 1.05), in the band 20%..55% of the face height, one
 *   search in each half of the face; the largest cluster of hits (hits whose centre lies in one hit's
 *   box) is the eye, its box the mean of the cluster. With n hits the eye-open probability is
 *   n / (n + 3): an eye the cascade barely finds or misses (closed) gives 0.4 or less;
 * - smile: haarcascade_smile in the lowest 40% of the face, clustered the same way; the smiling
 *   probability is n / (n + 20), as the smile cascade also fires, less often, on a closed mouth;
 * - "left" and "right" are the subject's: the subject's left eye is the one on the image's right;
 * - landmarks: the eye centres (an eye not found sits at 30% / 70% of the width, 38% of the height);
 *   with d the distance between the eyes, u the unit vector from the image-left to the image-right
 *   eye and v = u turned a quarter clockwise (down the face): nose base = eye midpoint + 0.75 d v,
 *   cheeks = each eye + 0.6 d v; mouth = the smile box (corners at its sides, bottom at its lower edge)
 *   or else centre = eye midpoint + 1.15 d v, corners -+ 0.4 d u, bottom = centre + 0.2 d v;
 * - head angles (degrees), only when both eyes are found, else 0: Z (roll) = -atan2 of the eye line
 *   (positive when the head leans counter-clockwise in the image); Y (yaw) = asin(4 (midX - boxCentreX)
 *   / width), positive when the eyes lie right of the box centre; X (pitch) = asin(4 (0.38 height -
 *   (midY - top)) / height), positive when the eyes sit higher than 38% of the box;
 * - face contour: 36 points on the ellipse inscribed in the face box, clockwise from its top centre.
 * The cascade classifiers are not safe for concurrent use, so find is synchronized.
 */
package standin.vision;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.util.ArrayList;
import java.util.List;

public final class FaceEngine {

    public static final String CASCADE_DIR = "/usr/share/opencv4/haarcascades/";

    public static final class Finding {
        public final int left, top, right, bottom;
        public boolean leftEyeFound, rightEyeFound;
        public float leftEyeOpen, rightEyeOpen, smiling;
        public float eulerX, eulerY, eulerZ;
        /** x, y pairs */
        public float[] leftEye, rightEye, noseBase, leftCheek, rightCheek, leftMouth, rightMouth, bottomMouth;
        public final List<float[]> contour = new ArrayList<>();

        Finding(Rect r) {
            left = r.x;
            top = r.y;
            right = r.x + r.width;
            bottom = r.y + r.height;
        }
    }

    private final CascadeClassifier faces;
    private final CascadeClassifier eyes;
    private final CascadeClassifier smiles;

    public FaceEngine() {
        GrayImages.loadOpenCv();
        faces = new CascadeClassifier(CASCADE_DIR + "haarcascade_frontalface_alt2.xml");
        eyes = new CascadeClassifier(CASCADE_DIR + "haarcascade_eye.xml");
        smiles = new CascadeClassifier(CASCADE_DIR + "haarcascade_smile.xml");
    }

    /** True when all three cascades were read. */
    public boolean isReady() {
        return !faces.empty() && !eyes.empty() && !smiles.empty();
    }

    /**
     * Faces in an upright 8-bit gray image; scaleStep is the cascade's scale factor (1.2 fast, 1.1
     * thorough).
     */
    public synchronized List<Finding> find(Mat gray, double scaleStep) {
        if (!isReady()) {
            throw new IllegalStateException("Haar cascades missing in " + CASCADE_DIR + " (install opencv-data)");
        }
        Mat eq = new Mat();
        Imgproc.equalizeHist(gray, eq);
        MatOfRect found = new MatOfRect();
        faces.detectMultiScale(eq, found, scaleStep, 3, 0, new Size(24, 24), new Size());
        List<Finding> result = new ArrayList<>();
        for (Rect f : found.toArray()) {
            result.add(describe(eq, f));
        }
        found.release();
        eq.release();
        return result;
    }

    private Finding describe(Mat eq, Rect f) {
        Finding face = new Finding(f);
        int bandTop = f.y + Math.round(f.height * 0.20f);
        int bandHeight = Math.round(f.height * 0.35f);
        int half = f.width / 2;
        Size eyeMin = new Size(Math.max(8, f.width / 10), Math.max(8, f.width / 10));
        // image-left half holds the subject's right eye
        double[] imageLeft = cluster(eyes, eq, new Rect(f.x, bandTop, half, bandHeight), eyeMin);
        double[] imageRight = cluster(eyes, eq, new Rect(f.x + half, bandTop, f.width - half, bandHeight), eyeMin);
        int mouthTop = f.y + Math.round(f.height * 0.60f);
        double[] mouth = cluster(smiles, eq, new Rect(f.x, mouthTop, f.width, f.y + f.height - mouthTop),
                new Size(Math.max(12, f.width / 4), Math.max(6, f.width / 8)));

        face.rightEyeFound = imageLeft[4] > 0;
        face.leftEyeFound = imageRight[4] > 0;
        face.rightEyeOpen = (float) (imageLeft[4] / (imageLeft[4] + 3));
        face.leftEyeOpen = (float) (imageRight[4] / (imageRight[4] + 3));
        face.smiling = (float) (mouth[4] / (mouth[4] + 20));

        float[] eyeL = face.rightEyeFound ? centre(imageLeft) : new float[]{f.x + 0.3f * f.width, f.y + 0.38f * f.height};
        float[] eyeR = face.leftEyeFound ? centre(imageRight) : new float[]{f.x + 0.7f * f.width, f.y + 0.38f * f.height};
        face.rightEye = eyeL;
        face.leftEye = eyeR;
        float dx = eyeR[0] - eyeL[0], dy = eyeR[1] - eyeL[1];
        float d = (float) Math.hypot(dx, dy);
        float ux = d > 0 ? dx / d : 1, uy = d > 0 ? dy / d : 0;
        float vx = -uy, vy = ux;
        float mx = (eyeL[0] + eyeR[0]) / 2, my = (eyeL[1] + eyeR[1]) / 2;
        face.noseBase = new float[]{mx + 0.75f * d * vx, my + 0.75f * d * vy};
        face.rightCheek = new float[]{eyeL[0] + 0.6f * d * vx, eyeL[1] + 0.6f * d * vy};
        face.leftCheek = new float[]{eyeR[0] + 0.6f * d * vx, eyeR[1] + 0.6f * d * vy};
        if (mouth[4] > 0) {
            float cy = (float) (mouth[1] + mouth[3] / 2);
            face.rightMouth = new float[]{(float) mouth[0], cy};
            face.leftMouth = new float[]{(float) (mouth[0] + mouth[2]), cy};
            face.bottomMouth = new float[]{(float) (mouth[0] + mouth[2] / 2), (float) (mouth[1] + mouth[3])};
        } else {
            float cx = mx + 1.15f * d * vx, cy = my + 1.15f * d * vy;
            face.rightMouth = new float[]{cx - 0.4f * d * ux, cy - 0.4f * d * uy};
            face.leftMouth = new float[]{cx + 0.4f * d * ux, cy + 0.4f * d * uy};
            face.bottomMouth = new float[]{cx + 0.2f * d * vx, cy + 0.2f * d * vy};
        }

        if (face.leftEyeFound && face.rightEyeFound) {
            face.eulerZ = (float) -Math.toDegrees(Math.atan2(dy, dx));
            face.eulerY = (float) Math.toDegrees(Math.asin(clamp(4f * (mx - (f.x + f.width / 2f)) / f.width)));
            face.eulerX = (float) Math.toDegrees(Math.asin(clamp(4f * (0.38f * f.height - (my - f.y)) / f.height)));
        }

        float cx = f.x + f.width / 2f, cy = f.y + f.height / 2f;
        for (int k = 0; k < 36; k++) {
            double t = -Math.PI / 2 + 2 * Math.PI * k / 36;
            face.contour.add(new float[]{(float) (cx + f.width / 2.0 * Math.cos(t)), (float) (cy + f.height / 2.0 * Math.sin(t))});
        }
        return face;
    }

    /**
     * Ungrouped hits of a cascade inside area; returns x, y, width, height of the mean box of the
     * largest cluster (in image coordinates) and the cluster size n (0 when nothing was hit).
     */
    private static double[] cluster(CascadeClassifier cascade, Mat image, Rect area, Size minSize) {
        int x0 = Math.max(0, area.x), y0 = Math.max(0, area.y);
        int x1 = Math.min(image.cols(), area.x + area.width), y1 = Math.min(image.rows(), area.y + area.height);
        area = new Rect(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
        if (area.width < minSize.width || area.height < minSize.height) {
            return new double[5];
        }
        Mat roi = image.submat(area);
        MatOfRect hits = new MatOfRect();
        cascade.detectMultiScale(roi, hits, 1.05, 0, 0, minSize, new Size());
        Rect[] r = hits.toArray();
        hits.release();
        roi.release();
        double[] best = new double[5];
        for (Rect a : r) {
            double sx = 0, sy = 0, sw = 0, sh = 0;
            int n = 0;
            for (Rect b : r) {
                double bx = b.x + b.width / 2.0, by = b.y + b.height / 2.0;
                if (bx >= a.x && bx < a.x + a.width && by >= a.y && by < a.y + a.height) {
                    sx += b.x;
                    sy += b.y;
                    sw += b.width;
                    sh += b.height;
                    n++;
                }
            }
            if (n > best[4]) {
                best = new double[]{area.x + sx / n, area.y + sy / n, sw / n, sh / n, n};
            }
        }
        return best;
    }

    private static float[] centre(double[] box) {
        return new float[]{(float) (box[0] + box[2] / 2), (float) (box[1] + box[3] / 2)};
    }

    private static double clamp(double v) {
        return Math.max(-1, Math.min(1, v));
    }
}
