/*
 * Runs the barcode camera screen: it checks the camera permission, builds an ML Kit barcode
 * scanner and a CameraSource from stored preferences, and shows the preview under a viewfinder.
 * Each detection sends the first barcode to scanListener, along with a grey square crop of the
 * current frame around it when one can be made. Zoom is driven both by a seek bar and by pinch
 * gestures. The bar's listener is detached during a pinch so that the two stay in step.
 * onCreateView must run first, because it sets prefs, preview and the zoom views that startCamera,
 * onResume and onPause read. onResume starts the source and installs touch handling, and onPause
 * stops it and detaches the surface.
 */
package com.prilano.barcodeapp.ui.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.libraries.barhopper.BarhopperV3;
import com.scanteam.qrcodereader.R;

import common.HostActivity;
import common.ItemSpacing;
import common.PrefsUtil;
import common.Analytics;
import common.BarcodeResultListener;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;


/**
 * scanListener and readyCallback, used below but not declared here, come from
 * scanner.CameraFragment.
 */
public class CameraFragmentTags extends scanner.CameraFragment {

    public static final String TAG = CameraFragmentTags.class.getName();

    ViewfinderView viewfinder;
    View rootView;

    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private HostActivity listener;
    public ScaleGestureDetector scaleDetector;
    /**
     * Re-read from prefs on each configureTouchListener call, so a changed setting applies on the
     * next resume.
     */
    boolean touchToFocus = true;
    /**
     * Set by startCamera. While true, configureTouchListener installs nothing, and onDestroy and
     * onDestroyView leave the preview unreleased.
     */
    boolean dependenciesMissing = false;
    boolean torchRequested = false;
    /**
     * Tracked here rather than read from the camera, and flipped by toggleTorch even when no
     * source exists yet.
     */
    boolean torchOn = false;
    SharedPreferences prefs;

    SeekBar zoomSeekBar;
    /**
     * Index 0 is the zoom-out icon and index 1 is the zoom-in icon; both are filled in
     * onCreateView.
     */
    ImageView[] zoomIcons = new ImageView[2];
    /**
     * Progress is passed to setZoom as a value out of 100. Anything the camera throws is
     * swallowed, so dragging the bar cannot crash the screen.
     */
    SeekBar.OnSeekBarChangeListener zoomBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
            try {
                if (isCameraRunning()) {
                    setZoom(progress, 100f);
                }
            } catch (Throwable ignored) {
            }
        }

        @Override public void onStartTrackingTouch (SeekBar seekBar) {
        }

        @Override public void onStopTrackingTouch (SeekBar seekBar) {
            Analytics.getInstance().logEvent("zoom", "type", "drag_bar");
        }
    };

    /**
     * Creates the barcode detector and the camera source. If the detector dependencies are not
     * available, sets a flag and reports the failure.
     */
    @SuppressLint ("InlinedApi") private void startCamera (boolean torchState) {
        // Stays null if the try fails before getClient, which is why the catch closes it only when
        // it is set.
        BarcodeScanner barcodeDetector = null;
        BarcodeResultListener barcodeResultListener;
        try {
            // Fetch dependencies
            BarhopperV3 barhopper = new BarhopperV3();
            // Creating and closing a BarhopperV3 throws when that library can't be set up, which
            // sends control to the catch before any source is built.
            barhopper.close();
            barcodeDetector = BarcodeScanning.getClient();
            barcodeResultListener = new BarcodeResultListener() {
                @Override public void onBarcodesDetected (List<Barcode> barcodes) {
                    // Null or empty lists are ignored, and only the first barcode of a frame is
                    // reported.
                    if (barcodes != null && barcodes.size() > 0) {
                        Barcode firstBarcode = barcodes.get(0);
                        if (scanListener != null) {
                            Bitmap img = null;
                            // The crop is best effort: with no frame buffer, or on any error
                            // below, img stays null and the scan is still reported.
                            if (cameraSource.frameBuffer != null) {
                                try {
                                    byte[] raw = cameraSource.frameBuffer.array();
                                    cameraSource.frameBuffer.clear();
                                    int screenRotation = cameraSource.getSensorOrientation();
                                    // Each rotateImage call turns the NV21 frame a quarter turn
                                    // and swaps its sides, so 90 needs one call, 180 two and 270
                                    // three. Width and height alternate between calls because each
                                    // output has the opposite shape. Other values, such as 0,
                                    // leave raw as captured.
                                    switch (screenRotation) {
                                        case 90:
                                            raw = rotateImage(raw,
                                                cameraSource.getPreviewBufferSize().getWidth(),
                                                cameraSource.getPreviewBufferSize().getHeight());
                                            break;
                                        case 180:
                                            raw = rotateImage(raw,
                                                cameraSource.getPreviewBufferSize().getWidth(),
                                                cameraSource.getPreviewBufferSize().getHeight());
                                            raw = rotateImage(raw,
                                                cameraSource.getPreviewBufferSize().getHeight(),
                                                cameraSource.getPreviewBufferSize().getWidth());
                                            break;
                                        case 270:
                                            raw = rotateImage(raw,
                                                cameraSource.getPreviewBufferSize().getWidth(),
                                                cameraSource.getPreviewBufferSize().getHeight());
                                            raw = rotateImage(raw,
                                                cameraSource.getPreviewBufferSize().getHeight(),
                                                cameraSource.getPreviewBufferSize().getWidth());
                                            raw = rotateImage(raw,
                                                cameraSource.getPreviewBufferSize().getWidth(),
                                                cameraSource.getPreviewBufferSize().getHeight());
                                            break;
                                    }

                                    // After this, rawHeight holds the row length of raw and
                                    // rawWidth its row count. With an odd number of turns the rows
                                    // are preview-height long, which the defaults already give; 0
                                    // and 180 keep the frame's shape, so they swap. For example, a
                                    // 1280x720 preview at 90 gives rawHeight 720 and rawWidth
                                    // 1280.
                                    int rawWidth = cameraSource.getPreviewBufferSize().getWidth();
                                    int rawHeight = cameraSource.getPreviewBufferSize().getHeight();
                                    if (screenRotation == 0 || screenRotation == 180) {
                                        rawWidth = cameraSource.getPreviewBufferSize().getHeight();
                                        rawHeight = cameraSource.getPreviewBufferSize().getWidth();
                                    }

                                    RectF barCodeBox = new RectF(firstBarcode.getBoundingBox());

                                    // Make the box square around its center
                                    if (barCodeBox.width() > barCodeBox.height()) {
                                        // For example, a 100x60 box gives diff 40, so top and
                                        // bottom each move out by 20 and the box becomes 100x100.
                                        float diff = barCodeBox.width() - barCodeBox.height();
                                        barCodeBox.top -= (diff / 2f);
                                        barCodeBox.bottom += (diff / 2f);
                                    } else if (barCodeBox.width() < barCodeBox.height()) {
                                        float diff = barCodeBox.height() - barCodeBox.width();
                                        barCodeBox.left -= (diff / 2f);
                                        barCodeBox.right += (diff / 2f);
                                    }

                                    // Both sizes are taken before any edge moves, because width()
                                    // is computed from left and right. Read after left moves, a
                                    // 100 box would report 128, and right would grow by 35.84
                                    // instead of 28.
                                    float barCodeBoxWidth = barCodeBox.width(); // Do NOT combine calls.
                                    float barCodeBoxHeight = barCodeBox.height();
                                    // Pads every side by 28% of the squared size, so a 100x100 box
                                    // becomes 156x156 around the same center.
                                    barCodeBox.left -= barCodeBoxWidth * 0.28f;
                                    barCodeBox.right += barCodeBoxWidth * 0.28f;
                                    barCodeBox.top -= barCodeBoxHeight * 0.28f;
                                    barCodeBox.bottom += barCodeBoxHeight * 0.28f;

                                    // Clamps the box to the frame. The right and bottom limits are
                                    // the row length and the row count, as set above.
                                    if (barCodeBox.left < 0) {
                                        barCodeBox.left = 0;
                                    }
                                    if (barCodeBox.right > rawHeight) {
                                        barCodeBox.right = rawHeight;
                                    }
                                    if (barCodeBox.top < 0) {
                                        barCodeBox.top = 0;
                                    }
                                    if (barCodeBox.bottom > rawWidth) {
                                        barCodeBox.bottom = rawWidth;
                                    }

                                    // The data width is rawHeight and the data height is rawWidth,
                                    // matching the row length and row count of raw. The crop
                                    // values are truncated to int.
                                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(raw, rawHeight, rawWidth,
                                        (int)barCodeBox.left, (int)barCodeBox.top, (int)barCodeBox.width(),
                                        (int)barCodeBox.height(), false);
                                    // The thumbnail is returned as packed ARGB grey pixels at the
                                    // reduced size reported by the two getters.
                                    int[] pixels = source.renderThumbnail();
                                    int pixelWidth = source.getThumbnailWidth();
                                    int pixelHeight = source.getThumbnailHeight();
                                    // A bitmap is made only when both thumbnail sides are under
                                    // 768; a larger crop leaves img null.
                                    if (pixelHeight < 768 && pixelWidth < 768) {
                                        img = Bitmap.createBitmap(pixels, 0, pixelWidth, pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
                                    }
                                } catch (Throwable t) {
                                }
                            }
                            // The timestamp is wall-clock milliseconds at the moment of reporting.
                            scanListener.onScanned(firstBarcode, img, System.currentTimeMillis());
                        }
                    }
                }
            };
            dependenciesMissing = false;
        } catch (Throwable t) {
            // Any failure while setting up the detector ends here, and no camera source is built.
            dependenciesMissing = true;
            Log.w(TAG, "Detector dependencies are not yet available.");
            // Check for low storage.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky low-storage broadcast, if
            // there is one, so a non-null result means storage is low right now.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;
            if (hasLowStorage) {
                Analytics.getInstance().logEvent("error_loading_mobile_vision", "cause", "not_enough_space");
            } else {
                Analytics.getInstance().logEvent("error_loading_mobile_vision_1", "cause", "unknown!");
            }
            if (barcodeDetector != null) {
                try {
                    barcodeDetector.close();
                } catch (Throwable ignored) {
                }
            }
            // Tells the host that scanning will not start. The early return leaves cameraSource
            // unchanged, which is null on a first run.
            if (readyCallback != null) {
                readyCallback.onReady(false);
            }
            return;
        }

        // Build the camera source
        cameraSource = new CameraSource.Builder(getActivity().getApplicationContext(), barcodeDetector)
            .setPreferences(prefs)
            .setResultListener(barcodeResultListener)
            .setRequestedFps(15.0f)
            .setFlashMode(torchState ? Camera.Parameters.FLASH_MODE_TORCH : null)
            .build();
        // A stored 0 maps to camera id -1, and any other stored value is used as the id directly.
        int prefCam = prefs.getInt("g_preferences_preferred_camera", 0);
        cameraSource.cameraId = (prefCam == 0) ? -1 : prefCam;
        // The source gets the activity itself, while the builder above was given only the
        // application context.
        cameraSource.activity = getActivity();
        // Reached only after the source is built, so a true result means cameraSource is set.
        if (readyCallback != null) {
            readyCallback.onReady(true);
        }
    }

    /**
     * Creates a new instance of this fragment with empty arguments.
     *
     * @return A new instance of this fragment.
     */
    public static CameraFragmentTags newInstance() {
        CameraFragmentTags fragment = new CameraFragmentTags();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requests the camera permission.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is due, the permission is requested at once. The platform reports that
        // case on a first request and after "don't ask again".
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
            Manifest.permission.CAMERA)) {
            // Request code 2 is the only code onRequestPermissionsResult acts on.
            requestPermissions(permissions, 2);
            return;
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(permissions, 2);
            }
        };
        // The rationale shows over the scanner; its OK button asks again.
        Snackbar.make(rootView, R.string.no_camera_permission, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.ok, listener)
            .show();
    }

    //Rotating Preview Image
    private byte[] rotateImage(byte[] data, int width, int height) {
        // An NV21 buffer holds width*height luma bytes followed by width*height/2 interleaved
        // chroma bytes, so a 4x2 frame takes 12 bytes. data must be at least that long.
        byte rotatedImage[] = new byte[width * height * 3 / 2]; // for NV21

        //Y
        int counter = 0;
        // Each output row is an input column read from bottom to top. The result is height bytes
        // wide and width rows tall, which turns the image a quarter turn clockwise.
        for (int xPixel = 0; xPixel < width; xPixel++) {
            for (int yPixel = height - 1; yPixel >= 0; yPixel--) {
                rotatedImage[counter] = data[yPixel * width + xPixel];
                counter++;
            }
        }

        //CrCb, written from the end of the buffer backwards
        int index = width * height * 3 / 2 - 1;
        // Walks the chroma column pairs from the rightmost leftward, each over the height/2 chroma
        // rows, and fills the output from its end backwards. Byte x is written just above byte
        // x-1, so the order within each pair is kept.
        for (int x = width - 1; x > 0; x = x - 2) {
            for (int y = 0; y < height / 2; y++) {
                int offset = (y * width) + width * height;
                rotatedImage[index] = data[offset + x];
                index--;
                rotatedImage[index] = data[offset + (x - 1)];
                index--;
            }
        }
        return rotatedImage;
    }

    /**
     * Does nothing when no source exists. On an IOException the source is stopped and dropped, so
     * later calls do nothing until startCamera builds a new one.
     */
    private void startCameraSource () {
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, viewfinder);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.stop();
                cameraSource = null;
            }
        }
    }

    @Override public String getLogTag () {
        return TAG;
    }

    @Override public void switchCamera () {
        try {
            preview.stop();
            // The id toggles so that 1 becomes -1 and any other id becomes 1. The new id takes
            // effect when configureTouchListener restarts the source below. Any failure here,
            // including a null source, is swallowed.
            cameraSource.cameraId = cameraSource.cameraId == 1 ? -1 : 1;
            if (preview != null) {
                preview.stop();

                if (preview.getSurfaceView() != null) {
                    preview.getSurfaceView().setOnTouchListener(null);
                    preview.detachSurface();
                }
            }
            // Restarts the source on the same preview and reinstalls the touch handler that was
            // just removed.
            configureTouchListener ();
        } catch (Throwable ignored) {
        }
    }

    @Override public void onTorchStateChanged (boolean enabled) {
    }
    @Override public boolean toggleTorch () {
        try {
            // Returns the new state even when no source exists or setTorch throws, so the result
            // may not match the lamp.
            torchOn = !torchOn;
            if (cameraSource != null) {
                cameraSource.setTorch(torchOn);
            }
        } catch (Throwable ignored) {
        }
        return torchOn;
    }


    /**
     * Called from onResume and switchCamera. It casts the host to BarcodeCaptureActivity and
     * clears its resultShown flag before touch setup.
     */
    void configureTouchListener () {
        ((BarcodeCaptureActivity) getActivity()).resultShown = false;
        touchToFocus = prefs.getBoolean("g_preferences_touch_to_focus", true);
        // Without a preview, or while dependencies are missing, the source is not started and no
        // touch handler is installed.
        if (preview != null && !dependenciesMissing) {
            startCameraSource(); // maybe it's not running yet
            // Both handlers get every event: the scale detector always, and tap-to-focus only when
            // enabled and the surface helper exists. Each call runs separately, so neither blocks
            // the other.
            preview.getSurfaceView().setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch (View view, MotionEvent motionEvent) {
                    boolean r1 = false, r2 = false;
                    try {
                        if (scaleDetector != null) {
                            r1 = scaleDetector.onTouchEvent(motionEvent);
                        }
                        if (cameraSource != null && cameraSource.surfaceHelper != null) {
                            if (touchToFocus) {
                                r2 = cameraSource.surfaceHelper.handleTouch(motionEvent);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // The event counts as consumed if either handler took it.
                    return r1 || r2;
                }
            });
        }
    }
    @Override public void onAttach (Context context) {
        super.onAttach(context);
        // Without a HostActivity, listener stays null. Spacing then falls back to 0 and host
        // callbacks are skipped.
        if (context instanceof HostActivity) {
            listener = (HostActivity) context;
        }
    }

    @Override public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order matters: prefs, preview and the zoom views must be set before startCamera runs and
     * before onResume uses them.
     */
    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        // Must come before startCamera, which reads the preferred-camera setting from prefs.
        prefs = PrefsUtil.getPreferences(getActivity());


        View zoomContainer = view.findViewById(R.id.zoom_container);
        // With no host listener, the zoom container gets a spacing of 0.
        ItemSpacing.applySpacing(zoomContainer, listener != null ? listener.getNavigationBarHeight() : 0);

        zoomSeekBar = view.findViewById(R.id.zoom_seekbar);
        zoomIcons[0] = view.findViewById(R.id.zoomout_icon);
        zoomIcons[1] = view.findViewById(R.id.zoomin_icon);

        rootView = view;
        preview = view.findViewById(R.id.preview);
        // Once the preview starts, this hides all three zoom controls when a camera is open but
        // isCameraRunning is false, that is, when zoom is unsupported.
        preview.startCallback = new callback.ResultCallback<Boolean>() {
            @Override public void onResult (Boolean arg) {
                if (cameraSource != null && cameraSource.getCamera() != null && !isCameraRunning()) {
                    zoomSeekBar.setVisibility(View.GONE);
                    zoomIcons[0].setVisibility(View.GONE);
                    zoomIcons[1].setVisibility(View.GONE);
                }
            }
        };
        // Prepares the surface now; the source itself is started later by configureTouchListener.
        preview.initSurface();
        viewfinder = view.findViewById(R.id.viewfinder);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        // Without the permission, the camera is built only later, from onRequestPermissionsResult.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCamera(torchRequested);
        } else {
            requestCameraPermission();
        }

        // Created after startCamera, so the touch handler skips scaling until this is set.
        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());

        if (listener != null) {
            listener.onFragmentViewCreated(view, null, TAG);
        }
        return view;
    }

    /**
     * Both this and onDestroyView release the preview. Whichever runs first sets preview to null,
     * which makes the other a no-op.
     */
    @Override public void onDestroy () {
        super.onDestroy();
        if (preview != null && !dependenciesMissing) {
            preview.release();
            preview = null;
        }
    }

    @Override public void onDestroyView () {
        super.onDestroyView();
        if (preview != null && !dependenciesMissing) {
            preview.release();
            preview = null;
        }
    }

    @Override public void onDetach () {
        super.onDetach();
        listener = null;
    }
    /**
     * Detaches the bar first so that no zoom calls reach a stopped camera. This undoes what
     * onResume and configureTouchListener attach. It assumes onCreateView has already set
     * zoomSeekBar.
     */
    @Override public void onPause () {
        zoomSeekBar.setOnSeekBarChangeListener(null);
        if (preview != null) {
            preview.stop();
            if (preview.getSurfaceView() != null) {
                preview.getSurfaceView().setOnTouchListener(null);
                preview.detachSurface();
            }
        }
        super.onPause();
    }

    @Override public void onRequestPermissionsResult (int requestCode,
                                                      @NonNull String[] permissions,
                                                      @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 2, sent by requestCameraPermission, is handled; other results are just logged.
        if (requestCode != 2) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            return;
        }

        // Received permission result for camera permission.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");

            startCamera(torchRequested);
            return;
        } else {
            // An empty grantResults, for example from a cancelled request, is treated as a denial.
            Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " MyResult code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));
        }

        // The dialog's only button finishes the host activity, if one is still attached.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle("Camera")
            .setMessage(R.string.no_camera_permission)
            .setPositiveButton(R.string.ok, listener)
            .show();
    }

    @Override public void onResume () {
        super.onResume();

        // zoom seek bar
        zoomIcons[0].setOnTouchListener(new View.OnTouchListener() {
            // This handler runs on every touch event, not only on taps, so one tap (down and up)
            // moves the bar by two steps. SeekBar clamps the progress to its range.
            @Override public boolean onTouch (View view, MotionEvent motionEvent) {
                zoomSeekBar.setProgress(zoomSeekBar.getProgress() - 1);
                return true;
            }
        });
        zoomIcons[1].setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch (View view, MotionEvent motionEvent) {
                zoomSeekBar.setProgress(zoomSeekBar.getProgress() + 1);
                return true;
            }
        });
        // The bar is reset before its listener is attached, so the reset does not call setZoom and
        // leaves the camera's zoom unchanged.
        zoomSeekBar.setProgress(0);
        zoomSeekBar.setOnSeekBarChangeListener(zoomBarListener);

        if (listener != null) {
            listener.onFragmentChanged(this, true, TAG);
        }

        // Restarts the source and reinstalls touch handling that onPause removed.
        configureTouchListener ();
    }

    /**
     * Applies zoom once, when the gesture ends. Because onScale returns false, the detector keeps
     * accumulating, so getScaleFactor in onScaleEnd spans the whole pinch.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override public boolean onScale (ScaleGestureDetector detector) {
            return false;
        }

        /**
         * Detaches the bar's listener so that the sync in onScaleEnd does not feed back into
         * setZoom.
         */
        @Override public boolean onScaleBegin (ScaleGestureDetector detector) {
            if (zoomSeekBar != null) {
                zoomSeekBar.setOnSeekBarChangeListener(null);
            }
            return true;
        }

        @Override public void onScaleEnd (ScaleGestureDetector detector) {
            // When zoom is unsupported, the bar's listener stays detached until onResume attaches
            // it again.
            if (isCameraRunning()) {

                cameraSource.setZoomScale(detector.getScaleFactor());
                Analytics.getInstance().logEvent("zoom", "type", "pinch_gesture");

                // sync seek bar: the inverse of setZoom, on the 0-based index (getZoom is 1-based)
                if (zoomSeekBar != null) {
                    // For example, a zoom of 31 with a bar max of 100 and a max zoom of 60 gives a
                    // progress of 30*100/60 = 50.
                    zoomSeekBar.setProgress((int) ((cameraSource.getZoom() - 1) * (float) zoomSeekBar.getMax() / (float) cameraSource.getMaxZoom()));
                    zoomSeekBar.setOnSeekBarChangeListener(zoomBarListener);
                }
            }
        }
    }

    /**
     * Scales progress/max onto the camera's zoom range and truncates the result. For example,
     * progress 50 out of 100 with a max zoom of 60 gives zoom 30. It assumes cameraSource is set.
     */
    public void setZoom (float progress, float max) {
        int maxZoom = cameraSource.getMaxZoom();
        // A zero max is replaced so that the division cannot yield infinity or NaN.
        if (max == 0) {
            max = .01f;
        }
        cameraSource.setZoom((int) (maxZoom * (progress / max)));
    }

    /**
     * True only when a source exists and supports zoom. The zoom callers use it as a guard before
     * touching cameraSource.
     */
    public boolean isCameraRunning () {
        return cameraSource != null && cameraSource.isZoomSupported();
    }
}
