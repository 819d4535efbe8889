/*
 * Plays generated panorama content through a Game and checks what it records: drawn frames with
 * their pts, view ids, luma, high-resolution area and audio position, plus the controller's
 * messages. Each test writes content to a temporary file, plays it from 0, lets the game run with
 * frames(n), then drives pause, seek, view or camera changes, head turns or stop and checks the
 * recorded results. Decoders are added before each test and the game is stopped after it.
 */
package jp.co.dorsaria.panoramasample.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.net.Uri;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrator.panorama.PanoNwClient;
import jp.co.dorsaria.panoramasample.panohelper.PanoNwController;

/** Playback through the plug-in's classes, joined as the game joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so each test gets its own Game.
     */
    private final Game game = new Game(RuntimeEnvironment.getApplication());

    @Before
    public void phone() {
        Phone.addDecoders();
    }

    @After
    public void stop() {
        // Stop ends the decode threads (exitEndsThreadsAndLaterCallsDoNothing checks this), so
        // none carry into the next test.
        game.stop();
    }

    /**
     * Each call writes the content to a fresh temporary file and plays it from position 0.
     */
    private void play(PanoContent content) throws Exception {
        game.play(Uri.fromFile(content.write(tmp.newFile())), 0);
    }

    /**
     * Throws if no frame has been drawn yet.
     */
    private Game.Frame last() {
        return game.frames.get(game.frames.size() - 1);
    }

    @Test
    public void playsToTheEndInTimeOrderFromTheSelectedViews() throws Exception {
        play(PanoContent.standard(2));
        game.frames(8000);
        assertTrue(game.received(PanoNwController.MESSAGE_VIDEO_EOS));
        assertTrue(game.received(PanoNwController.MESSAGE_AUDIO_EOS));
        // More than ten frames are expected, so the order check below has real work to do.
        assertTrue(game.frames.size() > 10);
        long pts = -1;
        for (Game.Frame frame : game.frames) {
            assertTrue(frame.pts > pts);
            pts = frame.pts;
            assertArrayEquals(new int[]{1, 2}, frame.views);
            assertArrayEquals(new int[]{1, 2}, frame.luma);
            // A high view 64 wide and 32 tall at x 96, y 48 in a 256 by 128 panorama: 96 + 64 =
            // 160, 48 + 32 = 80, and nothing is clipped, so both valid fractions are 1.
            assertArrayEquals(new float[]{96f / 256, 48f / 128, 160f / 256, 80f / 128, 1, 1}, frame.area, 1e-6f);
        }
        // the audio position paces the pictures
        assertTrue(Math.abs(last().pts - last().audioPosition) < 500);
    }

    @Test
    public void aRepeatedSampleIsDroppedAndPlaybackEnds() throws Exception {
        // the high view's sample at 1 s comes twice, both before the low view's
        byte[] high = PanoContent.frame(2, 1000);
        // Both copies of the high view's sample and the low view's sample share pts 1000, so the
        // last frame drawn must still be at 1000 and the video end must still arrive.
        play(PanoContent.standard(1).record('V', 2, 1000, high).record('V', 2, 1000, high)
                .record('V', 1, 1000, PanoContent.frame(1, 1000)));
        game.frames(4000);
        assertTrue(game.received(PanoNwController.MESSAGE_VIDEO_EOS));
        assertEquals(1000, last().pts);
    }

    @Test
    public void pauseHoldsPicturesAndSound() throws Exception {
        play(PanoContent.standard(3));
        game.frames(600);
        game.pause();
        assertTrue(game.controller.isPause());
        game.frames(100);
        // These are read after a further 100 of running while paused, and they must stay the same
        // over the next 500.
        int drawn = game.frames.size(), position = game.audio.getPosition(), samples = Phone.samples.get();
        game.frames(500);
        assertEquals(drawn, game.frames.size());
        assertEquals(position, game.audio.getPosition());
        assertEquals(samples, Phone.samples.get());
        long before = last().pts;
        game.pause();
        assertFalse(game.controller.isPause());
        game.frames(500);
        assertTrue(game.frames.size() > drawn);
        // After resuming, the first new picture stays within 400 of the last one before the pause,
        // so paused time is not skipped over.
        assertTrue(game.frames.get(drawn).pts < before + 400);
    }

    @Test
    public void seekGoesOnFromTheNewPlace() throws Exception {
        play(PanoContent.standard(3));
        game.frames(400);
        game.controller.seek(2);
        int drawn = game.frames.size();
        game.frames(500);
        assertTrue(game.frames.size() > drawn + 1);
        // seek(2) must bring pictures with pts of at least 2000.
        assertTrue(game.frames.get(drawn).pts >= 2000);
    }

    @Test
    public void viewChangeMovesTheHighResolutionArea() throws Exception {
        play(PanoContent.standard(3));
        game.frames(300);
        // The yaw is 240/256 of a full turn, which puts the high view's left edge at x 224.
        game.controller.viewChange((float) (240.0 / 256 * 2 * Math.PI), 0, 1, 1);
        game.frames(500);
        assertArrayEquals(new int[]{1, 3}, last().luma);
        // the view at x 224 runs past the panorama's edge: clipped to half its width
        assertArrayEquals(new float[]{224f / 256, 48f / 128, 1, 80f / 128, 0.5f, 1}, last().area, 1e-6f);

        game.controller.viewChange((float) (180.0 / 256 * 2 * Math.PI), 0, 1, 1);
        game.frames(500);
        assertEquals(1, last().views[0]);
        // At 180/256 of a turn no high view is shown: the second slot holds VIEWID_NOIMAGE and
        // every area value is 0.
        assertEquals(FrameSynchronizer.VIEWID_NOIMAGE, last().views[1]);
        assertArrayEquals(new float[6], last().area, 0);
    }

    @Test
    public void cameraChangeShowsTheOtherCamerasViews() throws Exception {
        play(PanoContent.standard(3));
        game.frames(300);
        game.controller.camChange(1);
        game.frames(500);
        // In this content, camera 1's views are numbered 11 and 12.
        assertArrayEquals(new int[]{11, 12}, last().views);
        assertArrayEquals(new int[]{11, 12}, last().luma);
    }

    @Test
    public void aRecordCutShortReportsTheStreamError() throws Exception {
        File file = PanoContent.standard(1).write(tmp.newFile());
        try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
            // Cutting the last 5 bytes leaves the final record incomplete.
            cut.setLength(file.length() - 5);
        }
        game.play(Uri.fromFile(file), 0);
        game.frames(1500);
        Message error = null;
        // Keeps the last error message that was received.
        for (Message message : game.messages) if (message.what == PanoNwController.MESSAGE_ERROR) error = message;
        assertEquals(0, error.arg1);
        assertEquals(PanoNwClient.PANONWCLIENT_INVALIDCONTENTS, error.arg2);
    }

    @Test
    public void ambisonicSoundTurnsWithTheHead() throws Exception {
        List<short[]> written = new ArrayList<>();
        // Each stereo write keeps only its first frame (left and right samples). The list is
        // locked because the listener and the test body both use it.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            assertEquals(AudioFormat.CHANNEL_OUT_STEREO, format.getChannelMask());
            ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
            synchronized (written) {
                written.add(new short[]{pcm.getShort(0), pcm.getShort(2)});
            }
        });
        play(PanoContent.standard(2, 1, 1, 4));
        game.frames(400);
        synchronized (written) {
            // Facing ahead, all the sound is on the left; after the quarter turn below it must be
            // all on the right.
            assertArrayEquals(new short[]{4000, 0}, written.get(written.size() - 1));
        }
        game.audio.updateHead(0f, (float) Math.sqrt(0.5), 0f, (float) Math.sqrt(0.5));
        game.frames(400);
        synchronized (written) {
            assertArrayEquals(new short[]{0, 4000}, written.get(written.size() - 1));
        }
    }

    @Test
    public void exitEndsThreadsAndLaterCallsDoNothing() throws Exception {
        play(PanoContent.standard(3));
        game.frames(300);
        game.stop();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread instanceof PanoNwController.GetVideoDecode || thread instanceof PanoNwController.GetAudioDecode);
        }
        // After stop, these calls must not throw, must not pause, and must leave the audio
        // position at 0.
        game.controller.pause();
        game.controller.seek(1);
        game.controller.viewChange(0, 0, 1, 1);
        game.controller.camChange(1);
        assertFalse(game.controller.isPause());
        assertEquals(0, game.audio.getPosition());
    }
}
