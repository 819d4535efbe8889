/*
 * Contract for an audio output that is set up with init, started, fed decoded buffers with their
 * presentation times, and asked for the current playback position.
 */
package jp.co.dorsaria.panoramasample.renderer;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * 音声を出力するインタフェース
 *
 */
public interface AudioRenderer {
	/**
	 * AudioTrackRenderer returns this from getPosition once setEOS has been called.
	 */
	public final static int EOS_TIMESTAMP = -1;

	public void init(int trackFmt, int channel, int sampleRate);

	public void start() throws IllegalStateException;

	public boolean setDecodeSound(ByteBuffer buf, int size, long presentationTimeUs, MediaFormat format);

	public void reset();

	public int getPosition();

	public void setEOS();

	public void updateHead(float qx, float qy, float qz, float qw);
}
