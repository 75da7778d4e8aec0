/*
 * Declares the storage contract behind a FileSys16 volume. init opens it in one of the three modes
 * below, sectors are read and written by id, and boot sector and FAT data have their own
 * accessors. Dirty and write-back queries, commit support, fflush and close are also declared.
 */
package alvodor;

public interface SectorDataManagerInterface {

    public final static int MOUNT_MODE = 1;
    public final static int CREATE_MODE = 2;
    public final static int CREATE_MODE_WRITABLE = 3;

    long init(FileSys16 fileSys, String filePath, int mode);

    boolean needWriteBack();

    boolean isDirty(int sectorId);

    boolean isClusterDirty(int clusterId);

    void disableRead_WritebackData(boolean isDisable);

    void close();

    byte[] getSectorData(int sectorId);

    int setSectorData(int sectorId, byte[] data, int offset);

    int setBootSectorData(int sectorId, byte[] data, int offset);

    void getBootSectorData(int sectorId, byte[] buff, int offset);

    void setReversedFatData(byte[] fatData, int length);

    void getReversedFatData(byte[] buff);

    int fflush();

    byte[] searchSectorData(int sector_id);

    int commitSectorData(int sectorId, byte[] data, int offset);

    boolean supportCommitSectorData();
}
