/*
 * Checks IntentPluginActivity as a deep-link entry point. A browsable VIEW link with scheme
 * panoramasample resolves to this activity alone. The activity starts UnityPlayerActivity with the
 * percent-decoded "url" query parameter as its data and with exactly NEW_TASK | CLEAR_TASK as
 * flags. Later intents sent through newIntent start nothing, and back press does not finish the
 * activity. Another scheme, or a link with no url, hands Unity an empty Uri.
 */
package jp.co.dorsaria.panoramasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentPluginActivityTest {
    /**
     * The space, '?' and '=' make Uri.encode produce percent escapes, so the test only passes if
     * the activity decodes them back to this exact string.
     */
    private static final String URL = "https://media.test/live/pano 1.dat?cam=2";

    /**
     * Adds the category that a link opened from a browser carries, so resolution below depends on
     * the manifest filter accepting it.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void linkOpensUnityWithTheDecodedUrl() {
        Intent link = view("panoramasample://open?url=" + Uri.encode(URL));
        // Asks the package manager, rather than the activity, so the manifest's intent filter is
        // what gets tested.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(link, 0);
        assertEquals(1, found.size());
        assertEquals(IntentPluginActivity.class.getName(), found.get(0).activityInfo.name);

        ActivityController<IntentPluginActivity> controller =
                Robolectric.buildActivity(IntentPluginActivity.class, link).create();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse(URL), started.getData());
        // The flags are compared exactly, so any extra flag added to the started intent fails
        // here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());

        // A second link delivered to the running activity starts no new activity.
        controller.newIntent(view("panoramasample://open?url=other"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // Back press leaves the activity running.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void anotherSchemeOrNoUrlGivesAnEmptyUri() {
        // The first link has the right parameter but the https scheme; the second has the right
        // scheme but no url parameter.
        for (String link : new String[]{"https://open?url=" + Uri.encode(URL), "panoramasample://open"}) {
            IntentPluginActivity activity = Robolectric.buildActivity(IntentPluginActivity.class, view(link)).create().get();
            // In both cases Unity is still started, but with a data Uri whose string is empty.
            assertEquals("", shadowOf(activity).getNextStartedActivity().getData().toString());
        }
    }
}
