/*
 * Runs a camera screen that reads identity-document data from live preview frames, picking a
 * barcode, MRZ, or combined MRZ-plus-barcode mode from the templates that exist for the country,
 * state, ID type and side in the intent bundle. Fotoapparat hands each preview frame to
 * FrameAnalyzer, which converts it with OpenCV and scores brightness, focus and glare. A frame
 * that passes either goes to DocumentCaptureThread, which calls back onFrame, or starts a
 * background BarcodeTask. MRZ text comes from ML Kit text recognition in runOcr and is parsed by
 * MrzParser, while barcode results arrive through the static GenerateXsltTask.barcodeExtractData.
 * finishWithStatus merges both results, reports them to the SDK listener, starts an upload, and
 * closes the screen; resultSent stops frame processing once a result is chosen.
 */
package com.fenmevia.imageprocessing.fastfillfeature;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.CalveRia.Component;
import com.CalveRia.GenerateXsltTask;
import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.OCRLayoutDefs;
import com.CalveRia.XsltFormat;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.mrz.MrzParser;
import com.fenmevia.acquisitionapp.mrz.MrzResult;
import com.fenmevia.acquisitionapp.mrz.Strings;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.client.AutoFillResultListener;
import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.helpers.CameraUtils;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.DocumentCaptureThread;
import com.fenmevia.imageprocessing.FrameBuffer;
import com.fenmevia.imageprocessing.GenerateTokenTask;
import com.fenmevia.imageprocessing.ImageFrame;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.R;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Besides the activity lifecycle, it receives the overlay's measured size through
 * OnCanvasSizeFoundListener and the capture thread's detection, quality and frame callbacks
 * through FrameCallback; those callbacks touch views only through runOnUiThread.
 */
public class FastFillActivity extends AppCompatActivity implements FastFillView.OnCanvasSizeFoundListener, DocumentCaptureThread.FrameCallback
{
	/**
	 * Credentials and product settings come from the bundle in readIntentExtras; they are only
	 * used to build the upload request in buildUploadXml.
	 */
	private String loginId = "";
	private String password = "";
	private String applicationCode = "";
	private String idServerUrl = "";
	private String merchantId = "";
	private String productId = "";
	private String productName = "";
	private String additionalDataJson = "";

	/**
	 * Colours are hex strings without a leading '#'; parseOutlineColor adds it, and a blank string
	 * gives a fully transparent colour.
	 */
	private String idOutlineColor = "FFFFFF";
	private String detectedIdOutlineColor = "6EB24C";
	private String idOutsideOutlineColor = "487D95";
	private String detectedIdOutsideOutlineColor = "487D95";
	private String backButtonColor = "FFFFFF";
	private String captureButtonColor = "";
	/**
	 * Alphas are fractions from 0 to 1, multiplied by 255 before they go to Paint.setAlpha, so 0.5
	 * becomes 127.
	 */
	private float idOutlineAlpha = 1.0f;
	private float detectedIdOutlineAlpha = 1.0f;
	private float idOutsideOutlineAlpha = 1.0f;
	private float detectedIdOutsideOutlineAlpha = 1.0f;
	private float backButtonAlpha = 1.0f;
	private float captureButtonAlpha = 1.0f;
	/**
	 * Only the value "Thick", in any case, changes the overlay stroke: it gives a border width of
	 * 20 instead of 10.
	 */
	private String idCaptureBorder = "";
	private String alignDocumentLabel;
	private String tooDarkLabel;
	private String outOfFocusLabel;
	private String tooMuchGlareLabel;
	private String alignIdMrzLabel;
	private String alignBarcodeLabel;
	private String barcodeMrzNotFoundLabel;

	private Bundle fastFillBundle;
	private String countryId;
	private String stateId;
	private String idType;
	private String idSide;

	//local declaration
	private double screenInches;
	/**
	 * Overlay canvas size, 0 until FastFillView reports it through onCanvasSizeChanged;
	 * computeScanRect and the capture thread both depend on it.
	 */
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Defaults used when the bundle has no size; buildScanConfig turns an unchanged 1170 into 1100
	 * for passports.
	 */
	private int previewWidth = 1170;
	private int previewHeight = 800;
	/**
	 * Set as soon as a result or cancellation is chosen, and also by the no-template fallback;
	 * FrameAnalyzer returns at once while it is true.
	 */
	private boolean resultSent = false;

	//declare views
	private Rect overlayRect;
	private FastFillView overlayView;
	/**
	 * Carries the scan dimensions set in onCreate; its getRatio gives the aspect ratio that
	 * computeRect uses for the overlay rectangle.
	 */
	private SessionState template;
	private CameraView cameraView;
	private Fotoapparat fotoapparat;
	private ImageButton exitButton;
	private TextView headerLabel, centerLabel, footerLabel;
	private float borderWidth;

	//declare thread and queue
	private FrameBuffer frameQueue = new FrameBuffer();
	private DocumentCaptureThread frameThread = null;
	/**
	 * Null when the first capture thread is built; FrameAnalyzer recomputes it on every frame and
	 * passes it to the thread with setRegion.
	 */
	private Rect cropRect;
	/**
	 * Frame gates: brightness at or below 70 is too dark, focus at or below 12 is out of focus,
	 * glare above 25 percent is too bright; the edge value is only passed to the capture thread.
	 */
	private int lightThreshold = 70;
	private int focusThreshold = 12;
	private int edgeThreshold = 35;
	private int glareThreshold = 25;

	//declare preview frames
	private Mat yuvMat;
	private Mat grayMat;
	private Vector<Mat> splitChannels = new Vector<Mat>();
	/**
	 * Region of the frame that matches the visible preview, in frame pixels; computed from the
	 * first non-empty frame and then kept for the rest of the session.
	 */
	private Rect scanRect;

	//declare scan and format for mrz and barcode
	private boolean ocrInProgress;
	/**
	 * True while a BarcodeTask runs, so FrameAnalyzer starts at most one barcode scan at a time.
	 */
	private boolean barcodeInProgress;
	/**
	 * JSON with an "IDData" object, copied from GenerateXsltTask.barcodeExtractData once a scan
	 * succeeds; parseBarcodeData reads it in finishWithStatus.
	 */
	private String barcodeJson;
	/**
	 * JSON whose "IDData" keys carry an "_MRZ" suffix, "{}" when a forced result had no valid
	 * parse, or an empty string after a forced recognizer failure.
	 */
	private String ocrJson;
	private XsltFormat barcodeXsltFormat;
	private OCRLayoutDefs mrzLayoutDefs;
	private Bitmap barcodeBitmap;
	/**
	 * Only started in barcode mode; when it runs out the session ends as cancelled.
	 */
	private CountDownTimer timeoutTimer;
	private ScanConfig scanConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Order matters: readIntentExtras supplies the document ids and sizes and loadLabels
		// supplies the messages that buildScanConfig reads, and setupViews needs scanConfig's crop
		// percents.
		super.onCreate(savedInstanceState);
		LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fastfill_portrait_layout);
		getSupportActionBar().hide();

		readIntentExtras();
		loadLabels();
		SdkXmlUtils.startTimer();
		screenInches = SdkXmlUtils.getScreenDiagonalInches(this);
		// Clears the shared static barcode result so data left from an earlier session is not
		// taken as a hit by FrameAnalyzer.
		GenerateXsltTask.barcodeExtractData = "";
		scanConfig = buildScanConfig();
		template = new SessionState();
		// The template takes the scan config's height as totalCount and its width as matchCount;
		// the overlay rectangle's ratio derives from these.
		template.totalCount = scanConfig.height;
		template.matchCount = scanConfig.width;
		setupViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Request code 0 is the one onRequestPermissionsResult handles. The camera pipeline, and
		// in barcode mode the 30 second timeout, start on every resume once permission is held.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            startCameraPipeline();
            if(scanConfig.isBarcode)
				startTimeout(30);
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// An empty grantResults array, as when the request is interrupted, does nothing; a denial
		// ends the session with PERMISSION_NOT_GRANTED.
		switch (requestCode) {
			case 0:
				if (grantResults.length > 0) {
					boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					if (cameraAccepted) {
						startCameraPipeline();
                        if(scanConfig.isBarcode)
                            startTimeout(30);
                    }
					else
					{
						finishWithStatus(ResponseStatusCode.PERMISSION_NOT_GRANTED);
					}
				}
				break;
		}
	}

	@Override
	protected void onPause()
	{
		// Tears down per-frame resources: stops the timeout and camera, releases the shared Mats,
		// empties the queue and tells the capture thread to stop. Any Throwable is logged and
		// swallowed, so a step that throws skips the ones after it.
		super.onPause();
		try
		{
			cancelTimeout();
			// pause the camera
			if (null != fotoapparat) {
				fotoapparat.stop();
			}
			ImageUtils.releaseMat(yuvMat);
			ImageUtils.releaseMats(splitChannels);
			ImageUtils.releaseMat(grayMat);
			frameQueue.clear();
			if (null != frameThread) {
				frameThread.running.set(false);
				frameThread.join();
			}
			SdkXmlUtils.forceGarbageCollection();
		}
		catch(Throwable exc)
		{
			Logger2.logError("FastFillActivity", "SkipImageProcessingFotoapparat.onPause exc : " + exc);
		}
	}

	/**
	 * Binds views and registers this activity for the overlay's size callback, which later drives
	 * showOverlay. It also applies the bundle colours to the overlay paints and the exit button.
	 */
	private void setupViews()
	{
		cameraView = findViewById(R.id.camera_view);
		overlayView = findViewById(R.id.overlay_view);
		overlayView.setOnCanvasSizeFound(this);
		headerLabel = findViewById(R.id.header_textview_label);
		centerLabel = findViewById(R.id.center_textview_label);
		footerLabel = findViewById(R.id.footer_textview_label);
		exitButton = findViewById(R.id.exit_img_button);
		// The exit button is the only way out besides the timeout, because onBackPressed is empty;
		// it reports OPERATION_CANCEL.
		exitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finishWithStatus(ResponseStatusCode.OPERATION_CANCEL);
			}
		});

		// OpenCV is initialised here only when a back camera exists; otherwise only a toast is
		// shown and the frame pipeline later finds no camera either.
		if(CameraUtils.findBackCameraId() > -1)
        {
			Log.d("FastFillActivity", "Back camera available");
            if (OpenCVLoader.initDebug())
            {
                Log.d("FastFillActivity", "OpenCV initialized");
            }
        }
		else
        {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }

        // Each colour is set before its alpha because setColor replaces the paint's alpha;
        // reversing the calls would drop the configured transparency.
        overlayView.greenStrokePaint.setColor(parseOutlineColor(idOutlineColor));
        overlayView.greenStrokePaint.setAlpha((int) (255 * idOutlineAlpha));
        overlayView.activeStrokePaint.setColor(parseOutlineColor(detectedIdOutlineColor));
        overlayView.activeStrokePaint.setAlpha((int) (255 * detectedIdOutlineAlpha));
        overlayView.backgroundPaint.setColor(parseOutlineColor(idOutsideOutlineColor));
        overlayView.backgroundPaint.setAlpha((int) (255 * idOutsideOutlineAlpha));
        overlayView.drawShade = false;
        overlayView.mirrored = false;
        overlayView.strokeWidth = borderWidth;
        // The overlay's guide lines use the same percents that onFrame uses to cut the MRZ band,
        // so what the user sees matches what is read.
        overlayView.upperLinePercent = scanConfig.cropStartPercent;
        overlayView.lowerLinePercent = scanConfig.cropEndPercent;

        exitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitButton.setColorFilter(parseOutlineColor(backButtonColor));
        exitButton.setAlpha(backButtonAlpha);

	}

	private void readIntentExtras()
	{
		// All settings come from one nested bundle under "FASTFILL_BUNDLE"; missing string keys
		// fall back to empty strings or the field defaults.
		fastFillBundle = getIntent().getBundleExtra("FASTFILL_BUNDLE");
		loginId = fastFillBundle.getString("loginId", "");
		password = fastFillBundle.getString("password", "");
		applicationCode = fastFillBundle.getString("applicationCode", "");
		merchantId = fastFillBundle.getString("merchantId", "");
		productId = fastFillBundle.getString("productId", "");
		productName = fastFillBundle.getString("productName", "");
		idServerUrl = fastFillBundle.getString("IDServerUrl", "");
		additionalDataJson = fastFillBundle.getString("additionalDataJSON", "");
		// previewWidth reads the key named for height and previewHeight the key named for width,
		// so the two values are stored the other way round from their key names.
		previewWidth = fastFillBundle.getInt(SdkConfig.highResImgHeightKey, previewWidth);
		previewHeight = fastFillBundle.getInt(SdkConfig.highResImgWidthKey, previewHeight);
		idOutlineColor = fastFillBundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
		idOutlineAlpha = fastFillBundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
		detectedIdOutlineColor = fastFillBundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);
		detectedIdOutlineAlpha = fastFillBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);
		idOutsideOutlineColor = fastFillBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);
		idOutsideOutlineAlpha = fastFillBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha);
		detectedIdOutsideOutlineColor = fastFillBundle.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedIdOutsideOutlineColor);
		detectedIdOutsideOutlineAlpha = fastFillBundle.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedIdOutsideOutlineAlpha);
		backButtonColor = fastFillBundle.getString("BACK_BUTTON_COLOR", backButtonColor);
		backButtonAlpha = fastFillBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
		captureButtonColor = fastFillBundle.getString("idCaptureButtonColor", captureButtonColor);
		captureButtonAlpha = fastFillBundle.getFloat("idCaptureButtonAlpha", captureButtonAlpha);
		idCaptureBorder = fastFillBundle.getString("ID_CAPTURE_BORDER", idCaptureBorder);
		// Example: "thick" or "THICK" gives 20, while an empty or any other value gives 10.
		borderWidth = idCaptureBorder.equalsIgnoreCase("Thick") ? 20 : 10;

		countryId = fastFillBundle.getString("country_id", idType);
		stateId = fastFillBundle.getString("state_id", idType);
		idType = fastFillBundle.getString("id_type", idType);
		idSide = fastFillBundle.getString("id_side", idSide);

		maxMrzScanCount = fastFillBundle.getInt("maxMRZScanCount", maxMrzScanCount);
		maxBarcodeScanCount = fastFillBundle.getInt("maxBarcodeScanCount", maxBarcodeScanCount);
		maxMrzBarcodeScanCount = fastFillBundle.getInt("maxMRZBarcodeScanCount", maxMrzBarcodeScanCount);
	}

	//load labels from the SDK, falling back to string resources
	private void loadLabels()
	{
		// Each label prefers the SDK's label for the key and falls back to the bundled string
		// resource when that label is blank.
		alignDocumentLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_document_img_capture")) ? ImageProcessingSDK.getLabelForKey("align_document_img_capture") : getString(R.string.align_document_img_capture);
		tooDarkLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture")) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture") : getString(R.string.subject_is_too_dark_img_capture);
		outOfFocusLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture")) ? ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture") : getString(R.string.out_of_focus_img_capture);
		tooMuchGlareLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);
		alignIdMrzLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle") :getString(R.string.align_id_and_mrz_inside_rectangle);
		alignBarcodeLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle") : getString(R.string.align_barcode_inside_rectangle);
		barcodeMrzNotFoundLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found")) ? ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found") : getString(R.string.barcode_mrz_not_found);
	}

	/**
	 * Called by FastFillView once its size is known. The size is stored, the overlay is redrawn,
	 * and a running capture thread is updated; startCameraPipeline copies the same fields, so
	 * either order of these two calls leaves the thread with the latest size.
	 */
	@Override
	public void onCanvasSizeChanged(int width, int height)
	{
		canvasWidth = width;
		canvasHeight = height;
		showOverlay(canvasWidth, canvasHeight, template);
		if (null != frameThread)
		{
			frameThread.frameHeight = canvasHeight;
			frameThread.frameWidth = canvasWidth;
		}
	}

	/**
	 * Posts to the UI thread because it changes view state. The template rectangle keeps the crop
	 * rectangle's size but is placed at the origin, and the three labels are sized to 95 percent
	 * of its width.
	 */
	private void showOverlay(int width, int height, SessionState template)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				overlayRect = computeCropRect(width, height, template);
				overlayView.templateRect = new RectF(0, 0, overlayRect.width, overlayRect.height);
				overlayView.setTemplate(template);
				overlayView.drawFieldsEnabled = true;
				overlayView.drawDetectedRects = true;
				overlayView.viewRect = new RectF(0, 0, width, height);
				overlayView.invalidate();
				headerLabel.setWidth((int)(overlayView.templateRect.width() * 0.95f));
				centerLabel.setWidth((int)(overlayView.templateRect.width() * 0.95f));
				footerLabel.setWidth((int)(overlayView.templateRect.width() * 0.95f));
			}
		});
	}

	/**
	 * Always tries width-based scaling first; computeRect falls back to height-based scaling
	 * itself when the result does not fit.
	 */
	private Rect computeCropRect(int frameWidth, int frameHeight, SessionState template)
	{
		Rect crop = computeRect(frameWidth, frameHeight, template, true);
		return crop;
	}

	/**
	 * Centres a rectangle of the template's ratio in the frame, scaled to 93 percent, or to 85
	 * percent on screens over 6 inches when previewHeight exceeds previewWidth. Example with ratio
	 * 1.5 on a 1000x600 frame: the width pass gives 930x620, whose top at -10 triggers the height
	 * pass. That pass sets height 558 and width 558*1.5 = 837, giving corners (81.5,21) and
	 * (918.5,579). The second call never recurses again.
	 */
	private Rect computeRect(int frameWidth, int frameHeight, SessionState template, boolean scaleWidth)
	{
		double ratio = template.getRatio();
        double scale = 0.93;
        if(screenInches > 6.0 && previewHeight > previewWidth)
			scale = 0.85;
		double rectWidth, rectHeight;
		if (scaleWidth)
		{
			rectWidth = frameWidth * scale;
			rectHeight = rectWidth / ratio;
		}
		else
		{
			rectHeight = frameHeight * scale;
			rectWidth = rectHeight * ratio;
		}
		Point p0 = new Point((frameWidth - rectWidth) / 2.0, (frameHeight - rectHeight) / 2.0);
		Point p1 = new Point(p0.x + rectWidth, p0.y + rectHeight);
		if (p0.y < 0)
		{
			// failed scaling using width, need to scale using height (eg. screen size is upright instead of sideways)
			return computeRect(frameWidth, frameHeight, template, false);
		}
		return new Rect(p0, p1);
	}

	/**
	 * Limits on scan attempts, compared against the counters below, which start at zero and grow
	 * by one per attempt.
	 */
	private int maxMrzScanCount = 15;
	private int maxBarcodeScanCount = 15;
	private int maxMrzBarcodeScanCount = 15;
	private int ocrAttempts;
	private int barcodeAttempts;
	private int mrzBarcodeAttempts;
	/**
	 * Best MRZ field map seen so far; a new parse replaces it when it has at least as many fields.
	 */
	private Map<String, String> extractedIdData;
	private JSONObject additionalJson = new JSONObject();

	/**
	 * Ends the session. Setting resultSent first, on the calling thread, stops FrameAnalyzer at
	 * once, while the listener call is posted to the UI thread and finish() is requested right
	 * away. Results go to the image-processing response listener when one is set, otherwise to the
	 * SDK listener cast to AutoFillResultListener. Any status other than the three handled ones
	 * only closes the screen.
	 */
	public void finishWithStatus(final ResponseStatusCode status)
	{
		cancelTimeout();
		resultSent = true;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(status == ResponseStatusCode.OPERATION_CANCEL)
				{
					// Cancellation and permission failures report an empty map with the matching
					// status code.
					HashMap<String, String> hashMap = new HashMap<>();
					if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(hashMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
					} else {
						((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(hashMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
					}
				}
				else if(status == ResponseStatusCode.PERMISSION_NOT_GRANTED)
				{
					HashMap<String, String> hashMap = new HashMap<>();
					if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(hashMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
					} else {
						((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(hashMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
					}
				}
				else if(status == ResponseStatusCode.SUCCESS)
				{

					// Records a timing event and device metadata before the results are merged,
					// using the elapsed time from the timer started in onCreate.
					JSONObject eventRecord = KinesisFirehose.getEventRecordJson("",
							"Auto fill", GenerateXsltTask.convertImageType(idSide), "Image", "Camera", String.valueOf(SdkXmlUtils.getElapsedMillis()),
							SdkXmlUtils.formatTimestamp(System.currentTimeMillis())
					);
					KinesisFirehose.getInstance(FastFillActivity.this).saveKinesisRecords(FastFillActivity.this, eventRecord);
					FormData.putDeviceInfo("AUTOFILL", buildMetaData(String.valueOf(SdkXmlUtils.getElapsedMillis())));

					HashMap<String, String> ocrParsed = parseOcrIdData(ocrJson);
					HashMap<String, String> barcodeParsed = parseBarcodeData(barcodeJson);
					HashMap<String, String> hashMap = new HashMap<>();
					// The merged JSON is delivered under "RESULT" and also stored with
					// setRequestId, which getExtractedDataXml later reads; it must be stored
					// before UploadTask runs so the upload carries it.
					JSONObject responseObj = mergeIdData(ocrParsed, barcodeParsed);
					hashMap.put("RESULT", responseObj.toString());
					FormData.setRequestId(responseObj.toString());
					UploadTask uploadTask = new UploadTask();
					uploadTask.execute();
					if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(hashMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					} else {
						((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(hashMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}
				}
			}
		});
		finish();
	}

    /**
     * Each call makes and starts a new DocumentCaptureThread. Its frame size may still be 0 here
     * and is updated later by onCanvasSizeChanged, and its crop region starts as the current
     * cropRect. Working Mats are created only when OpenCV loads, and any failure while starting
     * the camera shows the camera-not-found toast instead of crashing.
     */
    private void startCameraPipeline()
    {
        if (null != frameThread && frameThread.isAlive()) {
            return;
        }
        frameThread = new DocumentCaptureThread(frameQueue, this, cropRect, focusThreshold, edgeThreshold, glareThreshold, false, null, 0, true, false, 0, false, false);
        frameThread.setPriority(Thread.MAX_PRIORITY);
        frameThread.start();
        frameThread.frameHeight = canvasHeight;
        frameThread.frameWidth = canvasWidth;
        frameThread.rotated = true;
        try {
            if(CameraUtils.findBackCameraId() > -1)
            {
                if (OpenCVLoader.initDebug())
                {
                    yuvMat = new Mat();
                    grayMat = new Mat();
                    startFotoapparat();
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
            }
            if(null != fotoapparat)
                fotoapparat.start();
        }
        catch (Throwable exception)
        {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }
    }

	private void startFotoapparat()
	{
		fotoapparat = buildFotoapparat();
	}

	/**
	 * Resolution is the highest standard-ratio size when the device reports more than 1024 MB of
	 * memory, otherwise the lowest. Focus uses the first mode the camera supports, from continuous
	 * video to auto to fixed. Sensitivity depends on CameraUtils.isOpen, and camera errors are
	 * shown as a toast.
	 */
	private Fotoapparat buildFotoapparat()
	{
        double ramMb = SdkXmlUtils.getMemoryMegabytes();
		return Fotoapparat
				.with(this)
				.into(cameraView)
				.previewScaleType(ScaleType.CenterCrop)
				.photoResolution(AspectRatioSelectorsKt.standardRatio((ramMb > 1024) ? ResolutionSelectorsKt.highestResolution() : ResolutionSelectorsKt.lowestResolution()))
				.lensPosition(LensPositionSelectorsKt.back())
				.focusMode(SelectorsKt.firstAvailable(FocusModeSelectorsKt.continuousFocusVideo(), FocusModeSelectorsKt.autoFocus(), FocusModeSelectorsKt.fixed()))
				.sensorSensitivity(CameraUtils.isOpen ?  SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
				.frameProcessor(new FrameAnalyzer())
				.logger(LoggersKt.loggers(
						LoggersKt.logcat(),
						LoggersKt.fileLogger(this)
                ))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(@NonNull CameraException e) {
                        Toast.makeText(FastFillActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
	}

	/**
	 * Fotoapparat calls process for every preview frame. It checks quality, routes the frame to
	 * the barcode task or the capture thread, and refreshes the overlay; view changes go through
	 * runOnUiThread helpers.
	 */
	private class FrameAnalyzer implements FrameProcessor
	{
		@Override
		public void process(@NonNull Frame frame)
		{
			if (resultSent)
				return;
			try
			{
				ImageUtils.releaseMat(yuvMat);
				SdkXmlUtils.forceGarbageCollection();
				Mat imgYuv = yuvMat;
				// The preview bytes hold a full-size luma plane followed by a half-height chroma
				// plane, so the Mat needs height plus height/2 single-byte rows; a 1280x720 frame
				// gives 1080 rows of 1280 bytes.
				Mat yuv1 = new Mat(frame.getSize().height + (frame.getSize().height / 2), frame.getSize().width, CvType.CV_8UC1);
				yuv1.put(0, 0, frame.getImage());
				Imgproc.cvtColor(yuv1, imgYuv, Imgproc.COLOR_YUV2RGBA_NV21, 4);
				ImageUtils.releaseMat(yuv1);

				// check if yuv Mat was empty (zero length input)
				if (imgYuv.empty())
				{
					// must produce empty results for view
					showDetectedRects(new Vector<Rect>(), imgYuv);
					return;
				}

				// scanRect is in frame coords
				if (scanRect == null)
				{
					// Computed only once, so later changes in frame or canvas size do not move the
					// scan region.
					scanRect = computeScanRect(imgYuv.width(), imgYuv.height());
				}

				int scaleFactor = 4;

				Mat yuvSub = imgYuv.submat(scanRect);
				// grayMat is replaced by a fresh clone of the scan region on every frame.
				ImageUtils.releaseMat(grayMat);
				grayMat = yuvSub.clone();

				// The margins come from the overlay's top and left percentages and are used as x
				// and y. Example: a 1000x600 region with 10 and 5 percent gives margins 100 and
				// 30, so cropRect runs from (100,30) to (900,570). It is pushed to the capture
				// thread on every frame.
				int topMargin = (int) (yuvSub.width() * overlayView.getTopPercentage() / 100f);
				int leftMargin = (int) (yuvSub.height() * overlayView.getLeftPercentage() / 100f);
				Point p0 = new Point(topMargin, leftMargin);
				Point p1 = new Point(yuvSub.width() - topMargin, yuvSub.height() - leftMargin);
				cropRect = new Rect(p0, p1);
				frameThread.setRegion(cropRect);
				Mat resizedMat = new Mat();
				Vector<Mat> brighterChannels = new Vector<Mat>();
				// Scores are computed at quarter size to save time, so a 1000x600 region is
				// measured at 250x150. Brightness uses the whole scan region, while focus and
				// glare use only the cropped document area; all three read channel 2 after the
				// colour conversions.
				Imgproc.resize(yuvSub, resizedMat, new Size(), 1. / scaleFactor, 1. / scaleFactor, 1);
				Imgproc.cvtColor(resizedMat, resizedMat, 3);
				Imgproc.cvtColor(resizedMat, resizedMat, 66);
				Core.split(resizedMat, brighterChannels);

				Mat imgQuad = yuvSub.submat(cropRect);
				Mat resizedQuad = new Mat();
				Vector<Mat> darkerChannels = new Vector<Mat>();
				Imgproc.resize(imgQuad, resizedQuad, new Size(), 1. / scaleFactor, 1. / scaleFactor, 1);
				Imgproc.cvtColor(resizedQuad, resizedQuad, 3);
				Imgproc.cvtColor(resizedQuad, resizedQuad, 66);
				Core.split(resizedQuad, darkerChannels);

				int brightness = ImageUtils.meanBrightness(brighterChannels.get(2));
				int focus = ImageUtils.measureBlur(darkerChannels.get(2));
				double glarePercent = computeGlare(darkerChannels.get(2), true, brightness, focus);
				Logger2.logDebug("FastFillActivity", "Threshold Light Score: " + brightness);
				Logger2.logDebug("FastFillActivity", "Threshold Focus Score: " + focus);
				Logger2.logDebug("FastFillActivity", "Threshold Glare% Score: " + glarePercent);
				Log.d("SKIP_FOTO", "QUAD :::  Focus Score: "+focus);
				onFrameMetrics(brightness, focus, glarePercent);

				// The checks run in a fixed order, and the first one that fails calls showMessage
				// and stops this frame. Only a frame that passes all three reaches barcode
				// scanning or the capture queue.
				if (brightness <= lightThreshold)
				{
					showMessage(tooDarkLabel);
				}
				else if (focus <= focusThreshold)
				{
					showMessage(outOfFocusLabel);
				}
				else if (glarePercent > glareThreshold)
				{
					showMessage(tooMuchGlareLabel);
				}
				else if(scanConfig.isBarcode)
				{
					showMessage(scanConfig.message);
				    // A BarcodeTask from an earlier frame may already have stored data in the
				    // shared static; the next good frame then ends the session with that result.
				    if(!SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData))
					{
                        barcodeJson = GenerateXsltTask.barcodeExtractData;
						finishWithStatus(ResponseStatusCode.SUCCESS);
					}
					else if(!barcodeInProgress)
					{
                        // The bitmap is rotated a quarter turn and trimmed top and bottom by the
                        // overlay's top percentage. Example: height 1000 at 10 percent keeps rows
                        // 100 to 899, 800 rows in all.
                        barcodeBitmap = ImageUtils.yuvFrameToBitmap(frame);
						barcodeBitmap = ImageUtils.rotateBitmap(barcodeBitmap, 90);
						int cropTop = (int)(barcodeBitmap.getHeight() * overlayView.getTopPercentage() / 100f);
						barcodeBitmap = Bitmap.createBitmap(barcodeBitmap, 0, cropTop, barcodeBitmap.getWidth(), barcodeBitmap.getHeight() - cropTop * 2);
						barcodeInProgress = true;
						BarcodeTask barcodeTask = new BarcodeTask(barcodeBitmap);
						barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				else
                {
				    // Clones are queued because yuvSub and resizedMat are released below; the
				    // capture thread owns the clones.
				    frameQueue.offer(new ImageFrame(yuvSub.clone(), resizedMat.clone(), focus, brightness, glarePercent));
                }

				ImageUtils.releaseMat(resizedMat);
				ImageUtils.releaseMats(brighterChannels);
				ImageUtils.releaseMat(yuvSub);
				ImageUtils.releaseMat(resizedQuad);
				ImageUtils.releaseMats(darkerChannels);
				ImageUtils.releaseMat(imgQuad);

				// Detection results from the capture thread are redrawn after every frame,
				// including frames that failed a quality check.
				showDetectedRects(frameThread.getDetectedRects(), null);
			}
			catch(CvException exc)
			{
				Logger2.logError("FastFillActivity", "SkipImageProcessingFotoapparat.processFrame exc : " + exc);
			}
			catch(Exception exc)
			{
				Logger2.logError("FastFillActivity", "SkipImageProcessingFotoapparat.processFrame exc : " + exc);
			}
		}
	}


	/**
	 * Example: "6EB24C" becomes "#6EB24C", an opaque colour; Color.parseColor also accepts eight
	 * hex digits with alpha first. Blank or unparseable input gives a fully transparent colour
	 * instead of throwing.
	 */
	private int parseOutlineColor(String faceOutlineColor)
	{
		try {
			if (SdkUtils.isBlank(faceOutlineColor))
				return Color.argb(0,0,0,0);
			return Color.parseColor("#" + faceOutlineColor);
		} catch (Exception e) {
			Logger2.logDebug("FastFillActivity", "Unable to parse face_outline_color " + e);
			return Color.argb(0, 0, 0, 0);
		}
	}

	/**
	 * Called by the capture thread. When a document is found, the paint outside the outline
	 * switches to the detected colour and alpha; the overlay sides follow the flag, and the redraw
	 * is posted to the UI thread.
	 */
	@Override
	public void onDocumentFound(boolean found)
	{
		if(found) {
			overlayView.backgroundPaint.setColor(parseOutlineColor(detectedIdOutsideOutlineColor));
			overlayView.backgroundPaint.setAlpha((int) (255 * detectedIdOutsideOutlineAlpha));
		}
		overlayView.setSidesOn(found);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				overlayView.invalidate();
			}
		});
	}

	/**
	 * Called by DocumentCaptureThread with a frame that passed its checks; barcode-only mode never
	 * queues frames, so it never gets here. In MRZ-plus-barcode mode a barcode is tried first, at
	 * full and then double size. A hit sets resultSent and forces a single OCR pass whose outcome
	 * ends the session; a miss runs a normal MRZ pass, forced once attempts exceed the limit.
	 * Passport and ID modes cancel once ocrAttempts exceeds its limit.
	 */
	@Override
	public void onFrame(Mat frame, ImageFrame imageFrame)
	{
		Log.d("FastFillActivity", ":::::::::::::::sendSuccessResult");
		boolean scanData = false;
		boolean forceResult = false;

		if(scanConfig.isMrzBarcode)
		{
			mrzBarcodeAttempts++;
			Bitmap bitmap = ImageUtils.rotateBitmap(ImageUtils.matToBitmap(frame), 90);
			GenerateXsltTask.scanAndStoreBarcodeData(bitmap, barcodeXsltFormat);
			if(SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData))
			{
				Logger2.logDebug("FastFillActivity", "FastFillActivity sendSuccessResult : RESIZE AND TRY " );
				GenerateXsltTask.scanAndStoreBarcodeData(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*2, bitmap.getHeight()*2, true), barcodeXsltFormat);
			}
			Logger2.logDebug("FastFillActivity", "FastFillActivity sendSuccessResult BARCODE data: " + GenerateXsltTask.barcodeExtractData);
			forceResult = !SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData);
			if(forceResult)
			{
				resultSent = true;
				barcodeJson = GenerateXsltTask.barcodeExtractData;
				scanData = false;
			}
			else
			{
				scanData = true;
				forceResult = (mrzBarcodeAttempts > maxMrzBarcodeScanCount);
			}
		}
		else if(scanConfig.isPassport || scanConfig.isNid)
		{
			if (ocrAttempts > maxMrzScanCount)
			{
				finishWithStatus(ResponseStatusCode.OPERATION_CANCEL);
				scanData = forceResult = false;
			} else {
				scanData = true;
				forceResult = false;
			}
		}

		if(scanData || forceResult)
		{
			int w = frame.width();
			int h = frame.height();
			// Keeps a vertical band from cropStartPercent to cropEndPercent of the width at full
			// height. Example: width 1000, 72 to 100 percent gives x 720 and width 280. The
			// quarter-turn rotation then lays the MRZ band out horizontally for OCR.
			Rect roi = new Rect((int)(w * (scanConfig.cropStartPercent / 100f)), 0, (int)(w * (scanConfig.cropEndPercent - scanConfig.cropStartPercent) / 100f), h);
			frame = new Mat(frame, roi);
			Bitmap bitmap = ImageUtils.matToBitmap(frame);
			bitmap = ImageUtils.rotateBitmap(bitmap, 90);
			if(forceResult)
				runOcr(bitmap, true);
			else
				runOcr(bitmap, false);
		}
	}

	/**
	 * These per-corner glare and focus values are only stored; they appear on the overlay's next
	 * redraw.
	 */
	@Override
	public void onGlareResult(boolean showTopLeftIss, boolean showTopRightIss, boolean showBottomLeftIss, boolean showBottomRightIss)
	{
		overlayView.showTopLeft = showTopLeftIss;
		overlayView.showTopRight = showTopRightIss;
		overlayView.showBottomLeft = showBottomLeftIss;
		overlayView.showBottomRight = showBottomRightIss;
	}

	@Override
	public void onFocusValues(int topLeftFocus, int topRightFocus, int bottomLeftFocus, int bottomRightFocus)
	{
		overlayView.topLeftFocus = topLeftFocus;
		overlayView.topRightFocus = topRightFocus;
		overlayView.bottomLeftFocus = bottomLeftFocus;
		overlayView.bottomRightFocus = bottomRightFocus;
	}

	@Override
	public void onGlareValues(int topLeftGlare, int topRightGlare, int bottomLeftGlare, int bottomRightGlare)
	{
		overlayView.topLeftGlare = topLeftGlare;
		overlayView.topRightGlare = topRightGlare;
		overlayView.bottomLeftGlare = bottomLeftGlare;
		overlayView.bottomRightGlare = bottomRightGlare;
	}

	/**
	 * Glare takes priority over focus, and the scan mode's message is used when neither problem
	 * is reported.
	 */
	@Override
	public void onQualityResult(final boolean tooMuchGlare, final boolean outOfFocus)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (tooMuchGlare)
				{
					showMessage(tooMuchGlareLabel);
				}
				else if (outOfFocus)
				{
					showMessage(outOfFocusLabel);
				}
				else
					showMessage(scanConfig.message);
			}
		});
	}

	@Override
	public void onCapture(Mat capture, ImageFrame frame, boolean documentOnBackground)
	{

	}

	/**
	 * Rects are assigned and redrawn on the UI thread, so the overlay never reads a list while
	 * this thread is replacing it.
	 */
	private void showDetectedRects(final Vector<Rect> rects, Mat img)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				overlayView.detectedRects = rects;
				overlayView.invalidate();
			}
		});
	}

	/**
	 * Finds the part of a w x h frame that shows in the canvas. The frame is scaled so its width
	 * matches canvasHeight, and the overflow past canvasWidth is turned into a percentage and
	 * trimmed from top and bottom. padTop is always 0, so no columns are trimmed. Example: a
	 * 1280x720 frame on a 1080x2000 canvas scales to 2000x1125, giving offset 22 and 1 percent, so
	 * topMargin 7 and the result (0,7,1280,706). Integer percentages truncate.
	 */
	private Rect computeScanRect(int w, int h)
	{
		Size newSize = scaleSize(canvasHeight, canvasWidth, w, h);

		int offsetX = (int)((newSize.height - canvasWidth) / 2.0);
		android.graphics.Rect orig = new android.graphics.Rect(0, 0, w, h);
		android.graphics.Rect padded = new android.graphics.Rect(-offsetX, 0, (int)(newSize.width - offsetX), (int)newSize.height);

		// calculate padded pixels
		int padTop = padded.top;
		int padLeft = padded.left;
		int padBottom = padded.bottom;
		int padRight = padded.right;

		android.graphics.Rect paddingSize = new android.graphics.Rect(0, 0, (int)newSize.width, (int)newSize.height);
		int visibleHeight = paddingSize.bottom;
		int visibleWidth = paddingSize.right;

		int topPercent = Math.abs(padTop) * 100 / visibleHeight;
		int rightPercent = Math.abs(padLeft) * 100 / visibleWidth;
		int leftMargin = orig.right * topPercent / 100;
		int topMargin = orig.bottom * rightPercent / 100;
		int width = orig.right - (leftMargin * 2);
		int height = orig.bottom - (topMargin * 2);
		return new Rect(leftMargin, topMargin, width, height);
	}

	/**
	 * Scales the frame so its width equals maxWidth and keeps the aspect ratio; the result is
	 * truncated to whole pixels.
	 */
	private Size scaleSize(int maxWidth, int maxHeight, int frameWidth, int frameHeight)
	{
		float ratio = (float)maxWidth / (float)frameWidth;
		float newWidth = frameWidth * ratio;
		float newHeight = frameHeight * ratio;
		return new Size((int)newWidth, (int)newHeight);
	}


	/**
	 * Works on a rotated clone so the caller's channel Mat is left unchanged. With isCentered
	 * false the image is first cut to the template crop rectangle; FrameAnalyzer always passes
	 * true, so the full quad is measured.
	 */
	private double computeGlare(Mat moreNoisy, boolean isCentered, int brightness, int sharpness)
	{
		double glarePercent;
		Rect template;
		Mat cloned = moreNoisy.clone();
		Mat rotated = ImageUtils.rotateMatQuarterTurns(cloned, 2);
		Mat imgRotated = rotated;
		if (!isCentered)
		{
			template = computeCropRect(imgRotated.width(), imgRotated.height(), this.template);
			imgRotated = new Mat(imgRotated, template);
		}
		glarePercent = ImageUtils.measureGlare(imgRotated, brightness, sharpness);
		ImageUtils.releaseMat(imgRotated);
		ImageUtils.releaseMat(rotated);
		ImageUtils.releaseMat(cloned);
		return glarePercent;
	}

	private void onFrameMetrics(int lightScore, int focusScore, double glarePercent)
	{
	}

	/**
	 * Label changes are posted to the UI thread because the callers run on camera and capture
	 * threads.
	 */
	private void showMessage(String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				centerLabel.setText(s);
			}
		});
	}

	/**
	 * Starts an ML Kit text recognition unless one is already running; the result is handled
	 * asynchronously in the listeners below. A rejected parse clears ocrInProgress and counts an
	 * attempt so the next onFrame can try again. A forced call always ends the session, whether
	 * the parse is valid or not.
	 */
	private void runOcr(Bitmap bitmap, boolean forceResult)
	{
		if (!ocrInProgress)
		{
			ocrInProgress = true;
			InputImage image = InputImage.fromBitmap(bitmap, 0);
			TextRecognizer recognizer = TextRecognition.getClient();
			recognizer.process(image)
					.addOnSuccessListener(new OnSuccessListener<Text>()
					{
						@Override
						public void onSuccess(Text visionText) {
							boolean forced = forceResult || !SdkUtils.isBlank(barcodeJson);
							String plain = extractText(visionText);
							if(!SdkUtils.isBlank(plain))
							{
								Log.d("FastFillActivity", "extractTextFromImage ##### original: " +plain);
								Component mrzComponent = mrzLayoutDefs.getMrzComponent();
								if (mrzComponent != null) {
									// When the MRZ template has a component, its format mask is
									// applied to the raw text before cleanup.
									plain = Strings.applyMask(plain, mrzComponent.getFormat());
								}

								// Removes punctuation, uppercases, and turns the « character into
								// the MRZ filler '<'.
								plain = plain.replaceAll("[;',:\\.\\-\\!\\?]", "").trim().toUpperCase().replaceAll("\u00ab", "<");
								if (scanConfig.isPassport)
								{
									// Passport text read as three lines is folded to two. If line
									// three ends in a digit it is appended to line two, otherwise
									// it is dropped. Example: "P<A\nB12\n34" becomes "P<A\nB1234".
									final String[] lines = plain.split("\n");
									if (lines.length == 3)
									{
										Log.d("FastFillActivity", "extractTextFromImage PP correction : before TEXT: "+plain);
										String lastChar = lines[2].charAt(lines[2].length() - 1) + "";
										try
										{
											Integer.parseInt(lastChar);
                                            plain = lines[0] + "\n" + lines[1] + lines[2];
										} catch(NumberFormatException e2)
										{
                                            plain = lines[0] + "\n" + lines[1];
										}
										Log.d("FastFillActivity", "extractTextFromImage PP correction : after TEXT: "+plain);
									}
								}
								Log.d("FastFillActivity", "extractTextFromImage ##### processed: " +plain);
							}

							String parsedOutput = "";
							JSONObject responseObj = new JSONObject();
							boolean validMrz = false;
							try
							{
								MrzResult mrzResult = null;
								try {
									// Parse and map errors are only printed; a null result means
									// no MRZ was found in this pass.
									mrzResult = MrzParser.parse(plain);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if(mrzResult != null)
								{
									parsedOutput = mrzResult.toString();
									Map<String, String> idMap = null;
									try {
										idMap = MrzParser.toMap(mrzResult);
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (idMap != null && idMap.size() > 0) {
										Log.d("FastFillActivity", "extractTextFromImage   count size: " + idMap.size());
										if (extractedIdData == null) {
											extractedIdData = idMap;
										} else {
											if (idMap.size() >= extractedIdData.size()) {
												extractedIdData = idMap;
											}
										}


										// Retries continue while the MRZ check is not "Y",
										// attempts remain under the limit and the pass is not
										// forced. Otherwise the current parse is accepted and each
										// key K is written as K_MRZ under "IDData".
										if (!extractedIdData.get("MRZValid").equalsIgnoreCase("Y")
												&& ocrAttempts < maxMrzScanCount && !forced) {
											Log.d("FastFillActivity", "extractTextFromImage   count: " + ocrAttempts);
										} else {
											Log.d("FastFillActivity", "extractTextFromImage   count final: " + extractedIdData.size());
											validMrz = true;
                                            JSONObject dataObj = new JSONObject();
											for(String key : extractedIdData.keySet())
											{
												String value = extractedIdData.get(key);
												dataObj.put(key+"_MRZ", value);
											}
											responseObj.put("IDData", dataObj);
										}
									}
								}
							}
							catch(Exception exc)
							{
								exc.printStackTrace();
								Log.d("FastFillActivity", "extractTextFromImage ##### exception: "+exc);
							}
							Log.d("FastFillActivity", "extractTextFromImage   plain: " +plain);
							Log.d("FastFillActivity", "extractTextFromImage  parsed: " +parsedOutput);

							// A forced pass with no valid MRZ still finishes, with ocrJson "{}",
							// which parseOcrIdData turns into an empty map.
							if(!validMrz && !forced)
							{
								ocrInProgress = false;
								ocrAttempts++;
							}
							else
							{
                                ocrJson = responseObj.toString();
                                finishWithStatus(ResponseStatusCode.SUCCESS);
							}
						}
					})
					.addOnFailureListener(new OnFailureListener()
					{
						@Override
						public void onFailure(@NonNull Exception e) {
							e.printStackTrace();
							ocrInProgress = false;
							if(forceResult || !SdkUtils.isBlank(barcodeJson))
							{
							    ocrJson = "";
								finishWithStatus(ResponseStatusCode.SUCCESS);
							}
						}
					})
					.addOnCompleteListener(new OnCompleteListener<Text>()
					{
						@Override
						public void onComplete(@NonNull Task<Text> task) {
							recognizer.close();
						}
					});
		}
	}


	/**
	 * Joins recognized text as one output line per ML Kit line, with elements of a line run
	 * together and every space removed. A newline is added before a line only when text already
	 * exists, so leading lines with no text add nothing.
	 */
	private String extractText(Text firebaseVisionText)
	{
		StringBuilder buffer = new StringBuilder();
		List<Text.TextBlock> blocks = firebaseVisionText.getTextBlocks();
		if (blocks.size() == 0)
			return buffer.toString();

		for (int i = 0; i < blocks.size(); i++)
		{
			List<Text.Line> lines = blocks.get(i).getLines();
			for (int j = 0; j < lines.size(); j++) {
				if(!SdkUtils.isBlank(buffer.toString()))
					buffer.append("\n");

				List<Text.Element> elements = lines.get(j).getElements();
				for (int k = 0; k < elements.size(); k++)
				{
					Text.Element elt = elements.get(k);
					if(elt == null || SdkUtils.isBlank(elt.getText()))
						continue;
					String elementText = elt.getText().trim().replaceAll(" ", "");
					if(SdkUtils.isBlank(buffer.toString()))
					{
						buffer.append(elementText);

					}
					else
					{
						buffer.append(elementText);
					}

				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Chooses the scan mode from the templates found, in priority order: both barcode and MRZ,
	 * barcode only, passport with MRZ, MRZ only. MRZ modes read the band from 63 percent of the
	 * width, or 72 percent for passports, and barcode mode halves the height. With no template,
	 * resultSent is set so frames are ignored, and a dialog that cannot be dismissed otherwise
	 * cancels on OK.
	 */
	private ScanConfig buildScanConfig()
	{
		ScanConfig config = new ScanConfig();
		barcodeXsltFormat = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
		mrzLayoutDefs = GetTemplateInfoTask.isTemplateFoundForMRZ(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
		if(barcodeXsltFormat != null && mrzLayoutDefs != null)
		{
			config.isMrzBarcode = true;
			config.cropStartPercent = 63;
			config.cropEndPercent = 100;
			config.width = previewWidth;
			config.height = previewHeight;
			config.message = alignIdMrzLabel;
		}
		else if(barcodeXsltFormat != null)
		{
			config.isBarcode = true;
			config.cropStartPercent = 0;
			config.cropEndPercent = 100;
			config.width = previewWidth;
			config.height = previewHeight / 2;
			config.message = alignBarcodeLabel;
		}
		else if(IdType.PASSPORT.getIdType().equalsIgnoreCase(idType) && mrzLayoutDefs != null)
		{
			if(previewWidth == 1170)
				previewWidth = 1100;
			config.isPassport = true;
			config.cropStartPercent = 72;
			config.cropEndPercent = 100;
			config.width = previewWidth;
			config.height = previewHeight;
			config.message = alignIdMrzLabel;
		}
		else if(mrzLayoutDefs != null)
		{
			config.isNid = true;
			config.cropStartPercent = 63;
			config.cropEndPercent = 100;
			config.width = previewWidth;
			config.height = previewHeight;
			config.message = alignIdMrzLabel;
		}
		else
		{
			config.isNid = true;
			config.cropStartPercent = 0;
			config.cropEndPercent = 100;
			config.width = previewWidth;
			config.height = previewHeight;
			resultSent = true;
			new AlertDialog.Builder(this)
					.setMessage(barcodeMrzNotFoundLabel)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finishWithStatus(ResponseStatusCode.OPERATION_CANCEL);
						}
					})
					.setCancelable(false)
					.show();
		}
		return config;
	}

	/**
	 * buildScanConfig sets exactly one mode flag; scanModeName reports it in the metadata,
	 * checking passport first.
	 */
	private class ScanConfig {
		public float cropStartPercent;
		public float cropEndPercent;
		public boolean isNid, isPassport, isBarcode, isMrzBarcode;
		public String message;
		public int width, height;

		private String scanModeName()
		{
			if(isPassport)
				return "MRZ_PASSPORT";
			else if(isNid) {
				return "MRZ_NID";
			}
			else if(isBarcode) {
				return "BARCODE";
			}
			else if(isMrzBarcode) {
				return "MRZ_BARCODE";
			}
			return "";
		}
	}

	/**
	 * Runs a barcode scan on the thread pool; the result lands in the static
	 * GenerateXsltTask.barcodeExtractData, where the next good frame in FrameAnalyzer picks it up.
	 * If the first scan finds nothing, it retries once on a bitmap scaled to double size.
	 */
	class BarcodeTask extends AsyncTask<String, String, String>
	{
		private Bitmap bitmap;

		public BarcodeTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			barcodeInProgress = true;
			// Counts the attempt; barcodeInProgress is already set by the caller before execute
			// and is set again here.
			barcodeAttempts++;
		}

		@Override
		protected String doInBackground(String... args)
		{
			GenerateXsltTask.scanAndStoreBarcodeData(bitmap, barcodeXsltFormat);
			if(SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData))
			{
				Logger2.logDebug("FastFillActivity", "FastFillActivity BarcodeExtractionTask : RESIZE AND TRY " );
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*2, bitmap.getHeight()*2, true);
				GenerateXsltTask.scanAndStoreBarcodeData(bitmap, barcodeXsltFormat);
			}
			Logger2.logDebug("FastFillActivity", "FastFillActivity BarcodeExtractionTask BARCODE data: " + GenerateXsltTask.barcodeExtractData);
			return null;
		}
		@Override
		protected void onPostExecute(String status)
		{
			super.onPostExecute(status);
			// Clearing the flag lets the next good frame start another scan if no data was found.
			barcodeInProgress = false;
		}
	}

	/**
	 * Copies each "IDData" entry with a "_BARCODE" suffix so barcode fields cannot overwrite MRZ
	 * fields when merged. Blank or malformed JSON gives an empty map.
	 */
	private HashMap<String, String> parseBarcodeData(String barcodeJson)
	{
		HashMap<String, String> hashMap = new HashMap<>();
		if(!SdkUtils.isBlank(barcodeJson))
		{
			try
			{
				JSONObject responseObj = new JSONObject(barcodeJson);
				JSONObject dataObj = responseObj.getJSONObject("IDData");
				Iterator keys = dataObj.keys();
				while(keys.hasNext())
				{
					String key = (String)keys.next();
					String value = dataObj.getString(key);
					hashMap.put(key+"_BARCODE", value);
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
		}
		return hashMap;
	}

	/**
	 * Keys are kept as they are, since runOcr already added the "_MRZ" suffix; a missing "IDData"
	 * object is caught and gives an empty map.
	 */
	private HashMap<String, String> parseOcrIdData(String ocrJson)
	{
		HashMap<String, String> hashMap = new HashMap<>();
		if(!SdkUtils.isBlank(ocrJson))
		{
			try
			{
				JSONObject responseObj = new JSONObject(ocrJson);
				JSONObject dataObj = responseObj.getJSONObject("IDData");
				Iterator keys = dataObj.keys();
				while(keys.hasNext())
				{
					String key = (String)keys.next();
					String value = dataObj.getString(key);
					hashMap.put(key, value);
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
		}
		return hashMap;
	}

	/**
	 * Puts OCR fields first and barcode fields second into one "IDData" object; their suffixes
	 * keep the keys distinct. Values are XML-escaped because this JSON is later placed inside the
	 * upload request's Extracted_Data element.
	 */
	private JSONObject mergeIdData(HashMap<String, String> ocrIdData, HashMap<String, String> barcodeData)
	{
		JSONObject response = new JSONObject();
		JSONObject idDataObj = new JSONObject();
		try
		{
			if(ocrIdData != null && ocrIdData.size() > 0)
			{
				for(String key : ocrIdData.keySet())
				{
					String value = ocrIdData.get(key);
                    idDataObj.put(key, StringEscapeUtils.escapeXml10(value));
				}
			}

			if(barcodeData != null && barcodeData.size() > 0)
			{
				for(String key : barcodeData.keySet())
				{
					String value = barcodeData.get(key);
                    idDataObj.put(key, StringEscapeUtils.escapeXml10(value));
				}
			}
			response.put("IDData", idDataObj);
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		return response;
	}

	/**
	 * Left empty so the system back key does not close the screen; leaving goes through the exit
	 * button or the timeout.
	 */
	@Override
	public void onBackPressed()
	{
	}

	/**
	 * operationTime is left out when blank; scanMode is always written, and is an empty string if
	 * no mode flag is set.
	 */
	public JSONObject buildMetaData(String startTime)
	{
		JSONObject metaDataJson = new JSONObject();
		try
		{
			if(!SdkUtils.isBlank(startTime))
			{
                metaDataJson.put("operationTime", startTime);
			}
            metaDataJson.put("scanMode", scanConfig.scanModeName());
		}
		catch(JSONException exc)
		{
			Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + exc);
		}
		return metaDataJson;
	}

	/**
	 * Counts down in one second ticks that are only logged; on finish the session ends as
	 * cancelled. finishWithStatus cancels it on every other exit.
	 */
	private void startTimeout(final int seconds)
	{
		timeoutTimer = new CountDownTimer(seconds * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				Log.d("FastFillActivity", "Timer:: barcode seconds remaining: " + millisUntilFinished / 1000L);
			}

			@Override
			public void onFinish()
			{
				Log.d("FastFillActivity", "Timer:: barcode done!");
				finishWithStatus(ResponseStatusCode.OPERATION_CANCEL);
			}
		}.start();
	}

	/**
	 * Safe to call before any timer exists, since a null timer is skipped.
	 */
	private void cancelTimeout()
	{
		if(timeoutTimer != null)
			timeoutTimer.cancel();
	}

	/**
	 * Runs the upload off the main thread; its result is ignored, and it may still run after the
	 * activity has finished.
	 */
	class UploadTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			uploadFastFillInfo();
			return null;
		}
		@Override
		protected void onPostExecute(String status) {
		}
	}

	/**
	 * Builds and posts the form update, records the call's duration as an event, and parses the
	 * reply into a parameter map. Only a Status_Code of "000" counts as submitted. An exception
	 * leaves the map empty, so it is logged as a failure.
	 */
	public void uploadFastFillInfo()
	{
		Map<String, String> apiResultHashMap = new HashMap<String, String>();
		try
		{
            long startTime = System.currentTimeMillis();
            final String requestXml = buildUploadXml(loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson);
			// the password is masked before the request is logged
			SdkUtils.logBlock("uploadFastFillInfoTask Request XML", requestXml.replaceAll("<Password>[\\s\\S]*?</Password>", "<Password>****</Password>"));
			HttpXmlClient httpXmlClient = new HttpXmlClient(true);
			final String responseXml = httpXmlClient.postXml(requestXml, idServerUrl);
			SdkUtils.logBlock("uploadFastFillInfoTask Response XML", responseXml);

			long elapsedApi = System.currentTimeMillis() - startTime;
			JSONObject slotKinesisData = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(), "",
					"BACKGROUND_CALL", "", "AUTO_FILL", String.valueOf(elapsedApi),
					SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
			KinesisFirehose.getInstance(this).saveKinesisRecords(this, slotKinesisData);

			if (!SdkUtils.isBlank(responseXml)) {
                apiResultHashMap = XmlResponseParser.parseParameterMap(responseXml);
			}
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
			if(apiResultHashMap != null && apiResultHashMap.size() > 0 && apiResultHashMap.containsKey("Status_Code") && apiResultHashMap.get("Status_Code").equals("000"))
				Log.d("FastFillActivity", "Request submitted successfully");
			else
				Log.d("FastFillActivity", "Unable to submit request");
	}

	/**
	 * Document codes come from the extract template when one exists, otherwise from the barcode
	 * format, and stay empty when neither is found. The merged result stored by finishWithStatus
	 * is placed in the form through getExtractedDataXml.
	 */
	protected String buildUploadXml(String loginId, String applicationCode, String password, String merchantId, String productId, String productName, String additionalDataJson)
	{
		String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalDataJson, loginId, merchantId, this);
		String xslIdType = "";
		String countryCode = "";
		String state = "";
		OCRLayoutDefs layoutDefs = GetTemplateInfoTask.isExtractTemplate(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
		XsltFormat barcodeFormat = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
		if(layoutDefs != null)
		{
			xslIdType = layoutDefs.getDocumentTypeCode();
			countryCode = layoutDefs.getCountryCode();
			state = layoutDefs.getState();
		}
		else if(barcodeFormat != null)
		{
			xslIdType = barcodeFormat.getDocumentTypeId();
			countryCode = barcodeFormat.getCountryCode();
			state = barcodeFormat.getState();
		}

		// caller supplied values are escaped so they cannot alter the XML structure
		StringBuilder xml = new StringBuilder();
		xml.append("<ThirdPartyFormUpdateRQ>")
				.append("<Security_Data>")
				.append("<Unique_Data>")
				.append("<Login_Data>")
				.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>")
				.append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>")
				.append("</Login_Data>")
				.append("</Unique_Data>")
				.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>")
				.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>")
				.append(GenerateTokenTask.buildAuthHeader())
				.append("</Security_Data>")
				.append("<FormDetails>")
				.append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
				.append("<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>")
				.append("<" + productName + ">")
				.append("<IDmission_Image_Processing>")
				.append("<Additional_Data>")
				.append(additionalDataXml)
				.append("</Additional_Data>")
				.append("<Offline_OCR_Data>")
				.append("<ID_Type>" + StringEscapeUtils.escapeXml10(idType) + "</ID_Type>")
				.append("<ID_Country>" + StringEscapeUtils.escapeXml10(countryId) + "</ID_Country>")
				.append("<ID_State>" + StringEscapeUtils.escapeXml10(stateId) + "</ID_State>")
				.append("<Extracted_ID_Type>" + xslIdType + "</Extracted_ID_Type>")
				.append("<Extracted_ID_Country>" + countryCode + "</Extracted_ID_Country>")
				.append("<Extracted_State>" + state + "</Extracted_State>")
				.append(FastFillActivity.getExtractedDataXml())
				.append("</Offline_OCR_Data>")
				.append("</IDmission_Image_Processing>")
				.append("</" + productName + ">")
				.append("<Transition>")
				.append("<Name>Draft</Name>")
				.append("</Transition>")
				.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>")
				.append("</FormDetails>")
				.append("</ThirdPartyFormUpdateRQ>");
		return xml.toString();
	}

	/**
	 * Static, so it reads the merged result from FormData rather than from activity
	 * fields. When nothing was stored it returns an empty string, and the request then has no
	 * Data_Parsed or Extracted_Data elements.
	 */
	public static String getExtractedDataXml()
	{
		StringBuilder extractedData = new StringBuilder();
		String barcodeJson = FormData.getRequestId();
		if(!SdkUtils.isBlank(barcodeJson))
		{
			extractedData.append("<Data_Parsed>");
			extractedData.append("Y");
			extractedData.append("</Data_Parsed>");

			extractedData.append("<Extracted_Data>");
			extractedData.append(barcodeJson);
			extractedData.append("</Extracted_Data>");
		}
		return extractedData.toString();
	}
}
