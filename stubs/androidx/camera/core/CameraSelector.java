// Stands in for the CameraX camera library (a device stand-in): picks a camera by the side of the
// device its lens faces.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
