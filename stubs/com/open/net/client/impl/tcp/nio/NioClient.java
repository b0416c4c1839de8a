/*
 * Stand-in for the com.open.net.client TCP client library, which no registry serves: a plain
 * blocking-socket TCP client. connect() opens the connection on its own thread, which then reads;
 * each read hands its bytes to the processor as one Message. Writes go out in order on a writer
 * thread (no network on the caller's thread). A connect that fails, a connection the peer drops and
 * disconnect() each end with one onConnectionFailed.
 */
package com.open.net.client.impl.tcp.nio;

import com.open.net.client.structures.BaseClient;
import com.open.net.client.structures.BaseMessageProcessor;
import com.open.net.client.structures.IConnectListener;
import com.open.net.client.structures.TcpAddress;
import com.open.net.client.structures.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NioClient extends BaseClient {
    private static final int CONNECT_TIMEOUT = 5000;

    private final BaseMessageProcessor mProcessor;
    private final IConnectListener mListener;
    private TcpAddress[] mAddresses = new TcpAddress[0];
    private Socket mSocket;      // socket of the current connection, null when there is none
    private boolean mRunning;    // a connection thread is live
    private boolean mClosing;    // disconnect() was called for it
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "NioClient-write");
            t.setDaemon(true);
            return t;
        }
    });

    public NioClient(BaseMessageProcessor processor, IConnectListener listener) {
        mProcessor = processor;
        mListener = listener;
    }

    public void setConnectAddress(TcpAddress[] addresses) {
        mAddresses = addresses;
    }

    /** Does nothing while a connection is being made or is open. */
    public synchronized void connect() {
        if (mRunning)
            return;
        mRunning = true;
        mClosing = false;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(mAddresses);
            }
        }, "NioClient-read");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void disconnect() {
        mClosing = true;
        close(mSocket);
    }

    public synchronized boolean isConnected() {
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    @Override
    public void write(byte[] data) {
        final byte[] bytes = data.clone();
        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                Socket s;
                synchronized (NioClient.this) {
                    s = mSocket;
                }
                if (s == null || !s.isConnected() || s.isClosed())
                    return;
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    close(s); // the reader then reports the lost connection
                }
            }
        });
    }

    private void runConnection(TcpAddress[] addresses) {
        Socket socket = null;
        try {
            for (TcpAddress address : addresses) {
                Socket s = new Socket();
                synchronized (this) {
                    if (mClosing)
                        break;
                    mSocket = s;
                }
                try {
                    s.connect(new InetSocketAddress(address.ip, address.port), CONNECT_TIMEOUT);
                    socket = s;
                    break;
                } catch (IOException e) {
                    close(s);
                }
            }
            if (socket == null)
                return;
            mListener.onConnectionSuccess();
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                LinkedList<Message> queue = new LinkedList<>();
                queue.add(new Message(Arrays.copyOf(buf, n), 0, n));
                mProcessor.onReceiveMessages(this, queue);
            }
        } catch (IOException e) {
            // closed by disconnect() or lost
        } finally {
            close(socket);
            synchronized (this) {
                mSocket = null;
                mRunning = false;
            }
            mListener.onConnectionFailed();
        }
    }

    private static void close(Socket s) {
        if (s == null)
            return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
