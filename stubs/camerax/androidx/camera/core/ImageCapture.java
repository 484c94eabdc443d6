// Stand-in for CameraX (not served by the registry). takePicture stands in for the camera sensor:
// it writes a real JPEG frame at the requested quality into the given file, on the given executor,
// then calls the callback there; a write failure goes to onError.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_FILE_IO = 1;

    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private final int captureMode;
    private final int jpegQuality;

    private ImageCapture(int captureMode, int jpegQuality) {
        this.captureMode = captureMode;
        this.jpegQuality = jpegQuality;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        executor.execute(() -> {
            try {
                writeFrame(options.file);
            } catch (IOException e) {
                callback.onError(new ImageCaptureException(ERROR_FILE_IO, "Écriture impossible : " + e.getMessage(), e));
                return;
            }
            callback.onImageSaved(new OutputFileResults(Uri.fromFile(options.file)));
        });
    }

    /**
     * Une image de scène : un ciel, un sol et l'heure de prise en barres noires et blanches, pour que
     * chaque cliché diffère. Les pixels sont posés directement : hors du mode graphique NATIVE de
     * Robolectric, ce que dessine un Canvas n'atteint pas le bitmap.
     */
    private void writeFrame(File file) throws IOException {
        int[] pixels = new int[FRAME_WIDTH * FRAME_HEIGHT];
        int horizon = FRAME_WIDTH * (FRAME_HEIGHT * 3 / 5);
        Arrays.fill(pixels, 0, horizon, Color.rgb(135, 185, 235));
        Arrays.fill(pixels, horizon, pixels.length, Color.rgb(120, 110, 90));
        long time = System.nanoTime();
        for (int y = 20; y < 40; y++) {
            for (int x = 0; x < 64 * 8; x++) {
                pixels[y * FRAME_WIDTH + 20 + x] = ((time >>> (x / 8)) & 1) == 1 ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap frame = Bitmap.createBitmap(pixels, FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)) {
                throw new IOException("compression JPEG refusée");
            }
        } finally {
            frame.recycle();
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static final class Builder {
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;
        private int jpegQuality = 95;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setJpegQuality(int jpegQuality) {
            this.jpegQuality = jpegQuality;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode, jpegQuality);
        }
    }
}
