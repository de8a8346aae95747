/*
 * Opens and configures a legacy Camera for barcode scanning and feeds its preview frames to an ML
 * Kit barcode scanner on a worker thread. The Builder fills in context, scanner, listener, flash
 * mode and preferences and creates the FrameProcessor. start then opens the camera, which measures
 * screen and preview resolutions, picks a preview size, applies preferences and rotation, and
 * queues four NV21 callback buffers. Each frame comes in through PreviewFrameCallback to
 * FrameProcessor, which keeps only the newest one, wraps it as an InputImage, hands it to the
 * scanner and gives the array back to the camera. lock guards start, shutdown and zoom changes,
 * while frameLock guards the hand-off between the camera callback and the worker.
 */
package com.prilano.barcodeapp.ui.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.scanteam.qrcodereader.R;

import common.Analytics;
import common.BarcodeResultListener;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.client.android.camera.CameraConfigurationUtils;
import config.TorchMode;
import dialog.ErrorDialogListener;
import focus.AutoFocusManager;
import focus.FocusController;
import opencamera.CameraOpener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CameraSource {
    /**
     * Held by start, stop, stopProcessing, setZoom and setZoomScale; setTorch synchronizes on the
     * instance instead, and the getters take no lock.
     */
    private final Object lock;
    private Context context;
    private Thread processingThread;
    private CameraSource.FrameProcessor frameProcessor;
    private float frameRate;
    private int defaultWidth;
    private int defaultHeight;
    /**
     * The mode requested through the Builder; after setCameraParameters it holds the mode the
     * parameters report.
     */
    private String flashMode;
    private Camera camera;
    /**
     * Defaults to -1; openCamera passes it on to CameraOpener only when it is positive.
     */
    int cameraId;
    /**
     * Written by configureRotation and handed to FocusController in start.
     */
    public int displayOrientation;
    /**
     * Size of every callback buffer and of every InputImage, taken from the chosen preview size
     * and replaced by the size the camera confirms.
     */
    private Size previewBufferSize;
    /**
     * The rotation in degrees given to ML Kit with each frame.
     */
    private int sensorOrientation;
    private Point cameraResolution;
    private Point screenResolution;
    private PreviewSize previewSize;
    /**
     * Keys are the callback arrays themselves; arrays use identity equals and hashCode, so
     * queueFrame finds only the exact arrays created by createPreviewBuffer.
     */
    private Map<byte[], ByteBuffer> frameBuffers;
    /**
     * Written by the worker thread with the last buffer wrapped for scanning; that array also goes
     * back to the camera for reuse.
     */
    public ByteBuffer frameBuffer;
    /**
     * Created in start, stopped and restarted around torch changes, and released in
     * stopProcessing.
     */
    AutoFocusManager previewHelper;
    public FocusController surfaceHelper;
    SharedPreferences preferences;
    public Activity activity;

    /**
     * Instances come only from Builder, which also installs frameProcessor, so stop,
     * stopProcessing and start assume build() has run.
     */
    private CameraSource() {
        this.lock = new Object();
        this.frameRate = 30.0F;
        this.defaultWidth = 1024;
        this.defaultHeight = 768;
        this.flashMode = null;
        this.cameraId = -1;
        this.displayOrientation = 0;
        this.frameBuffers = new HashMap<>();
    }

    /**
     * The scan preferences: torch at start, exposure, focus, invert, scene mode and metering.
     * topOnly keeps only torch and focus. The fallback scanner sets its camera up with it too.
     */
    public static void applyPreferences(Camera.Parameters parameters, SharedPreferences shared, boolean topOnly) {
        applyParameters(parameters, shared, TorchMode.fromPreferences(shared) == TorchMode.ON, topOnly);
        CameraConfigurationUtils.setFocus(parameters, shared.getBoolean("g_preferences_auto_focus", true), shared.getBoolean("g_preferences_disable_continuous_focus", true), topOnly);
        if (!topOnly) {
            if (shared.getBoolean("g_preferences_invert_scan", false)) {
                CameraConfigurationUtils.setInvertColor(parameters);
            }

            // These disable keys default to true, so scene mode and metering stay off unless a
            // preference turns them on.
            if (!shared.getBoolean("g_preferences_disable_barcode_scene_mode", true)) {
                CameraConfigurationUtils.setBarcodeSceneMode(parameters);
            }

            if (!shared.getBoolean("g_preferences_disable_metering", true)) {
                CameraConfigurationUtils.setVideoStabilization(parameters);
                CameraConfigurationUtils.setFocusArea(parameters);
                CameraConfigurationUtils.setMetering(parameters);
            }
        }
    }

    /**
     * Turns the display rotation into degrees and combines it with the sensor mount angle from
     * CameraInfo. It then sets the preview display orientation and the picture rotation parameter,
     * and stores both values for the focus controller and for ML Kit frames.
     */
    private void configureRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                // An unknown value leaves degrees at 0.
                Log.e("OpenCameraSource", "Bad rotation value: " + rotation);
        }

        int result;
        int displayResult;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // A front sensor at 270 with the display at 0 gives result 270 and displayResult 90. A back
        // sensor at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // the front camera preview is mirrored
            displayResult = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
            displayResult = result;
        }

        this.displayOrientation = displayResult;
        this.sensorOrientation = result;
        camera.setDisplayOrientation(displayResult);
        parameters.setRotation(result);
    }

    @SuppressLint("InlinedApi")
    Camera openCamera() {
        int camId = -1;
        Camera createdCamera = null;

        try {
            // CameraOpener returns the Camera at index 0 and the id it actually opened at index 1.
            Object[] objs = CameraOpener.open(this.cameraId > 0 ? this.cameraId : -1);
            createdCamera = (Camera) objs[0];
            camId = (int) objs[1];
        } catch (RuntimeException openError) {
            try {
                Analytics.getInstance().logEvent("camera_crash_1", "message", openError.getMessage());
                releaseCamera();
                // camId is normally still -1 here, so the retry repeats the first request.
                int id = cameraId > 0 ? cameraId : camId;
                Object[] objs = CameraOpener.open(id);
                createdCamera = (Camera) objs[0];

                camId = (int) objs[1];
            } catch (RuntimeException e) {
                showCameraError();
                return null;
            }
        }

        if (createdCamera == null) {
            showCameraError();
            return null;
        } else {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camId, cameraInfo);
            // Must come before setCameraParameters, which throws when no preview size has been
            // chosen.
            this.computeResolutions(createdCamera);
            Camera.Parameters prevParams = createdCamera.getParameters();
            // The parameters as opened are kept as a string so they can be restored if the full
            // configuration is rejected.
            String savedParameters = null;

            if (prevParams != null) {
                savedParameters = prevParams.flatten();
            }

            try {
                setCameraParameters(createdCamera, false, camId);
            } catch (RuntimeException configError) {
                Log.w("OpenCameraSource", "Camera rejected parameters. Setting only minimal safe-mode parameters");
                Log.i("OpenCameraSource", "Resetting to saved camera params: " + savedParameters);
                if (savedParameters != null) {
                    Camera.Parameters parameters = createdCamera.getParameters();
                    parameters.unflatten(savedParameters);

                    try {
                        createdCamera.setParameters(parameters);
                        // With paramsOnly true, applyPreferences gets topOnly, so only the torch
                        // and focus preferences are applied, along with size, format and rotation.
                        setCameraParameters(createdCamera, true, camId);
                    } catch (RuntimeException safeModeError) {
                        Log.w("OpenCameraSource", "Camera rejected even safe-mode parameters! No configuration");
                    }
                }
            }

            // Four buffers let the camera keep filling frames while one waits in queueFrame and
            // one is being scanned. Each buffer is registered in frameBuffers as it is created.
            createdCamera.setPreviewCallbackWithBuffer(new CameraSource.PreviewFrameCallback());

            createdCamera.addCallbackBuffer(this.createPreviewBuffer(this.previewBufferSize));
            createdCamera.addCallbackBuffer(this.createPreviewBuffer(this.previewBufferSize));
            createdCamera.addCallbackBuffer(this.createPreviewBuffer(this.previewBufferSize));
            createdCamera.addCallbackBuffer(this.createPreviewBuffer(this.previewBufferSize));
            return createdCamera;
        }
    }

    private byte[] createPreviewBuffer(Size previewSize) {
        // NV21 has 12 bits per pixel. For 1024x768 that is 9,437,184 bits, or 1,179,648 bytes,
        // plus one spare byte.
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        long sizeInBits = (long) (previewSize.getHeight() * previewSize.getWidth() * bitsPerPixel);
        int bufferSize = (int) Math.ceil((double) sizeInBits / 8.0D) + 1;
        byte[] byteArray = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        // queueFrame looks up the array the camera delivers, so the map key must be the very array
        // this buffer wraps.
        if (buffer.hasArray() && buffer.array() == byteArray) {
            this.frameBuffers.put(byteArray, buffer);
            return byteArray;
        } else {
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
        }
    }

    /**
     * Uses activity for the dialog and for both listeners, so activity must be set before a camera
     * open can fail. Both OK and cancel go to ErrorDialogListener.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getString(R.string.app_name));
        builder.setMessage(this.activity.getString(R.string.zxing_msg_camera_framework_bug));
        builder.setPositiveButton(R.string.ok, new ErrorDialogListener(this.activity));
        builder.setOnCancelListener(new ErrorDialogListener(this.activity));
        builder.show();
    }

    /**
     * Sets the torch on or off. When topOnly is false and exposure is not disabled (its disable
     * key defaults to true), it also tunes exposure for that torch state.
     */
    private static void applyParameters(Camera.Parameters parameters, SharedPreferences shared, boolean torch, boolean topOnly) {
        CameraConfigurationUtils.setTorch(parameters, torch);

        if (!topOnly && !shared.getBoolean("g_preferences_disable_exposure", true)) {
            CameraConfigurationUtils.setBestExposure(parameters, torch);
        }
    }

    /**
     * Sorts the paired sizes largest area first, then drops those under 153600 pixels and those
     * whose landscape ratio is more than 0.15 from the screen's. An exact match to the screen is
     * returned at once. Otherwise the largest remaining size wins, and if none remain, the
     * camera's current preview and picture sizes are used.
     */
    public static PreviewSize selectPreviewSize(Camera camera, Camera.Parameters parameters, Point screenResolution) {
        List<PreviewSize> rawSupportedSizes = buildSizePairs(camera);
        if (rawSupportedSizes == null) {
            Log.w("OpenCameraSource", "Device returned no supported preview sizes; using default");
            Camera.Size defaultSize = parameters.getPreviewSize();
            if (defaultSize == null) {
                throw new IllegalStateException("Parameters contained no preview size!");
            }

            new PreviewSize(defaultSize, parameters.getPictureSize());
        }

        List<PreviewSize> supportedPreviewSizes = new ArrayList<>(rawSupportedSizes);
        // largest preview area first
        Collections.sort(supportedPreviewSizes, new Comparator<PreviewSize>() {
            public int compare(PreviewSize o1, PreviewSize o2) {
                int m1 = o1.getPreviewSize().getHeight() * o1.getPreviewSize().getWidth();
                int m2 = o2.getPreviewSize().getHeight() * o2.getPreviewSize().getWidth();
                if (m2 < m1) {
                    return -1;
                } else if (m2 > m1) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        // The screen and each candidate are first turned to landscape (long side over short side).
        // For example, 1920x1080 gives 1.78, which is within 0.15 of a 720x1280 screen but not of
        // 1280x800 at 1.6.
        int screenWidth = Math.max(screenResolution.x, screenResolution.y);
        int screenHeight = Math.min(screenResolution.x, screenResolution.y);
        double screenAspectRatio = (double) screenWidth / (double) screenHeight;
        Iterator<PreviewSize> matchingPreviewSizes = supportedPreviewSizes.iterator();


        while (matchingPreviewSizes.hasNext()) {
            PreviewSize candidate = matchingPreviewSizes.next();
            int realWidth = candidate.getPreviewSize().getWidth();
            int realHeight = candidate.getPreviewSize().getHeight();
            int pixelCount = realWidth * realHeight;

            if (pixelCount < 153600) {
                matchingPreviewSizes.remove();
            } else {
                boolean isCandidatePortrait = realWidth < realHeight;
                int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
                int maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;
                double aspectRatio = (double) maybeFlippedWidth / (double) maybeFlippedHeight;
                if (Math.abs(aspectRatio - screenAspectRatio) > 0.15D) {
                    matchingPreviewSizes.remove();
                } else if (maybeFlippedWidth == screenWidth && maybeFlippedHeight == screenHeight) {
                    Log.i("OpenCameraSource", "Found preview size exactly matching screen size: " + new Point(realWidth, realHeight));
                    return candidate;
                }

            }
        }

        // Removal keeps the largest-first order, so index 0 is the biggest size within the ratio
        // tolerance.
        if (!supportedPreviewSizes.isEmpty()) {
            return supportedPreviewSizes.get(0);
        } else {
            Camera.Size defaultPreview = parameters.getPreviewSize();
            if (defaultPreview == null) {
                throw new IllegalStateException("Parameters contained no preview size!");
            } else {
                Log.i("OpenCameraSource", "No suitable preview sizes, using default: " + new Point(defaultPreview.width, defaultPreview.height));
                return new PreviewSize(defaultPreview, parameters.getPictureSize());
            }
        }

    }


    /**
     * Pairs each preview size with the first picture size whose width-to-height ratio is within
     * 0.01, and skips preview sizes that have none. For example, 640x480 at 1.333 pairs with
     * 1600x1200 but not with 1920x1080 at 1.778. If nothing pairs, every preview size is returned
     * with a null picture size, and setCameraParameters then leaves the picture size unset. The
     * outer loop returns on its first pass.
     */
    private static List<PreviewSize> buildSizePairs(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> rawSupportedPicSizes = parameters.getSupportedPictureSizes();
        List<PreviewSize> supportedPreviewSizes = new ArrayList<>();
        Iterator<Camera.Size> rawSupportedSize = rawSupportedSizes.iterator();

        while (true) {
            while (rawSupportedSize.hasNext()) {
                Camera.Size rawSize = rawSupportedSize.next();
                float previewAspectRatio = (float) rawSize.width / (float) rawSize.height;
                Iterator<Camera.Size> rawPicSize = rawSupportedPicSizes.iterator();

                while (rawPicSize.hasNext()) {
                    Camera.Size candidatePicture = rawPicSize.next();
                    float candidateAspectRatio = (float) candidatePicture.width / (float) candidatePicture.height;
                    if (Math.abs(previewAspectRatio - candidateAspectRatio) < 0.01F) {
                        supportedPreviewSizes.add(new PreviewSize(rawSize, candidatePicture));
                        break;
                    }
                }
            }

            if (supportedPreviewSizes.size() == 0) {
                Log.w("OpenCameraSource", "No preview sizes have a corresponding same-aspect-ratio picture size");
                rawSupportedSize = rawSupportedSizes.iterator();

                while (rawSupportedSize.hasNext()) {
                    Camera.Size fallbackSize = rawSupportedSize.next();
                    supportedPreviewSizes.add(new PreviewSize(fallbackSize, null));
                }
            }

            return supportedPreviewSizes;
        }
    }

    /**
     * Runs stopProcessing and then closes the scanner. Frames from a later start are wrapped but
     * not scanned, because run checks the detector for null.
     */
    public void stop() {
        synchronized (this.lock) {
            this.stopProcessing();
            this.frameProcessor.release();
        }
    }

    /**
     * Builds one parameter set from preferences, the chosen preview and picture sizes, NV21
     * format, rotation and the requested flash mode, applies it, and reads it back. It throws when
     * computeResolutions has chosen no preview size; openCamera catches any runtime failure here
     * for its safe-mode retry.
     */
    void setCameraParameters(Camera camera, boolean paramsOnly, int cameraId) {
        Camera.Parameters parameters = camera.getParameters();
        applyPreferences(parameters, this.preferences, paramsOnly);
        PreviewSize previewSize = this.previewSize;
        if (previewSize == null) {
            throw new RuntimeException("Could not find suitable preview size.");
        } else {
            Size pictureSize = previewSize.getPictureSize();
            this.previewBufferSize = previewSize.getPreviewSize();
            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
            }

            parameters.setPreviewSize(this.previewBufferSize.getWidth(), this.previewBufferSize.getHeight());
            // The buffer sizing and the frame built in FrameProcessor.run both assume NV21.
            parameters.setPreviewFormat(ImageFormat.NV21);
            this.configureRotation(camera, parameters, cameraId);
            if (this.flashMode != null && parameters.getSupportedFlashModes() != null) {
                if (parameters.getSupportedFlashModes().contains(this.flashMode)) {
                    parameters.setFlashMode(this.flashMode);
                } else {
                    Log.i("OpenCameraSource", "Camera flash mode: " + this.flashMode + " is not supported on this device.");
                }
            }

            // Read back from the parameters, so the field holds the mode being set whether or not
            // the requested one was supported.
            this.flashMode = parameters.getFlashMode();
            camera.setParameters(parameters);
            // The device may apply a different preview size than requested. cameraResolution and
            // the buffer size follow the confirmed size, so CameraRectangle, the callback buffers
            // and the frames match what the camera actually delivers.
            Camera.Parameters confirmedParameters = camera.getParameters();
            Camera.Size confirmedSize = confirmedParameters.getPreviewSize();
            // If 1280x720 was requested and 1280x960 is confirmed, both fields become 1280x960
            // before openCamera allocates the buffers.
            if (confirmedSize != null && (this.cameraResolution.x != confirmedSize.width || this.cameraResolution.y != confirmedSize.height)) {
                Log.w("OpenCameraSource", "Camera said it supported preview size " + this.cameraResolution.x + "x" + this.cameraResolution.y + ", but after setting it, preview size is " + confirmedSize.width + "x" + confirmedSize.height);
                this.cameraResolution.x = confirmedSize.width;
                this.cameraResolution.y = confirmedSize.height;
                this.previewBufferSize = new Size(confirmedSize.width, confirmedSize.height);
            }

        }

    }

    /**
     * paramsOnly is passed as the torch flag. Because topOnly is false, exposure is also retuned
     * unless its preference disables it.
     */
    void applyFlashMode(Camera camera, boolean paramsOnly) {
        Camera.Parameters parameters = camera.getParameters();
        applyParameters(parameters, preferences, paramsOnly, false);
        camera.setParameters(parameters);
    }

    /**
     * Does nothing when the camera is null or the torch already matches. Autofocus is stopped
     * around the parameter change. From Lollipop on it always restarts; on older versions it stays
     * stopped when the torch turns on. Any Throwable raised here is swallowed.
     */
    public synchronized void setTorch(boolean enabled) {
        try {
            if (enabled != isTorchOn(camera) && camera != null) {

                if (this.previewHelper != null) {
                    this.previewHelper.stop();
                }

                this.applyFlashMode(camera, enabled);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (this.previewHelper != null) {
                        this.previewHelper.start();
                    }
                } else {
                    if (enabled) {
                        return;
                    }

                    if (this.previewHelper != null) {
                        this.previewHelper.start();
                    }
                }

            }
        } catch (Throwable th) {
        }
    }

    /**
     * Clamps the request to 0..getMaxZoom; a max of 30 turns 45 into 30 and -2 into 0. Without
     * zoom support the max is 0, so every request becomes 0.
     */
    public void setZoom(int zoom) {
        synchronized (this.lock) {
            if (this.camera == null) {
                return;
            }

            Camera.Parameters parameters = this.camera.getParameters();
            if (zoom < 0) {
                zoom = 0;
            }

            if (zoom > this.getMaxZoom()) {
                zoom = this.getMaxZoom();
            }

            parameters.setZoom(zoom);
            this.camera.setParameters(parameters);
        }
    }

    @RequiresPermission("android.permission.CAMERA")
    public CameraSource start(SurfaceView surfaceView, SurfaceHolder holder) {
        synchronized (this.lock) {
            if (this.camera != null) {
                return this;
            }

            this.camera = this.openCamera();

            try {
                this.camera.setPreviewDisplay(holder);
                this.camera.startPreview();
                this.previewHelper = new AutoFocusManager(this.context, this.camera);
                this.surfaceHelper = new FocusController(this.previewHelper, surfaceView, this.displayOrientation, this.camera, this.context);
                this.processingThread = new Thread(this.frameProcessor);
                // Set before the thread starts because stopProcessing leaves it false, and run
                // would return at once.
                this.frameProcessor.setRunning(true);
                this.processingThread.start();
            } catch (Throwable th) {
                Analytics.getInstance().logEvent("camera_crash", "message", th.getMessage());
            }

            return this;
        }
    }

    /**
     * Clears running and wakes the worker, then joins it so the worker stops before the camera is
     * released. Clearing frameBuffers makes queueFrame skip any frame still arriving. The
     * autofocus manager is marked released, stopped and dropped before the camera goes.
     */
    public void stopProcessing() {
        synchronized (this.lock) {
            this.frameProcessor.setRunning(false);
            if (this.processingThread != null) {
                try {
                    this.processingThread.join();
                } catch (InterruptedException ex) {
                    Log.d("OpenCameraSource", "Frame processing thread interrupted on release.");
                }

                this.processingThread = null;
            }

            this.frameBuffers.clear();

            if (this.previewHelper != null) {
                this.previewHelper.setReleased(true);
                this.previewHelper.stop();
                this.previewHelper = null;
            }

            this.releaseCamera();
        }
    }

    public boolean isZoomSupported() {
        if (this.camera == null) {
            return false;
        } else {
            Camera.Parameters parameters = this.camera.getParameters();
            return parameters.isZoomSupported();
        }
    }

    /**
     * Stops the preview and detaches both callback kinds and the preview texture before release. A
     * failure while clearing the texture is logged, and release still goes ahead. Its callers in
     * this class run while lock is held.
     */
    public void releaseCamera() {
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.setPreviewCallbackWithBuffer(null);
            this.camera.setPreviewCallback(null);

            try {
                this.camera.setPreviewTexture(null);
            } catch (Exception e) {
                Log.e("OpenCameraSource", "Failed to clear camera preview: " + e);
            }

            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * Works on a 1-based scale: a factor above 1 adds newZoom times a tenth of the maximum
     * (integer division), and a factor at or below 1 multiplies. The result is shifted back to
     * 0-based and clamped. With max 30 and current 4, inZoom is 5: factor 2 gives 5 + 2*3 = 11, so
     * 10; factor 0.5 gives round(2.5) = 3, so 2. For a maximum below 10 the step is 0. Returns the
     * applied zoom, or 0 when there is no camera or no zoom support.
     */
    public int setZoomScale(float newZoom) {
        synchronized (this.lock) {
            if (this.camera == null) {
                return 0;
            } else {
                Camera.Parameters parameters = this.camera.getParameters();
                if (!parameters.isZoomSupported()) {
                    Log.w("OpenCameraSource", "Zoom is not supported on this device");
                    return 0;
                } else {
                    int maxZoom = parameters.getMaxZoom();
                    int inZoom = parameters.getZoom() + 1;
                    int outZoom = 0;
                    if (newZoom > 1.0F) {
                        // zooming in steps by a tenth of the zoom range per unit of scale
                        outZoom = Math.round(inZoom + newZoom * (maxZoom / 10));
                    } else {
                        outZoom = Math.round((float) inZoom * newZoom);
                    }

                    outZoom = outZoom - 1;
                    if (outZoom < 0) {
                        outZoom = 0;
                    }

                    if (outZoom > maxZoom) {
                        outZoom = maxZoom;
                    }

                    parameters.setZoom(outZoom);
                    this.camera.setParameters(parameters);
                    return outZoom;
                }
            }
        }
    }

    public Camera getCamera() {
        return this.camera;
    }

    Point getCameraResolution() {
        return this.cameraResolution;
    }

    /**
     * Returns the camera's zoom plus one, on the same scale setZoomScale uses. A return of 0
     * therefore means no camera or no zoom support, while a camera at zoom level 0 reports 1.
     */
    public int getZoom() {
        if (this.camera == null) {
            return 0;
        } else {
            Camera.Parameters parameters = this.camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return 0;
            } else {
                return parameters.getZoom() + 1;
            }
        }
    }

    /**
     * 0 when there is no camera or no zoom support, which makes setZoom clamp every request to 0.
     */
    public int getMaxZoom() {
        if (this.camera == null) {
            return 0;
        } else {
            Camera.Parameters parameters = this.camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return 0;
            } else {
                return parameters.getMaxZoom();
            }
        }
    }

    public Size getPreviewBufferSize() {
        return this.previewBufferSize;
    }

    public int getSensorOrientation() {
        return this.sensorOrientation;
    }

    Point getScreenResolution() {
        return this.screenResolution;
    }

    /**
     * Counts both the on and torch flash modes as lit; a null camera or null parameters count as
     * off.
     */
    boolean isTorchOn(Camera camera) {
        if (camera != null && camera.getParameters() != null) {
            String flashMode = camera.getParameters().getFlashMode();
            return flashMode != null && ("on".equals(flashMode) || "torch".equals(flashMode));
        } else {
            return false;
        }
    }

    /**
     * Records the display size as screenResolution, picks the preview size, and sets
     * cameraResolution from it. CameraRectangle reads both points, and setCameraParameters may
     * overwrite cameraResolution with the confirmed size.
     */
    void computeResolutions(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        this.screenResolution = screenSize;
        Log.i("OpenCameraSource", "Screen resolution: " + this.screenResolution);
        this.previewSize = selectPreviewSize(camera, parameters, this.screenResolution);

        this.cameraResolution = new Point(this.previewSize.getPreviewSize().getWidth(), this.previewSize.getPreviewSize().getHeight());
        Log.i("OpenCameraSource", "Camera resolution: " + this.previewSize);
    }

    /**
     * A single-slot hand-off between the camera callback thread and the worker. queueFrame stores
     * the newest frame, and run takes it, wraps it and passes it to the scanner. running and
     * pendingBuffer are read and written only under frameLock.
     */
    private class FrameProcessor implements Runnable {
        private ByteBuffer pendingBuffer;
        private final Object frameLock = new Object();
        private boolean running = true;
        private int frameCount;
        private long startTime;
        private long frameInterval;
        private BarcodeScanner detector;
        private BarcodeResultListener resultListener;

        FrameProcessor(BarcodeScanner detector, BarcodeResultListener resultListener) {
            this.startTime = SystemClock.elapsedRealtime();
            this.frameCount = 0;
            this.detector = detector;
            this.resultListener = resultListener;
        }

        /**
         * Closes the scanner and clears it; run checks detector for null, so later frames are
         * still wrapped but not scanned.
         */
        void release() {
            if (this.detector != null) {
                this.detector.close();
            }
            this.detector = null;
        }

        /**
         * notifyAll wakes run if it is waiting, so it can see the new value; when running is
         * false, run returns.
         */
        void setRunning(boolean val) {
            synchronized (this.frameLock) {
                this.running = val;
                this.frameLock.notifyAll();
            }
        }

        /**
         * A frame still waiting when a new one arrives is dropped and its array is given back to
         * the camera, so the worker takes only the newest frame and the camera keeps buffers to
         * fill. Arrays missing from frameBuffers, as after stopProcessing clears it, are skipped
         * and not given back.
         */
        void queueFrame(byte[] data, Camera camera) {
            synchronized (this.frameLock) {
                if (this.pendingBuffer != null) {
                    camera.addCallbackBuffer(this.pendingBuffer.array());
                    this.pendingBuffer = null;
                }

                if (!frameBuffers.containsKey(data)) {
                    Log.d("OpenCameraSource", "Skipping frame.  Could not find ByteBuffer associated with the image data from the camera.");
                } else {
                    frameInterval = SystemClock.elapsedRealtime() - startTime;
                    ++frameCount;
                    this.pendingBuffer = frameBuffers.get(data);
                    frameLock.notifyAll();
                }
            }
        }

        @Override
        public void run() {
            InputImage data;
            ByteBuffer outputFrameBuffer;
            while (true) {
                data = null;
                outputFrameBuffer = null;
                synchronized (frameLock) {
                    while (true) {
                        if (!(running && pendingBuffer == null)) {
                            break;
                        }

                        try {
                            frameLock.wait();
                        } catch (InterruptedException ex) {
                            Log.d("OpenCameraSource", "Frame processing loop terminated.", ex);
                            return;
                        }
                    }

                    if (!running) {
                        return;
                    }

                    try {
                        // Uses previewBufferSize and sensorOrientation as they stand when each
                        // frame is taken.
                        data = InputImage.fromByteBuffer(pendingBuffer, previewBufferSize.getWidth(),
                                previewBufferSize.getHeight(), sensorOrientation, ImageFormat.NV21);
                        outputFrameBuffer = pendingBuffer;
                        frameBuffer = outputFrameBuffer;
                        pendingBuffer = null;
                    } catch (Throwable thr) {
                        // the frame is dropped and its buffer goes back to the camera
                        camera.addCallbackBuffer(pendingBuffer.array());
                        pendingBuffer = null;
                    }

                }

                try {
                    try {
                        // process returns a task: barcodes reach resultListener through the
                        // success callback, and failures are ignored. The buffer goes back to the
                        // camera once process returns.
                        if (data != null && detector != null) {
                            detector.process(data).addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                                @Override
                                public void onSuccess(List<Barcode> barcodes) {
                                    if (resultListener != null) {
                                        resultListener.onBarcodesDetected(barcodes);
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                public void onFailure(@NonNull Exception e) {

                                }
                            });
                        }
                    } catch (Throwable thr) {
                        Log.e("OpenCameraSource", "Exception thrown from receiver.", thr);
                    }

                    // Nulled after being given back, so the finally block below returns it only if
                    // this line did not complete.
                    if (outputFrameBuffer != null) {
                        camera.addCallbackBuffer(outputFrameBuffer.array());
                        outputFrameBuffer = null;
                    }
                } finally {
                    if (outputFrameBuffer != null) {
                        camera.addCallbackBuffer(outputFrameBuffer.array());
                    }
                }
            }
        }
    }

    /**
     * Runs on the camera's callback thread and only queues the frame; scanning happens on the
     * worker thread.
     */
    private class PreviewFrameCallback implements Camera.PreviewCallback {
        public void onPreviewFrame(byte[] data, Camera camera) {
            frameProcessor.queueFrame(data, camera);
        }
    }

    /**
     * Pairs a preview size with a matching picture size, converting both to the Play services
     * Size; pictureSize stays null when none was given.
     */
    private static class PreviewSize {
        private Size previewSize;
        private Size pictureSize;

        public PreviewSize(Camera.Size previewSize, Camera.Size pictureSize) {
            this.previewSize = new Size(previewSize.width, previewSize.height);
            if (pictureSize != null) {
                this.pictureSize = new Size(pictureSize.width, pictureSize.height);
            }

        }

        public Size getPictureSize() {
            return this.pictureSize;
        }

        public Size getPreviewSize() {
            return this.previewSize;
        }
    }

    /**
     * Creates the CameraSource up front and fills its fields as each setter runs. build() adds a
     * FrameProcessor carrying the listener set so far, so setResultListener must come before
     * build, and setPreferences before start, since setCameraParameters reads preferences. Every
     * build call returns the same instance.
     */
    public static class Builder {
        private final BarcodeScanner detector;
        private CameraSource cameraSource = new CameraSource();
        BarcodeResultListener resultListener;

        public Builder(Context context, BarcodeScanner detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            } else if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            } else {
                this.detector = detector;
                this.cameraSource.context = context;
            }
        }

        public CameraSource build() {
            // The inner-class instance is bound to cameraSource, so run reads that source's
            // camera, buffer size, sensorOrientation and frameBuffers directly.
            this.cameraSource.frameProcessor = this.cameraSource.new FrameProcessor(this.detector, resultListener);
            return this.cameraSource;
        }

        /**
         * The mode is applied only if the camera lists it as supported; otherwise it is logged and
         * ignored.
         */
        public CameraSource.Builder setFlashMode(String mode) {
            this.cameraSource.flashMode = mode;
            return this;
        }

        public Builder setResultListener(BarcodeResultListener listener) {
            this.resultListener = listener;
            return this;
        }

        public CameraSource.Builder setPreferences(SharedPreferences preferences) {
            this.cameraSource.preferences = preferences;
            return this;
        }


        /**
         * Zero and negative rates throw; any other value is stored in frameRate.
         */
        public CameraSource.Builder setRequestedFps(float fps) {
            if (fps <= 0.0F) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            } else {
                this.cameraSource.frameRate = fps;
                return this;
            }
        }
    }
}
