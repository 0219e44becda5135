/*
 * Holds the data captured for the current form in static fields and maps shared across the app,
 * with no instances. Most sensitive values go through SecureStrings: setters store the encrypted
 * form and getters return the decrypted form. The card, face and document images are stored in
 * SessionState's records, metadata and labels maps rather than here. The getEncrypted* methods
 * decrypt a stored value and wrap it into upload JSON with ImageUtils and the session id,
 * returning "" when nothing usable is stored. Fingerprint templates, named field values and device
 * info are kept in private collections, and their getters return decrypted copies or the shared
 * object.
 */
package com.fenmevia.imageprocessing;

import android.os.Build;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.ImageRecord;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.CardImageType;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.FingerType;
import com.fenmevia.client.ImageType;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.crypto.SecureStrings;
import com.fenmevia.fingerprintcapture.FingerprintRecord;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.voicerecording.VoiceRecordingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormData
{
	/**
	 * The image, field and employee strings from here on hold encrypted text when written through
	 * their setters, so any direct write must already be encrypted for the matching getter to
	 * decrypt it.
	 */
	public static String proofOfAddressImage;
	public static String bankStatementImage;
	public static String birthCertificateImage;
	public static String fieldValue;
	public static String productId;
	public static String employeeId;
	public static String employeeName;
	public static String employeeEmail;
	/**
	 * Maps a finger type name to the records captured for it, each template encrypted by
	 * addFingerprintTemplate.
	 */
	private static HashMap<String, ArrayList<FingerprintRecord>> fingerprintTemplates = new HashMap<String, ArrayList<FingerprintRecord>>();
	private static JSONObject deviceInfo = new JSONObject();
	/**
	 * Maps field name to encrypted value; setFieldValue fills it and getFieldValues returns a
	 * decrypted copy.
	 */
	private static HashMap<String, String> fieldValues = new HashMap<String, String>();
	public static String transactionId;
	public static String sessionId;
	public static String requestId;
	public static String barcodeImage;
	public static String extraFieldOne;
	public static String extraFieldTwo;
	public static String extraFieldThree;
	public static String extraFieldFour;
	public static String signatureImage;

	public static int captureMode = 1;
	public static int captureIndex = 0;
	public static int captureRetries;
	public static String cardFilePath = "";
	// Location
	public static String latitude = "";
	public static String longitude = "";
	public static String imageOrigin = "";
	public static String operatorId = "";

	// signature
    public static String signatureData = "";

    // custom id capture capture counts
    public static HashMap<String, Integer> captureCounts = new HashMap<>();

    /**
	 * @return the deviceInfo
	 */
	public static JSONObject getDeviceInfo()
	{
		// Each call overwrites the three device keys on the shared object but keeps any keys added
		// through putDeviceInfo; the caller receives that same object, so changes it makes persist
		// until resetDeviceInfo.
		try
		{
			deviceInfo.put("DeviceModel", Build.MODEL);
			deviceInfo.put("OS", "Android");
			deviceInfo.put("OSVersion", Build.VERSION.RELEASE);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return deviceInfo;
	}

	/**
	 * @param key the deviceInfo key to set
	 * @param value the value to put under the key
	 */
	public static void putDeviceInfo(String key, JSONObject value)
	{
		try
		{
			deviceInfo.put(key, value);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public static void resetDeviceInfo()
	{
		// Replaces the object rather than clearing it, so a reference obtained earlier from
		// getDeviceInfo keeps its old contents.
		deviceInfo = new JSONObject();
	}

	/**
	 * @return the proofOfAddressImage
	 */
	public static String getProofOfAddressImage()
	{
		return SecureStrings.decryptString(proofOfAddressImage);
	}

	/**
	 * @param proofOfAddressImage
	 *            the proofOfAddressImage to set
	 */
	public static void setProofOfAddressImage(String proofOfAddressImage)
	{
		// The parameter is reused to hold the encrypted text before it is stored; the same pattern
		// repeats in the setters below.
		proofOfAddressImage = SecureStrings.encryptString(proofOfAddressImage);
		FormData.proofOfAddressImage = proofOfAddressImage;
	}

	/**
	 * @return the bankStatementImage
	 */
	public static String getBankStatementImage()
	{
		return SecureStrings.decryptString(bankStatementImage);
	}

	/**
	 * @param bankStatementImage
	 *            the bankStatementImage to set
	 */
	public static void setBankStatementImage(String bankStatementImage)
	{
		bankStatementImage = SecureStrings.encryptString(bankStatementImage);
		FormData.bankStatementImage = bankStatementImage;
	}

	/**
	 * @return the birthCertificateImage
	 */
	public static String getBirthCertificateImage()
	{
		return SecureStrings.decryptString(birthCertificateImage);
	}

	/**
	 * @param birthCertificateImage
	 *            the birthCertificateImage to set
	 */
	public static void setBirthCertificateImage(String birthCertificateImage)
	{
		birthCertificateImage = SecureStrings.encryptString(birthCertificateImage);
		FormData.birthCertificateImage = birthCertificateImage;
	}

	/**
	 * @return the fieldValue
	 */
	public static String getFieldValue()
	{
		return SecureStrings.decryptString(fieldValue);
	}

	/**
	 * @param fieldValue
	 *            the fieldValue to set
	 */
	public static void setFieldValue(String fieldValue, String fieldName)
	{
		// Always replaces the single latest value, and also records it by name when a name is
		// given; a repeated name overwrites its earlier entry, and a blank name leaves the map
		// unchanged.
		fieldValue = SecureStrings.encryptString(fieldValue);
		FormData.fieldValue = fieldValue;

		if (!SdkUtils.isBlank(fieldName))
		{
			fieldValues.put(fieldName, fieldValue);
		}
	}

	public static void clearFieldValues()
	{
		fieldValues.clear();
	}

	/**
	 * @param productId the productId to set
	 */
	public static void setProductId(String productId)
	{
		productId = SecureStrings.encryptString(productId);
		FormData.productId = productId;
	}

	/**
	 * @return the productId
	 */
	public static String getProductId()
	{
		return SecureStrings.decryptString(productId);
	}

	public static void setEmployeeId(String employeeId)
	{
		employeeId = SecureStrings.encryptString(employeeId);
		FormData.employeeId = employeeId;
	}

	public static String getEmployeeId()
	{
		return SecureStrings.decryptString(employeeId);
	}

	public static void setEmployeeName(String employeeName)
	{
		employeeName = SecureStrings.encryptString(employeeName);
		FormData.employeeName = employeeName;
	}

	public static String getEmployeeName()
	{
		return SecureStrings.decryptString(employeeName);
	}

	public static void setEmployeeEmail(String employeeEmail)
	{
		employeeEmail = SecureStrings.encryptString(employeeEmail);
		FormData.employeeEmail = employeeEmail;
	}

	public static String getEmployeeEmail()
	{
		return SecureStrings.decryptString(employeeEmail);
	}

	public static HashMap<String, ArrayList<FingerprintRecord>> getFingerprintTemplates()
	{
		// Builds a new map and new lists each time, so callers get decrypted copies and the stored
		// encrypted records stay unchanged.
		HashMap<String, ArrayList<FingerprintRecord>> records = new HashMap<String, ArrayList<FingerprintRecord>>();

		if (null != fingerprintTemplates && fingerprintTemplates.size() > 0)
		{
			FingerprintRecord decryptedRecord;

			for (Map.Entry<String, ArrayList<FingerprintRecord>> entry : fingerprintTemplates.entrySet())
			{
				String type = entry.getKey();
				ArrayList<FingerprintRecord> typeRecords = entry.getValue();

				ArrayList<FingerprintRecord> decryptedRecords = new ArrayList<FingerprintRecord>();

				for (FingerprintRecord record : typeRecords)
				{
					// Each copy gets a decrypted template, the map key as its finger type and null
					// for the third argument; the model, serial number and type are carried over
					// from the stored record.
					decryptedRecord = new FingerprintRecord(SecureStrings.decryptString(record.getTemplate()), type, null, record.getModel(), record.getSerialNumber(), record.getType());
					decryptedRecords.add(decryptedRecord);
				}
				records.put(type, decryptedRecords);
			}
		}
		return records;
	}

	/**
	 * Returns how many templates the finger type now holds; for example, two calls with the same
	 * type return 1, then 2.
	 */
	public static int addFingerprintTemplate(String fingerType, FingerprintRecord fingerprintRecord)
	{
		ArrayList<FingerprintRecord> templates = fingerprintTemplates.get(fingerType);
		if (null == templates)
		{
			templates = new ArrayList<FingerprintRecord>();
		}
		// Encrypts the template on the caller's own record object before storing it, so the
		// caller's record holds the encrypted template afterwards.
		fingerprintRecord.setTemplate(SecureStrings.encryptString(fingerprintRecord.getTemplate()));
		templates.add(fingerprintRecord);
		fingerprintTemplates.put(fingerType, templates);
		return templates.size();
	}

	public static void clearFingerprintTemplates()
	{
		fingerprintTemplates.clear();
	}

	public static void clearFingerprintsForType(FingerType fingerType)
	{
		// A null finger type clears templates for every type, not just one.
		if (null != fingerType)
		{
			removeFingerprintTemplates(fingerType.toString());
		}
		else
		{
			fingerprintTemplates.clear();
		}
	}

	public static void removeFingerprintTemplates(String fingerType)
	{
		// Blank type names are ignored rather than removing anything.
		if (!SdkUtils.isBlank(fingerType))
		{
			fingerprintTemplates.remove(fingerType);
		}
	}

	public static String getFrontImage()
	{
		String frontImage = "";
		if (null != SessionState.records && !SessionState.records.isEmpty()
				&& SessionState.records.containsKey(ImageType.FRONT.toString()))
		{
			// Decrypts the stored front record and deletes every run of carriage returns and line
			// feeds, so the image arrives as a single line.
			frontImage = SecureStrings.decryptString(SessionState.records.get(ImageType.FRONT.toString()).data).replaceAll("[\r\n]+", "");
		}
		return frontImage;
	}

	public static String getEncryptedFrontImage()
	{
		String frontImage = getFrontImage();

		if (!SdkUtils.isBlank(frontImage))
		{
			// The upload JSON is built only for a non-blank image; a blank one is returned as "".
			frontImage = ImageUtils.buildUploadJson(frontImage, SessionState.ensureSessionId());
		}

		return frontImage == null ? "" : frontImage;
	}

	public static void setFrontImage(String base64FrontImage)
	{
		if (SdkUtils.isBlank(base64FrontImage))
		{
			base64FrontImage = "";
		}

		// A blank input is stored as an encrypted empty string, so the FRONT key stays present in
		// the records map.
		SessionState.records.put(ImageType.FRONT.toString(), new ImageRecord(ImageRecord.processedImageType, SecureStrings.encryptString(base64FrontImage), ImageRecord.componentType));
	}

	public static String getBackImage()
	{
		String backImage = "";
		if (SessionState.records.containsKey(ImageType.BACK.toString()))
		{
			backImage = SecureStrings.decryptString(SessionState.records.get(ImageType.BACK.toString()).data).replaceAll("[\r\n]+", "");
		}
		return backImage;
	}

	public static String getEncryptedBackImage()
	{
		String backImage = getBackImage();

		if (!SdkUtils.isBlank(backImage))
		{
			backImage = ImageUtils.buildUploadJson(backImage, SessionState.ensureSessionId());
		}

		return backImage == null ? "" : backImage;
	}

	public static void setBackImage(String base64BackImage)
	{
		if (SdkUtils.isBlank(base64BackImage))
		{
			base64BackImage = "";
		}
		SessionState.records.put(ImageType.BACK.toString(), new ImageRecord(ImageRecord.processedImageType, SecureStrings.encryptString(base64BackImage), ImageRecord.componentType));
	}

	public static String getFaceImage()
	{
		String faceImage = "";
		// Reads only when metadata has entries; with an empty map the method returns "" without
		// calling decryption.
		if (null != SessionState.metadata && !SessionState.metadata.isEmpty())
		{
			faceImage = SecureStrings.decryptString(
					SessionState.metadata.get(FaceImageType.FACE.getFaceImageType()));
		}
		return faceImage;
	}

	public static String getEncryptedFaceImage()
	{
		String faceImage = getFaceImage();
		String location = getLatitude();

		if (!SdkUtils.isBlank(faceImage))
		{
			// Only the latitude is passed as the location argument to the auto-capture upload
			// JSON.
			faceImage = ImageUtils.buildUploadJsonWithAutoCapture(faceImage, SessionState.ensureSessionId(), location);
		}

		return faceImage == null ? "" : faceImage;
	}

	public static void setFaceImage(String base64FaceImage)
	{
		if (SdkUtils.isBlank(base64FaceImage))
		{
			base64FaceImage = "";
		}

		SessionState.metadata.put(FaceImageType.FACE.getFaceImageType(),
				SecureStrings.encryptString(base64FaceImage));
	}

	public static String getProcessedFaceImage()
	{
		String faceImage = "";
		if (null != SessionState.metadata && !SessionState.metadata.isEmpty())
		{
			faceImage = SecureStrings.decryptString(
					SessionState.metadata
							.get(FaceImageType.PROCESSED_FACE.getFaceImageType()));
		}
		return faceImage;
	}

	public static String getEncryptedProcessedFaceImage()
	{
		String faceImage = getProcessedFaceImage();
		String location = getLatitude();

		if (!SdkUtils.isBlank(faceImage))
		{
			// Same wrapping as the plain face image, again using only the latitude as the
			// location.
			faceImage = ImageUtils.buildUploadJsonWithAutoCapture(faceImage, SessionState.ensureSessionId(), location);
		}

		return faceImage == null ? "" : faceImage;
	}

	public static void setProcessedFaceImage(String base64FaceImage)
	{
		if (SdkUtils.isBlank(base64FaceImage))
		{
			base64FaceImage = "";
		}

		SessionState.metadata.put(FaceImageType.PROCESSED_FACE.getFaceImageType(), SecureStrings.encryptString(base64FaceImage));
	}

	public static String getOvalFaceImage()
	{
		String faceImage = "";
		if (null != SessionState.metadata && !SessionState.metadata.isEmpty())
		{
			faceImage = SecureStrings.decryptString(
					SessionState.metadata.get(FaceImageType.OVAL_FACE.getFaceImageType()));
		}
		return faceImage;
	}

	public static String getEncryptedOvalFaceImage()
	{
		String faceImage = getOvalFaceImage();
		String location = getLatitude();

		if (!SdkUtils.isBlank(faceImage))
		{
			// Same wrapping as the plain face image, again using only the latitude as the
			// location.
			faceImage = ImageUtils.buildUploadJsonWithAutoCapture(faceImage, SessionState.ensureSessionId(), location);
		}

		return faceImage == null ? "" : faceImage;
	}

	public static void setOvalFaceImage(String base64FaceImage)
	{
		if (SdkUtils.isBlank(base64FaceImage))
		{
			base64FaceImage = "";
		}

		SessionState.metadata.put(FaceImageType.OVAL_FACE.getFaceImageType(),
				SecureStrings.encryptString(base64FaceImage));
	}

	public static String getLatitude()
	{
		return latitude;
	}

	public static void setLatitude(String latitude)
	{
		FormData.latitude = latitude;
	}

	public static String getLongitude()
	{
		return longitude;
	}

	public static void setLongitude(String longitude)
	{
		FormData.longitude = longitude;
	}

	/**
	 * @return the imageOrigin
	 */
	public static String getImageOrigin()
	{
		return imageOrigin;
	}

	/**
	 * @param imageOrigin the imageOrigin to set
	 */
	public static void setImageOrigin(String imageOrigin)
	{
		FormData.imageOrigin = imageOrigin;
	}

	public static String getOperatorId()
	{
		return operatorId;
	}

	public static void setOperatorId(String operatorId)
	{
		FormData.operatorId = operatorId;
	}

	/**
	 * @return the signatureData
	 */
	public static String getSignatureData()
	{
		return signatureData;
	}

	/**
	 * @param signatureData the signatureData to set
	 */
	public static void setSignatureData(String signatureData)
	{
		FormData.signatureData = signatureData;
	}

	public static String getSignatureImage()
	{
		return SecureStrings.decryptString(signatureImage);
	}

	public static void setSignatureImage(String signatureImage)
	{
		FormData.signatureImage = SecureStrings.encryptString(signatureImage);
	}

	public static String getEncryptedVoiceData()
	{
		String voiceData = "";
		// Reads the recording held by VoiceRecordingActivity directly, not a field of this class,
		// and returns "" when it is blank.
		if (!SdkUtils.isBlank(VoiceRecordingActivity.recordedVoiceData))
		{
			voiceData = ImageUtils.buildVoiceUploadJson(VoiceRecordingActivity.recordedVoiceData, SessionState.ensureSessionId());
		}

		return voiceData;
	}

	public static String getEncryptedBarcodeImage()
	{
		String barcodeImage = "";
		if (!SdkUtils.isBlank(getBarcodeImage()))
		{
			// Decrypts the stored barcode image a second time to build the upload JSON.
			barcodeImage = ImageUtils.buildImageUploadJson(getBarcodeImage(), SessionState.ensureSessionId());
		}
		return barcodeImage;
	}

	public static String getFingerprintData()
	{
		return SdkXmlUtils.getFingerprintDataJson();
	}

	public static HashMap<String, String> getFieldValues()
	{
		HashMap<String, String> values = new HashMap<String, String>();

		// Returns a fresh map with each value decrypted, so changes to the result do not reach the
		// stored values.
		if (null != fieldValues && !fieldValues.isEmpty() && fieldValues.size() > 0)
		{
			for (Map.Entry<String, String> entry : fieldValues.entrySet())
			{
				values.put(entry.getKey(), SecureStrings.decryptString(entry.getValue()));
			}
		}
		return values;
	}

	public static String getTransactionId()
	{
		return transactionId;
	}

	public static void setTransactionId(String transactionId)
	{
		FormData.transactionId = transactionId;
	}

	public static String getSessionId()
	{
		return sessionId;
	}

	public static void setSessionId(String sessionId)
	{
		FormData.sessionId = sessionId;
	}

	public static String getRequestId()
	{

		return requestId;
	}

	public static void setRequestId(String requestId)
	{
		FormData.requestId = requestId;
	}

	public static void setCardImage(String base64CardImage)
	{
		if (SdkUtils.isBlank(base64CardImage))
		{
			base64CardImage = "";
		}
		// Card images are stored in SessionState.labels under the CARD type, not in a field of
		// this class.
		SessionState.labels.put(CardImageType.CARD.getCardImageType(),
				SecureStrings.encryptString(base64CardImage));
	}

	public static String getCardImage()
	{
		String cardImage = "";
		if (null != SessionState.labels && !SessionState.labels.isEmpty())
		{
			// Whatever is found is decrypted below; when labels is null or empty the empty default
			// is passed to decryption instead.
			cardImage = SessionState.labels.get(CardImageType.CARD.getCardImageType());
		}
		return SecureStrings.decryptString(cardImage);
	}

	public static String getBarcodeImage()
	{
		return SecureStrings.decryptString(barcodeImage);
	}

	public static void setBarcodeImage(String barcodeImage)
	{
		FormData.barcodeImage = SecureStrings.encryptString(barcodeImage);
	}

	public static String getExtraFieldOne()
	{
		return extraFieldOne;
	}

	public static void setExtraFieldOne(String extraFieldOne)
	{
		FormData.extraFieldOne = extraFieldOne;
	}

	public static String getExtraFieldTwo()
	{
		return extraFieldTwo;
	}

	public static void setExtraFieldTwo(String extraFieldTwo)
	{
		FormData.extraFieldTwo = extraFieldTwo;
	}

	public static String getExtraFieldThree()
	{
		return extraFieldThree;
	}

	public static void setExtraFieldThree(String extraFieldThree)
	{
		FormData.extraFieldThree = extraFieldThree;
	}

	public static String getExtraFieldFour()
	{
		return extraFieldFour;
	}

	public static void setExtraFieldFour(String extraFieldFour)
	{
		FormData.extraFieldFour = extraFieldFour;
	}

	/**
	 * @param captureRetries the captureRetries to set
	 */
	public static void setCaptureRetries(int captureRetries)
	{
		FormData.captureRetries = captureRetries;
	}

	/**
	 * @return the captureCounts
	 */
	public static HashMap<String, Integer> getCaptureCounts()
	{
		// Returns the live map, so changes made by callers change the shared counts.
		return captureCounts;
	}

	/**
	 * @param captureCounts the captureCounts to set
	 */
	public static void setCaptureCounts(HashMap<String, Integer> captureCounts)
	{
		// Replaces the shared map, so references obtained earlier from getCaptureCounts no longer
		// see updates.
		FormData.captureCounts = captureCounts;
	}
}
