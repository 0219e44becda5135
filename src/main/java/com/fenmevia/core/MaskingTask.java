/*
 * Background task that saves the request and response XML to files, once as given and once with
 * the contents of the listed binary elements masked. Each non-blank side goes to its raw path
 * first, then is rewritten tag by tag and saved to its without-image path. A blank or null side is
 * skipped. The task's parameters are unused and it returns null.
 */
package com.fenmevia.core;

import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;

public class MaskingTask extends AsyncTask<String, String, String> {
    private String[] binaryTagNames={"ID_Image_Front","ID_Image_Back","Live_Customer_Photo","Customer_Photo_for_Face_Matching","Signature_Image",
            "BarCode_Image","Fingerprint_Enrolment","Fingerprint_Verification","Best_Image","Video_Data"
    };
    private String requestXml,responseXml;
    public MaskingTask(String req, String res)
    {
        requestXml=req;
        responseXml=res;
    }

    protected String maskBinaryTags(String... params) {
        List<String> binaryTagsList = Arrays.asList(binaryTagNames);
        if(!SdkUtils.isBlank(requestXml)) {
            FileUtils.writeTextFile(SdkPaths.requestXmlPath, requestXml);

            for (String tag : binaryTagsList) {
                String mask = "<"+tag+"> Base64 of "+tag+" </"+tag+">";
                // The non-greedy .*? matches each element separately, but without DOTALL it cannot
                // span newlines. For example, <Signature_Image>abc</Signature_Image> becomes
                // <Signature_Image> Base64 of Signature_Image </Signature_Image>.
                requestXml = requestXml.replaceAll("<" + tag + ">.*?</" + tag + ">", mask);
            }
            FileUtils.writeTextFile(SdkPaths.requestXmlWithoutImagePath, requestXml);
        }


        if(!SdkUtils.isBlank(responseXml)) {
            FileUtils.writeTextFile(SdkPaths.responseXmlPath, responseXml);
            for (String tag : binaryTagsList) {
                // Response values are emptied rather than replaced with placeholder text.
                responseXml = responseXml.replaceAll("<" + tag + ">.*?</" + tag + ">", "<" + tag + "></" + tag + ">");
            }
            FileUtils.writeTextFile(SdkPaths.responseXmlWithoutImagePath, responseXml);
        }
        return null;
    }

    @Override
    protected String doInBackground(String... params) {
        return maskBinaryTags(params);
    }
}
