package com.fenmevia.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageType;
import com.fenmevia.core.FileUtils;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.testsupport.SdkTestHost;
import com.fenmevia.videorecording.VideoRecordingFragment2;
import com.fenmevia.voicerecording.VoiceRecordingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

/** The server-form jobs (an SDK screen posts the session's data to the server) against the server stand-in. */
public class ServerFormJobsTest extends ServerJobTestBase {

    @Test
    public void processImageSendsTheSessionDataAndKeepsTheLastXml() throws Exception {
        // Each capture is set through the same static holder or field its own screen would write
        // to.
        FormData.setSignatureImage(png(20, 10));                       // signature
        BarcodeScannerActivity.barcodeFormat = "PDF_417";                 // barcode scan
        BarcodeScannerActivity.barcodeContent = "DAQD1234567";
        FormData.setBarcodeImage(png(30, 12));
        // 12 raw bytes, Base64-encoded, come back as Voice_Data_Bytes 12.
        VoiceRecordingActivity.setVoiceData(Base64.getEncoder().encodeToString(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Starts listening for location before a fix is simulated, so the update below reaches the
        // SDK.
        sdk.getGPSCoordinate(host);
        Location london = new Location(LocationManager.GPS_PROVIDER);
        london.setLatitude(51.5);
        london.setLongitude(-0.12);
        // A fix with a current timestamp, rather than the default of zero.
        london.setTime(System.currentTimeMillis());
        locations.simulateLocation(london);
        // Location updates arrive on the main looper, so it is run until idle before the form is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> result = saveCustomer("C100");

        assertEquals("IDS_FINAL_SUBMIT", result.get("SearchName"));
        assertEquals("DL", result.get("ID_Type"));
        assertEquals("CA", result.get("ID_State"));
        assertEquals("60", result.get("ID_Image_Front_Width"));
        assertEquals("30", result.get("ID_Image_Back_Height"));
        assertEquals("20", result.get("Signature_Image_Width"));
        assertEquals("DAQD1234567", result.get("BarCode_Content"));
        assertEquals("30", result.get("BarCode_Image_Width"));
        assertEquals("12", result.get("Voice_Data_Bytes"));
        assertEquals("51.5, -0.12", result.get("GeoLocation"));
        assertTrue(lastRequest().contains("<Longitude>-0.12</Longitude>"));
        assertEquals("CREATED", result.get("Customer_Status"));
        assertEquals("1", result.get("Fingerprints_Enrolled"));
        // The form is keyed by the current session id.
        assertEquals(SessionState.getSessionId(), result.get("FormKey"));
        // the processed images go to the session, not to the host's map
        assertNull(result.get("Processed_Image"));
        assertTrue(SessionState.extraMetadata.containsKey(ImageType.FRONT_PROCESSED.toString()));

        // the XML files are written in the background, on AsyncTask's pool or, when it is full, its backup thread
        SdkTestHost.idleUntil(() -> FileUtils.readTextFile(sdk.lastResponseXMLWithoutImage()).contains("CREATED")
                && lastRequest().equals(FileUtils.readTextFile(sdk.lastRequestXML())), WAIT);
        assertEquals(lastRequest(), FileUtils.readTextFile(sdk.lastRequestXML()));
        String masked = FileUtils.readTextFile(sdk.lastRequestXMLWithoutImage());
        // In the masked copy each image element holds a placeholder naming the element instead of
        // its Base64.
        assertTrue(masked.contains("<ID_Image_Front> Base64 of ID_Image_Front </ID_Image_Front>"));
        assertFalse(masked.contains(FormData.getFrontImage()));
        assertTrue(FileUtils.readTextFile(sdk.lastResponseXML()).contains("<Customer_Status>CREATED</Customer_Status>"));
        assertTrue(FileUtils.readTextFile(sdk.lastResponseXMLWithoutImage()).contains("<Customer_Status>CREATED</Customer_Status>"));
    }

    @Test
    public void processImageAndMatchFaceSendsTheChosenFaceToTheNarrowListener() throws Exception {
        // The second argument selects the narrow listener, which must still receive this job's
        // callback.
        SdkTestHost.useListener(rec, true);
        // setImages takes type and image pairs; the 20-pixel processed face differs in width from
        // the 30-pixel face, so the reply shows which one was sent.
        setImages(ImageType.FRONT, png(60, 40), FaceImageType.FACE, png(30, 30), FaceImageType.PROCESSED_FACE, png(20, 24));
        sdk.processImageAndMatchFace(host, "USA", "", IdType.PASSPORT, FaceImageType.PROCESSED_FACE.getFaceImageType(),
                new JSONObject().put("Service_ID", "10"));
        Map<String, String> result = run(ImageProcessingAndFaceMatchingActivity.class,
                "onImageProcessingAndFaceMatchingResultAvailable").result;
        assertEquals("VALIDATE_IMAGE,FACE_TO_FACE_MATCH", result.get("SearchName"));
        assertEquals("20", result.get("Live_Customer_Photo_Width"));
        // The ID front, 60 wide, is the photo the face is matched against.
        assertEquals("60", result.get("Customer_Photo_for_Face_Matching_Width"));
        // IdType.PASSPORT is sent as ID_Type PP.
        assertEquals("PP", result.get("ID_Type"));
    }

    @Test
    public void idValidationAndMatchVideoSendsTheRecordedVideo() throws Exception {
        File video = File.createTempFile("recording", ".webm");
        // A 777-byte file stands in for the recording, and the job reads it through the static
        // recordedFilePath.
        Files.write(video.toPath(), new byte[777]);
        VideoRecordingFragment2.recordedFilePath = video.getPath();
        setImages(ImageType.FRONT, png(60, 40), FaceImageType.FACE, png(30, 30));
        sdk.idValidationAndMatchVideo(host, "USA", "NY", IdType.NATIONAL_ID, null, new JSONObject().put("Employee_Name", "Ann"), true, true);
        Map<String, String> result = run(IDValidationAndVideoMatchingActivity.class, "onIDValidationAndVideoMatchingFinished").result;
        assertEquals("777", result.get("Video_Data_Bytes"));
        assertEquals("60", result.get("ID_Image_Front_Width"));
        assertEquals("Ann", result.get("Employee_Name"));
        // This job leaves the form as Draft; completeOperation is what submits it.
        assertEquals("Draft", result.get("Form_Status"));
    }

    @Test
    public void verifyCustomerFindsTheSavedCustomerAndMatchesItsFingerprint() throws Exception {
        saveCustomer("C200");
        // Clears the session after saving, so verification sends only the face and template set
        // here.
        sdk.deleteData();
        setImages(FaceImageType.FACE, png(30, 30));
        FormData.addFingerprintTemplate("RIGHT_THUMB", finger("template-of-right-thumb"));
        sdk.verifyCustomer(host, new JSONObject().put("Unique_Customer_Number", "C200"), true);
        Map<String, String> result = run(VerifyCustomerActivity.class, "onCustomerVerificationResultAvailable").result;
        assertEquals("Y", result.get("Customer_Found"));
        assertEquals("DL", result.get("ID_Type"));
        assertEquals("Y", result.get("Fingerprint_Match"));
        assertEquals("30", result.get("Live_Customer_Photo_Width"));
    }

    @Test
    public void updateCustomerSendsTheChosenFace() throws Exception {
        saveCustomer("C300");
        // The oval face is 26 wide, so the reply tells it apart from any other face set earlier.
        setImages(FaceImageType.OVAL_FACE, png(26, 32));
        sdk.updateCustomer(host, FaceImageType.OVAL_FACE.getFaceImageType(), new JSONObject().put("Unique_Customer_Number", "C300"));
        Map<String, String> result = run(UpdateCustomerActivity.class, "onUpdateCustomerFinished").result;
        assertEquals("UPDATED", result.get("Customer_Status"));
        assertEquals("26", result.get("Live_Customer_Photo_Width"));
    }

    @Test
    public void completeOperationSubmitsTheSessionsFormAndEndsTheSession() throws Exception {
        setImages(ImageType.FRONT, png(60, 40));
        sdk.processImage(host, "USA", "CA", IdType.DRIVERS_LICENSE);
        String formId = run(ImageProcessingUploadActivity.class, "onImageProcessingResultAvailable").result.get("FormId");
        // Read before completeOperation, because that call ends the session and clears the id.
        String formKey = SessionState.getSessionId();
        sdk.completeOperation(host);
        // completeOperation must follow a job that created a form: it submits the form for the
        // current session.
        Map<String, String> result = run(CompleteOperation.class, "onOperationResultAvailable").result;
        assertEquals(formId, result.get("FormId"));
        assertEquals(formKey, result.get("FormKey"));
        assertEquals("Submitted", result.get("Form_Status"));
        assertNull(SessionState.getSessionId());
    }

    @Test
    public void executeGenericRequestFillsTheProductDefinitionFromTheSession() throws Exception {
        setImages(ImageType.FRONT, png(60, 40), FaceImageType.FACE, png(30, 30));
        // The product definition names session images by placeholder (FRONT_IMAGE, FACE_IMAGE);
        // the job puts the session's images under the given keys, hence widths 60 and 30.
        JSONObject product = new JSONObject("{\"Custom_Block\":{\"Front_Copy\":\"FRONT_IMAGE\"},"
                + "\"Additional_Data\":{\"Face_Copy\":\"FACE_IMAGE\"}}");
        sdk.executeGenericRequest(host, product, new JSONObject().put("Service_ID", "50"),
                new JSONObject().put("Employee_Name", "Ann"), true, true);
        Map<String, String> result = run(CustomizedProductExecutionActivity.class, "onExecuteCustomProductCall").result;
        assertEquals("60", result.get("Front_Copy_Width"));
        assertEquals("30", result.get("Face_Copy_Width"));
        assertEquals("Ann", result.get("Employee_Name"));
        assertEquals("50", result.get("Service_ID"));
    }

    @Test
    public void genericApiCallReachesTheNarrowListener() throws Exception {
        SdkTestHost.useListener(rec, true);
        setImages(ImageType.FRONT, png(60, 40));
        // id_type, country_id and additionalDataJSON become ID_Type, ID_Country and the extra
        // fields of the request.
        sdk.genericApiCall(host, new JSONObject().put("id_type", "PP").put("country_id", "FRA")
                .put("additionalDataJSON", new JSONObject().put("Service_ID", "20")));
        Map<String, String> result = run(GenericServiceCallActivity.class, "genericApiCallResponse").result;
        assertEquals("PP", result.get("ID_Type"));
        assertEquals("FRA", result.get("ID_Country"));
        assertEquals("60", result.get("ID_Image_Front_Width"));
        assertEquals("IDS_FINAL_SUBMIT", result.get("SearchName"));
        // A form is created, so the reply carries a non-empty FormId.
        assertNotEquals("", result.get("FormId"));
    }
}
