/*
 * Checks that HttpRequestUtil.getServerFile, run twice into the same file of the top background
 * image folder, leaves one exact copy of the stub server's image there. The bytes are compared
 * with the stub's source file, read relative to the working directory, so data added by the second
 * download would fail the test.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestUtilTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void downloadingAgainIntoTheBackgroundImageFolderReplacesTheFile() throws Exception {
        File image = new File(new AppEnvironment(context).getTopBackgroundImageFilePath(), "top.png");
        String url = "http://127.0.0.1:18080/resources/1/images/spot_beach.png";

        HttpRequestUtil.getServerFile(context, url, image);
        // The second call finds the file already present, and the result must still equal the
        // source byte for byte.
        HttpRequestUtil.getServerFile(context, url, image);

        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/resources/1/images/spot_beach.png")), Files.readAllBytes(image.toPath()));
    }
}
