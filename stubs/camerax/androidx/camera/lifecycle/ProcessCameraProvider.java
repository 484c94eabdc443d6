// Stand-in for CameraX (not served by the registry): hands out the one camera provider, already
// available, and keeps the use cases bound to a lifecycle owner.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
            @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
            @Override public boolean isCancelled() { return false; }
            @Override public boolean isDone() { return true; }
            @Override public ProcessCameraProvider get() { return INSTANCE; }
            @Override public ProcessCameraProvider get(long timeout, TimeUnit unit) { return INSTANCE; }
        };
    }

    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        bound.addAll(Arrays.asList(useCases));
    }

    public synchronized void unbindAll() {
        bound.clear();
    }
}
