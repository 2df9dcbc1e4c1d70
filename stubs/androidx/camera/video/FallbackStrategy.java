// Stands in for the CameraX camera library (a device stand-in): which quality to use when none in
// a quality selector's list is supported.
package androidx.camera.video;

public final class FallbackStrategy {
    private final Quality quality;

    private FallbackStrategy(Quality quality) {
        this.quality = quality;
    }

    /** The nearest quality below the given one, or else above it. */
    public static FallbackStrategy lowerQualityOrHigherThan(Quality quality) {
        return new FallbackStrategy(quality);
    }
}
