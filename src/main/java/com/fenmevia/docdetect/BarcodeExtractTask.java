/*
 * Runs a barcode scan on a bitmap off the UI thread and hands the bitmap and the decoded text to a
 * listener. doInBackground calls scanBarcode, which asks GenerateXsltTask for barcode data and, if
 * it finds none, retries once on an enlarged copy and then recycles that copy. The result travels
 * in the barcodeData field, not the task's return value, which is always null; onPostExecute then
 * clears running and calls the listener on the UI thread.
 */
package com.fenmevia.docdetect;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.CalveRia.GenerateXsltTask;
import com.CalveRia.XsltFormat;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkUtils;

public class BarcodeExtractTask extends AsyncTask<String, String, String>
{
    private Bitmap bitmap = null;
    private XsltFormat format = null;
    private BarcodeResultListener listener;
    private String barcodeData="";
    public boolean running;
    private int scale;

    public BarcodeExtractTask(BarcodeResultListener listener, Bitmap bitmap, XsltFormat format,int scale) {
        super();
        this.listener = listener;
        this.bitmap = bitmap;
        this.format = format;
        this.running = true;
        this.scale = scale;

    }

    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    protected String scanBarcode(String... params)
    {
        barcodeData= GenerateXsltTask.scanAndReturnBarcodeData(bitmap, format);

        if(SdkUtils.isBlank(barcodeData))
        {
            Logger2.logDebug("BARCODE_TASK", "BarcodeExtractionTask " + "BarcodeExtractionTask : RESIZE AND TRY ");

            // Retry on a copy enlarged by the scale factor
            Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale, true);
            // With scale 2, a 640x480 bitmap is rescanned at 1280x960; the original stays intact
            // because the listener receives it later.
            barcodeData= GenerateXsltTask.scanAndReturnBarcodeData(bitmapResized, format);

            try
            {
                if (bitmapResized != null && !bitmapResized.isRecycled()) {
                    bitmapResized.recycle();
                }
            }
            catch(Exception e)
            {
                Logger2.logDebug("BARCODE_TASK", "BarcodeExtractionTask "+"BarcodeExtractionTask bitmap recycle exc: " +e);
            }
        }
        Logger2.logDebug("BARCODE_TASK", "BarcodeExtractionTask " + "BarcodeExtractionTask BARCODE data: " + barcodeData);

        // deliverResult reads barcodeData, so this null return value is never used.
        return null;
    }
    protected void deliverResult(String result)
    {
        super.onPostExecute(result);
        running=false;

        listener.onResult(bitmap, barcodeData);

    }
    @Override
    protected void onPostExecute(String result)
    {
        deliverResult(result);
    }

    @Override
    protected String doInBackground(String... params)
    {
        return scanBarcode(params);
    }

}
