/*
 * Stores strings and booleans in private SharedPreferences files with both key and value encrypted
 * through a CryptoHelper created on first use and shared in SdkConfig. It also bundles helpers for
 * web-scan timeouts, file reading and writing, scanner model codes and minimum image size
 * settings. Reads find an entry by encrypting the key again, so they rely on encrypt giving the
 * same output for the same key. The timer helpers share SdkConfig's startTimeMillis,
 * lastUpdateTimeMillis and timeoutMillis, and the order of calls among them matters.
 */
package com.fenmevia.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.apache.commons.codec.binary.Base64;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.config.Constants;
import com.fenmevia.crypto.CryptoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurePrefs {

	private static final String PREFS_SALT = "3FF2EC019C627B945225DEBAD71A01B6985FE84C95A70EB132882F88C0A59A55";
	private static final String PREFS_IV = "F2B21C78400627B482BACCEF96717258";

	public static void putValue (String filename, String key, String value, Context mContext) {
		saveEncrypted(filename, key, value, mContext);
	}
	
	public static String getValue (String filename, String key, Context mContext) {
		return readDecrypted(filename, key, mContext);
	}
	
	public static void putBoolean (String filename, String key, Boolean value, Context mContext) {
		saveEncrypted(filename, key, String.valueOf(value), mContext);
	}
	
	/**
	 * Only the text "true", in any letter case, gives true; a missing key reads as "" and gives
	 * false.
	 */
	public static Boolean getBoolean (String filename, String key, Context mContext) {
		try {
			return Boolean.valueOf(readDecrypted(filename, key, mContext));
		} catch ( Exception e ) {
			return false;
		}
	}
	
	/**
	 * commit writes synchronously; any failure, including one during encryption, is only logged
	 * and nothing is stored.
	 */
	private static void saveEncrypted (String preferenceName, String key, String value, Context mContext) {
		
		try {
			String encryptedKey = "", encryptedValue = "";
			encryptedKey = encrypt(key);
			encryptedValue = encrypt(value);
			
			SharedPreferences.Editor edit = mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
			edit.putString(encryptedKey, encryptedValue);
			edit.commit();
			
		} catch (Exception e) {
			Log.e("", String.valueOf(e.getMessage()));
		}
		
	}
	
	/**
	 * Returns "" when the key is absent or when encryption, lookup or decryption throws.
	 */
	private static String readDecrypted (String preferenceName, String key, Context mContext) {
		String value = "", encryptedKey = "", encryptedValue = "";
		
		try {
			encryptedKey = encrypt(key);
			
			SharedPreferences sp = mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
			if (sp.contains(encryptedKey)) {
				encryptedValue = sp.getString(encryptedKey, "");
				value = decrypt(encryptedValue);
			}
			
		} catch (Exception e) {
			Log.e("", String.valueOf(e.getMessage()));
		}
		
		return value;
		
	}
	
	public static String encrypt (String value) {
		
		// The helper is created by whichever of encrypt or decrypt runs first and is then reused
		// through SdkConfig.detectionResult.
		if (null == SdkConfig.detectionResult) {
			SdkConfig.detectionResult = new CryptoHelper(128, 50);
		}
		// salt and IV must be hex (the SDK's, as in SecureStrings); placeholder text here made every write fail
		return SdkConfig.detectionResult.encrypt(PREFS_SALT, PREFS_IV, "YOUR_ENCRYPTION_PASSWORD", value);
		
	}
	
	public static String decrypt (String encryptedValue) {
		
		if (null == SdkConfig.detectionResult) {
			SdkConfig.detectionResult = new CryptoHelper(128, 50);
		}
		return SdkConfig.detectionResult.decrypt(PREFS_SALT, PREFS_IV, "YOUR_ENCRYPTION_PASSWORD", encryptedValue);
		
	}
	
	public static boolean isTimedOut(long startTimeMillis, long timeoutMillis, String token) {
		// The comparison is strictly greater than: with start 1000 and timeout 500 the call times
		// out at 1501 but not at 1500. token is only compared once the time has passed, so it must
		// be non-null by then.
		if (System.currentTimeMillis() - startTimeMillis > timeoutMillis) {
			if (token.equals("fp")) { SdkConfig.counterZ = 1; }
			return true; /* Timed out */
		} else {
			return false;
		}
	}
	
	public static boolean isWebCancelled(Context mContext) {
		// A stored true under WebCancelScan in the WebTemp file counts as cancelled and sets
		// SdkConfig.counterZ to 12.
		if (SecurePrefs.getBoolean("WebTemp", "WebCancelScan", mContext)) {
			SdkConfig.counterZ = 12;
			return true; /* Cancelled */
		} else {
			return false;
		}
		
	}
	
	public static void writeFile(byte[] buffer, File file) {
        try {
            // An existing file is replaced wholesale; errors are printed and not passed to the
            // caller.
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream out;
            try {
                out = new FileOutputStream(file);
                out.write(buffer);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	static public String readFileBase64(File file) throws IOException {
		return Base64.encodeBase64String(readFileBytes(file));
	}
	
	static public byte[] readFileBytes(File file) throws IOException {
	    InputStream is = new FileInputStream(file);

	    // Get the size of the file
	    long length = file.length();

	    // Create the byte array to hold the data
	    byte[] bytes = new byte[(int)length];

	    // Read in the bytes
	    int offset = 0;
	    int numRead = 0;
	    // read may return fewer bytes than asked, so the loop continues until the array is full or
	    // read returns -1 at end of file; a 10-byte file read as 4 and then 6 bytes ends with
	    // offset 10.
	    while (offset < bytes.length
	           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
	        offset += numRead;
	    }

	    // Ensure all the bytes have been read in
	    if (offset < bytes.length) {
	        throw new IOException("Could not completely read file "+file.getName());
	    }

	    // Close the input stream and return bytes
	    is.close();
	    return bytes;
	}
	
	public static String parseScannerModel(String value) {
		
		if ( SdkUtils.isBlank(value) ) { return null; }
		
		String modelCode = null;
		// Takes the text between the first colon and the next comma, used only if it contains
		// "FS".
		Pattern p = Pattern.compile(":(.*?),");
        Matcher m = p.matcher( value );		

         if ( m.find() && m.group(1).contains("FS") ) {
          	modelCode = m.group( 1 );
         } 

        // This fallback runs when no such text is found: the integer before the first colon picks
        // one of four fixed codes, so "14:xyz" gives the last one. Other numbers, or a non-numeric
        // prefix such as "abc:def", leave the result null.
        if ( SdkUtils.isBlank( modelCode ) ) {
        	String[] splitArr = value.split(":");
        	try {
        		int intValue = Integer.parseInt(splitArr[0]);
        		if ( 4 == intValue ) { modelCode = "FS80"; } 
        		else if ( 5 == intValue ) { modelCode = "FS88"; } 
        		else if ( 7 == intValue ) { modelCode = "FS50"; } 
        		else if ( 14 == intValue ) { modelCode = "FS88H"; }
        	} catch (Exception e) {
        		// no numeric prefix: the model code stays unset
        	}
        }
        
        return modelCode;
		
	}
	
	public static int getMinImageSize () {
		int minImageSize = 20;
		
		try {
			// Any setting that is not an integer falls back to 20.
			minImageSize = Integer.parseInt(getMinImageSizeSetting());
		} catch (Exception e) {
			minImageSize = 20;
		}

		return minImageSize;
	}
	
	public static String getMinImageSizeSetting() {
		String portFirst="20";
		
		// An exact match of Constants.fallbackValue against one of four device names selects which
		// stored preference supplies the size; a blank or unmatched value keeps "20".
		if ( !SdkUtils.isBlank(Constants.fallbackValue) ) {

			if ( Constants.fallbackValue.equals("Futronic FS80/FS88") ) {
				portFirst = SettingsPrefs.getPreferenceValue("FUTRONIC_MIN_IMAGE_SIZE", "20");
			} else if ( Constants.fallbackValue.equals("Eikon Touch 510") ) {
				portFirst = SettingsPrefs.getPreferenceValue("UPEK_MIN_IMAGE_SIZE", "20");
			} else if ( Constants.fallbackValue.equals("IB Watson Mini") ) {
				portFirst = SettingsPrefs.getPreferenceValue("WATSON_MIN_IMAGE_SIZE", "20");
			} else if ( Constants.fallbackValue.equals("Morpho MSO1300E2") ) {
				portFirst = SettingsPrefs.getPreferenceValue("MORPHO_MIN_IMAGE_SIZE", "20");
			}
		
		}

		return portFirst;
	}
	
	public static void checkWebFingerprint() {
		//Handle resumption workflow for web fingerprint
		if (SecurePrefs.getValue("WebTemp", "WebAction", AppContext.getContext()).equals("WebFingerprint")) {
			//Retrieve the last update time and remaining timeout (in milliseconds) and set the relevant fields in SdkConfig
			SecurePrefs.startWebTimer();
			SdkConfig.timeoutMillis = SecurePrefs.getRemainingTime();
		} else {
			SdkConfig.startTimeMillis = System.currentTimeMillis();
		}
	}
	/**
	 * lastUpdateTimeMillis keeps the first start time until resetWebTimer sets it back to 0, while
	 * startTimeMillis moves forward on every call.
	 */
	public static void startWebTimer() {
		if (0L == SdkConfig.lastUpdateTimeMillis) { SdkConfig.lastUpdateTimeMillis = System.currentTimeMillis(); } /* Save the first config time only */
		SdkConfig.startTimeMillis = System.currentTimeMillis();
	}
	public static void resetWebTimer() {
		SdkConfig.lastUpdateTimeMillis = 0L;
	}
	/**
	 * Returns the timeout minus the time since lastUpdateTimeMillis, which turns negative once the
	 * timeout has passed: a timeout of 60000 with the first start 10000 ms ago gives 50000.
	 */
	public static int getRemainingTime() {
		int timeLeft = 0;
		long timeDiffMillis = 0L;
		timeDiffMillis = System.currentTimeMillis() - SdkConfig.lastUpdateTimeMillis;
		timeLeft = (int)(((long)SdkConfig.timeoutMillis) - timeDiffMillis);
		return timeLeft;
	}
	
}
