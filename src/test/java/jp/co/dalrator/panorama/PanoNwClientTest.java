/*
 * Checks PanoNwClient's lifecycle guard. Before init and after exit, every call but exit returns
 * PANONWCLIENT_INTERNALERROR, while exit itself returns 0. A second init also returns 0, and it
 * keeps the first module, so a content URL set after the first init still lets initComplete
 * succeed. A PanoNwController on the main looper is passed to init as its handler, and content
 * files go in a TemporaryFolder.
 */
package jp.co.dalrator.panorama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import jp.co.dorsaria.panoramasample.panohelper.PanoNwController;
import jp.co.dorsaria.panoramasample.renderer.PanoContent;

@RunWith(RobolectricTestRunner.class)
public class PanoNwClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final PanoNwClient client = new PanoNwClient();
    private final PanoNwController handler =
            new PanoNwController(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));

    /**
     * Calls each API entry once with throwaway arguments and collects the return codes in call
     * order.
     */
    private void refusesEveryCall() {
        PanoNwClient.MutableLong value = new PanoNwClient.MutableLong();
        PanoNwClient.ViewArea area = new PanoNwClient.ViewArea();
        long[] codes = {client.setParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_DOWNLOADBUFSIZE, 1),
                client.getParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_CAMERANUM, value),
                client.setParamByString(PanoNwClient.PANONWCLIENT_PARAM_EXTHEADER, ""),
                client.getParamByString(PanoNwClient.PANONWCLIENT_PARAM_EXTINI, new PanoNwClient.MutableString()),
                client.setContentUrl("file:///content"), client.initComplete(),
                client.setDynamicParamByString(PanoNwClient.PANONWCLIENT_PARAM_EXTHEADER, ""),
                client.setDynamicParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_AUDIOTRACK, 0),
                client.play(0, 1, area), client.getViewInfo(1, value, value, value), client.getCameraId(1, value),
                client.pause(1), client.seek(1), client.viewChange(area), client.cameraChange(1), client.stop()};
        // Comparing against an array of the same length filled with the error code shows which
        // call broke the rule, by its position.
        long[] refused = new long[codes.length];
        Arrays.fill(refused, PanoNwClient.PANONWCLIENT_INTERNALERROR);
        assertArrayEquals(refused, codes);
        // Exit is accepted even when nothing is initialised, so it can be called in any state.
        assertEquals(0, client.exit());
    }

    @Test
    public void everyCallBeforeInitAndAfterExitIsRefused() {
        refusesEveryCall();
        // One init and exit cycle must leave the client refusing again, just as before the first
        // init.
        client.init(handler, null, 0, 0);
        client.exit();
        refusesEveryCall();
    }

    @Test
    public void aSecondInitKeepsTheFirstModule() throws Exception {
        client.init(handler, null, 0, 0);
        // The URL goes to the module the first init created, pointing at a one-second standard
        // content file.
        client.setContentUrl(PanoContent.standard(1).write(tmp.newFile()).getPath());
        // The repeated init reports success without replacing the module.
        assertEquals(0, client.init(handler, null, 0, 0));
        // PANONWCLIENT_OK here shows the URL set before the second init was kept.
        assertEquals(PanoNwClient.PANONWCLIENT_OK, client.initComplete());
        client.exit();
    }
}
