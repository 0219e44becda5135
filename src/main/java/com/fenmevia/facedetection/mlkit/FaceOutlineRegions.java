/*
 * Head angles of the face FaceGraph was last built for, read by FaceContourDetectionActivity right
 * after it adds the graphic. They are kept as strings formatted in the default locale, so they
 * carry that locale's decimal separator and digits; the activity parses them back with
 * parseLocalizedFloat.
 * headAngleX: the turn to the sides, falling when the subject turns to their own left.
 * headAngleY: the tilt, rising when the subject looks up.
 * busy is true while a pair is being written.
 */
package com.fenmevia.facedetection.mlkit;

public class FaceOutlineRegions {

    public static volatile String headAngleX = "0";
    public static volatile String headAngleY = "0";
    public static volatile boolean busy = false;
}
