/*
 * Serves reads from bytes pushed in with insertBuffer before falling through to the wrapped
 * DataInputStream, so bytes already taken off the stream can be handed back and read again in
 * order. Every read method drains the internal buffer first. The typed readers go one byte at a
 * time through readFully, so a multi-byte value may be split across buffered bytes and the stream.
 * Values are put together big-endian.
 */
package alvodor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class BufferedDataInputStream {

    private DataInputStream inputStream;
    private byte[] singleByteBuf = new byte[1];
    /**
     * Holds pushed-back bytes. The unread ones lie between bufferReadPos and bufferWritePos, and
     * the array stays null until the first insert.
     */
    private byte[] buffer = null;
    private int bufferReadPos = 0;
    private int bufferWritePos = 0;

    public BufferedDataInputStream(DataInputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void insertBuffer(byte[] buf, int off, int len) {
        if (buf == null || len <= 0) {
            return;
        }
        if (buffer == null) {
            buffer = new byte[len];
            bufferReadPos = 0;
            bufferWritePos = 0;
        } else {
            // Grows only when the new bytes don't fit after the write position. The unread part
            // then moves to the front of an array sized for exactly unread plus new bytes: with
            // length 8, read position 5, write position 8 and 4 new bytes, the 3 unread bytes go
            // to 0..2 and the new ones to 3..6 of a 7-byte array.
            if (buffer.length < (bufferWritePos + len)) {

                int extend = bufferWritePos - bufferReadPos;
                byte[] b_temp = new byte[extend + len];
                System.arraycopy(buffer, bufferReadPos, b_temp, 0, extend);
                bufferReadPos = 0;
                bufferWritePos = extend;
                buffer = b_temp;
            }
        }
        System.arraycopy(buf, off, buffer, bufferWritePos, len);
        bufferWritePos += len;
    }

    /**
     * Copies at most len buffered bytes and advances the read position, returning 0 when nothing
     * is buffered.
     */
    private int readFromBuffer(byte[] buf, int off, int len) {
        int readable = bufferWritePos - bufferReadPos;
        if (readable == 0) {
            return 0;
        } else {
            int readNum = Math.min(len, readable);
            System.arraycopy(buffer, bufferReadPos, buf, off, readNum);
            bufferReadPos += readNum;
            return readNum;
        }
    }

    public final int read(byte buf[]) throws IOException {
        return read(buf, 0, buf.length);
    }

    public final int read(byte buf[], int off, int len) throws IOException {
        int n_Ext = readFromBuffer(buf, off, len);
        if (n_Ext == len) {
            return len;
        }
        // Makes a single stream call, so the result can be shorter than len before the end. At end
        // of stream the buffered count is returned if there is one, otherwise -1.
        int n_Int = inputStream.read(buf, off + n_Ext, len - n_Ext);
        if (n_Int < 0) {
            return n_Ext > 0 ? n_Ext : n_Int;
        }
        else {
            return (n_Int + n_Ext);
        }
    }

    public final void readFully(byte b[]) throws IOException {
        readFully(b, 0, b.length);
    }

    public final void readFully(byte b[], int off, int len) throws IOException {
        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }

        int n_Ext = readFromBuffer(b, off, len);

        if (n_Ext == len) {
            return;
        }

        int remain = len - n_Ext;
        int n_Int = 0;
        int n = 0;

        // Loops because one stream read may return fewer bytes than asked. At the end an
        // EOFException is thrown, and bytes already copied into b stay consumed.
        while (n_Int < remain) {
            n = inputStream.read(b, off + n_Ext + n_Int, remain - n_Int);
            if (n < 0) {
                throw new EOFException();
            }

            n_Int += n;
        }
    }

    public final boolean readBoolean() throws IOException {

        readFully(singleByteBuf, 0, 1);
        if (singleByteBuf[0] != 0) {
            return (true);
        } else {
            return (false);
        }
    }

    public final byte readByte() throws IOException {

        readFully(singleByteBuf, 0, 1);
        return (singleByteBuf[0]);
    }

    public final int readUnsignedByte() throws IOException {
        byte b;

        b = readByte();

        return (b & 0xff);
    }

    public final short readShort() throws IOException {
        int ch1 = readByte() & 0xff;
        int ch2 = readByte() & 0xff;
        // Bytes 0x12 then 0x34 give 0x1234, and the cast makes values from 0x8000 up negative.
        return (short) ((ch1 << 8) + (ch2));
    }

    public final int readUnsignedShort() throws IOException {
        int ch1 = readByte() & 0xff;
        int ch2 = readByte() & 0xff;
        return ((ch1 << 8) + (ch2));
    }

    public final int readInt() throws IOException {
        int ch1 = readByte() & 0xff;
        int ch2 = readByte() & 0xff;
        int ch3 = readByte() & 0xff;
        int ch4 = readByte() & 0xff;
        // The first byte is the most significant: 0x00 0x00 0x01 0x00 gives 256.
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4));
    }
}
