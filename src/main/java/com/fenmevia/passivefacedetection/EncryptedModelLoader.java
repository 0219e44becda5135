/*
 * Decrypts a stored model file into a byte array. The constructor loads only when the path exists.
 * The file is first decrypted as raw bytes and, if that throws, read again as Base64 text and
 * decrypted, with the key Base64-decoded both times. The result stays null when the file is
 * missing or both attempts fail.
 */
package com.fenmevia.passivefacedetection;

import android.util.Base64;

import com.fenmevia.core.FileUtils;
import com.fenmevia.crypto.CryptoHelper;

import java.io.File;

public class EncryptedModelLoader {
    private byte[] decryptedModel;
    public EncryptedModelLoader(String modelPath, String key){
        if (FileUtils.fileExists(modelPath)){
            loadModel(modelPath, key);
        }
    }

    public void loadModel(String modelPath, String key){
        try {
            byte[] encryptedData = FileUtils.readFileBytes(new File(modelPath));
            decryptedModel = CryptoHelper.decryptStream(encryptedData, Base64.decode(key, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                byte[] encryptedData = Base64.decode(FileUtils.readTextFile(modelPath), Base64.DEFAULT);
                decryptedModel = CryptoHelper.decryptStream(encryptedData, Base64.decode(key, Base64.DEFAULT));
            } catch (Exception e1) {
                e1.printStackTrace();

            }
        }
    }

    public byte[] getDecryptedModel() {
        return decryptedModel;
    }
}
