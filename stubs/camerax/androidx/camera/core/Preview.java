// Stand-in for CameraX (not served by the registry): the preview use case, handed to a PreviewView.
package androidx.camera.core;

public final class Preview extends UseCase {

    /** Receives the preview frames; PreviewView gives one. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
