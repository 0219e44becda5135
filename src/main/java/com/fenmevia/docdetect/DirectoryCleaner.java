/*
 * Creates the given directory and its parents on construction; clear later deletes the whole tree
 * above it, removing children before the directory that holds them.
 */
package com.fenmevia.docdetect;

import java.io.File;

public class DirectoryCleaner {

    File directory;

    public DirectoryCleaner(File dir) {
        this.directory = dir;
        this.directory.mkdirs();
    }

    protected void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }

        // Children are removed first because a directory must be empty to delete; the boolean
        // result is ignored, so failures pass silently.
        fileOrDirectory.delete();
    }

    // Deletes the parent of the managed directory, including everything below it
    public void clear() {
        deleteRecursive(directory.getParentFile());
    }


}
