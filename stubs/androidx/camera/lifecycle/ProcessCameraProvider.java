// Stands in for the CameraX camera library (a device stand-in): the process-wide camera provider.
// The stand-in device has a back and a front camera; binding records which use cases are in use.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Set<UseCase> bound = new HashSet<>();

    private ProcessCameraProvider() {
    }

    /** The provider is ready at once, so the returned future is already complete. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(INSTANCE);
            return "ProcessCameraProvider";
        });
    }

    public boolean hasCamera(CameraSelector selector) {
        return selector == CameraSelector.DEFAULT_BACK_CAMERA || selector == CameraSelector.DEFAULT_FRONT_CAMERA;
    }

    /** Throws IllegalArgumentException when no camera matches the selector. */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (!hasCamera(selector)) {
            throw new IllegalArgumentException("No camera matches the selector");
        }
        bound.addAll(Arrays.asList(useCases));
    }

    public void unbind(UseCase... useCases) {
        bound.removeAll(Arrays.asList(useCases));
    }
}
