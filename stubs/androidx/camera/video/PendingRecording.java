// Stands in for the CameraX camera library (a device stand-in): a recording that is set up but not
// started yet.
package androidx.camera.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import java.util.concurrent.Executor;

public final class PendingRecording {
    private final Recorder recorder;
    private final Context context;
    private final FileOutputOptions outputOptions;
    private boolean audioEnabled;

    PendingRecording(Recorder recorder, Context context, FileOutputOptions outputOptions) {
        this.recorder = recorder;
        this.context = context;
        this.outputOptions = outputOptions;
    }

    /** Throws SecurityException when the microphone permission is not granted. */
    public PendingRecording withAudioEnabled() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Audio recording needs the RECORD_AUDIO permission");
        }
        audioEnabled = true;
        return this;
    }

    /**
     * Starts recording to the output file; events go to the listener on the executor. Throws
     * IllegalStateException while the recorder still has a recording that has not finalized.
     */
    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        if (recorder.active != null) {
            throw new IllegalStateException("The recorder already has an active recording");
        }
        Recording recording = new Recording(recorder, outputOptions.file, executor, listener);
        recorder.active = recording;
        recording.begin();
        return recording;
    }
}
