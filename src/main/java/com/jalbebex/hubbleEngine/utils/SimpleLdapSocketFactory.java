/*
 * Gives JNDI plain TCP sockets with no TLS layer. Each createSocket overload passes its host, port
 * and optional local binding unchanged to the matching java.net.Socket constructor, which resolves
 * and connects before returning and throws IOException if it can't.
 */
package com.jalbebex.hubbleEngine.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Socket factory for plain (non-SSL) LDAP connections. JNDI loads it by name from
 * java.naming.ldap.factory.socket and calls its static getDefault().
 */
public class SimpleLdapSocketFactory extends SocketFactory {

    /**
     * Builds a new factory on each call; the factory holds no state, so any instance serves as
     * well as another.
     */
    public static SocketFactory getDefault() {
        return new SimpleLdapSocketFactory();
    }

    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, so the caller must connect it itself and can apply its
        // own connect timeout.
        return new Socket();
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return new Socket(host, port, localHost, localPort);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return new Socket(host, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return new Socket(address, port, localAddress, localPort);
    }
}
