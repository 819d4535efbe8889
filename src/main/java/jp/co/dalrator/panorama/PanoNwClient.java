/*
 * Java front end to the native "panonwclient" library, plus the numeric codes its calls exchange:
 * log levels, bit-masked result and parameter-kind codes, data types and format values. Each
 * instance holds one native module handle in mModuleObj. init fills it through a MutableLong
 * out-parameter, and every other public call first checks it and returns
 * PANONWCLIENT_INTERNALERROR while it is zero. exit releases it and sets it back to zero, so init
 * can start over. Getters return values through MutableLong and MutableString boxes, and the
 * wrapper enforces no call order beyond needing a module.
 */
package jp.co.dalrator.panorama;

import android.os.Environment;

import java.io.File;

public class PanoNwClient {
    /** Disable log */
    public static final long LOG_NONE = -1;

    /** Loglevel - EMERG */
    public static final long LOG_EMERG = 0;

    /** Loglevel - ALERT */
    public static final long LOG_ALERT = 1;

    /** Loglevel - CRITICAL */
    public static final long LOG_CRITICAL = 2;

    /** Loglevel - ERROR */
    public static final long LOG_ERROR = 3;

    /** Loglevel - WARNING */
    public static final long LOG_WARNING = 4;

    /** Loglevel - NOTICE */
    public static final long LOG_NOTICE = 5;

    /** Loglevel - INFO */
    public static final long LOG_INFO = 6;

    /** Loglevel - DEBUG */
    public static final long LOG_DEBUG = 7;

    /** Error mask */
    public static final long PANONWCLIENT_MASK_ERROR = 0x00100000;
    /** Network error mask */
    public static final long PANONWCLIENT_MASK_NETWORK = 0x00101000;
    /** Parameter mask */
    public static final long PANONWCLIENT_MASK_PARAM = 0x00200000;
    /** Gettable parameter mask */
    public static final long PANONWCLIENT_MASK_PARAM_GET = 0x00001000;
    /** Settable parameter mask */
    public static final long PANONWCLIENT_MASK_PARAM_SET = 0x00010000;

    /** Success */
    public static final long PANONWCLIENT_OK = 0x00000000;
    /**
     * Nonzero but outside PANONWCLIENT_MASK_ERROR (0x00000001 & 0x00100000 is 0), so a mask test
     * does not count it as an error.
     */
    public static final long PANONWCLIENT_RETRY = 0x00000001;
    /** Internal Error */
    public static final long PANONWCLIENT_INTERNALERROR = 0x00100001;
    /** Alloc Error */
    public static final long PANONWCLIENT_ALLOCERROR = 0x00100002;
    /** Status Error */
    public static final long PANONWCLIENT_STATUSERROR = 0x00100003;
    /** Live Timeout */
    public static final long PANONWCLIENT_LIVETIMEOUT = 0x00100004;
    /** Invalid Contents */
    public static final long PANONWCLIENT_INVALIDCONTENTS = 0x00100005;
    /** Key Not Found */
    public static final long PANONWCLIENT_KEYNOTFOUND = 0x00100006;
    /** Key Is Not Used */
    public static final long PANONWCLIENT_KEYISNOTUSED = 0x00100007;
    /**
     * Holds the error bit and all of PANONWCLIENT_MASK_NETWORK: 0x00101001 & 0x00101000 gives the
     * mask back, so it matches both the general and the network error test.
     */
    public static final long PANONWCLIENT_NETWORK_GENERIC = 0x00101001;

    /** Content length */
    public static final long PANONWCLIENT_PARAM_CONTENTLENGTH = 0x00201001;
    /** Panorama width */
    public static final long PANONWCLIENT_PARAM_PANORAMAWIDTH = 0x00201002;
    /** Panorama height */
    public static final long PANONWCLIENT_PARAM_PANORAMAHEIGHT = 0x00201003;
    /** View width */
    public static final long PANONWCLIENT_PARAM_VIEWWIDTH = 0x00201004;
    /** View height */
    public static final long PANONWCLIENT_PARAM_VIEWHEIGHT = 0x00201005;
    /** Number of resolutions */
    public static final long PANONWCLIENT_PARAM_RESOLUTIONNUM = 0x00201006;
    /** Video codec */
    public static final long PANONWCLIENT_PARAM_VIDEOCODEC = 0x00201008;
    /** Number of cameras */
    public static final long PANONWCLIENT_PARAM_CAMERANUM = 0x0020100B;
    /** Audio channels */
    public static final long PANONWCLIENT_PARAM_AUDIOCHANNEL = 0x0020100D;

    /**
     * Like the kinds above, it carries PANONWCLIENT_MASK_PARAM and PANONWCLIENT_MASK_PARAM_GET but
     * not PANONWCLIENT_MASK_PARAM_SET.
     */
    public static final long PANONWCLIENT_PARAM_PANORAMAFORMAT = 0x00201000;
    /** Parallax mode */
    public static final long PANONWCLIENT_PARAM_PARALLAXMODE = 0x00201007;
    /** Audio codec */
    public static final long PANONWCLIENT_PARAM_AUDIOCODEC = 0x00201009;
    /** Number of audio tracks */
    public static final long PANONWCLIENT_PARAM_AUDIOTRACKNUM = 0x0020100A;
    /** Audio format */
    public static final long PANONWCLIENT_PARAM_AUDIOFORMAT = 0x0020100C;
    /** Video codec */
    public static final int VIDEOCODEC_H264 = 0;
    /**
     * These codec, parallax and audio values are ints, unlike the long kind codes; Java widens
     * them automatically when they are passed as the long argument of a numeric setter.
     */
    public static final int VIDEOCODEC_HEVC = 1;
    /** Parallax mode */
    public static final int PARALLAXMODE_NONE = 0;
    public static final int PARALLAXMODE_TNB = 1;
    public static final int PARALLAXMODE_SXS = 2;
    /** Audio codec */
    public static final int AUDIOCODEC_AAC = 0;
    public static final int AUDIOCODEC_OPUS = 1;
    /** Audio format */
    public static final int AUDIOFORMAT_NORMAL = 0;
    public static final int AUDIOFORMAT_AMBISONIC = 1;

    /**
     * Also in the gettable group, but the width and height kinds are 0x40 apart instead of
     * consecutive.
     */
    public static final long PANONWCLIENT_PARAM_RESOLUTIONWIDTH = 0x00201010;
    public static final long PANONWCLIENT_PARAM_RESOLUTIONHEIGHT = 0x00201050;
    /** Full Equirectangular width of ROI */
    public static final long PANONWCLIENT_PARAM_ROIFULLEQWIDTH = 0x00201090;
    /** Full Equirectangular height of ROI */
    public static final long PANONWCLIENT_PARAM_ROIFULLEQHEIGHT = 0x00201091;
    /** ROI left */
    public static final long PANONWCLIENT_PARAM_ROILEFTINFULLEQ = 0x00201092;
    /** ROI top */
    public static final long PANONWCLIENT_PARAM_ROITOPINFULLEQ = 0x00201093;

    /** HTTP timeout */
    public static final long PANONWCLIENT_PARAM_HTTPTIMEOUT = 0x00211001;
    /** Live timeout */
    public static final long PANONWCLIENT_PARAM_LIVETIMEOUT = 0x00211002;
    /**
     * 0x00211003 is PANONWCLIENT_MASK_PARAM | PANONWCLIENT_MASK_PARAM_SET |
     * PANONWCLIENT_MASK_PARAM_GET | 3, the same bit pattern as the two timeout kinds.
     */
    public static final long PANONWCLIENT_PARAM_EXTINI = 0x00211003;
    /** Download buffer size */
    public static final long PANONWCLIENT_PARAM_DOWNLOADBUFSIZE = 0x00211004;
    /** AES cipher key */
    public static final long PANONWCLIENT_PARAM_AESKEY = 0x00210000;
    /** Extra header */
    public static final long PANONWCLIENT_PARAM_EXTHEADER = 0x00210001;

    /**
     * Has the parameter and settable bits but lacks the gettable bit, like the AES key, extra
     * header and 0x00210002 kinds.
     */
    public static final long PANONWCLIENT_PARAM_AUDIOTRACK = 0x00210003;

    public static final long PANONWCLIENT_PARAM_LOWRESONLY = 0x00210002;

    /** Data type - media data */
    public static final long DATATYPE_MEDIA = 0;
    /** Data type - viewID */
    public static final long DATATYPE_VIEWID = 1;
    /** Data type - EOS */
    public static final long DATATYPE_EOS = 2;
    /** Data type - Jump */
    public static final long DATATYPE_JUMP = 3;
    /** Data type - Error */
    public static final long DATATYPE_ERROR = 4;

    /**
     * Unlike the int codec and audio values, these format values are longs, the same type as the
     * MutableLong boxes and the numeric setter argument.
     */
    public static final long PANORAMAFORMAT_PLANE = 0x00000000;
    public static final long PANORAMAFORMAT_OMNINORMAL = 0x00000001;
    public static final long PANORAMAFORMAT_OMNIROUND = 0x00000002;
    public static final long PANORAMAFORMAT_OMNIFRONT = 0x00000003;

    /** View type */
    public static final int VIEWTYPE_PANORAMA = 0;
    /** omnidirectional */
    public static final int VIEWTYPE_OMNI = 1;

    /**
     * Plain field holder with no behaviour of its own; play and viewChange pass it through to
     * native code without reading it.
     */
    public static class ViewArea
    {
        /** Top position of view */
        public float mfY;

        /** Left position of view */
        public float mfX;

        /** Width of view */
        public float mfW;

        /** Height of view */
        public float mfH;

        /** View type */
        public int miType;
    }

    /**
     * Supplied by the caller and handed through init to native code; nothing in this class calls
     * these methods itself.
     */
    public interface Handler
    {
        long onVideoOutput(int iPTS, byte[] pabBuf, int iDataType, int iViewID);
        long onAudioOutput(int iPTS, byte[] pabBuf, int iDataType, int iAudioTrack);
    }

    /**
     * Out-parameter box for getParamByString, because a callee cannot replace the caller's String
     * through a plain String argument.
     */
    public static class MutableString
    {
        public void setValue(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        private String mValue = "";
    }

    /**
     * Out-parameter box used by init for the module handle and by the numeric and view getters. It
     * starts at 0, so if native init never sets it, mModuleObj stays 0 and later calls keep
     * returning PANONWCLIENT_INTERNALERROR.
     */
    public static class MutableLong
    {
        public void setValue(long value) {
            mValue = value;
        }

        public long getValue() {
            return mValue;
        }

        private long mValue = 0;
    }

    /**
     * Native module handle, where 0 means none. Only init sets it and only exit clears it; every
     * other public method checks it first.
     */
    private long mModuleObj = 0;

    static {
        // Runs once when the class loads; if the library cannot be loaded, an UnsatisfiedLinkError
        // is thrown and the class cannot be used.
        System.loadLibrary("panonwclient");
    }

    /**
     * Only creates a module when none exists. Later calls return 0 (same as PANONWCLIENT_OK) and
     * leave the existing module untouched, whatever arguments they pass. The native log path is
     * the storage path, "/", then the class name, e.g.
     * "/sdcard/jp.co.dalrator.panorama.PanoNwClient".
     */
    public long init(
            Handler handler,
            String filePath,
            long ulFileOffset,
            long ulLogLevel)
    {

        if (mModuleObj == 0){
            MutableLong moduleObj = new MutableLong();
            String strExternalStoragePath = getExternalStoragePath() + "/";
            // The native result code goes straight back to the caller.
            long lRet = init(moduleObj, handler, filePath, ulFileOffset, strExternalStoragePath + getClass().getName(), ulLogLevel);

            // Stored regardless of lRet, so the zero check in later calls depends on the handle
            // alone.
            mModuleObj = moduleObj.getValue();
            return lRet;
        }

        return 0;
    }

    /**
     * Same pattern as every public call below except exit. With no module it returns
     * PANONWCLIENT_INTERNALERROR without reaching native code; otherwise it passes mModuleObj and
     * the arguments through and returns the native code unchanged.
     */
    public long setParamByNumeric(
            long ulKind,
            long ulParam8B)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return setParamByNumeric(mModuleObj, ulKind, ulParam8B);
        }
    }

    /**
     * The value arrives in pulParam8B; on the no-module path the box is not written and keeps
     * whatever it held.
     */
    public long getParamByNumeric(
            long ulKind,
            MutableLong pulParam8B)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return getParamByNumeric(mModuleObj, ulKind, pulParam8B);
        }
    }

    public long setParamByString(
            long ulKind,
            String pchParam)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return setParamByString(mModuleObj, ulKind, pchParam);
        }
    }

    /**
     * The result arrives as pchParam's value; as with the numeric getter, the box is left alone
     * when no module exists.
     */
    public long getParamByString(
            long ulKind,
            MutableString pchParam)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return getParamByString(mModuleObj, ulKind, pchParam);
        }
    }

    public long setContentUrl(
            String pchURL)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return setContentUrl(mModuleObj, pchURL);
        }
    }

    public long initComplete()
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return initComplete(mModuleObj);
        }
    }

    public long setDynamicParamByString(
            long ulKind,
            String pchParam)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return setDynamicParamByString(mModuleObj, ulKind, pchParam);
        }
    }

    public long setDynamicParamByNumeric(
            long ulKind,
            long ulParam)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return setDynamicParamByNumeric(mModuleObj, ulKind, ulParam);
        }
    }

    /**
     * pstView goes to native code without any check of its fields here.
     */
    public long play(
            long ulTrackID,
            long ulTrackPos,
            ViewArea pstView)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return play(mModuleObj, ulTrackID, ulTrackPos, pstView);
        }
    }

    /**
     * Fills the three boxes for the given view ID; with no module none of them is written.
     */
    public long getViewInfo(
            long ulViewID,
            MutableLong pulWidth,
            MutableLong pulHeight,
            MutableLong pulType
    )
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return getViewInfo(mModuleObj, ulViewID, pulWidth, pulHeight, pulType);
        }
    }

    public long getCameraId(
            long ulViewID,
            MutableLong pulCameraID)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return getCameraId(mModuleObj, ulViewID, pulCameraID);
        }
    }

    public long pause(long ulTrackID)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return pause(mModuleObj, ulTrackID);
        }
    }

    public long seek(long ulTrackPos)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return seek(mModuleObj, ulTrackPos);
        }
    }

    public long viewChange(ViewArea pstView)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return viewChange(mModuleObj, pstView);
        }
    }

    public long cameraChange(long ulCameraID)
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return cameraChange(mModuleObj, ulCameraID);
        }
    }

    /**
     * Leaves mModuleObj set, so other calls still reach native code afterwards; only exit clears
     * the handle.
     */
    public long stop()
    {
        if (mModuleObj == 0){
            return PANONWCLIENT_INTERNALERROR;
        } else {
            return stop(mModuleObj);
        }
    }

    /**
     * Unlike the other calls, returns 0 rather than PANONWCLIENT_INTERNALERROR when no module
     * exists, so a second call returns 0 without reaching native code.
     */
    public long exit()
    {
        long lRet = 0;
        if (mModuleObj != 0){
            lRet = exit(mModuleObj);
            // Zeroing the handle makes later calls hit the guard and lets a later init create a
            // fresh module.
            mModuleObj = 0;
        }

        return lRet;
    }

    /**
     * Takes the first of EXTERNAL_ALT_STORAGE, EXTERNAL_STORAGE2 and EXTERNAL_STORAGE that is set,
     * falling back to the platform's external storage directory. The ext_sd subdirectory is
     * preferred only in the last two cases. For example, with only EXTERNAL_STORAGE=/sdcard set
     * and /sdcard/ext_sd present, the result is /sdcard/ext_sd.
     */
    private String getExternalStoragePath() {
        // check ALT storage
        String strStoragePath = System.getenv("EXTERNAL_ALT_STORAGE");
        if (strStoragePath != null) {
            return strStoragePath;
        }

        // check storage2
        strStoragePath = System.getenv("EXTERNAL_STORAGE2");
        if (strStoragePath != null) {
            return strStoragePath;
        }

        // normal storage
        strStoragePath = System.getenv("EXTERNAL_STORAGE");
        if( strStoragePath == null )
        {
            strStoragePath = Environment.getExternalStorageDirectory().getPath();
        }

        // prefer the ext_sd subdirectory if it exists
        File file = new File( strStoragePath + "/ext_sd" );
        if( file.exists() ) {
            return file.getPath();
        }

        return strStoragePath;
    }


    /**
     * The natives are static and take the handle explicitly. init writes the new handle into
     * moduleObj rather than returning it, because the return value carries the result code.
     */
    private static native long init(
            MutableLong moduleObj,
            Handler handler,
            String filePath,
            long ulFileOffset,
            String logPath,
            long ulLogLevel);

    private static native long exit(long moduleObj);

    private static native long setParamByNumeric(
            long moduleObj,
            long ulKind,
            long ulParam8B);

    private static native long getParamByNumeric(
            long moduleObj,
            long ulKind,
            MutableLong pulParam8B);

    private static native long setParamByString(
            long moduleObj,
            long ulKind,
            String pchParam);

    private static native long getParamByString(
            long moduleObj,
            long ulKind,
            MutableString pchParam);

    private static native long setContentUrl(
            long moduleObj,
            String pchURL);

    private static native long initComplete(long moduleObj);

    private static native long setDynamicParamByString(
            long moduleObj,
            long ulKind,
            String pchParam);

    private static native long setDynamicParamByNumeric(
            long moduleObj,
            long ulKind,
            long ulParam);

    private static native long play(
            long moduleObj,
            long ulTrackID,
            long ulTrackPos,
            ViewArea pstView);
    
    /**
     * Values come back through the three boxes, while the long return is the status code.
     */
    private static native long getViewInfo(
            long moduleObj,
            long ulViewID,
            MutableLong pulWidth,
            MutableLong pulHeight,
            MutableLong pulType
    );

    private static native long getCameraId(
            long moduleObj,
            long ulViewID,
            MutableLong pulCameraID);

    private static native long pause(
            long moduleObj,
            long ulTrackID);

    private static native long seek(
            long moduleObj,
            long ulTrackPos);

    private static native long viewChange(
            long moduleObj,
            ViewArea pstView);
    
    private static native long cameraChange(
            long moduleObj,
            long ulCameraID);
    
    private static native long stop(long moduleObj);

}
