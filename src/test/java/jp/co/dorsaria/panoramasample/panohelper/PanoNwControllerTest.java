package jp.co.dorsaria.panoramasample.panohelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.dalrator.panorama.PanoNwClient;
import jp.co.dorsaria.panoramasample.renderer.PanoContent;

@RunWith(RobolectricTestRunner.class)
public class PanoNwControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PanoNwController controller =
            new PanoNwController(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));

    @Test
    public void initEngineReadsEveryFact() throws Exception {
        File file = new PanoContent().line("PANORAMAFORMAT 2").line("PARALLAXMODE 1").line("VIDEOCODEC 1")
                .line("AUDIOCODEC 1").line("CONTENTLENGTH 7").line("PANORAMAWIDTH 3840").line("PANORAMAHEIGHT 1920")
                .line("VIEWWIDTH 960").line("VIEWHEIGHT 540").line("RESOLUTIONNUM 2").line("CAMERANUM 3")
                .line("AUDIOFORMAT 1").line("AUDIOCHANNEL 4").line("RESOLUTION 0 3840 1920")
                .line("RESOLUTION 1 1280 640").write(tmp.newFile());
        PanoramaInfo info = controller.initEngine(Uri.fromFile(file), 1 << 20);
        assertArrayEquals(new int[]{2, 1, 1, 1, 7, 3840, 1920, 960, 540, 2, 3, 1, 4},
                new int[]{info.contentFormat, info.parallaxMode, info.videoCodec, info.audioCodec,
                        info.contentLength, info.panoWidth, info.panoHeight, info.viewWidth, info.viewHeight,
                        info.resoNum, info.cameraNum, info.audioFormat, info.audioChannel});
        assertArrayEquals(new int[]{3840, 1280}, info.resoWidth);
        assertArrayEquals(new int[]{1920, 640}, info.resoHeight);
        controller.exit();
    }

    @Test
    public void initEngineOnAMissingFileThrowsTheEngineCode() {
        try {
            controller.initEngine(Uri.fromFile(new File(tmp.getRoot(), "missing")), 1 << 20);
            fail();
        } catch (PanoNwClientException e) {
            assertEquals(PanoNwClient.PANONWCLIENT_NETWORK_GENERIC, e.getErrorCode());
        }
    }
}
