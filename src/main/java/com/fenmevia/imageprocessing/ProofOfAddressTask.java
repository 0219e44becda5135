/*
 * Sends a proof-of-address image to a remote XML endpoint from a background task. onPreExecute
 * makes sure a session id exists, and doInBackground then calls submitRequest. That method wraps
 * non-blank image data into upload JSON tied to the session, builds the request with
 * buildRequestXml, and logs it with the password element masked. It then posts the request and
 * parses any non-blank reply into a parameter map. Exceptions inside submitRequest are printed and
 * not rethrown, and doInBackground returns null.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;
import org.apache.commons.lang3.StringEscapeUtils;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.util.HashMap;
import java.util.Map;

public class ProofOfAddressTask extends AsyncTask<String, String, String> {
  /**
   * Empty defaults that the constructor overwrites with whatever values it receives.
   */
  private String loginId = "";
  private String password = "";
  private String applicationCode = "";
  private String endpointUrl = "";
  private String merchantId = "";
  private String productId = "";
  private String elementName = "";
  private String imageData = "";
  private String additionalData = "";
  /**
   * Used only to build the additional-data XML fragment.
   */
  private Activity activity;

  public ProofOfAddressTask(Activity activity, String loginId, String password, String applicationCode, String endpointUrl, String merchantId, String productId, String elementName, String imageData, String additionalData) {
    this.loginId = loginId;
    this.password = password;
    this.applicationCode = applicationCode;
    this.endpointUrl = endpointUrl;
    this.merchantId = merchantId;
    this.productId = productId;
    this.elementName = elementName;
    this.imageData = imageData;
    this.additionalData = additionalData;
    this.activity = activity;
  }


  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // Initialize session id
    SessionState.ensureSessionId();
  }

  @Override
  protected String doInBackground(String... params) {
    // The varargs params are ignored, because all input comes from the constructor.
    submitRequest();
    return null;
  }

  public void submitRequest() {

    Map<String, String> parameterMap = new HashMap<String, String>();
    String requestXml = "";

    try {
      // Blank image data is sent as it is; otherwise the field is replaced by its wrapped JSON
      // form, which buildRequestXml embeds without escaping.
      if (!SdkUtils.isBlank(imageData)) {
        imageData = ImageUtils.buildUploadJson(imageData, SessionState.ensureSessionId());
      }

      requestXml = buildRequestXml(loginId, applicationCode, password, merchantId, productId, elementName, imageData, additionalData);
      // The mask matches the password in its escaped form, exactly as it appears in the XML, so
      // the logged text hides that element's content.
      SdkUtils.logBlock("ProofOfAddressTask Request XML", requestXml.replace("<Password>" + escapeXml(password) + "</Password>", "<Password>****</Password>"));

      HttpXmlClient client = new HttpXmlClient(true);

      String responseXml = client.postXml(requestXml, endpointUrl);
      SdkUtils.logBlock("ProofOfAddressTask Response XML", responseXml);

      // A blank response leaves the map empty.
      if (!SdkUtils.isBlank(responseXml)) {
        parameterMap = XmlResponseParser.parseParameterMap(responseXml);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (parameterMap.isEmpty()) {
      return;
    }
  }

  /**
   * Login id, application code, password, merchant id and product id are escaped. elementName,
   * image data, the session id and the helper-built fragments are inserted as they are, so they
   * must already be valid XML. The transition is always Draft with the search name IDS_DRAFT.
   */
  protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId, String productId, String elementName, String imageData, String additionalData) {
    String previousTransition = "";
    String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalData, loginId, merchantId, activity);
    StringBuilder requestBuilder = new StringBuilder();

    requestBuilder
      .append("<ThirdPartyFormUpdateRQ>")
      .append("<Security_Data>")
      .append("<Unique_Data>")
      .append("<Login_Data>")
      .append("<Login_Id>").append(escapeXml(loginId)).append("</Login_Id>")
      .append("<Application_Code>").append(escapeXml(applicationCode)).append("</Application_Code>")
      .append("</Login_Data>")
      .append("</Unique_Data>")
      .append("<Password>").append(escapeXml(password)).append("</Password>")
      .append("<Merchant_Id>").append(escapeXml(merchantId)).append("</Merchant_Id>").append(GenerateTokenTask.buildAuthHeader())
      .append("</Security_Data>")
      .append("<FormDetails>")
      .append("<FormKey>").append(SessionState.ensureSessionId()).append("</FormKey>")
      .append("<ProductId>").append(escapeXml(productId)).append("</ProductId>")
      .append("<").append(elementName).append(">")
      .append("<IDmission_Image_Processing>").append(CaptureSignatureActivity.buildSignatureXml())
      .append("<Proof_of_Address>")
      .append("<Proof_of_Address>").append(imageData).append("</Proof_of_Address>")
      .append("</Proof_of_Address>").append(BarcodeScannerActivity.buildXml())
      .append("<Additional_Data>").append(additionalDataXml).append("</Additional_Data>")
      .append("</IDmission_Image_Processing>")
      .append("</").append(elementName).append(">");
    requestBuilder
      .append("<Transition>")
      .append("<Name>").append("Draft").append("</Name>")
      .append("</Transition>")
      .append("<SearchName>").append("IDS_DRAFT").append("</SearchName>");

    // geo data
    if (!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude()) && 0 != Float.parseFloat(GeoLocation.getLatitude()) && 0 != Float.parseFloat(GeoLocation.getLongitude())) {
      requestBuilder
        .append("<GeoLocationDetail>")
        .append("<Latitude>").append(GeoLocation.getLatitude()).append("</Latitude>")
        .append("<Longitude>").append(GeoLocation.getLongitude()).append("</Longitude>")
        .append("</GeoLocationDetail>");
    }
    requestBuilder.append("</FormDetails>")
      .append("</ThirdPartyFormUpdateRQ>");
    String requestXml = requestBuilder.toString();
    return requestXml;
  }

  /**
   * Uses XML 1.0 escaping from commons-lang3; a null value returns null, which StringBuilder
   * appends as the text "null".
   */
  private static String escapeXml(String value) {
    return StringEscapeUtils.escapeXml10(value);
  }


}
