/*
 * Thin wrappers over android.util.Log that write only once SdkPaths.initialized is true, and that
 * discard any exception thrown while logging.
 */
package com.fenmevia.core;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger2 {

    public static void logDebug(String lable,String content){
        try {
            if(SdkPaths.initialized) Log.d(lable,content);
        }
        catch (Exception e){
        }
    }

    public static void logError(String lable,String content){
        try {
            if(SdkPaths.initialized) Log.e(lable,content);
        }
        catch (Exception e){
        }
    }

    public static void logTimestamped(String tag){
        try {
            if(SdkPaths.initialized) {
                // Writes the current local time as yyyy/MM/dd HH:mm:ss, tagged with seven colons
                // before the tag so these lines are easy to filter.
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date();
                Log.d(":::::::"+tag, dateFormat.format(date));
            }
        }
        catch (Exception e){
        }
    }
}
