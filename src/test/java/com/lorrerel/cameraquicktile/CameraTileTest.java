/*
 * Robolectric tests that tap the photo and selfie tiles and check what a capture leaves behind:
 * the JPEG file and its MediaStore row, the JPEG orientation, the shutter sound, the tile's state
 * and label, the notification with its Share and Delete actions, and the release of camera, reader
 * and overlay. setUp registers a back camera "0" and a front camera "1" with StandInCamera and
 * grants permissions. Each test then scripts the preview's autofocus states and calls capture,
 * which taps through CameraTileRunner and joins the capture thread before anything is asserted.
 */
package com.lorrerel.cameraquicktile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.util.Size;

import com.lorrerel.cameraquicktile.stubs.CameraTileRunner;
import com.lorrerel.cameraquicktile.stubs.StandInCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.Session.class, StandInCamera.JpegImage.class})
public class CameraTileTest {
    // Autofocus states fed to the scripted preview: the back camera counts FOCUSED frames before
    // it captures, and SCANNING frames are skipped without resetting that count.
    private static final int FOCUSED = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
    private static final int SCANNING = CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN;

    private final Application app = RuntimeEnvironment.getApplication();
    // Both shadows are fetched anew in setUp; one records notifications by id, the other records
    // MediaStore inserts and deletes.
    private ShadowNotificationManager notifications;
    private ShadowContentResolver resolver;

    @Before
    public void setUp() {
        // The sensor orientations 90 and 270 come back as JPEG_ORIENTATION, and 640x480 and
        // 320x240 are the largest JPEG sizes, which assertSaved expects as saved width and height.
        StandInCamera.addCamera(app, "0", CameraMetadata.LENS_FACING_BACK, 90, new Size(640, 480));
        StandInCamera.addCamera(app, "1", CameraMetadata.LENS_FACING_FRONT, 270, new Size(320, 240));
        CameraTileRunner.grantPermissions();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        resolver = shadowOf(app.getContentResolver());
    }

    @Test
    public void photoTileSavesTheBackCamerasJpegAndPostsItsNotification() throws Exception {
        // One SCANNING then eleven FOCUSED frames: the eleventh focused frame is frame 12, the
        // last one scripted, so with one FOCUSED fewer the preview would end before any capture.
        StandInCamera.setFocusStates(SCANNING, FOCUSED, FOCUSED, FOCUSED, FOCUSED, FOCUSED,
                FOCUSED, FOCUSED, FOCUSED, FOCUSED, FOCUSED, FOCUSED);
        TileService photo = capture(PhotoTileService.class);

        assertSaved("Image_", 640, 480);
        // Sensor at 90 degrees, display at ROTATION_0.
        assertEquals(90, (int) StandInCamera.getStillRequest().get(CaptureRequest.JPEG_ORIENTATION));
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        // After a successful capture the tile is active again with its own label, unlike the
        // failure in withoutACameraFacingTheAskedWayNothingOpens.
        assertEquals(Tile.STATE_ACTIVE, photo.getQsTile().getState());
        assertEquals(app.getString(R.string.take_photo), photo.getQsTile().getLabel());

        Notification notification = notifications.getNotification(R.id.notification);
        assertEquals(app.getString(R.string.notification_image_captured),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The notification opens the new row: the insert went to EXTERNAL_CONTENT_URI and the view
        // intent's data is a child of that URI.
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertTrue(view.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        // share() and the delete test rely on Share at index 0 and Delete at index 1.
        assertEquals(app.getString(R.string.notification_image_share_action), notification.actions[0].title);
        assertEquals(app.getString(R.string.notification_image_delete_action), notification.actions[1].title);
        assertReleased();
    }

    @Test
    public void selfieTileSavesTheFrontCamerasFirstFrameAndPostsItsNotification() throws Exception {
        // The front camera does not wait for focus and captures on frame 1, leaving frames 2 and 3
        // to arrive after the capture was asked.
        StandInCamera.setFocusStates(SCANNING, SCANNING, SCANNING);
        TileService selfie = capture(SelfieTileService.class);

        // Frames still in flight after the first one ask for no second capture.
        assertEquals(Collections.singletonList(1), StandInCamera.getStillCaptureFrames());
        assertSaved("Selfie_", 320, 240);
        // Sensor at 270 degrees, display at ROTATION_0.
        assertEquals(270, (int) StandInCamera.getStillRequest().get(CaptureRequest.JPEG_ORIENTATION));
        assertEquals(Tile.STATE_ACTIVE, selfie.getQsTile().getState());
        assertEquals(app.getString(R.string.take_selfie), selfie.getQsTile().getLabel());
        // The selfie posts under its own id, so a photo and a selfie notification can be shown
        // together, as the share and delete tests need.
        assertNull(notifications.getNotification(R.id.notification));
        assertEquals(app.getString(R.string.notification_selfie_captured), notifications
                .getNotification(R.id.notification_selfie).extras.getCharSequence(Notification.EXTRA_TITLE));
        assertReleased();
    }

    @Test
    public void backCameraCapturesOnTheEleventhPassiveFocusedFrame() throws Exception {
        // The eleventh focused frame is frame 14; unfocused frames neither count nor reset.
        StandInCamera.setFocusStates(FOCUSED, SCANNING, FOCUSED, FOCUSED, SCANNING, FOCUSED,
                FOCUSED, FOCUSED, FOCUSED, SCANNING, FOCUSED, FOCUSED, FOCUSED, FOCUSED, FOCUSED, FOCUSED);
        capture(PhotoTileService.class);

        // Focused frames are 1, 3, 4, 6, 7, 8, 9, 11, 12, 13 and 14, so the capture is asked after
        // frame 14; frames 15 and 16 ask for nothing.
        assertEquals(Collections.singletonList(14), StandInCamera.getStillCaptureFrames());
        assertNotNull(notifications.getNotification(R.id.notification));
    }

    @Test
    public void withoutACameraFacingTheAskedWayNothingOpens() {
        // With camera "0" removed only the front camera is left, so the photo tile finds no
        // back-facing one.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        TileService photo = Robolectric.setupService(PhotoTileService.class);
        CameraTileRunner.tap(photo);

        assertTrue(ShadowLog.getLogsForTag("CameraService").stream().anyMatch(log ->
                log.type == Log.ERROR && log.msg.equals("Didn't find any back-facing cameras")));
        assertTrue(notifications.getAllNotifications().isEmpty());
        // The tile keeps the unavailable state and capturing label shown during a capture, since a
        // failed camera lookup leaves them as they are.
        assertEquals(Tile.STATE_UNAVAILABLE, photo.getQsTile().getState());
        assertEquals(app.getString(R.string.tile_capturing), photo.getQsTile().getLabel());
    }

    @Test
    public void shareTargetChosenClearsThatNotificationOnly() throws Exception {
        captureBoth();

        // Choosing a target clears only the notification whose Share was used.
        share(R.id.notification);
        assertNull(notifications.getNotification(R.id.notification));
        assertNotNull(notifications.getNotification(R.id.notification_selfie));
        share(R.id.notification_selfie);
        assertNull(notifications.getNotification(R.id.notification_selfie));
    }

    @Test
    public void deleteActionClearsThatNotificationAndDeletesItsRow() throws Exception {
        captureBoth();
        // Rows are read first, since each notification, and its content intent with it, is gone
        // after its delete.
        Uri photoUri = rowOf(R.id.notification);
        Uri selfieUri = rowOf(R.id.notification_selfie);

        // Without uri_id the receiver does nothing.
        app.sendBroadcast(new Intent(app, CameraService.DeleteScreenshotReceiver.class));
        // Idling the main looper delivers the broadcast, so the unchanged count of two shows the
        // receiver left both notifications alone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, notifications.size());

        notifications.getNotification(R.id.notification).actions[1].actionIntent.send();
        assertEquals(Collections.singletonList(photoUri), awaitDeletes(1));
        assertNull(notifications.getNotification(R.id.notification));
        assertNotNull(notifications.getNotification(R.id.notification_selfie));

        notifications.getNotification(R.id.notification_selfie).actions[1].actionIntent.send();
        // The resolver's deleted list accumulates across the test, so the selfie's row is the
        // second entry.
        assertEquals(selfieUri, awaitDeletes(2).get(1));
        assertNull(notifications.getNotification(R.id.notification_selfie));
    }

    // setupService creates the tile service; the capture thread gets ten seconds, and assertFalse
    // fails the test rather than letting later asserts read a half-finished capture.
    private TileService capture(Class<? extends TileService> tileClass) throws InterruptedException {
        TileService service = Robolectric.setupService(tileClass);
        Thread worker = CameraTileRunner.tap(service);
        worker.join(10_000);
        assertFalse("the capture thread is still running", worker.isAlive());
        return service;
    }

    private void captureBoth() throws InterruptedException {
        // Both tiles use this script, since each new preview rereads it: the photo captures on
        // frame 11, the last, and the selfie on frame 1.
        StandInCamera.setFocusStates(FOCUSED, FOCUSED, FOCUSED, FOCUSED, FOCUSED, FOCUSED,
                FOCUSED, FOCUSED, FOCUSED, FOCUSED, FOCUSED);
        capture(PhotoTileService.class);
        capture(SelfieTileService.class);
    }

    private void assertSaved(String prefix, int width, int height) throws Exception {
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        File file = new File(values.getAsString(MediaStore.Images.Media.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "CameraTile"), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches(prefix + "\\d{8}-\\d{6}\\.jpg"));
        assertArrayEquals(StandInCamera.getLastJpeg(), Files.readAllBytes(file.toPath()));

        assertEquals(file.getName(), values.getAsString(MediaStore.Images.Media.TITLE));
        assertEquals(file.getName(), values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(width, (int) values.getAsInteger(MediaStore.Images.Media.WIDTH));
        assertEquals(height, (int) values.getAsInteger(MediaStore.Images.Media.HEIGHT));
        assertEquals(file.length(), (long) values.getAsLong(MediaStore.Images.Media.SIZE));
        // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds: a DATE_TAKEN of 5123 must come
        // with 5 in DATE_ADDED and DATE_MODIFIED.
        long addedSeconds = values.getAsLong(MediaStore.Images.Media.DATE_ADDED);
        assertEquals(values.getAsLong(MediaStore.Images.Media.DATE_TAKEN) / 1000, addedSeconds);
        assertEquals(addedSeconds, (long) values.getAsLong(MediaStore.Images.Media.DATE_MODIFIED));
    }

    private void assertReleased() {
        // A closed camera device refuses createCaptureRequest and a closed reader refuses
        // acquireNextImage with IllegalStateException, which is how these asserts tell both were
        // released.
        assertThrows(IllegalStateException.class, () ->
                StandInCamera.getSession().getDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        assertThrows(IllegalStateException.class, () -> StandInCamera.getReader().acquireNextImage());
        // The main looper is idled before the window check so work already posted to it has run.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertTrue("the overlay is still in the window", windows.getViews().isEmpty());
    }

    private Uri rowOf(int notificationId) {
        return shadowOf(notifications.getNotification(notificationId).contentIntent).getSavedIntent().getData();
    }

    /** Opens the Share action's chooser, then fires its IntentSender as the system does once a target is picked. */
    private void share(int notificationId) throws Exception {
        notifications.getNotification(notificationId).actions[0].actionIntent.send();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The SEND intent streams the same row the notification opens.
        assertEquals(rowOf(notificationId), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Firing the chooser's result IntentSender plays the system's report of a picked target;
        // that report is what clears the notification.
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        chosen.sendIntent(app, 0, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the receiver's background delete to reach the content resolver. */
    private List<Uri> awaitDeletes(int count) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 100 times at 50 ms, about five seconds, and returns the list even if it is
        // short, so the caller's assert shows what arrived.
        for (int i = 0; i < 100 && resolver.getDeletedUris().size() < count; i++) {
            Thread.sleep(50);
        }
        return resolver.getDeletedUris();
    }
}
