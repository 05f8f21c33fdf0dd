/*
 * Stand-in for the camera device, which the test host lacks. Robolectric's camera2 shadows already
 * list cameras, open them and configure sessions; these shadows add only what they leave out:
 * completed results for the repeating preview request, with the autofocus states a caller chooses
 * and, as on a device, frames already in flight still completing after stopRepeating; and, for a
 * still capture, a real JPEG at the ImageReader's size delivered through that reader.
 */
package com.lorrerel.cameraquicktile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

public final class StandInCamera {
    /** The internal format under which the stream configuration map lists JPEG sizes. */
    private static final int JPEG_BLOB_FORMAT = 0x21;
    /** Preview frames that still complete after stopRepeating. */
    private static final int FRAMES_IN_FLIGHT = 2;

    private static volatile int[] focusStates = new int[0];
    private static volatile CameraCaptureSession session;
    private static volatile int previewFrames;
    private static final List<Integer> stillCaptureFrames = new CopyOnWriteArrayList<>();
    private static volatile CaptureRequest stillRequest;
    private static volatile ImageReader reader;
    private static volatile byte[] lastJpeg;

    private StandInCamera() {
    }

    /** Registers a camera facing the given way whose largest JPEG size is jpegSize. */
    public static void addCamera(Context context, String id, int lensFacing, int sensorOrientation,
            Size jpegSize) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(JPEG_BLOB_FORMAT, jpegSize)
                        .addOutputSize(JPEG_BLOB_FORMAT,
                                new Size(jpegSize.getWidth() / 2, jpegSize.getHeight() / 2))
                        .addOutputSize(new Size(jpegSize.getWidth() / 4, jpegSize.getHeight() / 4))
                        .build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
                .addCamera(id, characteristics);
    }

    /** The CONTROL_AF_STATE of each preview frame, in order; the preview ends after the last. */
    public static void setFocusStates(int... states) {
        focusStates = states.clone();
    }

    /** The last session that started a preview, or null. */
    public static CameraCaptureSession getSession() {
        return session;
    }

    /** For each still capture, the number of preview frames delivered before it was asked. */
    public static List<Integer> getStillCaptureFrames() {
        return stillCaptureFrames;
    }

    /** The last still capture request, as the camera received it. */
    public static CaptureRequest getStillRequest() {
        return stillRequest;
    }

    /** The reader that received the last JPEG. */
    public static ImageReader getReader() {
        return reader;
    }

    /** The last JPEG the camera delivered. */
    public static byte[] getLastJpeg() {
        return lastJpeg;
    }

    private static byte[] encodeJpeg(int width, int height) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                picture.setRGB(x, y, (255 * x / width) << 16 | (255 * y / height) << 8 | 0x80);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl realObject;
        private volatile boolean repeating;
        private volatile int inFlight;

        @Implementation
        @Override
        protected int setRepeatingRequest(final CaptureRequest request,
                final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // As on a device, a null handler means the calling thread's looper.
            final Handler frames = handler != null ? handler : new Handler(Looper.myLooper());
            final int[] states = focusStates;
            session = realObject;
            previewFrames = 0;
            stillCaptureFrames.clear();
            repeating = true;
            frames.post(new Runnable() {
                private int frame;

                @Override
                public void run() {
                    // On a device a repeating request keeps producing frames until it is stopped;
                    // here the preview also ends once the scripted states run out.
                    if (frame >= states.length || !repeating && inFlight-- <= 0) {
                        return;
                    }
                    previewFrames++;
                    callback.onCaptureCompleted(realObject, request,
                            TotalCaptureResultBuilder.newBuilder()
                                    .set(CaptureResult.CONTROL_AF_STATE, states[frame++])
                                    .build());
                    frames.post(this);
                }
            });
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            if (repeating) {
                inFlight = FRAMES_IN_FLIGHT;
            }
            repeating = false;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            stillRequest = request;
            stillCaptureFrames.add(previewFrames);
            // A frame posted to a reader's surface makes one image available to its listener.
            for (Surface target : request.getTargets()) {
                Canvas canvas = target.lockCanvas(null);
                target.unlockCanvasAndPost(canvas);
            }
            // Unlike a device, the callback and handler are never used, so no completion reaches
            // the caller for the still capture, and the sequence id is always 1.
            return 1;
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image realObject;

        @Implementation
        protected Image.Plane[] getPlanes() {
            // Each call encodes a new synthetic gradient JPEG at the image's size and records it
            // as lastJpeg, rather than returning bytes the camera wrote.
            final byte[] jpeg = encodeJpeg(getWidth(), getHeight());
            reader = ReflectionHelpers.callInstanceMethod(realObject, "getReader");
            lastJpeg = jpeg;
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(jpeg);
                }
            }};
        }
    }
}
