/*
 * Turns response XML into an insertion-ordered map of strings using a namespace-aware pull parser.
 * Both methods walk the events in order: a start tag records the current element and clears the
 * pending text, and a text event saves its text. An end tag then stores that text, with newlines
 * removed and trimmed, under the element's local name when it is not blank. parseParameterMap adds
 * name/value pair handling, while parseDeDuplicationResponses groups each DeDuplication_Response
 * into a JSON string; malformed XML is rethrown as IllegalArgumentException.
 */
package com.fenmevia.core;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlResponseParser {

    public static Map<String,String> parseParameterMap(String outputXml)
    {
        Map<String,String> result = new LinkedHashMap<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();


            xpp.setInput( new StringReader ( outputXml) );
            int eventType = xpp.getEventType();
            String curKey = "",curValue="",paramName="",tagName="";
            // Set by a Company_Data start tag and cleared by the next text event, whatever that
            // text is.
            boolean companyDataNameTag = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagName=xpp.getName();

                if(eventType == XmlPullParser.START_TAG) {
                    curValue = null;
                    curKey=tagName;
                    if(curKey.equalsIgnoreCase("Company_Data")) companyDataNameTag = true;
                }

                else if(eventType == XmlPullParser.END_TAG) {
                    // Pending text is cleared at every start and end tag, so a parent is stored
                    // only if non-blank text follows its last child. A repeated element name
                    // overwrites the earlier value.
                    if(!SdkUtils.isBlank(curValue)) curValue=curValue.replaceAll("[\n]", "");
                    if(!SdkUtils.isBlank(curValue)) result.put(tagName,curValue.trim());
                    curValue = "";
                }
                else if(eventType == XmlPullParser.TEXT) {
                    curValue=xpp.getText();
                    // Pairs are matched by text order, because paramName always holds the previous
                    // text event. So
                    // <Parameter_Name>PUBLIC_KEY</Parameter_Name><Parameter_Value>k</Parameter_Value>
                    // stores PUBLIC_KEY=k untrimmed, and the end tag also stores
                    // Parameter_Value=k. Any text in between, even whitespace, replaces paramName.
                    if("SUBSCRIBED_SDK_SERVICES".equals(paramName) && "Parameter_Value".equals(curKey)) result.put(paramName,curValue);
                    if(companyDataNameTag)
                    {
                        // Company_Name is taken only when Name's text is the first text event
                        // after the Company_Data start tag.
                        if("Name".equals(curKey)) result.put("Company_Name",curValue);
                        companyDataNameTag=false;
                    }
                    if ("UNIQUE_KEY_ID".equals(paramName) && "Parameter_Value".equals(curKey)) result.put(paramName, curValue);
                    if ("PUBLIC_KEY".equals(paramName) && "Parameter_Value".equals(curKey)) result.put(paramName, curValue);
                    paramName=curValue;
                }

                eventType = xpp.next();
            }
        }
        catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unable to parse response XML", e);
        }
        return result;
    }

    public static Map<String,String> parseDeDuplicationResponses(String outputXml)
    {
        Map<String,String> result = new LinkedHashMap<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();


            xpp.setInput( new StringReader ( outputXml) );
            int eventType = xpp.getEventType();
            String curKey = "",curValue="",tagName="";
            // Numbers the responses in document order: DeDuplication_Response_0,
            // DeDuplication_Response_1 and so on.
            int i=0;
            JSONObject entry = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagName=xpp.getName();

                if(eventType == XmlPullParser.START_TAG)
                {
                    curValue = null;
                    curKey=tagName;

                    if(curKey.equals("DeDuplication_Response")) entry = new JSONObject();
                }
                else if(eventType == XmlPullParser.END_TAG) {
                    // The closing tag stores the collected object as a JSON string, e.g.
                    // {"Score":"90"}, and leaves after it go back to the top-level map.
                    if(tagName.equals("DeDuplication_Response")) {
                        result.put("DeDuplication_Response_" + (i++), entry.toString());
                        entry = null;
                    }
                    else {
                        if (!SdkUtils.isBlank(curValue)) curValue = curValue.replaceAll("[\n]", "");
                        if (!SdkUtils.isBlank(curValue)) {
                            // Inside a response, each descendant leaf, however deep, becomes a
                            // flat property named after its element, so repeated names overwrite.
                            if (entry != null) {
                                try {
                                    entry.put(curKey, curValue.trim());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else result.put(curKey, curValue.trim());
                        }
                    }
                    curValue = "";
                }
                else if(eventType == XmlPullParser.TEXT) {
                    curValue=xpp.getText();

                }

                eventType = xpp.next();
            }
        }
        catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unable to parse de-duplication response XML", e);
        }
        return result;
    }

}
