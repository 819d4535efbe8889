package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity. Unity hosts this plug-in and is not rebuilt
 * here: this plain Activity only lets the project's activities extend and start it.
 */
public class UnityPlayerActivity extends Activity {
}
