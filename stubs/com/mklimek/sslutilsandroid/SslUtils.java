/*
 * Stand-in for ssl-utils-android (com.mklimek.sslutilsandroid), which no package registry serves.
 * getSslContextForCertificateFile builds a TLS context that trusts the X.509 certificate(s) stored
 * in the named file of the app's assets (PEM or DER).
 */
package com.mklimek.sslutilsandroid;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SslUtils {

    public static SSLContext getSslContextForCertificateFile(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            int i = 0;
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                keyStore.setCertificateEntry("ca" + i++, certificate);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
