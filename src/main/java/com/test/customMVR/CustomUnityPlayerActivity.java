/*
 * Extends the Unity player activity to track wired-headset state. A HeadsetStateReceiver is
 * registered for ACTION_HEADSET_PLUG in onCreate, unregistered in onStop and registered again in
 * onRestart. Three public getters read its latest values.
 */
package com.test.customMVR;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class CustomUnityPlayerActivity extends UnityPlayerActivity {
    public static final String TAG = "TestCustom";
    private HeadsetStateReceiver headsetStateReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once and kept for the activity's life, so onRestart and the getters reuse the
        // same instance and its last known state.
        headsetStateReceiver = new HeadsetStateReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetStateReceiver, filter);
    }

    public void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // the receiver was unregistered in onStop
        registerReceiver(headsetStateReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(headsetStateReceiver);
    }

    /**
     * Valid only after onCreate has created the receiver. Between onStop and onRestart no
     * broadcasts arrive, so the getters return what was last received.
     */
    public boolean getIsPlugged() {
        return headsetStateReceiver.isPlugged();
    }

    public String getHeadsetType() {
        return headsetStateReceiver.getHeadsetType();
    }

    public boolean getIsMicrophone() {
        return headsetStateReceiver.isMicrophone();
    }
}
