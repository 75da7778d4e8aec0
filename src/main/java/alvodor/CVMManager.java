/*
 * Coordinates one virtual media session. doMount opens a CVMClient connection, registers each
 * chosen volume with a NetworkFileSys2, announces them all in a single start message and then
 * starts the client thread. While mounted, the client calls readSector, writeSector and writeData,
 * which map a volume index to its FileSystemProxy. close sends a stop message, closes the
 * connection, unmounts and clears the singleton so the next getInstance starts fresh.
 */
package alvodor;

import java.io.IOException;
import java.util.Vector;

import javax.crypto.ShortBufferException;

public class CVMManager {

    private static CVMManager instance = null;
    boolean mounted = false;
    private CVMClient client;
    private NetworkFileSys2 fileSystem = new NetworkFileSys2();
    private FileSystemProxy fileSystemProxy;

    ///CVMManager is a singleton class.
    public static CVMManager getInstance() {
        // Created lazily on first use, and close sets it back to null.
        if (instance == null) {
            instance = new CVMManager();
        }
        return instance;
    }

    CVMManager() {
    }

    public void close() {
        if (client != null && client.output != null) {
            byte[] msg = new byte[16];
            CTools.putShortBig(msg, 4, CVMClient.VM_COMMAND);
            CTools.putShortBig(msg, 6, CVMClient.VS_TYPE_STOP);
            // The stop message is 13 bytes: a length of 9, which counts the bytes after the length
            // field, then VM_COMMAND, VS_TYPE_STOP, a zero flag and four zero bytes.
            CTools.putIntBig(msg, 0, 9);
            msg[8] = 0;
            try {
                client.write(msg, 0, 13);
            } catch (Exception ex) {
            }
        }
        if (client != null) {
            client.close();
        }
        doUnmount();
        instance = null;
    }
    ///unmount all the vm.

    public void doUnmount() {
        try {
            // The mounted flag makes repeated calls return at once.
            if (!mounted) {
                return;
            }

            mounted = false;
            fileSystem.removeFileSystem();
            ClientFrame.m_rfb.sendControlMsg(07);
        } catch (Exception e) {
        }
    }
    ///once the Mount action is called, it would connect to vm server and 
    ///add the file system to the redirector and start the client thread.

    public int doMount(Vector volumes) {
        // Each call creates a new client and replaces any earlier one in the field.
        client = new CVMClient(this, ClientFrame.m_rfb.m_crypt);
        int status = 0;
        try {
            // A nonzero status from the server skips to the cleanup below and is returned
            // unchanged. A failure to add volumes returns 2 and an exception returns -1. Only
            // success leaves the connection open and starts the reader thread.
            if ((status = client.init(ClientFrame.m_rfb.m_sHost, ClientFrame.m_rfb.m_nVSPort)) != 0) ;
            else if (addVolumes(volumes)) {
                mounted = true;
                client.start();
                return 0;
            } else {
                status = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = -1;
        }
        client.close();
        fileSystem.removeFileSystem();
        return status;
    }
    ///add all the volumes selected by users to the network file system.

    private boolean addVolumes(Vector volumes) throws IOException, ShortBufferException {
        try {
            int num = volumes.size();
            byte[] msg = new byte[100];
            // index tracks the write position and ends as the message size. The header fills bytes
            // 4-13 with type, subcommand, zero flag, four zero bytes and the volume count, so
            // volume records start at 14.
            int index = 4;
            CTools.putShortBig(msg, 4, CVMClient.VM_COMMAND);
            index += 2;
            CTools.putShortBig(msg, 6, CVMClient.VS_TYPE_START);
            index += 2;
            msg[8] = 0;
            index++;
            index += 4;

            msg[13] = (byte) num;
            index++;
            boolean success = true;
            for (int i = 0; i < num; i++) {
                VolumeInformation imgInfo = new VolumeInformation();
                imgInfo.setFileId(i);
                VMData entry = (VMData) volumes.get(i);

                // Folders get a fixed size of 2147200000 bytes and are read-write or read-only
                // according to writeMode. Files ending in img, in any letter case, are mounted as
                // full images, and other files as CD images.
                if (entry.vmId == 1) {
                    if (entry.writeMode == 1) {
                        imgInfo.setVolumeSize(2147200000);
                        imgInfo.setVolumeType(VolumeInformation.CREATENOIMAGEFULLACCESS);
                    } else {
                        imgInfo.setVolumeSize(2147200000);
                        imgInfo.setVolumeType(VolumeInformation.CREATENOIMAGEREADONLY);
                    }
                    imgInfo.setPath(entry.vmName);
                } else if (entry.vmId == 0) {
                    if (entry.vmName.toLowerCase().endsWith("img")) {
                        imgInfo.setVolumeType(VolumeInformation.MOUNTFULL);
                    } else {
                        imgInfo.setVolumeType(VolumeInformation.MOUNTCDIMAGE);
                    }
                    imgInfo.setImgName(entry.vmName);
                }
                // A volume that fails adds no record, but the loop goes on. Afterwards nothing is
                // sent and false is returned.
                int ret = fileSystem.addFileSystem(imgInfo);
                if (ret < 0) {
                    success = false;
                } else {
                    FileSystemProxy fsProxy = fileSystem.getFileSystemProxy(i);
                    if (fsProxy != null) {
                        // For an ISO or folder each record is 16 bytes: sector count, bytes per
                        // sector, writeMode, volume index and device type. For example, 2147200000
                        // bytes at 512 bytes per sector gives 4193750 sectors.
                        int sc = (int) (imgInfo.getVolumeSize() / fsProxy.getBPB().bytesPerSector);
                        CTools.putIntBig(msg, index, sc); index += 4;
                        CTools.putIntBig(msg, index, fsProxy.getBPB().bytesPerSector); index += 4;
                        //write enable flag
                        CTools.putIntBig(msg, index, entry.writeMode); index += 4;

                        CTools.putShortBig(msg, index, i);
                        index += 2;
                        if (entry.vmId == 0) {
                            CTools.putShortBig(msg, index, CVMClient.VD_TYPE_CDROM);
                            index += 2;
                        } else if (entry.vmId == 1) {
                            CTools.putShortBig(msg, index, CVMClient.VD_TYPE_FLASH);
                            index += 2;
                        }
                    }
                }
            }

            if (!success) {
                return false;
            }

            ClientFrame.m_rfb.sendControlMsg(8);

            // The length excludes its own 4 bytes: with two volumes index is 14 + 2*16 = 46, so
            // the field holds 42. The 100-byte array fits the header plus the three records the
            // dialog allows.
            CTools.putIntBig(msg, 0, index - 4);
            client.write(msg, 0, index);
        } catch (Exception ex) {
            ClientFrame.m_rfb.sendControlMsg(8);
            return false;
        }
        return true;
    }

    /**
     * Returns null when the index has no proxy, and CVMClient then sends no reply.
     */
    final VMDataStruct readSector(int vm, int lbasec, int secs) {
        VMDataStruct dataInfo = null;
        FileSystemProxy fsProxy = fileSystem.getFileSystemProxy(vm);
        if (fsProxy != null) {
            dataInfo = fsProxy.needToRead(lbasec, secs);
        } else {
            dataInfo = null;
        }
        return dataInfo;
    }

    /**
     * Data goes to the proxy chosen by the most recent writeSector, so data that arrives before
     * any write request is dropped.
     */
    final void writeData(byte[] buffer, int offset, int size) {
        if (fileSystemProxy != null) fileSystemProxy.setWriteData(buffer, offset, size);
    }

    /**
     * Stores the proxy in fileSystemProxy for the writeData calls that carry the bytes. An unknown
     * index stores null, so that data is dropped too.
     */
    final void writeSector(int vm, int lbasec, int secs) {
        if ((fileSystemProxy = fileSystem.getFileSystemProxy(vm)) != null) {
            fileSystemProxy.needToWrite(lbasec, secs);
        }
    }
}
