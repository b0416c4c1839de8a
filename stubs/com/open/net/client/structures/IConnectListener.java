/*
 * Stand-in for the com.open.net.client TCP client library, which no registry serves: connection
 * results, reported on the client's own thread.
 */
package com.open.net.client.structures;

public interface IConnectListener {
    void onConnectionSuccess();

    /** A connect that failed, or a connection that ended (lost or disconnect()); once per connect(). */
    void onConnectionFailed();
}
