/*
 * Feeds decoded frames from the playback side into a FrameSynchronizer and turns them into GL
 * texture uploads paced by the audio clock. A caller runs init and initTexture first. On each
 * tick, checkNextFrame picks the frame nearest the audio position, posts the EOS message when it
 * meets the end marker and fills the public high-resolution area fields. drawObject then copies
 * each view's Y and chroma planes through staging buffers into the textures and releases the
 * frame. A timer on fpsTimer turns the draw count into effectiveFps once a second.
 */
package jp.co.dorsaria.panoramasample.renderer;

import android.content.Context;
import android.media.MediaFormat;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;

import jp.co.dalrator.panorama.PanoNwClient_UnityRendererHelper;
import jp.co.dorsaria.panoramasample.panohelper.FrameInfo;
import jp.co.dorsaria.panoramasample.panohelper.PanoNwController;
import jp.co.dorsaria.panoramasample.panohelper.PanoramaInfo;

/**
 * Unityベースのレンダラー
 */

public class UnityVideoRenderer implements VideoRenderer, PanoNwClient_UnityRendererHelper {
    private static final String TAG = "UnityVideoRenderer";
    /**
     * Length in milliseconds of each effectiveFps measurement window.
     */
    private static final int FPSTIMER_MEASURE_INTERVAL = 1000;

    private Handler handler;
    private PanoramaInfo panoInfo;

    private FrameSynchronizer frameSync;
    /**
     * Chroma layout of the last drawn frame: 0 for interleaved UV, otherwise separate U and V
     * planes.
     */
    public int textureChromaFormat;

    /**
     * Filled by initTexture; view slot 0 follows the last-resolution view and slot 1 the other, as
     * in FrameSynchronizer.
     */
    private int[][] textures = new int[2][4];   //Y、UV、U、V
    /**
     * Staging buffers with the same [view][plane] layout, sized in init from the view size.
     */
    private ByteBuffer[][] yuvBuff = new ByteBuffer[2][4];

    //各フレームの状態
    public long currentTimestamp = 0;
    /**
     * Corners of the high-resolution view as fractions of the panorama size, set by checkNextFrame
     * and all zero when slot 1 has no image.
     */
    public float highResoLeftTopAreaX;
    public float highResoLeftTopAreaY;
    public float highResoRightBottomAreaX;
    public float highResoRightBottomAreaY;
    /**
     * Share of the high-resolution texture that holds picture after clipping at the panorama edge.
     */
    public float validTexAreaX;
    public float validTexAreaY;
    private int[] viewPosX = new int[2];
    private int[] viewPosY = new int[2];
    private int[] resoIDs = new int[2];
    private AudioRenderer audioRenderer;

    //パフォーマンス計算用
    public double effectiveFps = 0;
    /**
     * Flipped by pause; while it is set, decoded frames are refused and no new frame is picked.
     */
    private volatile boolean isPause = false;

    /**
     * Until a frame has been drawn, checkNextFrame skips the audio-clock gate; reset sets this
     * flag again.
     */
    private volatile boolean isFirstFrame = true;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates this renderer.
     */
    private Handler fpsTimer = new Handler();
    private int frameCount = 0;
    private long startTime = 0;

    /**
     * Set by checkNextFrame and used by drawObject; the entry stays acquired in the synchronizer
     * until drawObject releases it.
     */
    FrameSynchronizer.FrameData next_draw_frame = null;

    @Override
    public void init(Context context, Handler handler,
                     PanoramaInfo panoramaInfo, AudioRenderer sound) {
        Log.d(TAG, "init");
        this.handler = handler;
        panoInfo = panoramaInfo;
        audioRenderer = sound;

        // Pool arrays are sized to the view size, so a decoded view larger than that cannot be
        // stored.
        frameSync = new FrameSynchronizer(panoramaInfo.resoNum, panoramaInfo.viewWidth, panoramaInfo.viewHeight);

        for (int view_id = 0; view_id < 2; view_id++) {
            // Plane 1 holds half-height rows at full width for interleaved UV, while planes 2 and
            // 3 each hold a quarter-size U or V plane.
            yuvBuff[view_id][0] = ByteBuffer.allocate(
                panoInfo.viewWidth * panoInfo.viewHeight);
            yuvBuff[view_id][1] = ByteBuffer.allocate(
                panoInfo.viewWidth / 2 * (panoInfo.viewHeight));
            yuvBuff[view_id][2] = ByteBuffer.allocate(
                panoInfo.viewWidth / 2 * (panoInfo.viewHeight / 2));
            yuvBuff[view_id][3] = ByteBuffer.allocate(
                panoInfo.viewWidth / 2 * (panoInfo.viewHeight / 2));
        }

        // Opens the first measurement window and starts the self-reposting fps timer.
        startTime = System.nanoTime();
        setFpsTimer();
    }


    /**
     * Takes the eight GL texture names, two views by four planes; drawObject binds these, so this
     * must run before the first draw.
     */
    public void initTexture(int TextureHandleIndex00, int TextureHandleIndex01, int TextureHandleIndex02, int TextureHandleIndex03, int TextureHandleIndex10, int TextureHandleIndex11, int TextureHandleIndex12, int TextureHandleIndex13) {
        Log.d(TAG, "initTexture");
        textures[0][0] = TextureHandleIndex00;
        textures[0][1] = TextureHandleIndex01;
        textures[0][2] = TextureHandleIndex02;
        textures[0][3] = TextureHandleIndex03;

        textures[1][0] = TextureHandleIndex10;
        textures[1][1] = TextureHandleIndex11;
        textures[1][2] = TextureHandleIndex12;
        textures[1][3] = TextureHandleIndex13;
    }

    public void stop() {
        // Drops pending timer callbacks, which ends the fps loop; frames held in the synchronizer
        // are kept.
        fpsTimer.removeCallbacksAndMessages(null);
    }

    @Override
    public void initFOV(float val) {
        Log.d(TAG, "defaultFov=" + val);
    }

    @Override
    public void initLongitude(float val) {
        Log.d(TAG, "defaultLongitude=" + val);
    }

    @Override
    public void reset() {
        Log.d(TAG, "reset");

        frameSync.reset();
        isFirstFrame = true;
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
        // Each call toggles, so a second call resumes.
        isPause = !isPause;
    }

    @Override
    public boolean setDecodeImage(ByteBuffer buffer, MediaFormat format, FrameInfo frame_info, int resoIndex, int pos_x, int pos_y) {
        // While paused, frames are refused with false and the synchronizer is not touched.
        return (isPause) ? false : frameSync.setDecodeImage(buffer, format, frame_info, resoIndex, pos_x, pos_y);
    }

    @Override
    public void setEOS() {
        frameSync.setEOS();
    }

    public boolean checkNextFrame() {
        // Returns true when a frame is ready for drawObject. After the first draw, it waits until
        // the audio position reaches the last drawn timestamp or reports end: with the last frame
        // at 1000 ms, audio at 990 returns false, and audio at 1000 picks the frame nearest 1000.
        long audioTimeStampMs = audioRenderer.getPosition();

        if (!isFirstFrame) {
            //通知タイミング時のみ処理する
            if (audioTimeStampMs >= currentTimestamp || audioTimeStampMs == AudioRenderer.EOS_TIMESTAMP) {
            } else {
                return false;
            }
        }

        if (isPause) {
            return false;
        }

        // 指定時間に最も近いフレーム情報を取得する
        next_draw_frame = frameSync.getNextFrame(audioTimeStampMs);

        if (next_draw_frame == null) {
            return false;
        }

        // Timestamp -1 is the marker queued by setEOS; the handler gets MESSAGE_VIDEO_EOS and
        // nothing is drawn.
        if (next_draw_frame.timestamp == -1) {
            // EOS通知
            Message msg = handler.obtainMessage(PanoNwController.MESSAGE_VIDEO_EOS);
            handler.sendMessage(msg);

            return false;
        }

        if (next_draw_frame.viewIds[1] == FrameSynchronizer.VIEWID_INVALID || next_draw_frame.viewIds[1] == FrameSynchronizer.VIEWID_NOIMAGE) {
            //ダミービューの場合に高解像度ビュー領域を0にする
            highResoLeftTopAreaX = 0;
            highResoLeftTopAreaY = 0;
            highResoRightBottomAreaX = 0;
            highResoRightBottomAreaY = 0;
            validTexAreaX = 0;
            validTexAreaY = 0;
        } else {
            // Slot 1 holds the view at a resolution other than the last, and its position and
            // resolution ID place it in the panorama.
            int highResoPosX = next_draw_frame.viewPosXs[1];
            int highResoPosY = next_draw_frame.viewPosYs[1];
            int highResoId = next_draw_frame.resoIds[1];

            // Scales the view size by panorama size over that resolution's size; a 960-wide view
            // at a 1920-wide resolution of a 3840-wide panorama spans 1920.
            float viewWidthInHighReso = panoInfo.viewWidth * (panoInfo.panoWidth / (float) panoInfo.resoWidth[highResoId]);
            float viewHeightInHighReso = panoInfo.viewHeight * (panoInfo.panoHeight / (float) panoInfo.resoHeight[highResoId]);

            //パノラマ端をはみ出す分を切り詰める(横方向はcontentFormatが2の場合を除く)
            final int RESI = 0;
            // Clipping compares against resolution 0's size: at x 3000 with width 1920 and
            // resoWidth[0] 3840, the width shrinks to 840.
            if (panoInfo.contentFormat != 2) {
                if (highResoPosX + viewWidthInHighReso > panoInfo.resoWidth[RESI]) {
                    viewWidthInHighReso = viewWidthInHighReso - (((highResoPosX + viewWidthInHighReso) - panoInfo.resoWidth[RESI]));
                }
            }
            if (highResoPosY + viewHeightInHighReso > panoInfo.resoHeight[RESI]) {
                viewHeightInHighReso = viewHeightInHighReso - ((highResoPosY + viewHeightInHighReso) - panoInfo.resoHeight[RESI]);
            }

            //parallaxModeが2の場合は幅を半分にする
            if (panoInfo.parallaxMode == 2) {
                viewWidthInHighReso /= 2;
            }

            // 左上、右下、それぞれのfloat値となる。
            highResoLeftTopAreaX = (float) highResoPosX / panoInfo.panoWidth;
            highResoLeftTopAreaY = (float) highResoPosY / panoInfo.panoHeight;

            // Dividing by the panorama size gives fractions between 0 and 1 when the view lies
            // inside the panorama.
            highResoRightBottomAreaX = (highResoPosX + viewWidthInHighReso) / panoInfo.panoWidth;
            highResoRightBottomAreaY = (highResoPosY + viewHeightInHighReso) / panoInfo.panoHeight;

            //テクスチャ中の有効範囲の割合
            validTexAreaX = viewWidthInHighReso / (panoInfo.viewWidth * (panoInfo.panoWidth / (float) panoInfo.resoWidth[highResoId]));
            // Both ratios are clipped size over unclipped size; the 840 of 1920 above gives
            // 0.4375, or 0.21875 after halving when parallaxMode is 2.
            validTexAreaY = viewHeightInHighReso / (panoInfo.viewHeight * (panoInfo.panoHeight / (float) panoInfo.resoHeight[highResoId]));
        }

        return true;
    }

    @Override
    public void drawObject(int objectIndex) {
        // Uploads each filled view slot of the chosen frame, while slots marked INVALID or NOIMAGE
        // leave their textures as they were; the GL calls need the textures' context to be current
        // on the calling thread.
        if (next_draw_frame == null)
            return;

        for (int view_id = 0; view_id < 2; view_id++) {
            if (next_draw_frame.viewIds[view_id] == FrameSynchronizer.VIEWID_INVALID || next_draw_frame.viewIds[view_id] == FrameSynchronizer.VIEWID_NOIMAGE) {
                continue;
            }
            // Y成分のセット
            transSurface(yuvBuff[view_id][0], next_draw_frame.byteDataY[view_id], 0, panoInfo.viewWidth * panoInfo.viewHeight);

            //コーデックによるUVフォーマットネゴシエーション結果保持
            textureChromaFormat = next_draw_frame.chromaFormat;

            // UV成分のセット
            int plane_size = panoInfo.viewWidth / 2 * (panoInfo.viewHeight / 2);
            // Interleaved chroma copies plane_size*2 bytes into plane 1; the other layout takes U
            // from offset 0 and V from offset plane_size, matching how setFrame packed them.
            switch (textureChromaFormat) {
                case 0:
                    transSurface(yuvBuff[view_id][1], next_draw_frame.byteDataUV[view_id], 0, plane_size*2);
                    break;

                default:
                    transSurface(yuvBuff[view_id][2], next_draw_frame.byteDataUV[view_id], 0, plane_size);  // to u
                    transSurface(yuvBuff[view_id][3], next_draw_frame.byteDataUV[view_id], plane_size, plane_size);  // to v
                    break;
            }

            viewPosX[view_id] = next_draw_frame.viewPosXs[view_id];
            viewPosY[view_id] = next_draw_frame.viewPosYs[view_id];
            resoIDs[view_id] = next_draw_frame.resoIds[view_id];

            // Y成分をテクスチャにセット
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[view_id][0]);
            // glTexSubImage2D writes into existing storage and does not resize, so each texture
            // must already be at least the view size.
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, panoInfo.viewWidth, panoInfo.viewHeight,
                GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, yuvBuff[view_id][0]);


            // UV成分をテクスチャにセット
            int halfWidth = panoInfo.viewWidth / 2;
            int halfHeight = panoInfo.viewHeight / 2;
            switch (textureChromaFormat) {
                case 0:
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[view_id][1]);
                    // Interleaved UV goes up as two-channel texels at half width and half height,
                    // one U and one V byte per texel.
                    GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, halfWidth, halfHeight,
                        GLES30.GL_RG, GLES30.GL_UNSIGNED_BYTE, yuvBuff[view_id][1]);
                    break;

                default:
                    // Separate planes go to textures 2 and 3 as single-channel half-size images.
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[view_id][2]);
                    GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, halfWidth, halfHeight,
                        GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, yuvBuff[view_id][2]);

                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[view_id][3]);
                    GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, halfWidth, halfHeight,
                        GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, yuvBuff[view_id][3]);
                    break;
            }

        }
        // Records the drawn timestamp for the audio gate in checkNextFrame, then returns the entry
        // to the pool.
        isFirstFrame = false;
        currentTimestamp = next_draw_frame.timestamp;
        frameSync.releaseFrame(next_draw_frame.timestamp);

        // Counted once per draw for the fps window.
        frameCount++;
    }

    /**
     * Rewinds before writing and again after, so GL reads from the start of the copied data.
     */
    private static void transSurface(ByteBuffer buffer, byte[] data, int pos, int length) {
        buffer.position(0);
        buffer.put(data, pos, length);
        buffer.position(0);
    }

    //////////////////////////////////////////////////////////////////////////////
    //内部用
    //////////////////////////////////////////////////////////////////////////////

    private void setFpsTimer() {
        // Each second sets effectiveFps to frames over elapsed whole milliseconds times 1000, so
        // 30 draws in 1002 ms give about 29.94; it then resets the counter and posts itself again
        // until stop.
        fpsTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.nanoTime();
                effectiveFps = (double) frameCount / ((currentTime - startTime) / 1000000) * 1000;
                frameCount = 0;
                startTime = currentTime;

                setFpsTimer();
            }
        }, FPSTIMER_MEASURE_INTERVAL);
    }
}
