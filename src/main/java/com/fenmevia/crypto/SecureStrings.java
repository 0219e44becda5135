/*
 * Wraps one lazily created, shared CryptoHelper in static methods that encrypt or decrypt a string
 * with a fixed salt, IV and passphrase; input that SdkUtils.isBlank reports as blank is returned
 * unchanged.
 */
package com.fenmevia.crypto;

import com.fenmevia.core.SdkUtils;

public class SecureStrings
{
    public static CryptoHelper cipher=null;
    public static String encryptString(String data)
    {
        if(null==cipher){cipher=new CryptoHelper(128, 50);}
        if(!SdkUtils.isBlank(data)) {
            // decryptString must pass these same three values, or it cannot invert this call.
            String result = cipher.encrypt("3FF2EC019C627B945225DEBAD71A01B6985FE84C95A70EB132882F88C0A59A55",
                    "F26B3FF93970700FE98F93A9BFCDADC4",
                    "1RjX$#2p4O86nU@j", data);
            return result;
        }
        return data;
    }
    public static String decryptString(String data)
    {
        if(null==cipher){cipher=new CryptoHelper(128, 50);}
        if(!SdkUtils.isBlank(data)) {
            String result = cipher.decrypt("3FF2EC019C627B945225DEBAD71A01B6985FE84C95A70EB132882F88C0A59A55",
                    "F26B3FF93970700FE98F93A9BFCDADC4",
                    "1RjX$#2p4O86nU@j", data);
            return result;
        }
        return data;
    }
}
