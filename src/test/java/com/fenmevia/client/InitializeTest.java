/*
 * Tests SDK initialization against the stub server, through both the synchronous call and the
 * SdkTestHost helper. A wrong password throws InitializationException from the synchronous call.
 * Through the helper it returns SOME_ERROR_OCCURRED with an "Error : " message and leaves the SDK
 * uninitialized. A successful login sets the service list and the company name and puts the
 * validation folder, the face model and the templates in place. An unreachable server gives
 * SOCKET_EXCEPTION, and with no network the SDK returns NO_INTERNET_CONNECTIVITY without sending
 * any request.
 */
package com.fenmevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.core.SdkPaths;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginFailsOnWrongPasswordThenSetsUpTheSdkOnSuccess() {
        try {
            ImageProcessingSDK.initialize(host, server.getUrl(), SdkTestHost.LOGIN_ID, "not_the_password",
                    SdkTestHost.MERCHANT_ID, SdkTestHost.PRODUCT_ID, SdkTestHost.PRODUCT_NAME, "en");
            fail("sync initialize accepted a wrong password");
        } catch (InitializationException e) {
            // The assertion message is the exception text itself, so a failure shows what was
            // actually thrown.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error : "));
        }
        Response wrong = SdkTestHost.initialize(host, server.getUrl(), SdkTestHost.LOGIN_ID, "not_the_password", rec);
        assertEquals(ResponseStatusCode.SOME_ERROR_OCCURRED.getStatusCode(), wrong.getStatusCode());
        assertTrue(wrong.getStatusMessage(), wrong.getStatusMessage().startsWith("Error : "));
        assertFalse(ImageProcessingSDK.getInstance().isSDKInitialized());

        // The stub offers three service ids, but the next asserts expect only 10 and 20 to appear
        // in getServiceDetails.
        server.settings().subscribedServices = "10,20,999";
        Response ok = SdkTestHost.initialize(host, server.getUrl(), rec);
        assertEquals(ok.getStatusMessage(), ResponseStatusCode.SUCCESS.getStatusCode(), ok.getStatusCode());
        ImageProcessingSDK sdk = ImageProcessingSDK.getInstance();
        assertTrue(sdk.isSDKInitialized());
        assertEquals(Arrays.asList("10", "20"), sdk.getServiceDetails());
        assertEquals("Demo Company", ImageProcessingSDK.getCompanyName());
        // These asserts check what initialization left on disk and in memory: the validation
        // folder, the face model file under the default path, and a non-empty template list.
        assertTrue(new File(SdkPaths.idValidationDir).isDirectory());
        // the passive-face model and the company templates came from the server
        assertTrue(new File(SdkPaths.faceModelDirWithSep + SdkPaths.defaultPath + File.separator
                + SdkPaths.faceModelFileName).isFile());
        assertFalse(com.CalveRia.Template.templateList.isEmpty());
    }

    @Test
    public void unreachableServerAndNoNetworkAnswerTheirStatus() {
        // The URL is kept before the server is stopped, so initialize targets a port where nothing
        // listens.
        String url = server.getUrl();
        server.stop();
        Response unreachable = SdkTestHost.initialize(host, url, "other_user", "other_password", rec);
        assertEquals(ResponseStatusCode.SOCKET_EXCEPTION.getStatusCode(), unreachable.getStatusCode());

        // A fresh server replaces the stopped one; tearDown stops this new one.
        server = SdkTestHost.startServer();
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the SDK sees as no connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        rec.clear();
        Response offline = SdkTestHost.initialize(host, server.getUrl(), rec);
        assertEquals(ResponseStatusCode.NO_INTERNET_CONNECTIVITY.getStatusCode(), offline.getStatusCode());
        // An empty request log shows that the connectivity check runs before anything is sent.
        assertTrue(server.requests().isEmpty());
    }
}
