/*
 * Encodes a known text as PDF417 with ZXing, draws it into a bitmap and expects BarcodeDecoder to
 * return that text and format. A plain white image must give null.
 */
package com.fenmevia.acquisitionapp.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeDecoderTest {

    /**
     * Paints each module of the matrix as one black or white pixel, so the bitmap has exactly the
     * matrix's width and height.
     */
    static Bitmap render(BitMatrix m) {
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }

    @Test
    public void decodesPdf417AndAnswersNullOnBlankImage() throws Exception {
        Bitmap code = render(new MultiFormatWriter().encode("ANSI 636014|DOE|JOHN", BarcodeFormat.PDF_417, 400, 160));
        Result r = new BarcodeDecoder().decode(code);
        assertEquals("ANSI 636014|DOE|JOHN", r.getText());
        assertEquals(BarcodeFormat.PDF_417, r.getBarcodeFormat());

        // An all-white 200x100 bitmap holds no code, so decode must return null instead of a
        // result.
        Bitmap blank = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertNull(new BarcodeDecoder().decode(blank));
    }
}
