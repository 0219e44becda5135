/*
 * Stand-in for com.google.android.gms.vision.text.Element (Mobile Vision, Google-only): one tesseract
 * word with its box; it has no components.
 */
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

import standin.vision.OcrEngine;

public class Element implements Text {

    private final Rect boundingBox;
    private final String value;

    Element(OcrEngine.Word word) {
        boundingBox = new Rect(word.left, word.top, word.right, word.bottom);
        value = word.text;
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
        return Collections.emptyList();
    }
}
