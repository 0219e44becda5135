/*
 * Static string helpers for the MRZ code: blank tests where whitespace-only text counts as empty,
 * joins that accept null inputs and null elements, position-by-position masking of a value against
 * a pattern using MrzParser's character conversions, and in-place trimming of map values. Both
 * isBlank overloads go through isBlankOrNullText, and every join overload ends in the iterator
 * version.
 */
package com.fenmevia.acquisitionapp.mrz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Strings {

    // also treats the text "null" as blank
    public static boolean isBlank(Object strObj){
        // String.valueOf turns a null object into the text "null", so null reaches
        // isBlankOrNullText as that text and is caught by the processNullCheck branch.
        return isBlankOrNullText(String.valueOf(strObj), true);
    }

    /**
     * Here the literal text "null" is not blank; only null, empty or whitespace-only strings are.
     */
    public static boolean isBlank(String strObj){
        return isBlankOrNullText(strObj, false);
    }

    /**
     * With processNullCheck set, the literal "null" is blank too: "null" gives true, while " x "
     * gives false either way.
     */
    public static boolean isBlankOrNullText(String str, boolean processNullCheck) {
        boolean isBlankOrNull = isNull(str) || isEmpty(str);
        if (!isBlankOrNull && processNullCheck) {
            // The cast selects String.valueOf(Object), which yields "null"; the char[] overload
            // would throw on a null argument.
            isBlankOrNull = String.valueOf(str).equals(String.valueOf((Object) null));
        }
        return isBlankOrNull;
    }

    public static boolean isNull(String str) {
        return null == str;
    }

    public static boolean isEmpty(String str) {
        // Trimming makes "  " empty; null is not empty here, because isNull covers that case.
        return (null != str && str.trim().equals("") ? true : false);
    }




    private static Map<String, String> substitutions = new LinkedHashMap<>();

    static {
        substitutions.put("1", "ONE@@hindiOne@@");
        substitutions.put("2", "TWO");
        substitutions.put("hindiOne", "(@@ek@@)");
        substitutions.put("ek", "(e.k.)");
    }




    private final static List<String> truthyValues = Arrays.asList("Y", "YES", "TRUE", "1");

    /**
     * Null elements are skipped but their separators are kept, so "a", null, "b" with "," gives
     * "a,,b"; a single element is returned as is, even when it is null.
     */
    public static String join(Iterator<String> iterator, String separator) {
        // handle null, zero and one elements before building a buffer
        if (iterator == null) {
            return null;
        }
        if (!iterator.hasNext()) {
            return "";
        }
        String first = iterator.next();
        if (!iterator.hasNext()) {
            return first;
        }

        // two or more elements
        StringBuffer buf = new StringBuffer(256); // Java default is 16, probably too small
        if (first != null) {
            buf.append(first);
        }

        while (iterator.hasNext()) {
            if (separator != null) {
                buf.append(separator);
            }
            Object obj = iterator.next();
            if (obj != null) {
                buf.append(obj);
            }
        }
        return buf.toString();
    }

    public static String join(Collection<String> list, String separator) {
        return (list == null ? null : join(list.iterator(), separator));
    }

    /**
     * Elements pass through String.valueOf first, so a null shows as the text "null": join(",",
     * "a", null) gives "a,null".
     */
    public static String join(String separator, Object... list) {
        List<String> objList = new ArrayList<>(list.length);

        for (Object obj : list) {
            objList.add(String.valueOf(obj));
        }
        return join(objList, separator);
    }
    public static String join(Object... list) {
        return join(StringUtils.EMPTY,list);
    }

    //mask pattern format is N for numeric, A for alphabets, I keeps the input character and anything else is used as is.
    public static String applyMask(String dataNum, String mask) {
        if (StringUtils.isNotBlank(dataNum)) {
            dataNum = dataNum.trim();
        }
        String retVal = dataNum;
        if (StringUtils.isNotBlank(dataNum) && StringUtils.isNotBlank(mask)) {
            char[] charArray = dataNum.replaceAll("\\s", StringUtils.EMPTY).toCharArray();
            char[] mArray = mask.toCharArray();
            if (charArray.length == mArray.length) {
                for (int i = 0; i < charArray.length; i++) {
                    char m = mArray[i];
                    char d = charArray[i];
                    char r = m;
                    if (m == 'A') {
                        r = MrzParser.toAlpha(d);
                    } else if (m == 'N') {
                        r = MrzParser.toNumeric(d);
                    } else if (m == 'I') {
                        //leave as is
                        r = charArray[i];
                    }
                    charArray[i] = r;
                }
                retVal = new String(charArray);
            }
        }
        return retVal;
    }

    // Trims leading and trailing spaces from the values of the passed Map, in place
    public static <T> void trimValues(Map<T, String> idxValueMap) {
        if (idxValueMap == null || idxValueMap.isEmpty()) {
            return;
        }
        // Null values are skipped and stay null; every other value is replaced by its trimmed form
        // under the same key.
        for (Map.Entry<T, String> x : idxValueMap.entrySet()) {
            if(x.getValue() == null){
                continue;
            }
            idxValueMap.put(x.getKey(), x.getValue().trim());
        }
    }
}
