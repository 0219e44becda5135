/*
 * Runs a background loop that takes camera frames from a FrameBuffer, finds a document inside a
 * padded guide region with a model-based detector, and decides when to capture it. A detection
 * counts only when its edges lie close to the guide region; its crop is then split into quadrants
 * and scored for focus and glare by evaluateQuad, which reports through FrameCallback. After
 * enough consecutive passing frames, the sharpest frame kept since the last reset is cropped and
 * delivered according to the active mode. Detected rectangles, scaled to view size, are published
 * under the object lock for getDetectedRects, while running and paused are atomic flags shared
 * with other threads.
 */
package com.fenmevia.imageprocessing;

import android.graphics.Bitmap;
import android.util.Log;

import com.CalveRia.GenerateXsltTask;
import com.CalveRia.XsltFormat;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.imageprocessing.detection.DetectorFactory;
import com.fenmevia.imageprocessing.detection.TextDetector;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class DocumentCaptureThread extends Thread {
   /**
    * The loop continues while this is true; run clears it after a capture that carries barcode
    * data and after a default-mode capture, which ends the thread.
    */
   public AtomicBoolean running = new AtomicBoolean(true);
   private FrameBuffer frameSource;
   /**
    * Rectangles from the last processed frame in view coordinates; run replaces the whole vector
    * under the object lock and getDetectedRects reads it under the same lock.
    */
   private Vector<Rect> detectedRects = null;
   private FrameCallback callback;
   /**
    * Guide region in frame pixel coordinates; frames are not processed while it is null.
    */
   private Rect region;
   /**
    * Floor for each quadrant's focus in evaluateQuad, where it is also compared against the whole
    * frame's focus.
    */
   private int cornerFocusMin;
   /**
    * Whole-frame quality a frame must exceed to be captured, unless minFocusCounter has already
    * passed 3.
    */
   private int focusMin;
   /**
    * Counts passing frames that did not trigger a capture; above 3 it waives the focusMin
    * requirement.
    */
   private int minFocusCounter = 0;
   /**
    * Consecutive frames that passed evaluateQuad; any failing frame, or more than two misses, sets
    * it back to zero.
    */
   private int focusCounter = 0;
   /**
    * Consecutive detections that were not near the guide region; a frame with no detection leaves
    * it unchanged.
    */
   private int missCounter = 0;
   private int glareThreshold = 0;
   /**
    * frameWidth and frameHeight are the view size that published rectangles are scaled to; this
    * class never assigns them, so they stay zero unless set from outside.
    */
   public int frameWidth;
   public int frameHeight;
   /**
    * When true, the frame is treated as turned 90 degrees for mapping rectangles to the view and
    * for rotating barcode bitmaps.
    */
   public boolean rotated;
   public int bestFocus;
   /**
    * bestFrame is a clone of the highest-quality frame since the last reset, released when it is
    * replaced or reset; bestRect is its crop in unrotated frame pixels.
    */
   public Mat bestFrame;
   public Rect bestRect;
   private boolean portraitMode = false;
   private boolean tightCrop = false;
   public boolean scanBarcodes = true;
   public boolean alternateMode = false;
   public boolean exactCrop = false;
   private boolean pending = false;
   /**
    * Set true when portrait mode falls back to a barcode scan and capture, and false whenever a
    * portrait frame is delivered normally.
    */
   public static boolean portraitSkipped = false;
   private XsltFormat xsltFormat;
   /**
    * Number of barcode-mode shots after which capture goes ahead without barcode data; it is
    * compared with ==, once per shot.
    */
   private int barcodeFrameLimit = 5;
   private int barcodeCount = 0;
   private int portraitFrameLimit = 5;
   /**
    * Starts at -1 so the first shot makes it 0; with a limit of 5, shots at counts 0 to 5 (six of
    * them) are delivered normally and the seventh falls back.
    */
   private int portraitCount = -1;
   /**
    * While set, the loop yields without polling frames; this class sets it but never clears it.
    */
   public AtomicBoolean paused = new AtomicBoolean(false);


   private TextDetector detector ;


   /**
    * Only stores the settings and loads the detector; if loading throws IOException, the trace is
    * printed and detector stays null.
    */
   public DocumentCaptureThread(final FrameBuffer frameSource,final FrameCallback callback,
                                final Rect region, final int cornerFocusMin,
                                final int focusMin, final int glareThreshold,
                                final boolean scanBarcodes, XsltFormat xsltFormat,
                                final int barcodeFrameLimit, final boolean alternateMode,
                                final boolean exactCrop, final int portraitFrameLimit,
                                final boolean portraitMode, final boolean tightCrop ){
      this.frameSource = frameSource;
      this.callback = callback;
      this.region = region;
      this.cornerFocusMin = cornerFocusMin;
      this.focusMin = focusMin;
      this.glareThreshold = glareThreshold;
      this.scanBarcodes = scanBarcodes;
      this.xsltFormat = xsltFormat;
      this.barcodeFrameLimit = barcodeFrameLimit;
      this.alternateMode = alternateMode;
      this.exactCrop = exactCrop;
      this.portraitFrameLimit = portraitFrameLimit;
      this.portraitMode = portraitMode;
      this.tightCrop = tightCrop;
      try {
         // The value 300 is the same side length as the square image that detectDocument builds.
         detector = DetectorFactory.create(AppContext.getContext().getAssets(),
                 "detect_doc_v7.tflite",
                 "file:///android_asset/" + "export_dict_doc" + ".txt",
                 300,true);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns fresh Rect copies, so callers never share objects with the capture thread; the vector
    * is empty until a frame has been processed.
    */
   public synchronized Vector<Rect> getDetectedRects(){
      Vector<Rect> r = new Vector<Rect>();
      if(null != detectedRects){
         Rect tr;
         for(int i=0 ; i<detectedRects.size() ; i++){
            tr = detectedRects.get(i);
            r.add(new Rect(tr.x,tr.y,tr.width,tr.height));
         }
      }
      return r;
   }

   /**
    * Splits the document crop into four half-size quadrants and measures blur and glare for each
    * at quarter scale. A quadrant is flagged when its focus is at or below cornerFocusMin or its
    * glare is at or above glareThreshold. The frame passes only with at least 3 quadrants in
    * focus, all 4 below the glare threshold, and whole-frame focus at least cornerFocusMin.
    * Example: with cornerFocusMin 100 and focus values 120, 90, 130, 140, focus passes with 3
    * quadrants, but a single glare value of 50 against a threshold of 40 fails the frame.
    */
   public boolean evaluateQuad( Mat document, int focus, double glare, int stride ){

      float focusScale = .25f;

      boolean failTopLeft = false;
      boolean failTopRight = false;
      boolean failBottomRight = false;
      boolean failBottomLeft = false;
      float ratio = stride / 500.0f;
      int correctFocusCount = 0;
      int correctGlareCount = 0;

      // Each quadrant is an OpenCV view sharing the document's pixels; with odd sizes the last
      // column or row is left out, for example 101 columns gives two halves of 50.
      Mat topLeft = new Mat( document, new Rect( 0, 0, document.cols() / 2, document.height() / 2 ) );
      Mat topRight = new Mat( document, new Rect( document.cols() / 2, 0, document.cols() / 2, document.height() / 2 ) );
      Mat bottomRight = new Mat( document, new Rect( document.cols() / 2, document.height() / 2, document.cols() / 2, document.height() / 2 ) );
      Mat bottomLeft = new Mat( document, new Rect( 0, document.height() / 2, document.cols() / 2, document.height() / 2 ) );

      int tlFocusVal = ImageUtils.measureBlurScaled(topLeft, focusScale);
      int trFocusVal = ImageUtils.measureBlurScaled(topRight, focusScale);
      int brFocusVal = ImageUtils.measureBlurScaled(bottomRight, focusScale);
      int blFocusVal = ImageUtils.measureBlurScaled(bottomLeft, focusScale);
      double tlGlareVal = ImageUtils.measureGlareScaled(topLeft, focusScale, stride, focus);
      double trGlareVal = ImageUtils.measureGlareScaled(topRight, focusScale, stride, focus);
      double brGlareVal = ImageUtils.measureGlareScaled(bottomRight, focusScale, stride, focus);
      double blGlareVal = ImageUtils.measureGlareScaled(bottomLeft, focusScale, stride, focus);

      if( tlFocusVal > cornerFocusMin ){
         correctFocusCount++;
      }else{
         failTopLeft = true;
      }
      if( trFocusVal > cornerFocusMin ){
         correctFocusCount++;
      }else{
         failTopRight = true;
      }
      if( brFocusVal > cornerFocusMin ){
         correctFocusCount++;
      }else{
         failBottomRight = true;
      }
      if( blFocusVal > cornerFocusMin ){
         correctFocusCount++;
      }else{
         failBottomLeft = true;
      }

      if( tlGlareVal < glareThreshold ){
         correctGlareCount++;
      }else{
         failTopLeft = true;
      }
      if( trGlareVal < glareThreshold ){
         correctGlareCount++;
      }else{
         failTopRight = true;
      }
      if( brGlareVal < glareThreshold ){
         correctGlareCount++;
      }else{
         failBottomRight = true;
      }
      if( blGlareVal < glareThreshold ){
         correctGlareCount++;
      }else{
         failBottomLeft = true;
      }

      // Number of acceptable quadrants needed to accept image
      int quadrantAcceptance = 3;

      Log.d("SKIP_FOTO","QUAD GLARE::: "+" tl: "+tlGlareVal
              +" tr: "+trGlareVal
              +" br: "+brGlareVal
              +" bl: "+blGlareVal
              +" GLARE : "+glare);
      Log.d("SKIP_FOTO","QUAD FOCUS::: "+" tl: "+tlFocusVal
              +" tr: "+trFocusVal
              +" br: "+brFocusVal
              +" bl: "+blFocusVal
              +" FOCUS : "+focus);

      boolean failedFocus = false;
      boolean failedGlare = false;
      // Glare needs all four quadrants, while focus tolerates one weak quadrant.
      if( correctGlareCount >= 4 ){
         Log.d("SKIP_FOTO","QUAD CORRECT GLARE");
      }else{
         failedGlare = true;
      }
      if( correctFocusCount >= 3 ){
         Log.d("SKIP_FOTO","QUAD CORRECT FOCUS");
      }else{
         failedFocus = true;
      }


      // Callbacks pass bottom-left before bottom-right, which is a different order from the local
      // variables.
      callback.onGlareResult(failTopLeft, failTopRight, failBottomLeft, failBottomRight);
      callback.onFocusValues(tlFocusVal, trFocusVal, blFocusVal, brFocusVal);
      // Glare values are truncated toward zero to fit the int callback.
      callback.onGlareValues(new Double(tlGlareVal).intValue(), new Double(trGlareVal).intValue(), new Double(blGlareVal).intValue(), new Double(brGlareVal).intValue());


      callback.onQualityResult( failedGlare, failedFocus);


      ImageUtils.releaseMat(topLeft);
      ImageUtils.releaseMat(topRight);
      ImageUtils.releaseMat(bottomRight);
      ImageUtils.releaseMat(bottomLeft);


      // The whole-frame focus check is inclusive, while each quadrant check is strict.
      return correctFocusCount>=quadrantAcceptance && correctGlareCount>=4 && focus >= cornerFocusMin;

   }

   /**
    * Grows r by 5% of its size on each side and clamps it to 0..mw and 0..mh. Example:
    * (100,50,200,100) in a 1000x600 frame gives corners (90,45) and (310,155), so a 220x110
    * rectangle.
    */
   public Rect expandRect( Rect r, int mw, int mh ){
      double tlx = r.tl().x-(r.width*0.05);
      if( tlx < 0 ){
         tlx = 0;
      }
      double tly = r.tl().y-(r.height*0.05);
      if( tly < 0 ){
         tly = 0;
      }
      double brx = r.br().x+(r.width*0.05);
      if( brx > mw ){
         brx = mw;
      }
      double bry = r.br().y+(r.height*0.05);
      if( bry > mh ){
         bry = mh;
      }
      Rect newRect = new Rect( new Point( tlx, tly ), new Point( brx, bry ) );
      return newRect;
   }

   @Override
   public void run(){
      while( running.get() ){
         // While paused, the loop busy-yields instead of blocking.
         if(paused.get()){
            Thread.yield();
            continue;
         }
         ImageFrame frame =frameSource.poll();
         if( frame != null
                 && region != null ){
            boolean haveDoc = false;
            Rect detectedRect = null;
            // Works on a clone so the rotated form built below never alters the shared region.
            Rect cameraReg = region.clone();
            Rect bewp = null;
            Vector<Rect> drs = new Vector<Rect>();

            // Detection runs on a copy that is released right away, which leaves frame.frame
            // intact for quad and best-frame cropping.
            Mat detectMat = frame.frame.clone();
            Rect dr = detectDocument(detectMat,cameraReg);
            ImageUtils.releaseMat(detectMat);
            if(null != dr){
               // bewp keeps the detected rectangle in unrotated frame pixels for cropping, because
               // dr may be rewritten in rotated axes below.
               bewp = dr.clone();
               int hf = frame.frame.height();
               int wf = frame.frame.width();
               if(rotated){
                  // Transposes the rectangle: (10,20,30,40) yields points (60,10) and (20,40),
                  // which Rect normalizes to (20,10,40,30); frame width and height are swapped to
                  // match.
                  dr = new Rect(new Point(dr.tl().y + dr.height,dr.tl().x),new Point(dr.tl().y,dr.tl().x + dr.width));
                  hf = frame.frame.width();
                  wf = frame.frame.height();
                  cameraReg = new Rect(new Point(region.tl().y + region.height,region.tl().x),new Point(region.tl().y,region.tl().x + region.width));
               }


               // Edges become percentages of the frame, then the next line scales them to the
               // view; for example x 320 in a 1280-wide frame is 25%, which becomes 270 in a
               // 1080-wide view.
               float x = (float)((dr.tl().x * 100 / (double)wf));
               float y = (float)((dr.tl().y * 100 / (double)hf));
               float x1 = (float)((dr.br().x * 100 / (double)wf));
               float y1 = (float)((dr.br().y * 100 / (double)hf));

               // Map the rect from frame percentages to view dimensions
               Rect r = new Rect(new Point(x*frameWidth/100,y*frameHeight/100),new Point(x1*frameWidth/100,y1*frameHeight/100));
               // The view rectangle is published even when the detection is too far from the guide
               // region.
               drs.add(r);
               if(isNearRect(cameraReg,dr)){
                  detectedRect = bewp;
                  // detected rect lies close to the guide region
                  haveDoc = true;
                  missCounter = 0;
               }else{
                  missCounter++;
               }
               // More than two misses in a row discard the kept best frame and both focus
               // counters, so capture starts again from scratch.
               if(missCounter > 2){
                  focusCounter = 0;
                  minFocusCounter = 0;
                  ImageUtils.releaseMat(bestFrame);
                  bestFrame = null;
               }
            }
            Log.d("THREAD", "|> Doc: " + haveDoc + ", "+ frame.quality + " >? "+ focusMin);
            if(haveDoc){
               // The crop uses bewp, so it is taken in the frame's own unrotated pixels.
               Mat quad = new Mat(frame.frame,detectedRect);
               boolean isShake = evaluateQuad(quad,frame.quality,frame.threshold,frame.id);
               ImageUtils.releaseMat(quad);
               Log.d("THREAD", "quad focus: " + isShake);
               Log.d("THREAD res", "Have doc: "+ haveDoc + " isQuad: " + isShake + " focus: " + (frame.quality > focusMin));
               if(isShake){
                  focusCounter++;
               }else{
                  focusCounter = 0;
               }
               boolean shot = false;
               // Needs a third consecutive pass and either enough frame quality or more than three
               // earlier passing frames that did not trigger a capture. Example with quality
               // always below focusMin: passes 1 to 4 only raise minFocusCounter to 4, and the
               // fifth consecutive pass triggers the capture.
               if(focusCounter > 2 && (frame.quality > focusMin || minFocusCounter > 3)){
                  shot = true;
                  Log.d("THREAD","minFocusCounter: "+ minFocusCounter);
               }else if(isShake){
                  minFocusCounter++;
               }
               // The best frame is tracked on every frame with a document, not only on captures,
               // so the delivered crop is the sharpest since the last reset; on equal quality the
               // earlier frame is kept.
               if(bestFrame == null) {
                  bestFrame = frame.frame.clone();
                  bestRect = detectedRect;
                  bestFocus = frame.quality;
               }
               else if( frame.quality > bestFocus ){
                  ImageUtils.releaseMat(bestFrame);
                  bestFrame = frame.frame.clone();
                  bestRect = detectedRect;
                  bestFocus = frame.quality;
               }

                  // The first matching mode wins, checked in order: barcodes, alternate, portrait,
                  // exact crop, tight crop, then default.
                  if(shot){
                     if(scanBarcodes) {
                        // When barcode scanning is not allowed, a capture does nothing and the
                        // counters keep running.
                        if(SkipImageProcessingFotoapparat.barcodeScanAllowed) {
                           barcodeCount++;
                           Mat pad = new Mat(bestFrame, expandRect(bestRect, bestFrame.width(), bestFrame.height()));
                           // The barcode scan runs only while no extracted data is stored; the
                           // bitmap is turned 90 degrees to match a rotated frame and is recycled
                           // afterwards.
                           if (SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
                              Bitmap bp = ImageUtils.matToBitmap(pad);
                              if (rotated) {
                                 bp = ImageUtils.rotateBitmap(bp, 90);
                              }
                              GenerateXsltTask.scanAndStoreBarcodeData(bp, xsltFormat);
                              if (bp != null && !bp.isRecycled()) {
                                 bp.recycle();
                              }
                           }
                           // Found barcode data stops the thread and delivers the padded best
                           // crop.
                           if (!SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
                              running.set(false);
                              callback.onDocumentFound(haveDoc);
                              callback.onFrame(pad, frame);
                           } else if (barcodeCount == barcodeFrameLimit) {
                              paused.set(true);
                              scanBarcodes = false;
                              drs.clear();
                              callback.onCapture(pad, frame, true);
                           }
                        }
                     }else if(alternateMode){
                        Mat pad = new Mat(bestFrame, expandRect(bestRect, bestFrame.width(), bestFrame.height()));
                        callback.onDocumentFound(haveDoc);
                        callback.onFrame(pad, frame);
                     }else if(portraitMode){
                        portraitCount++;
                        Mat pad = new Mat(bestFrame, expandRect(bestRect, bestFrame.width(), bestFrame.height()));
                        // The static retry flag forces the fallback even before the frame limit is
                        // reached.
                        if(portraitCount <= portraitFrameLimit && !SkipImageProcessingPortraitActivity.retryAfterMrzFailure){
                           portraitSkipped = false;
                           callback.onDocumentFound(haveDoc);
                           callback.onFrame(pad, frame);
                        }else{
                           Bitmap bp = ImageUtils.matToBitmap(pad);
                           if (rotated) {
                              bp = ImageUtils.rotateBitmap(bp, 90);
                           }
                           GenerateXsltTask.scanAndStoreBarcodeData(bp, xsltFormat);
                           if (bp != null && !bp.isRecycled()) {
                              bp.recycle();
                           }
                           paused.set(true);
                           portraitMode = false;
                           portraitSkipped = true;
                           drs.clear();
                           callback.onCapture(pad, frame, true);
                        }
                     }else if(exactCrop) {
                        Mat pad = new Mat(bestFrame, bestRect);
                        callback.onDocumentFound(haveDoc);
                        callback.onFrame(pad, frame);
                     }else if(tightCrop){
                        Mat pad = new Mat(bestFrame, bestRect);
                        callback.onDocumentFound(haveDoc);
                        callback.onFrame(pad, frame);
                     }else{
                        Mat pad = new Mat(bestFrame, expandRect(bestRect, bestFrame.width(), bestFrame.height()));
                        running.set(false);
                        callback.onDocumentFound(haveDoc);
                        callback.onFrame(pad, frame);
                     }
               }
            }else{
               // Sent both when nothing was detected and when the detection was too far from the
               // guide region, which resets the glare and quality indicators.
               callback.onDocumentFound(false);
               callback.onGlareResult(false, false, false, false);
               callback.onQualityResult(false, false);
            }

            // The whole vector is swapped under the lock that getDetectedRects uses, so readers
            // never see a half-built list.
            synchronized (this){
               this.detectedRects = drs;
            }
            frame.release();
         }
         else{
            // no frame available, yield briefly
            Thread.yield();
         }
      }
   }

   /**
    * Each edge of d must lie in an uneven band around the matching edge of c: it may sit outside
    * the region by at most 2% of the region's size, or inside it by at most 20%. Example: for c =
    * (100,100,1000,500), the left edge may be 80..300, the right 900..1120, the top 90..200 and
    * the bottom 500..610. A null d is never near.
    */
   private boolean isNearRect( Rect c, Rect d){
      if(null == d){
         return false;
      }

      double range = 0.02;
      double rangei = 0.20;
      // left edge out of range
      if(d.x < c.x - (c.width*range) || d.x > c.x + (c.width*rangei)){
         return false;
      }
      // right edge out of range
      if(d.br().x > c.br().x + (c.width*range) || d.br().x < c.br().x - (c.width*rangei)){
         return false;
      }
      // bottom edge out of range
      if(d.br().y > c.br().y + (c.height*range) || d.br().y < c.br().y - (c.height*rangei)){
         return false;
      }
      // top edge out of range
      if( d.y < c.y - (c.height*range) || d.y > c.y + (c.height*rangei)){
         return false;
      }

      return true;
   }
   /**
    * The new region is read at the start of the next polled frame.
    */
   public void  setRegion(Rect region){
      this.region = region;
   }

   /**
    * Pads r by 10% of its size on each side and clamps it to the frame; for example
    * (100,50,200,100) becomes the corners (80,40) and (320,160).
    */
   public Rect padRect( Rect r, int mw, int mh ){
      double tlx = r.tl().x-(r.width*0.1);
      if( tlx < 0 ){
         tlx = 0;
      }
      double tly = r.tl().y-(r.height*0.1);
      if( tly < 0 ){
         tly = 0;
      }
      double brx = r.br().x+(r.width*0.1);
      if( brx > mw ){
         brx = mw;
      }
      double bry = r.br().y+(r.height*0.1);
      if( bry > mh ){
         bry = mh;
      }
      Rect newRect = new Rect( new Point( tlx, tly ), new Point( brx, bry ) );
      return newRect;
   }

   /**
    * Crops the padded guide region, resizes it to 300x300, turns it 90 degrees clockwise and runs
    * the detector. Confident boxes are mapped back to frame pixels, and the largest by area is
    * returned, or null when none qualifies. The padded rectangle replaces only the local m, so the
    * caller's region is unchanged.
    */
   public Rect detectDocument(Mat mRgba,Rect m){
      Rect rectangle = null;
      m = padRect(m,mRgba.width(),mRgba.height());
      // This submat is released below; the caller still owns the Mat it passed in.
      mRgba = mRgba.submat(m);
      Mat emptyMat = new Mat();
      Imgproc.resize(mRgba,emptyMat,new Size(300,300));
      Core.rotate(emptyMat, emptyMat, Core.ROTATE_90_CLOCKWISE);
      Bitmap cropedBitmap = ImageUtils.matToBitmap(emptyMat);

      final List<TextDetector.Detection> results = detector.recognize(cropedBitmap);
      int maxArea = 0;
      for (final TextDetector.Detection result : results) {
         // keep only confident detections; the largest one wins
         if(null != result.getLocation() && result.getConfidence() >= (float)0.80) {

             // ratio scales rows and ratio1 scales columns from the 300-pixel model image back to
             // the submat size.
             float ratio = 1.0f*mRgba.rows()/300;
             float ratio1 = 1.0f*mRgba.cols()/300;

            // This undoes the clockwise turn: the model's top and bottom become original x, and
            // right and left become distances up from the bottom. Example: with a 600x900 submat
            // (ratio 2, ratio1 3), a box with top 100, bottom 200, left 50 and right 250 maps to x
            // 300..600 and y 100..500, before the m offsets are added.
            int left = m.x + ((int) (ratio1 * result.getLocation().top));
            int right = m.x + ((int) (ratio1 * result.getLocation().bottom));
            int top = m.y + mRgba.rows() - ((int) (ratio * result.getLocation().right));
            int bottom = m.y + mRgba.rows() - ((int) (ratio * result.getLocation().left));

            // A CvException while building the Rect is printed, and that detection is skipped.
            try {
                Rect r = new Rect(left,top,right-left,bottom-top);
                int ra = r.width*r.height;
                if(ra > maxArea){
                   maxArea = ra;
                   rectangle = r;
                }
            }catch(CvException e){
               e.printStackTrace();
            }
         }
      }
      ImageUtils.releaseMat(mRgba);
      ImageUtils.releaseMat(emptyMat);
      if (cropedBitmap != null && !cropedBitmap.isRecycled()) {
         cropedBitmap.recycle();
      }
      return rectangle;
   }

   /**
    * run calls every method here on the capture thread, so implementations run off the UI thread.
    */
   public interface FrameCallback {
      public void onCapture(Mat frame,ImageFrame result,boolean completed);
      public void onDocumentFound(boolean found);
      public void onFrame(Mat frame,ImageFrame result);
      public void onGlareResult(boolean failTopLeft, boolean failTopRight, boolean failBottomLeft, boolean failBottomRight);
      public void onFocusValues(int tlFocusVal, int trFocusVal, int blFocusVal, int brFocusVal);
      public void onGlareValues(int tlGlareVal, int trGlareVal, int blGlareVal, int brGlareVal);
      public void onQualityResult( boolean failGlare, boolean failFocus );
   }

}
