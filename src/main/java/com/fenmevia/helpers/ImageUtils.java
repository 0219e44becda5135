/*
 * Bitmap helpers for rotating, mirroring, halving and encoding as JPEG base64. Each transform
 * returns a new Bitmap. The two encoding methods also write size figures, and sometimes the
 * encoded text, into static SdkConfig fields for other code to read.
 */
package com.fenmevia.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fenmevia.core.SdkConfig;
import com.fenmevia.config.Constants;

import java.io.ByteArrayOutputStream;

public class ImageUtils {
    /**
     * For 90 or 270 degrees the result's width and height are swapped. Passing true as the filter
     * smooths the rotated pixels.
     */
    public static Bitmap rotateBitmap(Bitmap bm, int rotation) {
    	int w = bm.getWidth();
    	int h = bm.getHeight();
    	Matrix mtx = new Matrix();
    	mtx.postRotate(rotation);
    	return Bitmap.createBitmap(bm, 0, 0, w, h, mtx, true);
		
	}
    
    public static Bitmap mirrorBitmap(Bitmap bm) {
    	Matrix m = new Matrix();
    	// preScale(-1, 1) flips the image horizontally. createBitmap shifts the flipped image back
    	// into positive coordinates, so the output keeps the input's size.
    	m.preScale(-1, 1);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }

	public static String defaultString;
	public static String cachedString;

    /**
     * Encodes at JPEG quality 90, and counts size in thousands of base64 characters, including the
     * line breaks that Base64.DEFAULT adds. For example, a 250000-character string gives 250; with
     * SdkConfig.compressionQuality at 200, the method records 250 in indexY and returns true. The
     * encoded text is stored in lastMessage only when Constants.sdkCode is neither "WSQ" nor
     * "RAW". A null or recycled bitmap returns false.
     */
    public static boolean storeIfTooLarge(Bitmap bm) {
        boolean ret = false;
        if(null != bm && !bm.isRecycled()) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90 , stream);
            String sign = new String(Base64.encode(stream.toByteArray(), Base64.DEFAULT));
            int COMPRESSION_QUALITY = SdkConfig.compressionQuality;
            int IMAGE_SIZE = sign.length() / 1000;
            if(IMAGE_SIZE > COMPRESSION_QUALITY) {
                SdkConfig.indexY = IMAGE_SIZE;
                if(!"WSQ".equals(Constants.sdkCode) && !"RAW".equals(Constants.sdkCode))
                    SdkConfig.lastMessage = sign;
                ret = true;
            }
        }

        return ret;
    }
    public static String bitmapToBase64(Bitmap bm) {
        String sign = "";
        if(null != bm && !bm.isRecycled()) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90 , stream);
            sign = new String(Base64.encode(stream.toByteArray(), Base64.DEFAULT));
            // indexX holds the size in thousands of characters, the same unit storeIfTooLarge
            // uses.
            SdkConfig.indexX = sign.length() / 1000;
            Log.d("","bitmapToBase64 IMAGE_SIZE "+SdkConfig.indexX);
        }

        return sign;
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast throws ClassCastException. Integer
     * division rounds down, so a 101x51 bitmap becomes 50x25.
     */
    public static Drawable halveDrawable(@NonNull final Activity target, @NonNull Drawable drawable) {
        Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
        bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/2, bmp.getHeight()/2, false);
        Drawable newDrawable = null;
        newDrawable = new BitmapDrawable(target.getResources(), bmp);
        return newDrawable;
    }
}
