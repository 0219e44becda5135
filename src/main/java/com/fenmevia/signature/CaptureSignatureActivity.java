/*
 * Shows a signature pad and, on save, flattens the drawing onto white, Base64-encodes it, stores
 * it in the session and passes it to whichever SDK listener is registered. onCreate reads the
 * background flag from the intent before initViews, and initViews must run before setListeners
 * because the listeners use the views it looks up. Every exit path (successful save, failed save,
 * back arrow) reports to a listener, then finishes and requests portrait orientation. The stored
 * token is later read by buildSignatureXml to embed the image in XML.
 */
package com.fenmevia.signature;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.SignatureCaptureListener;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.helpers.ImageUtils;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CaptureSignatureActivity extends AppCompatActivity {

	private SignatureView signatureView;
	private Button clearButton;
	private Button saveButton;
	/**
	 * Key under which the Base64 image is placed in the map handed to the listener.
	 */
	private String signatureKey = "SignatureImage";
	private ImageButton backButton;
	private LinearLayout rootLayout;
	/**
	 * Set from the launching intent in onCreate and read by initViews to pick transparent or white
	 * backgrounds.
	 */
	private boolean transparentBackground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
		getSupportActionBar().hide();
		setContentView(R.layout.capture_signature);

		// Starts the timer whose elapsed value goes into the event record sent after a successful
		// save.
		SdkXmlUtils.startTimer();
		// The launching intent must carry this bundle, or extras is null and the next line throws.
		Bundle extras = getIntent().getBundleExtra("SIGNATURE_CAPTURE_BUNDLE");
		transparentBackground = extras.getBoolean("isTransparentBackground", false);
		initViews();
		setListeners();
	}

	private void initViews() {
		signatureView = (SignatureView) findViewById(R.id.signature_view);
		clearButton = (Button) findViewById(R.id.clear_pad);
		saveButton = (Button) findViewById(R.id.save_sign);
		backButton =  (ImageButton) findViewById(R.id.back_img_button);
		backButton =  (ImageButton) findViewById(R.id.back_img_button);
		rootLayout = (LinearLayout) findViewById(R.id.linear_layout_view);
		if(transparentBackground) {
			rootLayout.setBackgroundColor(ContextCompat.getColor(this,  R.color.transparent));
			signatureView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
		} else {
			rootLayout.setBackgroundColor(ContextCompat.getColor(this,  R.color.white));
			signatureView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		}
		// The pen colour comes from the bundle as hex without '#' plus an alpha from 0 to 1; a blank
		// or malformed colour keeps the resource colour.
		Bundle extras = getIntent().getBundleExtra("SIGNATURE_CAPTURE_BUNDLE");
		int penColor = ContextCompat.getColor(this, R.color.signature_pen_color);
		try {
			if (!SdkUtils.isBlank(extras.getString("signature_text_color"))) {
				penColor = Color.parseColor("#" + extras.getString("signature_text_color"));
			}
		} catch (IllegalArgumentException e) {
			Logger2.logDebug("CaptureSignatureActivity", "Unable to parse signature_text_color " + e);
		}
		signatureView.setPenColor(ColorUtils.setAlphaComponent(penColor, Math.round(extras.getFloat("signature_text_color_alpha", 1f) * 255)));

		backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
		backButton.setColorFilter(Color.parseColor("#000000"));
	}

	private void setListeners() {

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signatureView.clear();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> imageMap = new HashMap<>();
				Bitmap signatureBitmap = signatureView.getSignatureBitmap();
				// Drawing over solid white turns transparent pixels white, so the encoded image
				// has no see-through areas even when the pad background is transparent.
				Bitmap result = flattenOnWhite(signatureBitmap);
				// An empty pad only shows a toast and keeps the screen open, and no listener is
				// called.
				if ( !signatureView.isEmpty() ) {
					try {
						if (result != null) {
							// Line breaks are stripped so the Base64 text is one line, both in the
							// session and in the XML built from it.
							FormData.setSignatureImage(ImageUtils.bitmapToBase64(result).replaceAll("[\r\n]+", ""));
							imageMap.put(signatureKey,FormData.getSignatureImage());
							// The image-processing listener is used when present; otherwise the
							// general SDK listener is cast to SignatureCaptureListener.
							if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance()
									.getImageProcessingResponseListener()) {
								ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
										.onCaptureSignatureFinished(imageMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
							} else {
								((SignatureCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener())
										.onCaptureSignatureFinished(imageMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
							}
							finish();
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							// The event holds the screen labels, the milliseconds since startTimer
							// and the current timestamp, and is then queued through
							// saveKinesisRecords.
							JSONObject eventRecordJson = KinesisFirehose.getEventRecordJson("","Signature Capture","Signature Capture","Signature","Signature Pad",String.valueOf(SdkXmlUtils.getElapsedMillis()),SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
							KinesisFirehose.getInstance(CaptureSignatureActivity.this)
									.saveKinesisRecords(CaptureSignatureActivity.this,eventRecordJson);
						} else {
							// A null image is sent to the catch block so it is reported like any
							// other failure.
							throw new FileNotFoundException();
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureSignatureFinished(null,ResponseStatusCode.getResponse(ResponseStatusCode.EMPTY_RESPONSE));
						} else {
							((SignatureCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener())
									.onCaptureSignatureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.EMPTY_RESPONSE));
						}
						finish();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.signature_msg), Toast.LENGTH_LONG).show();
                }
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSigning();
			}
		});

	}

	/**
	 * Back-arrow path: reports OPERATION_CANCEL to the listener, then closes the screen.
	 */
	private void cancelSigning() {
		sendCancelResult(ResponseStatusCode.OPERATION_CANCEL);
		finish();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * Creates signature xml
	 */
	public static String buildSignatureXml() {
		StringBuilder xmlSb = new StringBuilder();
		// A blank session token yields an empty string; otherwise the token is wrapped in
		// Signature_Data and Signature_Image elements.
		if (!SdkUtils.isBlank(FormData.getSignatureImage())) {
			xmlSb.append("<Signature_Data>")
					.append("<Signature_Image>" + FormData.getSignatureImage() + "</Signature_Image>")
					.append("</Signature_Data>");
		} else {
			xmlSb.append("");
		}
		return xmlSb.toString();
	}

	/**
	 * Posts to the UI thread, and only OPERATION_CANCEL triggers a listener call, so any other
	 * status is ignored.
	 */
	public void sendCancelResult(final ResponseStatusCode status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ResponseStatusCode.OPERATION_CANCEL==status) {
					if (null != ImageProcessingSDK.getInstance() &&  null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureSignatureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
					} else {
						((SignatureCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener())
								.onCaptureSignatureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
					}
				}
			}
		});
	}
	/**
	 * Creates a new ARGB_8888 bitmap of the same size and draws the input at its origin over
	 * white, leaving the input unchanged.
	 */
	private Bitmap flattenOnWhite(Bitmap input) {
		Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(input, 0f, 0f, null);
		return output;
	}


}
