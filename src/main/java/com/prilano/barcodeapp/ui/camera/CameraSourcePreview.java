/*
 * Hosts the camera preview SurfaceView and starts a CameraSource only when two conditions hold. A
 * source must have been handed in through start or setCameraSource (pendingStart), and the drawing
 * surface must exist (surfaceReady). startCameraIfReady is called from setCameraSource, from
 * surfaceCreated and from every onLayout, so whichever of these comes last performs the start.
 * pendingStart is then cleared so later layouts do not start it again. After a start, the camera
 * resolution fixes the aspect ratio once; the view is then re-measured to cover its space at that
 * ratio, and every child is laid out at that size.
 */
package com.prilano.barcodeapp.ui.camera;

import android.Manifest;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.RequiresPermission;

import java.io.IOException;

import com.scanteam.qrcodereader.R;

import callback.ResultCallback;

public class CameraSourcePreview extends ViewGroup implements SurfaceHolder.Callback {
    /**
     * Latches after the first valid setAspectRatio call and is never reset, so later resolutions
     * are ignored for the life of this view.
     */
    boolean aspectRatioSet = false;

    private Context context;
    private CameraSource cameraSource;

    private SurfaceView surfaceView;
    private boolean pendingStart;
    private boolean surfaceReady;
    ViewfinderView viewfinderView;
    public ResultCallback<Boolean> startCallback;
    private float aspectRatio = 0.0f;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        pendingStart = false;
        surfaceReady = false;
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    private void startCameraIfReady() {
        try {
            if (pendingStart && surfaceReady && cameraSource != null && this.surfaceView != null && this.surfaceView.getHolder() != null) {
                cameraSource.start(surfaceView, surfaceView.getHolder());
                if (viewfinderView != null) {
                    CameraRectangle cameraRectangle = new CameraRectangle(cameraSource);
                    viewfinderView.setCameraRectangle(cameraRectangle);
                    viewfinderView.invalidate();
                }
                pendingStart = false;
                // If the start left no resolution, openCamera is tried and the resolution is read
                // again. If it is still null, no aspect ratio is set and startCallback is not
                // called.
                if (cameraSource.getCameraResolution() == null) {
                    cameraSource.openCamera();
                }
                if (cameraSource.getCameraResolution() != null) {
                    setAspectRatio(cameraSource.getCameraResolution().x, cameraSource.getCameraResolution().y);
                    // startCallback is told of success only once a preview size exists, and of a
                    // failed start with false.
                    if (startCallback != null) {
                        startCallback.onResult(true);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
            if (startCallback != null) {
                startCallback.onResult(false);
            }
        }
    }

    /**
     * Must run before the surface is created, otherwise surfaceCreated never reaches this view and
     * surfaceReady stays false.
     */
    public void initSurface() {
        surfaceView = findViewById(R.id.camera_preview_view);
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Unlike stop, this drops the source reference, so nothing starts again until setCameraSource
     * supplies a new source.
     */
    public void release() {
        if (this.cameraSource != null) {
            this.cameraSource.stop();
            this.cameraSource = null;
        }
    }

    /**
     * Unregisters only while the surface is not ready; with a live surface the callback stays
     * attached.
     */
    public void detachSurface() {
        if (!surfaceReady) {
            SurfaceView surfaceView = findViewById(R.id.camera_preview_view);
            surfaceView.getHolder().removeCallback(this);
        }
    }

    /**
     * Example: 1920 x 1080 gives 1.777. requestLayout is posted rather than called directly, so it
     * runs from the view's message queue after the current pass.
     */
    public void setAspectRatio(int width, int height) {
        if (width > 0 && height > 0 && !aspectRatioSet) {
            aspectRatio = (float) width / height;
            post(this::requestLayout);
            aspectRatioSet = true;
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void setCameraSource(CameraSource cameraSource) {
        // A null source stops the current one before the field is cleared; pendingStart keeps
        // whatever value it had.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;

        if (this.cameraSource != null) {
            pendingStart = true;
            startCameraIfReady();
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void start(CameraSource cameraSource, ViewfinderView viewfinderView) throws IOException {
        this.viewfinderView = viewfinderView;
        setCameraSource(cameraSource);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public void stop() {
        if (this.cameraSource != null) {
            this.cameraSource.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int desiredWidth = getMeasuredWidth();
        int desiredHeight = getMeasuredHeight();
        int width;
        int height;
        // heightFromWidth scales the measured size to the given width. With measured 1080 x 1920
        // and bounds 1080 x 1800 it is 1920, which overflows, so height becomes 1800 and width
        // becomes 1800 / 1920 * 1080 = 1012. The children keep the measured ratio inside the
        // bounds.
        int heightFromWidth = (int) ((float) (right - left) / desiredWidth * desiredHeight);
        if (heightFromWidth > bottom - top) {
            height = bottom - top;
            width = (int) ((float) (bottom - top) / desiredHeight * desiredWidth);
        } else {
            width = right - left;
            height = heightFromWidth;
        }
        // Every child, including the surface view, gets the same box anchored at the top-left
        // corner.
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, width, height);
        }

        try {
            startCameraIfReady();
        } catch (SecurityException se) {
            Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (Throwable e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (aspectRatio == 0f) {
            // Aspect ratio not set
            setMeasuredDimension(width, height);
        } else {
            // Calculate the new dimensions while maintaining the aspect ratio
            int newWidth;
            int newHeight;
            // The ratio is flipped for portrait specs. Example: aspectRatio 1920/1080 = 1.778 with
            // a 1080 x 1800 spec gives actualRatio 0.5625. Since 1800 * 0.5625 = 1012.5 is not
            // above 1080, the result is 1080 x 1920. Either branch yields a size at least as large
            // as the spec in both dimensions.
            float actualRatio = width > height ? aspectRatio : 1 / aspectRatio;
            if (width < height * actualRatio) {
                newHeight = height;
                newWidth = (int) (height * actualRatio);
            } else {
                newWidth = width;
                newHeight = (int) (width / actualRatio);
            }
            Log.d("CameraSourcePreview", "Measured dimensions set: " + newWidth + " x " + newHeight);
            setMeasuredDimension(newWidth, newHeight);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surface) {
        surfaceReady = true;
        try {
            startCameraIfReady();
        } catch (SecurityException se) {
            Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (Throwable e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surface) {
        // Only clears the flag; the camera source is not stopped here.
        surfaceReady = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

}
