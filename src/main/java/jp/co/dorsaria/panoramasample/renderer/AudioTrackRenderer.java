/*
 * Plays decoded 16-bit PCM through a streaming AudioTrack. With trackFmt 1, each buffer first goes
 * through GvrAudioSurround, which renders four-channel first-order Ambisonics to binaural stereo
 * using the head orientation last passed to updateHead. init must run before start and
 * setDecodeSound, and it releases any track made before. The position is the track's playback head
 * converted to milliseconds plus the presentation time of the first buffer written since init or
 * reset. The pause, base-time and EOS flags are volatile and the quaternion is guarded by a lock,
 * so they can be read and written from different threads.
 */
package jp.co.dorsaria.panoramasample.renderer;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.google.vr.sdk.audio.GvrAudioSurround;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * AudioTrackを使用して音声デコードを出力するクラス
 * オーディオ再生フレームワークAPIは下記の通り<br/>
 * <br/>
 * AndroidJavaAPI > AudioTrack<br/>
 * AndroidJavaAPI >Builder<br/>
 * com.google.vr.sdk.audio >GvrAudioSurround<br/>
 * <p/>
 */
public class AudioTrackRenderer implements AudioRenderer {
    private static final String TAG = "AudioTrackRenderer";

    private AudioTrack audioTrack = null;
    private volatile boolean isPause = false;
    private volatile int baseTime = -1;
    private volatile boolean isEOS = false;
    // GvrAudio本体
    private GvrAudioSurround gvrAudio = null;
    private final int BINAURAL_PROCESSINGFRAME = 960;        //GvrAudioのconstructerパラメータ
    private final int NUM_FRAMES = 1024;
    /**
     * Both the capacity of decodedBuf and the size asked of getOutput on each call.
     */
    private final int DECODED_BUFSIZE = 4096;
    private ByteBuffer decodedBuf = null;
    /**
     * Starts as the identity rotation (w=1), so the renderer has a neutral orientation until
     * updateHead is first called.
     */
    private float quaternionW = 1.0f;
    private float quaternionX = 0.0f;
    private float quaternionY = 0.0f;
    private float quaternionZ = 0.0f;
    final private Object quaternionSync = new Object();

    // チャンネル数からチャンネルマスクを求めるテーブル
    private final int[] DEFAULT_CHANNELMASKS = {
            AudioFormat.CHANNEL_OUT_MONO,                                   //1ch
            AudioFormat.CHANNEL_OUT_STEREO,                                 //2ch
            AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT,
            AudioFormat.CHANNEL_OUT_QUAD,                                   //4ch
            AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT
                    | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT,      //5ch
            AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT
                    | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY, //6ch
            AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT
                    | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
                    | AudioFormat.CHANNEL_OUT_BACK_CENTER, //7ch
            Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?(
            AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT
                    | AudioFormat.CHANNEL_OUT_SIDE_LEFT | AudioFormat.CHANNEL_OUT_SIDE_RIGHT | AudioFormat.CHANNEL_OUT_BACK_LEFT
                    | AudioFormat.CHANNEL_OUT_BACK_RIGHT | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY):                   //8ch
            AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT
                    | AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER | AudioFormat.CHANNEL_OUT_BACK_LEFT
                    | AudioFormat.CHANNEL_OUT_BACK_RIGHT | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY,            //8ch
    };

    public void init(int trackFmt, int channel, int sampleRate) {
        // 0 selects plain multichannel PCM and 1 selects Ambisonics; other values throw before any
        // existing track is touched.
        if (trackFmt < 0 || 1 < trackFmt)
            throw new IllegalArgumentException("Unsupported audio format(" + trackFmt + ")");
        // A second init first releases the track and the Ambisonics renderer of the one before.
        stop();

        int channelMask;
        if (trackFmt == 0) {
            // The table is indexed from 1; for example, channel 6 picks DEFAULT_CHANNELMASKS[5],
            // the 5.1 mask. 0 or more than 8 throws.
            if (channel < 1 || DEFAULT_CHANNELMASKS.length < channel)
                throw new IllegalArgumentException("Unsupported normal audio channels(" + channel + ")");
            channelMask = DEFAULT_CHANNELMASKS[channel - 1];
        } else {
            if (channel != 4)
                throw new IllegalArgumentException("Unsupported Ambisonics audio channels(" + channel + ")");
            Log.i(TAG, "init GvrAudioSurround fmt=4 freq=" + sampleRate + " ch=" + channel);
            // 4: 一次Ambisonics
            gvrAudio = new GvrAudioSurround(4, sampleRate, channel, BINAURAL_PROCESSINGFRAME);
            // Applies the stored orientation, which may come from before this init, so the first
            // rendered buffer already faces the right way.
            gvrAudio.updateNativeOrientation(quaternionW, quaternionX, quaternionY, quaternionZ);
            // Native order is the byte layout AudioTrack.write expects for 16-bit PCM in a
            // ByteBuffer.
            decodedBuf = ByteBuffer.allocateDirect(DECODED_BUFSIZE).order(ByteOrder.nativeOrder());
            // バイノーラル変換後はステレオ出力
            channelMask = AudioFormat.CHANNEL_OUT_STEREO;
        }

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // AudioTrack.Builder exists from API 23; older devices use the constructor with
        // STREAM_MUSIC and the same rate, mask and buffer size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "init AudioTrack freq=" + sampleRate + " chMask=" + channelMask + " minBuf=" + minBufferSize);
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(channelMask).build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(minBufferSize)
                    .build();
        } else {
            Log.i(TAG, "init AudioTrack[legacy] freq=" + sampleRate + " chMask=" + channelMask + " minBuf=" + minBufferSize);
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelMask,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);
        }
        // The track is not playing yet; start must follow. Clearing baseTime lets the next buffer
        // anchor the position.
        isPause = false;
        baseTime = -1;
    }

    /**
     * Needs init first, because audioTrack is created there.
     */
    public void start() throws IllegalStateException {
        audioTrack.play();
    }

    /**
     * Returns false, writing nothing, while paused, when the renderer lacks input room, or when it
     * yields no output. Otherwise returns whether AudioTrack.write reported no error.
     */
    public boolean setDecodeSound(ByteBuffer pcm, int size, long presentationTimeUs, MediaFormat format) {
        // ポーズ中は出力しない
        if(isPause) {
            return false;
        }

        if(baseTime == -1) {
            // Microseconds to milliseconds; for example, 2,500,000 µs gives baseTime 2500.
            baseTime = (int) (presentationTimeUs / 1000);
            Log.d(TAG, "baseTime=" + baseTime + " size=" + size + " media=" + format);
        }
        int len = 0;
        if(gvrAudio!=null) {
            int Avail = gvrAudio.getAvailableInputSize();
            // Checked before addInput so a buffer is taken whole or not at all.
            if(Avail < size) {
                Log.d(TAG, "GvrAudioSurround input avail=" + Avail + " size=" + size);
                return false;
            }

            // Holding the lock keeps updateHead from changing the quaternion halfway through, so
            // all four components apply as one orientation.
            synchronized (quaternionSync) {
                gvrAudio.updateNativeOrientation(quaternionW, quaternionX, quaternionY, quaternionZ);
            }
            gvrAudio.addInput(pcm, 0, size);
            len = gvrAudio.getOutput(decodedBuf, 0, DECODED_BUFSIZE);
            // The input has already been added at this point, so a false return here does not mean
            // the buffer was refused.
            if(len <= 0) {
                Log.d(TAG, "GvrAudioSurround output empty");
                return false;
            }
            // Rewinds the output buffer so that write reads the fresh binaural data from its
            // start.
            decodedBuf.position(0).limit(len);
            pcm = decodedBuf;
        } else {
            // Plain PCM is written straight from pcm's current position.
            len = size;
        }

        // WRITE_BLOCKING waits until all the data is queued, which holds the caller to playback
        // speed; a negative result is an error code.
        len = audioTrack.write(pcm, len, AudioTrack.WRITE_BLOCKING);
        return (len >= 0);
    }

    /**
     * Only stores the values; they take effect at the next Ambisonics setDecodeSound or the next
     * init.
     */
    public void updateHead(float x, float y, float z, float w) {
        synchronized (quaternionSync) {
            quaternionX = x;
            quaternionY = y;
            quaternionZ = z;
            quaternionW = w;
        }
    }

    /**
     * Toggles output: a playing track is paused, or resumed if already flagged paused, and a
     * paused track resumes. Before init, or in any other play state, it does nothing.
     */
    public void pause() {
        if(audioTrack==null) {
            return;
        }
        int state = audioTrack.getPlayState();
        if (state == AudioTrack.PLAYSTATE_PLAYING) {
            if (isPause) {
                Log.d(TAG, "既にポーズ状態なので再生再開");
                audioTrack.play();
                isPause = false;
            } else {
                Log.d(TAG, "通常動作");
                isPause = true;
                audioTrack.pause();
            }
        } else if (state == AudioTrack.PLAYSTATE_PAUSED) {
            audioTrack.play();
            isPause = false;
        }
    }

    public void reset() {
        Log.d(TAG, "reset start");
        if(audioTrack!=null) {
            // stop then flush discards audio still queued, so old data is not heard after a seek.
            audioTrack.stop();
            audioTrack.flush();
        }
        if(gvrAudio!=null) {
            gvrAudio.flush();
        }
        // Clearing baseTime re-anchors the position on the next buffer, and clearing isEOS lets
        // getPosition report time again.
        baseTime = -1;
        isEOS = false;
        if(audioTrack!=null) {
            audioTrack.play();
        }
        Log.d(TAG, "reset end");
    }

    /**
     * Releases both objects and nulls them, so the null checks in pause, reset and getPosition
     * treat the renderer as uninitialised until init runs again.
     */
    public void stop() throws IllegalStateException {
        if(audioTrack!=null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        if(gvrAudio!=null) {
            gvrAudio.flush();
            gvrAudio.release();
            gvrAudio = null;
        }
    }

    public void setEOS(){
        isEOS = true;
    }

    public int getPosition() {
        // Checked first, so after setEOS this returns -1 even while the track still plays.
        if(isEOS) return EOS_TIMESTAMP;

        if(audioTrack!=null && baseTime != -1) {
            // Frames played divided by the sample rate, in milliseconds, plus baseTime; for
            // example, 48000 frames at 48000 Hz with baseTime 2500 gives 1000 + 2500 = 3500.
            return ((int) (((float) (audioTrack.getPlaybackHeadPosition()) / audioTrack.getSampleRate()) * 1000)) + baseTime;
        } else {
            // 0 before init, before the first buffer and after stop.
            return 0;
        }
    }
}
