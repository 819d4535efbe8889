/*
 * Runs the game's scripted steps end to end under Robolectric and prints what happens. It first
 * sends a sticky headset broadcast and starts CustomUnityPlayerActivity to print the headset
 * state. Then it opens a link (the link property, or one built for a freshly written content file)
 * and also a link to a file that does not exist. Each link goes to IntentPluginActivity, whose
 * next started intent starts UnityPlayerActivity. A Game on that activity plays the intent's data,
 * prints the PanoramaInfo and goes through view, camera, head, pause, resume and seek steps.
 */
package jp.co.dorsaria.panoramasample.renderer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.test.customMVR.CustomUnityPlayerActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.dorsaria.panoramasample.IntentPluginActivity;
import jp.co.dorsaria.panoramasample.panohelper.PanoNwClientException;
import jp.co.dorsaria.panoramasample.panohelper.PanoramaInfo;

/**
 * The start: plays Unity's part (the game's scripts) under Robolectric.
 * mvn -B test -Dtest=UnityHostExample [-Dlink=panoramasample://open?url=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Phone.addDecoders();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("name", "Headset").putExtra("microphone", 1));
        CustomUnityPlayerActivity launcher = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // Running the main looper's pending work lets the activity take in the headset broadcast
        // before its state is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("headset plugged=" + launcher.getIsPlugged() + " type=" + launcher.getHeadsetType()
                + " microphone=" + launcher.getIsMicrophone());

        String link = System.getProperty("link");
        if (link == null) {
            // Written under target with an absolute path, so the file URI is complete.
            File file = PanoContent.standard(3).write(new File("target/example.pano").getAbsoluteFile());
            // The file URI is encoded so its ':' and '/' survive as the url query value.
            link = "panoramasample://open?url=" + Uri.encode(Uri.fromFile(file).toString());
        }
        play(link);
        // Shows what opening a missing file prints.
        play("panoramasample://open?url=" + Uri.encode("file:///nonexistent/content.pano"));
    }

    private void play(String link) throws Exception {
        System.out.println("open " + link);
        // Only created, not started. The intent it starts next is used to build
        // UnityPlayerActivity, as a real launch would.
        IntentPluginActivity opener = Robolectric.buildActivity(IntentPluginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class,
                shadowOf(opener).getNextStartedActivity()).setup().get();
        Game game = new Game(unity);
        // With print set, the game prints as it runs.
        game.print = true;
        try {
            game.play(unity.getIntent().getData(), 0);
            PanoramaInfo info = game.info;
            System.out.println("PanoramaInfo format=" + info.contentFormat + " length=" + info.contentLength
                    + "s pano=" + info.panoWidth + "x" + info.panoHeight + " view=" + info.viewWidth + "x"
                    + info.viewHeight + " resolutions=" + info.resoNum + " cameras=" + info.cameraNum
                    + " audio codec=" + info.audioCodec + " format=" + info.audioFormat + " ch=" + info.audioChannel);
            game.frames(600);
            System.out.println("viewChange to the high view at x=224");
            // A yaw of 240/256 of a turn places the high view at x 224, where it runs past the
            // panorama's right edge.
            game.controller.viewChange((float) (240.0 / 256 * 2 * Math.PI), (float) Math.PI / 2, 1.3f, 0.65f);
            game.frames(500);
            System.out.println("camChange 1, head turned 90 degrees left");
            game.controller.camChange(1);
            // The quaternion has unit length, since 0.5 + 0.5 = 1, and gives the quarter turn
            // named in the line above.
            game.audio.updateHead(0f, (float) Math.sqrt(0.5), 0f, (float) Math.sqrt(0.5));
            game.frames(500);
            game.pause();
            System.out.println("pause: paused=" + game.controller.isPause());
            game.frames(500);
            game.pause();
            System.out.println("resume: paused=" + game.controller.isPause());
            game.frames(300);
            System.out.println("seek 1");
            game.controller.seek(1);
            // A long run, so playback goes on from second 1 until the content ends.
            game.frames(10000);
            game.stop();
            System.out.println("stopped");
        } catch (PanoNwClientException e) {
            // The error code is printed in hex.
            System.out.println(e + " code=0x" + Long.toHexString(e.getErrorCode()));
        }
    }
}
