/*
 * Stand-in for com.google.mlkit.vision.text.TextRecognition (ML Kit text recognition, whose recogniser
 * runs only on a device). getClient() gives a TextRecognizer that hands on to Debian's tesseract.
 */
package com.google.mlkit.vision.text;

public class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient() {
        return new TextRecognizer();
    }
}
