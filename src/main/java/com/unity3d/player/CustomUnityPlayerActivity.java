/*
 * Extends the Unity player activity with device helpers that Unity script code can call: version
 * lookup, total RAM, network check, vibration, torch, permission checks and requests, the app
 * settings page, and picking an image from the gallery. onCreate stores the instance in a static
 * field and caches the version code. onStart fetches the vibrator service, so the vibration
 * methods depend on onStart having run. Gallery picks and permission requests finish
 * asynchronously in onActivityResult and onRequestPermissionsResult, which report back to named
 * Unity objects through UnitySendMessage. A daemon timer resets a splash flag after a fixed delay.
 */
package com.unity3d.player;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class CustomUnityPlayerActivity extends UnityPlayerActivity {
    /**
     * Static handle to the most recently created instance, assigned in onCreate, so callers can
     * reach the activity without holding a reference.
     */
    public static CustomUnityPlayerActivity currentActivity;
    public boolean isPlayingRewardAdOrInsertAd = false;
    private static final String TAG = "UnitySplash";
    Boolean isFirstOpen = true;
    Boolean tpIsInit = false;


    Timer SplashTimer = null;
    Boolean isShowSplash = true;

    FrameLayout frameLayout;
    private Vibrator vibrator;
    private static final int PHOTO_REQUEST_CODE = 12;
    final int REQUEST_CODE = 3;

    /**
     * Holds the versionCode as text, filled in onCreate; it is "0" if the package lookup fails.
     */
    public static String versionCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;

        versionCode = getVersionCode(this);
    }

    /**
     * Reads the integer versionCode from the app's own PackageInfo and returns it as a string;
     * with a version code of 101 it yields "101".
     */
    public static String getVersionCode(Context ctx) {

        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            return info.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    private boolean isShowingSpAd = false;

    /**
     * Sets the public ad-playing flag to the given value.
     */
    public void IsPlayingRewardAdOrInsertAd(boolean isOn) {
        isPlayingRewardAdOrInsertAd = isOn;
    }

    /**
     * Clears isShowSplash, then sets it back to true on the timer's thread after 20000 ms. Any
     * timer left from an earlier call is cancelled first, so repeated calls restart the 20 second
     * window instead of stacking tasks.
     */
    public void StartSplashTime() {
        isShowSplash = false;

        if(SplashTimer != null) {
            SplashTimer.cancel();
            SplashTimer = null;
        }

        // Passing true makes the timer thread a daemon, so it does not keep the process alive.
        SplashTimer = new Timer(true);

        SplashTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "Can Start TPSSSplash !!!!!!!!!!!!!!!");
                isShowSplash = true;
            }
        }, 20000);
    }


    /**
     * Asks ActivityManager for MemoryInfo and converts totalMem from bytes to gigabytes, counting
     * 1e9 bytes per gigabyte. For example, 3,912,345,678 bytes / 1e7 = 391.23, ceil gives 392, and
     * / 100 returns 3.92.
     */
    public Double getTotalRam() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        Log.i(TAG, memoryInfo.totalMem + "");
        Log.i(TAG, memoryInfo.totalMem / 1000000000f + "");
        // Total memory in GB, rounded up to two decimals
        return Math.ceil(memoryInfo.totalMem / 10000000f) / 100;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The vibrator is looked up here, so cancelVibrator and doVibrator need onStart to have
        // run first.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Returns false when there is no active network; otherwise returns whether that network
     * reports itself available.
     */
    public boolean IsNetworkConnected() {
        ConnectivityManager connect = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo actNet = connect.getActiveNetworkInfo();
        if (actNet != null) {
            return actNet.isAvailable();
        } else {
            return false;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void cancelVibrator() {
        vibrator.cancel();
    }

    /**
     * Vibrates for the given number of milliseconds on the UI thread and skips devices that have
     * no vibrator.
     */
    public void doVibrator(long milliseconds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(milliseconds);
                }
            }
        });
    }

    /**
     * Torch control needs API 23, so on older versions the call does nothing. The first camera id
     * the system lists is used, and a CameraAccessException is only printed.
     */
    public void turnLightStaus(boolean isOn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

            try {
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, isOn);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcasts a media-scan request for the file so that a newly saved image appears in the
     * gallery.
     */
    public void refreshGallery(String pathName) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(pathName));
        intent.setData(contentUri);
        this.sendBroadcast(intent);
    }

    /**
     * Requests CAMERA only when it is not yet granted and the device runs API 23 or later; the
     * answer arrives in onRequestPermissionsResult under REQUEST_CODE.
     */
    public void requestPermission() {
        if (!hasPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UnityPlayer.currentActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
        }
    }

    /**
     * Before API 23, permissions are granted at install time, so this reports true.
     */
    public boolean hasPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PackageManager pck = getPackageManager();
        if (pck.checkPermission(Manifest.permission.CAMERA, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Opens this app's details page in system settings. API 9 and later use the settings action
     * with a package: URI; older versions name the settings component directly and pass the
     * package name as an extra.
     */
    public void goToSetting() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        startActivity(localIntent);
    }

    /**
     * Starts the system picker for images; the chosen item returns to onActivityResult with
     * PHOTO_REQUEST_CODE.
     */
    public void OpenGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PHOTO_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result ends handling for every request code, so Unity gets no message when
        // the user backs out.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case PHOTO_REQUEST_CODE:
                Log.e(this.getClass().getName(), "Result:" + data);
                if (data != null) {
                    Uri uri = data.getData();
                    String path = GetImagePath(uri);
                    Log.e(this.getClass().getName(), "Uri:" + uri);
                    Log.e(this.getClass().getName(), "Uri path:" + path);
                    // The resolved path, which may be null, is sent by method name to two Unity
                    // objects, Canvas and Canvas/BackgroundPage.
                    UnityPlayer.UnitySendMessage("Canvas", "SceneGetPicSucceed", path);
                    UnityPlayer.UnitySendMessage("Canvas/BackgroundPage", "PageGetPicSucceed", path);
                }
                break;
        }
    }

    /**
     * Turns a picked URI into a file path. No scheme or the file scheme uses the URI's path, and
     * the content scheme reads the MediaStore DATA column of the first row. Any other scheme, a
     * null URI, or a query without that column or any row yields null.
     */
    private String GetImagePath(Uri uri) {
        String path = null;
        if (uri == null) {
            return path;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex != -1 && cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }
        return path;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both requestPermission overloads use the same REQUEST_CODE, so the name of the first
        // requested permission tells the cases apart. Only READ_EXTERNAL_STORAGE sends a success
        // or failure message to Canvas/BackgroundPage, each with the same fixed string argument.
        if (requestCode == REQUEST_CODE && permissions.length != 0) {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage("Canvas/BackgroundPage", "PageGetStorageSucceed", "chenggong canshu");
                } else {
                    UnityPlayer.UnitySendMessage("Canvas/BackgroundPage", "PageGetStorageFailed", "chenggong canshu");
                }
            } else if (Manifest.permission.CAMERA.equals(permissions[0])) {
                // The camera result needs no handling here
            }
        }
    }

    /**
     * Performs the same check as hasPermission, but for any permission name passed in.
     */
    public boolean havePermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PackageManager pck = getPackageManager();
        if (pck.checkPermission(permission, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Requests a single named permission with the shared REQUEST_CODE when it is missing on API 23
     * or later.
     */
    public void requestPermission(String permission) {
        if (!havePermission(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UnityPlayer.currentActivity.requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
    }
}
