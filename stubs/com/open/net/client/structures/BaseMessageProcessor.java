/*
 * Stand-in for the com.open.net.client TCP client library, which no registry serves: receives what
 * the client reads, sends what the app writes.
 */
package com.open.net.client.structures;

import com.open.net.client.structures.message.Message;

import java.util.LinkedList;

public abstract class BaseMessageProcessor {
    /** Called on the client's reader thread, one Message per read of the socket. */
    public abstract void onReceiveMessages(BaseClient client, LinkedList<Message> messageQueue);

    public void send(BaseClient client, byte[] data) {
        client.write(data);
    }
}
