/*
 * Builds SSLContext instances that use the platform's default trust managers and no client key
 * managers; createDefaultSslContext asks for the TLS protocol.
 */
package com.fenmevia.core;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslContextFactory
{
    public static SSLContext createSslContext(String contextName)
    {
        try
        {
            SSLContext ctx = SSLContext.getInstance(contextName);
            // Certificates are checked against the platform's default trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            TrustManager[] tms = tmf.getTrustManagers();

            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the provider choose its default source.
            ctx.init((KeyManager[])null, tms, (SecureRandom)null);
            return ctx;
        }
        catch (Exception e)
        {
            // Checked failures, such as an unknown protocol name, come out as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static SSLContext createDefaultSslContext()
    {
        return createSslContext("TLS");
    }
}
