/*
 * Holds a frame timestamp and the view IDs paired with it.
 */
package jp.co.dorsaria.panoramasample.panohelper;

/**
 * フレームのタイムスタンプと対応するビューIDを保持するクラス
 *
 */
public class FrameInfo {
	public long timestamp;
	public int[] pairedViewId;
}
