// Stands in for the CameraX camera library (a device stand-in): the aspect ratio constant a
// preview can ask for.
package androidx.camera.core;

public final class AspectRatio {
    public static final int RATIO_4_3 = 0;

    private AspectRatio() {
    }
}
