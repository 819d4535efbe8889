/*
 * Checks PanoNwController against content files written by PanoContent. initEngine copies each
 * header fact into PanoramaInfo, and engine failures surface as PanoNwClientException carrying the
 * engine's code. Another case shows that a failed init after an exit still closes the content it
 * opened. The decoder cases register Phone's copying codecs and use Game's frame loop to show that
 * Opus with three channels posts an audio decoder error. They also cover the device-model
 * workarounds chosen from Build.MODEL, which ShadowBuild sets.
 */
package jp.co.dorsaria.panoramasample.panohelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jp.co.dalrator.panorama.PanoNwClient;
import jp.co.dorsaria.panoramasample.renderer.Game;
import jp.co.dorsaria.panoramasample.renderer.PanoContent;
import jp.co.dorsaria.panoramasample.renderer.Phone;

@RunWith(RobolectricTestRunner.class)
public class PanoNwControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Uses the application context and a handler on the main looper, so any message the controller
     * posts is only delivered when the test idles that looper.
     */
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
        // The expected values follow the order of the header lines above, one per PanoramaInfo
        // field.
        assertArrayEquals(new int[]{2, 1, 1, 1, 7, 3840, 1920, 960, 540, 2, 3, 1, 4},
                new int[]{info.contentFormat, info.parallaxMode, info.videoCodec, info.audioCodec,
                        info.contentLength, info.panoWidth, info.panoHeight, info.viewWidth, info.viewHeight,
                        info.resoNum, info.cameraNum, info.audioFormat, info.audioChannel});
        // Each RESOLUTION line fills resoWidth and resoHeight at the index it names.
        assertArrayEquals(new int[]{3840, 1280}, info.resoWidth);
        assertArrayEquals(new int[]{1920, 640}, info.resoHeight);
        controller.exit();
    }

    @Test
    public void initEngineOnAMissingFileThrowsTheEngineCode() {
        try {
            // A missing file surfaces as PanoNwClientException carrying
            // PANONWCLIENT_NETWORK_GENERIC, not as an I/O exception.
            controller.initEngine(Uri.fromFile(new File(tmp.getRoot(), "missing")), 1 << 20);
            fail();
        } catch (PanoNwClientException e) {
            assertEquals(PanoNwClient.PANONWCLIENT_NETWORK_GENERIC, e.getErrorCode());
        }
    }

    @Test
    public void aFailedInitAfterAnExitStillExitsTheNewEngine() throws Exception {
        // A full init and exit first, so the failing init below runs on a controller that has
        // already been used once.
        controller.initEngine(Uri.fromFile(PanoContent.standard(1).write(tmp.newFile())), 1 << 20);
        controller.exit();
        // A header line the engine does not know makes the content invalid.
        File bad = new PanoContent().line("NOSUCHFACT 1").write(tmp.newFile());
        try {
            controller.initEngine(Uri.fromFile(bad), 1 << 20);
            fail();
        } catch (PanoNwClientException e) {
            assertEquals(PanoNwClient.PANONWCLIENT_INVALIDCONTENTS, e.getErrorCode());
        }
        // the native engine that read the content has closed it
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            // Walks the process's open descriptors through /proc/self/fd and fails if any still
            // resolves to the rejected file.
            for (Path fd : fds) {
                assertFalse(fd.toFile().getCanonicalFile().equals(bad.getCanonicalFile()));
            }
        }
    }

    @Test
    public void audioEndOfStreamBeforeAnyAudioSampleIsIgnored() {
        // End of stream arriving before any audio sample is answered with 0.
        assertEquals(0L, controller.onAudioOutput(0, new byte[0], 2, 0));
    }

    @Test
    public void opusWithThreeChannelsReportsAnAudioDecoderError() throws Exception {
        // Without registered decoders, the codec lookups made during play would find nothing.
        Phone.addDecoders();
        Game game = new Game(RuntimeEnvironment.getApplication());
        // Audio codec 1 is Opus, with audio format 0 and three channels.
        game.play(Uri.fromFile(PanoContent.standard(1, 1, 0, 3).write(tmp.newFile())), 0);
        game.frames(500);
        game.stop();
        boolean reported = false;
        for (Message message : game.messages) {
            // Any one error message with arg1 1 among all those recorded is enough.
            reported |= message.what == PanoNwController.MESSAGE_ERROR && message.arg1 == 1;
        }
        assertTrue(reported);
    }

    @Test
    public void modelWorkarounds() throws Exception {
        Phone.addDecoders();
        Uri content = Uri.fromFile(PanoContent.standard(2).write(tmp.newFile()));
        // configured is static and shared, so it is cleared before each model is tried.
        Phone.configured.clear();
        ShadowBuild.setModel("SH-04G");
        controller.initEngine(content, 1 << 20);
        controller.initVideoDecoder();
        // On model SH-04G, the first video decoder is configured at 640x480 rather than the
        // content's sizes.
        MediaFormat configured = Phone.configured.get(0);
        assertEquals(640, configured.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, configured.getInteger(MediaFormat.KEY_HEIGHT));
        controller.exit();

        // 808SH: no colour format is asked for, and a seek resets each video decoder twice
        Phone.configured.clear();
        ShadowBuild.setModel("808SH");
        Game game = new Game(RuntimeEnvironment.getApplication());
        game.play(content, 0);
        game.frames(300);
        assertFalse(Phone.configured.get(0).containsKey(MediaFormat.KEY_COLOR_FORMAT));
        int configures = Phone.configured.size();
        // The seek adds exactly four configurations: each of the two video decoders configured
        // twice.
        game.controller.seek(1);
        assertEquals(configures + 4, Phone.configured.size());
        game.stop();
    }
}
