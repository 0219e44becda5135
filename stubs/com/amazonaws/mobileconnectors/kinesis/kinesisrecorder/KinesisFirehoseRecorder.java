/*
 * Stand-in for KinesisFirehoseRecorder of the AWS Mobile SDK (Amazon Kinesis Data Firehose, a cloud
 * service; not available here). saveRecord keeps each record as a file in the recorder's folder,
 * <directory>/KinesisFirehoseRecorder/<stream name>/, named so that the files sort in the order
 * they were saved, holding the record's text (UTF-8). submitAllRecords hands the kept records on
 * nowhere: it takes them in that order, removes their files and logs how many it took per stream.
 * Failures to keep or remove a file are thrown as AmazonClientException.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class KinesisFirehoseRecorder {

    private static final String TAG = "KinesisFirehoseRecorder";
    private static final AtomicLong sequence = new AtomicLong();

    private final File folder;
    private final Regions region;
    private final CognitoCachingCredentialsProvider credentialsProvider;

    public KinesisFirehoseRecorder(File directory, Regions region, CognitoCachingCredentialsProvider credentialsProvider) {
        this.folder = new File(directory, "KinesisFirehoseRecorder");
        this.region = region;
        this.credentialsProvider = credentialsProvider;
    }

    public void saveRecord(String data, String streamName) {
        File streamFolder = new File(folder, streamName);
        synchronized (KinesisFirehoseRecorder.class) {
            if (!streamFolder.isDirectory() && !streamFolder.mkdirs()) {
                throw new AmazonClientException("Cannot create the record folder " + streamFolder);
            }
            String name = String.format("%019d-%019d.rec", System.currentTimeMillis(), sequence.incrementAndGet());
            OutputStream out = null;
            try {
                out = new FileOutputStream(new File(streamFolder, name));
                out.write(data.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new AmazonClientException("Cannot keep the record in " + streamFolder, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // the record is written or the write has already failed
                    }
                }
            }
        }
    }

    public void submitAllRecords() {
        synchronized (KinesisFirehoseRecorder.class) {
            File[] streams = folder.listFiles();
            if (streams == null) {
                return;
            }
            for (File streamFolder : streams) {
                File[] records = streamFolder.listFiles();
                if (records == null) {
                    continue;
                }
                Arrays.sort(records);
                int submitted = 0;
                for (File record : records) {
                    if (!record.delete()) {
                        throw new AmazonClientException("Cannot remove the submitted record " + record);
                    }
                    submitted++;
                }
                Log.d(TAG, "submitted " + submitted + " record(s) of stream " + streamFolder.getName() + " (to nowhere)");
            }
        }
    }
}
