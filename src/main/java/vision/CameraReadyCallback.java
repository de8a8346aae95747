/*
 * Callback interface with one method that takes a single boolean flag.
 */
package vision;

public interface CameraReadyCallback {
    void onReady(boolean initialized);
}
