/*
 * Captures a payment card from camera detections, crops it upright and reads its number, expiry
 * date and holder name with ML Kit text recognition, then returns that data with an encoded card
 * image to an SDK listener. The base capture class calls onDetection for each frame. A frame
 * either only updates the on-screen hint, or, when a detection is confident, well sized and inside
 * the guide, crops the card and starts at most one pending recognition task per field. Recognition
 * callbacks fill cardData and fallbackCardData and clear the per-field in-progress flags so that
 * later frames can start new tasks. Once a valid 16-digit number is stored, or more than seven
 * non-blank number readings have finished, the next accepted frame saves, redacts and encodes the
 * card image and reports through sendResultOnce, which finishes the activity.
 */
package com.fenmevia.carddetection;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.fenmevia.acquisitionapp.mrz.Strings;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.CardCaptureListener;
import com.fenmevia.client.CardImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.docdetect.BarcodeListener;
import com.fenmevia.docdetect.CaptureActivityBase;
import com.fenmevia.docdetect.CaptureConfig;
import com.fenmevia.docdetect.detection.Detector.DetectionResult;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CardDetectionModelActivity extends CaptureActivityBase implements BarcodeListener {

    /**
     * Each in-progress flag is true while a recognition task for that field is pending, so a frame
     * never starts a second task for the same field. resultSent is set by onCaptureError and makes
     * sendResultOnce report only the first outcome.
     */
    private boolean numberInProgress, expiryInProgress, nameInProgress, resultSent;
    /**
     * Incremented only when a number reading returns non-blank text. Once it exceeds seven,
     * onDetection stops reading and finishes with the fallback values.
     */
    private int numberAttempts;
    /**
     * Holds the validated field values, plus the base64 card image under CardImageType.CARD. The
     * whole map goes to the listener on SUCCESS or PERMISSION_NOT_GRANTED.
     */
    private Map<String,String> cardData = new LinkedHashMap<>();
    /**
     * Raw joined OCR text per field, stored before any cleanup. It is read only to build the debug
     * overlay.
     */
    private Map<String,String> componentTexts = new LinkedHashMap<>();
    /**
     * Best readings kept even when validation fails. They are copied into cardData when capture
     * ends without a valid number.
     */
    private Map<String,String> fallbackCardData = new LinkedHashMap<>();
    private LinearLayout hintMessageLayout;
    /**
     * Used only for the aspect ratio in buildDetectionConfig: 800 / 1170 ≈ 0.684.
     */
    private int previewWidth = 1170, previewHeight = 800;
    private String documentHint, glareHint, barcodeHint, moveCloserHint, moveAwayHint;
    private TextView hintMessageText, debugDataView;
    private Bundle cardDetectionBundle;
    private TextRecognizer textRecognizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of the saved state, so the base class sets up as on a fresh start.
        super.onCreate(null);
        // Registers this activity to receive onDetection calls. captureConfig is built last, and
        // onDetection, updateHint and onPreviewConfigured all read it.
        detectionListener = this;
        // Loads the native OpenCV libraries, which the Mat conversion in onDetection needs.
        OpenCVLoader.initDebug();
        readIntentBundle();
        loadHintLabels();
        initViews();
        captureConfig = buildDetectionConfig();
    }

    private void initViews() {
        final ImageButton btnExit = findViewById(R.id.exit_img_button);
        btnExit.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit button reports IMAGE_NOT_CAPTURED directly. The listener therefore gets
                // an empty map and the activity finishes.
                onCaptureError(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });
        hintMessageText = findViewById(R.id.hint_message_center);
        debugDataView = findViewById(R.id.debug_data_txtview);
        hintMessageLayout = findViewById(R.id.hint_message_layout);
    }

    /**
     * Handles every result in the frame. The hint values left after the last result decide the
     * update: an accepted crop clears needsHint, but a later rejected result sets it again.
     */
    @Override
    public void onDetection(List<DetectionResult> detectionResults, long processingTimeMs, Bitmap fullImage, Bitmap previewFrame) {

        boolean needsHint = true;
        String hintMessage = "";
        for (DetectionResult result: detectionResults) {

            if (null == result.getLocation())
                continue;

            RectF position = result.getLocation();
            if (null != position) {

                // The box is truncated to whole pixels and used as coordinates in fullImage.
                int left = (int) position.left;
                int top = (int) position.top;
                int width = (int) (position.right - position.left);
                int height = (int) (position.bottom - position.top);

                // Size-ratio bands: below 0.8 asks to move closer, above 1.05 asks to move away,
                // and a value in between leaves the message unchanged. For example, 0.75 gives
                // moveCloserHint.
                if (result.getSizeRatio() < 0.8f) {
                    needsHint = true;
                    hintMessage = moveCloserHint;
                } else if (result.getSizeRatio() > 1.05) {
                    needsHint = true;
                    hintMessage = moveAwayHint;
                }

                // Acceptance needs confidence of at least 0.8, a size ratio within [0.8, 1.05] and
                // a quality score above 250. Any other result falls to the document hint below.
                if (result.getConfidence() >= 0.8f && result.getSizeRatio() >= 0.8f && result.getSizeRatio() <= 1.05 && result.getQualityScore() > 250) {

                    int imageWidth = fullImage.getWidth();
                    int imageHeight = fullImage.getHeight();

                    // Clamps the origin and trims the crop at the image edge. For example, with
                    // imageWidth 1000, x 900 and width 200, cropWidth becomes 100.
                    int x = Math.max(0, left);
                    int y = Math.max(0, top);
                    int cropWidth = (imageWidth >= (x + width)) ? width : imageWidth - x;
                    int cropHeight = (imageHeight >= (y + height)) ? height : imageHeight - y;

                    // Skips boxes touching the left or top edge (x or y of 0 after clamping), as
                    // well as empty or overflowing crops. The hint text is left as it was.
                    if (x <= 0 || y <= 0 || cropWidth <= 0 || cropHeight <= 0 || imageWidth < (x + cropWidth) || imageHeight < (y + cropHeight)) {
                        needsHint = true;
                        continue;
                    }

                    // Validate card position and size against the guide rectangle.
                    boolean validPosition = true, validSize = true;
                    // The guide rectangle is defined in preview fractions. It is transposed into
                    // the rotated full frame before being scaled to pixels.
                    if (null != captureConfig && null != captureConfig.guideRect) {
                        RectF boundary = captureConfig.guideRect;
                        RectF rotatedBoundary = transposeRect(boundary);
                        // newBoundary is the unexpanded guide in pixels and is used only for the
                        // size check.
                        RectF newBoundary = new RectF(imageWidth * rotatedBoundary.left, imageHeight * rotatedBoundary.top, imageWidth * rotatedBoundary.right, imageHeight * rotatedBoundary.bottom);
                        // Adds 3% on each side and 5% top and bottom as position tolerance. The
                        // guide (0.05, 0.25, 0.95, 0.75) becomes (0.02, 0.20, 0.98, 0.80), which
                        // transposes to (0.20, 0.02, 0.80, 0.98).
                        RectF finalRectF = expandRect(boundary, 0.03f, 0.05f, 0.03f, 0.05f);
                        RectF rotatedRect = transposeRect(finalRectF);
                        RectF cropedRect = new RectF(imageWidth * rotatedRect.left, imageHeight * rotatedRect.top, imageWidth * rotatedRect.right, imageHeight * rotatedRect.bottom);

                        RectF croppedPlateRect = new RectF(x, y, x + cropWidth, y + cropHeight);
                        // The whole crop must lie inside the expanded guide.
                        validPosition = cropedRect.contains(croppedPlateRect);

                        // Compares crop width to guide width despite the variable name. With the
                        // guide transposed to a width of 0.5 of a 1000-pixel image (500 pixels), a
                        // 420-pixel crop gives 84% and passes, while exactly 400 gives 80% and
                        // fails because the test is strict.
                        float heightPercent = (croppedPlateRect.width() / newBoundary.width()) * 100;
                        validSize = heightPercent > 80;
                        Log.d("ID", "ID height % :" + heightPercent);
                    }

                    if (true == validPosition && true == validSize) {

                        // Crops, then rotates by 90 degrees. The field fractions that follow are
                        // measured on this rotated bitmap.
                        Bitmap bmp = Bitmap.createBitmap(fullImage, x, y, cropWidth, cropHeight);
                        bmp = ImageUtils.rotateBitmap(bmp, 90);

                        needsHint = false;

                        // The overlay shows the latest raw text per field, with short labels.
                        if (ImageProcessingSDK.isEnableDebug()) {
                            StringBuilder builder = new StringBuilder();
                            for (Map.Entry<String, String> entry : componentTexts.entrySet()) {
                                String key = "";
                                if (entry.getKey().equals("CardHolderName"))
                                    key = "Name";
                                else if (entry.getKey().equals("CardNumber"))
                                    key = "Number";
                                else if (entry.getKey().equals("CardExpiryDate"))
                                    key = "Date";
                                builder.append(key).append(" : ").append(entry.getValue()).append("\n");
                            }
                            showDebugData(builder.toString());
                        }

                        // Keeps reading fields while no valid number is stored and at most seven
                        // counted attempts have run. Otherwise it finishes, even if the expiry
                        // date or name is missing.
                        if (!cardData.containsKey("CardNumber") && numberAttempts <= 7) {

                            // Regions of the upright card holding the number, the expiry date and the holder name.
                            int dstWidth = bmp.getWidth(), dstHeight = bmp.getHeight();
                            // Number band: full left edge, 90% of the width, rows from 50% to 65%.
                            // On a 1000x630 bitmap this gives srcY 315, srcWidth 900 and srcHeight
                            // (int)(409.5 - 315) = 94.
                            int srcX = 0, srcY = (int) (dstHeight * 0.50), srcWidth = (int) (dstWidth * 0.9), srcHeight = (int) (dstHeight * 0.65 - dstHeight * 0.50);
                            Bitmap cardNumberRegion = Bitmap.createBitmap(bmp, srcX, srcY, srcWidth, srcHeight);

                            // Expiry band: columns from 47% to 67%, rows from 65% to 80%.
                            srcX = (int) (dstWidth * 0.47);
                            srcY = (int) (dstHeight * 0.65);
                            srcWidth = (int) (dstWidth * 0.20);
                            srcHeight = (int) (dstHeight * 0.80 - dstHeight * 0.65);
                            Bitmap cardExpiryRegion = Bitmap.createBitmap(bmp, srcX, srcY, srcWidth, srcHeight);

                            // Name band: columns from 0 to 70%, rows from 80% to 88%.
                            srcX = 0;
                            srcY = (int) (dstHeight * 0.80);
                            srcWidth = (int) (dstWidth * 0.70);
                            srcHeight = (int) (dstHeight * 0.88 - dstHeight * 0.80);
                            Bitmap cardNameRegion = Bitmap.createBitmap(bmp, srcX, srcY, srcWidth, srcHeight);

                            // Only the number band is converted to grayscale. The Mats are
                            // released after conversion back to a bitmap to free their native
                            // memory.
                            Mat src_mat = new Mat();
                            Utils.bitmapToMat(cardNumberRegion, src_mat);
                            Mat gray_mat = new Mat();
                            Imgproc.cvtColor(src_mat, gray_mat, Imgproc.COLOR_RGB2GRAY);
                            Bitmap processedBmp = ImageUtils.matToBitmap(gray_mat);
                            src_mat.release();
                            gray_mat.release();

                            // All three bands are cropped on every accepted frame, but a task
                            // starts only for fields with nothing pending. Each band is scaled up
                            // 2x first, and later readings of the name and expiry overwrite
                            // earlier ones.
                            if (!nameInProgress) {
                                nameInProgress = true;
                                Bitmap bm = Bitmap.createScaledBitmap(cardNameRegion, cardNameRegion.getWidth() * 2, cardNameRegion.getHeight() * 2, true);
                                recognizeText(bm, "CardHolderName");
                            }

                            if (!numberInProgress) {
                                numberInProgress = true;
                                Bitmap bm = Bitmap.createScaledBitmap(processedBmp, processedBmp.getWidth() * 2, processedBmp.getHeight() * 2, true);
                                recognizeText(bm, "CardNumber");
                            }

                            if (!expiryInProgress) {
                                expiryInProgress = true;
                                Bitmap bm = Bitmap.createScaledBitmap(cardExpiryRegion, cardExpiryRegion.getWidth() * 2, cardExpiryRegion.getHeight() * 2, true);
                                recognizeText(bm, "CardExpiryDate");
                            }

                        } else {

                            // putAll copies every fallback entry. This replaces a validated expiry
                            // date with the latest raw expiry reading, and adds the longest digit
                            // string read as the number.
                            if (!cardData.containsKey("CardNumber")) {
                                Log.d("CARD", "Executing fallback");
                                cardData.putAll(fallbackCardData);
                            }

                            // saveBitmap runs before createRedactedImage, which receives the same
                            // prefix. reduceFileSize then produces the file that is read as base64
                            // into FormData.
                            final String prefix = "tmp";
                            final String filepath = ImageUtils.saveBitmap(bmp, prefix);
                            final String outputPath = ImageUtils.createRedactedImage(prefix);

                            final String jsonPath = ImageUtils.reduceFileSize(outputPath, ImageUtils.maxLevel);
                            // On an IOException, IMAGE_NOT_CAPTURED is reported first. Execution
                            // continues, but the SUCCESS call below is then ignored by
                            // sendResultOnce.
                            try {
                                SessionState.labels.clear();
                                FormData.setCardImage(FileUtils.readFileAsBase64Text(new File(jsonPath)));
                            } catch (IOException e) {
                                Log.e("SDK", "" + e);
                                sendResultOnce(ResponseStatusCode.IMAGE_NOT_CAPTURED);
                            }

                            // The temporary files are deleted whether or not the read succeeded.
                            FileUtils.deleteFile(new File(filepath));
                            FileUtils.deleteFile(new File(outputPath));
                            FileUtils.deleteFile(new File(jsonPath));

                            cardData.put(CardImageType.CARD.toString(), FormData.getCardImage());

                            // Frames that arrive before the activity closes can reach this point
                            // again, but only the first report goes out.
                            sendResultOnce(ResponseStatusCode.SUCCESS);
                        }

                    } else {
                        // The crop is outside the tolerance area or narrower than 80% of the
                        // guide.
                        needsHint = true;
                        hintMessage = documentHint;
                    }

                } else {
                    // Keeps a closer or away hint from this result and falls back to the alignment
                    // hint only when none was set.
                    if (SdkUtils.isBlank(hintMessage))
                        hintMessage = documentHint;
                    needsHint = true;
                }
            }
        }

        // One UI update per frame, after all results are processed.
        updateHint(hintMessage, needsHint);
    }

    /**
     * documentAligned is true only when the frame ended with an accepted crop. When the message is
     * blank, as on an accepted frame, the hint layout is hidden.
     */
    private void updateHint(final String message, final boolean needsHint) {
        this.runOnUiThread(() -> {
            hintMessageText.setText(message);
            if (needsHint) {
                captureConfig.documentAligned = false;
            } else {
                captureConfig.documentAligned = true;
            }
            if (SdkUtils.isBlank(hintMessageText.getText().toString()))
                hintMessageLayout.setVisibility(View.GONE);
            else
                hintMessageLayout.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Places the hint 2% of the preview width below the guide's top. For example, 1080 * (0.25 +
     * 0.02) = 291.6 gives a top margin of 291.
     */
    @Override
    public void onPreviewConfigured(Size size, int rotation, RectF cardBoundary) {
        int h = size.getWidth();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = (int) (h * (captureConfig.guideRect.top + 0.02));
        hintMessageLayout.setLayoutParams(params);
    }

    private void readIntentBundle() {
        Intent intent = getIntent();
        cardDetectionBundle = intent.getBundleExtra("CARD_DETECTION_BUNDLE");
    }

    /**
     * Ignored once resultSent is set, whether by an earlier call or by onCaptureError.
     */
    private void sendResultOnce(ResponseStatusCode code) {
        if(!resultSent){
            resultSent = true;
            onCaptureError(code);
        }
    }

    /**
     * Prefers the image-processing response listener and otherwise casts the SDK response listener
     * to CardCaptureListener. Only SUCCESS and PERMISSION_NOT_GRANTED send cardData; other codes
     * send an empty HashMap. finish() is called right after scheduling, so when this runs off the
     * UI thread the listener is called later.
     */
    public void onCaptureError(final ResponseStatusCode code) {

        resultSent = true;

        if (null != ImageProcessingSDK.getInstance() &&
                null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == code) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(cardData, ResponseStatusCode.getResponse(code));
                    } else if (ResponseStatusCode.PERMISSION_NOT_GRANTED == code) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(cardData, ResponseStatusCode.getResponse(code));
                    } else {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(code));
                    }
                }
            });
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == code) {
                        ((CardCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(cardData, ResponseStatusCode.getResponse(code));
                    } else if (ResponseStatusCode.PERMISSION_NOT_GRANTED == code) {
                        ((CardCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(cardData, ResponseStatusCode.getResponse(code));
                    } else {
                        ((CardCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(code));
                    }
                }
            });
        }
        finish();
    }

    /**
     * Creates the recognizer lazily and keeps it until onDestroy. Rotation is 0 because the bitmap
     * is already upright. Task listeners registered without an executor run on the main thread.
     */
    private void recognizeText(Bitmap bmp, final String component) {

        InputImage image = InputImage.fromBitmap(bmp, 0);
        if (null == textRecognizer)
            textRecognizer = TextRecognition.getClient();
        textRecognizer.process(image)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(Text result) {

                        String text = extractText(result);

                        // The raw text is stored even when it is blank, so the debug overlay also
                        // shows empty readings.
                        componentTexts.put(component, text);

                        Log.d("CARD_DETECT", "CARD_DETECT:::: component: " + component + " length: " + (null == text ? 0 : text.length()) + " -BEFORE");
                        if (!SdkUtils.isBlank(text)) {

                            text = text.trim();

                            if (component.equalsIgnoreCase("CardNumber")) {

                                // Keeps digits only and accepts exactly 16. For example, "4111
                                // 1111 1111 1111" becomes "4111111111111111".
                                text = text.replaceAll(" ", "").replaceAll("[\r\n]+", "").replaceAll("[^0-9]", "");
                                if (text.length() == 16) {
                                    text = Strings.applyMask(text, "NNNNNNNNNNNNNNNN");
                                    if (NumberUtils.isNumber(text)) {
                                        Log.d("CARD_DETECT", "CARD_DETECT:::: component: " + component + " length: " + text.length() + " -AFTER");
                                        cardData.put(component, text);
                                    }
                                }

                                // Keep the longest number read so far for the fallback result.
                                if (fallbackCardData.containsKey(component)) {
                                    // Ties replace the stored value, and so does a blank stored
                                    // value. Fallback keeps the digit string even when it is not
                                    // 16 long.
                                    String existingText = fallbackCardData.get(component);
                                    if (SdkUtils.isBlank(existingText) || text.length() >= existingText.length())
                                        fallbackCardData.put(component, text);
                                } else {
                                    fallbackCardData.put(component, text);
                                }

                                // Only non-blank readings count toward numberAttempts. Blank
                                // readings clear the flag further down without counting, and
                                // failures never count.
                                numberInProgress = false;
                                numberAttempts++;
                                return;
                            } else if (component.equalsIgnoreCase("CardExpiryDate")) {
                                // Takes two characters on each side of the first slash, so "VALID
                                // THRU 12/25" becomes "12/25". A slash within the first two
                                // characters, or fewer than two characters after it, throws. The
                                // text is then left whole and only stored as fallback.
                                if (text.contains("/")) {
                                    try {
                                        int idx = text.indexOf("/");
                                        text = text.substring(idx - 2, idx + 3);
                                        if (NumberUtils.isNumber(text.replaceAll("/", ""))) {
                                            Log.d("CARD_DETECT", "CARD_DETECT:::: component: " + component + " length: " + text.length() + " -AFTER");
                                            cardData.put(component, text);
                                        }
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                    fallbackCardData.put(component, text);
                                }
                                expiryInProgress = false;
                                return;
                            } else if (component.equalsIgnoreCase("CardHolderName")) {
                                Log.d("CARD_DETECT", "CARD_DETECT:::: component: " + component + " length: " + text.length() + " -AFTER");
                                // Corrects letters, keeps only letters and whitespace, and
                                // uppercases. The result is stored even when it ends up empty.
                                text = CardDetectionActivity.correctOcrLetters(text);
                                text = text.replaceAll("[^a-zA-Z\\s]", "").toUpperCase();
                                cardData.put(component, text);
                                fallbackCardData.put(component, text);
                                nameInProgress = false;
                                return;
                            }
                        }

                        // Reached only for blank text: every non-blank branch above returns early.
                        if (component.equalsIgnoreCase("CardNumber"))
                            numberInProgress = false;
                        else if (component.equalsIgnoreCase("CardExpiryDate"))
                            expiryInProgress = false;
                        else if (component.equalsIgnoreCase("CardHolderName"))
                            nameInProgress = false;
                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A failure only clears the flag, so the next accepted frame
                                // retries that field.
                                e.printStackTrace();
                                if (component.equalsIgnoreCase("CardNumber"))
                                    numberInProgress = false;
                                else if (component.equalsIgnoreCase("CardExpiryDate"))
                                    expiryInProgress = false;
                                else if (component.equalsIgnoreCase("CardHolderName"))
                                    nameInProgress = false;
                            }
                        });
    }

    /**
     * Joins the trimmed element texts in block, line and element order with single spaces. Returns
     * an empty string when nothing was recognized.
     */
    private String extractText(Text text) {

        StringBuilder builder = new StringBuilder();
        final List<Text.TextBlock> blocks = text.getTextBlocks();
        if (blocks.size() == 0)
            return builder.toString();

        for (int i = 0; i < blocks.size(); i++) {
            List<Text.Line> lines = blocks.get(i).getLines();
            for (int j = 0; j < lines.size(); j++) {
                List<Text.Element> elements = lines.get(j).getElements();
                for (int k = 0; k < elements.size(); k++) {
                    Text.Element element = elements.get(k);
                    if (null != element && !SdkUtils.isBlank(element.getText())) {
                        String elementString = element.getText().trim();
                        // The first kept element gets no leading space; each later one is preceded
                        // by one.
                        if (SdkUtils.isBlank(builder.toString()))
                            builder.append(elementString);
                        else
                            builder.append(" ").append(elementString);
                    }
                }
            }
        }

        return builder.toString();
    }

    /**
     * The back key does nothing, so the exit button is the only way to leave without a result.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onDestroy() {
        // Releases the recognizer before the base teardown.
        if (null != textRecognizer)
            textRecognizer.close();
        super.onDestroy();
    }

    private void showDebugData(final String text) {
        this.runOnUiThread(() -> debugDataView.setText(text));
    }

    private CaptureConfig buildDetectionConfig() {

        CaptureConfig config = new CaptureConfig();

        // Guide rectangle given in fractions of the preview size.
        config.guideRect = new RectF(0.05f, 0.25f, 0.95f, 0.75f);

        // The idOutlineColor and detectedOutlineColor fields are set to white and green.
        config.idOutlineColor = Color.WHITE;
        config.detectedOutlineColor = Color.GREEN;
        config.showGuideRect = true;
        config.aspectRatio = previewHeight / (float) previewWidth;
        return config;
    }

    // Maps a rectangle given in fractions onto the frame rotated by 90 degrees.
    private RectF transposeRect(RectF original) {
        // Swaps axes for a 90-degree turn. For example, (0.05, 0.25, 0.95, 0.75) becomes (0.25,
        // 0.05, 0.75, 0.95), since newTop = 1 - (0.05 + 0.9).
        float newLeft = original.top;
        float newTop = 1 - (original.left + original.width());
        float newRight = newLeft + original.height();
        float newBottom = newTop + original.width();
        RectF newRect = new RectF(newLeft, newTop, newRight, newBottom);
        return newRect;
    }

    /**
     * Grows the rectangle by the given fractions and clamps the result to the range [0, 1].
     */
    private RectF expandRect(RectF rect, float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        float left = rect.left - offsetLeft > 0 ? rect.left - offsetLeft : 0;
        float top = rect.top - offsetTop > 0 ? rect.top - offsetTop : 0;
        float right = Math.min(rect.right + offsetRight, 1f);
        float bottom = Math.min(rect.bottom + offsetBottom, 1f);
        RectF newRect = new RectF(left, top, right, bottom);
        return newRect;
    }

    private void loadHintLabels(){
        // Each hint uses the SDK's label when it is non-blank and otherwise falls back to the
        // app's string resource.
        moveCloserHint = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_id_closer"))?ImageProcessingSDK.getLabelForKey("move_id_closer"):getString(R.string.move_id_closer);
        moveAwayHint = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_id_away"))?ImageProcessingSDK.getLabelForKey("move_id_away"):getString(R.string.move_id_away);
        glareHint = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture"))?ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture"):getString(R.string.too_much_glare_img_capture);
        barcodeHint = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle"))?ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle"):getString(R.string.align_barcode_inside_rectangle);
        documentHint = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle"))?ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle"):getString(R.string.align_document_inside_rectangle);
    }
}
