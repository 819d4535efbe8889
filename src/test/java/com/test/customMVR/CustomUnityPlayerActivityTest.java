/*
 * Checks how CustomUnityPlayerActivity tracks the headset from ACTION_HEADSET_PLUG broadcasts that
 * carry "state", "name" and "microphone" extras, read back through getIsPlugged, getHeadsetType
 * and getIsMicrophone. The activity picks up a sticky broadcast when it is set up. It misses
 * changes while stopped and reads the sticky state again on restart. Missing extras fall back to
 * false, null and false.
 */
package com.test.customMVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a plug broadcast; state 1 means plugged and 0 unplugged, as the assertions below read
     * it.
     */
    static Intent plug(int state, String name, int microphone) {
        return new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", state).putExtra("name", name).putExtra("microphone", microphone);
    }

    /**
     * Idling the main looper runs the registered receiver before the caller asserts, because
     * sendBroadcast only queues delivery.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStickyStateAndMissesChangesWhileStopped() {
        // Sent as sticky before the activity exists, so the state can only reach the activity
        // through the replay a sticky broadcast gives to a receiver that registers later.
        app.sendStickyBroadcast(plug(1, "Headset", 1));
        ActivityController<CustomUnityPlayerActivity> controller =
                Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        CustomUnityPlayerActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getIsPlugged());
        assertEquals("Headset", activity.getHeadsetType());
        assertTrue(activity.getIsMicrophone());

        // While stopped, the sticky unplug below does not reach the activity, so it still reports
        // plugged.
        controller.pause().stop();
        app.sendStickyBroadcast(plug(0, "Headset", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getIsPlugged());

        // Restarting registers again, and the replayed sticky unplug (state 0) now turns isPlugged
        // false.
        controller.restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getIsPlugged());
    }

    @Test
    public void unpluggedAndMissingExtrasGiveTheDefaults() {
        CustomUnityPlayerActivity activity =
                Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        assertFalse(activity.getIsPlugged());
        assertNull(activity.getHeadsetType());

        send(plug(1, "Headset", 1));
        // State 0 with microphone 1 leaves isPlugged false but isMicrophone true, so the
        // microphone flag is read apart from the state.
        send(plug(0, "Headset", 1));
        assertFalse(activity.getIsPlugged());
        assertTrue(activity.getIsMicrophone());

        // An intent with no extras resets all three values to their defaults.
        send(new Intent(Intent.ACTION_HEADSET_PLUG));
        assertFalse(activity.getIsPlugged());
        assertNull(activity.getHeadsetType());
        assertFalse(activity.getIsMicrophone());
    }
}
