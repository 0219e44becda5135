/*
 * Lets the user draw regions on one captured image in a SnippetView, tie each to a form field, and
 * read each region's text with ML Kit. The view reports size changes and region add, remove, move
 * and resize through SnippetViewListener; the activity keeps the field-to-region mapping in the
 * static selectedRegions and hands it back to the view after each change. On done, each mapped
 * region is cropped from the static sourceBitmap and recognized asynchronously; once all have
 * answered, results is checked against the mandatory fields and sent to an SDK listener. initViews
 * must run before loadSettings, which styles the buttons it finds.
 */
package com.fenmevia.snippet;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.SnippetCaptureResultListener;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.FormData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SnippetCaptureActivity extends AppCompatActivity implements SnippetView.SnippetViewListener {

    private Bundle intentBundle;
    /**
     * Field key to flag map from the intent; a value of "Y" in any case marks the field mandatory.
     */
    private HashMap<String, String> snippetFields = new HashMap<String, String>();
    private SnippetView snippetView;
    /**
     * Spinner entries: the placeholder followed by the field keys in alphabetical order.
     */
    private ArrayList<String> fieldNames = new ArrayList<String>();
    /**
     * Static, so shared beyond this instance; replaced by a view-sized copy on the first size
     * change, and the bitmap every region is cropped from.
     */
    public static Bitmap sourceBitmap;
    private ImageView doneButton;
    private ImageView backButton;
    /**
     * Static map from field key to its region; each key holds one region, and assigning a key
     * again replaces its region.
     */
    public static HashMap<String, SnippetView.CropEntry> selectedRegions = new HashMap<String, SnippetView.CropEntry>();
    /**
     * Recognized text per field key, filled by the recognition callbacks; on success it also
     * receives the snippetImage entry.
     */
    private HashMap<String, String> results = new HashMap<String, String>();
    private boolean imageScaled = false;
    /**
     * Hex colour without the leading '#', which loadSettings adds before parsing.
     */
    private String outlineColor = "FFAD36";
    private float outlineAlpha = 1.0f;
    private String lastKey = "";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
        setContentView(R.layout.snippet_capture_layout);
        // Snippet data is cleared through the SDK only on a fresh start, not when the activity is
        // recreated with saved state.
        if (savedInstanceState == null) {
            ImageProcessingSDK.clearSnippetData();
        }
        initViews();
        loadSettings();
    }

    private void initViews() {
        doneButton = (ImageView) findViewById(R.id.done_button);
        backButton = (ImageView) findViewById(R.id.back_img_button);
        snippetView = (SnippetView) findViewById(R.id.snippet_image_view);
        snippetView.setSnippetViewInterface(this);
        snippetView.setScaleType(ImageView.ScaleType.CENTER);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recognizeText();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
    }

    private void loadSettings() {
        intentBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        // Requires the intent to carry this bundle and its field map.
        snippetFields = (HashMap<String, String>) intentBundle.getSerializable("SNIPPET_FIELD");
        TreeMap<String, String> sortedMap = new TreeMap<String, String>();
        sortedMap.putAll(snippetFields);
        fieldNames.add("Select Field");
        // The TreeMap orders the keys, so the spinner lists fields alphabetically after the
        // placeholder.
        fieldNames.addAll(sortedMap.keySet());
        sourceBitmap = ImageUtils.base64ToBitmap(FormData.getProductId());

        if (isLandscape(sourceBitmap.getWidth(), sourceBitmap.getHeight())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Bundle values override the defaults only when present.
        outlineColor = intentBundle.getString("ID_OUTLINE_COLOR", outlineColor);
        outlineAlpha = intentBundle.getFloat("ID_OUTLINE_ALPHA", outlineAlpha);

        // If the colour is blank or cannot be parsed, color stays 0 and is still applied as the
        // tint below.
        int color = 0;
        try {
            if (!SdkUtils.isBlank(outlineColor)) {
                color = Color.parseColor("#" + outlineColor);
            }
        } catch (Exception ex) {
        }

        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(color);
        backButton.setAlpha(outlineAlpha);

        doneButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.done_snippet));
        doneButton.setColorFilter(color);
        doneButton.setAlpha(outlineAlpha);
    }

    /**
     * Width equal to height counts as landscape.
     */
    public boolean isLandscape(int width, int height) {
        if (width < height) {
            return false;
        }
        return true;
    }


    @Override
    public void onSizeChanged(int length, int breadth) {

        // Only the first size change rescales; later changes keep that bitmap, sized to the view's
        // first reported size. With CENTER scaling and equal sizes, bitmap pixels line up with
        // view coordinates, which the crops in recognizeText use.
        if (!imageScaled) {
            imageScaled = true;
            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, length, breadth, false);
            snippetView.setImageBitmap(sourceBitmap);
        }

    }

    @Override
    public void onSnippetAdded(final SnippetView.CropEntry region) {
        // With exactly one field the region is assigned to it without a dialog, replacing any
        // earlier region, and updateSelectedRegions passes the view only regions still mapped.
        // With zero or several fields the dialog is shown.
        if (snippetFields.size() == 1) {
            for (String key : snippetFields.keySet()) {
                SnippetCaptureActivity.selectedRegions.put(key, region);
            }
            updateSelectedRegions();
        } else {
            showFieldDialog(region);
        }
    }

    @Override
    public void onSnippetRemoved(SnippetView.CropEntry region) {
        removeRegion(region);
    }

    @Override
    public void onSnippetMoved(SnippetView.CropEntry newRegion, SnippetView.CropEntry oldRegion) {
        // The field is found by the old region's timestamp; a region never assigned to a field
        // yields no key, so the move is not recorded and no label is set.
        String oldKey = removeRegion(oldRegion);
        if (!SdkUtils.isBlank(oldKey)) {
            SnippetCaptureActivity.selectedRegions.put(oldKey, newRegion);
            updateSelectedRegions();
            snippetView.setSnippetLabel(newRegion, oldRegion.label);
        }
    }

    @Override
    public void onSnippetResized(SnippetView.CropEntry newRegion, SnippetView.CropEntry oldRegion) {
        // Same lookup as for a move: the resized region keeps the old region's field and label
        // only when the old one was mapped.
        String oldKey = removeRegion(oldRegion);
        if (!SdkUtils.isBlank(oldKey)) {
            SnippetCaptureActivity.selectedRegions.put(oldKey, newRegion);
            updateSelectedRegions();
            snippetView.setSnippetLabel(newRegion, oldRegion.label);
        }
    }

    /**
     * Joins every word of every line of every block with single spaces under key, in the
     * recognizer's order; e.g. words "Total" and "12.50" give "Total 12.50". No blocks stores an
     * empty string, so the field still counts as present.
     */
    private void extractText(Text text, String key){
        List<Text.TextBlock> textBlocks = text.getTextBlocks();
        if (textBlocks.size() == 0) {
            results.put(key,"");
            return;
        }

        for (int i = 0; i < textBlocks.size(); i++) {
            Text.TextBlock textBlock = textBlocks.get(i);
            List<Text.Line> lines = textBlock.getLines();
            for (int j = 0; j < lines.size(); j++) {
                Text.Line line = lines.get(j);
                List<Text.Element> elements = line.getElements();
                for (int k = 0; k < elements.size(); k++) {
                    Text.Element element = elements.get(k);
                    if (results.containsKey(key)) {
                        String value = results.get(key);
                        value = value + " " + element.getText();
                        results.put(key, value);
                    } else {
                        results.put(key, element.getText());
                    }
                }
            }
        }
    }

    // Remembers the last field key.
    private String findLastKey() {
        // The key left in lastKey is the last in HashMap iteration order, not the last added; an
        // empty map leaves it empty.
        Iterator it = selectedRegions.keySet().iterator();
        lastKey = "";

        while (it.hasNext()) {
            lastKey = (String) it.next();
        }
        return lastKey;
    }

    private void recognizeText() {
        findLastKey();

        // With no regions the capture is reported as cancelled and the activity finishes; the
        // toast is shown after that.
        if(selectedRegions.isEmpty()){
            cancel();
            Toast.makeText(getApplicationContext(), getString(R.string.mapping_add_field_msg), Toast.LENGTH_LONG).show();
            return;
        }

        // Results are delivered once every field's recognition has answered, in whatever order.
        results.clear();
        // A one-element array so the anonymous callbacks can decrement it; e.g. three regions
        // start it at 3, and whichever callback brings it to 0 calls finishIfValid. Task listeners
        // added without an executor run on the main thread, so the decrements do not interleave.
        final int[] pending = {selectedRegions.size()};
        for (Map.Entry<String, SnippetView.CropEntry> entry : selectedRegions.entrySet()) {
            final String mapKey = entry.getKey();

            final SnippetView.CropEntry selectedRect = entry.getValue();

            Rect region = selectedRect.rect;

            // Bitmap.createBitmap requires the rectangle to lie inside sourceBitmap, so regions
            // must be in the scaled bitmap's coordinates.
            Bitmap snippetBitmap = Bitmap.createBitmap(sourceBitmap, region.left, region.top, region.width(), region.height());

            InputImage inputImage = InputImage.fromBitmap(snippetBitmap, 0);

            // A new recognizer per region, closed in whichever callback runs.
            final TextRecognizer recognizer = TextRecognition.getClient();

            recognizer.process(inputImage).addOnSuccessListener(new OnSuccessListener<Text>() {
                @Override
                public void onSuccess(Text text) {
                    recognizer.close();
                    extractText(text, mapKey);
                    if (--pending[0] == 0) {
                        finishIfValid();
                        return;
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    recognizer.close();
                    // A failed region still records an empty string, so it counts as filled for
                    // the mandatory check.
                    results.put(mapKey, "");
                    e.printStackTrace();
                    if (--pending[0] == 0) {
                        finishIfValid();
                        return;
                    }
                }
            });
        }
    }

    /**
     * Removes every entry whose region has the same timestamp as r, through the iterator so the
     * map can change while being walked, and returns the key of the last match or null when none
     * matched.
     */
    private String removeRegion(SnippetView.CropEntry r) {
        String key = null;
        if (!SnippetCaptureActivity.selectedRegions.isEmpty()) {
            Iterator<String> it = SnippetCaptureActivity.selectedRegions.keySet().iterator();
            while (it.hasNext()) {
                String s = it.next();
                SnippetView.CropEntry current = SnippetCaptureActivity.selectedRegions.get(s);
                if (current.timestamp == r.timestamp) {
                    it.remove();
                    key = s;
                }
            }
        }

        return key;
    }

    private void showFieldDialog(final SnippetView.CropEntry region) {

        // The locale is set again before building the dialog so its texts follow the SDK language.
        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the user must press Cancel, which also deletes the drawn region from
        // the view, or Add.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.snippet_dialog);
        dialog.show();

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_btn);
        Button addButton = (Button) dialog.findViewById(R.id.add_btn);
        Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerField);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fieldNames);
        spinner.setAdapter(dataAdapter);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snippetView.removeSnippet(region);
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key = (String) spinner.getSelectedItem();
                // The placeholder is rejected and the dialog stays open; otherwise the region is
                // stored under the chosen key, replacing any region that key held, and the view
                // gets the updated list and the label.
                if (!"Select Field".equalsIgnoreCase(key)) {
                    selectedRegions.put(key, region);
                    updateSelectedRegions();
                    snippetView.setSnippetLabel(region, key);
                    dialog.dismiss();
                }
            }
        });
    }

    private void updateSelectedRegions() {
        // The view receives a copy of the currently mapped regions through retainSnippets.
        Collection<SnippetView.CropEntry> regions = selectedRegions.values();
        ArrayList<SnippetView.CropEntry> regionList = new ArrayList<SnippetView.CropEntry>(regions);
        snippetView.retainSnippets(regionList);
    }

    private void cancel() {
        notifyResult(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }

    private void finishIfValid() {
        // When a mandatory field is missing the activity stays open with the toast, and results
        // keeps its values until the next done press clears it.
        if (allMandatoryFilled()) {
            notifyResult(ResponseStatusCode.SUCCESS);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Please select mandatory field", Toast.LENGTH_LONG).show();
        }
    }

    public void notifyResult(ResponseStatusCode status) {
        // When the image-processing listener is set it gets the result; otherwise the SDK's
        // general listener is cast to SnippetCaptureResultListener. In both branches SUCCESS sends
        // results plus a snippetImage entry holding the base64 image string, OPERATION_CANCEL
        // sends an empty map, and other statuses send nothing.
        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == status) {
                        results.put("snippetImage", FormData.getProductId());
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(results, ResponseStatusCode.getResponse(status));
                    } else if (ResponseStatusCode.OPERATION_CANCEL == status) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == status) {
                        results.put("snippetImage", FormData.getProductId());
                        ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(results, ResponseStatusCode.getResponse(status));
                    } else if (ResponseStatusCode.OPERATION_CANCEL == status) {
                        ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
            });
        }
    }

    private boolean allMandatoryFilled() {

        // A field is filled when results has its key, whatever its text; e.g. with {amount=Y,
        // note=N} and results {amount=""}, the check passes. Fields not flagged "Y" are never
        // required.
        boolean filled = true;
        Iterator<Map.Entry<String, String>> it = snippetFields.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            if (pair.getValue().equalsIgnoreCase("Y")) {
                if (!results.containsKey(pair.getKey())) {
                    filled = false;
                }
            }
        }
        return filled;
    }

    /**
     * Empty so the system back key does nothing; only the back arrow cancels.
     */
    @Override
    public void onBackPressed() {

    }
}
