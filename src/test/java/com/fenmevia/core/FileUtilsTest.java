/*
 * Tests FileUtils on a temporary folder. The first test covers finding the newest model version,
 * pruning subfolders, clearing and deleting, and copying an absent asset folder. The second test
 * points the SdkPaths image and XML folders into the temporary folder, then checks path building,
 * UTF-8 text round trips, and Base64 saving and reading.
 */
package com.fenmevia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void foldersAreCreatedClearedAndPruned() throws Exception {
        // The TemporaryFolder rule deletes the whole tree after each test.
        String root = tmp.getRoot() + "/models";
        FileUtils.createDirectory(root + "/PassiveFaceTrainingModel_K1/sub");
        FileUtils.writeTextFile(root + "/PassiveFaceTrainingModel_K1/sub/m.bin", "x");
        FileUtils.createDirectory(root + "/PassiveFaceTrainingModel_K2");
        FileUtils.createDirectory(root + "/other");
        FileUtils.writeTextFile(root + "/note.txt", "keep");
        // Explicit times make the ordering independent of how fast the folders were made. "other"
        // is newest, but it is not counted because its name does not start with the model prefix,
        // so the result is the suffix of K2.
        new File(root + "/PassiveFaceTrainingModel_K1").setLastModified(1_000_000L);
        new File(root + "/PassiveFaceTrainingModel_K2").setLastModified(2_000_000L);
        new File(root + "/other").setLastModified(3_000_000L);

        // the newest model folder, by the folders' times; other folders don't count
        assertEquals("K2", FileUtils.getLatestModelVersion(root));
        // A missing folder gives an empty string rather than an exception.
        assertEquals("", FileUtils.getLatestModelVersion(tmp.getRoot() + "/absent"));

        // The named folder and its contents stay, the other subfolders go, and plain files such as
        // note.txt are kept.
        FileUtils.deleteSubdirectoriesExcept(root, "PassiveFaceTrainingModel_K1");
        assertTrue(FileUtils.fileExists(root + "/PassiveFaceTrainingModel_K1/sub/m.bin"));
        assertFalse(FileUtils.directoryExists(root + "/PassiveFaceTrainingModel_K2"));
        assertFalse(FileUtils.directoryExists(root + "/other"));
        assertTrue(FileUtils.fileExists(root + "/note.txt"));

        // Clearing removes the contents but keeps the folder itself.
        FileUtils.clearDirectory(root);
        assertTrue(FileUtils.directoryExists(root));
        assertEquals(0, new File(root).list().length);

        // deleteDirectory takes a whole tree, or a single file
        FileUtils.writeTextFile(root + "/a/b/c.txt", "x");
        FileUtils.deleteDirectory(root + "/a/b/c.txt");
        assertFalse(FileUtils.fileExists(root + "/a/b/c.txt"));
        FileUtils.deleteDirectory(root);
        assertFalse(new File(root).exists());

        // an asset folder that isn't there copies nothing
        FileUtils.copyAssetsDirectory("no_such_asset_dir", root + "/copy", RuntimeEnvironment.getApplication());
        assertFalse(new File(root + "/copy").exists());
    }

    @Test
    public void textAndBase64Files() throws Exception {
        // The static paths are redirected so that saved files land in the temporary folder.
        SdkPaths.configuredImageDir = tmp.getRoot() + "/images";
        SdkPaths.requestResponseXmlDir = tmp.getRoot() + "/xml";

        // With these arguments the path is the XML folder plus the name plus the extension.
        String path = FileUtils.buildImagePath(0, "processImageResponse", "", "", ".txt");
        assertEquals(tmp.getRoot() + "/xml/processImageResponse.txt", path);
        // The accented character checks that writing and reading use the same encoding.
        FileUtils.writeTextFile(path, "<Réponse/>");
        assertEquals("<Réponse/>", FileUtils.readTextFile(path));
        assertEquals("", FileUtils.readTextFile(tmp.getRoot() + "/xml/missing.txt"));

        // A byte array that goes to a file through Base64 and is read back unchanged.
        byte[] data = {(byte) 0xFF, (byte) 0xD8, 0, 1, 2, 3, (byte) 0xFE};
        // The file is saved in configuredImageDir as name dot extension.
        FileUtils.saveBase64File(Base64.encodeToString(data, Base64.DEFAULT), "single_fingerprint", "jpg");
        File saved = new File(tmp.getRoot() + "/images/single_fingerprint.jpg");
        assertArrayEquals(data, FileUtils.readFileBytes(saved));
        // one line of Base64, as the request XML carries it
        assertEquals(Base64.encodeToString(data, Base64.NO_WRAP), FileUtils.readFileAsBase64Text(saved));
    }
}
