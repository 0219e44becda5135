/*
 * Prepares and reads scanned XML record text. Plain multi-line input is wrapped one line per
 * Record element unless it already looks like XML, and invalid XML characters can be removed code
 * point by code point. parseFields pulls each element's text into an ordered name-to-value map.
 */
package com.fenmevia.acquisitionapp.scan;

import com.fenmevia.core.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlRecords {
	private static List<String> supportedTypes = Arrays.asList("USDL");
    public static String wrapRecords(String xmlRecords) {
        StringBuffer records = new StringBuffer();
        if (isXml(xmlRecords)) {
            records.append(xmlRecords);
        } else {
            // Example: "a\n\nb" becomes <Records><Record>a</Record><Record>b</Record></Records>;
            // blank lines are dropped and line text is inserted as is.
            List<String> recordslist = Arrays.asList(xmlRecords.split("\n"));
            records.append("<Records>");
            for(String eachRecord : recordslist) {
                if(eachRecord != null && eachRecord.trim().length() > 0) {
                    records.append("<Record>"+eachRecord+"</Record>");
                }
            }
            records.append("</Records>");
        }
        return records.toString();
    }

    public static boolean isXml (String input) {
        // Matches either a pair whose closing tag repeats the opening name through the
        // backreference, or an opening tag followed later by "/>". matches() needs the whole
        // untrimmed input to fit, so "<a>x</a>" counts as XML and "<a>x</b>" does not.
        String regex = "<(\\S+?)(.*?)>(.*?)</\\1>|<(\\S+?)(.*?)>(.*?)/>";
        boolean isXml = false;
        if(input != null && input.trim().length() > 0){
            if(input.trim().startsWith("<")){
                isXml = Pattern.compile(regex,Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(input).matches();
            }
        }
        return isXml;
    }

    public static String stripInvalidChars(String rawRecord) {
        StringBuilder strippedRecord = new StringBuilder( rawRecord.length() );
        // Advancing by Character.charCount reads a surrogate pair as one code point, while a lone
        // surrogate falls in the excluded gap and is dropped; "A", U+0001, "B" gives "AB".
        for ( int i = 0; i < rawRecord.length(); ) {
            int c = rawRecord.codePointAt(i);
            if ( isValidXmlChar(c) ) {
                strippedRecord.appendCodePoint( c );
            }
            i += Character.charCount(c);
        }
        return strippedRecord.toString();
    }

    public static boolean isValidXmlChar( int codePoint ) {
        return codePoint == 0x9
                || codePoint == 0xA
                || codePoint == 0xD
                || (codePoint >= 0x20 && codePoint <= 0xD7FF)
                || (codePoint >= 0xE000 && codePoint <= 0xFFFD)
                || (codePoint >= 0x10000 && codePoint <= 0x10FFFF);
    }

    public static Map<String, String> parseFields(String pdf417) {
    	Map<String, String> fields = new LinkedHashMap<String, String>();
    	
    	try {
	    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        XmlPullParser xpp = factory.newPullParser();
	        xpp.setInput(new StringReader(pdf417));
	        int eventType = xpp.getEventType();
	        List<String> tags = Arrays.asList("FirstName", "LastName", "IDNumber", "DateofBirth", "IssueDate", "ExpiryDate", "Gender", "AddressLine1", "City", "State", "ZipCode", "Name", "MiddleName", "AddressLine2", "IssuingCountry", "FatherName");
        	
        	String tag = "";
	        String nodeVal = "";
	        // Only END_TAG stores anything: it maps the element's local name to the last text seen
	        // since the previous start or end tag, with newlines and '@' removed and the result
	        // trimmed. So "<R><A>x</A></R>" gives A="x" and then R="", and a repeated name
	        // overwrites its value but keeps its first position.
	        while( eventType != XmlPullParser.END_DOCUMENT ) {
	        	// getName is null on TEXT events, but only the END_TAG branch uses the name.
	        	tag = xpp.getName();
				
	        	switch( eventType ) {
	        		case XmlPullParser.START_TAG:
	        		nodeVal = "";
	        		break;
            		case XmlPullParser.TEXT:
            		nodeVal = xpp.getText();
		            break;            		
            		case XmlPullParser.END_TAG:
            		if (!SdkUtils.isBlank(nodeVal)) { nodeVal = nodeVal.replaceAll("[\n@]", ""); }
            		fields.put(tag, nodeVal.trim());
            		nodeVal = "";
		            break;
	        	}
			
	        	eventType = xpp.next();            	

	        }


    	} catch (XmlPullParserException | IOException e) {
    		// On a parse error the entries collected before it are still returned.
    		e.printStackTrace();
    	}

    	
    	return fields;
    }	
}
