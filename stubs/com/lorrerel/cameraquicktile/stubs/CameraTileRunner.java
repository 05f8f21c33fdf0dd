/*
 * The start command's runner. It plays the host's part and no more: it registers a back and a front
 * camera with the stand-in camera, grants the permissions, sets up each tile service and taps it,
 * plays the overlay surface's callbacks as the window system would, waits for the capture, and
 * prints what the app left behind.
 */
package com.lorrerel.cameraquicktile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.provider.MediaStore;
import android.service.quicksettings.TileService;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lorrerel.cameraquicktile.PhotoTileService;
import com.lorrerel.cameraquicktile.R;
import com.lorrerel.cameraquicktile.SelfieTileService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.Session.class, StandInCamera.JpegImage.class})
public class CameraTileRunner {
    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        StandInCamera.addCamera(app, "0", CameraMetadata.LENS_FACING_BACK, 90, new Size(640, 480));
        StandInCamera.addCamera(app, "1", CameraMetadata.LENS_FACING_FRONT, 270, new Size(320, 240));
        grantPermissions();
        int[] focusStates = new int[14];
        Arrays.fill(focusStates, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
        focusStates[0] = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        focusStates[1] = CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN;
        focusStates[2] = CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN;
        StandInCamera.setFocusStates(focusStates);

        for (Class<? extends TileService> tileClass : Arrays.asList(PhotoTileService.class, SelfieTileService.class)) {
            TileService service = Robolectric.setupService(tileClass);
            tap(service).join(10_000);
            report(service, tileClass == PhotoTileService.class ? R.id.notification : R.id.notification_selfie);
        }
    }

    /** Grants what the manifest asks for, as a user would. */
    public static void grantPermissions() {
        // All three are granted at once here, including SYSTEM_ALERT_WINDOW, which on a device the
        // user grants on a separate settings screen rather than through a runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Taps the tile, then plays surfaceCreated and surfaceChanged on the overlay it adds: the first
     * surfaceChanged picks the camera, the one after the relayout opens it. Returns the capture
     * thread that the tap started.
     */
    public static Thread tap(TileService service) {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        service.onClick();
        // The capture thread idles until the camera opens, so it is found before that.
        Thread worker = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().equals("background")) {
                worker = thread;
            }
        }

        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        SurfaceView overlay = (SurfaceView) views.get(views.size() - 1);
        SurfaceHolder holder = overlay.getHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
            callback.surfaceCreated(holder);
            // A window system reports surfaceChanged with the surface's real size and format; here
            // both calls pass a fixed 1x1 RGBA_8888, played twice straight after surfaceCreated
            // rather than on an actual relayout.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1, 1);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1, 1);
        }

        return worker;
    }

    private static void report(TileService service, int notificationId) {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== " + service.getClass().getSimpleName());
        System.out.println("tile: state " + service.getQsTile().getState() + ", label "
                + service.getQsTile().getLabel());

        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        if (inserts.isEmpty()) {
            System.out.println("nothing saved");
            return;
        }
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        File file = new File(values.getAsString(MediaStore.Images.Media.DATA));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        System.out.println("file: " + file + " (" + file.length() + " bytes, decodes to "
                + bounds.outWidth + "x" + bounds.outHeight + ")");
        System.out.println("MediaStore values: " + values);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(notificationId);
        System.out.println("notification " + notificationId + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", opens "
                + shadowOf(notification.contentIntent).getSavedIntent().getData());
        for (Notification.Action action : notification.actions) {
            System.out.println("action: " + action.title);
        }
    }
}
