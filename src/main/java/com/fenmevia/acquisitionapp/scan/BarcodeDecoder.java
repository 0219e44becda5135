/*
 * Decodes a barcode from an Android bitmap with ZXing. The constructor fills a hint map that
 * allows every barcode format and turns on try-harder mode. decode converts the bitmap's pixels to
 * a luminance source, binarizes it and reads it with those hints, returning null when nothing is
 * found.
 */
package com.fenmevia.acquisitionapp.scan;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class BarcodeDecoder {

	MultiFormatReader reader = null;
	
	private final Map<DecodeHintType,Object> hints = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);
	
	public BarcodeDecoder() {
		this.hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
        this.hints.put(DecodeHintType.TRY_HARDER, (Boolean) Boolean.TRUE);
        
        reader = new MultiFormatReader();
        reader.setHints(hints);		
	}
	
    public Result decode(Bitmap image) {
    	
    	MultiFormatReader reader = new MultiFormatReader();
    	  // One int per pixel, read row by row with the image width as stride, so the array length
    	  // is width times height.
    	  int[] pixels = new int[image.getWidth() * image.getHeight()];
    	  image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(),
    	      image.getHeight());

    	  RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(),
    	      image.getHeight(), pixels);
    	  
    	  BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

		// A missing barcode and any other decoding failure are both printed and end in the null
		// return below.
		try {
			return reader.decode(bitmap, hints);		
		} catch (NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;

    }	

	
}
