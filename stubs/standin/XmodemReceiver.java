/*
 * Part of the radar device stand-in, not of the app: the device's XMODEM receiver, which takes the
 * firmware that the app's native sender (src/main/jni/xmodem.c) sends after "c1" / "XMO".
 * The app passes only one-character messages to its sender, so each 'C', ACK, NAK and CAN is
 * written and flushed on its own.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XmodemReceiver {
    private static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15,
            CAN = 0x18, PAD = 0x1A;
    /** 'C' is sent every 500 ms, 120 times at most, until the first block starts. */
    private static final int START_TRIES = 120;

    /**
     * Receives one image in CRC-16 mode and returns it without the trailing 0x1A padding. With
     * cancel it answers the first block after the first KiB with CAN CAN and returns null.
     */
    public static byte[] receive(InputStream in, OutputStream out, boolean cancel) throws IOException {
        DataInputStream data = new DataInputStream(in);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        int expected = 1;

        int tries = 0;
        while (in.available() == 0) {
            if (tries++ == START_TRIES)
                throw new IOException("XMODEM: no block from the sender");
            write(out, 'C');
            for (int i = 0; i < 50 && in.available() == 0; i++)
                pause(10);
        }

        while (true) {
            int head = data.read();
            if (head < 0)
                throw new IOException("XMODEM: connection closed");
            if (head == EOT) {
                write(out, ACK);
                break;
            }
            if (head != SOH && head != STX)
                continue;
            byte[] block = new byte[2 + (head == SOH ? 128 : 1024) + 2];
            data.readFully(block);
            if (cancel && image.size() >= 1024) {
                write(out, CAN);
                pause(100);
                write(out, CAN);
                return null;
            }
            int n = block.length - 4;
            int num = block[0] & 0xFF;
            int crc = ((block[n + 2] & 0xFF) << 8) | (block[n + 3] & 0xFF);
            if (num + (block[1] & 0xFF) != 0xFF || crc16(block, 2, n) != crc) {
                write(out, NAK);
            } else if (num == (expected & 0xFF)) {
                image.write(block, 2, n);
                expected++;
                write(out, ACK);
            } else if (num == ((expected - 1) & 0xFF)) {
                write(out, ACK);// 重发的上一块：确认但不再保存
            } else {
                write(out, NAK);
            }
        }

        byte[] result = image.toByteArray();
        int end = result.length;
        while (end > 0 && result[end - 1] == PAD)
            end--;
        return java.util.Arrays.copyOf(result, end);
    }

    private static void write(OutputStream out, int b) throws IOException {
        out.write(b);
        out.flush();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static int crc16(byte[] buf, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++)
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }
}
