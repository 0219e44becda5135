/*
 * A LineSegment carrying a score. scaleUp and scaleDown multiply or divide endpoints and width by
 * one factor and keep the score, and scale is overridden to call scaleUp, so scaling through a
 * LineSegment reference still returns a scored copy.
 */
package com.fenmevia.imageprocessing.slantimagecapture;

import org.opencv.core.Point;

public class ScoredSegment extends LineSegment {
        public double score = 0.0;

        public ScoredSegment(LineSegment line,double score){
            super(line);
            this.score=score;
        }
        public ScoredSegment scaleUp(double scale){
            Point start=new Point( this.start.x*scale, this.start.y*scale);
            Point end=new Point( this.end.x*scale, this.end.y*scale);
            LineSegment scaled= new LineSegment(start,end,(int)Math.round((double)this.width*scale));
            return new ScoredSegment(scaled,this.score);
        }
        /**
         * E.g. scaleDown(0.5) doubles the coordinates; width is rounded, so 0 stays 0.
         */
        public ScoredSegment scaleDown(double scale){
            Point start=new Point( this.start.x/scale, this.start.y/scale);
            Point end=new Point( this.end.x/scale, this.end.y/scale);
            LineSegment scaled= new LineSegment(start,end,(int)Math.round((double)this.width/scale));
            return new ScoredSegment(scaled,this.score);
        }

        @Override
        public LineSegment scale(double scale){
            return scaleUp(scale);
        }

}
