// Stands in for the CameraX camera library (a device stand-in): the video qualities a recorder can
// be asked for.
package androidx.camera.video;

public final class Quality {
    public static final Quality SD = new Quality();
    public static final Quality HD = new Quality();
    public static final Quality FHD = new Quality();

    private Quality() {
    }
}
