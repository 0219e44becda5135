/*
 * Runs the TensorFlow Lite document-detection model on bitmaps. create reads the label lines from
 * assets, loads the model bytes, and allocates an input buffer plus output arrays for eight
 * results. recognize packs the pixels of an inputSize-square bitmap into that buffer, runs the
 * interpreter and returns every slot with its score and its box in inputSize pixels; the caller
 * applies its own confidence floor. imgData and intValues are reused on every call, so one
 * instance must not be used from two threads at once.
 */
package com.fenmevia.imageprocessing.detection;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.tensorflow.lite.Interpreter;

public class DetectorFactory implements TextDetector {
    private static final int NUM_DETECTIONS = 8;

    private ByteBuffer imgData;
    private Interpreter tfLite;
    private boolean isQuantized;
    private Vector<String> labels = new Vector<>();
    private int inputSize;
    private int[] intValues;
    private float[][][] outputLocations;
    private float[][] outputClasses;
    private float[][] outputScores;
    private float[] numDetections;

    private DetectorFactory() {

    }

    // Reads the whole asset, so the model may be stored compressed in the package.
    private static ByteBuffer loadModelFile(AssetManager assets, String modelFile) throws IOException {
        InputStream in = assets.open(modelFile);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] bytes = out.toByteArray();
        ByteBuffer model = ByteBuffer.allocateDirect(bytes.length);
        model.order(ByteOrder.nativeOrder());
        model.put(bytes);
        model.rewind();
        return model;
    }

    public static TextDetector create(final AssetManager assetManager, final String modelFilename,
        final String labelFilename, final int inputSize, final boolean isQuantized) throws IOException {
        final DetectorFactory detector = new DetectorFactory();

        String labelFile = labelFilename.split("file:///android_asset/")[1];
        BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(labelFile)));
        String line;
        while ((line = br.readLine()) != null) {
            detector.labels.add(line);
        }
        br.close();

        detector.inputSize = inputSize;
        detector.tfLite = new Interpreter(loadModelFile(assetManager, modelFilename));

        detector.isQuantized = isQuantized;
        int numBytesPerChannel = isQuantized ? 1 : 4;
        detector.imgData = ByteBuffer.allocateDirect(detector.inputSize * detector.inputSize * 3 * numBytesPerChannel);
        detector.imgData.order(ByteOrder.nativeOrder());
        detector.intValues = new int[detector.inputSize * detector.inputSize];
        detector.tfLite.setNumThreads(4);
        return detector;
    }

    @Override
    public List<Detection> recognize(final Bitmap bitmap) {
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        imgData.rewind();
        for (int i = 0; i < inputSize; ++i) {
            for (int j = 0; j < inputSize; ++j) {
                int pixelValue = intValues[i * inputSize + j];
                if (isQuantized) {
                    imgData.put((byte) ((pixelValue >> 16) & 0xFF));
                    imgData.put((byte) ((pixelValue >> 8) & 0xFF));
                    imgData.put((byte) (pixelValue & 0xFF));
                } else {
                    imgData.putFloat((((pixelValue >> 16) & 0xFF) - 128) / (float) 128);
                    imgData.putFloat((((pixelValue >> 8) & 0xFF) - 128) / (float) 128);
                    imgData.putFloat(((pixelValue & 0xFF) - 128) / (float) 128);
                }
            }
        }

        outputLocations = new float[1][NUM_DETECTIONS][4];
        outputClasses = new float[1][NUM_DETECTIONS];
        outputScores = new float[1][NUM_DETECTIONS];
        numDetections = new float[1];

        Object[] inputArray = {imgData};
        Map<Integer, Object> outputMap = new HashMap<>();
        // The keys follow the model's output order: boxes, class ids, scores, count.
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetections);
        tfLite.runForMultipleInputsOutputs(inputArray, outputMap);

        // Every slot is returned, as numDetections is not read; empty slots score 0.
        final ArrayList<Detection> recognitions = new ArrayList<>(NUM_DETECTIONS);
        for (int i = 0; i < NUM_DETECTIONS; ++i) {
            // Boxes come as [top, left, bottom, right] fractions of the input.
            final RectF location = new RectF(
                    outputLocations[0][i][1] * inputSize,
                    outputLocations[0][i][0] * inputSize,
                    outputLocations[0][i][3] * inputSize,
                    outputLocations[0][i][2] * inputSize);
            int classId = (int) outputClasses[0][i];
            String label = classId >= 0 && classId < labels.size() ? labels.get(classId) : String.valueOf(classId);
            recognitions.add(new Detection(i + "", label, outputScores[0][i], location));
        }
        return recognitions;
    }
}
