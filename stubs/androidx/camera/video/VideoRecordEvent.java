// Stands in for the CameraX camera library (a device stand-in): the events a recording reports to
// its listener: Start, Status while it runs, and Finalize once it has ended.
package androidx.camera.video;

public abstract class VideoRecordEvent {
    private final RecordingStats recordingStats;

    VideoRecordEvent(RecordingStats recordingStats) {
        this.recordingStats = recordingStats;
    }

    public RecordingStats getRecordingStats() {
        return recordingStats;
    }

    public static final class Start extends VideoRecordEvent {
        Start(RecordingStats recordingStats) {
            super(recordingStats);
        }
    }

    public static final class Status extends VideoRecordEvent {
        Status(RecordingStats recordingStats) {
            super(recordingStats);
        }
    }

    public static final class Finalize extends VideoRecordEvent {
        public static final int ERROR_NONE = 0;
        /** Writing the output file failed; the cause says why. */
        public static final int ERROR_UNKNOWN = 1;
        public static final int ERROR_SOURCE_INACTIVE = 2;
        public static final int ERROR_FILE_SIZE_LIMIT_REACHED = 3;
        public static final int ERROR_DURATION_LIMIT_REACHED = 4;
        public static final int ERROR_NO_VALID_DATA = 5;

        private final OutputResults outputResults;
        private final int error;
        private final Throwable cause;

        Finalize(RecordingStats recordingStats, OutputResults outputResults, int error, Throwable cause) {
            super(recordingStats);
            this.outputResults = outputResults;
            this.error = error;
            this.cause = cause;
        }

        public OutputResults getOutputResults() {
            return outputResults;
        }

        public int getError() {
            return error;
        }

        /** The failure behind the error, or null. */
        public Throwable getCause() {
            return cause;
        }
    }
}
