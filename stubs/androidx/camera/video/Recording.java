// Stands in for the CameraX camera library (a device stand-in): a running recording. Every 100 ms
// of the main looper's clock it appends a chunk of random bytes to the output file and reports a
// Status event; stop() or a write failure ends it with a Finalize event. It runs on the main
// thread.
package androidx.camera.video;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.core.util.Consumer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Executor;

public final class Recording implements AutoCloseable {
    private static final long TICK_MILLIS = 100L;
    private static final int CHUNK_BYTES = 4096;

    private final Recorder recorder;
    private final File file;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final Runnable tick = this::writeChunk;
    private long startedAt;
    private RecordingStats stats = new RecordingStats(0L, 0L);
    private boolean finalized;

    Recording(Recorder recorder, File file, Executor executor, Consumer<VideoRecordEvent> listener) {
        this.recorder = recorder;
        this.file = file;
        this.executor = executor;
        this.listener = listener;
    }

    void begin() {
        startedAt = SystemClock.uptimeMillis();
        RecordingStats current = stats;
        executor.execute(() -> listener.accept(new VideoRecordEvent.Start(current)));
        handler.postDelayed(tick, TICK_MILLIS);
    }

    /** Ends the recording with Finalize; ERROR_NO_VALID_DATA when no byte was written. Later calls do nothing. */
    public void stop() {
        if (finalized) return;
        int error = stats.getNumBytesRecorded() > 0L
            ? VideoRecordEvent.Finalize.ERROR_NONE
            : VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA;
        finish(error, null);
    }

    @Override
    public void close() {
        stop();
    }

    private void writeChunk() {
        byte[] chunk = new byte[CHUNK_BYTES];
        random.nextBytes(chunk);
        // The first chunk replaces whatever the file held; later ones append.
        try (FileOutputStream out = new FileOutputStream(file, stats.getNumBytesRecorded() > 0L)) {
            out.write(chunk);
        } catch (IOException e) {
            finish(VideoRecordEvent.Finalize.ERROR_UNKNOWN, e);
            return;
        }
        long durationNanos = (SystemClock.uptimeMillis() - startedAt) * 1_000_000L;
        RecordingStats current = new RecordingStats(durationNanos, stats.getNumBytesRecorded() + chunk.length);
        stats = current;
        executor.execute(() -> listener.accept(new VideoRecordEvent.Status(current)));
        handler.postDelayed(tick, TICK_MILLIS);
    }

    private void finish(int error, Throwable cause) {
        finalized = true;
        handler.removeCallbacks(tick);
        recorder.active = null;
        VideoRecordEvent.Finalize event = new VideoRecordEvent.Finalize(stats, new OutputResults(Uri.fromFile(file)), error, cause);
        executor.execute(() -> listener.accept(event));
    }
}
