package com.fenmevia.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import com.fenmevia.prefs.SecurePrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File and folder helpers of the SDK. Apart from the readers that say so, failures are logged
 * and leave the files as they were.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final String MODEL_DIR_PREFIX = "PassiveFaceTrainingModel_";

    public static void createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Could not create " + path);
        }
    }

    public static boolean directoryExists(String path) {
        return new File(path).isDirectory();
    }

    public static boolean fileExists(String path) {
        return new File(path).isFile();
    }

    /** Deletes what is at the path, a folder with all it holds. */
    public static void deleteDirectory(String path) {
        delete(new File(path));
    }

    /** Empties the folder and keeps it. */
    public static void clearDirectory(String path) {
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    /** Deletes every folder in parent except the one named keep; files stay. */
    public static void deleteSubdirectoriesExcept(String parent, String keep) {
        File[] children = new File(parent).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !child.getName().equals(keep)) {
                    delete(child);
                }
            }
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.e(TAG, "Could not delete " + file);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        deleteFile(file);
    }

    /**
     * The version of the newest face model folder in dir: the name of the most recently written
     * "PassiveFaceTrainingModel_..." folder without that prefix, "" when there is none.
     */
    public static String getLatestModelVersion(String dir) {
        File latest = null;
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && child.getName().startsWith(MODEL_DIR_PREFIX)
                        && (latest == null || child.lastModified() > latest.lastModified())) {
                    latest = child;
                }
            }
        }
        return latest == null ? "" : latest.getName().substring(MODEL_DIR_PREFIX.length());
    }

    /** Copies the assets folder assetDir (with its subfolders) into dest; nothing when it is absent. */
    public static void copyAssetsDirectory(String assetDir, String dest, Context context) {
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list(assetDir);
            if (names == null || names.length == 0) {
                return;
            }
            createDirectory(dest);
            for (String name : names) {
                String assetPath = assetDir + "/" + name;
                String[] inner = assets.list(assetPath);
                if (inner != null && inner.length > 0) {
                    copyAssetsDirectory(assetPath, dest + File.separator + name, context);
                } else {
                    InputStream in = assets.open(assetPath);
                    try {
                        writeBytes(new File(dest, name), readStreamBytes(in));
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not copy assets " + assetDir + ": " + e);
        }
    }

    public static byte[] readStreamBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public static byte[] readFileBytes(File file) throws IOException {
        return SecurePrefs.readFileBytes(file);
    }

    public static String readFileAsBase64Text(File file) throws IOException {
        return SecurePrefs.readFileBase64(file);
    }

    /** The text of the file, "" when it can't be read. */
    public static String readTextFile(String path) {
        try {
            return new String(readFileBytes(new File(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + path + ": " + e);
            return "";
        }
    }

    public static void writeTextFile(String path, String text) {
        try {
            writeBytes(new File(path), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + path + ": " + e);
        }
    }

    /** Decodes the Base64 text into configuredImageDir/name.ext. */
    public static void saveBase64File(String base64, String name, String ext) {
        String path = SdkPaths.configuredImageDir + File.separator + name + "." + ext;
        try {
            writeBytes(new File(path), Base64.decode(base64, Base64.DEFAULT));
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Could not save " + path + ": " + e);
        }
    }

    /**
     * Path of a request/response text file: requestResponseXmlDir/prefix+name+suffix+extension,
     * with "_index" after the name when index is not 0.
     */
    public static String buildImagePath(int index, String name, String prefix, String suffix, String extension) {
        return SdkPaths.requestResponseXmlDir + File.separator + prefix + name
                + (index != 0 ? "_" + index : "") + suffix + extension;
    }

    private static void writeBytes(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
