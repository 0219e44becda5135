/*
 * Shows the bitmap a capture screen just took and lets the user retry or accept it. The hardware
 * back key does nothing on this screen. setupViews reads status flags and a configuration bundle
 * from the launching intent, styles the title, messages and buttons from that bundle, and wires
 * the two buttons. Retry saves an event record and relaunches the matching capture screen with the
 * same bundle. Confirm stores the image as base64 in FormData through saveCapturedImage, then
 * reports it through sendCaptureResult to whichever SDK listener is registered. Extracted data
 * travels between these steps in the static GenerateXsltTask.barcodeExtractData, and the bitmap is
 * shared through SkipImageProcessingActivity.capturedBitmap, which is recycled after confirm.
 */
package com.fenmevia.imageprocessing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.CalveRia.GenerateXsltTask;
import com.fenmevia.acquisitionapp.templates.ImageRecord;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.AutoImageCaptureListener;
import com.fenmevia.client.BankStatementResultListener;
import com.fenmevia.client.BirthCertificateResultListener;
import com.fenmevia.client.GenericDocumentResultListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ProofOfAddressResultListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.SnippetCaptureResultListener;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.docdetect.IDCaptureModelActivity;
import com.fenmevia.docdetect.IDCaptureModelLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCaptureLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;
import com.fenmevia.snippet.SnippetCaptureActivity;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.SdkXmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields are filled once in setupViews from the launching intent and read later by the
 * button listeners and sendCaptureResult. Those handlers therefore see the configuration as it was
 * when the screen was created.
 */
public class ImagePreviewActivity extends AppCompatActivity {

	private ImageView resultImageView;
	private ImageButton retryButton, confirmButton;
	private RelativeLayout baseLayout;
	
	private TextView titleView, messageView, errorMessageView;
	/**
	 * Configuration bundle from the launching intent. It must be present, because setupViews reads
	 * from it without a null check. It is forwarded unchanged to the retry and snippet screens so
	 * they start with the same settings.
	 */
	private Bundle skipImageBundle;
	/**
	 * String form of an ImageType constant, compared everywhere with ImageType.X.toString(). It
	 * selects the FormData slot in saveCapturedImage, the callback in sendCaptureResult and the
	 * capture screen on retry, so it must not be null.
	 */
	private String imageType;
	/**
	 * Credential and server fields are copied from the bundle and handed unchanged to the
	 * proof-of-address, bank statement and birth certificate tasks.
	 */
	private String loginId = "";
	private String password = "";
	private String applicationCode = "";
	private String idServerUrl = "";
	private String merchantId = "";
	private String productId = "";
	private String productName = "";
	/**
	 * Becomes the empty string when the bundle has no additionalDataJSON key. It is passed as the
	 * last argument of the three document tasks.
	 */
	private String additionalDataJson = "";
	private String fieldName = "";
	/**
	 * Raw JSON text from IMAGE_CONFIG_DATA; setupViews guarantees it is never null. Confirm parses
	 * it into FormData device info, and sendCaptureResult reads its isAutoCapture key.
	 */
	private String imageConfigData = "";

	/**
	 * Colors are hex digits without the leading hash; setupViews prepends "#" before
	 * Color.parseColor, so each value must have six or eight hex digits. The initializers are the
	 * defaults kept when the bundle lacks the key.
	 */
	private String idOutlineColor = "6EB24C";
	private String idOutsideOutlineColor = "487D95";

	private String retryButtonColor = "487D95";
	private String retryButtonBorderColor = "487D95";
	private String confirmButtonColor = "487D95";
	private String confirmButtonStyle = "FFFFFF";
	private String textLabelColor = "FFFFFF";
	private String headerTextLabelColor = "FFFFFF";
	/**
	 * Size strings stay empty unless the bundle supplies them. An empty value keeps the layout's
	 * own text size.
	 */
	private String headerTextLabelSize = "";
	private String textLabelSize = "";

	private String successMessageColor = "33CC33";
	private String dummyImageColor = "5CBAEA";

	/**
	 * Opacity values run from 0 to 1. View alphas use them directly, while drawable and image
	 * alphas multiply by 255, so 0.5 becomes 127 after the int cast.
	 */
	private float idOutlineAlpha=1.0f;
	private float idOutsideOutlineAlpha=1.0f;
	private float retryButtonAlpha=1.0f;
	private float retryButtonBorderAlpha=1.0f;
	private float confirmButtonAlpha=1.0f;
	private float confirmButtonStyleAlpha=1.0f;
	private float textLabelAlpha=1.0f;
	private float headerTextLabelAlpha=1.0f;
	private float  successMessageAlpha=1.0f;
	private float dummyImageAlpha=1.0f;

	/**
	 * Read from the same capturePortraitKey as isPortrait, but with this field's true default.
	 */
	private boolean defaultEnabled = true;


	/**
	 * Chooses the portrait or landscape capture screen on retry. It is false when the key is
	 * missing, because no default is passed when it is read.
	 */
	private boolean isPortrait;
	/**
	 * Typeface names are matched case-insensitively against SANS_SERIF, SERIF, MONOSPACE and
	 * DEFAULT_BOLD. Anything else, null included, gives Typeface.DEFAULT.
	 */
	private String typefaceType;
	private String headerTypefaceType = "DEFAULT";

	/**
	 * Style applied together with the typeface. getInt returns 0 when the key is missing, and 0
	 * equals Typeface.NORMAL.
	 */
	private int typefaceStyle;
	private int headerTypefaceStyle = Typeface.NORMAL;

	/**
	 * Label texts filled by setLabels, either from SDK label overrides or from string resources.
	 */
	private String headerText;
	private String messageText;
	private String barcodeErrorText;
	private String mrzErrorText;
	private String barcodeMrzErrorText;
	private String successMessage;
	private String realIdNotDetectedText;
	/**
	 * barcodeErrorFlag, mrzErrorFlag and barcodeMrzErrorFlag mark a failed read from the intent.
	 * They choose both the message shown and whether the extracted data is reported.
	 */
	private boolean barcodeErrorFlag = false;

	/**
	 * Result-map key for barcode data. sendCaptureResult takes that value from
	 * FormData.getTransactionId, not from the shared extract.
	 */
	private String barcodeDataKey = "barcode_data";

	// MRZ
	private String  mrzDataKey = "mrz_data";
	/**
	 * Result-map key used for text-component and barcode/MRZ extracts.
	 */
	private String  extractDataKey = "extract_data";
	private boolean mrzErrorFlag = false;
	/**
	 * Scan flags say which kind of extraction the capture screen ran, and sendCaptureResult uses
	 * them to choose the result-map key.
	 */
	private boolean scanMrzData = false;

	private boolean barcodeMrzErrorFlag = false;
	private boolean scanBarcodeMrzData = false;

	private boolean scanTextComponentData = false;
	private boolean scanBarcodeData = false;


	/**
	 * Null when the intent has no RESPONSE_STATUS_CODE. REAL_ID_NOT_DETECTED switches the screen
	 * to a placeholder image and makes confirm report that status instead of saving anything.
	 */
	private ResponseStatusCode responseStatusCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The locale is applied before setContentView so that strings inflated with the layout use
		// the SDK's language.
		LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());

		// Setting Up Window Properties
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Keeps the display on and hides the status bar while the user judges the image.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_preview_layout);
		// Assumes the theme provides a support action bar; it is hidden to give the preview the
		// whole screen.
		getSupportActionBar().hide();
		// setupViews must run after setContentView, since it looks up views in the inflated
		// layout.
		setupViews();
	}

	private void setupViews() {

		resultImageView = (ImageView)findViewById(R.id.result_image_preview);
		retryButton = (ImageButton)findViewById(R.id.retry_button);
		confirmButton  = (ImageButton)findViewById(R.id.confirm_button);
		baseLayout = (RelativeLayout)findViewById(R.id.base_img_cap_layout);
		titleView = (TextView)findViewById(R.id.image_preview_title);
		messageView = (TextView)findViewById(R.id.message);
		errorMessageView = (TextView)findViewById(R.id.error_message);
		// Placeholder title; setLabels replaces it with headerText a few steps later.
		titleView.setText(R.string.check_readability);

		// A missing config becomes the empty string, so the JSON parsing in confirm and in
		// sendCaptureResult always receives a string.
		imageConfigData = getIntent().getStringExtra("IMAGE_CONFIG_DATA");
		if (imageConfigData == null) imageConfigData = "";
		// Each boolean falls back to its field initializer, false, when the extra is missing.
		barcodeErrorFlag = getIntent().getBooleanExtra("BARCODE_ERROR_MESSAGE", barcodeErrorFlag);
		mrzErrorFlag = getIntent().getBooleanExtra("MRZ_ERROR_MESSAGE", mrzErrorFlag);
		
		scanMrzData = getIntent().getBooleanExtra("SCAN_MRZ_DATA", scanMrzData);
		scanBarcodeData = getIntent().getBooleanExtra("SCAN_BARCODE_DATA", scanBarcodeData);
		barcodeMrzErrorFlag = getIntent().getBooleanExtra("BARCODE_MRZ_ERROR_MESSAGE", barcodeMrzErrorFlag);
		scanBarcodeMrzData = getIntent().getBooleanExtra("SCAN_BARCODE_MRZ_DATA", scanBarcodeMrzData);
		scanTextComponentData = getIntent().getBooleanExtra("SCAN_TEXT_COMPONENT_DATA", scanTextComponentData);

		responseStatusCode = (ResponseStatusCode)getIntent().getSerializableExtra("RESPONSE_STATUS_CODE");


		// With the new detection path, the shared static extract receives the first non-blank
		// result among barcode, MRZ and text. For example, with no barcode, MRZ "M1" and text
		// "T1", it holds "M1". When the flag is off, the static keeps whatever an earlier screen
		// wrote.
		if(ImageProcessingSDK.callNewIdDetection) {
			String sBarcodeData = getIntent().getStringExtra("BARCODE_RESULT");
			String sMrzData = getIntent().getStringExtra("MRZ_RESULT");
			String sParsingData = getIntent().getStringExtra("TEXT_RESULT");

			GenerateXsltTask.barcodeExtractData = sBarcodeData != null ? sBarcodeData : "";
			if(SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
				GenerateXsltTask.barcodeExtractData = sMrzData != null ? sMrzData : "";
				if(SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
					GenerateXsltTask.barcodeExtractData = sParsingData != null ? sParsingData : "";
				}
			}
		}

		


		// getBundleExtra returns null when the extra is missing, and the next line would then
		// throw, so every launcher must supply this bundle.
		skipImageBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
		imageType = skipImageBundle.getString(SdkConfig.processedImageTypesKey);
		loginId = skipImageBundle.getString("loginId");
		password = skipImageBundle.getString("password");
		applicationCode = skipImageBundle.getString("applicationCode");
		merchantId = skipImageBundle.getString("merchantId");
		productId = skipImageBundle.getString("productId");
		productName = skipImageBundle.getString("productName");
		idServerUrl = skipImageBundle.getString("IDServerUrl");
		// The two-argument getString returns the given default when the key is absent. This keeps
		// the field initializers as fallbacks for every styling value below.
		additionalDataJson = skipImageBundle.getString("additionalDataJSON", "");
		idOutlineColor = skipImageBundle.getString("ID_OUTLINE_COLOR",idOutlineColor);
		idOutlineAlpha = skipImageBundle.getFloat("ID_OUTLINE_ALPHA",idOutlineAlpha);
		idOutsideOutlineColor = skipImageBundle.getString("ID_OUTSIDE_OUTLINE_COLOR",idOutsideOutlineColor);
		idOutsideOutlineAlpha = skipImageBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA",idOutsideOutlineAlpha);
		defaultEnabled = skipImageBundle.getBoolean(SdkConfig.capturePortraitKey, defaultEnabled);
		retryButtonColor = skipImageBundle.getString("RETRY_BUTTON_COLOR",retryButtonColor);
		retryButtonAlpha = skipImageBundle.getFloat("RETRY_BUTTON_COLOR_ALPHA",retryButtonAlpha);
		retryButtonBorderColor = skipImageBundle.getString("RETRY_BUTTON_BORDER_COLOR",retryButtonBorderColor);
		retryButtonBorderAlpha = skipImageBundle.getFloat("RETRY_BUTTON_BORDER_COLOR_ALPHA",retryButtonBorderAlpha);
		confirmButtonColor = skipImageBundle.getString("CONFIRM_BUTTON_COLOR",confirmButtonColor);
		confirmButtonAlpha =skipImageBundle.getFloat("CONFIRM_BUTTON_COLOR_ALPHA",confirmButtonAlpha);
		confirmButtonStyle = skipImageBundle.getString("CONFIRM_BUTTON_STYLE",confirmButtonStyle);
		confirmButtonStyleAlpha = skipImageBundle.getFloat("CONFIRM_BUTTON_STYLE_ALPHA",confirmButtonStyleAlpha);
		textLabelColor = skipImageBundle.getString("TEXT_LABEL_COLOR",textLabelColor);
		textLabelAlpha = skipImageBundle.getFloat("TEXT_LABEL_ALPHA",textLabelAlpha);
		headerTextLabelColor = skipImageBundle.getString("HEADER_TEXT_LABEL_COLOR",headerTextLabelColor);
		headerTextLabelAlpha = skipImageBundle.getFloat("HEADER_TEXT_LABEL_ALPHA",headerTextLabelAlpha);
		headerTextLabelSize = skipImageBundle.getString("HEADER_TEXT_LABEL_SIZE",headerTextLabelSize);
		textLabelSize = skipImageBundle.getString("TEXT_LABEL_SIZE",textLabelSize);
		headerTypefaceType = skipImageBundle.getString("HEADER_TYPEFACE_TYPE",headerTypefaceType);
		headerTypefaceStyle = skipImageBundle.getInt("HEADER_TYPEFACE_STYLE",headerTypefaceStyle);
		successMessageColor = skipImageBundle.getString("id_capture_success_message_color",successMessageColor);
		successMessageAlpha = skipImageBundle.getFloat("id_capture_success_message_color_alpha",successMessageAlpha);
		dummyImageColor = skipImageBundle.getString("id_dummy_image_color",dummyImageColor);
		dummyImageAlpha = skipImageBundle.getFloat("id_dummy_image_color_alpha",dummyImageAlpha);
		// FIELD_NAME has no default. It is used only for generic documents, where
		// sendCaptureResult calls toString on it.
		fieldName = skipImageBundle.getString("FIELD_NAME");
		isPortrait = skipImageBundle.getBoolean(SdkConfig.capturePortraitKey);
		typefaceType = skipImageBundle.getString("TYPEFACE_TYPE");
		typefaceStyle = skipImageBundle.getInt("TYPEFACE_STYLE");

		// Must run before the status branches below, which overwrite the title and error text it
		// sets.
		setLabels();

		// Only one status branch applies, tested in this order: barcode, MRZ, barcode/MRZ, then
		// any non-null status other than REAL_ID_NOT_DETECTED. Each shows the success message in
		// the success color. The barcode branch keeps the barcode error text that setLabels
		// already put in errorMessageView.
		if(barcodeErrorFlag){
			errorMessageView.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.GONE);

			titleView.setText(successMessage);
			titleView.setTextColor(Color.parseColor("#"+successMessageColor));
			titleView.setAlpha(successMessageAlpha);

		}
		else if(mrzErrorFlag) {
			errorMessageView.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.GONE);
			errorMessageView.setText(mrzErrorText);

			titleView.setText(successMessage);
			titleView.setTextColor(Color.parseColor("#"+successMessageColor));
			titleView.setAlpha(successMessageAlpha);

		}else if(barcodeMrzErrorFlag){
			errorMessageView.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.GONE);
			errorMessageView.setText(barcodeMrzErrorText);

			titleView.setText(successMessage);
			titleView.setTextColor(Color.parseColor("#"+successMessageColor));
			titleView.setAlpha(successMessageAlpha);
		}else if(responseStatusCode!=null && ResponseStatusCode.REAL_ID_NOT_DETECTED != responseStatusCode){
			errorMessageView.setVisibility(View.GONE);
			messageView.setVisibility(View.VISIBLE);

			titleView.setText(successMessage);
			titleView.setTextColor(Color.parseColor("#"+successMessageColor));
			titleView.setAlpha(successMessageAlpha);
		}

		// Body text typeface, using the same name mapping as the header typeface below.
		Typeface typeface = Typeface.DEFAULT;

		if("SANS_SERIF".equalsIgnoreCase(typefaceType)){
			typeface = Typeface.SANS_SERIF;

		}else if("SERIF".equalsIgnoreCase(typefaceType)) {
			typeface = Typeface.SERIF;

		}else if("MONOSPACE".equalsIgnoreCase(typefaceType)){
			typeface = Typeface.MONOSPACE;

		}else if("DEFAULT_BOLD".equalsIgnoreCase(typefaceType)){
			typeface = Typeface.DEFAULT_BOLD;
		}

		else{
			typeface = Typeface.DEFAULT;

		}

		Typeface headerTypeface = Typeface.DEFAULT;

		if("SANS_SERIF".equalsIgnoreCase(headerTypefaceType)){
			headerTypeface = Typeface.SANS_SERIF;

		}else if("SERIF".equalsIgnoreCase(headerTypefaceType)) {
			headerTypeface = Typeface.SERIF;

		}else if("MONOSPACE".equalsIgnoreCase(headerTypefaceType)){
			headerTypeface = Typeface.MONOSPACE;

		}else if("DEFAULT_BOLD".equalsIgnoreCase(headerTypefaceType)){
			headerTypeface = Typeface.DEFAULT_BOLD;
		}


		else{
			headerTypeface = Typeface.DEFAULT;

		}

		// Applying the style with the typeface lets an int from the bundle, such as Typeface.BOLD,
		// modify the chosen family.
		titleView.setTypeface(headerTypeface,headerTypefaceStyle);
		messageView.setTypeface(typeface,typefaceStyle);
		errorMessageView.setTypeface(typeface,typefaceStyle);

		// Sizes must be numeric text, for example "18". Float.valueOf throws on anything else and
		// nothing here catches it. setTextSize(float) treats the number as sp.
		if(!SdkUtils.isBlank(headerTextLabelSize)){
			float headerSize = Float.valueOf(headerTextLabelSize);
			titleView.setTextSize(headerSize);
		}

		if(!SdkUtils.isBlank(textLabelSize)){
			float textSize = Float.valueOf(textLabelSize);
			messageView.setTextSize(textSize);
		}

		if(!SdkUtils.isBlank(textLabelSize)){
			float textSize = Float.valueOf(textLabelSize);
			errorMessageView.setTextSize(textSize);
		}


		// Each color starts transparent and is parsed in its own try block. One malformed value,
		// such as the five-digit "12345", therefore leaves only that element transparent and logs
		// the exception.
		int outlineColor = Color.TRANSPARENT;
		int outerColor = Color.TRANSPARENT;
		int buttonOutlineColor = Color.TRANSPARENT;
		int retryBorderColor = Color.TRANSPARENT;
		int confirmIconColor = Color.TRANSPARENT;
		int confirmButtonColors = Color.TRANSPARENT;
		int textColor = Color.TRANSPARENT;
		int headerColor = Color.TRANSPARENT;



		try {
			if (!SdkUtils.isBlank(idOutlineColor)) {
				outlineColor = Color.parseColor("#"+idOutlineColor);

			}
		}
		catch (Exception exc) {
			// Logged at debug level; the transparent default stays in place.
			Logger2.logDebug("IMAGE_PREVIEW", "Unable to parse face_outline_color " + exc);
		}

		try {
			if (!SdkUtils.isBlank(idOutsideOutlineColor)) {
				outerColor = Color.parseColor("#"+idOutsideOutlineColor);
			}
		}
		catch (Exception exc) {
			Logger2.logDebug("IMAGE_PREVIEW", "Unable to parse face_outline_color " + exc);
		}
		try {
			if (!SdkUtils.isBlank(retryButtonColor)) {
				buttonOutlineColor = Color.parseColor("#"+retryButtonColor);

			}
		}
		catch (Exception exc) {
			Logger2.logDebug("IMAGE_PREVIEW", "Unable to parse retryButtonColor " + exc);
		}
		try {
			if (!SdkUtils.isBlank(retryButtonBorderColor)) {
				retryBorderColor = Color.parseColor("#"+retryButtonBorderColor);

			}
		}
		catch (Exception exc) {
			Logger2.logDebug("IMAGE_PREVIEW", "Unable to parse retryButtonColor " + exc);
		}

		try {
			if (!SdkUtils.isBlank(confirmButtonColor)) {
				confirmIconColor = Color.parseColor("#"+confirmButtonColor);

			}
		}
		catch (Exception exc) {
			Logger2.logDebug("IMAGE_PREVIEW", "Unable to parse confirmButtonColor" + exc);
		}

		try {
			if (!SdkUtils.isBlank(confirmButtonStyle)) {
				confirmButtonColors = Color.parseColor("#"+confirmButtonStyle);

			}
		}
		catch (Exception exc) {
			Logger2.logDebug("IMAGE_PREVIEW", "Unable to parse confirmButtonColor" + exc);
		}



		try {
			if (!SdkUtils.isBlank(textLabelColor)) {
				textColor = Color.parseColor("#"+textLabelColor);

			}
		}
		catch (Exception exc) {
			Logger2.logDebug("IMAGE_PREVIEW", "Unable to parse text_label_color" + exc);
		}

		try {
			if (!SdkUtils.isBlank(headerTextLabelColor)) {
				headerColor = Color.parseColor("#"+headerTextLabelColor);

			}
		}
		catch (Exception exc) {
			Logger2.logDebug("IMAGE_PREVIEW", "Unable to parse text_label_color" + exc);
		}


		// If a status branch put the success message in the title, the title is forced bold at
		// 23sp, overriding the header typeface and size set above, and keeps the success color.
		// Otherwise the header color and alpha apply. A header label whose text equals the success
		// text would also take the first path.
		if (titleView.getText().toString().equalsIgnoreCase(successMessage)){
			titleView.setTypeface(null, Typeface.BOLD);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,23);
		}
		else {
			titleView.setTextColor(headerColor);
			titleView.setAlpha(headerTextLabelAlpha);
		}

		// The message and error lines share the body text color and alpha.
		messageView.setTextColor(textColor);
		messageView.setAlpha(textLabelAlpha);
		errorMessageView.setTextColor(textColor);
		errorMessageView.setAlpha(textLabelAlpha);

		// The below 2 line code is to change the outline background color of the image
		baseLayout.setBackgroundColor(outerColor);
		// setBackgroundColor leaves a color drawable as the background, which getBackground
		// returns here; an alpha of 0.5 becomes 127.
		baseLayout.getBackground().setAlpha((int)(idOutsideOutlineAlpha*255));
		//Change Retry Button's Image Color
		retryButton.setColorFilter(buttonOutlineColor);
		// Image alpha takes 0 to 255, so the 0-to-1 value is scaled. The retry background is then
		// cast to GradientDrawable and given a 4-pixel border, so the layout must give it a shape
		// drawable.
		retryButton.setImageAlpha((int)(retryButtonAlpha*255));
		((GradientDrawable)retryButton.getBackground()).setStroke(4,retryBorderColor);
		// Changing Confirm Button's Color explicitly
		confirmButton.setColorFilter(confirmIconColor);
		// As with retry, the confirm background must be a shape drawable; it receives the style
		// color as its fill.
		confirmButton.setImageAlpha((int)(confirmButtonAlpha*255));
		((GradientDrawable)confirmButton.getBackground()).setColor(confirmButtonColors);


		// The bitmap comes from a static field set by the capture screen. Without it there is
		// nothing to save, so confirm is hidden, unless the REAL_ID_NOT_DETECTED block below shows
		// it again.
		if (null != SkipImageProcessingActivity.capturedBitmap) {
			resultImageView.setImageBitmap(SkipImageProcessingActivity.capturedBitmap);
		}
		else {
			confirmButton.setVisibility(View.GONE);
		}

		// For REAL_ID_NOT_DETECTED, the captured image is replaced by a tinted placeholder with
		// 50-pixel side margins, and the message explains the failure. Confirm stays visible so
		// the user can report this status without saving.
		if(responseStatusCode!=null && ResponseStatusCode.REAL_ID_NOT_DETECTED == responseStatusCode) {
			confirmButton.setVisibility(View.VISIBLE);
			errorMessageView.setVisibility(View.GONE);
			messageView.setVisibility(View.VISIBLE);
			// The new params start from the view's current ones before the margins are set.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(resultImageView.getLayoutParams());
			layoutParams.setMargins(50,0,50,0);
			resultImageView.setLayoutParams(layoutParams);
			resultImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.id_capture_dummy_image)); // setting an image property
			// This parseColor call sits outside any try block, so dummyImageColor must be valid
			// hex.
			resultImageView.setColorFilter(Color.parseColor("#"+dummyImageColor));
			resultImageView.setAlpha(dummyImageAlpha);
			messageView.setText(realIdNotDetectedText);
			// Cleared after the title styling above, so no header text shows in this state.
			titleView.setText("");
		}

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Releases the view's hold on the bitmap before this screen closes.
				resultImageView.setImageBitmap(null);

				// Records a retry event with the image type's field name, a per-type event count,
				// the elapsed milliseconds and a formatted current time. It is saved before
				// navigation.
				JSONObject jsonObject = KinesisFirehose.getEventRecordJson("","ID Capture",KinesisFirehose.convertImageTypeFieldName(imageType),
						"Image", KinesisFirehose.getIdCaptureEventCount(imageType), String.valueOf(SdkXmlUtils.getElapsedMillis()),
						SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));

				KinesisFirehose kinesisRecord = KinesisFirehose.getInstance(ImagePreviewActivity.this);
				kinesisRecord.saveKinesisRecords(ImagePreviewActivity.this,jsonObject);

				Intent intent = null;

				// Screen choice: slanted captures go back to the slanted screens; otherwise the
				// new detection flag selects the model screens, and the older capture screens are
				// used last. isPortrait picks the orientation in each pair. For example, a
				// landscape FRONT capture with the flag on goes to
				// IDCaptureModelLandscapeActivity.
				if(imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())){
					if(isPortrait){
						intent = new Intent(ImagePreviewActivity.this, SlantedIdCapturePortraitActivity.class);
					}
					else {
						intent = new Intent(ImagePreviewActivity.this, SlantedIdCaptureLandscapeActivity.class);
					}
				} else if(ImageProcessingSDK.callNewIdDetection) {
					if(isPortrait){
						intent = new Intent(ImagePreviewActivity.this,IDCaptureModelActivity.class);
					} else {
						intent = new Intent(ImagePreviewActivity.this,IDCaptureModelLandscapeActivity.class);
					}
				} else {
					if(isPortrait){
						intent = new Intent(ImagePreviewActivity.this,SkipImageProcessingPortraitActivity.class);
					}
					else {
						intent = new Intent(ImagePreviewActivity.this,SkipImageProcessingFotoapparat.class);
					}
				}

				// The same bundle goes back so the new capture keeps every setting, and finish
				// removes this preview from the back stack.
				intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipImageBundle);
				startActivity(intent);
				finish();
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Disabled first so a second tap cannot save and report the image twice.
				confirmButton.setEnabled(false);

				resultImageView.setImageBitmap(null);

				// Maintain Record Count
				FormData.setCaptureCounts(new HashMap<String, Integer>());

				// REAL_ID_NOT_DETECTED skips saving. An empty map and that status go to the
				// new-style listener when one is registered, otherwise to the old listener cast to
				// AutoImageCaptureListener; then the screen closes.
				if(responseStatusCode!=null && ResponseStatusCode.REAL_ID_NOT_DETECTED == responseStatusCode) {
					if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(new HashMap<String, String>(),ResponseStatusCode.getResponse(ResponseStatusCode.REAL_ID_NOT_DETECTED));

					}
					else{
						((AutoImageCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(new HashMap<String, String>(),ResponseStatusCode.getResponse(ResponseStatusCode.REAL_ID_NOT_DETECTED));
					}
					finish();
				}
				else {
					// store barcode or barcode/MRZ data, otherwise MRZ data on its own
					if (!scanMrzData
							&& !mrzErrorFlag
							&& !barcodeErrorFlag
							&& !barcodeMrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)
							|| scanBarcodeMrzData) {
						// Because && binds tighter than ||, the extract is stored as the
						// transaction id in two cases. One is when no MRZ scan ran, no error flag
						// is set and the extract is non-blank. The other is whenever
						// scanBarcodeMrzData is true, even with its error flag set. An MRZ-only
						// scan without error stores it as the session id instead.
						FormData.setTransactionId(GenerateXsltTask.barcodeExtractData);
					} else if (scanMrzData && !mrzErrorFlag) {
						FormData.setSessionId(GenerateXsltTask.barcodeExtractData);
					}
					
					// convert the image config data to a JSON Object
					try {
						// The inner try keeps a malformed config, which the JSONObject constructor
						// rejects, from stopping the save and report that follow.
						try {
							JSONObject jObj = new JSONObject(imageConfigData);
							// Device info is filed under imageType.
							FormData.putDeviceInfo(imageType, jObj);
						} catch (Exception e) {
							Log.d("SDK", "confirmButton image config: "+e);
						}
						// Order matters: saveCapturedImage fills FormData and recycles the bitmap,
						// then sendCaptureResult reads the stored base64 back. The click runs on
						// the UI thread, so runOnUiThread inside sendCaptureResult runs at once,
						// and the listeners are called before finish.
						saveCapturedImage(SkipImageProcessingActivity.capturedBitmap);
						sendCaptureResult(ResponseStatusCode.SUCCESS);
					} catch (Exception e) {
						Log.d("SDK", "confirmButton clicked: "+e);
					} finally {
						// The isRecycled check skips a bitmap that saveCapturedImage already
						// recycled, and still frees it when an exception came first. The static
						// field keeps pointing at the recycled bitmap.
						if(null != SkipImageProcessingActivity.capturedBitmap && !SkipImageProcessingActivity.capturedBitmap.isRecycled()) SkipImageProcessingActivity.capturedBitmap.recycle();
					}
					finish();
				}
			}
		});

	}

	/**
	 * Encodes the bitmap as base64 and stores it in the FormData slot for imageType. Most types
	 * strip newlines from the encoding, while FRONT and BACK store it as returned. The bitmap is
	 * recycled at the end, even for types with no slot, so callers must not use it afterwards.
	 */
	private void saveCapturedImage(Bitmap snippetBitmap) {
		String base64Img = com.fenmevia.acquisitionapp.scan.ImageUtils.bitmapToBase64(snippetBitmap);

		if(imageType.equals(ImageType.POA_IMAGE.toString())){
			FormData.setProofOfAddressImage(com.fenmevia.acquisitionapp.scan.ImageUtils.removeNewlines(base64Img));
		}
		else if(imageType.equals(ImageType.BANK_STATEMENT.toString())){
			FormData.setBankStatementImage(com.fenmevia.acquisitionapp.scan.ImageUtils.removeNewlines(base64Img));
		}
		else if(imageType.equals(ImageType.GENERIC_DOCUMENT.toString())){
			// Generic documents are stored as a field value tagged with fieldName.
			FormData.setFieldValue(com.fenmevia.acquisitionapp.scan.ImageUtils.removeNewlines(base64Img),fieldName);
		}
		else if(imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())){
			FormData.setBirthCertificateImage(com.fenmevia.acquisitionapp.scan.ImageUtils.removeNewlines(base64Img));
		}
		else if(imageType.equals(ImageType.FRONT.toString())){
			FormData.setFrontImage(base64Img);
			// whenever we accept Front of a documenet we will remove the Back side
			// if the user has already captured the back of the document
			SessionState.records.remove(ImageType.BACK.toString());
		}
		else if(imageType.equals(ImageType.BACK.toString()))
			FormData.setBackImage(base64Img);

		else if(imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString()))
			FormData.setEmployeeId(com.fenmevia.acquisitionapp.scan.ImageUtils.removeNewlines(base64Img));
		else if(imageType.equals(ImageType.SNIPPET_CAPTURE.toString()))
			FormData.setProductId(com.fenmevia.acquisitionapp.scan.ImageUtils.removeNewlines(base64Img));
		else if(imageType.equals(ImageType.FRONT_SECONDARY.toString()))
			FormData.setEmployeeName(com.fenmevia.acquisitionapp.scan.ImageUtils.removeNewlines(base64Img));
		else if(imageType.equals(ImageType.BACK_SECONDARY.toString()))
			FormData.setEmployeeEmail(com.fenmevia.acquisitionapp.scan.ImageUtils.removeNewlines(base64Img));


		snippetBitmap.recycle();
	}

	/**
	 * Reports the stored capture to the host app. If the SDK has a new-style image processing
	 * listener, its typed callbacks are used. Otherwise the single SDK response listener is cast
	 * to the interface that matches imageType, so the host must have registered one that
	 * implements it. Both branches build their maps from FormData, and in this file the only call
	 * passes SUCCESS.
	 */
	public void sendCaptureResult( final ResponseStatusCode responseStatusCode) {
		//Check for new IMage preview SDK
		if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
			// The runnable runs on the UI thread, and runs immediately when the call already comes
			// from there, as it does from the confirm click.
			ImagePreviewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On SUCCESS, each image type maps to one callback whose map key is imageType
					// and whose value is the base64 saved by saveCapturedImage.
					if(responseStatusCode ==  ResponseStatusCode.SUCCESS) {
						if (imageType.equals(ImageType.POA_IMAGE.toString())) {
							// Proof of address, bank statement and birth certificate start their
							// task with the stored image. The listener call follows directly after
							// execute() returns.
							new ProofOfAddressTask(ImagePreviewActivity.this, loginId, password, applicationCode, idServerUrl, merchantId,productId,productName, FormData.getProofOfAddressImage(),additionalDataJson).execute();
							Map<String, String> POAEntityMap = new HashMap<String, String>();
							POAEntityMap.put(imageType.toString(), FormData.getProofOfAddressImage());
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(POAEntityMap,ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
						else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
							new BankStatementTask(ImagePreviewActivity.this, loginId, password, applicationCode, idServerUrl, merchantId,productId,productName, FormData.getBankStatementImage(),additionalDataJson).execute();
							Map<String, String> bankStatementMap = new HashMap<String, String>();
							bankStatementMap.put(imageType.toString(), FormData.getBankStatementImage());
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
						else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
							new BirthCertificateTask(ImagePreviewActivity.this, loginId, password, applicationCode, idServerUrl, merchantId,productId,productName, FormData.getBirthCertificateImage(),additionalDataJson).execute();
							Map<String, String> bankStatementMap = new HashMap<String, String>();
							bankStatementMap.put(imageType.toString(), FormData.getBirthCertificateImage());
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
						else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())){
							// Generic documents also report fieldName under the key "fieldName",
							// so fieldName must be non-null here.
							Map<String, String> genericDocument = new HashMap<String, String>();
							genericDocument.put(imageType.toString(), FormData.getFieldValue());
							genericDocument.put("fieldName", fieldName.toString());
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(genericDocument,ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

						}
						else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())){
							// Snippet capture reports nothing yet. It opens the snippet screen
							// with the same bundle, and confirm then closes this preview.
							Intent intent = new Intent(ImagePreviewActivity.this, SnippetCaptureActivity.class);
							intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipImageBundle);
							startActivity(intent);
						}
						else if (imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
							// Slanted captures report the image that saveCapturedImage stored
							// through setEmployeeId.
							Map<String, String> imageMap = new HashMap<String, String>();
							imageMap.put(imageType.toString(), FormData.getEmployeeId());
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(imageMap,ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

						}
						else {
							// For the remaining types, FRONT, BACK and their secondary variants
							// read their FormData slots. Any other type reads
							// SessionState.records, which must then hold a record under imageType,
							// or reading .data throws.
							ImageRecord imageRecord = SessionState.records.get(imageType.toString());
							Map<String, String> imageMap = new HashMap<String, String>();

							if (imageType.equals(ImageType.FRONT_SECONDARY.toString())) {
								// convert the image config data to a JSON Object
								try {
									// isAutoCapture is copied into a FormData slot specific to the
									// image type and added to the map. A config that is not JSON,
									// or has no such key, just skips this step.
									JSONObject jObj = new JSONObject(imageConfigData);
									if (jObj.has("isAutoCapture")) {
										String isAutoCaptureBack = jObj.getString("isAutoCapture");
										FormData.setOperatorId(isAutoCaptureBack);
										imageMap.put("Is_Auto_Capture_Back", isAutoCaptureBack);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								imageMap.put(imageType.toString(), FormData.getEmployeeName());
							} else if (imageType.equals(ImageType.BACK_SECONDARY.toString())) {
								// convert the image config data to a JSON Object
								try {
									JSONObject jObj = new JSONObject(imageConfigData);

									if (jObj.has("isAutoCapture")) {
										String isAutoCaptureBack = jObj.getString("isAutoCapture");
										FormData.setSignatureData(isAutoCaptureBack);
										imageMap.put("Is_Auto_Capture_Back", isAutoCaptureBack);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								imageMap.put(imageType.toString(), FormData.getEmployeeEmail());
							} else if (imageType.equals(ImageType.FRONT.toString())) {
								// Extract priority for FRONT and BACK: text component first, then
								// MRZ, then barcode/MRZ, then barcode data from the transaction
								// id. Each non-text step needs its error flag unset and a
								// non-blank source value. Example: scanMrzData true, mrzErrorFlag
								// false and extract "M1" give mrz_data "M1". Consumed extracts are
								// reset to "" so a later capture does not report them again.
								if(scanBarcodeData || scanMrzData || scanBarcodeMrzData || scanTextComponentData) {
									if(scanTextComponentData) {
										imageMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if(scanMrzData && !mrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
										imageMap.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if(scanBarcodeMrzData && !barcodeMrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
										imageMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if(!barcodeErrorFlag && !SdkUtils.isBlank(FormData.getTransactionId())) {
										// The transaction id is not cleared here, unlike the
										// shared extract.
										imageMap.put(barcodeDataKey, FormData.getTransactionId());
									}
								}

								try {
									JSONObject jObj = new JSONObject(imageConfigData);

									if (jObj.has("isAutoCapture")) {
										String isAutoCaptureBack = jObj.getString("isAutoCapture");
										FormData.setLongitude(isAutoCaptureBack);
										// FRONT uses the Is_Auto_Capture_Front key, while the
										// other types use Is_Auto_Capture_Back.
										imageMap.put("Is_Auto_Capture_Front", isAutoCaptureBack);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								imageMap.put(imageType.toString(), FormData.getFrontImage());
							} else if (imageType.equals(ImageType.BACK.toString())) {
								if(scanBarcodeData || scanMrzData || scanBarcodeMrzData || scanTextComponentData) {
									if(scanTextComponentData) {
										imageMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if(scanMrzData && !mrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
										imageMap.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if(scanBarcodeMrzData && !barcodeMrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
										imageMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if(!barcodeErrorFlag && !SdkUtils.isBlank(FormData.getTransactionId())) {
										imageMap.put(barcodeDataKey, FormData.getTransactionId());
									}
								}
								try {
									JSONObject jObj = new JSONObject(imageConfigData);

									if (jObj.has("isAutoCapture")) {
										String isAutoCaptureBack = jObj.getString("isAutoCapture");
										FormData.setImageOrigin(isAutoCaptureBack);
										imageMap.put("Is_Auto_Capture_Back", isAutoCaptureBack);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								imageMap.put(imageType.toString(), FormData.getBackImage());
							}
							else {
								// Other types have no text-component case and use the same MRZ,
								// barcode/MRZ, barcode order.
								if(scanMrzData && !mrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
									imageMap.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
									GenerateXsltTask.barcodeExtractData = "";
								} else if(scanBarcodeMrzData && !barcodeMrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
									imageMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
									GenerateXsltTask.barcodeExtractData = "";
								} else if(!barcodeErrorFlag && !SdkUtils.isBlank(FormData.getTransactionId())) {
									imageMap.put(barcodeDataKey, FormData.getTransactionId());
								}

								imageMap.put(imageType.toString(), imageRecord.data);
							}
							// One callback carries the image together with any extract and
							// auto-capture flag.
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(imageMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
					}
					else{
						// Failure path: an empty map with IMAGE_NOT_CAPTURED goes to the callback
						// for imageType. Unlike the success path, snippet capture gets its own
						// snippet callback here.
						Map<String, String> bankStatementMap = new HashMap<String, String>();
						if (imageType.equals(ImageType.POA_IMAGE.toString())){
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
						else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
						else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
						else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
						else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
						else{
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
					}
				}
			});

		}//Old Image Preview SDK
		else {
			// Old-style listener: the routing matches the branch above, except that FRONT and BACK
			// have no text-component case. scanTextComponentData is therefore ignored, and its
			// extract stays in the shared static.
			ImagePreviewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(responseStatusCode ==  ResponseStatusCode.SUCCESS) {
						if (imageType.equals(ImageType.POA_IMAGE.toString())) {
							new ProofOfAddressTask(ImagePreviewActivity.this, loginId, password, applicationCode, idServerUrl, merchantId,productId,productName, FormData.getProofOfAddressImage(),additionalDataJson).execute();
							Map<String, String> POAEntityMap = new HashMap<String, String>();
							POAEntityMap.put(imageType.toString(), FormData.getProofOfAddressImage());
							((ProofOfAddressResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(POAEntityMap,ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
						else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
							new BankStatementTask(ImagePreviewActivity.this, loginId, password, applicationCode, idServerUrl, merchantId,productId,productName, FormData.getBankStatementImage(),additionalDataJson).execute();
							Map<String, String> bankStatementMap = new HashMap<String, String>();
							bankStatementMap.put(imageType.toString(), FormData.getBankStatementImage());
							((BankStatementResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
						else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
							new BirthCertificateTask(ImagePreviewActivity.this, loginId, password, applicationCode, idServerUrl, merchantId,productId,productName, FormData.getBirthCertificateImage(),additionalDataJson).execute();
							Map<String, String> bankStatementMap = new HashMap<String, String>();
							bankStatementMap.put(imageType.toString(), FormData.getBirthCertificateImage());
							((BirthCertificateResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
						else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())){
							Map<String, String> genericDocument = new HashMap<String, String>();
							genericDocument.put(imageType.toString(), FormData.getFieldValue());
							genericDocument.put("fieldName", fieldName.toString());
							((GenericDocumentResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(genericDocument,ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
						else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
							Intent intent = new Intent(ImagePreviewActivity.this, SnippetCaptureActivity.class);
							intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipImageBundle);
							startActivity(intent);
						}
						else if (imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
							Map<String, String> imageMap = new HashMap<String, String>();
							imageMap.put(imageType.toString(), FormData.getEmployeeId());
							((AutoImageCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(imageMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

						}
						else {
							ImageRecord imageRecord = SessionState.records.get(imageType.toString());
							Map<String, String> imageMap = new HashMap<String, String>();
							if (imageType.equals(ImageType.FRONT_SECONDARY.toString())) {
								// convert the image config data to a JSON Object
								try {
									JSONObject jObj = new JSONObject(imageConfigData);
									if (jObj.has("isAutoCapture")) {
										String isAutoCaptureBack = jObj.getString("isAutoCapture");
										FormData.setOperatorId(isAutoCaptureBack);
										imageMap.put("Is_Auto_Capture_Back", isAutoCaptureBack);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								imageMap.put(imageType.toString(), FormData.getEmployeeName());
							} else if (imageType.equals(ImageType.BACK_SECONDARY.toString())) {
								// convert the image config data to a JSON Object
								try {
									JSONObject jObj = new JSONObject(imageConfigData);

									if (jObj.has("isAutoCapture")) {
										String isAutoCaptureBack = jObj.getString("isAutoCapture");
										FormData.setSignatureData(isAutoCaptureBack);
										imageMap.put("Is_Auto_Capture_Back", isAutoCaptureBack);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								imageMap.put(imageType.toString(), FormData.getEmployeeEmail());
							} else if (imageType.equals(ImageType.FRONT.toString())) {
								// Priority here is MRZ, then barcode/MRZ, then transaction-id
								// barcode, each guarded by its own error flag.
								if(scanMrzData && !mrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
									imageMap.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
									GenerateXsltTask.barcodeExtractData = "";
								} else if(scanBarcodeMrzData && !barcodeMrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
									imageMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
									GenerateXsltTask.barcodeExtractData = "";
								} else if(!barcodeErrorFlag && !SdkUtils.isBlank(FormData.getTransactionId())) {
									imageMap.put(barcodeDataKey, FormData.getTransactionId());
								}
								try {
									JSONObject jObj = new JSONObject(imageConfigData);

									if (jObj.has("isAutoCapture")) {
										String isAutoCaptureBack = jObj.getString("isAutoCapture");
										FormData.setLongitude(isAutoCaptureBack);
										imageMap.put("Is_Auto_Capture_Front", isAutoCaptureBack);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								imageMap.put(imageType.toString(), FormData.getFrontImage());
							} else if (imageType.equals(ImageType.BACK.toString())) {
								if(scanMrzData && !mrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
									imageMap.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
									GenerateXsltTask.barcodeExtractData = "";
								} else if(scanBarcodeMrzData && !barcodeMrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
									imageMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
									GenerateXsltTask.barcodeExtractData = "";
								} else if(!barcodeErrorFlag && !SdkUtils.isBlank(FormData.getTransactionId())) {
									imageMap.put(barcodeDataKey, FormData.getTransactionId());
								}
								try {
									JSONObject jObj = new JSONObject(imageConfigData);

									if (jObj.has("isAutoCapture")) {
										String isAutoCaptureBack = jObj.getString("isAutoCapture");
										FormData.setImageOrigin(isAutoCaptureBack);
										imageMap.put("Is_Auto_Capture_Back", isAutoCaptureBack);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								imageMap.put(imageType.toString(), FormData.getBackImage());
							}
							else {
								if(scanMrzData && !mrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
									imageMap.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
									GenerateXsltTask.barcodeExtractData = "";
								} else if(scanBarcodeMrzData && !barcodeMrzErrorFlag && !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
									imageMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
									GenerateXsltTask.barcodeExtractData = "";
								} else if(!barcodeErrorFlag && !SdkUtils.isBlank(FormData.getTransactionId())) {
									imageMap.put(barcodeDataKey, FormData.getTransactionId());
								}
								imageMap.put(imageType.toString(), imageRecord.data);
							}
							((AutoImageCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(imageMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
					}
					else{
						// Each cast names the listener interface the host must implement for that
						// image type.
						Map<String, String> bankStatementMap = new HashMap<String, String>();
						if (imageType.equals(ImageType.POA_IMAGE.toString())) {
							((ProofOfAddressResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
						else if (imageType.equals(ImageType.BANK_STATEMENT.toString())){
							((BankStatementResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
						else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
							((BirthCertificateResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
						else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
							((GenericDocumentResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
						else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
							((SnippetCaptureResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
						else{
							((AutoImageCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(bankStatementMap,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
						}
					}
				}
			});
		}

	}

	// Back navigation is disabled on this screen
	@Override
	public void onBackPressed() {
	}

	/**
	 * Each label is the SDK override for its key when that is non-blank, otherwise the bundled
	 * string resource; getLabelForKey is called twice per label. The header, message and barcode
	 * error texts are shown at once. The others wait for the status branches and the
	 * REAL_ID_NOT_DETECTED case.
	 */
	private void setLabels() {
		headerText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_preview_header")) ? ImageProcessingSDK.getLabelForKey("id_capture_preview_header") : getString(R.string.check_readability);
		messageText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_preview_message")) ? ImageProcessingSDK.getLabelForKey("id_capture_preview_message") : getString(R.string.image_preview_msg);
		barcodeErrorText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("barcode_detected_error_message")) ? ImageProcessingSDK.getLabelForKey("barcode_detected_error_message") : getString(R.string.barcode_error_message);
		mrzErrorText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("mrz_error_message")) ? ImageProcessingSDK.getLabelForKey("mrz_error_message") : getString(R.string.mrz_error_message);
		barcodeMrzErrorText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("barcode_mrz_error_message")) ? ImageProcessingSDK.getLabelForKey("barcode_mrz_error_message") : getString(R.string.barcode_mrz_error_message);
		successMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_success_message")) ? ImageProcessingSDK.getLabelForKey("id_capture_success_message") : getString(R.string.id_capture_success_message);
		realIdNotDetectedText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("real_id_not_detected")) ? ImageProcessingSDK.getLabelForKey("real_id_not_detected") : getString(R.string.real_id_not_detected);

		titleView.setText(headerText);
		messageView.setText(messageText);
		errorMessageView.setText(barcodeErrorText);

	}
	
	/**
	 * Builds metadata JSON that holds only the non-blank arguments, so all-blank input gives an
	 * empty object. Its isAutoCapture key is the one sendCaptureResult reads from the image
	 * config. A JSONException is logged, and the partly filled object is still returned.
	 */
	public static JSONObject buildAdditionalDataJson(String light, String focus, String glare,String isAutoCapture,String operationTime){
		JSONObject jsonObject = new JSONObject();

		try {
			if(!SdkUtils.isBlank(focus))
				jsonObject.put("focus", focus);

			if(!SdkUtils.isBlank(light))
				jsonObject.put("light", light);

			if(!SdkUtils.isBlank(glare))
				jsonObject.put("glare", glare);

			if(!SdkUtils.isBlank(isAutoCapture))
				jsonObject.put("isAutoCapture", isAutoCapture);

			if(!SdkUtils.isBlank(operationTime))
				jsonObject.put("operationTime", operationTime);
		} catch (JSONException e) {
			Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + e);
		}

		return jsonObject;
	}
	
	/**
	 * Wraps the image that saveCapturedImage stored for SLANTED_IMAGE_CAPTURE through
	 * setEmployeeId in a Third_Document_Image element. The content comes from
	 * ImageUtils.buildUploadJson with the id from SessionState.ensureSessionId. When no image is
	 * stored, the result is the empty string.
	 */
	public static String buildThirdDocumentXml(){
		StringBuilder sBuilder = new StringBuilder();
		String imageStr = FormData.getEmployeeId();
		
		if(!SdkUtils.isBlank(imageStr))
			sBuilder.append("<Third_Document_Image>" + com.fenmevia.acquisitionapp.scan.ImageUtils.buildUploadJson(imageStr,SessionState.ensureSessionId())+"</Third_Document_Image>");
		
		 return sBuilder.toString();
	}
}
