/*
 * Runs the client side of a virtual media link. init opens a TCP socket and returns the server's
 * first int as a status, and then run reads length-prefixed packets and turns sector requests into
 * calls on the owning CVMManager. Encrypted packets are decrypted and their plaintext is inserted
 * back into the input stream, so the same loop parses it. Read replies go out through sendCommand,
 * and CVMManager writes its own start and stop messages through write, so init must succeed before
 * either is used.
 */
package alvodor;

import alvodor.security.CryptCenter;
import alvodor.security.CryptData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CVMClient extends Thread {

    String host;
    int port;
    Socket socket;
    BufferedDataInputStream input;
    DataOutputStream output;
    private byte[] buffer = null;
    private CryptCenter crypt = null;
    private CVMManager manager;
    public static final int VM_COMMAND = 0;

    CVMClient(CVMManager manager, CryptCenter crypt) {
        this.crypt = new CryptCenter(crypt);
        this.manager = manager;
        this.setPriority(7);
    }

    //connects to the virtual media server and returns its status reply
    int init(String host, int port) throws IOException {
        this.host = host;
        this.port = port;
        socket = new Socket(this.host, this.port);
        input = new BufferedDataInputStream(new DataInputStream(socket.getInputStream()));
        output = new DataOutputStream(socket.getOutputStream());
        // The server's first int after connecting is the status. CVMManager.doMount treats any
        // nonzero value as failure and returns it, and the dialog reports 1 as the device being in
        // use.
        return input.readInt();
    }

    /**
     * Nulling output makes a later CVMManager.close skip its stop message.
     */
    void close() {
        try {
            if (output != null) {
                output.close();
            }
            if (socket != null) {
                socket.close();
            }
            input = null;
            output = null;
            socket = null;
        } catch (IOException ex) {
            Logger.getLogger(CVMClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sends a data reply as a 15-byte header followed by the payload. Bytes 0-3 hold the length,
     * 4-5 VM_COMMAND, 6-7 VS_TYPE_DATA, 8 a zero flag, 9-12 stay zero and 13-14 hold the volume
     * index, which are the same offsets run reads.
     */
    private void sendCommand(int vm, byte[] buffer, int offset, int size) {
        // The length counts everything after the 4-byte length field, that is 11 header bytes plus
        // the payload, so a 2048-byte reply carries 2059.
        int totalsize = size + 11;
        byte[] msg = new byte[16];
        CTools.putShortBig(msg, 4, VM_COMMAND);
        CTools.putShortBig(msg, 6, VS_TYPE_DATA);
        msg[8] = 0;
        CTools.putShortBig(msg, 13, vm);
        CTools.putIntBig(msg, 0, totalsize);
        try {
            write(msg, 0, 15);
            write(buffer, offset, size);
            CTools.traceBuffer(buffer, offset, size);
        } catch (Exception e) {
        }
    }

    final void write(byte[] msg, int offset, int length) throws IOException {
        output.write(msg, offset, length);
    }

    @Override
    public void run() {
        buffer = new byte[512 * 1024];
        int recvlen;
        int remainder;
        int pos;
        while (true) {
            try {
                recvlen = input.readInt();
                // A negative length or one larger than the 512 KiB buffer ends the thread.
                if (recvlen < 0 || recvlen > buffer.length) {
                    break;
                }
                remainder = recvlen;
                input.readFully(buffer, 0, remainder);
                CTools.traceBuffer(buffer, 0, recvlen);
                pos = 0;
                //Packet received

                int type = CTools.getShortBig(buffer, pos);
                pos += 2;
                remainder -= 2;
                //encrypted packet
                if (type == 1) {
                    // An encrypted packet holds a 2-byte type, a 4-byte algorithm id and a 4-byte
                    // encrypted size, and the ciphertext fills the rest of the shared buffer.
                    CryptData data = new CryptData();
                    data.algo = CTools.getIntBig(buffer, pos);
                    pos += 4;
                    remainder -= 4;
                    data.encrypted_size = CTools.getIntBig(buffer, pos);
                    pos += 4;
                    remainder -= 4;
                    data.inlen = remainder;
                    data.inpos = pos;
                    data.datain = buffer;
                    // A null result drops the packet. Otherwise the plaintext is inserted into the
                    // input, so a following readInt in this loop parses it as its own packet.
                    if (crypt.DecryptData(data) != null) {
                        input.insertBuffer(data.dataout, 0, data.outlen);
                    }
                } else if (type == VM_COMMAND) {
                    // A command packet holds a 2-byte subcommand, 5 skipped bytes (flag and
                    // reserved) and a 2-byte volume index, and its body starts at offset 13.
                    int vscmd = CTools.getShortBig(buffer, pos);
                    pos += 2;
                    remainder -= 2;
                    pos += 5;
                    remainder -= 5;
                    int vm = CTools.getShortBig(buffer, pos);
                    pos += 2;
                    remainder -= 2;
                    switch (vscmd) {
                        case VS_TYPE_READ:
                            int lbasec = CTools.getIntBig(buffer, pos);
                            pos += 4;
                            int secs = CTools.getIntBig(buffer, pos);
                            VMDataStruct dataInfo = manager.readSector(vm, lbasec, secs);
                            if (dataInfo == null) {
                                break;
                            }
                            sendCommand(vm, dataInfo.buffer, 0, dataInfo.length);
                            break;
                        // A write request only names the sectors. The bytes arrive in a later
                        // VS_TYPE_DATA packet, which CVMManager routes to the volume chosen here,
                        // so the two must come in that order.
                        case VS_TYPE_WRITE:
                            lbasec = CTools.getIntBig(buffer, pos);
                            pos += 4;
                            secs = CTools.getIntBig(buffer, pos);
                            manager.writeSector(vm, lbasec, secs);
                            break;
                        case VS_TYPE_DATA:
                            manager.writeData(buffer, pos, remainder);
                            break;
                        default:
                            break;
                    }
                }
            } catch (IOException ex) {
                break;
            }
        }
    }
    /**
     * VS_TYPE_* are subcommands that follow the packet type. VD_TYPE_* are the per-volume device
     * types in CVMManager's start message.
     */
    public static final int VS_TYPE_START = 0;
    public static final int VS_TYPE_STOP = 1;
    public static final int VS_TYPE_READ = 2;
    public static final int VS_TYPE_WRITE = 3;
    public static final int VS_TYPE_DATA = 4;
    public static final int VD_TYPE_CDROM = 0x10;
    public static final int VD_TYPE_FLASH = 0x20;
    public static final int VD_TYPE_FLOPPY = 0x40;
}
