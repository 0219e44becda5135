/*
 * Shows a one-screen instruction before an ID, face or four-finger capture, then launches the
 * matching capture activity and finishes. onCreate reads colours, alphas, typeface and text size
 * from the "INSTRUCTION_BUNDLE" extra, loadLabels resolves the texts, and initViews styles the
 * views and queues one InstructionStep for the instruction type. advanceInstruction shows that
 * step at once; the next tap on a continue or hand button finds the queue empty and starts the
 * capture screen, forwarding the same bundle. For fingerprints a Handler cycles eight frames every
 * 500 ms until onDestroy clears it.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.docdetect.IDCaptureModelActivity;
import com.fenmevia.docdetect.IDCaptureModelLandscapeActivity;
import com.fenmevia.facedetection.FaceDetectionActivity;
import com.fenmevia.facedetection.mlkit.FaceContourDetectionActivity;
import com.fenmevia.facedetection.GifDecoderView;
import com.fenmevia.fourFingCapture.FingerDetectionModelActivity;
import com.fenmevia.helpers.FontUtils;
import com.fenmevia.helpers.ImageUtils;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCaptureLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;
import com.fenmevia.passivefacedetection.FaceProcessor;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class InstructionActivity extends Activity {
   private Activity activity;
   private RelativeLayout container;
   private ImageView instructionImage;
   private TextView instructionText;
   private Bundle bundle;
   private int instructionImageResId, instructionImageResId2;
   private String instructionType;
   private Button continueButton;
   private LinearLayout fourFingerLayout;
   private ImageView leftHandButton, rightHandButton;
   private GifDecoderView gifView;
   /**
    * Colour fields hold hex digits without the leading '#', which initViews prepends before
    * parsing; bundle values replace these defaults.
    */
   private String idOutsideOutlineColor = "487D95";
   private String previewBackgroundColor = "487D95";
   private String textLabelColor = "FFFFFF";
   private String instBtnColor = "FFFFFF";
   private String instBtnTxtColor = "487D95";
   private String textLabelSize = "";
   /**
    * Alphas are fractions from 0 to 1; where an int alpha is needed they are scaled by 255, so 0.5
    * becomes 127.
    */
   private float idOutsideOutlineAlpha = 1.0f, previewBackgroundAlpha = 1.0f, textLabelAlpha = 1.0f, instBtnAlpha = 1.0f, instBtnTxtAlpha = 1.0f;
   private String typefaceName = "DEFAULT";
   private int typefaceStyle = Typeface.NORMAL;
   private boolean portrait;
   /**
    * Index of the next fingerprint frame to show, kept between 0 and 7 by animateFingerFrames.
    */
   private int frameIndex = 0;
   /**
    * Created only for FP_INSTRUCTION, so it stays null for the other types and onDestroy checks
    * for that.
    */
   private Handler animationHandler;

   private Drawable fingerFrame0, fingerFrame1, fingerFrame2, fingerFrame3, fingerFrame4, fingerFrame5, fingerFrame6, fingerFrame7;
   
   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Runs before the layout is inflated and before loadLabels reads string resources.
      LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
      setContentView(R.layout.instruction_layout);

      // The extra is required: bundle is used without a null check, and instructionType must be
      // present because initViews calls equalsIgnoreCase on it.
      bundle = getIntent().getBundleExtra("INSTRUCTION_BUNDLE");
      activity = this;
      // Bundle.getInt returns 0 when the key is absent, which initViews treats as "use the default
      // image".
      instructionImageResId = bundle.getInt("INSTRUCTION_IMAGE_RES_ID");
      instructionImageResId2 = bundle.getInt("INSTRUCTION_IMAGE_RES_ID_2");
      instructionType = bundle.getString("INSTRUCTION_TYPE");
      idOutsideOutlineColor = bundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);
      idOutsideOutlineAlpha = bundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha);

      previewBackgroundColor = bundle.getString("INSTRUCTION_PREVIEW_BACKGROUND_COLOR", previewBackgroundColor);
      previewBackgroundAlpha = bundle.getFloat("INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA", previewBackgroundAlpha);
      portrait = bundle.getBoolean(SdkConfig.capturePortraitKey);
      textLabelColor = bundle.getString("TEXT_LABEL_COLOR", textLabelColor);
      textLabelAlpha = bundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);
      instBtnColor = bundle.getString("INST_BTN_COLOR", instBtnColor);
      instBtnAlpha = bundle.getFloat("INST_BTN_ALPHA", instBtnAlpha);
      // Unlike the other settings, a missing button text colour falls back to the outline colour
      // read just above, not to this field's own default.
      instBtnTxtColor = bundle.getString("INST_BTN_TXT_COLOR", idOutsideOutlineColor);
      instBtnTxtAlpha = bundle.getFloat("INST_BTN_TXT_ALPHA", instBtnTxtAlpha);
      typefaceName = bundle.getString("TYPEFACE_TYPE", typefaceName);
      typefaceStyle = bundle.getInt("TYPEFACE_STYLE", typefaceStyle);
      textLabelSize = bundle.getString("TEXT_LABEL_SIZE", textLabelSize);
      // Labels must be loaded first because initViews puts the continue texts on the button and
      // queues the instruction text.
      loadLabels();
      initViews();
   }

   private void initViews() {
      container = findViewById(R.id.instruction_container);
      gifView = findViewById(R.id.instruction_image);
      instructionImage = findViewById(R.id.instruction_image_iv);
      instructionText = findViewById(R.id.instruction_text);
      continueButton = findViewById(R.id.continue_btn);
      fourFingerLayout = findViewById(R.id.continue_btn_4f);
      leftHandButton = findViewById(R.id.continue_btn_4f_lefthand);
      rightHandButton = findViewById(R.id.continue_btn_4f_righthand);
      int textLabelColorValue = 0;
      try {
         // A blank or unparsable value leaves 0, which is fully transparent; "FFFFFF" parses as
         // "#FFFFFF", opaque white.
         if (!SdkUtils.isBlank(textLabelColor)) textLabelColorValue = Color.parseColor("#" + textLabelColor);
      } catch (Exception e) {
         Logger2.logDebug("INSTRUCTION", "Unable to parse text_label_color " + e);
      }
      Typeface typeface = FontUtils.getTypeface(typefaceName);
      instructionText.setTextColor(textLabelColorValue);
      instructionText.setAlpha(textLabelAlpha);
      instructionText.setTypeface(typeface, typefaceStyle);
      // The string must parse as a float; "18" sets 18 sp.
      if (!SdkUtils.isBlank(textLabelSize)) instructionText.setTextSize(Float.valueOf(textLabelSize));

      int instBtnColorValue = 0;
      try {
         if (!SdkUtils.isBlank(instBtnColor)) instBtnColorValue = Color.parseColor("#" + instBtnColor);
      } catch (Exception e) {
         Logger2.logDebug("INSTRUCTION", "Unable to parse inst_btn_color " + e);
      }
      int instBtnTxtColorValue = 0;
      try {
         if (!SdkUtils.isBlank(instBtnTxtColor)) instBtnTxtColorValue = Color.parseColor("#" + instBtnTxtColor);
      } catch (Exception e) {
         Logger2.logDebug("INSTRUCTION", "Unable to parse inst_btn_txt_color " + e);
      }
      // One drawable instance is shared by all three buttons, so its tint and alpha apply to each
      // of them.
      Drawable btnBg = getResources().getDrawable(R.drawable.round_shape_btn);
      btnBg.setColorFilter(instBtnColorValue, PorterDuff.Mode.SRC_ATOP);
      // A button alpha of 0.8 gives a drawable alpha of 204.
      btnBg.setAlpha((int) (instBtnAlpha * 255));
      continueButton.setBackground(btnBg);
      continueButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            advanceInstruction();
         }
      });
      // The hand buttons also get a view alpha, which multiplies with the drawable alpha set on
      // btnBg.
      leftHandButton.setBackground(btnBg);
      leftHandButton.setAlpha(instBtnAlpha);
      leftHandButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The flag goes into the same bundle that advanceInstruction forwards to the finger
            // capture activity.
            InstructionActivity.this.bundle.putBoolean("captureLeftHand", true);
            advanceInstruction();
         }
      });
      rightHandButton.setBackground(btnBg);
      rightHandButton.setAlpha(instBtnAlpha);
      rightHandButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            InstructionActivity.this.bundle.putBoolean("captureLeftHand", false);
            advanceInstruction();
         }
      });
      int idOutsideOutlineColorVal = 0;
      try {
         if (!SdkUtils.isBlank(idOutsideOutlineColor)) idOutsideOutlineColorVal = Color.parseColor("#" + idOutsideOutlineColor);
      } catch (Exception e) {
         Logger2.logDebug("INSTRUCTION", "Unable to parse id_outside_outline_color " + e);
      }

      int previewBackgroundColorVal = 0;
      try {
         if (!SdkUtils.isBlank(previewBackgroundColor)) previewBackgroundColorVal = Color.parseColor("#" + previewBackgroundColor);
      } catch (Exception e) {
         Logger2.logDebug("INSTRUCTION", "Unable to parse id_outside_outline_color " + e);
      }

      // ID and fingerprint screens use the outline colour as background; face screens use the
      // preview background colour. An unmatched type leaves the default layout styling.
      if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
         container.setBackgroundColor(idOutsideOutlineColorVal);
         container.setAlpha(idOutsideOutlineAlpha);
         continueButton.setVisibility(View.VISIBLE);
         fourFingerLayout.setVisibility(View.GONE);
         continueButton.setText(idContinueText);
      } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
         container.setBackgroundColor(previewBackgroundColorVal);
         container.setAlpha(previewBackgroundAlpha);
         continueButton.setVisibility(View.VISIBLE);
         fourFingerLayout.setVisibility(View.GONE);
         continueButton.setText(faceContinueText);
      } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {
         container.setBackgroundColor(idOutsideOutlineColorVal);
         container.setAlpha(idOutsideOutlineAlpha);
         // Fingerprint screens hide the single continue button and show the left/right hand
         // choice, and they show the animated ImageView instead of the GIF view.
         continueButton.setVisibility(View.GONE);
         fourFingerLayout.setVisibility(View.VISIBLE);
         instructionImage.setVisibility(View.VISIBLE);
         gifView.setVisibility(View.GONE);
         continueButton.setText(fpContinueText);
      }
      // setAlphaComponent replaces the parsed colour's alpha, so "487D95" with alpha 1.0 becomes
      // 0xFF487D95.
      continueButton.setTextColor(ColorUtils.setAlphaComponent(instBtnTxtColorValue, (int) (instBtnTxtAlpha * 255)));
      continueButton.setTypeface(typeface, typefaceStyle);

      // Exactly one step is queued per type, so the screen shows one instruction and the next
      // button tap starts capture.
      if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
         // A positive resource id from the bundle overrides the built-in image; 0 (key absent)
         // selects the default.
         int idResourceId = instructionImageResId > 0 ? instructionImageResId : R.drawable.id_capture_instruction;
         steps.add(new InstructionStep(idResourceId, idInstructionText));
      } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
         int faceResourceId = instructionImageResId > 0 ? instructionImageResId : R.drawable.face_detection_instruction;
         steps.add(new InstructionStep(faceResourceId, passiveFaceDetectionText));
         loadGif();
      } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {
         int fpResourceId = instructionImageResId > 0 ? instructionImageResId : R.drawable.fp_instruction_0;
         steps.add(new InstructionStep(fpResourceId, fpInstructionText));

         // With under 2000 MB reported, each frame is passed through ImageUtils.halveDrawable;
         // otherwise frames load at full resource size.
         if (SdkXmlUtils.getMemoryMegabytes() < 2000) {
            fingerFrame0 = ImageUtils.halveDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_0));
            fingerFrame1 = ImageUtils.halveDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_1));
            fingerFrame2 = ImageUtils.halveDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_2));
            fingerFrame3 = ImageUtils.halveDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_3));
            fingerFrame4 = ImageUtils.halveDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_4));
            fingerFrame5 = ImageUtils.halveDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_5));
            fingerFrame6 = ImageUtils.halveDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_6));
            fingerFrame7 = ImageUtils.halveDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_7));
         } else {
            fingerFrame0 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_0);
            fingerFrame1 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_1);
            fingerFrame2 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_2);
            fingerFrame3 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_3);
            fingerFrame4 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_4);
            fingerFrame5 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_5);
            fingerFrame6 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_6);
            fingerFrame7 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_7);
         }

         animationHandler = new Handler();
         // The runnable reposts itself, so frames change every 500 ms and the eight-frame cycle
         // repeats every 4 seconds until onDestroy removes the callbacks.
         final Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
               animateFingerFrames();
               animationHandler.postDelayed(this, 500);
            }
         };
         // A zero delay shows the first frame on the next pass of the main-thread message loop.
         animationHandler.postDelayed(animationRunnable, 0);
      }

      // Called here to show the queued step at once, emptying the queue so the next click launches
      // capture.
      advanceInstruction();
   }

   /**
    * Reads the GIF from the app assets and hands the stream to GifDecoderView; only
    * FACE_INSTRUCTION calls it.
    */
   private void loadGif() {
      InputStream istr = null;
      try {
         // If opening fails, the exception is printed and istr is still null when passed to
         // loadGif.
         istr = getAssets().open("passive_fd_instruction.gif");
      } catch (IOException e) {
         e.printStackTrace();
      }
      gifView.loadGif(istr);
   }

   /**
    * Resolved once by loadLabels; initViews uses the instruction and continue texts for the three
    * types.
    */
   String idInstructionText;
   String faceDetectionText;
   String passiveFaceDetectionText;
   String keepMobileStraightText;
   String fpInstructionText;
   String faceContinueText;
   String idContinueText;
   String fpContinueText;

   /**
    * Each label prefers a non-blank value from ImageProcessingSDK.getLabelForKey and otherwise
    * uses the localized string resource of the same name. The lookup runs twice per key: once for
    * the blank test and once for the value.
    */
   private void loadLabels() {
      idInstructionText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_instruction")) ? ImageProcessingSDK.getLabelForKey("id_capture_instruction") : getString(R.string.id_capture_instruction);
      faceDetectionText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("face_detection_instruction")) ? ImageProcessingSDK.getLabelForKey("face_detection_instruction") : getString(R.string.face_detection_instruction);
      passiveFaceDetectionText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("passive_face_detection_instruction")) ? ImageProcessingSDK.getLabelForKey("passive_face_detection_instruction") : getString(R.string.passive_face_detection_instruction);
      keepMobileStraightText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("face_detection_keep_mobile_straight")) ? ImageProcessingSDK.getLabelForKey("face_detection_keep_mobile_straight") : getString(R.string.face_detection_keep_mobile_straight);
      fpInstructionText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("fp_capture_instruction")) ? ImageProcessingSDK.getLabelForKey("fp_capture_instruction") : getString(R.string.fp_capture_instruction);
      faceContinueText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("face_capture_instruction_continue")) ? ImageProcessingSDK.getLabelForKey("face_capture_instruction_continue") : getString(R.string.face_capture_instruction_continue);
      idContinueText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_instruction_continue")) ? ImageProcessingSDK.getLabelForKey("id_capture_instruction_continue") : getString(R.string.id_capture_instruction_continue);
      fpContinueText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("fp_capture_instruction_continue")) ? ImageProcessingSDK.getLabelForKey("fp_capture_instruction_continue") : getString(R.string.fp_capture_instruction_continue);
   }

   /**
    * Back is ignored, so the user leaves this screen only through a continue or hand button.
    */
   @Override
   public void onBackPressed() {
      //Do nothing
   }

   /**
    * Used as a FIFO queue: steps are read and removed from index 0.
    */
   private ArrayList<InstructionStep> steps = new ArrayList<>();

   /**
    * Shows the head step while any remain; once the queue is empty it picks the capture activity
    * from instructionType and bundle flags, starts it with the bundle attached, and finishes this
    * activity.
    */
   private void advanceInstruction() {
      if (steps.isEmpty()) {
         if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
            // Defaults to "" so the comparison below does not fail when the key is absent.
            String activityType = bundle.getString("RETRY_ACTIVITY_TYPE", "");
            if (activityType.equalsIgnoreCase("SLANT_IMAGE_ACTIVITY")) {
               Intent intent;
               // portrait comes from SdkConfig.capturePortraitKey and selects the portrait or
               // landscape variant of each ID capture screen.
               if (portrait) {
                  intent = new Intent(activity, SlantedIdCapturePortraitActivity.class);
               } else {
                  intent = new Intent(activity, SlantedIdCaptureLandscapeActivity.class);
               }
               // Each ID target reads the bundle under "SKIP_IMAGE_PROCESSING_BUNDLE"; face and
               // finger targets use their own keys below.
               intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
               activity.startActivity(intent);
            } else {
               // Without the slant retry type, the static ImageProcessingSDK.callNewIdDetection
               // flag chooses the model-based ID capture over the skip-image-processing screens.
               if (ImageProcessingSDK.callNewIdDetection) {
                  Intent intent;
                  if (portrait) {
                     intent = new Intent(activity, IDCaptureModelActivity.class);
                  } else {
                     intent = new Intent(activity, IDCaptureModelLandscapeActivity.class);
                  }
                  intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
                  activity.startActivity(intent);
               } else {
                  Intent intent;
                  if (portrait) {
                     intent = new Intent(activity, SkipImageProcessingPortraitActivity.class);
                  } else {
                     intent = new Intent(activity, SkipImageProcessingFotoapparat.class);
                  }
                  intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
                  activity.startActivity(intent);
               }
            }
         } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
            Intent intent = null;
            String faceActivityType = bundle.getString("RETRY_ACTIVITY_TYPE");
            // Only the exact, case-sensitive value "NEW_FD_ACTIVITY" selects the ML Kit screens:
            // passive face detection when the bundle is marked passive, else the active
            // (head-turn) capture; any other or missing value uses the OpenCV face detection screen.
            if (!SdkUtils.isBlank(faceActivityType) && faceActivityType.equals("NEW_FD_ACTIVITY")
                  && !bundle.getBoolean("IS_PASSIVE_FACE_DETECTION")) {
               intent = new Intent(activity, FaceContourDetectionActivity.class);
            } else if (!SdkUtils.isBlank(faceActivityType) && faceActivityType.equals("NEW_FD_ACTIVITY")) {
               intent = new Intent(activity, PassiveFaceDetectionActivity.class);
               // The passive face screen is told to run in LivenessPrediction mode.
               intent.putExtra("APP_MODE", FaceProcessor.CaptureMode.LivenessPrediction);
            } else {
               intent = new Intent(activity, FaceDetectionActivity.class);
            }
            intent.putExtra("FACE_DETECTION_BUNDLE", bundle);
            activity.startActivity(intent);
         } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {
            Intent intent = new Intent(activity, FingerDetectionModelActivity.class);
            // The bundle carries captureLeftHand, set by whichever hand button was tapped.
            intent.putExtra("FINGER_CAPTURE_BUNDLE", bundle);
            activity.startActivity(intent);
         }
         // Finishing removes the instruction screen from the back stack; with an unmatched type it
         // finishes without starting anything.
         finish();
      } else {
         InstructionStep step = steps.get(0);
         // The step image goes to the GIF view; in FP mode that view is hidden and the animated
         // ImageView is shown.
         gifView.setImageResource(step.imageResId);
         instructionText.setText(step.text);
         // Removing the head step makes the next call take the launch branch.
         steps.remove(0);
      }
   }

   // Cycles the fingerprint instruction image through its eight frames.
   private void animateFingerFrames() {
      // Each case shows its frame and moves the index on; case 7 wraps to 0, giving the order
      // 0,1,...,7,0.
      switch (frameIndex) {
         case 0:
            instructionImage.setImageDrawable(fingerFrame0);
            frameIndex++;
            break;
         case 1:
            instructionImage.setImageDrawable(fingerFrame1);
            frameIndex++;
            break;
         case 2:
            instructionImage.setImageDrawable(fingerFrame2);
            frameIndex++;
            break;
         case 3:
            instructionImage.setImageDrawable(fingerFrame3);
            frameIndex++;
            break;
         case 4:
            instructionImage.setImageDrawable(fingerFrame4);
            frameIndex++;
            break;
         case 5:
            instructionImage.setImageDrawable(fingerFrame5);
            frameIndex++;
            break;
         case 6:
            instructionImage.setImageDrawable(fingerFrame6);
            frameIndex++;
            break;
         case 7:
            instructionImage.setImageDrawable(fingerFrame7);
            frameIndex = 0;
            break;
      }
   }

   @Override
   protected void onDestroy() {
      // Without this the self-reposting runnable would keep running and holding the activity after
      // it is destroyed.
      if (animationHandler != null) {
         animationHandler.removeCallbacksAndMessages(null);
      }
      super.onDestroy();
   }

   /**
    * One queued screen: an image resource id and the text shown with it.
    */
   class InstructionStep {
      int imageResId;
      String text;

      public InstructionStep(int imageResId, String text) {
         this.imageResId = imageResId;
         this.text = text;
      }
   }
}
