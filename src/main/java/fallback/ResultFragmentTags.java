/*
 * Runs a ZXing live scanner on the old Camera API: onResume opens the camera, and its preview
 * starts either at once or when surfaceCreated reports the surface. Each preview frame reaches
 * onPreviewFrame, which hands at most one frame at a time to the single DECODER thread. A hit is
 * posted back to the main thread and given to callback with a grey thumbnail, and only while the
 * fragment is resumed. The zoom bar, its buttons, pinches and touch to focus all act on the open
 * camera. onPause releases the camera, and switchCamera reopens it on a camera facing the other
 * way.
 */
package fallback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraConfigurationUtils;
import com.google.zxing.common.HybridBinarizer;
import com.prilano.barcodeapp.ui.camera.CameraSource;
import com.scanteam.qrcodereader.R;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.Analytics;
import common.HostActivity;
import common.ItemSpacing;
import common.PrefsUtil;
import config.TorchMode;
import focus.AutoFocusManager;
import focus.FocusController;
import opencamera.CameraOpener;
import scanner.CameraFragment;

/**
 * The ZXing live scanner, used where the ML Kit detector cannot load: it opens the camera, shows
 * its preview and decodes the preview frames (NV21) with ZXing, all formats.
 */
public class ResultFragmentTags extends CameraFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Used as the log tag and as the tag this screen reports to the host activity.
     */
    public static final String RESULT_TAG = ResultFragmentTags.class.getName();
    /** The type handed to callback for a code read from the live camera. */
    public static final int TYPE_CAMERA = 0;

    /**
     * All decoding runs on this one thread; hits come back on the main thread.
     */
    public static final ExecutorService DECODER = Executors.newSingleThreadExecutor();

    /**
     * Receives each hit; captured is the thumbnail of the frame the result was read from.
     */
    public interface ResultCallback {
        void onResult(int type, Result rawResult, Bitmap captured);
    }

    /**
     * While this is null, onPreviewFrame drops every frame without decoding.
     */
    public ResultCallback callback;

    /**
     * Decode results come back through this handler, so decoding and callback are only touched on
     * the main thread after a decode.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only on the DECODER thread, through decode(); its hints are set in onCreateView.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SharedPreferences prefs;
    private Camera camera;
    /** The camera to open: -1 for the first back camera. */
    private int requestedId = -1;
    /**
     * The id CameraOpener actually opened; openCamera and switchCamera read its facing and
     * orientation from it.
     */
    private int openedId = -1;
    /**
     * Degrees the preview is turned for the screen: 0, 90, 180 or 270.
     */
    private int displayOrientation;
    /**
     * The preview size in the camera's landscape pixels, read back from the camera after the
     * parameters are set.
     */
    private int previewWidth;
    private int previewHeight;
    private SurfaceView surfaceView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed and onDestroyView; startPreview is
     * only called when it is true.
     */
    private boolean hasSurface;
    /**
     * Keeps startPreview from starting a preview that already runs; closeCamera clears it.
     */
    private boolean previewing;
    /**
     * True from the moment a frame is handed to DECODER until its result is posted back; frames
     * arriving in between are dropped.
     */
    private boolean decoding;
    /**
     * An uptimeMillis value; frames before it are not decoded.
     */
    private long holdUntil;
    /**
     * What the camera last reported; toggleTorch asks for the opposite of it.
     */
    private boolean torchOn;
    private AutoFocusManager autoFocus;
    private FocusController focusController;
    private ScaleGestureDetector scaleDetector;
    private SeekBar zoomSeekBar;

    public static ResultFragmentTags create() {
        return new ResultFragmentTags();
    }

    public static BarcodeFormat getFormat(Result result) {
        return result.getBarcodeFormat();
    }

    /**
     * No code is decoded for this many seconds.
     */
    public void delay(long seconds) {
        // For example, delay(3) at uptime 10000 ms sets holdUntil to 13000, and onPreviewFrame
        // skips frames until then.
        holdUntil = SystemClock.uptimeMillis() + seconds * 1000L;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        prefs = PrefsUtil.getPreferences(requireActivity());
        // The stored list index of the preferred camera.
        int prefCam = prefs.getInt("g_preferences_preferred_camera", 0);
        // A stored 0 means the default back camera, as in CameraFragmentTags.
        requestedId = prefCam == 0 ? -1 : prefCam;
        // All barcode formats are allowed, so the reader tries each of them on every frame.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
        reader.setHints(hints);

        surfaceView = view.findViewById(R.id.camera_preview_view);
        // Spaces the zoom controls by the navigation bar height the host activity reports.
        ItemSpacing.applySpacing(view.findViewById(R.id.zoom_container),
                ((HostActivity) requireActivity()).getNavigationBarHeight());
        zoomSeekBar = view.findViewById(R.id.zoom_seekbar);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every progress change, including the ones the buttons, the pinch and
                // openCamera make, since fromUser is not checked.
                setZoom(progress, seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Logged only once a drag of the bar ends.
                Analytics.getInstance().logEvent("zoom", "type", "drag_bar");
            }
        });
        // A tenth of the bar per tap, at least 1: with a max of 100 each tap moves 10.
        int step = Math.max(1, zoomSeekBar.getMax() / 10);
        // SeekBar.setProgress clamps to 0..max, so taps past either end change nothing.
        view.findViewById(R.id.zoomout_icon).setOnClickListener(v -> zoomSeekBar.setProgress(zoomSeekBar.getProgress() - step));
        view.findViewById(R.id.zoomin_icon).setOnClickListener(v -> zoomSeekBar.setProgress(zoomSeekBar.getProgress() + step));

        scaleDetector = new ScaleGestureDetector(requireActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // false keeps the factor measured from the start of the pinch
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // A pinch to 1.3 times its start span on a bar of max 100 gives round(0.3 * 100) =
                // 30 steps more; pinching in gives a negative change.
                int change = Math.round((detector.getScaleFactor() - 1f) * zoomSeekBar.getMax());
                zoomSeekBar.setProgress(zoomSeekBar.getProgress() + change);
                Analytics.getInstance().logEvent("zoom", "type", "pinch_gesture");
            }
        });
        // Each event goes to both the pinch detector and touch to focus; it is consumed if either
        // handles it.
        surfaceView.setOnTouchListener((v, event) -> {
            boolean scaled = scaleDetector.onTouchEvent(event);
            boolean focused = false;
            // focusController exists only after a preview has started; touch to focus is on unless
            // the preference turns it off.
            if (focusController != null && prefs.getBoolean("g_preferences_touch_to_focus", true)) {
                focused = focusController.handleTouch(event);
            }
            return scaled || focused;
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HostActivity) requireActivity()).onFragmentChanged(this, true, RESULT_TAG);
        // openCamera does nothing when a camera is already open and leaves camera null when
        // opening fails.
        openCamera();
        // A surface left over from before goes straight to the preview; otherwise surfaceCreated
        // starts it later.
        if (hasSurface) {
            startPreview();
        } else {
            surfaceView.getHolder().addCallback(this);
        }
    }

    @Override
    public void onPause() {
        // The camera is released on every pause so it is free while the screen is not in front.
        closeCamera();
        // With a surface the callback stays, so surfaceDestroyed can still clear hasSurface.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The next view brings a new SurfaceView, so its preview must wait for surfaceCreated
        // again.
        hasSurface = false;
        super.onDestroyView();
    }

    /**
     * Opens the requested camera and sets it up for scanning; the preview starts once the surface
     * exists.
     */
    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // The result array holds the opened Camera at 0 and its id at 1.
            Object[] opened = CameraOpener.open(requestedId);
            camera = (Camera) opened[0];
            openedId = (Integer) opened[1];
        } catch (RuntimeException e) {
            Log.e(RESULT_TAG, "Could not open the camera", e);
            Analytics.getInstance().logEvent("camera_crash", "message", e.getMessage());
            return;
        }
        // The torch state starts from the preference; toggleTorch updates it later from the
        // camera.
        torchOn = TorchMode.fromPreferences(prefs) == TorchMode.ON;
        Camera.Parameters parameters = camera.getParameters();
        CameraSource.applyPreferences(parameters, prefs, false);
        Display display = ((WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);
        // Camera sizes are landscape.
        Point best = CameraConfigurationUtils.findBestPreviewSizeValue(parameters,
                new Point(Math.max(screen.x, screen.y), Math.min(screen.x, screen.y)));
        parameters.setPreviewSize(best.x, best.y);
        // If the camera rejects the set, it keeps its earlier parameters and the scan still runs
        // with them.
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.w(RESULT_TAG, "Camera rejected the scan parameters", e);
        }
        // Read back from the camera so the frame size matches what it really sends, even after a
        // rejected set.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(openedId, info);
        // getRotation gives quarter turns 0..3, so a display turned once gives 90.
        int degrees = 90 * display.getRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera preview is mirrored
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // For example, a back camera at 90 on a display turned 90 gives (90 - 90 + 360) % 360
            // = 0.
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
        camera.setPreviewCallback(this);
        // Each newly opened camera starts unzoomed; the bar's listener applies zoom 0 to it.
        zoomSeekBar.setProgress(0);
    }

    private void startPreview() {
        if (camera == null || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (IOException e) {
            Log.e(RESULT_TAG, "Could not show the preview", e);
            return;
        }
        // Only after startPreview are previewing, the autofocus loop and touch to focus set up.
        camera.startPreview();
        previewing = true;
        // AutoFocusManager starts focusing as it is built.
        autoFocus = new AutoFocusManager(requireContext(), camera);
        // Touch to focus needs displayOrientation to turn view points into camera area space.
        focusController = new FocusController(autoFocus, surfaceView, displayOrientation, camera, requireContext());
    }

    private void closeCamera() {
        if (camera == null) {
            return;
        }
        // Autofocus is stopped and marked released before camera.release, so it never calls the
        // released camera.
        if (autoFocus != null) {
            autoFocus.stop();
            autoFocus.setReleased(true);
            autoFocus = null;
        }
        focusController = null;
        // The frame callback is removed before stopping, so no more frames reach onPreviewFrame.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        previewing = false;
        // Cleared so the next camera session accepts frames at once.
        decoding = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames shorter than one Y plane (width times height bytes of NV21) cannot be read as
        // luminance and are skipped.
        if (callback == null || decoding || SystemClock.uptimeMillis() < holdUntil
                || data == null || data.length < previewWidth * previewHeight) {
            return;
        }
        decoding = true;
        // Copied so the decode uses the size and turn of this frame even if the camera is reopened
        // meanwhile.
        final int width = previewWidth;
        final int height = previewHeight;
        final int rotation = displayOrientation;
        DECODER.execute(() -> {
            Bitmap thumbnail = null;
            int turn = rotation;
            // PlanarYUVLuminanceSource reads only the first width times height bytes, the Y plane.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = decode(source);
            if (result == null) {
                // Codes across the frame, e.g. a 1D barcode held upright: try the frame turned.
                source = new PlanarYUVLuminanceSource(rotate(data, width, height), height, width, 0, 0, height, width, false);
                result = decode(source);
                // The turned frame is already a quarter clockwise, so the thumbnail needs a
                // quarter less: 90 becomes 0, 0 becomes 270.
                turn = (rotation + 270) % 360;
            }
            if (result != null) {
                // The thumbnail comes from whichever source decoded, plain or turned.
                thumbnail = renderThumbnail(source, turn);
            }
            final Result hit = result;
            final Bitmap captured = thumbnail;
            mainHandler.post(() -> {
                // Cleared on the main thread so the next frame can be decoded, whether or not this
                // one hit.
                decoding = false;
                // Hits that arrive after a pause or after the callback is cleared are dropped.
                if (hit != null && callback != null && isResumed()) {
                    callback.onResult(TYPE_CAMERA, hit, captured);
                }
            });
        });
    }

    private Result decode(PlanarYUVLuminanceSource source) {
        try {
            // No code found, a failed checksum or a bad format all end as ReaderException and give
            // null.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset after every attempt so no reader state carries over to the next frame.
            reader.reset();
        }
    }

    /**
     * The Y plane turned a quarter clockwise.
     */
    private static byte[] rotate(byte[] data, int width, int height) {
        // The pixel at column x of row y goes to row x, column height-1-y; with width 4 and height
        // 2, (0,0) lands at index 1, the top right.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return rotated;
    }

    /**
     * The frame at half size, in grey, turned as the preview shows it.
     */
    private static Bitmap renderThumbnail(PlanarYUVLuminanceSource source, int rotation) {
        int[] pixels = source.renderThumbnail();
        int width = source.getThumbnailWidth();
        int height = source.getThumbnailHeight();
        // renderThumbnail gives ARGB ints, so the Bitmap is built straight from them.
        Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // Turned so the thumbnail shows the code as the preview showed it.
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * Maps the bar onto the camera's zoom range as CameraFragmentTags.setZoom does.
     */
    void setZoom(int progress, int max) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            // For example, progress 50 of 100 with a max zoom of 30 sets zoom 15; max is at least
            // 1 so a zero max cannot divide by zero.
            parameters.setZoom((int) (parameters.getMaxZoom() * (progress / (float) Math.max(1, max))));
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.w(RESULT_TAG, "Could not zoom", e);
        }
    }

    @Override
    public boolean toggleTorch() {
        if (camera == null) {
            return false;
        }
        try {
            // Autofocus is paused around the parameter change and started again after it.
            if (autoFocus != null) {
                autoFocus.stop();
            }
            Camera.Parameters parameters = camera.getParameters();
            CameraConfigurationUtils.setTorch(parameters, !torchOn);
            camera.setParameters(parameters);
            // The state is read back from the camera, so a device without a torch keeps reporting
            // off.
            String mode = camera.getParameters().getFlashMode();
            torchOn = Camera.Parameters.FLASH_MODE_TORCH.equals(mode) || Camera.Parameters.FLASH_MODE_ON.equals(mode);
            if (autoFocus != null) {
                autoFocus.start();
            }
        } catch (RuntimeException e) {
            // On failure torchOn keeps its earlier value, which is still reported.
            Log.w(RESULT_TAG, "Could not switch the torch", e);
        }
        onTorchStateChanged(torchOn);
        return torchOn;
    }

    /**
     * Reopens on a camera facing the other way, if the device has one.
     */
    @Override
    public void switchCamera() {
        // Needs an open camera and at least two cameras on the device.
        int count = Camera.getNumberOfCameras();
        if (camera == null || count < 2) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(openedId, info);
        int facing = info.facing;
        // The first id whose facing differs is chosen; if none differs the camera stays as it is.
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != facing) {
                // Stored so later resumes also open this camera.
                requestedId = id;
                closeCamera();
                openCamera();
                if (hasSurface) {
                    startPreview();
                }
                return;
            }
        }
    }

    @Override
    public void onTorchStateChanged(boolean enabled) {
    }

    @Override
    public String getLogTag() {
        return RESULT_TAG;
    }
}
