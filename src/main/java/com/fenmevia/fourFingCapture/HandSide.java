/*
 * Picks which list FingerAnalysis.addPoint appends a point to.
 */
package com.fenmevia.fourFingCapture;

enum HandSide {
        LEFT,
        RIGHT
    }
