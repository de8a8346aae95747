/*
 * Tests the ML Kit camera source against the shadow camera. Setup registers the back camera with
 * an extra 1280x960 preview size and builds the source with a detector that returns null from
 * every call. The tests check the preview size chosen for the screen shape and the placement of a
 * scan window whose size was set before the camera opened.
 */
package com.prilano.barcodeapp.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.prilano.barcodeapp.ui.AppStartTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import common.PrefsUtil;

/**
 * The ML Kit scanner's camera source on the shadow device's portrait 320x470 screen, with a
 * detector that finds nothing (ML Kit's own cannot load here).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSourceTest {
    CameraSource source;

    @Before
    public void phone() {
        AppStartTest.phone(true);
        // The camera is opened only to reach its `Parameters` and is then released, so the source
        // can open it again itself.
        Camera camera = Camera.open(0);
        // 640x480 is also the camera's default preview size; 1280x960 has the same 4:3 shape.
        shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 960);
        camera.release();
        // The dynamic proxy implements `BarcodeScanner` and answers every method with null, so no
        // barcode is ever detected.
        BarcodeScanner detector = (BarcodeScanner) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BarcodeScanner.class}, (proxy, method, args) -> null);
        source = new CameraSource.Builder(RuntimeEnvironment.getApplication(), detector)
                .setPreferences(PrefsUtil.getPreferences(RuntimeEnvironment.getApplication())).build();
    }

    @Test
    public void portraitScreenGetsTheLargestPreviewOfItsShape() {
        source.openCamera().release();
        // Of the two 4:3 sizes, 640x480 and 1280x960, the larger one is picked.
        assertEquals(new Point(1280, 960), source.getCameraResolution());
    }

    @Test
    public void scanWindowSetBeforeTheCameraOpensIsCentredOnceItDoes() {
        CameraRectangle window = new CameraRectangle(source);
        window.setManualSize(200, 100);
        SurfaceView surface = new SurfaceView(RuntimeEnvironment.getApplication());
        source.start(surface, surface.getHolder());
        // The 200x100 window is centred on the 320x470 screen. The left edge is (320-200)/2 = 60
        // and the top edge is (470-100)/2 = 185, which gives a right edge of 260 and a bottom edge
        // of 285.
        assertEquals(new Rect(60, 185, 260, 285), window.getScreenRect());
        source.stop();
    }
}
