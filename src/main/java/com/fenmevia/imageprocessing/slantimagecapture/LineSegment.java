/*
 * A segment as two endpoints plus an integer width, which EdgeDetector uses as its search band
 * width; constructors copy the endpoints, so later edits to the caller's points don't move the
 * segment.
 */
package com.fenmevia.imageprocessing.slantimagecapture;

import org.opencv.core.Point;

public class LineSegment{
    public Point start;
    public Point end;
    public int width=0;

    public LineSegment(Point start,Point end,int width){
        this.start=new Point(start.x,start.y);
        this.end=new Point(end.x,end.y);
        this.width=width;
    }
    public LineSegment(){
        this(new Point(0,0),new Point(0,0),0);
    }

    public LineSegment(LineSegment line){
        this.start=new Point(line.start.x,line.start.y);
        this.end=new Point(line.end.x,line.end.y);
        this.width=line.width;
    }
    public double length(){
        return ImageUtils.distance(this.start,this.end);

    }

    /**
     * Width is rounded after scaling, e.g. 5 at 0.5 becomes round(2.5) = 3.
     */
    public LineSegment scale(double scale) {
        Point start=new Point(this.start.x*scale,this.start.y*scale);
        Point end=new Point(this.end.x*scale,this.end.y*scale);
        return new LineSegment(start,end,(int)Math.round((double)this.width*scale));
    }
}
