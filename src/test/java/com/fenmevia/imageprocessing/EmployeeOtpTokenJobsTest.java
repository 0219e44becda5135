package com.fenmevia.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageType;
import com.fenmevia.core.AppContext;
import com.fenmevia.helpers.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

/** The server tasks (employees, OTP, token, address) against the server stand-in, which keeps what it is sent. */
public class EmployeeOtpTokenJobsTest extends ServerJobTestBase {

    /** createEmployee with the captured face and fingerprint; returns the server's reply. */
    Map<String, String> createEmployee(String name) throws Exception {
        // The face and a fingerprint template are placed in the session before the call, and the
        // job sends them with the JSON fields.
        setImages(FaceImageType.FACE, png(30, 30));
        FormData.addFingerprintTemplate("RIGHT_THUMB", finger("template-of-" + name));
        sdk.createEmployee(host, new JSONObject().put("Employee_Name", name).put("Employee_Email", name + "@example.com"),
                new JSONObject().put("Service_ID", "75"), false, true);
        return done("onCreateEmployeeFinished").result;
    }

    Map<String, String> verifyEmployee(String code) throws Exception {
        // Clears the recorded calls so that done returns this verification's callback and not one
        // left by an earlier job.
        rec.clear();
        // Empties the session so the request carries only the face and template set below.
        sdk.deleteData();
        setImages(FaceImageType.FACE, png(30, 30));
        // Always sends the template Ann was created with, so a match depends only on which
        // employee code is looked up.
        FormData.addFingerprintTemplate("RIGHT_THUMB", finger("template-of-Ann"));
        sdk.verifyEmployee(host, code, null, false, true);
        return done("onVerifyEmployeeFinished").result;
    }

    @Test
    public void createEmployeeSendsTheEmployeeFaceAndFingerprint() throws Exception {
        Map<String, String> result = createEmployee("Ann");
        assertEquals("EMP000001", result.get("Employee_Code"));
        assertEquals("CREATED", result.get("Employee_Status"));
        assertEquals("1", result.get("Fingerprints_Enrolled"));
        // 30 is the width of the 30 by 30 PNG set as the face.
        assertEquals("30", result.get("Live_Customer_Photo_Width"));
        assertEquals("1001", result.get("Company_ID"));
    }

    @Test
    public void verifyEmployeeFindsTheCreatedEmployeeOnly() throws Exception {
        String code = createEmployee("Ann").get("Employee_Code");
        Map<String, String> found = verifyEmployee(code);
        assertEquals("Y", found.get("Employee_Found"));
        assertEquals("Ann@example.com", found.get("Employee_Email"));
        assertEquals("Y", found.get("Employee_Photo_Received"));
        assertEquals("Y", found.get("Fingerprint_Match"));

        Map<String, String> unknown = verifyEmployee("EMP999999");
        assertEquals("007", unknown.get("Status_Code"));
        assertEquals("N", unknown.get("Employee_Found"));
    }

    @Test
    public void updateEmployeeChangesTheKeptEmployee() throws Exception {
        String code = createEmployee("Ann").get("Employee_Code");
        // The new face is 28 pixels wide, so the reply's photo width shows which image was sent.
        setImages(FaceImageType.FACE, png(28, 28));
        sdk.updateEmployee(host, code, new JSONObject().put("Employee_Code", code).put("Employee_Email", "bea@example.com"),
                null, false, false);
        Map<String, String> result = done("onUpdateEmployeeFinished").result;
        assertEquals("UPDATED", result.get("Employee_Status"));
        assertEquals("28", result.get("Employee_Photo_Width"));
        assertEquals("bea@example.com", verifyEmployee(code).get("Employee_Email"));
    }

    @Test
    public void otpGeneratedIsSentAndVerifiedOnce() throws Exception {
        sdk.generateOTP(host, null, "ann@example.com", null, "Email");
        Map<String, String> sent = done("onGenerateOTPFinished").result;
        assertEquals("ann@example.com", sent.get("OTP_Sent_To"));
        assertEquals(1, server.outbox().size());
        String otp = server.outbox().get(0).get("OTP");

        // Changes only the first digit, so the value always differs from the real code: an OTP
        // starting with 4 becomes 9…, and one starting with 9 becomes 0….
        String wrong = (otp.charAt(0) == '9' ? "0" : "9") + otp.substring(1);
        String[] tries = {wrong, otp, otp};
        // Wrong code rejected, correct code accepted, then the same correct code rejected: an OTP
        // is usable once.
        String[] expected = {"007/N", "000/Y", "007/N"};
        for (int i = 0; i < tries.length; i++) {
            // Each try makes the same callback, so the recorder is cleared every pass.
            rec.clear();
            sdk.verifyOTP(host, null, tries[i]);
            Map<String, String> result = done("onVerifyOTPFinished").result;
            assertEquals(expected[i], result.get("Status_Code") + "/" + result.get("OTP_Verified"));
        }
    }

    @Test
    public void tokenGeneratedIsKeptAndVerified() throws Exception {
        sdk.generateToken(host);
        String token = done("onGenerateTokenFinished").result.get("Auth_Token");
        // generateToken stores the token in preferences under TOKEN, and verifyToken sends the
        // stored value.
        assertEquals(token, PreferenceUtils.getPreference(AppContext.getContext(), "TOKEN", ""));

        sdk.verifyToken(host);
        Map<String, String> verified = done("onVerifyTokenFinished").result;
        assertEquals("000", verified.get("Status_Code"));
        assertEquals("Y", verified.get("Token_Verified"));

        PreferenceUtils.putPreference(host, "TOKEN", (token.charAt(0) == 'f' ? "e" : "f") + token.substring(1));
        // Needed because onVerifyTokenFinished was already recorded by the first verification.
        rec.clear();
        sdk.verifyToken(host);
        assertEquals("N", done("onVerifyTokenFinished").result.get("Token_Verified"));
    }

    @Test
    public void verifyAddressSendsTheProofOfAddressAndItsFields() throws Exception {
        setImages(ImageType.POA_IMAGE, png(70, 90));
        sdk.verifyAddress(host, new JSONObject().put("Address_Line1", "1 Main St").put("City", "Springfield"),
                new JSONObject().put("Service_ID", "155"), true, true, false);
        Map<String, String> result = done("onVerifyAddressFinished").result;
        assertEquals("70", result.get("Proof_of_Address_Width"));
        assertEquals("Springfield", result.get("City"));
        assertEquals("Address_Extraction,Address_Matching,THIRD_PARTY_ADDRESS_VERIFICATION", result.get("SearchName"));
        // The address fields go into the request XML as elements named after their JSON keys.
        assertTrue(lastRequest().contains("<Address_Line1>1 Main St</Address_Line1>"));
    }
}
