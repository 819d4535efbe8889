/*
 * Checks AudioTrackRenderer. init throws IllegalArgumentException for format and channel pairs it
 * does not support. getPosition runs from the first written timestamp until setEOS makes it
 * EOS_TIMESTAMP. A second init releases the AudioTrack made by the first, and pause toggles
 * whether setDecodeSound accepts data.
 */
package jp.co.dorsaria.panoramasample.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackRendererTest {
    private final AudioTrackRenderer audio = new AudioTrackRenderer();

    /**
     * Writes silent 16-bit stereo, 4 bytes per frame, and returns whether the renderer took the
     * data.
     */
    private boolean write(int frames, long ptsUs) {
        return audio.setDecodeSound(ByteBuffer.allocate(frames * 4), frames * 4, ptsUs, null);
    }

    @Test
    public void refusesFormatsAndChannelCountsItCannotPlay() {
        // Each pair is {format, channels}: formats 2 and -1, 0 or 9 channels for format 0, and
        // two-channel format 1 are all refused.
        int[][] refused = {{2, 2}, {-1, 2}, {0, 0}, {0, 9}, {1, 2}};
        for (int[] formatAndChannels : refused) {
            try {
                new AudioTrackRenderer().init(formatAndChannels[0], formatAndChannels[1], 48000);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void positionRunsFromTheFirstTimestampUntilEos() {
        // Before init the position is 0.
        assertEquals(0, audio.getPosition());
        audio.init(0, 2, 48000);
        audio.start();
        assertTrue(write(4800, 2_000_000));
        // 4800 frames at 48000 Hz is 100 ms, so a first pts of 2,000,000 µs (2000 ms) gives 2100
        // ms.
        assertEquals(2100, audio.getPosition());
        audio.setEOS();
        assertEquals(AudioRenderer.EOS_TIMESTAMP, audio.getPosition());
    }

    @Test
    public void initAgainReleasesWhatTheFirstInitMade() throws Exception {
        // Format 1 with four channels is accepted, unlike the two-channel format 1 refused above.
        audio.init(1, 4, 48000);
        // The track is private, so reflection is the only way to reach it.
        Field track = AudioTrackRenderer.class.getDeclaredField("audioTrack");
        track.setAccessible(true);
        AudioTrack first = (AudioTrack) track.get(audio);
        audio.init(0, 2, 48000);
        audio.start();
        // A released AudioTrack reports STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        // plain PCM goes straight to the new track, not through the Ambisonics renderer
        assertTrue(write(256, 0));
    }

    @Test
    public void pauseToggles() {
        audio.init(0, 2, 48000);
        audio.start();
        audio.pause();
        // The first pause makes writes fail, and the second pause resumes them.
        assertFalse(write(480, 0));
        audio.pause();
        assertTrue(write(480, 0));
    }
}
