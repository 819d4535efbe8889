package jp.co.dorsaria.panoramasample.renderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Writes content in the native client stand-in's format (see stubs/panonwclient). */
public final class PanoContent {
    public static final int PANO_W = 256, PANO_H = 128, VIEW_W = 64, VIEW_H = 32;
    /** Per camera: the low view, then the high views at x 96 and x 224; camera 1 adds 10. */
    public static final int[] HIGH_X = {96, 224};
    public static final int HIGH_Y = 48;

    private final StringBuilder header = new StringBuilder();
    private final ByteArrayOutputStream records = new ByteArrayOutputStream();

    public PanoContent line(String text) {
        header.append(text).append('\n');
        return this;
    }

    public PanoContent record(char kind, int viewId, int pts, byte[] data) {
        ByteBuffer head = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        head.put((byte) kind).putInt(viewId).putInt(pts).putInt(data.length);
        records.write(head.array(), 0, 13);
        records.write(data, 0, data.length);
        return this;
    }

    public File write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((header + "DATA\n").getBytes("US-ASCII"));
            records.writeTo(out);
        }
        return file;
    }

    /** Two cameras, two resolutions, 10 fps video of the given length, AAC (ADTS) stereo audio. */
    public static PanoContent standard(int seconds) {
        return standard(seconds, 0, 0, 2);
    }

    /** The same with audio codec 0 (AAC in ADTS) or 1 (Opus), and audio format 1 for Ambisonics. */
    public static PanoContent standard(int seconds, int audioCodec, int audioFormat, int channels) {
        boolean aac = audioCodec == 0;
        PanoContent content = new PanoContent().line("PANORAMAFORMAT 1").line("PARALLAXMODE 0")
                .line("VIDEOCODEC 0").line("AUDIOCODEC " + (aac ? 0 : 1)).line("CONTENTLENGTH " + seconds)
                .line("PANORAMAWIDTH " + PANO_W).line("PANORAMAHEIGHT " + PANO_H)
                .line("VIEWWIDTH " + VIEW_W).line("VIEWHEIGHT " + VIEW_H).line("RESOLUTIONNUM 2")
                .line("CAMERANUM 2").line("AUDIOFORMAT " + audioFormat).line("AUDIOCHANNEL " + channels)
                .line("RESOLUTION 0 " + PANO_W + " " + PANO_H).line("RESOLUTION 1 " + VIEW_W + " " + VIEW_H);
        for (int camera = 0; camera < 2; camera++) {
            content.line("VIEW " + (camera * 10 + 1) + " " + camera + " 1 0 0");
            for (int i = 0; i < HIGH_X.length; i++) {
                content.line("VIEW " + (camera * 10 + 2 + i) + " " + camera + " 0 " + HIGH_X[i] + " " + HIGH_Y);
            }
        }
        byte[] pcm = tone(1024, channels);
        int audioFrame = 0;
        for (int pts = 0; pts < seconds * 1000; pts += 100) {
            for (; audioFrame * 1024 * 1000 / 48000 <= pts; audioFrame++) {
                content.record('A', 0, audioFrame * 1024 * 1000 / 48000, aac ? adts(pcm, channels) : pcm);
            }
            for (int camera = 0; camera < 2; camera++) {
                for (int view = 1; view <= 3; view++) {
                    content.record('V', camera * 10 + view, pts, frame(camera * 10 + view, pts));
                }
            }
        }
        return content;
    }

    /** An NV12 picture whose first luma byte is the view id and second the pts in tenths of s. */
    public static byte[] frame(int viewId, int pts) {
        byte[] nv12 = new byte[VIEW_W * VIEW_H * 3 / 2];
        Arrays.fill(nv12, (byte) viewId);
        nv12[1] = (byte) (pts / 100);
        return nv12;
    }

    /** 16-bit samples: a sound from the front-left in first-order Ambisonics (W Y Z X). */
    static byte[] tone(int frames, int channels) {
        ByteBuffer pcm = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < frames * channels; i++) {
            pcm.putShort((short) (i % channels == 2 ? 0 : 4000));
        }
        return pcm.array();
    }

    /** An ADTS frame (AAC LC, 48 kHz) around the payload. */
    public static byte[] adts(byte[] payload, int channels) {
        int length = payload.length + 7;
        byte[] frame = Arrays.copyOf(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | 3 << 2 | channels >> 2),
                (byte) ((channels & 3) << 6 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F),
                (byte) 0xFC}, length);
        System.arraycopy(payload, 0, frame, 7, payload.length);
        return frame;
    }
}
