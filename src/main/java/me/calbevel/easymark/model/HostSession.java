/*
 * Pairs a host name with its SSLSession, both fixed at construction; only the host has a getter.
 */
package me.calbevel.easymark.model;

import javax.net.ssl.SSLSession;

public class HostSession {

    private final String host;
    private final SSLSession session;

    public String getHost() {
        return host;
    }

    public HostSession(String host, SSLSession session) {
        this.host = host;
        this.session = session;
    }

}
