/*
 * Tests HttpXmlClient against a local HttpServer. /echo returns the request wrapped in <Reply> and
 * records its body and content type. /status answers with the status code given in its query and
 * no body. Each failed post throws IOException and leaves a matching code in
 * SdkPaths.lastStatusCode, and a post that gets a reply clears that code. A successful post also
 * writes the last request and response, plus masked copies without images, in the background.
 */
package com.fenmevia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenmevia.client.ResponseStatusCode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpXmlClientTest {

    private HttpServer server;
    private String base;
    private String receivedBody, receivedType;

    @Before
    public void setUp() throws IOException {
        // The context and initPaths must be set first so that the SdkPaths file locations used
        // below resolve.
        AppContext.setContext(RuntimeEnvironment.getApplication());
        SdkPaths.initPaths(RuntimeEnvironment.getApplication());
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // echoes the request inside <Reply>
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            // The handler runs on the server's thread and stores the body and content type for the
            // test thread to assert on.
            receivedBody = new String(FileUtils.readStreamBytes(in), StandardCharsets.UTF_8);
            receivedType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] reply = ("<Reply>" + receivedBody + "</Reply>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/status", exchange -> {
            exchange.getRequestBody().close();
            int code = Integer.parseInt(exchange.getRequestURI().getQuery());
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void failuresSetTheStatusAndThrow() throws Exception {
        assertFails(base + "/status?500", ResponseStatusCode.HTTP_ERROR_500);
        assertFails(base + "/status?503", ResponseStatusCode.HTTP_ERROR_503);
        assertFails(base + "/nothing-here", ResponseStatusCode.HTTP_ERROR_404);
        // A 401 has no code of its own and is expected as UNHANDLED_EXCEPTION, with 401 in the
        // last error message.
        assertFails(base + "/status?401", ResponseStatusCode.UNHANDLED_EXCEPTION);
        assertTrue(SdkPaths.lastErrorMessage, SdkPaths.lastErrorMessage.contains("401"));
        // A 200 with no body counts as an empty response, not a success.
        assertFails(base + "/status?200", ResponseStatusCode.EMPTY_RESPONSE);

        int closedPort;
        // The socket binds a free port and is closed straight away, so the port is free and
        // refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        assertFails("http://127.0.0.1:" + closedPort + "/", ResponseStatusCode.SOCKET_EXCEPTION);

        // a call that gets a reply clears the last failure
        assertEquals("<Reply><A/></Reply>", new HttpXmlClient(true).postXmlLogged("<A/>", base + "/echo", false));
        assertNull(SdkPaths.lastStatusCode);
    }

    private void assertFails(String url, ResponseStatusCode expected) {
        try {
            new HttpXmlClient(true).postXml("<A/>", url);
            fail("no exception for " + url);
        } catch (IOException e) {
            // The URL is the assertion message, so a failure names the case.
            assertEquals(url, expected, SdkPaths.lastStatusCode);
        }
    }

    @Test
    public void postsTheXmlAndKeepsTheMaskedExchange() throws Exception {
        // The non-ASCII name checks UTF-8 on the wire, and the ID_Image_Front element is what the
        // masked copies change.
        String xml = "<Req><Name>Zoë</Name><ID_Image_Front>QUJD</ID_Image_Front></Req>";
        String reply = new HttpXmlClient(false).postXml(xml, base + "/echo");

        assertEquals(xml, receivedBody);
        assertTrue(receivedType, receivedType.startsWith("text/xml"));
        assertEquals("<Reply>" + xml + "</Reply>", reply);

        // MaskingTask writes the last request and response; the copies without images mask them
        File last = new File(SdkPaths.responseXmlWithoutImagePath);
        // Polls for up to 100 times 50 ms, about 5 seconds, for the background write; the extra
        // 100 ms gives the other files time to be written.
        for (int i = 0; i < 100 && !last.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertEquals(xml, FileUtils.readTextFile(SdkPaths.requestXmlPath));
        // The request copy replaces the image content with a placeholder, while the response copy
        // leaves the element empty.
        assertEquals("<Req><Name>Zoë</Name><ID_Image_Front> Base64 of ID_Image_Front </ID_Image_Front></Req>",
                FileUtils.readTextFile(SdkPaths.requestXmlWithoutImagePath));
        assertEquals("<Reply><Req><Name>Zoë</Name><ID_Image_Front></ID_Image_Front></Req></Reply>",
                FileUtils.readTextFile(SdkPaths.responseXmlWithoutImagePath));
    }
}
