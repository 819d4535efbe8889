/*
 * Registers with Robolectric's shadow codec list and shadow MediaCodec one decoder each for AVC,
 * HEVC, AAC and Opus. Each decoder copies input to output and counts the samples it takes in
 * samples. Video decoders also record in configured a copy of the format each configure call was
 * given. Tests call addDecoders before creating a controller or Game, and they clear configured
 * themselves because the static lists outlive each call.
 */
package jp.co.dorsaria.panoramasample.renderer;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Gives the Robolectric device the decoders that a phone has; they copy input to output. */
public final class Phone {
    /** Samples that the decoders have taken. */
    public static final AtomicInteger samples = new AtomicInteger();
    /** The formats that video decoders were configured with, as the plug-in asked. */
    public static final List<MediaFormat> configured = new CopyOnWriteArrayList<>();

    /**
     * Only static members, so no instances.
     */
    private Phone() {}

    public static void addDecoders() {
        // One pass per MIME type registers both the codec-list entry and the shadow decoder behind
        // it.
        for (String mime : new String[]{"video/avc", "video/hevc", "audio/mp4a-latm", "audio/opus"}) {
            boolean video = mime.startsWith("video/");
            // Capabilities advertise 1920x1080 for video, and 48000 Hz with 8 channels for audio.
            MediaFormat format = video ? MediaFormat.createVideoFormat(mime, 1920, 1080)
                    : MediaFormat.createAudioFormat(mime, 48000, 8);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                    .newBuilder().setMediaFormat(format).setIsEncoder(false);
            if (video) {
                // Video advertises profile 1 at level 5.1 and colour formats 21 (NV12) and
                // YUV420Flexible.
                MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
                level.profile = 1;
                level.level = mime.equals("video/avc") ? MediaCodecInfo.CodecProfileLevel.AVCLevel51
                        : MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51;
                caps.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{21, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            // The name takes the MIME type after its six-character "video/" or "audio/" prefix,
            // giving names such as c2.phone.avc.decoder or c2.phone.mp4a-latm.decoder.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("c2.phone." + mime.substring(6) + ".decoder").setCapabilities(caps.build()).build());
            // Input and output buffers are each 65536 (1 << 16) bytes.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                    new ShadowMediaCodec.CodecConfig.Codec() {
                        @Override
                        public void process(ByteBuffer in, ByteBuffer out) {
                            samples.incrementAndGet();
                            // an AAC decoder fed ADTS gives the frame's payload without its header
                            if (mime.equals("audio/mp4a-latm") && in.remaining() >= 7) {
                                // Input shorter than seven bytes is copied unchanged.
                                in.position(in.position() + 7);
                            }
                            out.put(in);
                        }

                        @Override
                        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                            // Audio configurations are not recorded.
                            if (!video) return;
                            // The copy is taken before colour format 21 is set below, so
                            // configured holds only what the plug-in asked for; the 808SH check
                            // relies on this.
                            configured.add(new MediaFormat(format));
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, 21);
                        }
                    }));
        }
    }
}
