/*
 * Stand-in for the com.open.net.client TCP client library, which no registry serves: one chunk of
 * received bytes (what one read of the socket returned).
 */
package com.open.net.client.structures.message;

public class Message {
    public byte[] data;
    public int offset;
    public int length;

    public Message(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
