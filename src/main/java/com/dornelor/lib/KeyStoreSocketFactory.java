package com.dornelor.lib;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Every socket goes through an SSLContext that trusts only the given key store, while the parent
 * class still applies its host name verifier.
 */
final class KeyStoreSocketFactory
extends SSLSocketFactory {
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public KeyStoreSocketFactory(KeyStore tks) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(tks);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(tks);
        // No key managers are given, so no client certificate is sent. A null random source means
        // the default one is used.
        this.sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public final Socket createSocket() throws IOException {
        return this.sslContext.getSocketFactory().createSocket();
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
