/*
 * Callback interface whose single method receives a CameraFragment.
 */
package scanner;

public interface CameraCallback {
    void onCameraReady(CameraFragment fragment);
}
