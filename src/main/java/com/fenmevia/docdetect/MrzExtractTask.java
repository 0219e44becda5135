/*
 * Reads a machine-readable zone from one bitmap. recognize crops a horizontal band set as
 * percentages in CaptureConfig and runs ML Kit text recognition on it. On success it normalizes
 * the text, turns K misreads back into fillers and parses the result with MrzParser. Every path
 * ends by calling the listener's onMrzFrameProcessed with the original bitmap and clearing
 * processing: upright text, tilted text and recognition failure alike. Parsed data is null
 * whenever the text is tilted, recognition fails, or parsing or mapping throws.
 */
package com.fenmevia.docdetect;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.CalveRia.Component;
import com.CalveRia.OCRLayoutDefs;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.fenmevia.acquisitionapp.mrz.MrzParser;
import com.fenmevia.acquisitionapp.mrz.MrzResult;
import com.fenmevia.acquisitionapp.mrz.Strings;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.passivefacedetection.FaceImageAnalyzer;

import java.util.List;
import java.util.Map;

public class MrzExtractTask {


    Bitmap bitmap;
    MrzFrameListener listener;
    OCRLayoutDefs layoutDefs;
    CaptureConfig options;
    /**
     * Set true when recognize starts and cleared only in the asynchronous callbacks, so callers
     * can poll it to avoid overlapping runs.
     */
    public boolean processing;
    FaceImageAnalyzer faceResult;
    /**
     * Holds the angle from the last successful recognition; the failure callback reports whatever
     * value was left, initially 0.
     */
    double angle;


    public MrzExtractTask(MrzFrameListener listener, Bitmap bmp, OCRLayoutDefs layoutDefs,
                          CaptureConfig options, FaceImageAnalyzer faceResult) {
        this.listener = listener;
        this.bitmap = bmp;
        this.layoutDefs = layoutDefs;
        this.options = options;
        this.faceResult = faceResult;
    }

    public void recognize() {

        processing = true;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // top is mrzTop percent of the height, and bottom holds the band's height, not its lower
        // edge: height 1000, mrzTop 70 and mrzBottom 95 give top 700 and a 250-pixel band.
        int top = (int) (height * (options.mrzTop / 100));
        int bottom = (int) (height * (options.mrzBottom - options.mrzTop) / 100);

        // createBitmap throws if the band leaves the bitmap or is empty, so the percentages must
        // satisfy 0 <= mrzTop < mrzBottom <= 100.
        InputImage image = InputImage.fromBitmap(Bitmap.createBitmap(bitmap, 0, top, width, bottom), 0);
        final TextRecognizer recognizer = TextRecognition.getClient();
        recognizer
                .process(image)
                .addOnSuccessListener(
                        new OnSuccessListener<Text>() {
                            @Override
                            public void onSuccess(Text text) {
                                // The window accepts text within five degrees of horizontal either
                                // way, so 358 passes while 10 is rejected and reported with null
                                // data.
                                angle = IDCaptureModelActivity.calculateTextAngle(text);
                                if (angle < 5 || angle > 355) {
                                    // text is roughly horizontal

                                    String original = extractText(text);
                                    String processed = original;
                                    // Blank text skips normalization, so processed stays that
                                    // blank string and goes straight to filler repair and parsing.
                                    if (!SdkUtils.isBlank(original)) {
                                        Log.d("MRZ_TASK" , "extractTextFromImage ##### original: "+original);
                                        Component mrzComp = layoutDefs.getMrzComponent();
                                        if (mrzComp != null) {
                                            // The MRZ component's format is applied as a mask to
                                            // the raw text before cleanup; without such a
                                            // component the raw text is kept.
                                            processed = Strings.applyMask(original, mrzComp.getFormat());
                                        }

                                        // remove punctuation
                                        processed = processed.replaceAll("[;\',:\\.\\-\\!\\?]","");// no punctuation
                                        // trim whitespace
                                        processed = processed.trim();
                                        // convert to upper case
                                        processed = processed.toUpperCase();
                                        // replace guillemets with fillers
                                        processed = processed.replaceAll("«", "<");

                                        // A passport MRZ has two lines. When recognition returns
                                        // three, a third line ending in a digit is taken as a
                                        // split-off tail of the second and joined to it; otherwise
                                        // it is dropped. For example, lines A, B1, B2 ending in 7
                                        // become A and B1B2.
                                        if (options.scanPassport) {
                                            String pp[] = processed.split("\n");
                                            if (pp.length ==3) {
                                                Log.d("MRZ_TASK" , "extractTextFromImage PP correction : before TEXT: "+processed);
                                                // split drops trailing empty strings, so the third
                                                // element is never empty here and the index is in
                                                // range.
                                                String last = pp[2].charAt(pp[2].length()-1) +"";
                                                try {
                                                    // parseInt serves only as a digit test; its result
                                                    // is discarded.
                                                    Integer.parseInt(last);
                                                    processed = pp[0] + "\n" + pp[1] + pp[2];
                                                } catch (NumberFormatException ex) {
                                                    processed = pp[0] + "\n" + pp[1];
                                                }
                                                Log.d("MRZ_TASK" , "extractTextFromImage PP correction : after TEXT: "+processed);
                                            }
                                        }


                                        Log.d("MRZ_TASK", "extractTextFromImage ##### processed: " + processed);
                                    }
                                    // parsedString is used only for logging; parsed stays null
                                    // unless both parse and toMap succeed.
                                    String parsedString = "";
                                    Map<String, String> parsed = null;
                                    try {

                                        MrzResult parsedResult = null;
                                        try {
                                            // If either repair step throws, parsing still goes
                                            // ahead with whatever processed held at that moment.
                                            processed = collapseFillers(processed);
                                            processed = moveFillersToEnd(processed);

                                        }catch (Exception x) {
                                            Log.d("MRZ", "Exception while removing K" + x);
                                        }



                                        try {
                                        // A parse exception is printed and leaves parsedResult
                                        // null, so the listener receives null data.
                                        parsedResult = MrzParser.parse(processed);
                                        }catch (Exception x) {
                                            x.printStackTrace();
                                        }
                                        if (parsedResult != null) {
                                            parsedString = parsedResult.toString();
                                            try {
                                                parsed = MrzParser.toMap(parsedResult);
                                            } catch (Exception x) {
                                                x.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d("MRZ_TASK" , "extractTextFromImage ##### exception: "+e);
                                    }

                                    Log.d("MRZ_TASK" , "extractTextFromImage   plain: "+processed);
                                    Log.d("MRZ_TASK" , "extractTextFromImage  parsed: "+parsedString);

                                    // The listener runs before processing is cleared, so code
                                    // polling the flag during the callback still sees true.
                                    listener.onMrzFrameProcessed(bitmap, parsed, angle, faceResult);
                                    processing = false;
                                } else {
                                    listener.onMrzFrameProcessed(bitmap, null, angle, faceResult);
                                    processing = false;
                                }
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                e.printStackTrace();
                                listener.onMrzFrameProcessed(bitmap, null, angle, faceResult);
                                processing = false;
                            }
                        })
                .addOnCompleteListener(
                        new OnCompleteListener<Text>() {
                            @Override
                            public void onComplete(@NonNull Task<Text> task) {
                                recognizer.close();
                            }
                        });

    }

    /**
     * Joins recognized lines with newlines and concatenates a line's elements with no separator
     * after removing their spaces, so elements "AB C" and "DE" become "ABCDE". A newline is added
     * only once the builder holds non-blank text, so no empty first line appears.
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
                if (!SdkUtils.isBlank(builder.toString())) {
                    builder.append("\n");
                }
                List<Text.Element> elements = lines.get(j).getElements();
                for (int k = 0; k < elements.size(); k++) {
                    Text.Element element = elements.get(k);
                    if (element == null || SdkUtils.isBlank(element.getText())) {
                        continue;
                    }
                    String text = element.getText().trim().replaceAll(" ", "");
                    if (SdkUtils.isBlank(builder.toString())) {
                        builder.append(text);
                    } else {
                        builder.append(text);
                    }
                }
            }
        }

        return builder.toString();
    }


    /**
     * Replaces a run of K between two fillers with fillers of the same length, so "<KK<" becomes
     * "<<<<"; the run lengths handled are seven, six, five, three, two and one, longest first.
     * replaceAll does not reuse a filler shared by adjacent runs, so "<K<K<" first becomes
     * "<<<K<". The recursive call then finishes it as "<<<<<". Each pass removes at least one K,
     * so the recursion ends.
     */
    private String collapseFillers(String processed) {
        // turn runs of K between fillers into fillers
        if (processed.contains("<KKKKKKK<")) {
            processed = processed.replaceAll("<KKKKKKK<", "<<<<<<<<<");
            if (processed.contains("<KKKKKKK<")) {
                processed = collapseFillers(processed);
            }
        }
        if(processed.contains("<KKKKKK<")) {
            processed = processed.replaceAll("<KKKKKK<", "<<<<<<<<");
            if(processed.contains("<KKKKKK<")) {
                processed = collapseFillers(processed);
            }
        }
        if(processed.contains("<KKKKK<")) {
            processed = processed.replaceAll("<KKKKK<", "<<<<<<");
            if(processed.contains("<KKKKK<")) {
                processed = collapseFillers(processed);
            }
        }
        if(processed.contains("<KKK<")) {
            processed = processed.replaceAll("<KKK<", "<<<<<");
            if(processed.contains("<KKK<")) {
                processed = collapseFillers(processed);
            }
        }
        if(processed.contains("<KK<")) {
            processed = processed.replaceAll("<KK<", "<<<<");
            if(processed.contains("<KK<")) {
                processed = collapseFillers(processed);
            }
        }
        if(processed.contains("<K<")) {
            processed = processed.replaceAll("<K<", "<<<");
            if(processed.contains("<K<")) {
                processed = collapseFillers(processed);
            }
        }
        return processed;
    }

    // replaces trailing K characters of the first line with fillers
    private String moveFillersToEnd(String processed) {
        // Only multi-line text is changed; for example, the first line "P<ABCKKK" becomes
        // "P<ABC<<<" at the same length, and the other lines are rejoined unchanged.
        if (processed.contains("\n")) {
            String[] lines = processed.split("\n");
            // Text made only of newlines splits into an empty array, which this check skips.
            if (lines.length>0) {
                String firstLine = lines[0];
                int len = firstLine.length();
                int rem =0;
                String rep ="";
                int total = len-1;
                for(int i=total; i>=0; i--) {
                    if (firstLine.charAt(i)=='K') {
                        rem++;
                        rep+="<";
                    } else {
                        break;
                    }
                }
                firstLine = firstLine.substring(0, len-rem) + rep ;
                processed = firstLine ;
                for(int l=0; l<lines.length; l++) {
                    if (l!=0) {
                        processed+="\n"+lines[l];
                    }
                }
            }
        }
        return processed;
    }


}
