/*
 * Deprecated all-in-one callback contract that declares, on a single interface, the result
 * callbacks the single-method listeners split up, plus several more. Every callback takes a
 * string-keyed result map and a Response. An implementer must supply bodies for all of them, even
 * for operations it never starts. The narrow listeners, which also extend IDMSDKCallBackListener,
 * let a class implement only the callback it needs.
 */
package com.fenmevia.client;

import java.util.Map;

/**
 * Deprecated, so each use draws a compiler warning; the narrow listeners carry identical method
 * signatures to move to.
 */
@Deprecated
public interface ImageProcessingResponseListener extends IDMSDKCallBackListener {

	/**
	 * Same name and signature as ImageProcessingResultListener's method, so a class implementing
	 * both interfaces satisfies them with one method body.
	 */
	public void onImageProcessingResultAvailable(Map<String,String> resultMap, Response response);
	
	/**
	 * The methods from here on through the card detection callback match AutoImageCaptureListener,
	 * AutoFillResultListener, AutoFillFieldInformationListener, FaceDetectionListener,
	 * FaceMatchingResultListener and CardCaptureListener one for one.
	 */
	public void onAutoImageCaptureResultAvailable(Map<String,String> resultMap, Response response);

	public void onAutoFillResultAvailable(Map<String,String> resultMap, Response response);

	public void onAutoFillFieldInformationAvailable(Map<String,String> resultMap, Response response);
	
	public void onFaceDetectionResultAvailable(Map<String,String> resultMap, Response response);

	public void onFaceMatchingResultAvailable(Map<String,String> resultMap, Response response);

	public void onCardDetectionResultAvailable(Map<String,String> resultMap, Response response);

	public void onCaptureProofOfAddressResultAvailable(Map<String,String> resultMap, Response response);
	
	/**
	 * The bank statement, generic document and birth certificate callbacks match the signatures of
	 * their single-method listeners.
	 */
	public void onCaptureBankStatementResultAvailable(Map<String,String> resultMap, Response response);

	public void onCaptureGenericDocumentResultAvailable(Map<String,String> resultMap, Response response);
	
	public void onCaptureBirthCertificateResultAvailable(Map<String,String> resultMap, Response response);	

	/**
	 * Matches ImageProcessingAndFaceMatchingResultListener, and the next two methods match
	 * OperationResultListener and CustomerVerificationResultListener.
	 */
	public void onImageProcessingAndFaceMatchingResultAvailable(Map<String,String> resultMap, Response response);

	public void onOperationResultAvailable(Map<String,String> resultMap, Response response);
	
	public void onCustomerVerificationResultAvailable(Map<String,String> resultMap, Response response);
	

	public void onCustomizeUserInterfaceResultAvailable(Map<String,String> resultMap, Response response);
	
	public void onVoiceRecordingFinished(Map<String,String> resultMap, Response response);
	
	/**
	 * The GPS, four-finger, fingerprint capture, enrolment and verification callbacks share their
	 * names and parameter types with the matching single-method listeners.
	 */
	public void onGPSCoordinateAvailable(Map<String,String> resultMap, Response response);

	public void onFourFingerCaptureFinished(Map<String,String> resultMap, Response response);

	public void onFingerprintCaptureFinished(Map<String,String> resultMap, Response response);	

	public void onFingerprintEnrolmentFinished(Map<String,String> resultMap, Response response);

	public void onFingerprintVerificationFinished(Map<String,String> resultMap, Response response);	
	
	public void onVideoRecordingFinished(Map<String,String> resultMap, Response response);
	
	public void onScanBarcodeFinished(Map<String,String> resultMap, Response response);

	public void onCaptureSignatureFinished(Map<String,String> resultMap, Response response);
	public void onVerifyAddressFinished(Map<String,String> resultMap, Response response);
	


	/**
	 * The create-employee and generate-token callbacks below share signatures with
	 * CreateEmployeeListener and GenerateTokenListener.
	 */
	public void onCreateEmployeeFinished(Map<String,String> resultMap, Response response);

	public void onVerifyEmployeeFinished(Map<String,String> resultMap, Response response);

	public void onGenerateTokenFinished(Map<String,String> resultMap, Response response);

	public void onVerifyTokenFinished(Map<String,String> resultMap, Response response);
	
	public void onSnippetImageCaptureResultAvailable(Map<String,String> resultMap, Response response);
	public void onUpdateCustomerFinished(Map<String,String> resultMap, Response response);

	/**
	 * Matches GenerateOTPListener's method exactly, map and Response included.
	 */
	public void onGenerateOTPFinished(Map<String,String> resultMap, Response response);
	
	public void onVerifyOTPFinished(Map<String,String> resultMap, Response response);
	
	/**
	 * Matches InitializationResultListener, and the custom product callback two lines down matches
	 * ExecuteCustomProductListener.
	 */
	public void onInitializationResultAvailable(Map<String,String> resultMap, Response response);
	
	public void onExecuteCustomProductCall(Map<String,String> resultMap, Response response);
	public void onUpdateEmployeeFinished(Map<String,String> resultMap, Response response);
	
	/**
	 * Matches IDValidationAndVideoMatchingListener; the generic API callback after it has the same
	 * type as GenericApiCallResponseListener's method despite different spacing.
	 */
	public void onIDValidationAndVideoMatchingFinished(Map<String,String> resultMap, Response response);
	
	public void genericApiCallResponse(Map<String, String> resultMap, Response response);

	public void onVideoConferencingFinished(Map<String,String> resultMap, Response response);

	/**
	 * Same signature as DownloadXsltResultListener's single callback.
	 */
	public void onDownloadXsltResultAvailable(Map<String,String> resultMap, Response response);

}
