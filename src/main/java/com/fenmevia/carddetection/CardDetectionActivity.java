/*
 * Runs a card scan on behalf of the SDK and reports the card number, expiry and holder name to a
 * listener. onCreate registers the activity, applies the SDK language, loads OpenCV, starts a
 * timer and copies intent extras into fields. It then either launches the card.io scanner straight
 * away or asks for camera permission, whose answer arrives in onRequestPermissionsResult.
 * onActivityResult turns the scan into cardData and reports a status through deliverResult, and
 * every exit path closes the activity after reporting.
 */
package com.fenmevia.carddetection;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmevia.core.AppContext;
import com.fenmevia.client.CardCaptureListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.imageprocessing.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.opencv.android.OpenCVLoader;

public class CardDetectionActivity extends AppCompatActivity {
	
	private String loginId = "";
	private String password = "";
	private String applicationCode = "";
	private String idServerUrl = "";
	private String merchantId = "";
	private String productId = "";
	private String productName = "";
	private String reservedValue = "";
	private String reservedText = "";
	private String reservedData = "";
	private String additionalDataJson = "";
	private int defaultTimeout = 5875;
	private int appId = -1;

	/**
	 * Insertion order is kept, so the listener sees CardNumber, CardExpiryDate, CardHolderName in
	 * that order.
	 */
	private Map<String, String> cardData = new LinkedHashMap<>();
	
	private boolean resultDelivered = false;
	private boolean cameraPermissionPending = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.setActivity(this, true);
		LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
		setContentView(R.layout.template_download);

		OpenCVLoader.initDebug();

		SdkXmlUtils.startTimer();

		// Each extra replaces its default only when present; a missing "appid" leaves -1.
		if(getIntent().hasExtra("loginId")) {
			loginId = getIntent().getStringExtra("loginId");
		}
		if(getIntent().hasExtra("password")) {
			password = getIntent().getStringExtra("password");
		}
		if(getIntent().hasExtra("applicationCode")) {
			applicationCode = getIntent().getStringExtra("applicationCode");
		}
		if(getIntent().hasExtra("appid")) {
			appId = getIntent().getIntExtra("appid",-1);
		}
		if(getIntent().hasExtra("merchantId")) {
			merchantId = getIntent().getStringExtra("merchantId");
		}
		if(getIntent().hasExtra("productId")) {
			productId = getIntent().getStringExtra("productId");
		}
		if(getIntent().hasExtra("productName")) {
			productName = getIntent().getStringExtra("productName");
		}
		if(getIntent().hasExtra("IDServerUrl")) {
			idServerUrl = getIntent().getStringExtra("IDServerUrl");
		}
		if(getIntent().hasExtra("additionalDataJSON")) {
			additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
		}
		
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Reports refusal without asking only when no request is pending and the system would
			// show no rationale; otherwise asks, using request code 0, which is the only case
			// handled in onRequestPermissionsResult.
			if (!cameraPermissionPending && !shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
				deliverResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
				finish();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},0);
			}
		}
		else{
			startCapture();
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes other than 0 are ignored and leave the activity open.
        switch (requestCode) {
        case 0:
            // An empty result array, as when the request is interrupted, is handled the same as a
            // refusal.
            if (grantResults.length > 0) {
                boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                	startCapture();
                } else {
    				deliverResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
    				finish();
                }
            } else {
                deliverResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                finish();
            }
        }
    }
	
	private void startCapture() {
		Intent scanIntent = new Intent(this, CardIOActivity.class);
		// Both flags make the scanner collect expiry and holder name, which onActivityResult reads
		// into cardData.
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true);
		startActivityForResult(scanIntent, 1);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked; a missing scan extra, as after a cancelled scan,
		// reports IMAGE_NOT_CAPTURED with an empty map.
		if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
			CreditCard card = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
			cardData.put("CardNumber", card.cardNumber);
			// Locale.US keeps ASCII digits; month 3 with a year ending in 09 becomes "03/09".
			cardData.put("CardExpiryDate", String.format(Locale.US, "%02d/%02d", card.expiryMonth, card.expiryYear % 100));
			cardData.put("CardHolderName", card.cardholderName);
			deliverResult(ResponseStatusCode.SUCCESS);
		} else {
			deliverResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
		}
		finish();
	}
	
	/**
	 * Posts the callback to the UI thread; runOnUiThread runs it at once when already there. The
	 * image-processing listener is preferred when the SDK instance and that listener exist,
	 * otherwise the general SDK listener is used.
	 */
	public void deliverResult(final ResponseStatusCode status) {
		if(null != ImageProcessingSDK.getInstance() 
				&& null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
			runOnUiThread(new Runnable()
			{
			  public void run()
			  {
				  // SUCCESS and PERMISSION_NOT_GRANTED pass cardData, which is still empty after a
				  // refusal; every other status gets a fresh empty map.
				  if(ResponseStatusCode.SUCCESS == status) {
					  ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(cardData, ResponseStatusCode.getResponse(status));
				  }
				  else if(ResponseStatusCode.PERMISSION_NOT_GRANTED == status) {
					  ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(cardData, ResponseStatusCode.getResponse(status));
				  }
				  else {
					  ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
				  }
			  }
			});
		}
		else {
			// This cast requires the SDK listener to implement CardCaptureListener.
			runOnUiThread(new Runnable()
			{
			  public void run()
			  {
				  if(ResponseStatusCode.SUCCESS == status) {
					  ((CardCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(cardData, ResponseStatusCode.getResponse(status));
				  }
				  else if(ResponseStatusCode.PERMISSION_NOT_GRANTED == status) {
					  ((CardCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(cardData, ResponseStatusCode.getResponse(status));
				  }
				  else {
					  ((CardCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
				  }
			  }
			});
		}
	}
	
	/**
	 * Swaps digits and '|' for lookalike letters one character class at a time; since every
	 * replacement is a letter, the order of steps does not change the result: "2019" gives "ZOIS",
	 * and 4 is left as is. A null input throws.
	 */
	public static String correctOcrLetters(String orig)
	{
		String newstr = orig.replaceAll("[6]", "G")
				.replaceAll("[95]", "S").replaceAll("[2]", "Z")
				.replaceAll("[0]", "O").replaceAll("[1]", "I")
				.replaceAll("[83]", "B").replaceAll("[|]", "I")
				.replaceAll("[7]", "P");

		return newstr;
	}
	
}
