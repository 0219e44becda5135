/*
 * Base activity that opens a camera that is not front-facing, turns preview frames into ARGB
 * pixels and hands them to a subclass. It picks a camera, uses a Camera2-based fragment or a
 * legacy camera fragment, and receives frames through onPreviewFrame or onImageAvailable. Each
 * accepted frame sets processTask and releaseTask and calls scheduleInference; the subclass calls
 * getPixels to convert the frame and releaseFrame to free it, and newer frames are dropped until
 * then. Work posted through postInference runs on a HandlerThread that lives from onResume to
 * onPause.
 */
package com.fenmevia.docdetect;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Trace;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.docdetect.util.ImageBufferSize;
import com.fenmevia.docdetect.util.Logger;
import com.fenmevia.imageprocessing.R;

import java.nio.ByteBuffer;

/**
 * An activity spawned to capture image
 */
public abstract class CameraActivity extends AppCompatActivity
        implements Camera.PreviewCallback, ImageReader.OnImageAvailableListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
  private static final Logger log = new Logger();

  /**
   * Zero until a preview size is known; onImageAvailable ignores frames until both dimensions are
   * set.
   */
  protected int previewWidth = 0;
  protected int previewHeight = 0;
  private boolean inferenceEnabled = false;
  private Handler inferenceHandler;
  private HandlerThread inferenceThread;
  private boolean useCamera2;
  /**
   * True from the moment a frame is accepted until its releaseTask runs; both frame callbacks drop
   * frames while it is set, so at most one frame is held.
   */
  private boolean processing = false;
  /**
   * Plane buffers reused across frames; the legacy path stores its whole preview array in slot 0
   * only.
   */
  private byte[][] yuvPlanes = new byte[3][];
  private int yuvRowStride;
  /**
   * One ARGB int per preview pixel, allocated once; a 640x480 preview gives 307200 entries.
   */
  private int[] rgbPixels = null;
  /**
   * Both tasks are replaced on each accepted frame and capture that frame's buffer or image.
   */
  private Runnable releaseTask;
  private Runnable processTask;
  private Button toggleButton;
  private TextView inferenceText;
  /**
   * The launching intent gives a percentage that is divided by 100, so 150 becomes 1.5; it stays 0
   * if the bundle is absent.
   */
  private float zoomLevel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    log.debug("onCreate " + this);
    // Passing null means no saved view or fragment state is restored, so each start builds a fresh
    // camera fragment.
    super.onCreate(null);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.activity_camera);
    getSupportActionBar().hide();

    try{
      // A missing bundle throws here and the exception is ignored, leaving zoomLevel at 0.
      Bundle bundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
      int zoomError = bundle.getInt("idZoomScore", 0) ;
      zoomLevel= zoomError/100f;
      log.debug("zoomlevel: "+ zoomLevel);
    }catch(Exception ex){

    }

    toggleButton = (Button) findViewById(R.id.button);
    toggleButton.setOnClickListener(
        view -> {
          if (toggleButton.getText().equals("Start")) {
            toggleButton.setText("Stop");
            startInference();
          } else {
            toggleButton.setText("Start");
            stopInference();
          }
        });
    // The toggle is hidden, so the Start/Stop handler above runs only if a subclass shows it
    // again.
    toggleButton.setVisibility(View.GONE);

    inferenceText = (TextView) findViewById(R.id.inferenceTextView);
    inferenceText.setText("");

    if(!ImageProcessingSDK.isEnableDebug()) {
      inferenceText.setVisibility(View.GONE);
    }

    if (hasCameraPermission()) {
      openCameraFragment();
    } else {
      requestCameraPermission();
    }
  }

  /**
   * Converts the held frame into rgbPixels on the calling thread and returns that same array,
   * which the next frame overwrites; call it only after a frame callback has set processTask.
   */
  protected int[] getPixels() {
    processTask.run();
    return rgbPixels;
  }

  @Override
  public void onPreviewFrame(final byte[] bytes, final Camera camera) {
    if (processing) {
      log.warn("Dropping frame!");
      return;
    }
    try {
      // Initialize the storage bitmaps once when the resolution is known.
      if (rgbPixels == null) {
        // The first frame fixes the size; later frames are assumed to keep it because rgbPixels is
        // not resized.
        final Camera.Size previewSize = camera.getParameters().getPreviewSize();
        previewHeight = previewSize.height;
        previewWidth = previewSize.width;
        rgbPixels = new int[previewWidth * previewHeight];
        onPreviewSizeChosen(new Size(previewSize.width, previewSize.height), 90);
      }
    } catch (final Exception e) {
      log.error(e, "Exception!");
      return;
    }

    processing = true;
    yuvPlanes[0] = bytes;
    // Legacy frames are treated as having rows exactly previewWidth bytes long.
    yuvRowStride = previewWidth;

    processTask =
        new Runnable() {
          @Override
          public void run() {

            ImageBufferSize.convertYuv420SpToArgb(bytes,previewWidth, previewHeight,rgbPixels);
          }
        };
    releaseTask =
        new Runnable() {
          @Override
          public void run() {
            // Returns the array to the camera's callback buffer queue so it can be filled again.
            camera.addCallbackBuffer(bytes);
            processing = false;
          }
        };
    scheduleInference();
  }

  @Override
  public void onImageAvailable(final ImageReader reader) {
    // We need wait until we have some size from onPreviewSizeChosen
    if (previewWidth == 0 || previewHeight == 0) {
      return;
    }
    if (rgbPixels == null) {
      rgbPixels = new int[previewWidth * previewHeight];
    }
    try {
      // acquireLatestImage skips older queued images and returns null when none is ready.
      final Image image = reader.acquireLatestImage();

      if (image == null) {
        return;
      }

      if (processing) {
        // Dropped images must still be closed, because an ImageReader only holds a fixed number of
        // open images.
        image.close();
        return;
      }
      processing = true;
      Trace.beginSection("imageAvailable");
      final Image.Plane[] planes = image.getPlanes();
      copyPlanes(planes, yuvPlanes);
      yuvRowStride = planes[0].getRowStride();
      // The strides of plane 1 are used for both chroma planes.
      final int uvRowStride = planes[1].getRowStride();
      final int uvPixelStride = planes[1].getPixelStride();

      processTask =
          new Runnable() {
            @Override
            public void run() {
              ImageBufferSize.convertYuv420ToArgb(
                  yuvPlanes[0],
                  yuvPlanes[1],
                  yuvPlanes[2],
                  previewWidth,
                  previewHeight,
                  yuvRowStride,
                  uvRowStride,
                  uvPixelStride,
                  rgbPixels);
            }
          };
      releaseTask =
          new Runnable() {
            @Override
            public void run() {
              // The image stays open until release even though its planes were already copied.
              image.close();
              processing = false;
            }
          };
      scheduleInference();
    } catch (final Exception e) {
      log.error(e, "Exception!");
      // The trace section is ended here too, because the early return skips the call at the end.
      Trace.endSection();
      return;
    }
    Trace.endSection();
  }

  @Override
  public synchronized void onStart() {
    log.debug("onStart " + this);
    super.onStart();
  }

  @Override
  public synchronized void onResume() {
    log.debug("onResume " + this);
    super.onResume();

    // A new HandlerThread is started on every resume, matching the one shut down in onPause.
    inferenceThread = new HandlerThread("inference");
    inferenceThread.start();
    inferenceHandler = new Handler(inferenceThread.getLooper());
  }

  @Override
  public synchronized void onPause() {
    log.debug("onPause " + this);

    // quitSafely lets already queued tasks finish, and join waits for them, so no inference runs
    // after onPause returns.
    inferenceThread.quitSafely();
    try {
      inferenceThread.join();
      inferenceThread = null;
      inferenceHandler = null;
    } catch (final InterruptedException e) {
      log.error(e, "Exception!");
    }

    super.onPause();
  }

  @Override
  public synchronized void onStop() {
    log.debug("onStop " + this);
    super.onStop();
  }

  @Override
  public synchronized void onDestroy() {
    log.debug("onDestroy " + this);
    super.onDestroy();
  }

  /**
   * When paused the handler is null and r is silently dropped; synchronization with onResume and
   * onPause keeps this from seeing a half-set handler.
   */
  protected synchronized void postInference(final Runnable r) {
    if (inferenceHandler != null) {
      inferenceHandler.post(r);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, final String[] permissions, final int[] grantResults) {
    // Request code 1 is the one requestCameraPermission uses; a denial simply asks again.
    if (requestCode == 1) {
      // Only the camera is needed; storage permissions are never granted on API 33+.
      if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        openCameraFragment();
      } else {
        requestCameraPermission();
      }
    }
  }

  private boolean hasCameraPermission() {
    // Before Android M permissions are granted at install time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    } else {
      return true;
    }
  }

  private void requestCameraPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
        Toast.makeText(this, "Camera permission is required for this demo", Toast.LENGTH_LONG)
            .show();
      }
      requestPermissions(new String[] {Manifest.permission.CAMERA,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }
  }

  // Returns true if the device supports the required hardware level, or better.
  // A LEGACY device only matches a LEGACY requirement.
  private boolean isLevelSupported(
      final CameraCharacteristics characteristics, final int requiredLevel) {
    final int deviceLevel =
        characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
      // For example, a LEGACY device asked for FULL returns false, though LEGACY sorts numerically
      // above FULL.
      return requiredLevel == deviceLevel;
    }
    // deviceLevel is not LEGACY, can use numerical sort
    return requiredLevel <= deviceLevel;
  }

  private String findCameraId() {
    final CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
    try {
      // The first camera that is not front-facing and has a stream configuration map wins.
      for (final String cameraId : manager.getCameraIdList()) {
        final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

        // Front facing cameras are skipped.
        final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
          continue;
        }

        final StreamConfigurationMap map =
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
          continue;
        }

        // Fallback to camera1 API for internal cameras that don't have full support.
        useCamera2 =
            facing == CameraCharacteristics.LENS_FACING_EXTERNAL
                || isLevelSupported(
                    characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        log.info("Camera API lv2?: %s", useCamera2);
        return cameraId;
      }
    } catch (CameraAccessException e) {
      log.error(e, "Not allowed to access camera");
    }

    // On null, useCamera2 keeps its default false, so openCameraFragment builds the legacy
    // fragment.
    return null;
  }

  protected void openCameraFragment() {
    // This must run before useCamera2 is read, since findCameraId sets it.
    String cameraId = findCameraId() ;
    Fragment fragment ;
    if (useCamera2) {
      Camera2Fragment camera2Fragment =
          Camera2Fragment.newInstance(
              new Camera2Fragment.PreviewSizeListener() {
                @Override
                public void onPreviewSizeChosen(final Size s, final int r) {
                  // The size is stored before forwarding so onImageAvailable can start accepting
                  // frames.
                  previewHeight = s.getHeight();
                  previewWidth = s.getWidth();
                  CameraActivity.this.onPreviewSizeChosen(s, r);
                }
              },
              this ,
              getLayoutId(),
              getDesiredPreviewFrameSize());

    camera2Fragment.setZoomLevel(zoomLevel);
    camera2Fragment.setCameraId(cameraId);
      fragment = camera2Fragment ;
    } else {
      fragment = new CameraFragment(this, getLayoutId(), getDesiredPreviewFrameSize());
    }
    getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
  }

  /**
   * Each destination is allocated at the first frame's buffer capacity; bulk get then needs every
   * later plane to hold at least that many bytes.
   */
  protected void copyPlanes(final Image.Plane[] planes, byte[][] yuvPlanes) {
    for (int i = 0; i < planes.length; ++i) {
      final ByteBuffer buffer = planes[i].getBuffer();
      if (yuvPlanes[i] == null) {
        log.debug("Initializing buffer %d at size %d", i, buffer.capacity());
        yuvPlanes[i] = new byte[buffer.capacity()];
      }
      buffer.get(yuvPlanes[i]);
    }
  }

  public boolean isInferenceEnabled() {
    return inferenceEnabled;
  }

  protected abstract void scheduleInference();

  protected abstract void onPreviewSizeChosen(Size size, int rotation);

  protected abstract int getLayoutId();

  protected abstract Size getDesiredPreviewFrameSize();

  protected abstract void onInferenceToggled(boolean isInferenceEnabled);

  protected abstract void startInference();

  protected abstract void stopInference();

  /**
   * Running releaseTask clears processing; until a subclass calls this, every new frame is
   * dropped.
   */
  protected void releaseFrame() {
    if (releaseTask != null) {
      releaseTask.run();
    }
  }

  protected void setButtonEnabled(boolean isEnabled) {
    toggleButton.setEnabled(isEnabled);
  }

  protected void onCameraStateChanged(boolean cameraOpen) {
    // do nothing
  }

  /**
   * Maps the display's rotation constant to degrees, so ROTATION_270 gives 270 and anything
   * unknown gives 0.
   */
  protected int getDisplayRotation() {
    switch (getWindowManager().getDefaultDisplay().getRotation()) {
      case Surface.ROTATION_90:
        return 90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return 270;
      case Surface.ROTATION_0:
      default:
        return 0;
    }
  }

  protected void setInferenceText(String text) {
    inferenceText.setText(text);
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    // The switch state is forwarded as is; inferenceEnabled is not updated here.
    onInferenceToggled(isChecked);
  }
}
