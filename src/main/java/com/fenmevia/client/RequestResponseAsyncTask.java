/*
 * Replaces two text files in the background: one holds request data and one holds response data.
 * Each file is named by the caller and located through FileUtils.buildImagePath with a .txt
 * extension. Null data is written as empty text.
 */
package com.fenmevia.client;

import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.core.FileUtils;

import java.io.File;

/**
 * Writes the request and response data to text files in the background
 */

public class RequestResponseAsyncTask extends AsyncTask {
    public String requestFileName = "", responseFileName = "";
    public String requestFileData = "", responseFileData = "";
    public RequestResponseAsyncTask(String requestFileName, String responseFileName, String requestFileData, String responseFileData) {
        this.requestFileName = requestFileName;
        this.responseFileName = responseFileName;
        this.requestFileData = requestFileData;
        this.responseFileData = responseFileData;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Null contents are turned into empty strings, so both writes below always receive text.
        if (null == requestFileData)
            requestFileData = "";
        if (null == responseFileData)
            responseFileData = "";

        // Both old files are deleted before either one is written. Each path is rebuilt from the
        // same arguments for the delete and for the write.
        FileUtils.deleteFile(new File(FileUtils.buildImagePath(0, requestFileName, "", "", ".txt")));
        FileUtils.deleteFile(new File(FileUtils.buildImagePath(0, responseFileName, "", "", ".txt")));
        FileUtils.writeTextFile(FileUtils.buildImagePath(0, requestFileName, "", "", ".txt"), requestFileData);
        FileUtils.writeTextFile(FileUtils.buildImagePath(0, responseFileName, "", "", ".txt"), responseFileData);
        Log.d("Value", "value");
        return null;
    }
}
