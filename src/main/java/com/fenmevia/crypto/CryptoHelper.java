/*
 * Encrypts and decrypts text with AES/CBC under a key stretched from a passphrase by PBKDF2, and
 * separately unpacks a blob holding an RSA-wrapped AES key, an IV and AES ciphertext. encrypt and
 * decrypt derive the key through deriveKey, hex-decode the IV and run the shared Cipher through
 * crypt, carrying ciphertext as Base64. Checked exceptions on that path come back as
 * IllegalStateException, while decryptStream uses only local ciphers and lets its exceptions
 * propagate.
 */
package com.fenmevia.crypto;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper
{
    private final int iterationCount;
    private final int keySize;
    /**
     * crypt re-initialises this one Cipher on every call, so each call starts from a fresh state,
     * but calls on one instance must not overlap.
     */
    private final Cipher cipher;

    public CryptoHelper(int iterationCount, int keySize)
    {
        this.iterationCount = iterationCount;
        this.keySize = keySize;
        try
        {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e)
        {
            throw wrap(e);
        }
    }

    public String encrypt(String salt, String iv, String passphrase, String plaintext)
    {
        try
        {
            SecretKey key = deriveKey(salt, passphrase);
            // Null plaintext is encrypted as the empty string; PKCS5 padding still yields one
            // 16-byte block, which Base64 turns into 24 characters.
            return encodeBase64(crypt(Cipher.ENCRYPT_MODE, key, iv, (null == plaintext ? "" : plaintext).getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this catch only satisfies
            // the checked signature.
            throw wrap(e);
        }
    }

    public String decrypt(String salt, String iv, String passphrase, String ciphertext)
    {
        try
        {
            // A wrong passphrase, salt or IV usually fails the padding check in crypt and surfaces
            // as IllegalStateException.
            byte[] result = crypt(Cipher.DECRYPT_MODE, deriveKey(salt, passphrase), iv, decodeBase64(ciphertext));
            return new String(result, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw wrap(e);
        }
    }

    private byte[] crypt(int mode, SecretKey key, String iv, byte[] payload)
    {
        try
        {
            // The IV hex must decode to 16 bytes, the AES block size, so 32 hex digits; any other
            // length makes init throw InvalidAlgorithmParameterException.
            cipher.init(mode, key, new IvParameterSpec(hexToBytes(iv)));
            return cipher.doFinal(payload);
        }
        catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e)
        {
            throw wrap(e);
        }
    }

    private SecretKey deriveKey(String salt, String passphrase)
    {
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // The same salt, passphrase and constructor values always reproduce the same key,
            // which is what lets decrypt invert encrypt.
            PBEKeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), hexToBytes(salt), keySize, iterationCount);
            return new SecretKeySpec(factory.generateSecret(keySpec).getEncoded(), "AES");
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException e)
        {
            e.printStackTrace();
            throw wrap(e);
        }
    }

    public static String encodeBase64(byte[] payload)
    {
        return Base64.encodeBase64String(payload);
    }

    public static byte[] decodeBase64(String payload)
    {
        return Base64.decodeBase64(payload);
    }

    public static byte[] hexToBytes(String hex)
    {
        try
        {
            // An odd digit count or a non-hex character fails decoding and becomes
            // IllegalStateException; for example "0aFF" gives two bytes.
            return Hex.decodeHex(hex.toCharArray());
        }
        catch (DecoderException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private IllegalStateException wrap(Exception e)
    {
        return new IllegalStateException(e);
    }



    /**
     * Expects a 64-byte RSA-encrypted AES key, then a 16-byte IV, then AES/CBC ciphertext; the key
     * bytes are parsed as an X.509-encoded RSA public key.
     */
    public static byte[] decryptStream(byte[] encryptedData,byte[] privateKey) throws Exception {
        byte[] decryptedFileContents = null;
        // RSA	Variable
        Cipher cipherRsa = null;
        PublicKey publicKey = null;

        //		AES	Variables
        Cipher cipherAes = null;
        IvParameterSpec ivParams = null;
        SecretKeySpec aesKeySpec = null;

        // Create a Byte Array from which the contents will be read
        byte[] content = encryptedData;
        InputStream in;
        byte[] buffer = null;
        byte[] decryptedKey = null;
        // 		Load the RSA Public Key
        System.out.println("Load the RSA Public Key from File");
        byte[] keyBytes = privateKey;
        X509EncodedKeySpec x509 = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        publicKey = keyFactory.generatePublic(x509);

        System.out.println("Load the AES Secret Key");
        // Stream over the encrypted data
        in = new ByteArrayInputStream(content);
        // 		Read to Encrypted Symmetric Key	and	Create the AES SecretKeySpec
        cipherRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipherRsa.init(Cipher.DECRYPT_MODE, publicKey);

        // RSA with PKCS1 padding decrypts one modulus-sized block, so this 64-byte block matches a
        // 512-bit RSA key.
        buffer = new byte[64];
        in.read(buffer);

        // Store the Decrypted Key
        decryptedKey = cipherRsa.doFinal(buffer);
        aesKeySpec = new SecretKeySpec(decryptedKey, "AES");

        System.out.println("Read the Initialization Vector");
        //		Read the Initialization Vectors
        buffer = new byte[16];
        // After these two reads the stream sits at byte 80, where the ciphertext begins, so their
        // order must follow the layout.
        in.read(buffer);
        ivParams = new IvParameterSpec(buffer);

        System.out.println("Decrypt the File Contents");
        //		Read the Content	of the File and Store it in Memory
        cipherAes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipherAes.init(Cipher.DECRYPT_MODE, aesKeySpec, ivParams);
        // Read the Decrypted Byte Array for the File
        try (CipherInputStream cin = new CipherInputStream(in, cipherAes);
             // Collects the decrypted bytes
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            buffer = new byte[1024];
            int count;
            // CipherInputStream decrypts while it is read and strips the padding at the end; read
            // returns -1 once the input is used up.
            while ((count = cin.read(buffer)) >= 0) {
                baos.write(buffer, 0, count);
            }
            baos.flush();
            decryptedFileContents = baos.toByteArray();
        }
        System.out.println("Decryption Done");
        return decryptedFileContents;
    }

}
