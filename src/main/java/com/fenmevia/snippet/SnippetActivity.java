/*
 * Lets the user mark rectangular regions of one captured image, name each after a form field, and
 * read the text inside them. onCreate builds the views, then loadImage decodes and scales the
 * image into the crop view, which must already exist, then setupListeners wires the toolbar. The
 * add dialog stores each crop's rectangle and thumbnail under the chosen field name, and the
 * delete dialog removes them from the same maps. The done button runs Mobile Vision text
 * recognition over the whole displayed bitmap, joins the words that fall inside each rectangle,
 * sends the per-field text to the SDK's response listener and finishes.
 */
package com.fenmevia.snippet;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.core.Logger2;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.FormData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SnippetActivity extends AppCompatActivity {

    private CropImageView snippetImage;
    private Bundle intentBundle;
    /**
     * Crop rectangles keyed by field display name; insertion order fixes the order of rows in the
     * delete dialog, and re-adding a field replaces its rectangle without moving its position.
     */
    private LinkedHashMap<String, CropImageView.CropRect> snippetRects = new LinkedHashMap<String, CropImageView.CropRect>();
    /**
     * Recognized text per field, rebuilt on every done press and passed by reference to the
     * listener on success.
     */
    private LinkedHashMap<String, String> snippetValues = new LinkedHashMap<>();
    private ImageView addButton;
    private ImageView backButton;
    private ImageView doneButton;
    private ImageView deleteButton;
    /**
     * Field chosen in the add dialog's spinner, or null while the placeholder entry is selected;
     * the add button does nothing while it is null.
     */
    private String selectedField;
    /**
     * Field map read from the intent bundle; only its values are shown in the spinner, and those
     * values become the keys of the snippet maps.
     */
    private HashMap<String, String> snippetFields;
    private Dialog deleteDialog;
    /**
     * Cropped thumbnails under the same keys as snippetRects, shown beside each row of the delete
     * dialog.
     */
    private HashMap<String, Bitmap> snippetBitmaps = new HashMap<String, Bitmap>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snippet_capture);

        initViews();

        loadImage();
        setupListeners();
    }


    private void initViews() {
        snippetImage = (CropImageView) findViewById(R.id.snippetImage);
        addButton = (ImageView) findViewById(R.id.add_snippet);
        doneButton = (ImageView) findViewById(R.id.done_snippet);
        backButton = (ImageView) findViewById(R.id.back_img_button);
        deleteButton = (ImageView) findViewById(R.id.delete_snippet);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(Color.parseColor("#000000"));
    }

    private void loadImage() {
        // Requires the launching intent to carry this bundle; snippetImage is used below, so
        // initViews must have run first.
        intentBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        snippetFields = (HashMap<String, String>) intentBundle.getSerializable("SNIPPET_FIELD");
        // The image is decoded from the base64 string returned by FormData.getProductId().
        Bitmap bitmap = ImageUtils.base64ToBitmap(FormData.getProductId());
        Bitmap destBitmap;
        // Width equal to height counts as landscape, so a square image locks the sensor-landscape
        // orientation.
        if (isLandscape(bitmap.getWidth(), bitmap.getHeight())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // Both branches stretch the bitmap to exactly the current display width and height, so
            // the image's aspect ratio is not kept when it differs from the screen's.
            destBitmap = Bitmap.createScaledBitmap(bitmap, getScreenWidth(), getScreenHeight(), true);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            destBitmap = Bitmap.createScaledBitmap(bitmap, getScreenWidth(), getScreenHeight(), true);
        }
        snippetImage.setImageBitmap(destBitmap);
    }


    private void setupListeners() {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows are built from the keys of snippetRects, so the dialog lists fields in the
                // order they were first added.
                List<String> dataList = new ArrayList<>();
                for (Map.Entry<String, CropImageView.CropRect> entry : snippetRects.entrySet()) {
                    dataList.add(entry.getKey());
                }
                // The adapter keeps this same list as its backing list, so a row removed inside
                // the adapter also disappears from the ListView.
                SnippetRowAdapter adapter = new SnippetRowAdapter(SnippetActivity.this, R.layout.delete_snippet_row_view, dataList);
                deleteDialog = new Dialog(SnippetActivity.this);
                deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                deleteDialog.setContentView(R.layout.delete_snippet_dialog);
                ListView listView = (ListView) deleteDialog.findViewById(R.id.component_list);
                listView.setAdapter(adapter);
                Button positiveButton = (Button) deleteDialog.findViewById(R.id.positive_button);
                // The positive button only closes the dialog; each deletion already took effect
                // when its row's icon was tapped.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteDialog.dismiss();
                    }
                });

                deleteDialog.show();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });


        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first so text from an earlier press is never appended to.
                snippetValues.clear();
                // With no regions the user gets a toast and the activity stays open.
                if (snippetRects.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.mapping_add_field_msg), Toast.LENGTH_LONG).show();
                } else {
                    // Recognition runs once on the whole displayed bitmap, not on the individual
                    // crops; regions are matched afterwards by comparing their rectangles directly
                    // with the recognizer's bounding boxes.
                    Bitmap bmp = snippetImage.getBitmap();
                    TextRecognizer textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
                    Frame frame = new Frame.Builder().setBitmap(bmp).build();
                    SparseArray<TextBlock> items = textRecognizer.detect(frame);
                    // The recognizer is released right after its single detect call, since a new
                    // one is built on each press.
                    textRecognizer.release();
                    List<Text> textList = new ArrayList<>();
                    // Each block's components are its lines, so textList collects lines rather
                    // than whole blocks.
                    for (int index = 0; index < items.size(); index++) {
                        TextBlock textBlock = items.valueAt(index);
                        for (Text text : textBlock.getComponents()) {
                            textList.add(text);
                        }
                    }

                    // Lines are ordered top to bottom and, at equal top, left to right, so words
                    // reach each value in reading order; e.g. tops 40 and 12 come out 12 then 40,
                    // and two lines both at top 40 with lefts 300 and 20 come out 20 then 300.
                    // Lines whose tops differ by even one pixel are ordered by top alone.
                    Collections.sort(textList, new Comparator() {
                        private int compareTexts(Text o1, Text o2) {
                            int diff1 = o1.getBoundingBox().top - o2.getBoundingBox().top;
                            int diff2 = o1.getBoundingBox().left - o2.getBoundingBox().left;
                            if (diff1 != 0) {
                                return diff1;
                            }
                            return diff2;
                        }

                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareTexts((Text) o1, (Text) o2);
                        }
                    });

                    for (Text text : textList) {
                        if (null != text && null != text.getValue()) {
                            // A line's components are its words, so each word is tested on its own
                            // against every region and lands in several fields when regions
                            // overlap.
                            for (Text currentText : text.getComponents()) {
                                for (Map.Entry<String, CropImageView.CropRect> entry : snippetRects.entrySet()) {
                                    CropImageView.CropRect rect = entry.getValue();
                                    // The recognized text must lie within the cropped area, allowing a 10px margin.
                                    String key = entry.getKey();
                                    Logger2.logDebug("Snippet", "Key: " + key);
                                    // Rect.contains needs the whole word box inside the enlarged
                                    // rectangle; e.g. a region 100,200 to 300,250 accepts words
                                    // within 90,190 to 310,260, and a word crossing that border is
                                    // dropped.
                                    if (new Rect(rect.left - 10, rect.top - 10, rect.right + 10, rect.bottom + 10).contains(currentText.getBoundingBox())) {
                                        // Words for a field are joined with single spaces in
                                        // sorted order, e.g. "Invoice" then "42" gives "Invoice
                                        // 42".
                                        if (snippetValues.containsKey(key)) {
                                            String value = snippetValues.get(key);
                                            value = value + " " + currentText.getValue();
                                            Logger2.logDebug("Snippet", "Append Data:    " + value);
                                            snippetValues.put(key, value);
                                        } else {
                                            snippetValues.put(key, currentText.getValue());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Fields whose region matched no word are absent from snippetValues rather
                    // than empty.
                    finishWithResults();
                }
            }
        });
    }

    private void showAddDialog() {

        // Cleared so a field picked in an earlier dialog is not reused while the spinner sits on
        // the placeholder.
        selectedField = null;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.snippet_dialog);
        dialog.show();

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_btn);
        Button addButton = (Button) dialog.findViewById(R.id.add_btn);
        Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerField);
        List<Object> fieldList = new ArrayList<>();
        // The placeholder comes first; selecting it sets selectedField back to null.
        fieldList.add("Select Field");
        // With no field map the spinner holds only the placeholder and nothing can be added.
        if(null!=snippetFields) {
            // Field names appear in the HashMap's iteration order, not sorted.
            for (Map.Entry<String, String> entry : snippetFields.entrySet()) {
                fieldList.add(entry.getValue());
            }
        }
        ArrayAdapter<Object> dataAdapter = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, fieldList);
        spinner.setAdapter(dataAdapter);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The comparison ignores case, so a field whose display name equals the
                // placeholder in any case can never be chosen.
                if (!adapterView.getItemAtPosition(i).toString().equalsIgnoreCase("Select Field")) {
                    selectedField = adapterView.getItemAtPosition(i).toString();
                } else {
                    selectedField = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored until a real field is picked; the dialog stays open.
                if (selectedField == null) {
                    return;
                }
                try {
                    // The crop and its rectangle come from the crop view's current selection;
                    // choosing the same field again overwrites both its thumbnail and its
                    // rectangle.
                    Bitmap destBitmap = snippetImage.getCroppedImage();
                    CropImageView.CropRect cropRect = snippetImage.getCroppedRect();
                    snippetBitmaps.put(selectedField,destBitmap);

                    snippetRects.put(selectedField, cropRect);
                    dialog.dismiss();
                }catch (Exception ex){
                    // A failure while cropping ends the whole capture: the listener is called
                    // directly with an empty map and the error status, without notifyResult's null
                    // checks, and the activity finishes.
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                    finish();
                }
            }
        });
    }

    private void cancel() {
        notifyResult(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }

    private void finishWithResults() {
        notifyResult(ResponseStatusCode.SUCCESS);
        finish();
    }


    /**
     * Does nothing when the SDK instance or its listener is missing. SUCCESS delivers the live
     * snippetValues map, OPERATION_CANCEL an empty map, and any other status nothing. Called from
     * the UI thread, runOnUiThread runs the block at once, so the listener sees the result before
     * the following finish().
     */
    public void notifyResult(ResponseStatusCode status) {
        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == status) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(snippetValues, ResponseStatusCode.getResponse(status));
                    } else if (ResponseStatusCode.OPERATION_CANCEL == status) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
            });
        }
    }


    /**
     * Empty so the system back key neither cancels nor closes the screen; only the back arrow
     * cancels.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * Reads fresh display metrics on each call, so the size reflects the display at that moment.
     */
    private int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * True when width >= height, e.g. 1200x800 and 800x800 are landscape, 800x1200 is not.
     */
    public boolean isLandscape(int width, int height) {
        if (width < height) {
            return false;
        }
        return true;
    }

    /**
     * Builds the delete dialog's rows: field name, its cropped thumbnail and a removal icon.
     */
    private class SnippetRowAdapter extends ArrayAdapter<String> {
        List<String> items;

        public SnippetRowAdapter(Context context, int resourceId,
                                 List<String> items) {
            super(context, resourceId, items);
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Recycled rows are reused; the tag, thumbnail and listener are set again on every
            // call so they always match the current position.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.delete_snippet_row_view, null);
            }
            TextView text = (TextView) rowView.findViewById(R.id.title);
            ImageView image = (ImageView) rowView.findViewById(R.id.subtitle);
            // The row position is stored on the icon and read back in the click handler.
            image.setTag(position);
            ImageView croppedImage = (ImageView) rowView.findViewById(R.id.croppedImage);
            croppedImage.setImageBitmap(snippetBitmaps.get(items.get(position)));
            text.setText(items.get(position));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removing the field from both maps and from the backing list, then notifying,
                    // rebuilds the rows, so later rows shift up by one and their tags are
                    // refreshed.
                    int position = (Integer) view.getTag();
                    snippetRects.remove(items.get(position));
                    snippetBitmaps.remove(items.get(position));
                    items.remove(position);
                    notifyDataSetChanged();

                }
            });
            return rowView;
        }
    }

}
