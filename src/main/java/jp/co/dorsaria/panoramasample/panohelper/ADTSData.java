package jp.co.dorsaria.panoramasample.panohelper;

import android.util.Log;

import java.text.ParseException;

/**
 * Parses the 7-byte ADTS header. Throws ParseException on a short buffer, a bad sync word, or a
 * reserved sampling frequency index.
 */
public class ADTSData {
	private static final String TAG = "ADTSData";

	//ADTSヘッダー解析用（全フレームでの共通データ領域）
	// 1:ADTS(ADIF=0) 0:MPEG-4
	public final int id;
	// Indicates which layer is used.always"00" 
	public final int layer;
	// if this bit is set to "0" then 16 bits are used for crc check.
	public final int protect;
	// Profile object Type. Note:MPEG-2 AAC only defines the three following profiles.
	// 0x00 : Main profile
	// 0x01 : Low Complexity profile(LC)
	// 0x02 : Scalable Sampling Rate profile(SSR)
	// 0x03 : (reserved)
	public final int profile; // AAC Profile
	// sampling_frequency_index
	// 0x00 : 96000
	// 0x01 : 88200
	// 0x02 : 64000
	// 0x03 : 48000
	// 0x04 : 44100
	// 0x05 : 32000
	// 0x06 : 24000
	// 0x07 : 22050
	// 0x08 : 16000
	// 0x09 : 12000
	// 0x0a : 11025
	// 0x0b : 8000
	// 0x0c : 7350
	// 0x0d : (reserved)
	// 0x0e : (reserved)
	// 0x0f : (reserved)
	public final int samplingFrequencyIndex;
	// This is used for file encoding,so set to be "0".
	public final int privateBit;
	// Indicates the number of channels.
	// The total number of surround channels is 5 or 6 which consists of five normal channels,
	// and if present, one low frequency channel(LFE).
	// If the value is "0", then an program_config_element () is to be transmitted.
	// 1 : front-center
	// 2 : front-left, front-right
	// 3 : front-center, front-left, front-right
	// 4 : front-center, front-left, front-right, back-center
	// 5 : front-center, front-left, front-right, back-left, back-right
	// 6 : front-center, front-left, front-right, back-left, back-right, LFE-chanel
	// 7 : front-center, front-left, front-right, side-left, side-right, back-left, back-right, LFE-chanel
	// 8-15 : (reserved)
	public final int channelConf; // Channel Configuration
	// This is used for encoding so set to be "P".
	public final int original;
	// This is used for encoding so set to be "P".
	public final int home;
	// This is used for encoding so set to be "P".
	public final int copyrightIdentificationBit;
	// This is used for encoding so set to be "P".
	public final int copyrightIdentificationStart;

	// 10進数で表現されるbyte単位のデータ長さを表す。ADTSヘッダも併せてデータ長として算出される
	// このデータにはcrcbuf_check()のcsc領域（16bit）も併せて計算しなければならない
	public final int aacFrameLength;
	/**
	 * 11-bit field taken from the low 5 bits of byte 5 and the high 6 bits of byte 6.
	 */
	public final int adtsBufferFullness;
	/**
	 * Per the ADTS format this is one less than the number of raw data blocks, so 0 means one
	 * block.
	 */
	public final int noRawDataBlocksInFrame;

	/**
	 * Set only by the constructor. Config 0 is kept as 0 channels.
	 */
	public final int channel;			//channelConfから求めたチャンネル数（7は8chとして扱う）
	public final int sampleRate;		//ADTSヘッダのsamplingFrequencyIndexから計算したサンプルレート int値に収まる
	
	/**
	 * Indexed by samplingFrequencyIndex. Its 13 entries cover 0x00 to 0x0c, and any higher index
	 * is rejected.
	 */
	public final static int[] SAMPLING_FREQ = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
			
	public ADTSData(byte[] adtsH) throws ParseException {
		Log.v(TAG, "analyzeADTS start");

		// Only bytes 0 to 6 are read. The 2 CRC bytes that follow when protect is 0 are not
		// checked here.
		if (adtsH.length < 7) {
			throw new ParseException("bad data length", 0);
		}

		int adts[] = new int[7];
		for(int n = 0; n < 7; n++) {
			// Masking with 0xFF makes the value unsigned, because Java bytes are signed. For
			// example, 0xF1 would otherwise read as -15.
			adts[n] = adtsH[n] & 0xFF;
		}
		
		
		//先頭12ビットは0xFFFであること(syncWord)
		if ((adts[0] << 4) + ((adts[1] & 0xf0) >> 4) != 0x0fff) {
			// Bytes FF F1 pass this check: (0xFF << 4) + 0xF = 0xFFF.
			throw new ParseException("bad syncWord", 0);
		}

		//1:ADTS(ADIF=0) 0:MPEG-4
		id = (adts[1] & 0x08) >> 3;
		// Indicates which layer is used.always"00" 
		layer = (adts[1] & 0x06) >> 1;
		// if this bit is set to "0" then 16 bits are used for crc check.
		protect = adts[1] & 0x01;
		// Profile object Type. Note:MPEG-2 AAC only defines the three following profiles.
		// 0x00 : Main profile
		// 0x01 : Low Complexity profile(LC)
		// 0x02 : Scalable Sampling Rate profile(SSR)
		// 0x03 : (reserved)
		profile = (adts[2] & 0xc0) >> 6; // AAC Profile
		// sampling_frequency_index
		// 0x00 : 96000
		// 0x01 : 88200
		// 0x02 : 64000
		// 0x03 : 48000
		// 0x04 : 44100
		// 0x05 : 32000
		// 0x06 : 24000
		// 0x07 : 22050
		// 0x08 : 16000
		// 0x09 : 12000
		// 0x0a : 11025
		// 0x0b : 8000
		// 0x0c : 7350
		// 0x0d : (reserved)
		// 0x0e : (reserved)
		// 0x0f : (reserved)
		samplingFrequencyIndex = (adts[2] & 0x3c) >> 2;
		// This is used for file encoding,so set to be "0".
		privateBit = (adts[2] & 0x02) >> 1;
		// Indicates the number of channels.
		// The total number of surround channels is 5 or 6 which consists of five normal channels,
		// and if present, one low frequency channel(LFE).
		// If the value is "0", then an program_config_element () is to be transmitted.
		// 1 : front-center
		// 2 : front-left, front-right
		// 3 : front-center, front-left, front-right
		// 4 : front-center, front-left, front-right, back-center
		// 5 : front-center, front-left, front-right, back-left, back-right
		// 6 : front-center, front-left, front-right, back-left, back-right, LFE-chanel
		// 7 : front-center, front-left, front-right, side-left, side-right, back-left, back-right, LFE-chanel
		// 8-15 : (reserved)
		channelConf = ((adts[2] & 0x01) << 2) + ((adts[3] & 0xc0) >> 6);
		// This is used for encoding so set to be "P".
		original = (adts[3] & 0x20) >> 5;
		// This is used for encoding so set to be "P".
		home = (adts[3] & 0x10) >> 4;
		// This is used for encoding so set to be "P".
		copyrightIdentificationBit = (adts[3] & 0x08) >> 3;
		// This is used for encoding so set to be "P".
		copyrightIdentificationStart = (adts[3] & 0x04) >> 2;

		// 10進数で表現されるbyte単位のデータ長さを表す。ADTSヘッダも併せてデータ長として算出される
		// このデータにはcrcbuf_check()のcsc領域（16bit）も併せて計算しなければならない
		aacFrameLength = ((((adts[3] & 0x03) << 8) + adts[4]) << 3) + ((adts[5] & 0xe0) >> 5);
		// Buffer fullness is stored as 11 bits, so values run from 0 to 2047.
		adtsBufferFullness = ((adts[5] & 0x1f) << 6) + ((adts[6] & 0xfc) >> 2);
		noRawDataBlocksInFrame = adts[6] & 0x03;

		//チャンネル数の調整 7 => 8
		if(channelConf == 7) {
			// Config 7 carries 8 channels (7 plus LFE). This matches the 8-entry channel mask
			// table in AudioTrackRenderer.
			channel = 8;			//7ch => 8ch
		} else if(channelConf > 6) {
			throw new ParseException("bad channel conf", 2);
		} else {
			// Config 0 (layout given by program_config_element) passes through here as 0 channels.
			channel = channelConf;
		}
		//サンプリングレートの設定
		if(samplingFrequencyIndex >= SAMPLING_FREQ.length) {
			//0x0d以降はreserved扱いなので除外
			throw new ParseException("bad Sampling Frequency Index", 2);
		} else {
			// Index 4 gives 44100 and index 3 gives 48000.
			sampleRate = SAMPLING_FREQ[samplingFrequencyIndex];
		}
		Log.v(TAG, "analyzeADTS ch:" + channel + " rate:" + sampleRate);
	}

}
