/*
 * Contract the playback side uses to drive a renderer: setup with context, handler, panorama info
 * and audio renderer, initial field of view and longitude, reset and pause, intake of decoded
 * frames with view position, and end of stream.
 */
package jp.co.dorsaria.panoramasample.renderer;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;

import java.nio.ByteBuffer;

import jp.co.dorsaria.panoramasample.panohelper.FrameInfo;
import jp.co.dorsaria.panoramasample.panohelper.PanoramaInfo;

/**
 * レンダラー基底
 */

public interface VideoRenderer {
    void init(Context context, Handler handler, PanoramaInfo panoramaInfo, AudioRenderer sound);

    void initFOV(float val);

    void initLongitude(float val);

    void reset();

    void pause();

    boolean setDecodeImage(ByteBuffer buffer, MediaFormat format, FrameInfo frame_info, int resoIndex, int pos_x, int pos_y);
    void setEOS();
}
