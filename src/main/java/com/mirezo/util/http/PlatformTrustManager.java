/*
 * Delegates X509 certificate checks to the platform's default trust manager, found lazily on first
 * use and cached in platformManager. Lookup failures become CertificateException, so the check
 * methods keep their declared signatures; getAcceptedIssuers instead answers with an empty array.
 */
package com.mirezo.util.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager {
    private X509TrustManager platformManager;

    PlatformTrustManager() {
    }

    // Looks up the platform's default X509 trust manager on first use.
    private X509TrustManager platform() throws CertificateException {
        if (this.platformManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        this.platformManager = (X509TrustManager) manager;
                        // The first X509TrustManager returned is used; other manager types are
                        // skipped.
                        break;
                    }
                }
            }
            catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            // An exception, or a factory with no X509TrustManager, leaves the field null, so the
            // next call retries the lookup.
            if (this.platformManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
        }
        return this.platformManager;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform().checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform().checkServerTrusted(chain, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        try {
            return platform().getAcceptedIssuers();
        }
        catch (CertificateException e) {
            // getAcceptedIssuers cannot throw CertificateException, so a failed lookup reports no
            // accepted issuers.
            return new X509Certificate[0];
        }
    }
}
