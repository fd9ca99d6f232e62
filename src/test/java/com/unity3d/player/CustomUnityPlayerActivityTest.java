package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * JUnit creates a new instance for each test method, so every test gets its own activity and
     * shadow.
     */
    private final CustomUnityPlayerActivity activity =
            Robolectric.setupActivity(CustomUnityPlayerActivity.class);
    private final ShadowActivity device = shadowOf(activity);

    /** Robolectric grants the app each permission its package info lists, and no other. */
    private void grantOnly(String... permissions) {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = permissions;
    }

    /**
     * Messages are returned in the order they were logged.
     */
    private List<String> messages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private void pick(int resultCode, Intent data) {
        activity.OpenGallery();
        ShadowActivity.IntentForResult picker = device.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(12, picker.requestCode);
        device.receiveResult(picker.intent, resultCode, data);
    }

    @Test
    public void launchesAsTheGamesActivity() {
        assertSame(activity, CustomUnityPlayerActivity.currentActivity);
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("101", CustomUnityPlayerActivity.versionCode);
        assertEquals("101", CustomUnityPlayerActivity.getVersionCode(activity));
    }

    @Test
    public void totalRamIsInGigabytesRoundedUpToTwoDecimals() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3,912,345,678 bytes / 1,000,000,000 = 3.912345678, which rounds up to 3.92, whereas
        // plain rounding would give 3.91. A delta of 0 demands exactly that double.
        memory.totalMem = 3_912_345_678L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3.92, activity.getTotalRam(), 0);
    }

    @Test
    public void networkIsConnectedOnlyWithAnActiveNetwork() {
        // Robolectric starts the device with an active network.
        assertTrue(activity.IsNetworkConnected());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(activity.IsNetworkConnected());
    }

    @Test
    public void vibratesForTheGivenTimeUntilCancelled() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        activity.doVibrator(500);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        activity.cancelVibrator();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void doesNotVibrateWithoutAVibrator() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // With no vibrator reported, doVibrator must not start vibrating.
        shadowOf(vibrator).setHasVibrator(false);
        activity.doVibrator(500);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void turnsTheFirstCamerasTorchOnAndOff() throws Exception {
        CameraManager camera = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" is the first and only camera id, so the torch helper acts on it.
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        activity.turnLightStaus(true);
        assertTrue(shadowOf(camera).getTorchMode("0"));
        activity.turnLightStaus(false);
        assertFalse(shadowOf(camera).getTorchMode("0"));
    }

    @Test
    public void refreshGalleryBroadcastsAScanOfTheFile() {
        activity.refreshGallery("/sdcard/DCIM/a.jpg");
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file:///sdcard/DCIM/a.jpg"), scan.getData());
    }

    @Test
    public void cameraIsRequestedOnlyWhileNotGrantedAndItsAnswerSendsNothing() {
        // Only VIBRATE is granted, so CAMERA starts ungranted.
        grantOnly(Manifest.permission.VIBRATE);
        assertFalse(activity.hasPermission());
        activity.requestPermission();
        ShadowActivity.PermissionsRequest request = device.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        assertEquals(3, request.requestCode);
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {0});
        // Answering the camera request sends nothing to the game.
        assertTrue(messages().isEmpty());

        grantOnly(Manifest.permission.CAMERA);
        assertTrue(activity.hasPermission());
        activity.requestPermission();
        // Once CAMERA is granted, requestPermission makes no new request, so the last request is
        // still the same object.
        assertSame(request, device.getLastRequestedPermission());
    }

    @Test
    public void storageAnswerIsSentToTheGame() {
        grantOnly(Manifest.permission.VIBRATE);
        assertFalse(activity.havePermission(STORAGE));
        activity.requestPermission(STORAGE);
        ShadowActivity.PermissionsRequest request = device.getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        assertEquals(3, request.requestCode);
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {0});
        // Each answer sends exactly one message, in order: a grant (0) sends the succeed message,
        // and a denial (-1) sends the failed message.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {-1});
        assertEquals(Arrays.asList("Canvas/BackgroundPage PageGetStorageSucceed chenggong canshu",
                "Canvas/BackgroundPage PageGetStorageFailed chenggong canshu"), messages());
    }

    @Test
    public void goToSettingOpensTheAppsDetails() {
        activity.goToSetting();
        Intent settings = device.getNextStartedActivity();
        // This action string is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
    }

    @Test
    public void pickedImagePathIsSentToTheGame() {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "b.jpg");
        Uri media = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        // The image's DATA column, as stored by the content provider, is the path the helper is
        // expected to send for this content URI.
        Cursor row = activity.getContentResolver().query(media, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        String stored = row.getString(0);
        // Each pick sends the same path twice, first to "Canvas" and then to
        // "Canvas/BackgroundPage".
        pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/a.jpg")));
        pick(Activity.RESULT_OK, new Intent().setData(media));
        assertEquals(Arrays.asList("Canvas SceneGetPicSucceed /sdcard/DCIM/a.jpg",
                "Canvas/BackgroundPage PageGetPicSucceed /sdcard/DCIM/a.jpg",
                "Canvas SceneGetPicSucceed " + stored, "Canvas/BackgroundPage PageGetPicSucceed " + stored), messages());
    }

    @Test
    public void cancelledOrEmptyPickSendsNothingAndAnUnansweredUriSendsNull() {
        pick(Activity.RESULT_CANCELED, null);
        // Neither a cancelled pick nor an OK result without data logs anything.
        pick(Activity.RESULT_OK, null);
        assertTrue(messages().isEmpty());
        // A content URI that no provider answers still sends both messages, with "null" as the
        // path.
        pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/x")));
        assertEquals(Arrays.asList("Canvas SceneGetPicSucceed null", "Canvas/BackgroundPage PageGetPicSucceed null"),
                messages());
        // A MediaStore URI for row 99, which was never inserted, also sends the same two "null"
        // messages.
        pick(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99")));
        assertEquals(messages().subList(0, 2), messages().subList(2, messages().size()));
    }

    @Test
    public void splashFlagComesBackAfterTwentySeconds() throws Exception {
        activity.StartSplashTime();
        // Starting the splash clears the flag at once.
        assertFalse(activity.isShowSplash);
        Thread.sleep(19_000);
        assertFalse(activity.isShowSplash);
        // After 19 s the flag is still false; the loop then polls up to 40 × 100 ms = 4 s more, so
        // the test passes if the flag comes back between 19 s and about 23 s.
        for (int i = 0; i < 40 && !activity.isShowSplash; i++) {
            Thread.sleep(100);
        }
        assertTrue(activity.isShowSplash);
    }

    @Test
    public void secondSplashStartCancelsTheFirstTimer() {
        activity.StartSplashTime();
        Timer first = activity.SplashTimer;
        activity.StartSplashTime();
        // A java.util.Timer that has been cancelled throws IllegalStateException on schedule,
        // which proves the second start cancelled the first timer.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
    }

    @Test
    public void adFlagFollowsTheGame() {
        // The flag follows the argument each time it is called.
        activity.IsPlayingRewardAdOrInsertAd(true);
        assertTrue(activity.isPlayingRewardAdOrInsertAd);
        activity.IsPlayingRewardAdOrInsertAd(false);
        assertFalse(activity.isPlayingRewardAdOrInsertAd);
    }
}
