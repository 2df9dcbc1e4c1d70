// Stands in for the CameraX camera library (a device stand-in): the video use case, which feeds
// its output (a Recorder) and keeps the target rotation.
package androidx.camera.video;

import androidx.camera.core.UseCase;

public final class VideoCapture<T> extends UseCase {
    private final T output;
    private int targetRotation;

    private VideoCapture(T output) {
        this.output = output;
    }

    public static <T> VideoCapture<T> withOutput(T output) {
        return new VideoCapture<>(output);
    }

    public T getOutput() {
        return output;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }
}
