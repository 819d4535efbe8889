/*
 * Mutable holder of content properties: resolution lists, format, codecs, length, panorama and
 * view sizes, camera count and audio layout. clear() puts every field back to the value it starts
 * with, so one instance can be reused for the next content.
 */
package jp.co.dorsaria.panoramasample.panohelper;

/**
 * コンテンツの情報を管理するクラス。
 *
 */
public class PanoramaInfo {
	public int resoNum = 0;								// 解像度の数
	public int[] resoWidth = null;						// 横(pixcel)
	public int[] resoHeight = null;						// 縦(pixcel)
	public int contentFormat = 0;						// 0=Pano/1=Video
	public int parallaxMode = 0;						// parallaxhint for-videoのみ
	public int videoCodec = 0;							// 0=H.264/ 1=H.265
	public int audioCodec = 0;							// 0=AAC/ 1=Opus
	public int contentLength = 0;						// コンテンツ時間(秒)
	public int panoWidth = 0; 							// パノラマ画像水平サイズ
	public int panoHeight = 0; 							// パノラマ画像垂直サイズ
	public int viewWidth = 0; 							// 視野角水平サイズ
	public int viewHeight = 0;							// 視野角垂直サイズ
	public int cameraNum = 1;							// カメラ数
	public int audioFormat = 0;							// 0="ams2"/ 1="as"
	public int audioChannel = 2;						// 2:normal(forVideo)/4:Ambisonic（パノコンテンツ）

	/**
	 * メンバ変数のクリアを行う。
	 */
	public void clear()
	{
		resoNum = 0;
		resoWidth = null;
		resoHeight = null;
		contentFormat = 0;
		parallaxMode = 0;
		videoCodec = 0;
		audioCodec = 0;
		contentLength = 0;
		panoWidth = 0;
		panoHeight = 0;
		viewWidth = 0;
		viewHeight = 0;
		// cameraNum and audioChannel return to 1 and 2 rather than zero, matching their initial
		// values, so a cleared object equals a new one.
		cameraNum = 1;
		audioFormat = 0;
		audioChannel = 2;

	}

}
