/*
 * Holds two points with a validity flag and a score as public fields, all four set together by the
 * constructor.
 */
package com.fenmevia.imageprocessing.slantimagecapture;

import org.opencv.core.Point;

public class Candidate {
    public boolean valid;
    public Point first;
    public Point second;
    public double score;

    public Candidate(boolean valid, Point first, Point second, double score) {
        this.valid = valid;
        this.first = first;
        this.second = second;
        this.score = score;
    }
}
