/*
 * Scores a saved image with a TensorFlow Lite model supplied as decrypted bytes. The constructor
 * builds the interpreter, reads labels from an asset to size the output, and allocates two float
 * input buffers. classify decodes the image file, scales it to 224 by 224, normalizes it into a
 * buffer and runs the model. When the model has more than one input, it also feeds a matching face
 * crop. The first output value is returned as the score.
 */
package com.fenmevia.passivefacedetection;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

public class TfLiteClassifier {

    protected ByteBuffer inputBuffer = null;
    protected ByteBuffer faceInputBuffer = null;
    private float[][] output = null;
    private List<String> labels;
    protected Interpreter interpreter;
    private final Interpreter.Options options = new Interpreter.Options();
    /**
     * Sized from getInputWidth and getInputHeight during field setup, 224 × 224 = 50,176 ints, and
     * reused by every fillBuffer call.
     */
    private final int[] pixelValues = new int[getInputWidth() * getInputHeight()];
    static String TAG = "TfLiteProcessor";
    public static String debugInfo = "";
    /**
     * Static, so it is shared by all instances. When set, channels go into the buffer as blue,
     * green, red instead of red, green, blue.
     */
    public static boolean useBgrOrder = false;


    public TfLiteClassifier(Activity activity, byte[] modelToUse) throws IOException {

        options.setNumThreads(4);
        // With null bytes no interpreter is created. classify then skips inference and returns
        // whatever output[0][0] holds, which is 0 before any run.
        if (modelToUse != null){
            Log.d(TAG, "Loading downloaded model");
            final ByteBuffer directBuffer = ByteBuffer.allocateDirect(modelToUse.length);
            directBuffer.order(ByteOrder.nativeOrder());
            directBuffer.put(modelToUse);
            interpreter = new Interpreter(directBuffer, options);
        }
        labels = loadLabels(activity);
        // There is one output column per label line, and classify reads only column 0.
        output = new float[1][labels.size()];
        // Holds one image of 224 × 224 pixels with 3 channels at 4 bytes per float, 602,112 bytes
        // in all.
        inputBuffer = ByteBuffer.allocateDirect(1 * getInputWidth() * getInputHeight() * 3 * 4);
        inputBuffer.order(ByteOrder.nativeOrder());
        faceInputBuffer = ByteBuffer.allocateDirect(1 * getInputWidth() * getInputHeight() * 3 * 4);
        faceInputBuffer.order(ByteOrder.nativeOrder());
    }
    /**
     * Returns output[0][0] after the run, or -1 when decoding, scaling or inference throws. An
     * image or face crop that cannot be decoded comes back as a null bitmap, and scaling it
     * throws.
     */
    public float classify(String imagePath) {

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

            Bitmap bmp = Bitmap.createScaledBitmap(bitmap, getInputWidth(), getInputHeight(), true);
            bitmap.recycle();
            fillBuffer(bmp, inputBuffer);
            bmp.recycle();
            if (interpreter != null) {
                if (interpreter.getInputTensorCount() == 1){
                    interpreter.run(inputBuffer, output);
                } else {
                    // two-input models also take the face crop saved next to the image
                    Bitmap faceBmp = BitmapFactory.decodeFile(imagePath.replace(".jpg","-facecrop.jpg"), options);
                    Bitmap scaledFaceBmp = Bitmap.createScaledBitmap(faceBmp, getInputWidth(), getInputHeight(), true);
                    faceBmp.recycle();
                    fillBuffer(scaledFaceBmp, faceInputBuffer);
                    scaledFaceBmp.recycle();
                    Object[] inputs = new Object[2];
                    inputs[0] = inputBuffer;
                    inputs[1] = faceInputBuffer;
                    // Output index 0 maps to the same output array, so the score is read the same
                    // way for both model shapes.
                    Map<Integer, Object> outputMap = new HashMap<>();
                    outputMap.put(0, output);
                    interpreter.runForMultipleInputsOutputs(inputs, outputMap);
                }

            }


        } catch (Exception ex) {
            Log.e(TAG, "Classification failed for " + imagePath, ex);
            return -1;
        }
        return output[0][0];

    }



    /**
     * Expects a bitmap already scaled to the input size, since pixelValues holds exactly 224 × 224
     * values. Rewinding makes each call overwrite the buffer from the start.
     */
    protected void fillBuffer(Bitmap bmp, ByteBuffer buffer){
        if (buffer == null){
            return;
        }
        buffer.rewind();
        bmp.getPixels(pixelValues, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int pixel = 0;
        long startTime = SystemClock.uptimeMillis();
        // Pixels are read in the row-major order getPixels produced. The two loops only count
        // width × height steps through the flat index.
        for (int i = 0; i < getInputWidth(); ++i) {
            for (int j = 0; j < getInputHeight(); ++j) {

                final int val = pixelValues[pixel++];
                putPixel(val, buffer);
            }
        }
        long endTime = SystemClock.uptimeMillis();
        Log.v(TAG,"Timecost to put values into ByteBuffer: " + (endTime - startTime));

    }
    /**
     * Scales each 0 to 255 channel to the range -1 to 1. A value of 0 gives -1, 255 gives 1, and
     * 200 gives (200 - 127.5) / 127.5 ≈ 0.569.
     */
    protected void putPixel(int val, ByteBuffer buffer){
        if (useBgrOrder){
            buffer.putFloat(((float) (val & 0xFF) - 127.5f) / 127.5f);
            buffer.putFloat(((float) ((val >> 8) & 0xFF) - 127.5f) / 127.5f);
            buffer.putFloat(((float) ((val >> 16) & 0xFF) - 127.5f) / 127.5f);
        } else {
            buffer.putFloat(((float) ((val >> 16) & 0xFF) - 127.5f) / 127.5f);
            buffer.putFloat(((float) ((val >> 8) & 0xFF) - 127.5f) / 127.5f);
            buffer.putFloat(((float) (val & 0xFF) - 127.5f) / 127.5f);
        }
    }
    /**
     * Once interpreter is null, a later classify skips inference and returns the last output
     * instead of failing.
     */
    public void close() {
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;

        }
    }

    public int getInputWidth(){
        return 224;
    }

    public int getInputHeight(){
        return 224;
    }

    /**
     * Reads the asset line by line, one label per line. An empty file leaves zero labels and a
     * zero-width output array.
     */
    private List<String> loadLabels(Activity activity) throws IOException {
        List<String> labels = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(activity.getAssets().open("realspoof.txt")));
        for (String line; (line = r.readLine()) != null; ) {
            labels.add(line);
        }
        r.close();
        return labels;
    }

    public static String getDebugInfo(){
        return debugInfo;
    }
}
