package com.dornelor.lib;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Loads the certificates the client trusts from certificates.pem, a file shipped beside this class
 * as a Java resource of the app.
 */
final class CertificateBundle {
    /**
     * Adds every X.509 certificate of the file as a trusted entry named "cert0", "cert1", ...
     */
    static void loadCertificates(KeyStore keyStore) throws IOException, CertificateException, KeyStoreException {
        InputStream input = CertificateBundle.class.getResourceAsStream("certificates.pem");
        try {
            int i = 0;
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(input)) {
                keyStore.setCertificateEntry("cert" + i++, cert);
            }
        }
        finally {
            input.close();
        }
    }
}
