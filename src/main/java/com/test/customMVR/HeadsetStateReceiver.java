/*
 * Keeps the latest wired-headset broadcast in three fields. onReceive reads the
 * ACTION_HEADSET_PLUG extras and stores them through the setters, each of which logs the new
 * value. The getters return whatever was stored last, and until a broadcast arrives the fields
 * read false, null and false.
 */
package com.test.customMVR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeadsetStateReceiver extends BroadcastReceiver {
    private boolean isPlugged = false;
    private String headsetType = null;
    private boolean isMicrophone = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("UnityPlayerActivity", "onReceive : " + intent.getAction());

        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // A missing "state" extra reads as 0 and so counts as unplugged; any positive value
            // counts as plugged.
            int state = intent.getIntExtra("state", 0);
            Log.d("plugged", "state : "+state);
            boolean plugged = (state > 0);
            setPlugged(plugged);
            // getStringExtra returns null when "name" is absent, so an earlier type can be
            // replaced by null.
            setHeadsetType(intent.getStringExtra("name"));
            setMicrophone(intent.getIntExtra("microphone", 0) == 1);
        }
    }

    public boolean isPlugged() {
        return this.isPlugged;
    }

    public void setPlugged(boolean isPlugged) {
        Log.d("setPlugged", "setPlugged : " + isPlugged);
        this.isPlugged = isPlugged;
    }

    public String getHeadsetType() {
        return headsetType;
    }

    public void setHeadsetType(String headsetType) {
        Log.d("setHeadsetType", "setHeadsetType : " + headsetType);
        this.headsetType = headsetType;
    }

    public boolean isMicrophone() {
        return isMicrophone;
    }

    public void setMicrophone(boolean microphone) {
        Log.d("setMicrophone", "setMicrophone : " + microphone);
        isMicrophone = microphone;
    }
}
