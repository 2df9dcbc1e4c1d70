// Stands in for the CameraX camera library (a device stand-in): an ordered list of video qualities
// to try, with a fallback.
package androidx.camera.video;

import java.util.ArrayList;
import java.util.List;

public final class QualitySelector {
    private final List<Quality> qualities;
    private final FallbackStrategy fallback;

    private QualitySelector(List<Quality> qualities, FallbackStrategy fallback) {
        this.qualities = qualities;
        this.fallback = fallback;
    }

    public static QualitySelector fromOrderedList(List<Quality> qualities, FallbackStrategy fallback) {
        return new QualitySelector(new ArrayList<>(qualities), fallback);
    }
}
