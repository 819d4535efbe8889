/*
 * Checks ADTSData against headers built by PanoContent.adts. A valid header yields the channel
 * count, sample rate and whole-frame length. A bad sync word, a reserved sampling index or a
 * buffer shorter than a header each throw ParseException.
 */
package jp.co.dorsaria.panoramasample.panohelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.Arrays;

import jp.co.dorsaria.panoramasample.renderer.PanoContent;

@RunWith(RobolectricTestRunner.class)
public class ADTSDataTest {
    @Test
    public void readsChannelsAndRate() throws ParseException {
        // A 16-byte payload plus the 7-byte header gives aacFrameLength 23, and index 3 gives
        // 48000 Hz.
        ADTSData stereo = new ADTSData(PanoContent.adts(new byte[16], 2));
        assertEquals(2, stereo.channel);
        assertEquals(48000, stereo.sampleRate);
        assertEquals(23, stereo.aacFrameLength);
        // Channel configuration 7 is read as 8 channels.
        assertEquals(8, new ADTSData(PanoContent.adts(new byte[16], 7)).channel);
    }

    @Test
    public void rejectsBrokenHeaders() {
        byte[] badSync = PanoContent.adts(new byte[16], 2);
        // 0xF1 becomes 0xE1, clearing one bit of the sync word.
        badSync[1] = (byte) 0xE1;
        byte[] reservedRate = PanoContent.adts(new byte[16], 2);
        // ORing 13 into the sampling-index bits turns index 3 into 15, a reserved value.
        reservedRate[2] = (byte) (reservedRate[2] | 13 << 2);
        // Six bytes is one short of the fixed 7-byte header.
        byte[] shortBuffer = Arrays.copyOf(PanoContent.adts(new byte[16], 2), 6);
        for (byte[] header : new byte[][]{badSync, reservedRate, shortBuffer}) {
            try {
                new ADTSData(header);
                fail();
            } catch (ParseException expected) {
            }
        }
    }
}
