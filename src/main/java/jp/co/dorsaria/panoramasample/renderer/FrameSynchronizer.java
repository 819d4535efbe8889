/*
 * Holds decoded video frames in a fixed pool of four FrameData entries and pairs the two views
 * that share a presentation timestamp, so a renderer can take one complete pair at a time.
 * setDecodeImage copies Y and chroma planes out of a codec buffer into the pool entry keyed by
 * that timestamp. It opens a new entry only when the last resolution arrives first. getNextFrame
 * hands out the ready pair nearest the audio clock and releases the candidates it passed over,
 * while releaseFrame and reset return entries to the pool. Every map access is serialised on
 * frameManager, and setEOS queues a timestamp -1 end marker.
 */
package jp.co.dorsaria.panoramasample.renderer;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.dorsaria.panoramasample.panohelper.FrameInfo;
import jp.co.dorsaria.panoramasample.panohelper.PanoNwController;

/**
 * デコード結果の同期を担う
 */

public class FrameSynchronizer {

    private final static String TAG = "FrameSynchronizer";
    /**
     * Marks a slot not yet filled; getNextFrame and getFrameCount skip any entry with a slot still
     * at this value.
     */
    public static final int VIEWID_INVALID = -1;
    /**
     * Marks a slot filled with a dummy that has no pixel data: it counts as filled for readiness,
     * but the renderer skips uploading it.
     */
    public static final int VIEWID_NOIMAGE = Integer.MIN_VALUE;


    /**
     * One pool entry holding the pair of views for one timestamp, with slot 0 for the view at the
     * last resolution and slot 1 for the other; its arrays are allocated once by the outer
     * constructor and reused.
     */
    public class FrameData {
        /**
         * True while the entry is free: setFrame sets it false, releaseFrame and reset set it
         * back, and setDecodeImage and setEOS only take entries where it is true.
         */
        boolean isFinish = true;        //破棄して良いかフラグ

        long timestamp;                 //自身の管理キーとなるタイムスタンプ値
        int[] viewIds = new int[2];     //元になった同期ペアViewID
        int[] resoIds = new int[2];     //解像度ID
        int[] viewPosXs = new int[2];   //同期ペアView位置
        int[] viewPosYs = new int[2];
        byte[][] byteDataY = new byte[2][];     //同期ペアフレームデータ
        byte[][] byteDataUV = new byte[2][];

        int chromaFormat; // 0: UV(NV12/NV21) 1: U, V 別プレーン(I420/YV12)
        /**
         * Set by getNextFrame so the same entry is not handed out twice; setFrame clears it again.
         */
        boolean isAcquired;

        public FrameData() {
        }

        /**
         * Resolves the chroma layout for the flexible colour format from the format's "image-data"
         * buffer, read in native byte order; a buffer under 104 bytes or an unknown layout code is
         * logged and throws RuntimeException.
         */
        private int parseFlexibleChromaFormat(MediaFormat format) {
            ByteBuffer buf = Objects.requireNonNull(format.getByteBuffer("image-data"))
                    .order(ByteOrder.nativeOrder());
            if (buf.limit() < 104) {
                Log.e(TAG, "unknown image-data size(" + buf + ")");
                throw new RuntimeException("unknown image-data size(" + buf + ")");
            }
            // The layout code is the int at byte offset 48: 1 maps to separate U and V planes (1),
            // and 2 to interleaved UV (0).
            int pixel_format = buf.getInt(48);
            switch (pixel_format) {
                case 1:
                    //I420, YV12
                    return 1;
                case 2:
                    //yuv420(semi-planer/ICM_FORMAT_NV12, NV21)
                    return 0;
                default:
                    Log.e(TAG, "unknown image-data(" + buf + ")");
                    throw new RuntimeException("unknown image-data(" + buf + ")");
            }
        }

        /**
         * Copies one view into the slot chosen by its resolution and records its view ID and
         * position. The visible size must fit the arrays from the outer constructor, or
         * ByteBuffer.get throws IndexOutOfBoundsException; a buffer shorter than the copy throws
         * BufferUnderflowException.
         */
        private void setFrame(ByteBuffer buffer, MediaFormat format,
                              long timestamp, int viewId, int resoNum, int pos_x, int pos_y) {
            // An empty buffer leaves the entry untouched, so the slot keeps its old view ID and a
            // freshly cleared pair stays not ready.
            if (buffer.remaining() == 0) {
                return;
            }

            // The last resolution (resoNum - 1) goes to slot 0 and any other to slot 1; with
            // resoNum 3, resolution 2 lands in slot 0 and resolution 0 in slot 1.
            int resoArrayIndex = resoNum == (FrameSynchronizer.this.resoNum - 1) ? 0 : 1;

            // Marks the entry as in use and not yet handed out before any data is written.
            isAcquired = false;
            isFinish = false;
            this.timestamp = timestamp;
            viewIds[resoArrayIndex] = viewId;
            resoIds[resoArrayIndex] = resoNum;
            viewPosXs[resoArrayIndex] = pos_x;
            viewPosYs[resoArrayIndex] = pos_y;

            if (viewId == VIEWID_NOIMAGE) {
                //NOIMAGE用のViewIDの場合はダミーバッファの為データコピーの必要なし
                return;
            }

            // see MediaCodecInfo for details
            switch (format.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
                // Planar YUV420 gives chromaFormat 1 and semi-planar gives 0, the flexible format
                // is resolved from image-data, and any colour format not listed throws after
                // logging.
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    //I420, YV12
                    chromaFormat = 1;
                    break;

                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    //yuv420(semi-planer/ICM_FORMAT_NV12, NV21)
                    chromaFormat = 0;
                    break;

                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                    //yuv420(flexible)
                    chromaFormat = parseFlexibleChromaFormat(format);
                    break;

                case 2141391876:
                    //yuv420(packed semi-planar)
                    chromaFormat = 0;
                    break;

                default:
                    Log.e(TAG, "unknown color format(" + format.getInteger(MediaFormat.KEY_COLOR_FORMAT) + ")");
                    throw new RuntimeException("unknown color format(" + format.getInteger(MediaFormat.KEY_COLOR_FORMAT) + ")");
            }

            // The copied picture size comes from PanoNwController, while stride and slice-height
            // (falling back to width and height) give the buffer's row pitch and the Y plane's row
            // count, which places the chroma data after it.
            int video_width = PanoNwController.getVideoWidth(format);
            int video_height = PanoNwController.getVideoHeight(format);

            // Crop offsets default to 0 when the format does not carry them.
            int cropLeft = format.containsKey("crop-left") ? format.getInteger("crop-left") : 0;
            int cropTop = format.containsKey("crop-top") ? format.getInteger("crop-top") : 0;

            int width = format.containsKey("stride") ? format.getInteger("stride") : format.getInteger("width");
            int height = format.containsKey("slice-height") ? format.getInteger("slice-height") : format.getInteger("height");

            //Y抽出 ( 通常はworking_width==working_buf_strideだが一応あり得るパターン考慮 )
            if (video_width == width) {
                buffer.position(cropTop * width);
                buffer.get(byteDataY[resoArrayIndex], 0, video_width * video_height);
            } else {
                // When stride and picture width differ, each row is read from its own
                // stride-aligned start and packed tightly; for stride 1024, width 1000 and no
                // crop, row 1 is read from byte 1024 and written at index 1000.
                int destIndex = 0;
                for (int h = 0; h < video_height; h++) {
                    buffer.position((h + cropTop) * width + cropLeft);
                    buffer.get(byteDataY[resoArrayIndex], destIndex, video_width);
                    destIndex += video_width;
                }
            }

            //U, V抽出 ( bufferからbyteDataUVにコピー )
            switch (chromaFormat) {
                case 0:
                    {
                        //UV 交互に格納されているのでまとめて抽出
                        int offset = height * width + cropLeft;
                        int half_video_height = video_height / 2;
                        if (video_width == width) {
                            //リニアにコピー
                            buffer.position(offset + (cropTop / 2) * width);
                            buffer.get(byteDataUV[resoArrayIndex], 0, half_video_height * video_width);
                        } else {
                            int destIndex = 0;
                            for (int h = 0; h < half_video_height; h++) {
                                buffer.position((h + cropTop / 2) * width + offset);
                                buffer.get(byteDataUV[resoArrayIndex], destIndex, video_width);
                                destIndex += video_width;
                            }
                        }
                    }
                    break;
                case 1:
                    {
                        //U, V は別れて格納されてる
                        int u_offset = height * width + cropLeft / 2;
                        int v_offset = height * width + (height / 2) * (width / 2) + cropLeft / 2;
                        int half_video_width = video_width / 2;
                        int half_video_height = video_height / 2;

                        if (video_width == width) {
                            //リニアコピー
                            buffer.position(u_offset + (cropTop / 2) * (width / 2));
                            // The destination holds all U rows first and the V rows right after
                            // them, half_video_height*half_video_width bytes each; this is the
                            // split the renderer uses when uploading.
                            buffer.get(byteDataUV[resoArrayIndex], 0, half_video_height * half_video_width);
                            buffer.position(v_offset + (cropTop / 2) * (width / 2));
                            buffer.get(byteDataUV[resoArrayIndex], half_video_height * half_video_width, half_video_height * half_video_width);
                        } else {
                            // Row by row with a chroma pitch of width/2; destIndex runs straight
                            // on from the U part into the V part.
                            int destIndex = 0;
                            for (int h = 0; h < half_video_height; h++) {
                                //U抽出
                                buffer.position(u_offset + (h + cropTop / 2) * (width / 2));
                                buffer.get(byteDataUV[resoArrayIndex], destIndex, half_video_width);
                                destIndex += half_video_width;
                            }
                            for (int h = 0; h < half_video_height; h++) {
                                //V抽出
                                buffer.position(v_offset + (h + cropTop / 2) * (width / 2));
                                buffer.get(byteDataUV[resoArrayIndex], destIndex, half_video_width);
                                destIndex += half_video_width;
                            }
                        }
                    }
                    break;
            }
        }

        /**
         * Marks both slots unfilled so a reused entry is not ready until both views are set again;
         * pixel arrays and the other fields are kept.
         */
        public void clear() {
            viewIds[0] = VIEWID_INVALID;
            viewIds[1] = VIEWID_INVALID;
        }

        @Override
        public String toString() {
            String result = "pts:" + timestamp
                    + " views:" + viewIds[0] + " " + ((byteDataY[0] == null) ? "null" : "valid")
                    + ", " + viewIds[1] + " " + ((byteDataY[1] == null) ? "null" : "valid");
            result += " isAcquired:" + isAcquired + ",isFinish:" + isFinish;
            return result;
        }
    }

    /**
     * Pool size, and also the cap on tracked timestamps: setDecodeImage refuses a new timestamp
     * once four are in the map.
     */
    private static final int BUFFERED_LIMIT = 4;             //最大キャッシュ数
    /**
     * Keeps insertion order, so getNextFrame scans the oldest entries first; it is also the lock
     * for all access to entries through the map.
     */
    private final Map<Long, FrameData> frameManager = new LinkedHashMap<>();    //PTS値をキーとしたマップ
    private final FrameData[] frameDatas = new FrameData[BUFFERED_LIMIT];   //データ実態
    /**
     * resoNum - 1 is the resolution that opens a new pair and fills slot 0.
     */
    private int resoNum = 0;        //解像度数


    /**
     * Preallocates every buffer up front: each entry gets two Y arrays of width*height and two
     * chroma arrays of width*height/2, which at 1920x1080 is 6220800 bytes per entry and 24883200
     * for the pool.
     */
    public FrameSynchronizer(int _resoNum, int width, int height) {
        resoNum = _resoNum;

        for (int i = 0; i < BUFFERED_LIMIT; i++) {
            frameDatas[i] = new FrameData();
            frameDatas[i].byteDataY[0] = new byte[width * height];
            frameDatas[i].byteDataY[1] = new byte[width * height];
            frameDatas[i].byteDataUV[0] = new byte[width * height / 2];
            frameDatas[i].byteDataUV[1] = new byte[width * height / 2];
        }
    }

    /**
     * 新たなフレームをセット(保持)
     */
    public boolean setDecodeImage(ByteBuffer buffer, MediaFormat format,
                               FrameInfo frame_info,
                               int resoNum, int pos_x, int pos_y) {
        // Lookup, pool pick and copy all run under the map lock, so getNextFrame cannot see an
        // entry partway through a copy.
        synchronized (frameManager) {
            FrameData data = frameManager.get(frame_info.timestamp);

            // A new timestamp is accepted only while fewer than four are tracked and only for the
            // last resolution; both refusals return false and copy nothing.
            if (data == null) {
                //pair未生成状態である場合
                if (frameManager.size() >= BUFFERED_LIMIT) {
                    //バッファ上限に達している場合は受け付けない
                    return false;
                }

                if (resoNum != this.resoNum - 1) {
                    //先に設定ビューが来ていない場合は処理しない
                    return false;
                }

                //空いてるバッファを抜き出し
                for (int i = 0; i < BUFFERED_LIMIT; i++) {
                    if (frameDatas[i].isFinish) {
                        data = frameDatas[i];
                        data.clear();
                        break;
                    }
                }
                frameManager.put(frame_info.timestamp, data);
            }

            // Slot placement follows resoNum, and the view ID recorded is the first paired ID.
            data.setFrame(buffer, format, frame_info.timestamp, frame_info.pairedViewId[0], resoNum, pos_x, pos_y);

            //通知ビューIDが一つの場合は内部でダミービューのデータを設定する
            if (frame_info.pairedViewId.length == 1) {
                //ダミービュー用にViewId未設定保持で流す
                ByteBuffer dummy = ByteBuffer.allocate(1);
                dummy.put((byte) 0);
                dummy.position(0);
                data.setFrame(dummy, format, frame_info.timestamp, VIEWID_NOIMAGE, 0, pos_x, pos_y);
            }

            // True once the entry exists and setFrame has run; the pair may still be waiting for
            // its other view.
            return true;
        }
    }

    /**
     * すべてのデータをリセット
     */
    public void reset() {
        // Every entry is freed, including one a renderer still holds as acquired.
        synchronized (frameManager) {
            frameManager.clear();

            for (int i = 0; i < BUFFERED_LIMIT; i++) {
                frameDatas[i].isFinish = true;
            }
        }
    }

    /**
     * 終端処理
     */
    public void setEOS() {
        // Queues an end marker: a pool entry with timestamp -1 and both view IDs at
        // Integer.MAX_VALUE, which passes the readiness check in getNextFrame.
        Log.i(TAG, "setEOS");
        FrameData data = null;
        while (true) {
            //空きを待ってEOSダミーをセット
            for (int i = 0; i < BUFFERED_LIMIT; i++) {
                if (frameDatas[i].isFinish) {
                    data = frameDatas[i];
                    data.clear();
                    break;
                }
            }
            if (data != null) {
                break;
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
            }
        }

        data.isAcquired = false;
        data.isFinish = false;

        data.timestamp = -1;
        data.viewIds[0] = Integer.MAX_VALUE;
        data.viewIds[1] = Integer.MAX_VALUE;

        synchronized (frameManager) {
            // Keyed by -1, so releaseFrame(-1) frees it like any other frame.
            frameManager.put(-1L, data);
        }
    }

    /**
     * 次のフレームを取得
     */
    public FrameData getNextFrame(long audioTimeStampMs) {
        // Among ready entries (not acquired, neither slot INVALID), picks the one nearest
        // audioTimeStampMs, marks it acquired and returns it, or null if none is ready. Each entry
        // that led and was then beaten is released: with audio at 100 and entries 40, 90, 130 in
        // map order, 40 is released, 90 returned and 130 kept.
        List<Long> consumeList = new ArrayList<>();
        synchronized (frameManager) {
            FrameData data = null;
            for (Map.Entry<Long, FrameData> entry : frameManager.entrySet()) {
                FrameData temp = entry.getValue();
                if (temp.isAcquired || temp.viewIds[0] == VIEWID_INVALID || temp.viewIds[1] == VIEWID_INVALID) {
                    continue;
                }

                // The comparison is strict, so an equal distance keeps the earlier entry, and the
                // end marker at -1 is picked only when it is the nearest ready entry.
                if (data == null || (Math.abs(data.timestamp - audioTimeStampMs) > Math.abs(temp.timestamp - audioTimeStampMs))) {
                    if (data != null) {
                        consumeList.add(data.timestamp);    //反復中の削除を避けるため後で開放
                    }
                    data = temp;
                }
            }

            // releaseFrame takes the same monitor again, which Java's reentrant locks allow.
            if (!consumeList.isEmpty()) {
                for (Long pts : consumeList) {
                    releaseFrame(pts);
                }
            }
            if (data != null) {
                data.isAcquired = true;
            }

            return data;
        }
    }

    /**
     * 有効フレーム数を取得
     */
    public int getFrameCount() {
        // Counts the entries the filter in getNextFrame would accept, the end marker included.
        int count = 0;
        synchronized (frameManager) {
            for (Map.Entry<Long, FrameData> entry : frameManager.entrySet()) {
                FrameData temp = entry.getValue();
                if (temp.isAcquired || temp.viewIds[0] == VIEWID_INVALID || temp.viewIds[1] == VIEWID_INVALID) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * フレームを開放
     */
    public void releaseFrame(long pts) {
        // Removes the entry for pts and returns it to the pool; an unknown pts does nothing.
        FrameData data;
        synchronized (frameManager) {
            data = frameManager.remove(pts);
            if (data != null) {
                data.isFinish = true;
            }
        }
    }
}
