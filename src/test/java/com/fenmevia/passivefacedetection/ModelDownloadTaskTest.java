/*
 * Checks the face model that the SDK downloads when it logs in. EncryptedModelLoader decrypts the
 * stored file with the key from FormData.getExtraFieldOne into the stub server's 64-byte model,
 * returns null for an unrelated RSA public key, and accepts the same file rewritten as Base64
 * text. The test then makes the server serve an empty model, deletes the model directory and logs
 * in with a new id. It expects three download requests for that login, a cleared downloaded flag
 * and no model file. setUp starts a fresh stub server and logs in before the test; tearDown stops
 * the server.
 */
package com.fenmevia.passivefacedetection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadTaskTest {

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        // a login of its own, so the SDK logs in to this server and downloads its face model
        server.settings().loginId = "model_user_" + System.nanoTime();
        // Everything the test checks relies on this login having succeeded and having stored the
        // model file.
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(),
                server.settings().loginId, SdkTestHost.PASSWORD, rec).getStatusCode());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void modelDecryptsWithTheLoginKeyOnly_alsoAsBase64Text_andAnInvalidModelIsTriedThreeTimes() throws Exception {
        // The model file sits in the default folder inside the face model directory; dir is reused
        // below to write a text copy next to it.
        String dir = SdkPaths.faceModelDirWithSep + SdkPaths.defaultPath;
        String path = dir + File.separator + SdkPaths.faceModelFileName;
        // The static flag confirms that the login in setUp fetched and accepted the model.
        assertTrue(ImageProcessingSDK.isModelDownloaded);
        byte[] model = new EncryptedModelLoader(path, FormData.getExtraFieldOne()).getDecryptedModel();
        // the server's generated model: a 64-byte flatbuffer-like file with the TFLite identifier at 4
        assertEquals(64, model.length);
        assertEquals("TFL3", new String(model, 4, 4, StandardCharsets.US_ASCII));

        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        // A 512-bit RSA key is enough to give a well-formed public key that differs from the
        // login's key.
        rsa.initialize(512);
        String otherKey = Base64.encodeToString(rsa.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        // A wrong key yields null rather than an exception.
        assertNull(new EncryptedModelLoader(path, otherKey).getDecryptedModel());

        File text = new File(dir, "model.b64");
        // Base64.DEFAULT wraps its output into lines, so the loader must also accept line-broken
        // Base64 text.
        FileUtils.writeTextFile(text.getPath(), Base64.encodeToString(FileUtils.readFileBytes(new File(path)), Base64.DEFAULT));
        // Decrypting the text copy gives exactly the same bytes as the binary file.
        assertArrayEquals(model, new EncryptedModelLoader(text.getPath(), FormData.getExtraFieldOne()).getDecryptedModel());

        // An empty model is refused by the interpreter: the next login's download is tried again,
        // three times in all, and the SDK has no model.
        server.settings().modelBytes = new byte[0];
        // A new login id makes the SDK log in again. Deleting the directory removes the first
        // login's file, so the exists check below can only see a file from this login.
        server.settings().loginId = "model_user_" + System.nanoTime();
        FileUtils.deleteDirectory(SdkPaths.faceModelDirWithSep);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(),
                server.settings().loginId, SdkTestHost.PASSWORD, rec).getStatusCode());
        // Only download requests carrying this login's id are counted, so the download made during
        // setUp under the earlier id is left out.
        assertEquals(3, server.requests().stream().filter(r -> r.contains("<ThirdPartyTrainingDataDownloadRq>")
                && r.contains(server.settings().loginId)).count());
        assertFalse(ImageProcessingSDK.isModelDownloaded);
        // A refused model is not left on disk.
        assertFalse(new File(path).exists());
    }
}
