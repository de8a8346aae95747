/*
 * Computes a square scanning window centred on the screen, and the same window scaled into camera
 * preview coordinates, caching both until a manual size replaces them. A size requested before the
 * camera source reports a screen resolution is held and applied by the first later call that finds
 * one.
 */
package com.prilano.barcodeapp.ui.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

public class CameraRectangle {

    CameraSource cameraSource;
    public boolean initialized = false;
    private Rect screenRect;
    private Rect cameraRect;
    private int pendingWidth;
    private int pendingHeight;

    public CameraRectangle(CameraSource cameraSource) {
        this.cameraSource = cameraSource;
        this.applyPendingSize();
    }

    /**
     * Takes three quarters of x in integer arithmetic, then bounds it to min..max: x = 1080 gives
     * 810, while x = 600 gives 450, which is raised to 480.
     */
    private static int clamp(int x, int min, int max) {
        int scaled = x * 6 / 8;
        if (scaled < min) {
            return min;
        } else {
            return scaled > max ? max : scaled;
        }
    }

    /**
     * Returns null while no camera is open or the screen resolution is unknown. Otherwise it
     * caches a centred square whose side is the smaller clamped length: a 1080x1920 screen gives
     * 810 and 1440, so side 810 and Rect(135, 555, 945, 1365).
     */
    public synchronized Rect getScreenRect() {
        // Runs first so that a waiting manual size replaces the cache before the cache is checked.
        this.applyPendingSize();
        if (this.screenRect == null) {
            Camera camera = this.cameraSource.getCamera();
            if (camera == null) {
                return null;
            }

            Point screenResolution = this.cameraSource.getScreenResolution();
            if (screenResolution == null) {
                return null;
            }

            int visibleWidth = clamp(screenResolution.x, 480, 1080);
            int visibleHeight = clamp(screenResolution.y, 480, 1920);
            int side = visibleWidth;
            if (visibleWidth >= visibleHeight) {
                side = visibleHeight;
            }

            int leftOffset = (screenResolution.x - side) / 2;
            int topOffset = (screenResolution.y - side) / 2;
            this.screenRect = new Rect(leftOffset, topOffset, leftOffset + side, topOffset + side);
        }

        return this.screenRect;
    }

    /**
     * Scales the screen rectangle with the axes crossed: x by camera height over screen width, and
     * y by camera width over screen height. With a 1024x768 preview and the rectangle above, left
     * 135 becomes 96 and top 555 becomes 296.
     */
    public synchronized Rect getCameraRect() {
        if (this.cameraRect == null) {
            Rect screenRect = this.getScreenRect();
            if (screenRect == null) {
                return null;
            }

            Rect rect = new Rect(screenRect);
            Point cameraResolution = this.cameraSource.getCameraResolution();
            Point screenResolution = this.cameraSource.getScreenResolution();
            if (cameraResolution != null && screenResolution != null) {
                rect.left = rect.left * cameraResolution.y / screenResolution.x;
                rect.right = rect.right * cameraResolution.y / screenResolution.x;
                rect.top = rect.top * cameraResolution.x / screenResolution.y;
                rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;
                this.cameraRect = rect;
            } else {
                // Nothing is cached on this path, so a later call tries again.
                return null;
            }
        }

        return this.cameraRect;
    }

    /**
     * Before initialization the size is only stored. After it, each side is capped at the screen
     * size and the rectangle is centred, and cameraRect is cleared so getCameraRect rescales it:
     * on a 1080x1920 screen, 1200x400 becomes 1080x400 at (0, 760).
     */
    public synchronized void setManualSize(int width, int height) {
        if (this.initialized) {
            Point size = this.cameraSource.getScreenResolution();
            if (width > size.x) {
                width = size.x;
            }

            if (height > size.y) {
                height = size.y;
            }

            int leftOffset = (size.x - width) / 2;
            int topOffset = (size.y - height) / 2;
            this.screenRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
            this.cameraRect = null;
        } else {
            this.pendingWidth = width;
            this.pendingHeight = height;
        }
    }

    /**
     * Runs from the constructor and getScreenRect; initialized turns true once the camera has
     * reported its screen resolution. Pending sizes apply only when both are positive.
     */
    public void applyPendingSize() {
        if (!this.initialized && this.cameraSource.getScreenResolution() != null) {
            // Set before the call below so that setManualSize applies the size rather than storing
            // it again.
            this.initialized = true;
            if (this.pendingWidth > 0 && this.pendingHeight > 0) {
                this.setManualSize(this.pendingWidth, this.pendingHeight);
                this.pendingWidth = 0;
                this.pendingHeight = 0;
            }

        }
    }
}
