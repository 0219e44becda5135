/*
 * Stand-in for com.google.android.gms.vision.text.TextBlock (Mobile Vision, Google-only): a tesseract
 * block; its value is its lines joined by newlines, its components are its lines.
 */
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import standin.vision.OcrEngine;

public class TextBlock implements Text {

    private final Rect boundingBox;
    private final String value;
    private final List<Line> lines = new ArrayList<>();

    TextBlock(OcrEngine.Block block) {
        boundingBox = new Rect(block.left, block.top, block.right, block.bottom);
        value = block.text();
        for (OcrEngine.Line line : block.lines) {
            lines.add(new Line(line));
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
    public List<Line> getComponents() {
        return lines;
    }
}
