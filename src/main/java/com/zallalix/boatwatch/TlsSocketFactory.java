/*
 * Adapts an SSLContext to the Apache SSLSocketFactory type, so sockets, whether plain or layered
 * over an existing connection, come from the given context rather than the parent's defaults.
 */
package com.zallalix.boatwatch;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    SSLContext sslContext;

    public TlsSocketFactory(SSLContext ctx) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // The parent gets a null key store; both createSocket overrides below use sslContext
        // instead.
        super((KeyStore) null);

        sslContext = ctx;

    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
