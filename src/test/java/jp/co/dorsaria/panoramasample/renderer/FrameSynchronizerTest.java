/*
 * Checks FrameSynchronizer, which pairs decoded pictures of two resolutions that share a pts into
 * one frame slot and hands out the completed frame nearest the audio time. Resolution 1 opens a
 * slot and resolution 0 fills the second place of an open slot. Only four slots exist, reset frees
 * them all, and after setEOS a frame with timestamp -1 comes back. The copy tests show that row
 * stride and crop are removed when pictures are copied out.
 */
package jp.co.dorsaria.panoramasample.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.dorsaria.panoramasample.panohelper.FrameInfo;

@RunWith(RobolectricTestRunner.class)
public class FrameSynchronizerTest {
    /** Two resolutions; pictures of 4x2. */
    private final FrameSynchronizer sync = new FrameSynchronizer(2, 4, 2);

    /**
     * Height is always 2; the width given is the row stride, and colour format 21 is NV12
     * (semi-planar) while 19 is planar.
     */
    private static MediaFormat format(int colorFormat, int width) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, 2);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        return format;
    }

    /**
     * A 4x2 NV12 picture is 12 bytes, 8 luma and 4 chroma, filled with its first view id so the
     * copied bytes show which put made it.
     */
    private boolean put(long pts, int reso, int... views) {
        FrameInfo info = new FrameInfo();
        info.timestamp = pts;
        info.pairedViewId = views;
        byte[] picture = new byte[12];
        Arrays.fill(picture, (byte) views[0]);
        return sync.setDecodeImage(ByteBuffer.wrap(picture), format(21, 4), info, reso, 0, 0);
    }

    @Test
    public void theLowViewOpensASlotThatTheHighViewOfItsPtsCompletes() {
        // Resolution 0 is refused while no slot exists for its pts.
        assertFalse(put(0, 0, 2, 1));
        assertTrue(put(0, 1, 1, 2));
        // A slot with only its resolution-1 picture is not handed out.
        assertNull(sync.getNextFrame(0));
        assertTrue(put(0, 0, 2, 1));
        FrameSynchronizer.FrameData frame = sync.getNextFrame(0);
        assertArrayEquals(new int[]{1, 2}, frame.viewIds);
        assertArrayEquals(new byte[]{1, 2}, new byte[]{frame.byteDataY[0][0], frame.byteDataY[1][0]});
        sync.releaseFrame(0);

        // A resolution-1 picture naming one view completes at once, with VIEWID_NOIMAGE in place
        // of the second view.
        assertTrue(put(100, 1, 1));
        assertArrayEquals(new int[]{1, FrameSynchronizer.VIEWID_NOIMAGE}, sync.getNextFrame(0).viewIds);
    }

    @Test
    public void nextFrameIsTheNearestToTheAudioTime() {
        put(40, 1, 1);
        put(90, 1, 1);
        put(130, 1, 1);
        // For audio time 100, 90 is 10 away, 130 is 30 and 40 is 60, so 90 wins.
        assertEquals(90, sync.getNextFrame(100).timestamp);
        // Only one frame is counted afterwards, and the next call returns 130, so 40 is no longer
        // handed out.
        assertEquals(1, sync.getFrameCount());
        assertEquals(130, sync.getNextFrame(0).timestamp);
    }

    @Test
    public void fourSlotsAtMostResetFreesThemAndEosEnds() {
        // Four slots at pts 0 to 3 are accepted, and a fifth pts is refused.
        for (int pts = 0; pts < 4; pts++) assertTrue(put(pts, 1, 1));
        assertFalse(put(4, 1, 1));
        sync.getNextFrame(0);
        // After reset no frame is left, and slots can be filled again.
        sync.reset();
        assertNull(sync.getNextFrame(0));
        for (int pts = 0; pts < 3; pts++) assertTrue(put(pts, 1, 1));
        sync.setEOS();
        // After setEOS the frame handed out has timestamp -1, even with three frames pending.
        assertEquals(-1, sync.getNextFrame(-1).timestamp);
    }

    @Test
    public void copiesSkipTheStridePadding() {
        // Each byte holds its own offset, so the copied values show where they were read.
        byte[] picture = new byte[24];
        for (int i = 0; i < picture.length; i++) picture[i] = (byte) i;
        FrameInfo info = new FrameInfo();
        info.pairedViewId = new int[]{1};
        // a 4x2 picture at column 2 of rows 8 bytes wide
        MediaFormat nv12 = format(21, 8);
        nv12.setInteger("crop-left", 2);
        nv12.setInteger("crop-right", 5);
        // Crop 2 to 5 gives four columns: luma from rows at 0 and 8 is 2 to 5 and 10 to 13, and
        // the chroma row starts after two 8-byte rows, at 16, giving 18 to 21.
        sync.setDecodeImage(ByteBuffer.wrap(picture), nv12, info, 1, 0, 0);
        FrameSynchronizer.FrameData frame = sync.getNextFrame(0);
        assertArrayEquals(new byte[]{2, 3, 4, 5, 10, 11, 12, 13}, frame.byteDataY[0]);
        assertArrayEquals(new byte[]{18, 19, 20, 21}, frame.byteDataUV[0]);
        sync.releaseFrame(0);

        MediaFormat planar = format(19, 8);
        planar.setInteger("stride", 8);
        planar.setInteger("crop-right", 3);
        // Planar chroma rows have half the stride, 4. U is read at 16 and 17, and V starts one
        // chroma row later, at 20, so U comes before V in byteDataUV.
        sync.setDecodeImage(ByteBuffer.wrap(picture), planar, info, 1, 0, 0);
        frame = sync.getNextFrame(0);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 8, 9, 10, 11}, frame.byteDataY[0]);
        assertArrayEquals(new byte[]{16, 17, 20, 21}, frame.byteDataUV[0]);
    }
}
