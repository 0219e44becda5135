/*
 * An activity for an OpenCV face capture flow that declares only fields and no methods, so the
 * fields just set the starting state. They hold a vector of Mat frames, detection sizes, camera
 * preview and zoom settings, counters and flags.
 */
package com.fenmevia.facedetection;

import android.app.Activity;

import java.util.Vector;

import org.opencv.core.Mat;

public class FaceDetectionOpenCVFotoapparat extends Activity {

	private String strStatus = "";
	private Vector<Mat> vr = new Vector<Mat>();
	private boolean bFaceFoundBefore = false;
	private double result = 0;
	private int rArrSize = 60;
	private int noF = 20;
	private int enoP = 15;
	/**
	 * These two flags have package access, unlike the private fields around them, so other classes
	 * in this package can read or set them.
	 */
	boolean isTrackingEnabled = true;
	boolean isLivenessEnabled = true;
    private boolean isActive = false;

	private double f1 = 1.5;

	/** Camera related config. **/
	private double dZoom = 2.0;

    private double fs = 1.5;
    /**
     * The preview size defaults to 1280 by 720, a 16:9 landscape frame.
     */
    private int prew = 1280;
    private int preh = 720;
    private double rs = 0.4;
    private boolean bCamerINIT = true;

    private int c = 0;
	private int rt = 5;
	private int pt = 0;
	private int et = 10;
	private int wa = 0;
    private int lt = 0;
    private int wat = 10;

    private int timeout = 10;

    private int counter = 0;
    private double yv=0.0;
    private double pv=0.0;
    private double rv=0.0;
    private double sp=0.0;
    private double fa=0.0;
	private double result2=0.0;
	private int capc=0;

	private int faceCounter=0;
	private boolean isCaptured = false;
	private int errorCounter =0;

	private final int mChannels = 2;
}
