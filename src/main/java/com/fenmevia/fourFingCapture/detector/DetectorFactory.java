/*
 * Runs a TensorFlow Lite box-detection model on images. create reads label lines from assets,
 * memory-maps the model, and allocates an input buffer plus output arrays for eight results.
 * detect turns a Mat into an ARGB bitmap, and recognizeImage packs its pixels into that buffer,
 * runs the interpreter and keeps the slots that score above the floor. imgData and intValues are
 * reused on every call, so one instance must not be used from two threads at once; each capture
 * thread builds its own.
 */
package com.fenmevia.fourFingCapture.detector;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.tensorflow.lite.Interpreter;

/**
 * A TensorFlow Lite based finger detector
 */
public class DetectorFactory implements FingerDetector {
    /**
     * Holds inputSize squared pixels of three channels: 300x300 is 270000 bytes when quantized and
     * 1080000 bytes as floats.
     */
    private ByteBuffer imgData;
    private Interpreter tfLite;     //what TF uses to interpret and generate results
    private boolean isQuantized;    //whether model is quantized
    private Vector<String> labels = new Vector<>(); //labels of images
    /**
     * Images are square, and recognizeImage walks inputSize by inputSize pixels, so bitmaps must
     * have exactly that size; this is why callers resize to 300x300.
     */
    private int inputSize;                      //the YX size of the images
    private int[] intValues;                    //image pixels
    private float[][][] outputLocations;        //bounding box locations
    private float[][] outputClasses;            //class ids
    private float[][] outputScores;             //percentage confidence of probability the object is at the location
    private float[] numDetections;              //how many objects were detected

    private DetectorFactory() {

    }

    //Loads the ML model into memory
    public static MappedByteBuffer loadModelFile(AssetManager assets, String MODEL_FILE) throws IOException {
        // openFd needs the asset stored uncompressed in the package, and the read-only mapping
        // covers only that asset's byte range.
        try (AssetFileDescriptor fileDescriptor = assets.openFd(MODEL_FILE);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    public static FingerDetector create(final AssetManager assetManager, final String modelFilename,
        final String labelFilename, final int inputSize, final boolean isQuantized) throws IOException {
        final DetectorFactory detector = new DetectorFactory();

        //load labels from file
        String labelFM = labelFilename.split("file:///android_asset/")[1];
        InputStream labelsInput = null;
        labelsInput = assetManager.open(labelFM);
        BufferedReader br = null;
        br = new BufferedReader(new InputStreamReader(labelsInput));
        String line;
        while ((line = br.readLine()) != null) {
            // Each line becomes one label, blank lines included.
            detector.labels.add(line);
        }
        br.close();

        //set dimensions of images
        detector.inputSize = inputSize;

        try {
            //load model file into memory
            detector.tfLite = new Interpreter(loadModelFile(assetManager, modelFilename));
        } catch (Exception e) {
            // The error is wrapped as unchecked, so the IOException handlers in the capture
            // threads do not catch a model that fails to load.
            throw new RuntimeException(e);
        }

        //allocate space for image data
        detector.isQuantized = isQuantized;
        int numBytesPerChannel;
        if (isQuantized) {
            numBytesPerChannel = 1; //Quantized
        } else {
            numBytesPerChannel = 4; // Floating point
        }
        detector.imgData = ByteBuffer.allocateDirect(1 * detector.inputSize * detector.inputSize * 3 * numBytesPerChannel);
        // Native byte order lets the interpreter read the packed floats directly.
        detector.imgData.order(ByteOrder.nativeOrder());
        detector.intValues = new int[detector.inputSize * detector.inputSize];
        detector.tfLite.setNumThreads(4);

        //allocate arrays for recognition results
        detector.outputLocations = new float[1][8][4];
        detector.outputClasses = new float[1][8];
        detector.outputScores = new float[1][8];
        detector.numDetections = new float[1];
        return detector;
    }

    @Override
    public List<Detection> detect(Mat frame, float minConf) {
        //convert to bitmap
        Bitmap bmp = Bitmap.createBitmap(frame.cols(), frame.rows(), Bitmap.Config.ARGB_8888);
        // matToBitmap needs a bitmap of the Mat's size, which is why the dimensions are taken from
        // frame.
        Utils.matToBitmap(frame, bmp);
        
        List<Detection> results = recognizeImage(bmp, minConf);
        bmp.recycle();
        return results;
    }
    
    //Recognize image, return bounding box results
    public List<Detection> recognizeImage(final Bitmap bitmap, float minConfidence) {
        Trace.beginSection("recognizeImage");

        Trace.beginSection("preprocessBitmap");
        //get image pixels from bitmap
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        imgData.rewind();
        for (int i = 0; i < inputSize; ++i) {
            for (int j = 0; j < inputSize; ++j) {
                int pixelValue = intValues[i * inputSize + j];
                if (isQuantized) {
                    // Quantized model
                    imgData.put((byte) ((pixelValue >> 16) & 0xFF));
                    imgData.put((byte) ((pixelValue >> 8) & 0xFF));
                    imgData.put((byte) (pixelValue & 0xFF));
                } else { // Float model
                    // Float input maps each channel to about -1..1: 0 becomes -1.0, 128 becomes 0,
                    // and 255 becomes about 0.992.
                    imgData.putFloat((((pixelValue >> 16) & 0xFF) - 128) / (float) 128);
                    imgData.putFloat((((pixelValue >> 8) & 0xFF) - 128) / (float) 128);
                    imgData.putFloat(((pixelValue & 0xFF) - 128) / (float) 128);
                }
            }
        }
        Trace.endSection(); // preprocessBitmap

        // Copy the input data into TensorFlow.
        Trace.beginSection("feed");
        outputLocations = new float[1][8][4];
        outputClasses = new float[1][8];
        outputScores = new float[1][8];
        numDetections = new float[1];

        Object[] inputArray = {imgData};
        Map<Integer, Object> outputMap = new HashMap<>();
        // The keys follow the model's output order: boxes, class ids, scores, count.
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetections);
        Trace.endSection();
        

        // Run the inference call.
        Trace.beginSection("run");
        tfLite.runForMultipleInputsOutputs(inputArray, outputMap);
        Trace.endSection();
        // numDetections is only logged, and the loop below always reads all eight slots.
        Log.d("Found", numDetections[0] + "");

        //filter outputs that are unlikely to be fingers
        final int NUM_DETECTIONS = 8;
        final ArrayList<Detection> recognitions = new ArrayList<>(NUM_DETECTIONS);
        for (int i = 0; i < NUM_DETECTIONS; ++i) {
            //build location
                final RectF detection = new RectF(
                        outputLocations[0][i][1] * inputSize,
                        outputLocations[0][i][0] * inputSize,
                        outputLocations[0][i][3] * inputSize,
                        outputLocations[0][i][2] * inputSize);
                
                int labelOffset = 0;    //unused
                
                // The score must be strictly above the floor; the label is the slot index, and the
                // class id is ignored.
                if (outputScores[0][i] > minConfidence) {
                    //save recognition 
                    recognitions.add(new Detection(
                            i + "",
                            "",
                            outputScores[0][i],
                            detection));
                }
        }
        // Closes the outer recognizeImage section, since the inner sections were already closed.
        Trace.endSection(); // "recognizeImage"
        
        return recognitions;
    }
}
