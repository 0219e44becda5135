/*
 * Holds capture-session state: per-instance counters and vectors of frames, results and events,
 * alongside static maps and a static session id shared by every instance.
 */
package com.fenmevia.acquisitionapp.templates;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.core.SdkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.opencv.core.Mat;

public class SessionState {

    //SessionId - unique identifier kept until it is reset


    public String notes = "";

    Mat image = null;
    private static String sessionId = null;
    public String description = "";


    public int matchCount = 1;
    public int totalCount = 1;

    protected String prefix = "";

    public Vector<Object> frames = new Vector<Object>();
    public Vector<Object> results = new Vector<Object>();
    public Vector<Object> events = new Vector<Object>();
    public  Vector<Object> extraItems = new Vector<Object>();

    public static Map<String,ImageRecord> records = new HashMap<String,ImageRecord>();
    public static Map<String,String> labels = new HashMap<String,String>();
    public static Map<String,String> metadata = new HashMap<>();
    public static Map<String,String> extraMetadata = new HashMap<>();

    /**
     * Multiplying by 1.0 forces floating division, so 3 of 4 gives 0.75 rather than 0; a
     * totalCount of 0 yields infinity or NaN.
     */
    public double getRatio() {
        return (1.0  * matchCount) / totalCount;
    }

    /**
     * Builds the id once from a prefix and the current epoch milliseconds, appending "_" and the
     * hardware id when that id is non-blank; later calls return it unchanged until resetSessionId
     * clears it.
     */
    public static String ensureSessionId(){
        if(SdkUtils.isBlank(sessionId)) {
            sessionId = "IDMTPIA_" + (new java.util.Date()).getTime();
            if(!SdkUtils.isBlank(ImageProcessingSDK.getHardwareId())){
                sessionId= sessionId+"_"+ImageProcessingSDK.getHardwareId();
            }
            return sessionId;
        }
        return sessionId;
    }
    public static void resetSessionId(){
        sessionId = null;
    }
    public static String getSessionId(){
        return sessionId;
    }
}
