/*
 * Builds PanoNwController, UnityVideoRenderer and AudioTrackRenderer, joins them in the plug-in's
 * call order, and drives a frame loop on the Robolectric main looper. Each message is recorded in
 * messages and each drawn frame in frames. The expected order is the constructor, then play, then
 * frames, then pause or stop. The handler made in the constructor is shared by the controller and
 * the video renderer, so every posted message reaches messages once the looper is idled.
 */
package jp.co.dorsaria.panoramasample.renderer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorsaria.panoramasample.panohelper.PanoNwClientException;
import jp.co.dorsaria.panoramasample.panohelper.PanoNwController;
import jp.co.dorsaria.panoramasample.panohelper.PanoramaInfo;

/** The game's scripts: create the plug-in's classes, join them, and run Unity's frame loop. */
public class Game {
    /** What one drawn frame showed. */
    public static class Frame {
        /**
         * pts, the view ids and the first luma byte of each picture come from the synchroniser's
         * frame; area holds the four high-resolution corners and then the two valid-texture
         * extents.
         */
        public long pts;
        public int[] views, luma;
        public float[] area;
        public int audioPosition;

        @Override
        public String toString() {
            return "frame pts=" + pts + " views=" + views[0] + "," + views[1] + " luma=" + luma[0] + "," + luma[1]
                    + " high-res area=(" + area[0] + "," + area[1] + ")-(" + area[2] + "," + area[3] + ") valid="
                    + area[4] + "," + area[5] + " audio=" + audioPosition;
        }
    }

    /**
     * Each entry is a Message.obtain copy, because Android recycles the delivered message once the
     * callback returns.
     */
    public final List<Message> messages = new ArrayList<>();
    public final List<Frame> frames = new ArrayList<>();
    public final Handler handler;
    public final PanoNwController controller;
    public final UnityVideoRenderer video = new UnityVideoRenderer();
    public final AudioTrackRenderer audio = new AudioTrackRenderer();
    private final Context context;
    public PanoramaInfo info;
    public boolean print;

    public Game(Context context) {
        this.context = context;
        // Returning true marks every message as handled.
        handler = new Handler(Looper.getMainLooper(), msg -> {
            if (print) System.out.println("message what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2);
            messages.add(Message.obtain(msg));
            return true;
        });
        controller = new PanoNwController(context, handler);
    }

    /**
     * initEngine must come first, since video.init needs the PanoramaInfo it returns; the decoder
     * and view are set up before start.
     */
    public void play(Uri url, int startSec) throws PanoNwClientException {
        info = controller.initEngine(url, 1 << 20);
        controller.initVideoDecoder();
        video.init(context, handler, info, audio);
        video.initTexture(1, 2, 3, 4, 5, 6, 7, 8);
        controller.initView(75f, 0f);
        controller.start(video, audio, startSec);
    }

    /**
     * A linear scan over every message recorded so far.
     */
    public boolean received(int what) {
        for (Message message : messages) if (message.what == what) return true;
        return false;
    }

    /** Runs the frame loop for about ms milliseconds, or until both end-of-stream messages. */
    public void frames(int ms) throws InterruptedException {
        // Bounded by wall-clock time; each pass sleeps 16 ms and advances the main looper by the
        // same 16 ms, so posted messages and delayed tasks run.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Stops early once both end-of-stream messages have arrived, in either order.
            if (received(PanoNwController.MESSAGE_VIDEO_EOS) && received(PanoNwController.MESSAGE_AUDIO_EOS)) return;
            // The audio position is read before the frame check, so a recorded frame carries the
            // position from that moment.
            int audioPosition = audio.getPosition();
            // Passes with no new frame record nothing.
            if (!video.checkNextFrame()) continue;
            FrameSynchronizer.FrameData drawn = video.next_draw_frame;
            Frame frame = new Frame();
            frame.pts = drawn.timestamp;
            frame.views = drawn.viewIds.clone();
            // Holds the first luma byte of each of the two pictures, which PanoContent.frame sets
            // to the view id.
            frame.luma = new int[]{drawn.byteDataY[0][0], drawn.byteDataY[1][0]};
            frame.area = new float[]{video.highResoLeftTopAreaX, video.highResoLeftTopAreaY,
                    video.highResoRightBottomAreaX, video.highResoRightBottomAreaY, video.validTexAreaX, video.validTexAreaY};
            frame.audioPosition = audioPosition;
            // Values are copied out before drawObject, and frames only gains drawn frames.
            video.drawObject(0);
            frames.add(frame);
            if (print) System.out.println(frame + " fps=" + video.effectiveFps);
        }
    }

    public void pause() throws PanoNwClientException {
        controller.pause();
        video.pause();
        audio.pause();
    }

    public void stop() {
        // The controller is exited before the renderers are stopped.
        controller.exit();
        video.stop();
        audio.stop();
    }
}
