/*
 * Each call to postXmlLogged first clears the shared failure status in SdkPaths and checks the
 * network when AppContext holds a context. It then opens one POST connection with fixed timeouts
 * and reads the whole UTF-8 body. Every failure path goes through fail, which records the status
 * and message in SdkPaths, logs them through Logger2 and returns a StatusException to throw. A
 * reply that arrives but is blank also fails. Only a non-blank body is handed, with its request,
 * to MaskingTask on the thread pool, so writing the files runs apart from the return.
 */
package com.fenmevia.core;

import android.content.Context;
import android.os.AsyncTask;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts a request XML to the server and returns the reply body. A call that gets no reply (or
 * finds the device without a network) sets
 * SdkPaths.lastStatusCode (and lastErrorMessage) to say why and throws, so that the caller
 * answers its listener with that status.
 */
public class HttpXmlClient {

    /**
     * Allows 60 s to connect and 180 s between reads of the reply; the connected flag below tells
     * the two timeouts apart.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 60000;
    private static final int READ_TIMEOUT_MILLIS = 180000;

    private final boolean useSslContext;

    /** @param useSslContext HTTPS connections use the SSL context of SslContextFactory */
    public HttpXmlClient(boolean useSslContext) {
        this.useSslContext = useSslContext;
    }

    /** The time a request is built, written into it as a comment. */
    public static String getStartTime() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    }

    /** Posts the XML and keeps the request and reply as the last request/response XML files. */
    public String postXml(String xml, String url) throws IOException {
        return postXmlLogged(xml, url, true);
    }

    /** @param keepXml write the request and reply through MaskingTask (off for large downloads) */
    public String postXmlLogged(String xml, String url, boolean keepXml) throws IOException {
        // Cleared first so that a status left by an earlier call is never read as this call's; it
        // stays null when a reply is returned.
        SdkPaths.lastStatusCode = null;
        SdkPaths.lastErrorMessage = "";
        Context context = AppContext.getContext();
        // Without a context the network check is skipped and the request is tried anyway.
        if (context != null && !ImageProcessingSDK.isNetworkAvailable(context)) {
            throw fail(ResponseStatusCode.NO_INTERNET_CONNECTIVITY, "No network connection");
        }
        String response;
        // Set only after connect returns, so a timeout before it maps to NETWORK_TIMEOUT and one
        // while writing or reading maps to READ_TIMEOUT.
        boolean connected = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A plain http URL gives no HttpsURLConnection, so it keeps the default socket factory
            // even when useSslContext is set.
            if (useSslContext && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(
                        SslContextFactory.createDefaultSslContext().getSocketFactory());
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            connection.connect();
            connected = true;

            OutputStream out = connection.getOutputStream();
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }

            int httpCode = connection.getResponseCode();
            // Any code but 200 fails, other 2xx codes included; httpStatus maps 503 to
            // HTTP_ERROR_503 but 401 to UNHANDLED_EXCEPTION.
            if (httpCode != HttpURLConnection.HTTP_OK) {
                throw fail(httpStatus(httpCode), "HTTP " + httpCode + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            try {
                response = new String(FileUtils.readStreamBytes(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (StatusException e) {
            throw e;
        } catch (UnknownHostException e) {
            throw fail(ResponseStatusCode.UNKNOWN_HOST_EXCEPTION, e.toString());
        } catch (SocketTimeoutException e) {
            throw fail(connected ? ResponseStatusCode.READ_TIMEOUT : ResponseStatusCode.NETWORK_TIMEOUT, e.toString());
        } catch (SocketException e) {
            throw fail(ResponseStatusCode.SOCKET_EXCEPTION, e.toString());
        } catch (Exception e) {
            throw fail(ResponseStatusCode.UNHANDLED_EXCEPTION, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Checked after the connection is closed; a 200 reply that isBlank rejects ends in
        // EMPTY_RESPONSE and nothing reaches MaskingTask.
        if (SdkUtils.isBlank(response)) {
            throw fail(ResponseStatusCode.EMPTY_RESPONSE, "Empty response");
        }
        if (keepXml) {
            new MaskingTask(xml, response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return response;
    }

    private static ResponseStatusCode httpStatus(int httpCode) {
        switch (httpCode) {
            case 404:
                return ResponseStatusCode.HTTP_ERROR_404;
            case 500:
                return ResponseStatusCode.HTTP_ERROR_500;
            case 502:
                return ResponseStatusCode.HTTP_ERROR_502;
            case 503:
                return ResponseStatusCode.HTTP_ERROR_503;
            case 504:
                return ResponseStatusCode.HTTP_ERROR_504;
            default:
                return ResponseStatusCode.UNHANDLED_EXCEPTION;
        }
    }

    /**
     * Returns instead of throwing, so callers write throw fail(...) and the compiler sees that
     * path end.
     */
    private static StatusException fail(ResponseStatusCode status, String message) {
        SdkPaths.lastStatusCode = status;
        SdkPaths.lastErrorMessage = message;
        Logger2.logError("HttpXmlClient", status + ": " + message);
        return new StatusException(message);
    }

    /** A failed call; its status is in SdkPaths.lastStatusCode. */
    private static class StatusException extends IOException {
        StatusException(String message) {
            super(message);
        }
    }
}
