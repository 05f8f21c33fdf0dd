/*
 * Takes one photo from a quick settings tile without showing a camera screen, then saves it,
 * indexes it and posts a notification. The constructor marks the tile busy, starts a background
 * HandlerThread and attaches a 1x1 overlay SurfaceView. Surface callbacks then drive the chain:
 * pick a camera and sizes, open the device, configure a session with the preview and JPEG
 * surfaces, and stream preview frames until the capture callback calls takePicture. The resulting
 * image goes through ImageSaver on the background thread, which writes the file, resets the tile,
 * inserts a MediaStore row, shows the notification and tears everything down. The nested receivers
 * handle the notification's share and delete actions.
 */
package com.lorrerel.cameraquicktile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.service.quicksettings.Tile;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class CameraService {
    /**
     * Maps a display rotation constant to a degree offset for getJpegOrientation, indexed by the
     * Surface.ROTATION_* values.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    // Config options
    private boolean useBackCamera;

    // Main classes
    private Context context;
    private Tile tile;

    // Background worker thread classes
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    // Necessary camera control classes
    private CameraManager cameraManager;
    private AspectRatioSurfaceView preview;
    private int sensorOrientation;
    private ImageReader imageReader;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;

    // Everything else
    private MediaActionSound shutterSound;

    static {
        // ROTATION_0 is paired with 90, ROTATION_90 with 0, ROTATION_180 with 270 and ROTATION_270
        // with 180.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Only one capture is served per instance: releaseCamera quits the thread and removes the
     * overlay, and no code here starts either again.
     */
    CameraService(Context context, Tile tile, boolean useBackCamera) {
        this.context = context;
        this.tile = tile;
        this.useBackCamera = useBackCamera;

        // The tile stays unavailable with the capturing label until ImageSaver.run sets it back to
        // active.
        tile.setState(Tile.STATE_UNAVAILABLE);
        tile.setLabel(context.getString(R.string.tile_capturing));
        tile.updateTile();

        // Start background worker thread.
        backgroundThread = new HandlerThread("background");
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        backgroundThread.start();
        // Camera, session, image reader and capture callbacks are all delivered through this
        // handler, so they run one at a time on the same thread.
        backgroundHandler = new Handler(backgroundThread.getLooper());

        // Set up the camera manager
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        // Set up an invisible suface for capture
        preview = new AspectRatioSurfaceView(context);
        // The callback is registered before addView attaches the window, so the first
        // surfaceCreated and surfaceChanged calls reach it.
        preview.getHolder().addCallback(surfaceCallback);
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).addView(preview,
                new WindowManager.LayoutParams(1, 1,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.RGBA_8888));
        // The window is 1x1 and nearly transparent, but it still gives the camera a real surface
        // to stream preview frames into.
        preview.setZOrderOnTop(true);
        preview.getHolder().setFormat(PixelFormat.RGBA_8888);
        preview.setAlpha(0.1f);

        // Create sounds
        shutterSound = new MediaActionSound();
        // Loading the click ahead of time lets the play call in ImageSaver.run sound without
        // waiting for the load.
        shutterSound.load(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * The result is the rotation offset plus the sensor orientation plus 270, wrapped into 0..359.
     * With ROTATION_0 and a sensor at 90 this gives (90+90+270)%360 = 90, and with ROTATION_90 it
     * gives (0+90+270)%360 = 0. sensorOrientation is set in surfaceChanged and is 0 before that.
     */
    private int getJpegOrientation(final int rotation) {
        return (ORIENTATIONS.get(rotation) + sensorOrientation + 270) % 360;
    }

    /**
     * Keeps only sizes within maxWidth x maxHeight whose shape matches aspectRatio. It prefers the
     * smallest of those that cover width x height, then the largest that does not, and finally
     * falls back to the first available size.
     */
    private Size chooseSize(Size[] availableSizes, int width, int height, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> tooSmall = new ArrayList<>();

        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size availableSize: availableSizes)
        {
            // Ensure that we won't go bigger than the display can handle
            //noinspection SuspiciousNameCombination
            if (availableSize.getWidth() > maxWidth || availableSize.getHeight() > maxHeight) {
                continue;
            }

            // Ensure that our ratio is correct
            if(availableSize.getHeight() != availableSize.getWidth() * h / w) {
                continue;
            }

            // Qualify the size
            if (availableSize.getWidth() >= width && availableSize.getHeight() >= height) {
                bigEnough.add(availableSize);
            } else {
                tooSmall.add(availableSize);
            }
        }

        // Choose the smallest size that's at least as large as the desired,
        // or choose the largest that will fit on screen
        Size suggestedSize;
        if (bigEnough.size() > 0) {
            suggestedSize = Collections.min(bigEnough, new SizeComparator());
        } else if (tooSmall.size() > 0) {
            suggestedSize = Collections.max(tooSmall, new SizeComparator());
        } else {
            Log.e("CameraService", "Couldn't find any suitable preview size");
            // This fallback ignores both the bounds and the ratio, and an empty array would throw
            // here.
            suggestedSize = availableSizes[0];
        }

        return suggestedSize;
    }

    /**
     * Builds a still-capture request that targets only the ImageReader and rotates the JPEG to the
     * current display rotation. It stops the repeating preview, then submits a single capture. The
     * image arrives through onImageAvailableListener and not through a capture callback.
     */
    private void takePicture() {
        if(captureSession != null) {
            try {
                final CaptureRequest.Builder captureRequest
                        = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureRequest.addTarget(imageReader.getSurface());

                int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                captureRequest.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(rotation));

                try {
                    // Stopping the repeating preview first means the single still request is not
                    // queued behind further preview frames.
                    captureSession.stopRepeating();
                    // The callback and handler are null because completion is observed only
                    // through the ImageReader listener.
                    captureSession.capture(captureRequest.build(), null, null);
                } catch (CameraAccessException e) {
                    Log.e("CameraService", "Failed to file actual capture request", e);
                }
            } catch (CameraAccessException e) {
                Log.e("CameraService", "Failed to build actual capture request", e);
            }
        } else {
            // Reached when onConfigured has not run yet or onClosed has already cleared the
            // session.
            Log.e("CameraService", "User attempted to perform a capture outside our session");
        }
    }

    /**
     * The ImageReader delivers this on backgroundHandler (registered in surfaceChanged). Posting
     * ImageSaver to the same handler makes the save run as a separate message after this one
     * returns.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {
        // We do not need to run this on the UI thread, so put it on the background
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // The acquired Image belongs to the ImageSaver from here on, and its run method closes
            // it in a finally block. The reader holds at most 2 images.
            backgroundHandler.post(new ImageSaver(imageReader.acquireNextImage()));
        }
    };

    // This is a runnable so that we can made sure it runs in the background thread
    private class ImageSaver implements Runnable {
        /**
         * Owned until run's finally block closes it; the Image must not be used after that.
         */
        private Image image;

        ImageSaver(Image image) {
            this.image = image;
        }

        /**
         * The session is closed before the device, and the finally block still closes the device
         * if closing the session throws. Both fields are nulled so later checks in takePicture and
         * surfaceChanged see them as gone.
         */
        private void releaseCamera() {
            try {
                // Stop sessions before closing AutoCloseables
                if(captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }
            } finally {
                if(cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
            }

            // Handle background stuff
            backgroundThread.quitSafely();

            if(imageReader != null) {
                // run's finally block closes the image before calling here, so the reader is
                // closed with no image outstanding.
                imageReader.close();
            }

            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).removeView(preview);
            shutterSound.release();
        }

        /**
         * Decodes the saved file and builds share, delete and view actions around the MediaStore
         * Uri. It renders a desaturated banner and a square icon from the photo, then posts under
         * a per-camera id. A new capture from the same camera therefore replaces the earlier
         * notification, while a photo and a selfie can be shown side by side.
         */
        private void showNotification(File imageFile, Uri insertResult) {
            // Create bitmap for the notifications
            Bitmap sharePreview = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

            // Create the share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, insertResult);
            // The chooser fires the IntentSender once a target is picked, and the matching
            // receiver then cancels this notification.
            shareIntent = Intent.createChooser(
                    shareIntent,
                    null,
                    PendingIntent.getBroadcast(context, 0,
                            new Intent(context, useBackCamera ? TargetChosenReceiver.class : SelfieTargetChosenReceiver.class),
                            PendingIntent.FLAG_ONE_SHOT |
                                    PendingIntent.FLAG_CANCEL_CURRENT).getIntentSender());
            // CLEAR_TASK together with NEW_TASK starts the chooser in a fresh task, because the
            // context here is not an activity.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Create share button
            PendingIntent sharePendingIntent = PendingIntent.getActivity(context,
                    useBackCamera ? R.id.notification : R.id.notification_selfie, shareIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            Notification.Action.Builder shareAction = new Notification.Action.Builder(null,
                    context.getResources().getString(R.string.notification_image_share_action),
                    sharePendingIntent);

            // Create delete intent
            PendingIntent deleteRequestIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, useBackCamera ? DeleteScreenshotReceiver.class : DeleteSelfieReceiver.class)
                            .putExtra("uri_id", insertResult.toString()), PendingIntent.FLAG_ONE_SHOT |
                            PendingIntent.FLAG_CANCEL_CURRENT);
            Notification.Action.Builder deleteAction = new Notification.Action.Builder(null,
                    context.getResources().getString(R.string.notification_image_delete_action),
                    deleteRequestIntent);

            // Create browse intent
            Intent browseIntent = new Intent(Intent.ACTION_VIEW);
            browseIntent.setDataAndType(insertResult, "image/jpg");
            browseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Create bitmaps for the notification
            int iconDimensions = context.getResources()
                    .getDimensionPixelSize(R.dimen.notification_icon_height);
            // A non-positive panel width falls back to the full real display width.
            int thumbnailWidth = context.getResources()
                    .getDimensionPixelSize(R.dimen.notification_panel_width);
            if (thumbnailWidth <= 0) {
                Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();

                // Use the real display metrics so we get the nav bar and cutouts
                DisplayMetrics dm = new DisplayMetrics();
                // getRealMetrics counts the navigation bar and cutout areas that getMetrics leaves
                // out.
                display.getRealMetrics(dm);
                thumbnailWidth = dm.widthPixels;
            }
            int thumbnailHeight = context.getResources()
                    .getDimensionPixelSize(R.dimen.notification_max_height);
            int previewWidth = sharePreview.getWidth();
            int previewHeight = sharePreview.getHeight();

            // Prepare canvas stuff
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            ColorMatrix desat = new ColorMatrix();
            // A saturation of 0.25 keeps a quarter of the colour, and the same paint is used for
            // both the thumbnail and the icon.
            desat.setSaturation(0.25f);
            paint.setColorFilter(new ColorMatrixColorFilter(desat));
            Matrix matrix = new Matrix();

            // Prepare thumb
            Bitmap thumbnail = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeFile(imageFile.getAbsolutePath()), thumbnailWidth, thumbnailHeight, false);
            float thumbnailScale = Math.max((float) thumbnailWidth / previewWidth,
                    (float) thumbnailHeight / previewHeight);
            matrix.setScale(thumbnailScale, thumbnailScale);
            matrix.postTranslate((thumbnailWidth - (thumbnailScale * previewWidth)) / 2f,
                    (thumbnailHeight - (thumbnailScale * previewHeight)) / 2f);
            canvas.setBitmap(thumbnail);
            canvas.drawBitmap(sharePreview, matrix, paint);
            // Washes the drawn image with translucent white.
            canvas.drawColor(0x40FFFFFF);
            // Detaching the bitmap lets the same Canvas be reused for the icon.
            canvas.setBitmap(null);

            // Prepare icon
            float iconScale = (float) iconDimensions / Math.min(previewWidth, previewHeight);
            Bitmap icon = Bitmap.createBitmap(iconDimensions, iconDimensions,
                    sharePreview.getConfig());
            // setScale replaces the whole matrix, so the translation used for the thumbnail does
            // not carry over.
            matrix.setScale(iconScale, iconScale);
            matrix.postTranslate((iconDimensions - (iconScale * previewWidth)) / 2f,
                    (iconDimensions - (iconScale * previewHeight)) / 2f);
            canvas.setBitmap(icon);
            canvas.drawBitmap(sharePreview, matrix, paint);
            canvas.drawColor(0x40FFFFFF);
            canvas.setBitmap(null);

            // Create expanded notification style
            Notification.BigPictureStyle pictureStyle = new Notification.BigPictureStyle()
                    .bigPicture(thumbnail);

            // Create notification
            Notification.Builder notificationBuilder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_camera)
                    .setContentTitle(useBackCamera ?
                            context.getString(R.string.notification_image_captured) :
                            context.getString(R.string.notification_selfie_captured))
                    .setContentText(context.getString(R.string.notification_image_captured_open))
                    .setContentIntent(PendingIntent.getActivity(context, 0,
                            browseIntent, 0))
                    .setLargeIcon(icon)
                    .setAutoCancel(true)
                    .addAction(shareAction.build())
                    .addAction(deleteAction.build())
                    .setStyle(pictureStyle);

            // Send notification
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id must match the one cancelled by TargetChosenReceiver or
            // SelfieTargetChosenReceiver and by the delete receivers.
            notificationManager.notify(useBackCamera ? R.id.notification : R.id.notification_selfie, notificationBuilder.build());
        }

        /**
         * The file is written before the MediaStore insert so the row's SIZE reflects the bytes
         * written. The finally block closes the image and releases the camera whether or not the
         * save succeeds.
         */
        @Override
        public void run() {
            try {
                // Play the sound!
                shutterSound.play(MediaActionSound.SHUTTER_CLICK);

                // Create time stamp for file and media library
                String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
                        .format(new Date(System.currentTimeMillis()));
                // The name is a prefix for the camera kind plus a timestamp with one-second
                // resolution, under Pictures/CameraTile.
                String filename = String.format(useBackCamera ? "Image_%s.jpg" : "Selfie_%s.jpg", timeStamp);

                // Set up the file we want to output to
                File imageOutputDirectory = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "CameraTile");
                File imageOutputFile = new File(imageOutputDirectory, filename);
                // mkdirs returns false when the folder already exists, and its result is not
                // checked.
                imageOutputDirectory.mkdirs();

                // Finally, output the image to the file
                try (FileOutputStream output = new FileOutputStream(imageOutputFile)) {
                    Log.i("CameraService", "Retrieved image is" + (image.getFormat() == ImageFormat.JPEG ? "" : "n't") + " a JPEG");
                    // A JPEG Image has one plane holding the compressed bytes, and remaining() is
                    // their length.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    Log.i("CameraService", "Captured image size: " + image.getWidth() + "x" + image.getHeight());

                    byte[] imageData = new byte[buffer.remaining()];
                    buffer.get(imageData);
                    output.write(imageData);

                    // When we're done, reset the tile
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.setLabel(useBackCamera ? context.getString(R.string.take_photo) : context.getString(R.string.take_selfie));
                    tile.updateTile();

                    // Push completion notification
                    long timestamp = System.currentTimeMillis();
                    // MediaStore keeps DATE_TAKEN in milliseconds but DATE_ADDED and DATE_MODIFIED
                    // in seconds, hence the two values.
                    long timestampInSeconds = timestamp / 1000;
                    ContentValues imageMetadata = new ContentValues();
                    ContentResolver imageMetadataResolver = context.getContentResolver();
                    imageMetadata.put(MediaStore.Images.Media.DATA, imageOutputFile.getAbsolutePath());
                    imageMetadata.put(MediaStore.Images.Media.TITLE, filename);
                    imageMetadata.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                    imageMetadata.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);
                    imageMetadata.put(MediaStore.Images.Media.DATE_ADDED, timestampInSeconds);
                    imageMetadata.put(MediaStore.Images.Media.DATE_MODIFIED, timestampInSeconds);
                    imageMetadata.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                    imageMetadata.put(MediaStore.Images.Media.WIDTH, image.getWidth());
                    imageMetadata.put(MediaStore.Images.Media.HEIGHT, image.getHeight());
                    // FileOutputStream does not buffer, so length() already counts the bytes
                    // written above even though the stream is still open.
                    imageMetadata.put(MediaStore.Images.Media.SIZE, imageOutputFile.length());
                    // The returned content Uri is the one handed to the share, delete and view
                    // intents.
                    Uri insertResult = imageMetadataResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            imageMetadata);

                    showNotification(imageOutputFile, insertResult);
                } catch (FileNotFoundException e) {
                    Log.e("CameraService", "Unable to open output file for writing", e);
                } catch (IOException e) {
                    Log.e("CameraService", "Failed to write the image to the output file", e);
                }
            } finally {
                // Release image
                image.close();

                releaseCamera();
            }
        }
    }

    /**
     * captureDone lives in this single callback object, so it is shared by every repeating request
     * the session makes. Once it is true, later preview frames never trigger another capture.
     */
    private final CameraCaptureSession.StateCallback sessionCallback
            = new CameraCaptureSession.StateCallback() {
        // Continuously capture images from the camera and do focus estimation to get a good picture
        boolean captureDone = false;

        @Override
        public void onClosed(CameraCaptureSession session) { captureSession = null; }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Only logs; no session is stored and no preview starts.
            Log.e("CameraService", "Configuration error on device '" + cameraDevice.getId());
        }

        @Override
        public void onConfigured(final CameraCaptureSession session) {
            Log.i("CameraService", "Finished configuring camera outputs");

            // Stored so takePicture, which runs from the capture callback, can reach the session.
            captureSession = session;

            SurfaceHolder holderObject = preview.getHolder();

            if(holderObject == null) {
                Log.e("CameraService", "Holder didn't exist when trying to formulate preview request");
                return;
            }

            try {
                final CaptureRequest.Builder previewRequest
                        = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // Only the overlay surface is targeted, so the ImageReader receives nothing until
                // takePicture's still request.
                previewRequest.addTarget(holderObject.getSurface());
                previewRequest.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                previewRequest.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

                try {
                    // The handler is null, so callbacks go to the calling thread's looper, which
                    // here is the background thread that runs onConfigured. focusLockedFrames
                    // belongs to this one callback object.
                    session.setRepeatingRequest(previewRequest.build(), new CameraCaptureSession.CaptureCallback() {
                        private int focusLockedFrames = 0;

                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);

                            Log.d( "Auto Focus", result.get(CaptureResult.CONTROL_AF_STATE).toString());
                            if(result.get(CaptureResult.CONTROL_AE_STATE) != null) {
                                Log.d( "Auto Exposure", result.get(CaptureResult.CONTROL_AE_STATE).toString());
                            }


                            boolean shouldCapture = false;

                            // The front camera does no focus wait. The first completed preview
                            // frame asks for the capture; frames still in flight after
                            // stopRepeating do not.
                            if(!useBackCamera) {
                                // Just take the picture
                                shouldCapture = !captureDone;
                                captureDone = true;
                            } else if(result.get(CaptureResult.CONTROL_AF_STATE) == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED && !captureDone) {
                                // The counter is checked before it is incremented, so the capture
                                // fires on the eleventh frame reported as PASSIVE_FOCUSED. It is
                                // never reset, so those frames need not be consecutive.
                                if(focusLockedFrames >= 10) {
                                    shouldCapture = true;
                                    captureDone = true;
                                }

                                focusLockedFrames++;
                            }

                            if(shouldCapture) {
                                takePicture();
                            }
                        }

                    }, null);
                } catch (CameraAccessException e) {
                    Log.e("CameraService", "Failed to make repeating preview request", e);
                }
            } catch (CameraAccessException e) {
                Log.e("CameraService", "Failed to build preview request", e);
            }
        }
    };

    /**
     * onDisconnected and onError close the device and stop the background thread. onOpened stores
     * the device and asks for a session.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.e("CameraService", "Camera was disconnected");
            camera.close();
            backgroundThread.quitSafely();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e("CameraService", "State error on device '" + camera.getId() + "': code " + error);
            camera.close();
            backgroundThread.quitSafely();
        }

        @Override
        public void onOpened(CameraDevice camera) {
            Log.i("CameraService", "Successfully opened camera");

            // The field is set before the session is requested, because onConfigured and
            // takePicture read cameraDevice.
            cameraDevice = camera;

            // Configure the outputs
            try {
                // A camera2 request may only target surfaces named when the session was created,
                // so both the preview surface and the JPEG reader surface are listed here. Session
                // callbacks arrive on backgroundHandler.
                camera.createCaptureSession(Arrays.asList(preview.getHolder().getSurface(), imageReader.getSurface()), sessionCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                Log.e("CameraService", "Failed to create a capture session", e);
            }
        }
    };

    /**
     * Works in two phases. The first surfaceChanged with no cameraId picks a camera, creates the
     * ImageReader and sets the aspect ratio. A later surfaceChanged, with the id set, opens the
     * camera once.
     */
    private final SurfaceHolder.Callback surfaceCallback =
            new SurfaceHolder.Callback() {
                // Guards against opening twice when surfaceChanged repeats; surfaceCreated clears
                // it.
                private boolean openAttempted;
                private String cameraId;

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.i("CameraService", "Surface created");

                    // A new surface restarts both phases from camera selection.
                    cameraId = null;
                    openAttempted = false;
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if(cameraId == null) {
                        try {
                            // The loop variable hides the field of the same name, so the field is
                            // set through this.cameraId.
                            for(String cameraId : cameraManager.getCameraIdList()) {
                                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                                if(useBackCamera) {
                                    // Any camera not facing the requested way is skipped.
                                    if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraMetadata.LENS_FACING_BACK) {
                                        continue;
                                    }
                                } else {
                                    if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraMetadata.LENS_FACING_FRONT) {
                                        continue;
                                    }
                                }

                                Log.i("CameraService", "Found a camera");

                                StreamConfigurationMap streamConfigurationMap = characteristics.get(
                                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                                // Assertions are normally disabled at runtime, so this line does
                                // not stop a null map.
                                assert streamConfigurationMap != null;

                                // The largest JPEG size by area is used both as the capture size
                                // and as the aspect ratio target for the preview size.
                                Size largestSize = Collections.max(Arrays.asList(
                                        streamConfigurationMap.getOutputSizes(ImageFormat.JPEG)),
                                        new SizeComparator());
                                Log.i("CameraService", "Capture size: " + largestSize);
                                imageReader = ImageReader.newInstance(largestSize.getWidth(),
                                        largestSize.getHeight(), ImageFormat.JPEG, 2);
                                imageReader.setOnImageAvailableListener(
                                        onImageAvailableListener, backgroundHandler);

                                // Stored for getJpegOrientation, which uses it in takePicture.
                                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                                boolean swappedDimensions = false;
                                int displayRotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                                // Width and height are swapped when the display and the sensor are
                                // a quarter turn apart. For example, ROTATION_0 with a sensor at
                                // 90 or 270 swaps, and ROTATION_90 with a sensor at 0 or 180
                                // swaps.
                                switch (displayRotation) {
                                    case Surface.ROTATION_0:
                                    case Surface.ROTATION_180:
                                        if (sensorOrientation == 90 || sensorOrientation == 270) {
                                            swappedDimensions = true;
                                        }
                                        break;

                                    case Surface.ROTATION_90:
                                    case Surface.ROTATION_270:
                                        if (sensorOrientation == 0 || sensorOrientation == 180) {
                                            swappedDimensions = true;
                                        }
                                        break;

                                    default:
                                        Log.e("CameraService", "Display rotation is invalid: " + displayRotation);
                                        break;
                                }

                                Point displaySize = new Point();
                                ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                                        .getSize(displaySize);
                                int rotatedPreviewWidth = width;
                                int rotatedPreviewHeight = height;
                                int maxPreviewWidth = displaySize.x;
                                int maxPreviewHeight = displaySize.y;

                                if (swappedDimensions) {
                                    rotatedPreviewWidth = height;
                                    rotatedPreviewHeight = width;
                                    maxPreviewWidth = displaySize.y;
                                    maxPreviewHeight = displaySize.x;
                                }

                                // The preview bounds are capped at 1920x1080 even on larger
                                // displays.
                                if (maxPreviewWidth > 1920) {
                                    maxPreviewWidth = 1920;
                                }

                                if (maxPreviewHeight > 1080) {
                                    maxPreviewHeight = 1080;
                                }

                                Size previewSize = chooseSize(streamConfigurationMap.getOutputSizes(SurfaceTexture.class),
                                        rotatedPreviewWidth, rotatedPreviewHeight,
                                        maxPreviewWidth, maxPreviewHeight,
                                        largestSize);

                                // In portrait the preview dimensions are passed swapped, height
                                // first.
                                if (context.getResources().getConfiguration().orientation ==
                                        Configuration.ORIENTATION_LANDSCAPE) {
                                    preview.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                                } else {
                                    preview.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                                }

                                this.cameraId = cameraId;

                                // Returning leaves openAttempted false, so the camera is opened by
                                // the next surfaceChanged call.
                                return;
                            }
                        } catch (CameraAccessException e) {
                            Log.e("CameraService", "Unable to list cameras", e);
                        }
                        // Reached when no camera faces the requested way or listing threw.
                        // cameraId stays null, so the next surfaceChanged searches again.
                        Log.e("CameraService", "Didn't find any back-facing cameras");
                    } else {
                        if(!openAttempted) {
                            // The flag is left false in this branch, so a later surfaceChanged
                            // tries again.
                            if (cameraDevice != null) {
                                Log.e("CameraService", "Aborting camera open because it hadn't been closed");
                            } else {
                                // Once we receive width and height we have enough information to
                                // start the camera
                                try {
                                    cameraManager.openCamera(this.cameraId, cameraStateCallback, backgroundHandler);
                                } catch (CameraAccessException | SecurityException e) {
                                    Log.e("CameraService", "Failed to configure output surface", e);
                                }

                                // Set even when openCamera threw, so a failed open is not retried
                                // on later surface changes.
                                openAttempted = true;
                            }
                        }
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.i("CameraService", "Surface destroyed");
                    // Detaches this callback so a destroyed surface triggers no further steps.
                    holder.removeCallback(this);
                }
            };

    /**
     * Orders sizes by pixel area, the product of width and height.
     */
    private class SizeComparator implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            return compareArea(lhs, rhs);
        }

        public int compareArea(Size lhs, Size rhs) {
            // The products are computed as long so large sizes cannot overflow int, and signum
            // reduces the result to -1, 0 or 1. For example, 4000x3000 (12,000,000) against
            // 1920x1080 (2,073,600) gives 1.
            return Long.signum( (long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Deletes a content Uri through the ContentResolver on an AsyncTask worker thread, not on the
     * receiver's thread.
     */
    private static class DeleteUriTask extends AsyncTask<Uri, Void, Void> {
        private Context context;

        DeleteUriTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Uri... values) {
            // Deletes only when exactly one Uri is passed; any other count does nothing.
            if (values.length == 1) {
                Uri uri = values[0];
                context.getContentResolver().delete(uri, null, null);
            }
            return null;
        }
    }

    /**
     * Runs when the share chooser reports a chosen target and removes the back-camera
     * notification.
     */
    public static class TargetChosenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d( "Notification", "Clearing!");

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.notification);
        }
    }

    /**
     * Same as TargetChosenReceiver, but removes the selfie notification id.
     */
    public static class SelfieTargetChosenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d( "Notification", "Clearing!");

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.notification_selfie);
        }
    }

    /**
     * Only acts when a uri_id extra is present. It removes the back-camera notification and then
     * deletes the MediaStore row for that Uri in the background.
     */
    public static class DeleteScreenshotReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("uri_id")) {
                Log.d("Notification", "Clearing!");

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Uri imageUri = Uri.parse(intent.getStringExtra("uri_id"));
                notificationManager.cancel(R.id.notification);
                new DeleteUriTask(context).execute(imageUri);
            }
        }
    }

    /**
     * Same as DeleteScreenshotReceiver, but cancels the selfie notification id.
     */
    public static class DeleteSelfieReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("uri_id")) {
                Log.d("Notification", "Clearing!");

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Uri imageUri = Uri.parse(intent.getStringExtra("uri_id"));
                notificationManager.cancel(R.id.notification_selfie);
                new DeleteUriTask(context).execute(imageUri);
            }
        }
    }
}
