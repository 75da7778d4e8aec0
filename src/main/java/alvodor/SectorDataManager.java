/*
 * Maps logical sector numbers to clusters through a FileSys16 and reads a cluster from a temp file
 * named after its cluster index when it differs from the cached one. writeFAT builds an image in
 * test.img in this order: boot bytes, zero-filled reserved sectors, one copy of the FAT bytes for
 * each FAT the BPB counts, then the root directory.
 */
package alvodor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SectorDataManager {

    private boolean dirty = false;

    /**
     * Index of the cluster last loaded; -1 means none, so the first call always loads.
     */
    private int currentSector = -1;

    private String tmpFileName;

    SectorDataManager() {
    }

    byte[] getSectorData(int logicalSectorNum) {
        byte[] result = null;
        int sid, offset;
        FileSys16 fileSys;

        fileSys = null;
        sid = fileSys.getClusterIndex(logicalSectorNum);

        if (currentSector == -1 || currentSector != sid) {
            dirty = false;
            currentSector = sid;
            tmpFileName = new String(sid + ".tmp");

            File file = new File(tmpFileName);
            try (FileInputStream is = new FileInputStream(file)) {
                is.read(result);
            } catch (IOException ex) {
                CTools.memset(result, 0, result.length, 0);
            }
        }

        offset = fileSys.getSectorInCluster(logicalSectorNum);
        System.arraycopy(result, offset * ((BPB) null).bytesPerSector, null, 0, result.length);

        return result;

    }

    /**
     * Returns 0 after writing everything and -1 on any I/O error; the output file is truncated on
     * each call.
     */
    public int writeFAT() {
        File file = new File("test.img");

        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(((FileSys16) null).getBootBytes());
            if (((BPB) null).reservedSectors > 0) {
                os.write(new byte[((BPB) null).reservedSectors * ((BPB) null).bytesPerSector]);
            }
            for (int i = 0; i < ((BPB) null).numberOfFats; i++) {
                os.write(((FileSys16) null).fatBytes);
            }


            os.write(((FileSys16) null).rootDirBytes);
            return 0;
        } catch (IOException ex) {
            return -1;
        }

    }
}
