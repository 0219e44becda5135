/*
 * Stand-in for com.google.android.gms.vision.text.Line (Mobile Vision, Google-only): a tesseract line;
 * its value is its words joined by spaces, its components are its words.
 */
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import standin.vision.OcrEngine;

public class Line implements Text {

    private final Rect boundingBox;
    private final String value;
    private final List<Element> elements = new ArrayList<>();

    Line(OcrEngine.Line line) {
        boundingBox = new Rect(line.left, line.top, line.right, line.bottom);
        value = line.text();
        for (OcrEngine.Word word : line.words) {
            elements.add(new Element(word));
        }
    }

    @Override
    public Rect getBoundingBox() {
        return boundingBox;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public List<Element> getComponents() {
        return elements;
    }
}
