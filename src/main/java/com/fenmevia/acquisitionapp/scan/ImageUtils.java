/*
 * Static helpers for a capture flow that converts camera frames, bitmaps, OpenCV matrices, JPEG
 * files and Base64 strings into one another. They score frame quality: blur and glare are both
 * measured on the HSV value channel of a downscaled RGBA frame. Files live under
 * SdkPaths.idValidationDir keyed by session id, so saveBitmap must write "<session>.jpg" before
 * createRedactedImage can read it. The rest shrink images to a size budget, hash Base64 content,
 * and wrap Base64 payloads in fixed-field JSON for upload. Most methods catch failures, log them,
 * and return a fallback value instead of throwing.
 */
package com.fenmevia.acquisitionapp.scan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.YuvImage;
import android.util.Base64;
import android.util.Log;

import com.fenmevia.core.FileUtils;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.imageprocessing.logging.ImageProcessor;

import io.fotoapparat.preview.Frame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageUtils {

    public static int maxLevel = 250;
    private static final ImageProcessor imageProcessor = new ImageProcessor();

    public static String matToBase64(Mat mat){

        // Utils.matToBitmap accepts 8-bit 1-, 3- or 4-channel mats; the bitmap must match the
        // mat's size, hence cols() as width and rows() as height.
        final Bitmap bitmap = Bitmap.createBitmap(mat.cols(),mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95,baos);
        byte[] imageBytes = baos.toByteArray();

        // Encode bytes to Base64
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    public static String createRedactedImage(String sessionId) {
        Mat mat = null;
        // The output path is built first and returned on every path, including when reading,
        // blurring or writing throws.
        String outputFileName = SdkPaths.idValidationDir + "/"+sessionId+"_REDACTED.jpg";
        try {
            Mat src = org.opencv.imgcodecs.Imgcodecs.imread(SdkPaths.idValidationDir+"/"+sessionId+".jpg");
            mat = src.clone();
            releaseMat(src);

            if (mat != null) {
                // The band starts halfway down and spans one sixth of the height; for a 1200-row
                // image it covers rows 600 to 799 across the full width.
                Rect roi = new Rect(
                        0,
                        mat.height()/2,
                        mat.width(),
                        mat.height()/6
                );
                // submat shares pixel memory with mat, so blurring sub in place changes mat and
                // releasing sub does not free those pixels.
                Mat sub = mat.submat(roi);
                Imgproc.GaussianBlur(sub, sub, new Size(31, 31), 55);
                sub.release();
                sub = null;
            }
            org.opencv.imgcodecs.Imgcodecs.imwrite(outputFileName, mat);
            mat.release();
            mat = null;

        }catch (Throwable t){
            Log.e("SDK", "" +t);
            releaseMat(mat);
        }
        return (outputFileName);
    }

    public static String saveBitmap(Bitmap bitmap,String sessionId){
        // Writes to the same "<session>.jpg" path that createRedactedImage reads, at JPEG quality
        // 100.
        String fileName = SdkPaths.idValidationDir + "/"+sessionId+".jpg";
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(fileName);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return(fileName);
    }

    public static String reduceFileSize(String filePath, long maxFileSizeInKB){
        String fileName=filePath;
        try{
            File inputFile = new File(filePath);
            Log.d("SDK", "ImageUtils reduceResize FileSize:"+(inputFile.length()/1024));
            // Sizes are compared in whole kilobytes by integer division, so a 2047-byte file
            // counts as 1 KB.
            if(maxFileSizeInKB < (inputFile.length()/1024)){
                Mat image = org.opencv.imgcodecs.Imgcodecs.imread(filePath);
                // Scales are tried from largest to smallest, so the first file that fits keeps the
                // most resolution.
                List<Float> scaleList =  Arrays.asList(0.75f,0.5f,0.3f);
                for(Float scale: scaleList) {
                    Mat scaledImage = new Mat();
                    Imgproc.resize(image, scaledImage, new Size(), scale, scale, Imgproc.INTER_CUBIC);

                    // Each attempt gets its own name, e.g. "photo.jpg_0.75.jpeg", beside the input
                    // file.
                    String outputFileName = filePath + "_" + scale + ".jpeg";
                    org.opencv.imgcodecs.Imgcodecs.imwrite(outputFileName, scaledImage);

                    releaseMat(scaledImage);

                    fileName = outputFileName;
                    File outputFile = new File(outputFileName);
                    // A fitting file ends the loop and stays as the result; a file that is still
                    // too large is deleted and the result falls back to the input path. If none of
                    // the three fits, the original path is returned.
                    if((outputFile.length()/1024)<=maxFileSizeInKB){
                        break;
                    }else{
                        FileUtils.deleteFile(outputFile);
                        fileName = filePath;
                    }
                }
                releaseMat(image);
            }
        }catch (Throwable t){
            Log.d("SDK", "ImageUtils reduceResize exc:"+t);
        }
        return (fileName);
    }

    public static void releaseMat(Mat mat){
        // Tolerates null and swallows release errors, so cleanup code can call it on any mat.
        try {
            if(null != mat) {
                mat.release();
            }
        }catch(Exception e){
            Log.d("SDK","Releasing mat ::: "+e);
        }
    }

    public static void releaseMats(Vector<Mat> mats){
        for(Mat mat:mats){
            releaseMat(mat);
        }
    }

    public static Bitmap matToBitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(),mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat,bitmap);
        return bitmap;
    }

    /**
     * RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888 and keeps no alpha.
     */
    public static Bitmap matToRgb565Bitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(),mat.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(mat,bitmap);
        return bitmap;
    }

    /**
     *
     * @param bitmap
     * @return base64 String
     */
    public static String bitmapToBase64(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95,
                baos);
        byte[] imageBytes = baos.toByteArray();

        // Encode bytes to Base64
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }


    public static Bitmap base64ToBitmap(String base64){
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        return  BitmapFactory.decodeByteArray(decodedString, 0,
                decodedString.length);
    }

    public static Mat rotateMatQuarterTurns(Mat mat,int quarterTurn){

        // Each pass transposes and then flips around the x-axis, which turns the image 90 degrees
        // counterclockwise. The loop runs quarterTurn + 1 times, so 0 gives one turn and 1 gives
        // two. The mat is changed in place, and the same object is returned.
        for(int counter=0;counter<=quarterTurn; counter++){
            Core.transpose(mat, mat);
            Core.flip(mat, mat, 0);
        }
        return mat;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int angle){


        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        // postRotate takes degrees and turns about the origin. createBitmap shifts the result back
        // into view, so 90 or 270 swaps width and height.
        mtx.postRotate(angle);
// Rotating Bitmap
        return   Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
           }

    public static Bitmap rotateBitmapWithMat(Bitmap bitmap, int rotationFlag){

         Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        // rotationFlag is passed straight to Core.rotate, so it must be one of the Core.ROTATE_*
        // codes.
        Core.rotate(mat,mat,rotationFlag);
        bitmap = matToBitmap(mat);
        releaseMat(mat);
        return bitmap;
    }

    public static String bitmapToBase64Limited(Activity context,Bitmap bitmap,long fileSizeInKB){
        // A quality-100 encode is tried first; only an oversized result triggers the lower
        // qualities.
        int[] compressionArray  = new int[]{85,80,75};
        byte[] byteArray = compressBitmapToJpeg(bitmap,100);
        if(fileSizeInKB < (byteArray.length/1024) ){
            for(int compression: compressionArray){
                byteArray = compressBitmapToJpeg(bitmap,compression);
                // The loop stops at the first quality whose size in whole KB is strictly below the
                // limit. If none is, the quality-75 bytes are kept even though they exceed it.
                if(fileSizeInKB > (byteArray.length/1024)){
                    break;
                }
            }
        }
        String fileName =Base64.encodeToString(byteArray,Base64.DEFAULT);
        return(fileName);
    }

    public static byte[] compressBitmapToJpeg(Bitmap image,int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

    public static int meanBrightness(Mat _gray_img) {
        // Averages only channel 0 and truncates to int, so a colour mat reports the mean of its
        // first channel.
        return (int) Core.mean(_gray_img).val[0];
    }

    // low value means the image is of good quality
    public static int  measureBlurScaled(Mat _gray_img, final float scale){
        Mat scaledImage = new Mat();

        // Downscaling first reduces the work; a scale of 0.5 quarters the pixel count.
        Imgproc.resize(_gray_img, scaledImage, new Size(), scale, scale, Imgproc.INTER_LINEAR);
        // The input must be 4-channel RGBA. The conversion to BGR is needed because
        // COLOR_BGR2HSV_FULL expects 3 channels, and _FULL maps hue to 0-255.
        Imgproc.cvtColor(scaledImage, scaledImage, Imgproc.COLOR_RGBA2BGR);
        Imgproc.cvtColor(scaledImage, scaledImage, Imgproc.COLOR_BGR2HSV_FULL);
        Vector<Mat> yuvChannels = new Vector<Mat>();
        Core.split(scaledImage, yuvChannels);

        // Index 2 is the HSV value channel, the per-pixel maximum of R, G and B.
        Mat mat = yuvChannels.get(2);
        int blurValue = measureBlur(mat);
        releaseMat(scaledImage);
        releaseMats(yuvChannels);
        return  blurValue;
    }

    // low value means the image is of good quality
    public static int measureBlur(Mat _gray_img) {
        Mat edge;
        Mat G_mat;
        edge = new Mat();
        G_mat = new Mat();
        // A Sobel with dx=1 and dy=1 takes the mixed second derivative into 16-bit signed output,
        // so negative responses are kept.
        Imgproc.Sobel(_gray_img, edge, CvType.CV_16S, 1, 1);
        // absdiff against zero gives absolute responses, so positive and negative edges both add
        // to the spread.
        Core.absdiff(edge, new Scalar(0), G_mat);
        MatOfDouble m_mean = new MatOfDouble();
        MatOfDouble m_stddev = new MatOfDouble();
        Core.meanStdDev(G_mat, m_mean, m_stddev);


        // GET A SCALAR MEASUREMENT OF BLUR METRIC
        int blur_value_std = (int) m_stddev.get(0, 0)[0];
        releaseMat(edge);
        releaseMat(G_mat);
        m_mean.release();
        m_stddev.release();

        return blur_value_std;
    }

    // high value means more glare
    // area-based approach
    public static double measureGlareScaled(Mat grayMat,final float scale,int resolution,int screenglareSensitivity){
        Mat scaledImage = new Mat();

        Imgproc.resize(grayMat, scaledImage, new Size(), scale, scale, Imgproc.INTER_LINEAR);
        Imgproc.cvtColor(scaledImage, scaledImage, Imgproc.COLOR_RGBA2BGR);
        Imgproc.cvtColor(scaledImage, scaledImage, Imgproc.COLOR_BGR2HSV_FULL);
        Vector<Mat> yuvChannels = new Vector<Mat>();
        Core.split(scaledImage, yuvChannels);

        Mat mat = yuvChannels.get(2);
        double glareValue = measureGlare(mat,resolution,screenglareSensitivity);
        releaseMat(scaledImage);
        releaseMat(mat);
        releaseMats(yuvChannels);
        return  glareValue;
    }

    //return in %  for glare
    //area-based approach
    public  static  double measureGlare(Mat _gray_img,int fullTestRs,int score_cutoff){
        // A resolution of 0 is replaced by 1 so the divisions below cannot divide by zero.
        int resolution = (fullTestRs == 0) ? 1 : fullTestRs;

        // Both values use integer division. A resolution of 300 gives threshold 255 - 10 = 245 and
        // a minimum blob size of 750 / 300 = 2, so the kernel is 2x2.
        double threshold = 255 - resolution/30; //balanced
        double minGlareBlobSize = 750/resolution; //still a safe min

        Mat gMat = new Mat();
        // Pixels brighter than the threshold become 255 and all others 0.
        Imgproc.threshold(_gray_img,gMat,threshold,255,  Imgproc.THRESH_BINARY); //Binary Image

        Mat kernel = Mat.ones(new Size(minGlareBlobSize,minGlareBlobSize),CvType.CV_8U);
        Mat cleanMat = new Mat();
        // Closing fills gaps narrower than the kernel, so nearby bright specks merge into one blob
        // before contours are found.
        Imgproc.morphologyEx(gMat,cleanMat,Imgproc.MORPH_CLOSE,kernel);

        List<MatOfPoint> contours=new Vector<MatOfPoint>();
        Mat hierachy=new Mat();
        // With RETR_TREE each hierarchy entry is [next, previous, first child, parent], with -1
        // meaning none. Fields 2 and 3 are read below.
        Imgproc.findContours(cleanMat, contours, hierachy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
        double poly_area_total=0;
        for(int i=0;i<contours.size();i++)
        {
            MatOfPoint mop=contours.get(i);
            double ca= Imgproc.contourArea(mop);
            double h1=hierachy.get(0, i)[2];
            double h2=hierachy.get(0, i)[3];
            Log.d("GLARE CHECK","GLARE CHECK h1: "+h1+" h2:"+h2);
            // Only contours larger than the minimum size and with no child or parent are summed;
            // nested outlines are skipped.
            if ((ca > minGlareBlobSize) && h1<=0 && h2<=0)
                poly_area_total = poly_area_total + ca;
            mop.release();

        }
        releaseMat(gMat);
        releaseMat(kernel);
        releaseMat(cleanMat);
        releaseMat(hierachy);

        // Converts the summed blob area to a percentage of the input's pixels. For example, 3072
        // pixels in a 640x480 image gives 1.0.
        double poly_area_total_per=(((double)poly_area_total*100)/(_gray_img.width()*_gray_img.height()));


        if(poly_area_total_per==0){

            Log.d("GLARE CHECK","GLARE ZERO");


        }

        // A cutoff of 7 leaves the percentage unchanged, 14 halves it and 0 is treated as 1. So
        // 1.0 percent with cutoff 14 returns 0.5.
        double factor_from_screenlight=7.0/(score_cutoff!=0?(score_cutoff*1.0):1.0);

        return (poly_area_total_per*factor_from_screenlight);
    }

    public static String buildUploadJson(String base64Content,String key){
        // JSONObject.put only throws for a null key or a non-finite number; on any exception the
        // fields added so far are still serialized.
        JSONObject object = new JSONObject();
        try{
            object.put("isImageControlData", "Y");
            object.put("type", "data:image/jpeg;base64");
            object.put("name", "Dummy.png");
            object.put("imageQuality", "0.92");
            object.put("fileUploadType", "Y");
            object.put("formKey", key);
            object.put("fieldId", "");
            object.put("isWatermarked", "N");
            object.put("suspectedTampering", "N");
            object.put("fileContent", base64Content);
        } catch (Exception e){
            e.printStackTrace();
        }
        return (object.toString());
    }

    public static String buildUploadJsonWithAutoCapture(String base64Content,String key,String isAutoCapture){
        // Same fields and values as buildUploadJson, plus the Is_Auto_Capture flag passed in
        // unchanged.
        JSONObject object = new JSONObject();
        try{
            object.put("isImageControlData", "Y");
            object.put("type", "data:image/jpeg;base64");
            object.put("name", "Dummy.png");
            object.put("imageQuality", "0.92");
            object.put("fileUploadType", "Y");
            object.put("formKey", key);
            object.put("fieldId", "");
            object.put("isWatermarked", "N");
            object.put("suspectedTampering", "N");
            object.put("fileContent", base64Content);
            object.put("Is_Auto_Capture", isAutoCapture);
        } catch (Exception e){
            e.printStackTrace();
        }
        return (object.toString());
    }

    public static String buildImageUploadJson(String base64Content,String key){
        // Builds the same keys and values as buildUploadJson.
        JSONObject object = new JSONObject();
        try{
            object.put("isImageControlData", "Y");
            object.put("type", "data:image/jpeg;base64");
            object.put("name", "Dummy.png");
            object.put("imageQuality", "0.92");
            object.put("fileUploadType", "Y");
            object.put("formKey", key);
            object.put("fieldId", "");
            object.put("isWatermarked", "N");
            object.put("suspectedTampering", "N");
            object.put("fileContent", base64Content);
        } catch (Exception e){
            e.printStackTrace();
        }
        return (object.toString());
    }

    public static String buildVoiceUploadJson(String base64Content,String key){
        JSONObject object = new JSONObject();
        try{
            long suffix = 0L;
            // Unlike the image builders, the content gets a data-URI prefix here, and the type
            // holds a file extension.
            object.put("fileContent", "data:audio/mpeg;base64," + base64Content);
            object.put("type", ".mp3");
            // suffix is always 0, so every name ends in "_0".
            object.put("name", "voice_Voice_Data_" + suffix);
            object.put("isVoiceData", "Y");
            object.put("fileUploadType", "Y");
            object.put("formKey", key);
        }catch (Exception e ){
            e.printStackTrace();
        }
        return(object.toString());
    }

    public static String buildVideoUploadJson(String base64Content,String key){
        JSONObject object = new JSONObject();
        try{
            long suffix = 0L;
            object.put("fileContent", "data:video/webm;base64," + base64Content);
            object.put("type", "video");
            object.put("name", "Video_Recording_file" + suffix);
            // imageQuality is stored as a JSON number here, while the image builders store the
            // string "0.92".
            object.put("imageQuality", 0.92);
            object.put("fileUploadType", "Y");
            object.put("formKey", key);
            object.put("isWatermarked", "N");
            object.put("suspectedTampering", "N");
            object.put("DateDiscrepancy", "N");
            object.put("isImageControlData", "Y");

        }catch (Exception e ){
            e.printStackTrace();
        }
        return(object.toString());
    }

    public static String removeNewlines(String key){
        if(SdkUtils.isBlank(key)){
            return(key);
        }else{
            // Removes every run of CR and LF characters, such as the wrapping that Base64.DEFAULT
            // adds.
            return(key.replaceAll("[\r\n]+", ""));
        }
    }

    public static Bitmap yuvFrameToBitmap(Frame yuvFrame) {

        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            android.graphics.Rect rect = new android.graphics.Rect(0, 0, yuvFrame.getSize().width, yuvFrame.getSize().height);
            // Assumes the frame bytes are in NV21 layout at the frame's size. The frame is encoded
            // to JPEG at quality 95 and decoded back, so the bitmap carries JPEG loss.
            YuvImage yuvImage = new YuvImage(yuvFrame.getImage(),ImageFormat.NV21, yuvFrame.getSize().width, yuvFrame.getSize().height, null);
            yuvImage.compressToJpeg(rect, 95, out);
            Bitmap bitImage = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            return (bitImage);

        }catch (Exception e){
            Log.d("SDK","ImageUtils convertYuvByteArrayToBitmap exc:"+e);
            // Returns null on any failure, so callers must check the result.
            return null;
        }

    }

    public static String sha256Hex (String base64Content){
        String hash="";
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The hash covers the decoded bytes, not the Base64 text, so differently wrapped
            // encodings of the same data hash the same.
            byte[] encodedhash = digest.digest(Base64.decode(base64Content,Base64.DEFAULT));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < encodedhash.length; i++) {
                String hex = Integer.toHexString(0xff & encodedhash[i]);
                // Pads single-digit bytes so each byte takes exactly two characters; 0x0A becomes
                // "0A", giving 64 uppercase hex characters in all.
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            hash = hexString.toString();
            hash= hash.toUpperCase();
        } catch (Exception e) {
            Log.e("", "InternalIdsBase class - " + e.getMessage());
        }
        // Returns an empty string if decoding or hashing fails.
        return(hash);
    }

    public static float qualityToScale(int quality){
        if(quality > 100){
            return (0f);
        }
        // Maps quality to its distance from 100: 80 gives 0.2 and 100 gives 0. Values above 100
        // return 0 and negative values give more than 1.
        return ((float)(1-quality/100.0));
    }

    public static Mat yuvFrameToMat(Frame yuvFrame) {

        Mat bitImage= new Mat();
        try{
            // NV21 stores a full-size luma plane followed by half-height interleaved chroma, so
            // the buffer has height * 1.5 rows; 640x480 needs 720 rows of 640 bytes.
            Mat tmp = new Mat(yuvFrame.getSize().height + yuvFrame.getSize().height / 2, yuvFrame.getSize().width, CvType.CV_8UC1);
            tmp.put(0,0, yuvFrame.getImage());
            Imgproc.cvtColor(tmp, bitImage, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            releaseMat(tmp);
        }catch (Exception e){
            Log.d("SDK","ImageUtils convertYuvByteArrayToBitmap exc:"+e);
        }
        // On failure the returned mat is empty rather than null.
        return (bitImage);

    }
}
