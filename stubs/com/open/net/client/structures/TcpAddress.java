/*
 * Stand-in for the com.open.net.client TCP client library, which no registry serves: a host and
 * port to connect to.
 */
package com.open.net.client.structures;

public class TcpAddress {
    public String ip;
    public int port;

    public TcpAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
