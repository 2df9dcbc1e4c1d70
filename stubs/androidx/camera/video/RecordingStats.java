// Stands in for the CameraX camera library (a device stand-in): how much a recording has written
// so far.
package androidx.camera.video;

public final class RecordingStats {
    private final long recordedDurationNanos;
    private final long numBytesRecorded;

    RecordingStats(long recordedDurationNanos, long numBytesRecorded) {
        this.recordedDurationNanos = recordedDurationNanos;
        this.numBytesRecorded = numBytesRecorded;
    }

    public long getRecordedDurationNanos() {
        return recordedDurationNanos;
    }

    public long getNumBytesRecorded() {
        return numBytesRecorded;
    }
}
