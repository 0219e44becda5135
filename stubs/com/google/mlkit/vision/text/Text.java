/*
 * Stand-in for com.google.mlkit.vision.text.Text (ML Kit): the recognised text as blocks of lines of
 * elements (words), built from tesseract's TSV by standin.vision.OcrEngine. A block's corner points are
 * top-left, top-right, bottom-right, bottom-left of the rectangle that follows the slant of its lines.
 */
package com.google.mlkit.vision.text;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import standin.vision.OcrEngine;

public class Text {

    private final List<TextBlock> textBlocks = new ArrayList<>();

    Text(List<OcrEngine.Block> blocks) {
        for (OcrEngine.Block block : blocks) {
            textBlocks.add(new TextBlock(block));
        }
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines = new ArrayList<>();
        private final Point[] cornerPoints = new Point[4];

        TextBlock(OcrEngine.Block block) {
            for (OcrEngine.Line line : block.lines) {
                lines.add(new Line(line));
            }
            for (int i = 0; i < 4; i++) {
                cornerPoints[i] = new Point(block.corners[2 * i], block.corners[2 * i + 1]);
            }
        }

        public List<Line> getLines() {
            return lines;
        }

        public Point[] getCornerPoints() {
            return cornerPoints;
        }
    }

    public static class Line {
        private final List<Element> elements = new ArrayList<>();

        Line(OcrEngine.Line line) {
            for (OcrEngine.Word word : line.words) {
                elements.add(new Element(word.text));
            }
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final String text;

        Element(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
