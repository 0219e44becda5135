/*
 * Owns two capture folders, the given base directory and a sibling whose name adds _FACEDATA, and
 * creates both on construction. clear deletes both trees. createZipArchive packs the top-level
 * files of one folder, chosen by a static flag on the activity, into a .zip placed beside that
 * folder.
 */
package com.fenmevia.passivefacedetection;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileManager {
    File baseDir;
    File dataDir;

    public FileManager(File baseDir){
        this.baseDir = baseDir;
        baseDir.mkdirs();
        // The sibling is built from the full path string, so /x/session becomes
        // /x/session_FACEDATA in the same parent.
        String s = baseDir.toString() + "_FACEDATA";
        dataDir = new File(s);
        dataDir.mkdirs();
    }

    /**
     * Goes depth first, because a directory must be empty before delete can succeed. Failed
     * deletions are not reported.
     */
    protected void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    public void clear() {
        deleteRecursive(baseDir);
        deleteRecursive(dataDir);

    }

    /**
     * Example: dataDir /x/s_FACEDATA is zipped to /x/s_FACEDATA.zip. Only entries directly inside
     * the folder are passed on, and an existing archive at that path is overwritten.
     */
    public File createZipArchive() throws IOException {
        File zipFile;
        if (PassiveFaceDetectionActivity.useDefaultHistory){
            zipFile = new File(dataDir.getParent(), dataDir.getName() + ".zip");
            Log.d("FileManager", "Zipping into " + zipFile);
            zipFiles(dataDir.listFiles(), zipFile);
        } else {
            zipFile = new File(baseDir.getParent(), baseDir.getName() + ".zip");
            Log.d("FileManager", "Zipping into " + zipFile);
            zipFiles(baseDir.listFiles(), zipFile);
        }
        return zipFile;
    }

    protected void zipFiles(File[] files, File zipFile) throws IOException {
        final int BUFFER_SIZE = 2048;

        BufferedInputStream origin = null;
        ZipOutputStream out = new
                ZipOutputStream(new
                BufferedOutputStream(new
                FileOutputStream(zipFile)));
        try {
            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new
                        FileInputStream(files[i]);
                origin = new
                        BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    String path = files[i].getAbsolutePath();
                    // Entry names keep only the last path segment, so the archive is flat.
                    ZipEntry entry = new ZipEntry(path.substring(path.lastIndexOf("/")+1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0,
                            BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                }
                finally {
                    // Each input stream closes before the next opens. The zip stream closes last,
                    // and that close writes the archive's central directory.
                    origin.close();
                }
            }
        }finally {
            out.close();
        }
    }
}
