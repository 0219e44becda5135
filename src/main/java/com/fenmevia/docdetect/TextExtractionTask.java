/*
 * Runs OCR on each layout component's rectangle of the source bitmap and delivers a name-to-text
 * map once every component has answered. doInBackground only starts one ML Kit recognition per
 * component and returns at once. Each success or failure callback marks its component done, and
 * when none remain pending, the map goes to the listener on the UI thread. running stays true from
 * construction until that delivery. Failed components are marked done but get no entry in the map.
 */
package com.fenmevia.docdetect;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.CalveRia.Component;
import com.CalveRia.OCRLayoutDefs;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.opencv.core.Rect;

public class TextExtractionTask extends AsyncTask<String, String , String> {

    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    private MrzDataListener listener;
    private OCRLayoutDefs layoutDefs;
    /**
     * Replaced by valueMap at delivery, so it is the same map the listener receives.
     */
    private HashMap<String, String> results = new HashMap<>();
    public boolean running;

    /**
     * running is set here, so it is already true before execute is called.
     */
    public TextExtractionTask(MrzDataListener listener, Bitmap source, Bitmap result, OCRLayoutDefs layoutDefs) {
        this.listener = listener;
        sourceBitmap = source;
        resultBitmap = result;
        this.layoutDefs = layoutDefs;
        running = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    protected String runOcr(String... strings) {

        ArrayList<Component> componentList = layoutDefs.getComponents();

        // Both maps are keyed by component name, so components sharing a name count as one entry.
        HashMap<String , Boolean> doneMap = new HashMap<>();
        HashMap<String , String> valueMap = new HashMap<>();
        for (Component component : componentList) {
            doneMap.put(component.getName() , false);
        }
        for (Component component : componentList) {

            String name = component.getName();

            synchronized (doneMap) {
                doneMap.put(name , false);
            }

            Log.d("TEXT" , "TEXT::: text: name: "+name);

            // The rectangle is in source bitmap pixels and must lie inside it, or createBitmap
            // throws and the loop stops.
            Rect rect = component.getComponentRect();

            InputImage image = InputImage.fromBitmap(Bitmap.createBitmap(sourceBitmap, rect.x, rect.y, rect.width, rect.height), 0);

            TextRecognizer recognizer = TextRecognition.getClient();
            recognizer
                    .process(image)
                    .addOnSuccessListener(
                            new OnSuccessListener<Text>() {
                                @Override
                                public void onSuccess(Text result) {

                                    String value = extractText(result);

                                    Log.d("TEXT" , "TEXT::: text: name: "+name+" value: "+value);

                                    recognizer.close();
                                    synchronized (doneMap) {
                                        doneMap.put(name , true);
                                        valueMap.put(name , value);
                                    }

                                    publishIfComplete(doneMap , valueMap);

                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {

                                    // The component is marked done without a value, so it is
                                    // absent from the delivered map rather than mapped to an empty
                                    // string.
                                    recognizer.close();
                                    synchronized (doneMap) {
                                        doneMap.put(name , true);
                                    }

                                    publishIfComplete(doneMap , valueMap);
                                }
                            });
        }
        // Returns null at once, so onPostExecute receives null and is not tied to OCR completion.
        return null;
    }

    /**
     * Calls AsyncTask's own onPostExecute, not the override below.
     */
    protected void finish(String msg) {
        super.onPostExecute(msg);
    }

    /**
     * Trims each non-blank element and joins all of them across blocks and lines with single
     * spaces, so lines "John" and "Smith" give "John Smith"; no text gives "".
     */
    private String extractText(Text result) {
        StringBuilder builder = new StringBuilder();
        List<Text.TextBlock> blocks = result.getTextBlocks();
        if (blocks.size() == 0) {
            return builder.toString();
        }
        for (int i = 0; i < blocks.size(); i++) {
            List<Text.Line> lines = blocks.get(i).getLines();
            for (int j = 0; j < lines.size(); j++) {
                List<Text.Element> elements = lines.get(j).getElements();
                for (int k = 0; k < elements.size(); k++) {
                    Text.Element element = elements.get(k);
                    if (element == null || SdkUtils.isBlank(element.getText())) {
                        continue;
                    }
                    String text = element.getText().trim();
                    if (SdkUtils.isBlank(builder.toString())) {
                        builder.append(text);
                    } else {
                        builder.append(" ");
                        builder.append(text);
                    }
                }
            }
        }
        return builder.toString();
    }


    private void publishIfComplete(HashMap<String, Boolean> doneMap, HashMap<String, String> valueMap) {
        // Completion means no value in doneMap is false; with an empty component list this is
        // never called, so no delivery happens and running stays true.
        boolean complete;
        synchronized (doneMap) {
            complete = !doneMap.values().contains(false);
        }

        if (complete) {
            // All components are done: deliver the results on the UI thread
            AppContext.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread of the activity returned by AppContext.getActivity.
                    results = valueMap;
                    running = false;
                    listener.onParsed(resultBitmap , results);
                }
            });
        }
    }


    @Override
    protected void onPostExecute(String msg) {
        finish(msg);
    }

    @Override
    protected String doInBackground(String... strings) {
        return runOcr(strings);
    }
}
