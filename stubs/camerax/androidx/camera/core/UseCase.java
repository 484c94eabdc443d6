// Stand-in for CameraX (not served by the registry): a use case that ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {
}
