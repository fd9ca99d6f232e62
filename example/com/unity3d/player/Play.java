/*
 * Example: the host's part under Robolectric. It launches CustomUnityPlayerActivity as Android does,
 * plays the device and, as the game's scripts do, calls the activity's helpers by name. Tokens: see README.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class Play {
    @Test
    public void play() throws Exception {
        // Robolectric.setupActivity takes the activity through create, start and resume, so the
        // helpers below run on a live activity whose onCreate has already run.
        CustomUnityPlayerActivity activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        ShadowActivity device = shadowOf(activity);
        CameraManager camera = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" is registered so that torch calls have a camera to act on, and the next line
        // sets its torch off so the torch state printed after each call starts from off.
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        camera.setTorchMode("0", false);
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network that is active at launch is kept so that "net=on" can restore it after
        // another "net=" value has removed it.
        NetworkInfo connected = network.getActiveNetworkInfo();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // As on a fresh install, the runtime permissions start ungranted, the others granted. Robolectric
        // grants the app each permission its package info lists, so a permission is listed once granted.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // This mutable copy is the working list of granted permissions; each time it changes, the
        // package info is rebuilt from it.
        List<String> granted = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        granted.removeAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE));
        info.requestedPermissions = granted.toArray(new String[0]);
        // Defaults: the permission dialog grants, and the gallery picker cancels.
        String answer = "grant";
        String pick = "cancel";
        // Counts the broadcast intents already printed, so each report shows only the new ones.
        int broadcasts = 0;
        // Remembers the last permission request that was answered, so the same request is not
        // answered twice.
        Object request = null;
        for (String token : System.getProperty("play", "").trim().split("\\s+")) {
            // A token containing "=" is a device setting, split at the first "=" only, so
            // "pick=media:b.jpg" gives the key "pick" and the value "media:b.jpg". An unknown key
            // changes nothing but is still echoed.
            String[] setting = token.split("=", 2);
            if (setting.length == 2) {
                switch (setting[0]) {
                    case "ram":
                        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                        // The value is the total memory in bytes.
                        memory.totalMem = Long.parseLong(setting[1]);
                        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
                        break;
                    case "net":
                        // Any value other than "on" leaves the device with no active network.
                        shadowOf(network).setActiveNetworkInfo(setting[1].equals("on") ? connected : null);
                        break;
                    case "answer":
                        answer = setting[1];
                        break;
                    case "pick":
                        pick = setting[1];
                        break;
                    case "wait":
                        // The value is in seconds; a real sleep lets timers such as the splash
                        // timer run out between calls.
                        Thread.sleep(Long.parseLong(setting[1]) * 1000);
                        break;
                }
                System.out.println("device: " + token);
                continue;
            }
            // Any other token is a call, "name:arg1,arg2". For example, "doVibrator:500" gives the
            // name doVibrator and the arguments ["500"], and a token without ":" calls with no
            // arguments.
            String[] call = token.split(":", 2);
            String[] args = call.length == 2 ? call[1].split(",") : new String[0];
            Method method = null;
            // A public method matches on both name and argument count; if several match, the last
            // one getMethods returns is used.
            for (Method m : CustomUnityPlayerActivity.class.getMethods()) {
                if (m.getName().equals(call[0]) && m.getParameterCount() == args.length) {
                    method = m;
                }
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // A Context parameter receives the activity itself, whatever the token's text.
                // long and boolean values are parsed, with any text other than "true" (in any
                // case) becoming false, and every other parameter gets the raw string.
                values[i] = type == Context.class ? activity : type == long.class ? Long.parseLong(args[i])
                        : type == boolean.class ? Boolean.parseBoolean(args[i]) : args[i];
            }
            Object result = method.invoke(activity, values);
            // A method that returns a value prints only that value and skips the device report
            // below.
            if (method.getReturnType() != void.class) {
                System.out.println(token + " -> " + result);
                continue;
            }
            // After a void call, the report shows the vibrator, the torch of camera "0" and the
            // activity's splash and ad flags.
            System.out.println(token + " -> vibrating " + shadowOf(vibrator).isVibrating() + " for "
                    + shadowOf(vibrator).getMilliseconds() + " ms, torch " + shadowOf(camera).getTorchMode("0")
                    + ", splash " + activity.isShowSplash + ", ad " + activity.isPlayingRewardAdOrInsertAd);
            List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
            // This prints only the broadcasts sent since the last report, and moves the counter
            // past them.
            for (; broadcasts < sent.size(); broadcasts++) {
                System.out.println("  broadcast " + sent.get(broadcasts).getAction() + " " + sent.get(broadcasts).getData());
            }
            // Reading the started activity consumes it, so each activity started for a result is
            // answered at most once.
            ShadowActivity.IntentForResult started = device.getNextStartedActivityForResult();
            if (started != null) {
                Intent intent = started.intent;
                System.out.println("  started " + intent.getAction() + " " + intent.getData() + " " + intent.getType()
                        + " code " + started.requestCode);
                // Code 12 is the gallery picker. "media:NAME" inserts a MediaStore image row with
                // that display name and answers with its content URI, "cancel" answers with no
                // URI, and any other value is parsed as the URI.
                if (started.requestCode == 12) {
                    Uri uri = null;
                    if (pick.startsWith("media:")) {
                        ContentValues image = new ContentValues();
                        image.put(MediaStore.Images.Media.DISPLAY_NAME, pick.substring(6));
                        uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                    } else if (!pick.equals("cancel")) {
                        uri = Uri.parse(pick);
                    }
                    System.out.println("  picker answers " + (uri == null ? "cancel" : uri));
                    // With no URI the picker returns RESULT_CANCELED and no data; otherwise it
                    // returns RESULT_OK with an intent carrying the URI.
                    device.receiveResult(intent, uri == null ? CustomUnityPlayerActivity.RESULT_CANCELED
                            : CustomUnityPlayerActivity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
                }
            }
            ShadowActivity.PermissionsRequest asked = device.getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request object until a new
            // request is made, so comparing identity skips a request that was already answered.
            if (asked != null && asked != request) {
                request = asked;
                System.out.println("  requested " + Arrays.toString(asked.requestedPermissions) + " code "
                        + asked.requestCode + ", dialog answers " + answer);
                int[] results = new int[asked.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    // 0 and -1 are Android's PERMISSION_GRANTED and PERMISSION_DENIED, and every
                    // permission in the request gets the same answer. Each granted permission is
                    // added to the list, and the package info is rebuilt before the callback, so
                    // permission checks made inside the callback already see the grant.
                    results[i] = answer.equals("grant") ? 0 : -1;
                    if (answer.equals("grant")) {
                        granted.add(asked.requestedPermissions[i]);
                    }
                }
                info.requestedPermissions = granted.toArray(new String[0]);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            }
        }
    }
}
