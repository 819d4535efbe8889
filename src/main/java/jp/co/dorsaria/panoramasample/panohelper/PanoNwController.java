/*
 * Connects a native panorama streaming client to Android MediaCodec decoding. initEngine creates
 * and configures the client and copies the stream parameters into a PanoramaInfo; initVideoDecoder
 * builds two video codecs (low and high slot); start asks the client to play and launches two
 * video output threads and one audio output thread. The client then pushes compressed samples
 * through onVideoOutput and onAudioOutput, which queue them into the codecs keyed by presentation
 * time, while the threads drain decoded buffers into VideoRenderer and AudioRenderer. The audio
 * codec is created from the first audio sample. seek first raises both seeking flags and resets
 * every codec through a barrier handshake with its thread, and the JUMP callbacks clear the flags
 * again. Any failed client or codec setup step goes through errorFinalyzer, which runs exit to
 * stop the threads, shut the client and release the codecs, then throws PanoNwClientException.
 */
package jp.co.dorsaria.panoramasample.panohelper;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CyclicBarrier;

import jp.co.dalrator.panorama.PanoNwClient;
import jp.co.dorsaria.panoramasample.renderer.AudioRenderer;
import jp.co.dorsaria.panoramasample.renderer.VideoRenderer;

/**
 * PanoNwClient CallBack Class
 */
public class PanoNwController implements PanoNwClient.Handler {

    private static final String TAG = "PanoNwController";
    /**
     * Receives the MESSAGE_ERROR messages posted by the callbacks and the MESSAGE_AUDIO_EOS
     * message posted by the audio thread; no other message code is sent from this class.
     */
    private Handler handler;

    /**
     * Message what codes; MESSAGE_ERROR carries the source in arg1 (0 video stream, 1 audio
     * decoder setup, 2 audio stream) and the error code in arg2.
     */
    public static final int MESSAGE_DEBUG = 0;
    public static final int MESSAGE_POSITION = 1;
    public static final int MESSAGE_VIEW = 2;
    public static final int MESSAGE_VIDEO_EOS = 3;
    public static final int MESSAGE_AUDIO_EOS = 4;
    public static final int MESSAGE_SINGLETAP = 5;
    public static final int MESSAGE_FPS = 6;
    public static final int MESSAGE_ERROR = 9999;

    /**
     * Created anew by each initEngine and set to null by exit; public methods other than start
     * check isClosing before using it.
     */
    private PanoNwClient engine = null;
    private PanoramaInfo panoInfo;
    private VideoRenderer videoRenderer;
    private AudioRenderer audioRenderer;
    /**
     * Changes only when the client accepts a pause call; pause sends 1 while this is false and 0
     * while it is true.
     */
    private volatile boolean isPausing = false;
    /**
     * Both seeking flags are raised together by seek under blkSeek and cleared one at a time by
     * the JUMP callback of their own stream. While a stream's own flag is set its samples are
     * dropped; while only the other stream's flag is set its samples are deferred.
     */
    private volatile boolean isVideoSeeking = false;
    private volatile boolean isAudioSeeking = false;
    /**
     * Guards the two seeking flags so that seek and the sample callbacks see a consistent pair.
     */
    private final Object blkSeek = new Object();

    /**
     * Slot indexes shared by videoDecoder, videoViewList and decVideoThread.
     */
    private static final int IDX_LOW = 0;
    private static final int IDX_HIGH = 1;
    private final int DECNUM = 2;

    /**
     * View used for the first play request; initView overwrites the default values of 75 degrees
     * and 0 degrees.
     */
    private float mInitialFOV, mInitialLongitude;
    /**
     * When true, every video reset runs twice and no color format key is put into videoFormat.
     */
    private boolean workaroundResetVideoDecoder = false;

    /**
     * Pairs one MediaCodec with its status and a map from queued presentation time in microseconds
     * to the FrameInfo of that sample; the output thread looks frames up there and removes the
     * entry once the frame is rendered.
     */
    private static class VideoDecoder {
        /**
         * Status 0 (set by the constructor and by exit) means not started; RUNNING is set by
         * initVideoDecoder and by reset, CLOSING when an end-of-stream buffer is queued, and IDLE
         * when the output thread drains that end of stream.
         */
        public static final int RUNNING = 1;
        public static final int CLOSING = 2;
        public static final int IDLE = 3;
        public volatile int status;
        public MediaCodec codec;
        public ConcurrentMap<Long, FrameInfo> decodedImageViews;

        VideoDecoder() {
            status = 0;
            codec = null;
            decodedImageViews = new ConcurrentHashMap<>();
        }
    }

    private VideoDecoder[] videoDecoder;
    private MediaCodec audioDecoder;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int[] videoViewList;
    private GetVideoDecode[] decVideoThread;
    private GetAudioDecode decAudioThread;
    private volatile boolean isClosing;

    {
        // Two slots, matching DECNUM and the IDX_LOW and IDX_HIGH indexes.
        videoDecoder = new VideoDecoder[]{new VideoDecoder(), new VideoDecoder()};
        audioDecoder = null;
        videoFormat = null;
        audioFormat = null;
        // Current view id per slot, with -1 marking an empty slot; slot 0 feeds decoder 0 and slot
        // 1 feeds decoder 1. The view-id callback replaces the whole array.
        videoViewList = new int[]{-1, -1};
        decVideoThread = new GetVideoDecode[DECNUM];
        isClosing = false;

        // The same PanoramaInfo instance is cleared and refilled by each initEngine.
        panoInfo = new PanoramaInfo();
        mInitialFOV = 75.0f;
        mInitialLongitude = 0.0f;
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param handler
     */
    public PanoNwController(Context context, Handler handler) {
        this.handler = handler;
    }

    /**
     * Process.is64Bit only exists from API 23, so older releases always report false; the value is
     * used only for logging.
     */
    private static boolean is64BitProcess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.os.Process.is64Bit();
    }

    /**
     * Returns the visible width. If either crop key is present, the width comes from the inclusive
     * crop range, and a missing side defaults to the frame edge. Example: width 1920 with
     * crop-left 0 and crop-right 1919 gives 1919 - 0 + 1 = 1920; crop-right 1279 alone gives 1280.
     */
    public static int getVideoWidth(MediaFormat videoFormat) {
        int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int crop_right = width - 1;
        int crop_left = 0;
        boolean noCrop = true;

        if (videoFormat.containsKey("crop-left")) {
            crop_left = videoFormat.getInteger("crop-left");
            noCrop = false;
        }
        if (videoFormat.containsKey("crop-right")) {
            crop_right = videoFormat.getInteger("crop-right");
            noCrop = false;
        }
        return noCrop ? width : crop_right - crop_left + 1;
    }

    /**
     * Same rule as getVideoWidth applied to rows. Example: height 1088 with crop-top 0 and
     * crop-bottom 1079 gives 1080, so padding rows below the picture are left out.
     */
    public static int getVideoHeight(MediaFormat videoFormat) {
        int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int crop_bottom = height - 1;
        int crop_top = 0;
        boolean noCrop = true;

        if (videoFormat.containsKey("crop-top")) {
            crop_top = videoFormat.getInteger("crop-top");
            noCrop = false;
        }
        if (videoFormat.containsKey("crop-bottom")) {
            crop_bottom = videoFormat.getInteger("crop-bottom");
            noCrop = false;
        }
        return noCrop ? height : crop_bottom - crop_top + 1;
    }

    /**
     * Native Engine 初期設定メソッド
     *
     * @param uri             contentURI
     * @param downloadBufSize ダウンロードバッファサイズ
     * @return PanoramaInfo
     * @throws PanoNwClientException 内部処理のエラーに応じた例外
     */
    public PanoramaInfo initEngine(Uri uri, long downloadBufSize) throws PanoNwClientException {
        // Delegates with no log file and warning-level logging.
        return initEngine(uri, null, PanoNwClient.LOG_WARNING, downloadBufSize);
    }

    /**
     * Native Engine 初期設定メソッド
     *
     * @param uri             contentURI
     * @param logFilePath     内部ログファイルのパス
     * @param logLevel        内部ログ出力のレベル
     * @param downloadBufSize ダウンロードバッファサイズ
     * @return PanoramaInfo
     * @throws PanoNwClientException 内部処理のエラーに応じた例外
     */
    public PanoramaInfo initEngine(Uri uri, String logFilePath, long logLevel, long downloadBufSize)
            throws PanoNwClientException {
        Log.i(TAG, "initEngine brand=" + Build.BRAND + " model=" + Build.MODEL + " api=" + Build.VERSION.SDK_INT);
        Log.i(TAG, "initEngine " + (is64BitProcess() ? 64 : 32) + "bit " + System.getProperty("os.arch", "(unknown)"));

        // Cleared first so that no value from a previous stream survives a partial read.
        panoInfo.clear();
        // Single output holder reused by every getParamByNumeric call; each successful query
        // overwrites its value.
        PanoNwClient.MutableLong cvalue = new PanoNwClient.MutableLong();
        long code;

        // Reset here, since an earlier exit() left isClosing true and callbacks would otherwise be
        // ignored, and a failing step's exit() would return without exiting the new engine.
        isClosing = false;
        // Created before any step that can fail, so the exit run by errorFinalyzer shuts down this
        // new instance.
        engine = new PanoNwClient();

        Log.i(TAG, "PanoNwClient.init logFilePath=" + logFilePath + " logLevel=" + logLevel);
        // Registers this object as the callback target for onVideoOutput and onAudioOutput.
        code = engine.init(this, logFilePath, logLevel, 0);
        // errorFinalyzer always throws, so any failing step below ends initEngine after the new
        // engine has already been exited.
        if (code != 0) {
            errorFinalyzer(code, "PanoNwClient init failed!");
        }
        // Narrowed to int, so only sizes up to Integer.MAX_VALUE keep their value.
        int memSize = (int) downloadBufSize;

        Log.i(TAG, "PanoNwClient.init setParamByNumeric PANONWCLIENT_PARAM_DOWNLOADBUFSIZE=" + memSize);
        code = engine.setParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_DOWNLOADBUFSIZE, memSize);
        if (code != 0) {
            errorFinalyzer(code, "setParamByNumeric PANONWCLIENT_PARAM_DOWNLOADBUFSIZE=" + memSize);
        }

        Log.i(TAG, "PanoNwClient.setContentUrl url=" + uri);
        code = engine.setContentUrl(uri.toString());
        if (code != 0) {
            errorFinalyzer(code, "PanoNwClient setContentUrl("+uri.toString()+") failed!");
        }

        Log.i(TAG, "PanoNwClient.initComplete");
        code = engine.initComplete();
        if (code != 0) {
            errorFinalyzer(code, "PanoNwClient initComplete failed!");
        }

        // Each parameter is read as a long and stored as an int in panoInfo; a failed query aborts
        // initialization through errorFinalyzer.
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_PANORAMAFORMAT, cvalue);
        if (code == 0) {
            panoInfo.contentFormat = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_PANORAMAFORMAT=" + panoInfo.contentFormat);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_PANORAMAFORMAT");
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_PARALLAXMODE, cvalue);
        if (code == 0) {
            panoInfo.parallaxMode = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_PARALLAXMODE=" + panoInfo.parallaxMode);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_PARALLAXMODE");
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_VIDEOCODEC, cvalue);
        if (code == 0) {
            panoInfo.videoCodec = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_VIDEOCODEC=" + panoInfo.videoCodec);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_VIDEOCODEC");
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_AUDIOCODEC, cvalue);
        if (code == 0) {
            panoInfo.audioCodec = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_AUDIOCODEC=" + panoInfo.audioCodec);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_AUDIOCODEC");
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_CONTENTLENGTH, cvalue);
        if (code == 0) {
            panoInfo.contentLength = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_CONTENTLENGTH=" + panoInfo.contentLength);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_CONTENTLENGTH");
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_PANORAMAWIDTH, cvalue);
        if (code == 0) {
            panoInfo.panoWidth = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_PANORAMAWIDTH=" + panoInfo.panoWidth);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_PANORAMAWIDTH");
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_PANORAMAHEIGHT, cvalue);
        if (code == 0) {
            panoInfo.panoHeight = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_PANORAMAHEIGHT=" + panoInfo.panoHeight);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_PANORAMAHEIGHT");
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_VIEWWIDTH, cvalue);
        if (code == 0) {
            panoInfo.viewWidth = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_VIEWWIDTH=" + panoInfo.viewWidth);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_VIEWWIDTH");
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_VIEWHEIGHT, cvalue);
        if (code == 0) {
            panoInfo.viewHeight = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_VIEWHEIGHT=" + panoInfo.viewHeight);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_VIEWHEIGHT");
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_RESOLUTIONNUM, cvalue);
        if (code == 0) {
            panoInfo.resoNum = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_RESOLUTIONNUM=" + panoInfo.resoNum);
            // Sized by the reported count; a count of 0 gives empty arrays and the loop below does
            // not run.
            panoInfo.resoWidth = new int[panoInfo.resoNum];
            panoInfo.resoHeight = new int[panoInfo.resoNum];
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_RESOLUTIONNUM");
        }
        // Fills one width and one height for each resolution index.
        for (int i = 0; i < panoInfo.resoNum; i++) {
            // Width keys are consecutive from PANONWCLIENT_PARAM_RESOLUTIONWIDTH and height keys
            // from PANONWCLIENT_PARAM_RESOLUTIONHEIGHT. Index 1 reads each key + 1.
            code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_RESOLUTIONWIDTH + i, cvalue);
            if (code == 0) {
                panoInfo.resoWidth[i] = (int) cvalue.getValue();
                Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_RESOLUTIONWIDTH+" + i + "=" +
                        panoInfo.resoWidth[i]);
            } else {
                errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_RESOLUTIONWIDTH");
            }
            code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_RESOLUTIONHEIGHT + i, cvalue);
            if (code == 0) {
                panoInfo.resoHeight[i] = (int) cvalue.getValue();
                Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_RESOLUTIONHEIGHT+" + i + "=" +
                        panoInfo.resoHeight[i]);
            } else {
                errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_RESOLUTIONHEIGHT");
            }
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_CAMERANUM, cvalue);
        if (code == 0) {
            panoInfo.cameraNum = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_CAMERANUM=" + panoInfo.cameraNum);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_CAMERANUM");
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_AUDIOFORMAT, cvalue);
        if (code == 0) {
            panoInfo.audioFormat = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_AUDIOFORMAT=" + panoInfo.audioFormat);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_AUDIOFORMAT");
        }
        code = engine.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_AUDIOCHANNEL, cvalue);
        if (code == 0) {
            panoInfo.audioChannel = (int) cvalue.getValue();
            Log.d(TAG, "getParamByNumeric PANONWCLIENT_PARAM_AUDIOCHANNEL=" + panoInfo.audioChannel);
        } else {
            errorFinalyzer(code, "PanoNwClient getParamByNumeric failed! PANONWCLIENT_PARAM_AUDIOCHANNEL");
        }

        // A freshly initialized engine counts as not paused, so the first pause call sends 1.
        isPausing = false;

        // models whose video decoders are reset twice on seek
        List<String> resetVideoDecoderModels = Arrays.asList(
                "808SH"
        );
        // Compared against Build.MODEL exactly; a match doubles each video reset and leaves out
        // the color format key.
        if (resetVideoDecoderModels.contains(Build.MODEL)) {
            Log.i(TAG, "enable workaroundResetVideoDecoder");
            workaroundResetVideoDecoder = true;
        }

        // Returns the field itself rather than a copy, so a later errorFinalyzer call also empties
        // the object the caller holds.
        return panoInfo;
    }

    /**
     * Convenience overload with no cause attached.
     */
    private void errorFinalyzer(long error, String msg) throws PanoNwClientException {
        errorFinalyzer(error, msg, null);
    }

    /**
     * Logs the message, tears everything down through exit, empties panoInfo and always throws, so
     * callers can treat the call as the end of the method. Failures on the Java side, such as
     * codec setup, pass error code 0.
     */
    private void errorFinalyzer(long error, String msg, Exception cause) throws PanoNwClientException {
        Log.e(TAG, msg);
        exit();
        panoInfo.clear();
        if (cause != null) {
            throw new PanoNwClientException(error, msg, cause);
        } else {
            throw new PanoNwClientException(error, msg);
        }
    }

    /**
     * VideoDecoder 初期設定メソッド
     * @throws PanoNwClientException 内部処理のエラーに応じた例外
     */
    public void initVideoDecoder() throws PanoNwClientException {
        // References are cleared first, so if setup fails partway, exit releases only the codecs
        // created in this call.
        for (VideoDecoder vd : videoDecoder) vd.codec = null;
        try {
            String videoCodecMime = getVideoCodecMime(panoInfo.videoCodec);

            // models configured with a fixed initial size
            int videoWidth = panoInfo.viewWidth;
            int videoHeight = panoInfo.viewHeight;
            List<String> forceViewSizeModels = Arrays.asList(
                    "SH-04G"
            );
            // The listed model gets a fixed 640x480 configuration instead of the reported view
            // size.
            if (forceViewSizeModels.contains(Build.MODEL)) {
                videoWidth = 640;
                videoHeight = 480;
            }
            videoFormat = MediaFormat.createVideoFormat(videoCodecMime, videoWidth, videoHeight);
            // Flexible YUV420 is requested unless the reset workaround is on; the output thread
            // applies the same rule when it rebuilds videoFormat.
            if (!workaroundResetVideoDecoder) {
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            }
            Log.i(TAG, "init videoFormat=" + videoFormat);

            // get video codec name from requested video format
            String videoCodecName = new MediaCodecList(MediaCodecList.ALL_CODECS)
                    .findDecoderForFormat(videoFormat);
            // The codec name prefix is used only to label the decoder as software or hardware in
            // the log.
            boolean isSwVideoDec = videoCodecName.startsWith("OMX.google.");
            Log.i(TAG, "VideoDecoder=" + videoCodecName + " type="
                    + (isSwVideoDec ? "SW" : "HW"));

            // Both slots get a decoder of the same MIME type and the same format. No surface is
            // configured, so decoded frames come back as ByteBuffers that the output threads pass
            // to the renderer.
            for (VideoDecoder vd : videoDecoder) {
                // create video decoder from MIME type
                vd.codec = MediaCodec.createDecoderByType(videoCodecMime);
                // get video capabilities
                MediaCodecInfo.CodecCapabilities caps = vd.codec.getCodecInfo()
                        .getCapabilitiesForType(videoCodecMime);
                MediaCodecInfo.VideoCapabilities vcaps = caps.getVideoCapabilities();
                Log.i(TAG, "VideoDecoder"
                        + " color-formats=" + Arrays.toString(caps.colorFormats)
                        + " width=" + vcaps.getSupportedWidths()
                        + " height=" + vcaps.getSupportedHeights());

                vd.codec.configure(videoFormat, null, null, 0);
                vd.codec.start();
                // RUNNING lets getVideoDecoder route slot-1 samples to this decoder.
                vd.status = VideoDecoder.RUNNING;
            }
        } catch (Exception e) {
            // Any exception, including a failure to create a codec, is rethrown as
            // PanoNwClientException with code 0 after teardown.
            errorFinalyzer(0L, "createVideoDecoder failed", e);
        }
    }

    /**
     * AudioDecoder 初期設定メソッド
     * @param ch チャンネル情報
     * @param sample サンプリングレート
     * @throws PanoNwClientException 内部処理のエラーに応じた例外
     */
    private void initAudioDecoder(int ch, int sample) throws PanoNwClientException {
        // Only called from onAudioOutput on the first audio sample, with the channel count and
        // rate taken from that sample or from panoInfo.
        audioDecoder = null;
        try {
            String audioCodecMime = getAudioCodecMime(panoInfo.audioCodec);
            audioFormat = new MediaFormat();
            audioFormat.setString(MediaFormat.KEY_MIME, audioCodecMime);
            audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, ch);
            audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sample);

            // AAC input arrives as ADTS frames, so the decoder is told to expect ADTS headers and
            // gets an AudioSpecificConfig in csd-0.
            if (panoInfo.audioCodec == PanoNwClient.AUDIOCODEC_AAC) {
                // AAC (ADTS)
                audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);

                // index of the sampling rate in the ADTS frequency table
                int idx_sample = -1;
                // Finds the table position equal to the sample rate; if no entry matches,
                // idx_sample stays -1.
                for (int i=0; i<ADTSData.SAMPLING_FREQ.length; i++) {
                    if (ADTSData.SAMPLING_FREQ[i] == sample) idx_sample = i;
                }

                // AudioSpecificConfig: AAC-LC, sampling frequency index, channel configuration
                ByteBuffer audioCodecSpecificConfig = ByteBuffer.allocate(2);
                // Packs the 5-bit object type, the 4-bit frequency index and the 4-bit channel
                // configuration into two bytes. The upper three index bits go into byte 0, the
                // lowest index bit becomes bit 7 of byte 1, and the channel count fills bits 3 to
                // 6. Example: index 3 with 2 channels gives byte 0 = 0x10 | 1 = 0x11 and byte 1 =
                // 0x10 | 0x80 = 0x90.
                audioCodecSpecificConfig.put(0, (byte) (idx_sample >> 1 | 0x10));
                audioCodecSpecificConfig.put(1, (byte) (ch << 3 | idx_sample << 7 & 0x80));
                audioFormat.setByteBuffer("csd-0", audioCodecSpecificConfig);
            } else {
                // Opus: "OpusHead" identification header
                byte[] csd0_bytes = new byte[]{
                        0x4F, 0x70, 0x75, 0x73, 0x48, 0x65, 0x61, 0x64,
                        0x01, (byte) ch, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x01,
                        (byte) (ch == 2 ? 0x01 : 0x00)
                };

                // 4ch header with channel mapping table
                byte[] csd0_quadro = new byte[]{
                        0x4F, 0x70, 0x75, 0x73, 0x48, 0x65, 0x61, 0x64,
                        0x01, 0x04, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, (byte) 0xFF, 0x04,
                        0x00, 0x00, 0x01, 0x02, 0x03
                };

                // Channel counts of 2 or fewer use the header above, 4 uses the header with the
                // mapping table, and any other count above 2 throws; the catch below turns that
                // into a PanoNwClientException.
                if (ch > 2) {
                    if (ch != 4) {
                        throw new IllegalArgumentException("Unsupported Opus channel configuration(" + ch + ")");
                    }
                    csd0_bytes = csd0_quadro;
                }

                // The position is rewound to 0 so that MediaFormat sees the whole header.
                ByteBuffer csd0 = ByteBuffer.allocate(csd0_bytes.length);
                csd0.put(csd0_bytes).position(0);
                audioFormat.setByteBuffer("csd-0", csd0);
                // Android's Opus decoder reads csd-1 as the codec delay and csd-2 as the seek
                // pre-roll, both in nanoseconds; both are given as a big-endian zero.
                ByteBuffer csd1 = ByteBuffer.allocate(8);
                csd1.order(ByteOrder.BIG_ENDIAN).putLong(0).position(0);
                audioFormat.setByteBuffer("csd-1", csd1);
                ByteBuffer csd2 = ByteBuffer.allocate(8);
                csd2.order(ByteOrder.BIG_ENDIAN).putLong(0).position(0);
                audioFormat.setByteBuffer("csd-2", csd2);
            }

            // get audio codec name from requested audio format
            String audioCodecName = new MediaCodecList(MediaCodecList.ALL_CODECS)
                    .findDecoderForFormat(audioFormat);
            // As with video, the name prefix only labels the decoder in the log.
            boolean isSwAudioDec = audioCodecName.startsWith("OMX.google.");
            Log.i(TAG, "AudioDecoder=" + audioCodecName + " type="
                    + (isSwAudioDec ? "SW" : "HW"));

            // Created by MIME type and configured without a surface, so decoded PCM comes back in
            // ByteBuffers for the audio thread.
            audioDecoder = MediaCodec.createDecoderByType(audioCodecMime);
            audioDecoder.configure(audioFormat, null, null, 0);
            audioDecoder.start();
        } catch (Exception e) {
            // Runs inside onAudioOutput, so a setup failure also runs exit; after that every
            // callback returns at once because isClosing is set.
            errorFinalyzer(0L, "initAudioDecoder failed", e);
        }
    }

    /**
     * 再生開始前の先読み表示時のFOVを指定
     *
     * @param aInitialFOV        視野角の指定
     * @param aInitialLongitude  経度の指定
     */
    public void initView(float aInitialFOV, float aInitialLongitude) {
        // Only stored here; start reads the values when it builds the first view area.
        mInitialFOV = aInitialFOV;
        mInitialLongitude = aInitialLongitude;
    }

    /**
     * 再生コントロールメソッド
     *
     * @param renderer     videoの再生をレンダリングするレンダラーのインスタンス
     * @param aRenderer    audioの再生を行うレンダラーのインスタンス
     * @param timestampSec 再生開始時間
     * @throws PanoNwClientException 内部処理のエラーに応じた例外
     */
    public void start(VideoRenderer renderer, AudioRenderer aRenderer, int timestampSec) throws PanoNwClientException {
        Log.i(TAG, "start startTime=" + timestampSec);
        videoRenderer = renderer;
        audioRenderer = aRenderer;
        long code;

        // Degrees to radians; 90 degrees becomes about 1.571.
        float initialLongitude = (float) (mInitialLongitude / 180f * Math.PI);     //経度の補正

        PanoNwClient.ViewArea area1 = new PanoNwClient.ViewArea();
        area1.miType = PanoNwClient.VIEWTYPE_OMNI;
        // The client's x is the longitude shifted by pi: an initial longitude of 0 degrees sends x
        // = pi, and 90 degrees sends about 4.712.
        area1.mfX = initialLongitude + (float) Math.PI;
        area1.mfY = (float) Math.PI / 2;                        //上下中心視線にする
        area1.mfW = (float) (mInitialFOV * Math.PI / 180.0);    //視野角（ラジアン）
        // The height is half the angular width; 75 degrees gives w of about 1.309 rad and h of
        // about 0.654 rad.
        area1.mfH = (float) (area1.mfW * 0.5);

        // The renderer receives the degree values, not the radian ones.
        videoRenderer.initFOV(mInitialFOV);
        videoRenderer.initLongitude(mInitialLongitude);
        isPausing = false;

        Log.i(TAG, "PanoNwClient.play startTime=" + timestampSec +" endTime="+ panoInfo.contentLength);
        // Plays from the requested second to the content length read in initEngine.
        code = engine.play(timestampSec, panoInfo.contentLength , area1);
        if (code != 0) {
            errorFinalyzer(code, "PanoNwClient play failed!");
        }

        // The threads start only after play succeeds; because errorFinalyzer throws, a failed play
        // leaves no decoding thread running. Index 0 drives the low slot and index 1 the high
        // slot.
        for (int i = 0; i < DECNUM; i++) {
            decVideoThread[i] = new GetVideoDecode(i);
            decVideoThread[i].start();
        }
        // Started while audioDecoder is still null; its loop idles until onAudioOutput creates the
        // decoder.
        decAudioThread = new GetAudioDecode();
        decAudioThread.start();
    }

    /**
     * 視線変更コントロールメソッド
     *
     * @param x 経度座標のラジアン
     * @param y 緯度座標のラジアン
     * @param w 横パラメータ
     * @param h 縦パラメータ
     * @throws PanoNwClientException 内部処理のエラーに応じた例外
     */
    public void viewChange(float x, float y, float w, float h)
            throws PanoNwClientException {
        // Ignored silently once exit has begun.
        if (isClosing) return;

        PanoNwClient.ViewArea area = new PanoNwClient.ViewArea();
        area.mfX = x;
        area.mfY = y;
        area.mfW = w;
        area.mfH = h;
        area.miType = PanoNwClient.VIEWTYPE_OMNI;

        long code = engine.viewChange(area);
        if (code != 0) {
            errorFinalyzer(code, "PanoNwClient viewChange failed!");
        }
    }

    /**
     * カメラ切り替えメソッド
     *
     * @param cameraId カメラID
     * @throws PanoNwClientException 内部処理のエラーに応じた例外
     */
    public void camChange(long cameraId) throws PanoNwClientException {
        Log.i(TAG, "camChange cameraId="+cameraId);
        // Ignored silently once exit has begun, like the other controls.
        if (isClosing) return;

        Log.d(TAG, "PanoNwClient.camChange cameraId=" + cameraId);
        long code = engine.cameraChange(cameraId);
        if (code != 0) {
            errorFinalyzer(code, "PanoNwClient cameraChange failed!");
        }
    }

    /**
     * 再生コントロールメソッド
     *
     * @throws PanoNwClientException 内部処理のエラーに応じた例外
     */
    public void pause() throws PanoNwClientException {
        Log.i(TAG, "pause");
        if (isClosing) return;

        // The flag toggles the current state: 1 requests a pause, 0 resumes.
        long pause;
        if (isPausing) pause = 0;
        else pause = 1;

        Log.d(TAG, "PanoNwClient.pause pauseFlag=" + pause);
        long code = engine.pause(pause);
        if (code != 0) {
            errorFinalyzer(code, "PanoNwClient pause failed!");
        } else {
            // Toggled only after the client accepted the request; a failure throws before this
            // point.
            isPausing = !isPausing;
        }
    }

    /**
     * @return 再生コントロール用
     */
    public boolean isPause() {
        return isPausing;
    }

    /**
     * シーク指定のメソッド
     *
     * @param timestampSec シーク位置の指定
     * @throws PanoNwClientException 内部処理のエラーに応じた例外
     */
    public void seek(long timestampSec) throws PanoNwClientException {
        Log.i(TAG, "seek timeStamp="+timestampSec);
        // Ignored silently once exit has begun.
        if (isClosing) return;

        // シーク中フラグを立て、デコーダーとレンダラーをリセットする
        synchronized (blkSeek) {
            isVideoSeeking = true;
            isAudioSeeking = true;

            for (int i = 0; i < DECNUM; i++) {
                // Each reset blocks at a CyclicBarrier until the decoder thread has stopped,
                // reconfigured and restarted its codec, so this block ends only after every
                // running codec has been refreshed.
                if (decVideoThread[i] != null) decVideoThread[i].reset();
            }
            if (decAudioThread != null) {
                decAudioThread.reset();
            }
            // The renderers are reset after the decoders, so no frame decoded before the seek is
            // handed to them afterwards.
            videoRenderer.reset();
            audioRenderer.reset();
        }

        Log.i(TAG, "PanoNwClient.seek timeStamp=" + timestampSec);
        // Called outside the lock; the flags stay raised until the client reports JUMP for each
        // stream.
        long code = engine.seek(timestampSec);
        Log.d(TAG, "PanoNwClient.seek (return "+ code +")");
        if (code != 0) {
            errorFinalyzer(code, "PanoNwClient seek failed!");
        }
    }

    /**
     * Nativeエンジンの終了メソッド
     */
    public void exit() {
        Log.i(TAG, "exit");
        // Runs at most once per initEngine, which clears isClosing before its first step.
        if (isClosing) return;
        isClosing = true;

        Log.d(TAG, "stop media decoding threads");
        // Threads are stopped and joined before the codecs are released below, so no output loop
        // is still running when they go. An interrupted join is ignored and the slot is cleared
        // either way.
        for (int i = 0; i < DECNUM; i++) {
            if (decVideoThread[i] != null) {
                decVideoThread[i].stopThread();
                try {
                    decVideoThread[i].join();
                } catch (InterruptedException e) {
                } finally {decVideoThread[i] = null; }
            }
        }
        if (decAudioThread != null) {
            decAudioThread.stopThread();
            try {
                decAudioThread.join();
            } catch (InterruptedException e) {
            } finally { decAudioThread = null; }
        }

        // The client is shut down after the threads have ended and before the codecs are released.
        if (engine != null) {
            Log.i(TAG, "PanoNwClient.exit");
            engine.exit();
            engine = null;
        }

        Log.d(TAG, "release media decoders");
        // Each codec is stopped and released; an IllegalStateException from a codec in the wrong
        // state is ignored, and the reference and status are cleared in every case.
        for (VideoDecoder vd : videoDecoder) {
            try {
                if (vd.codec != null) {
                    vd.codec.stop();
                    vd.codec.release();
                }
            } catch (IllegalStateException e) {
            } finally { vd.codec = null; }
            vd.status = 0;
        }
        try {
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.release();
            }
        } catch (IllegalStateException e) {
        } finally { audioDecoder = null; }
    }

    /**
     * ビューIDに対応する映像デコーダーを返す
     *
     * @param viewId   画像取得ビューの指定
     */
    private synchronized VideoDecoder getVideoDecoder(int viewId) {
        // Routes by slot. Slot 0's decoder is returned whatever its status. Slot 1's decoder is
        // returned only while RUNNING or IDLE, so during CLOSING or status 0 the caller gets null
        // and defers the sample. Unknown view ids are logged and also give null.
        if (viewId == videoViewList[0]) {
            return videoDecoder[0];
        } else if (viewId == videoViewList[1]) {
            // 稼働中またはEOS後のデコーダー以外は null（呼び出し側で pending）
            VideoDecoder vd = videoDecoder[1];
            if (vd.status == VideoDecoder.RUNNING || vd.status == VideoDecoder.IDLE) {
                return vd;
            } else {
                return null;
            }
        } else {
            Log.e(TAG, "unexpected viewId=" + viewId + " (" + videoViewList[0] + "," + videoViewList[1] + ")");
            return null;
        }
    }

    /**
     * フレーム情報の生成メソッド
     *
     * @param viewId      画像取得ビューの指定
     * @param timestampMs プレゼンテーションタイム
     *
     */
    private FrameInfo makeFrameInfo(int viewId, int timestampMs) {
        // pairedViewId starts with the sample's own view and, when both slots hold a view, adds
        // the other slot's view. Example: videoViewList {5, 7} with viewId 5 gives vcnt 2, pairIdx
        // 1 and pairedViewId {5, 7}.
        int vcnt = 0;
        int pairIdx = -1;
        for (int i = 0; i < videoViewList.length; i++) {
            if (videoViewList[i] != -1) vcnt++;
            if (videoViewList[i] != viewId) pairIdx = i;
        }
        
        FrameInfo info = new FrameInfo();
        info.pairedViewId = new int[vcnt];
        info.pairedViewId[0] = viewId;
        if (1 < vcnt) info.pairedViewId[1] = videoViewList[pairIdx];
        info.timestamp = timestampMs;
        return info;
    }


    /**
     * 新しいビューIDリストで閉じるビューを返すメソッド
     *
     * @param viewIds 新しいビューIDのリスト
     * @return 閉じるビューID（無い場合は -1）
     */
    private int checkViewList(int[] viewIds) {
        // Returns a currently mapped id that is absent from the new list, but only if the new list
        // has an empty slot; when several ids qualify, the last one wins. Example: current {5, 7}
        // and new {5, -1} give 7, while current {5, 7} and new {8, 9} give -1 because both new
        // slots are filled.
        if (videoViewList == null) return -1;

        int viewToClose = -1;
        for (int videoViewId : videoViewList) {
            boolean alive = false;
            for (int viewId : viewIds) {
                if (videoViewId == viewId) {
                    alive = true;
                    break;
                }
            }
            if (!alive) {
                boolean hasEmpty = false;
                for (int viewId : viewIds) {
                    if (viewId == -1) {
                        hasEmpty = true;
                        break;
                    }
                }
                if (hasEmpty) viewToClose = videoViewId;
            }
        }
        return viewToClose;
    }


    /**
     * PanoNwClientのMediaSample( Video ) 取得時のコールバックメソッド
     *
     * @param pts     プレゼンテーションタイム
     * @param data    デコード媒体のデータ本体
     * @param type    デコード媒体のデータ種別
     * @param viewId  デコード媒体のビューID
     */
    @Override
    public long onVideoOutput(int pts, byte[] data, int type, int viewId) {
        // After exit has begun, every callback answers 0 without touching the codecs.
        if (isClosing) return 0L;

        switch (type) {
            case 0: // media sample
                // A sample that arrives during its own stream's seek is dropped with 0. During a
                // pending audio seek it is answered with 1, the same value used below when a
                // sample could not be queued.
                synchronized (blkSeek) {
                    if (isVideoSeeking) return 0L; // ignored
                    if (isAudioSeeking) return 1L;
                }

                try {
                    // A null decoder means the slot is closing or the view is unknown, so the
                    // sample waits 1 ms and is answered with 1.
                    VideoDecoder vd = getVideoDecoder(viewId);
                    if (vd == null) {
                        Log.d(TAG, "onVideoOutput MEDIA"
                                + " temporal pending pts=" + pts + " view=" + viewId);
                        busySleep();
                        return 1L;
                    }

                    // Waits up to 100 ms for an input buffer before answering 1.
                    int index = vd.codec.dequeueInputBuffer(100 * 1000);
                    if (index < 0) {
                        busySleep();
                        return 1L;
                    }

                    ByteBuffer inputBuffer = vd.codec.getInputBuffer(index);
                    inputBuffer.put(data);
                    // Milliseconds to microseconds; pts 1234 becomes key 1234000, the same key the
                    // output thread rebuilds by rounding.
                    long ptsUs = pts * 1000L;
                    FrameInfo info = makeFrameInfo(viewId, pts);
                    // The entry is stored before the buffer is queued, so the output thread can
                    // find it when this frame comes out.
                    vd.decodedImageViews.put(ptsUs, info);
                    vd.codec.queueInputBuffer(index, 0, data.length, ptsUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                } catch (IllegalStateException e) {
                    // デコーダーのRelease中などにIllegalStateExceptionが出た場合
                    busySleep();
                    return 1L;
                }

                break;
            // For each decoder this waits as long as needed for an input buffer, marks the decoder
            // CLOSING and queues an empty end-of-stream buffer. The output threads then set IDLE,
            // and the renderer is told about the end once both slots are IDLE.
            case 2: // EOS
                Log.i(TAG, "onVideoOutput EOS");
                for (VideoDecoder vd : videoDecoder) {
                    int index = vd.codec.dequeueInputBuffer(-1);
                    vd.status = VideoDecoder.CLOSING;
                    vd.codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                break;
            case 1: // view ids
                // Reads up to two little-endian 32-bit ids, and entries that are not filled stay
                // -1. Example: 4 bytes give {id, -1}, and 12 bytes still give only the first two
                // ids.
                int[] viewIds_sync = new int[]{-1, -1};
                int num = Math.min(data.length / 4, viewIds_sync.length);

                for(int i=0; i<num; i++){
                    ByteBuffer bb = ByteBuffer.wrap(data, i * 4, 4);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    viewIds_sync[i] = bb.getInt();
                }
                Log.i(TAG, "onVideoOutput VIEWID" + " ids=" + Arrays.toString(viewIds_sync));

                // A view dropped from the list gets an end-of-stream buffer in its decoder. The
                // decoder is marked CLOSING, so getVideoDecoder defers slot-1 samples until the
                // output thread drains it and marks it IDLE.
                int viewToClose = checkViewList(viewIds_sync);
                if (viewToClose != -1) {
                    Log.d(TAG, "onVideoOutput temporal EOS view=" + viewToClose);
                    VideoDecoder vd = getVideoDecoder(viewToClose);
                    int index = vd.codec.dequeueInputBuffer(-1);
                    vd.status = VideoDecoder.CLOSING;
                    vd.codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                // Replaced after the close, so the closed id no longer routes to any decoder.
                videoViewList = viewIds_sync;
                break;
            case 3: // jump (seek completed)
                Log.i(TAG, "onVideoOutput JUMP");
                // Drops the FrameInfo entries of samples queued before the reset, which the reset
                // codecs will never output, then lets video samples through again.
                synchronized (blkSeek) {
                    if (isVideoSeeking) {
                        for (VideoDecoder vd : videoDecoder) vd.decodedImageViews.clear();
                        isVideoSeeking = false;
                    }
                }
                break;
            case 4: // error
                // The error code is the first four bytes of data, read little-endian, and is
                // posted with arg1 0.
                int code = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
                Log.e(TAG, "onVideoOutput Error " + code);
                Message msg = handler.obtainMessage(MESSAGE_ERROR, 0, code);
                handler.sendMessage(msg);
                break;
            default:
                break;
        }
        return 0L;
    }

    /**
     * PanoNwClientのMediaSample( Audio ) 取得時のコールバックメソッド
     *
     * @param pts     プレゼンテーションタイム
     * @param data    デコード媒体のデータ本体
     * @param type    デコード媒体のデータ種別
     * @param viewId  デコード媒体のビューID(未使用)
     */
    @Override
    public long onAudioOutput(int pts, byte[] data, int type, int viewId) {
        if (isClosing) return 0L;

        switch (type) {
            case 0: // media sample
                synchronized (blkSeek) {
                    // Mirrors the video rule: samples are dropped during the audio seek and
                    // deferred with 1 during a pending video seek.
                    if (isAudioSeeking) return 0L; // ignored
                    if (isVideoSeeking) return 1L;
                }
                // The decoder and the audio renderer are created from the first sample. For AAC
                // the channel count and rate come from that sample's ADTS header; otherwise the
                // channel count comes from panoInfo and the rate is fixed at 48000 Hz.
                if (audioDecoder == null) {
                    try {
                        int channel = panoInfo.audioChannel;
                        int sample = 48000;

                        if (panoInfo.audioCodec == PanoNwClient.AUDIOCODEC_AAC) {
                            ADTSData adts = new ADTSData(data);
                            channel = adts.channel;
                            sample = adts.sampleRate;
                        }
                        initAudioDecoder(channel, sample);
                        audioRenderer.init(panoInfo.audioFormat, channel, sample);
                        audioRenderer.start();
                    } catch (ParseException | PanoNwClientException e) {
                        long code = 0;
                        if (e instanceof PanoNwClientException) {
                            code = ((PanoNwClientException) e).getErrorCode();
                        }
                        Log.e(TAG, "onAudioOutput initAudioDecoder error " + code, e);
                        Message msg = handler.obtainMessage(MESSAGE_ERROR, 1, (int) code);
                        handler.sendMessage(msg);
                    }
                }
                // If setup failed, the decoder is still null, so the sample is skipped and 0 is
                // returned.
                if (audioDecoder != null) {
                    try {
                        // Waits up to 100 ms for an input buffer before answering 1.
                        int index = audioDecoder.dequeueInputBuffer(100 * 1000);
                        if (index < 0) {
                            busySleep();
                            return 1L;
                        }
                        ByteBuffer inputBuffer = audioDecoder.getInputBuffer(index);
                        inputBuffer.put(data);
                        // The pts is stored in microseconds with no flags.
                        audioDecoder.queueInputBuffer(index, 0, data.length, pts * 1000L, 0);
                    } catch (IllegalStateException e) {
                        busySleep(); // デコーダー初期化中など
                        return 1L;
                    }
                }
                break;
            case 2: // EOS
                Log.i(TAG, "onAudioOutput EOS");
                // No audio decoder exists when its setup failed or no audio sample came.
                if (audioDecoder == null) break;
                // Waits as long as needed for an input buffer to carry the end-of-stream marker.
                int index = audioDecoder.dequeueInputBuffer(-1);
                audioDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                break;
            case 1: // view ids
                // Audio view ids are only logged.
                Log.i(TAG,"onAudioOutput ViewID");
                break;
            case 3: // jump (seek completed)
                Log.i(TAG,"onAudioOutput JUMP");
                // Only clears the flag; audio keeps no per-sample map that would need emptying.
                synchronized (blkSeek) {
                    if (isAudioSeeking) {
                        isAudioSeeking = false;
                    }
                }
                break;
            case 4: // error
                // The error code is read the same way as in the video callback and posted with
                // arg1 2.
                int code = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
                Log.e(TAG, "onAudioOutput Error " + code);
                Message msg = handler.obtainMessage(MESSAGE_ERROR, 2, code);
                handler.sendMessage(msg);
                break;
            default:
                break;
        }
        return 0L;
    }

    /**
     * A 1 ms pause used wherever a loop or callback must retry; an interruption is swallowed, so
     * the thread's interrupt flag ends up cleared.
     */
    private static void busySleep() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException ignore) {}
    }

    /**
     * 映像デコーダーのスレッドクラス
     */
    public class GetVideoDecode extends Thread {
        /**
         * stopThread only clears this flag; the loop sees it at the start of its next pass and
         * exits.
         */
        private volatile boolean isActive = true;
        /**
         * Two parties, the thread calling reset and this decoder thread, meet here once per reset
         * pass.
         */
        private final CyclicBarrier resetStep = new CyclicBarrier(2);
        private volatile boolean requestReset = false;
        private final boolean isHighDec;

        public GetVideoDecode(int i) {
            // Slot 1 makes this the high-slot thread; any other index gives the low slot.
            this.isHighDec = (i == IDX_HIGH);
        }

        void stopThread() {
            isActive = false;
        }

        /**
         * Runs on the seek caller's thread. It raises requestReset and waits at the barrier until
         * run() has reconfigured the codec and arrives there too. With the reset workaround the
         * cycle runs twice, each pass doing a full stop, configure and start.
         */
        void reset() {
            String tag = "vdecoder" + (isHighDec ? "H" : "L");
            int count = workaroundResetVideoDecoder ? 2 : 1;
            Log.i(TAG, tag + " reset request loop=" + count);
            for (int i = 0; i < count; i++) {
                requestReset = true;
                try {
                    resetStep.await();
                } catch (BrokenBarrierException | InterruptedException ignore) { }
            }
            Log.i(TAG, tag + " reset done loop=" + count);
        }

        @Override
        public void run() {
            // Each thread owns one decoder slot for its whole life.
            final VideoDecoder vd = isHighDec ? videoDecoder[IDX_HIGH] : videoDecoder[IDX_LOW];
            String tag = "vdecoder" + (isHighDec ? "H" : "L");

            // Output holders for getViewInfo, reused for every frame.
            PanoNwClient.MutableLong v1 = new PanoNwClient.MutableLong();
            PanoNwClient.MutableLong v2 = new PanoNwClient.MutableLong();
            PanoNwClient.MutableLong v3 = new PanoNwClient.MutableLong();

            // Stays null until the first format change; later changes are compared against it.
            MediaFormat outputFormat = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index = -1;
            boolean firstFrame = true;

            // models that keep the FrameInfo of the first frame after a reset (HEVC only)
            List<String> workaroundFirstFrameModels = Arrays.asList(
                    "SC-04G",
                    "SM-G960F"
            );
            boolean workaroundFirstFrame = false;
            // The workaround applies only to the listed models and only for HEVC streams.
            if (workaroundFirstFrameModels.contains(Build.MODEL) &&
                    panoInfo.videoCodec == PanoNwClient.VIDEOCODEC_HEVC) {
                Log.i(TAG, tag + " enable workaroundFirstFrame");
                workaroundFirstFrame = true;
            }

            for(;;) {
                if (!isActive) break;

                // The codec is stopped, configured with the current shared videoFormat and started
                // again. The finally clause clears the request and meets the caller at the barrier
                // even when the codec throws, so seek is released; the exception then leaves run
                // and ends this thread.
                if (requestReset) {
                    try {
                        Log.i(TAG, tag + " reset format=" + PanoNwController.this.videoFormat);
                        vd.codec.stop();
                        vd.codec.configure(PanoNwController.this.videoFormat, null, null, 0);
                        vd.codec.start();
                        vd.status = VideoDecoder.RUNNING;
                    } finally {
                        requestReset = false;
                        try {
                            resetStep.await();
                        } catch (BrokenBarrierException | InterruptedException ignore) { }
                    }
                    // Any held output index belonged to the old codec session and is forgotten,
                    // and the next frame counts as the first one again.
                    firstFrame = true;
                    index = -1;
                }

                // index stays set while the renderer refuses a frame, so the same output buffer is
                // offered again on the next pass instead of dequeuing a new one.
                if (index == -1) {
                    try {
                        info.set(0, 0, 0, 0);
                        // A 1 ms timeout keeps the loop responsive to stop and reset requests.
                        index = vd.codec.dequeueOutputBuffer(info, 1000);
                    } catch (IllegalStateException e) {
                        busySleep(); // デコーダー初期化中など
                        continue;
                    }
                }

                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    busySleep();
                    continue;
                }

                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    index = -1;
                    // On the first change, the shared videoFormat is rebuilt from the decoded
                    // visible size so that later resets configure the codec at the real size; each
                    // thread does this with its own outputFormat.
                    if (outputFormat == null) {
                        outputFormat = vd.codec.getOutputFormat();
                        Log.i(TAG, "init " + tag + " format=" + outputFormat);
                        PanoNwController.this.videoFormat = MediaFormat.createVideoFormat(
                                getVideoCodecMime(panoInfo.videoCodec),
                                getVideoWidth(outputFormat), getVideoHeight(outputFormat)
                        );
                        // When a slice height is reported, it is copied together with the output's
                        // raw KEY_HEIGHT, which replaces the cropped height set just above, so a
                        // reconfigured codec keeps the same buffer row layout.
                        if (outputFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) {
                            PanoNwController.this.videoFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT,
                                    outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT));
                            PanoNwController.this.videoFormat.setInteger(MediaFormat.KEY_HEIGHT,
                                    outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
                        }
                        if (!workaroundResetVideoDecoder) {
                            PanoNwController.this.videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                        }
                        Log.i(TAG, "update videoFormat=" + PanoNwController.this.videoFormat);
                    } else {
                        // A later change is accepted only if the visible size equals the first
                        // one; a different size is logged and skipped, and outputFormat keeps the
                        // old value.
                        MediaFormat curFormat = vd.codec.getOutputFormat();
                        if (getVideoWidth(outputFormat) != getVideoWidth(curFormat) ||
                                getVideoHeight(outputFormat) != getVideoHeight(curFormat)) {
                            Log.w(TAG, "ignore " + tag + " format=" + curFormat);
                            continue;
                        }
                        outputFormat = curFormat;
                        Log.i(TAG, "update " + tag + " format=" + outputFormat);
                    }
                    continue;
                }

                // Any other negative code, such as output buffers changed, is dropped and a new
                // buffer is dequeued.
                if (index < 0) {
                    Log.d(TAG, tag + " ignore INFO_OUTPUT_BUFFERS_CHANGED");
                    index = -1;
                    continue;
                }

                // The codec is flushed and the slot becomes IDLE. The renderer hears about the end
                // only when both slots are IDLE, so the temporary end of stream for a single
                // closed view does not end playback.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.i(TAG, tag + " output EOS");
                    vd.codec.flush();
                    vd.status = VideoDecoder.IDLE;

                    if (videoDecoder[IDX_LOW].status == VideoDecoder.IDLE &&
                            videoDecoder[IDX_HIGH].status == VideoDecoder.IDLE) {
                        videoRenderer.setEOS();
                    }
                    index = -1;
                    continue;
                }
                ByteBuffer image = vd.codec.getOutputBuffer(index);
                // round down to the millisecond key used in decodedImageViews
                info.presentationTimeUs = (info.presentationTimeUs / 1000) * 1000;
                // Example: a time of 1234567 us becomes 1234000, the key that onVideoOutput stored
                // for pts 1234.
                FrameInfo frameInfo = vd.decodedImageViews.get(info.presentationTimeUs);
                if (frameInfo == null) {
                    Log.wtf(TAG, tag + " lost FrameInfo at " + info.presentationTimeUs +
                            " keys=" + vd.decodedImageViews.keySet());
                    // Without its FrameInfo the frame can't be paired, so it is dropped.
                    vd.codec.releaseOutputBuffer(index, false);
                    index = -1;
                    continue;
                }
                // View info is looked up for the frame's own view and passed to the renderer as
                // three ints.
                engine.getViewInfo(frameInfo.pairedViewId[0], v1, v2, v3);
                boolean rendered = videoRenderer.setDecodeImage(image, outputFormat, frameInfo,
                        (int) v1.getValue(), (int) v2.getValue(), (int) v3.getValue());
                // When the renderer declines, the buffer is kept and index is not reset, so the
                // same frame is retried after 1 ms with its FrameInfo still in the map.
                if (!rendered) {
                    busySleep();
                    continue;
                }

                // With the workaround, the FrameInfo of the first frame after start or a reset
                // stays in the map, while later frames remove theirs as usual.
                if (workaroundFirstFrame) {
                    if (firstFrame) {
                        Log.i(TAG, tag + " keep FrameInfo for PTS=" + info.presentationTimeUs);
                    } else {
                        vd.decodedImageViews.remove(info.presentationTimeUs);
                    }
                } else {
                    vd.decodedImageViews.remove(info.presentationTimeUs);
                }

                // The buffer goes back to the codec only after the renderer has accepted it.
                vd.codec.releaseOutputBuffer(index, true /* render */);
                firstFrame = false;
                index = -1;
            }
        }
    }

    /**
     * 音声デコーダーのスレッドクラス
     */
    public class GetAudioDecode extends Thread {
        /**
         * Cleared by stopThread and checked at the start of each loop pass.
         */
        private volatile boolean isActive = true;
        /**
         * Two parties, the seek caller and this thread, meet here once per reset.
         */
        private final CyclicBarrier resetStep = new CyclicBarrier(2);
        private volatile boolean requestReset = false;

        void stopThread() {
            isActive = false;
        }

        /**
         * A single stop, configure and start pass; audio has no workaround that doubles it.
         */
        void reset() {
            Log.i(TAG, "audioDecoder reset request");
            requestReset = true;
            try {
                resetStep.await();
            } catch (BrokenBarrierException | InterruptedException ignore) { }
            Log.i(TAG, "audioDecoder reset done");
        }

        @Override
        public void run() {
            // Local output format, separate from the field of the same name that holds the input
            // format used for resets; it stays null until the first format change and is passed to
            // the renderer as it is.
            MediaFormat audioFormat = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index = -1;

            for (;;) {
                if (!isActive) break;

                // Until onAudioOutput creates the decoder, the loop idles. A reset request in this
                // state is answered at the barrier without touching a codec, so seek does not wait
                // on a decoder that does not exist.
                if (audioDecoder == null) {
                    if (requestReset) {
                        Log.w(TAG, "ignore audioDecoder reset (uninitialized)");
                        requestReset = false;
                        try {
                            resetStep.await();
                        } catch (BrokenBarrierException | InterruptedException ignore) { }
                    }
                    busySleep();
                    continue;
                }

                // Reconfigures with the input format built in initAudioDecoder, including its
                // codec-specific data; the finally clause releases the seek caller even if the
                // codec throws.
                if (requestReset) {
                    try {
                        Log.i(TAG, "audioDecoder reset format=" + PanoNwController.this.audioFormat);
                        audioDecoder.stop();
                        audioDecoder.configure(PanoNwController.this.audioFormat, null, null, 0);
                        audioDecoder.start();
                    } finally {
                        requestReset = false;
                        try {
                            resetStep.await();
                        } catch (BrokenBarrierException | InterruptedException ignore) { }
                    }
                    index = -1;
                }

                // As in the video loop, a held index means a buffer the renderer refused earlier,
                // which is offered again.
                if (index == -1) {
                    try {
                        info.set(0, 0, 0, 0);
                        index = audioDecoder.dequeueOutputBuffer(info, 1000);
                    } catch (IllegalStateException e) {
                        busySleep();
                        continue;
                    }
                }

                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    busySleep();
                    continue; // timeout
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    index = -1;
                    // Only the local copy is updated; the input format used for resets is left
                    // unchanged.
                    audioFormat = audioDecoder.getOutputFormat();
                    Log.i(TAG, "audioDecoder output format changed: " + audioFormat);
                    continue;
                } else if (index < 0) {
                    index = -1;
                    Log.d(TAG, "audioDecoder ignore INFO_OUTPUT_BUFFERS_CHANGED");
                    continue;
                }

                // The codec is flushed, the handler gets MESSAGE_AUDIO_EOS and the renderer is
                // told the stream ended.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.i(TAG, "audioDecoder output EOS");
                    audioDecoder.flush();
                    Message msg = handler.obtainMessage(MESSAGE_AUDIO_EOS);
                    handler.sendMessage(msg);
                    audioRenderer.setEOS();
                    index = -1;
                    continue;
                }
                ByteBuffer pcmAudio = audioDecoder.getOutputBuffer(index);

                // The size and time come from the BufferInfo of this dequeue; the time is in
                // microseconds, as it was queued.
                boolean rendered = audioRenderer.setDecodeSound(pcmAudio, info.size, info.presentationTimeUs, audioFormat);

                // A refused buffer is kept and retried after 1 ms without dequeuing a new one.
                if (!rendered) {
                    busySleep();
                    continue;
                }

                audioDecoder.releaseOutputBuffer(index, true /* render */);
                index = -1;
            }
        }
    }

    /**
     * Maps the client's codec constant to a MediaCodec MIME type, or to null for any other value.
     */
    private static String getVideoCodecMime(int videoCodec) {
        switch (videoCodec) {
            case PanoNwClient.VIDEOCODEC_H264: return "video/avc";
            case PanoNwClient.VIDEOCODEC_HEVC: return "video/hevc";
            default: return null;
        }
    }
    /**
     * Same mapping for audio: AAC and Opus have MIME types, and anything else gives null.
     */
    private static String getAudioCodecMime(int audioCodec) {
        switch (audioCodec) {
            case PanoNwClient.AUDIOCODEC_AAC: return "audio/mp4a-latm";
            case PanoNwClient.AUDIOCODEC_OPUS: return "audio/opus";
            default: return null;
        }
    }
}
