/*
 * Draws a pulsing three-pixel horizontal line across the full width of the view, at the vertical
 * middle of the screen rectangle supplied by CameraRectangle. Nothing is drawn until
 * setCameraRectangle has been given a rectangle whose screen and camera rects are both non-null.
 * Each onDraw advances one step through SCANNER_ALPHA and schedules the next redraw 80 ms later,
 * so the line fades in and out continuously.
 */
package com.prilano.barcodeapp.ui.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.scanteam.qrcodereader.R;

import common.ItemSpacing;

/**
 * This view is overlaid on top of the camera preview and draws an animated scan line
 * across the middle of the framing rectangle.
 */
public final class ViewfinderView extends View {

    /**
     * Set by CameraSourcePreview after each camera start and read on every draw.
     */
    CameraRectangle cameraRectangle;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();

        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        laserColor = resources.getColor(R.color.viewfinder_laser);
        accentColor = ItemSpacing.resolveColor(context, R.attr.colorAccent);
        linesColor = resources.getColor(R.color.lines_color);
        scanAlphaIndex = 0;
    }

    /**
     * Field initializers run before the constructor body, so paint exists before any draw; the
     * same Paint is recoloured on each frame.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor;
    private final int resultColor;
    private final int laserColor;
    private final int accentColor;
    private  final int linesColor;

    public CameraRectangle getCameraRectangle() {
        return cameraRectangle;
    }

    private int scanAlphaIndex;
    /**
     * Eight alpha steps that rise to 255 and fall back; at 80 ms per frame, one full pulse takes
     * 640 ms.
     */
    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        if (cameraRectangle == null) {
            return;
        }

        Rect frame = cameraRectangle.getScreenRect();
        Rect previewFrame = cameraRectangle.getCameraRect();

        if (frame == null || previewFrame == null) {
            return;
        }

        int width = getWidth();

        // Draw viewfinder
        paint.setColor(accentColor);
        // Draw the scan line across the middle of the frame
        paint.setColor(laserColor);
        paint.setAlpha(SCANNER_ALPHA[scanAlphaIndex]);

        // The modulo wraps the index back to 0 after 7, keeping it inside the table.
        scanAlphaIndex = (scanAlphaIndex + 1) % SCANNER_ALPHA.length;

        // Example: a frame with top 200 and height 600 gives 500, so the filled band runs from 499
        // to 502.
        int middleLine = frame.height() / 2 + frame.top;
        canvas.drawRect(0,
                middleLine - 1,
                width,
                middleLine + 2,
                paint);

        // Request another update at the animation interval, and only update the
        // possibly changed framing rectangle.
        postInvalidateDelayed(
                80L,
                frame.left - 6,
                frame.top - 6,
                frame.right + 6,
                frame.bottom + 6
        );
    }

    public void setCameraRectangle(CameraRectangle cameraRectangle) {
        this.cameraRectangle = cameraRectangle;
    }
}
