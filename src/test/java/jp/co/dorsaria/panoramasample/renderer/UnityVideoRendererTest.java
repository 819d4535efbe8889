/*
 * Tests UnityVideoRenderer directly, with a PanoramaInfo built by hand and two decoded views fed
 * per pts. One test checks the high-resolution area and valid-texture fractions across
 * contentFormat and parallaxMode settings. The other checks that frames are drawn in pts order and
 * that, once sound is playing, a frame waits until enough audio has been queued. checkNextFrame
 * has to return true before drawObject shows the next frame and sets currentTimestamp.
 */
package jp.co.dorsaria.panoramasample.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

import jp.co.dorsaria.panoramasample.panohelper.FrameInfo;
import jp.co.dorsaria.panoramasample.panohelper.PanoramaInfo;

@RunWith(RobolectricTestRunner.class)
public class UnityVideoRendererTest {
    /**
     * Resolution 0 is the panorama size and resolution 1 the view size. The expected fractions
     * below imply a 256 by 128 panorama and a 64 by 32 view.
     */
    private static UnityVideoRenderer renderer(int contentFormat, int parallaxMode, AudioRenderer audio) {
        PanoramaInfo info = new PanoramaInfo();
        info.contentFormat = contentFormat;
        info.parallaxMode = parallaxMode;
        info.resoNum = 2;
        info.resoWidth = new int[]{PanoContent.PANO_W, PanoContent.VIEW_W};
        info.resoHeight = new int[]{PanoContent.PANO_H, PanoContent.VIEW_H};
        info.panoWidth = PanoContent.PANO_W;
        info.panoHeight = PanoContent.PANO_H;
        info.viewWidth = PanoContent.VIEW_W;
        info.viewHeight = PanoContent.VIEW_H;
        UnityVideoRenderer renderer = new UnityVideoRenderer();
        renderer.init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), info, audio);
        return renderer;
    }

    /** The low view and the high view at x 224, y 112 (past both edges) for one pts. */
    private static void feed(UnityVideoRenderer renderer, int pts) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", PanoContent.VIEW_W, PanoContent.VIEW_H);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, 21);
        for (int view = 1; view <= 2; view++) {
            FrameInfo info = new FrameInfo();
            info.timestamp = pts;
            // Each view names the other as its pair: view 1 gets {1, 2} and view 2 gets {2, 1}.
            info.pairedViewId = new int[]{view, 3 - view};
            // View 1 is fed with 1 and position 0, 0; view 2 with 0 and position 224, 112.
            renderer.setDecodeImage(ByteBuffer.wrap(PanoContent.frame(view, pts)), format, info, 2 - view,
                    view == 1 ? 0 : 224, view == 1 ? 0 : 112);
        }
    }

    private static float[] area(UnityVideoRenderer r) {
        return new float[]{r.highResoLeftTopAreaX, r.highResoLeftTopAreaY, r.highResoRightBottomAreaX,
                r.highResoRightBottomAreaY, r.validTexAreaX, r.validTexAreaY};
    }

    @Test
    public void highResolutionAreaIsClippedAtThePanoramaEdge() {
        // Worked example for the first row: 224 + 64 = 288 runs past 256, so the right edge is
        // clipped to 1 and 32 of 64 columns are valid, giving 0.5. Likewise 112 + 32 = 144 is past
        // 128, leaving 0.5 of the height.
        float[][] expected = {
                {224f / 256, 112f / 128, 1, 1, 0.5f, 0.5f},        // both edges
                {224f / 256, 112f / 128, 288f / 256, 1, 1, 0.5f},  // contentFormat 2: no horizontal clip
                {224f / 256, 112f / 128, 240f / 256, 1, 0.25f, 0.5f}, // parallaxMode 2: half width
        };
        // Each pair is {contentFormat, parallaxMode}, matching the rows of expected.
        int[][] modes = {{0, 0}, {2, 0}, {0, 2}};
        for (int i = 0; i < modes.length; i++) {
            UnityVideoRenderer renderer = renderer(modes[i][0], modes[i][1], new AudioTrackRenderer());
            feed(renderer, 0);
            assertTrue(renderer.checkNextFrame());
            assertArrayEquals(expected[i], area(renderer), 1e-6f);
        }
    }

    @Test
    public void afterTheFirstFrameItWaitsForTheAudioPosition() {
        AudioTrackRenderer audio = new AudioTrackRenderer();
        audio.init(0, 2, 48000);
        audio.start();
        // Stereo 16-bit is 4 bytes per frame, so 2400 frames at 48000 Hz is 50 ms of sound.
        audio.setDecodeSound(ByteBuffer.allocate(2400 * 4), 2400 * 4, 0, null);
        UnityVideoRenderer renderer = renderer(0, 0, audio);
        feed(renderer, 0);
        feed(renderer, 100);
        assertTrue(renderer.checkNextFrame());
        renderer.drawObject(0);
        assertEquals(0, renderer.currentTimestamp);
        assertTrue(renderer.checkNextFrame());
        renderer.drawObject(0);
        assertEquals(100, renderer.currentTimestamp);

        feed(renderer, 200);
        // The frame at 200 is held back until more sound is queued.
        assertFalse(renderer.checkNextFrame());
        // Adds 4800 frames, 100 ms more, starting at timestamp 50000; only after this is the frame
        // at 200 due.
        audio.setDecodeSound(ByteBuffer.allocate(4800 * 4), 4800 * 4, 50000, null);
        assertTrue(renderer.checkNextFrame());
        renderer.drawObject(0);
        assertEquals(200, renderer.currentTimestamp);
    }
}
