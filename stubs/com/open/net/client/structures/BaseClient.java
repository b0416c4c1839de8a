/*
 * Stand-in for the com.open.net.client TCP client library, which no registry serves: what
 * BaseMessageProcessor sends through.
 */
package com.open.net.client.structures;

public abstract class BaseClient {
    /** Queues the bytes for the connection; they are dropped when there is none. */
    public abstract void write(byte[] data);
}
