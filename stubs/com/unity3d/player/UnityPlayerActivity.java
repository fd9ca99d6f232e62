/*
 * Stand-in for the Unity engine's player activity: a plain Activity that, as the engine does,
 * makes itself UnityPlayer.currentActivity when it is created. It draws no game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
